package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Unity's UnityPlayer, which the Unity engine provides to a plug-in at run time. It
 * is not part of the plug-in: it holds the game's activity, and keeps and logs each message sent
 * to a GameObject instead of delivering it to a running game.
 */
public class UnityPlayer {

    /**
     * Null until a test sets it, unlike Unity, whose player sets it.
     */
    public static Activity currentActivity;

    /** Each message sent so far, as {gameObject, method, message}. */
    public static final List<String[]> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        messages.add(new String[]{gameObject, method, message});
        Log.i("Unity", gameObject + "." + method + "(\"" + message + "\")");
    }
}
