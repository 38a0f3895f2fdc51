/*
 * Checks RuntimePermissions.requestPermissions, which answers the game through
 * UnityPlayer.UnitySendMessage. Held permissions, or none requested, lead straight to an
 * OnAlreadyPermissionsRoot message with an empty string. Missing permissions are requested through
 * a fragment whose prompt the test answers by hand, and the answer comes back as an
 * OnRequestPermissionsResultRoot message. With the dialog flag set, a dialog that cannot be
 * cancelled comes before the request.
 */
package com.beldavan.runtimepermissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RuntimePermissionsTest {

    /**
     * The extras of the permission prompt: the names asked for, and their results as 0 for granted
     * and -1 for denied.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String CONTACTS = Manifest.permission.READ_CONTACTS;

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // The list is static, so it is emptied before each test to keep message counts and
        // lastMessage limited to that test.
        UnityPlayer.messages.clear();
        // Only the camera is held, so location and contacts count as missing in every test.
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
    }

    /**
     * With no message sent, the index is -1 and the list lookup throws.
     */
    private static String[] lastMessage() {
        return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
    }

    /** The permission prompt that the hidden fragment started, after its transaction has run. */
    private Intent prompt() {
        ShadowLooper.idleMainLooper();
        // If nothing was started the peek returns null, and reading its intent throws.
        return shadowOf(activity).peekNextStartedActivityForResult().intent;
    }

    @Test
    public void heldOrNoPermissionsAreReportedAsAlreadyHeld() {
        RuntimePermissions.requestPermissions(false, "Game", null, null, null, new String[]{CAMERA});
        assertArrayEquals(new String[]{"Game", "OnAlreadyPermissionsRoot", ""}, lastMessage());
        RuntimePermissions.requestPermissions(true, "Game", "t", "m", "b", new String[0]);
        // The count going from 1 to 2 shows that the empty request sent exactly one message.
        assertEquals(2, UnityPlayer.messages.size());
        assertArrayEquals(new String[]{"Game", "OnAlreadyPermissionsRoot", ""}, lastMessage());
    }

    @Test
    public void missingPermissionsAreRequestedAndTheAnswerIsSentBack() {
        RuntimePermissions.requestPermissions(false, "Game", null, null, null, new String[]{CAMERA, LOCATION, CONTACTS});
        Intent prompt = prompt();
        // The camera is held, so only location and contacts reach the prompt, in the order they
        // were given.
        assertArrayEquals(new String[]{LOCATION, CONTACTS}, prompt.getStringArrayExtra(NAMES));
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK,
                new Intent().putExtra(NAMES, new String[]{LOCATION, CONTACTS}).putExtra(RESULTS, new int[]{0, -1}));
        ShadowLooper.idleMainLooper();
        // Results are joined as name,result pairs separated by semicolons: location 0 and contacts
        // -1 give "…ACCESS_FINE_LOCATION,0;…READ_CONTACTS,-1".
        assertArrayEquals(new String[]{"Game", "OnRequestPermissionsResultRoot", LOCATION + ",0;" + CONTACTS + ",-1"}, lastMessage());
        // After the answer is handled, no fragment is left on the activity.
        assertEquals(0, activity.getFragmentManager().getFragments().size());
    }

    @Test
    public void theDialogCannotBeCancelledAndItsButtonLeadsToTheRequest() {
        RuntimePermissions.requestPermissions(true, "Game", "Location", "The map needs it.", "Go on", new String[]{LOCATION});
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("Location", shadowOf(dialog).getTitle().toString());
        assertEquals("The map needs it.", shadowOf(dialog).getMessage().toString());
        assertEquals("Go on", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // While the dialog is open, no permission prompt has been started.
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertArrayEquals(new String[]{LOCATION}, prompt().getStringArrayExtra(NAMES));
    }
}
