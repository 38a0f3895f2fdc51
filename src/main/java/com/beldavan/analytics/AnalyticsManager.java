/*
 * Sends Google Analytics hits from Unity: screen views, events and single-item purchase records.
 * Each public method builds a fresh Tracker for the given tracking ID through getTracker, which
 * needs Unity's current activity. Any exception in the public methods, including one caused by a
 * null tracker, is caught and logged rather than passed to the caller.
 */
package com.beldavan.analytics;

import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.unity3d.player.UnityPlayer;

public class AnalyticsManager {

    /**
     * Returns null when there is no current Unity activity, when the ID is null or empty, or when
     * the library throws. Callers use the result without a null check, so their own catch blocks
     * absorb what follows.
     */
    private static Tracker getTracker(String trackingID){
        Tracker tracker = null;
        if (UnityPlayer.currentActivity != null) {
            if (trackingID != null && !trackingID.isEmpty()) {
                try {
                    tracker = GoogleAnalytics.getInstance(UnityPlayer.currentActivity).newTracker(trackingID);
                }
                catch (Exception e){
                }
            }
        }
        return tracker;
    }

    public static void sendScreenView(String trackingID, String viewName) {
        try {
            Tracker tracker = getTracker(trackingID);
            tracker.setScreenName(viewName);
            tracker.setAppInstallerId("");
            tracker.send(new HitBuilders.AppViewBuilder().build());
        } catch (Exception e) {
            Log.e("AnalyticsManager.sendScreenView", "AnalyticsManager.sendScreenView");
        }
    }

    /**
     * Sends one event hit; a missing activity or tracking ID stops it before anything is sent,
     * leaving only the log line.
     */
    public static void sendEvent(String trackingID, String category, String action, String label) {
        try {
            Tracker tracker = getTracker(trackingID);
            tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
        } catch (Exception e) {
            Log.e("AnalyticsManager.sendEvent", "AnalyticsManager.sendEvent");
        }
    }

    /**
     * Records a purchase of exactly one unit, so the product price doubles as the whole
     * transaction revenue; a price of 4.99 gives quantity 1 and revenue 4.99.
     */
    public static void measureTransaction(String trackingID, String productID, String productName, double price, String transactionID) {
        try {
            Product product = (new Product()).setId(productID).setName(productName).setPrice(price).setQuantity(1);
            ProductAction productAction = (new ProductAction("purchase")).setTransactionId(transactionID).setTransactionAffiliation("Android").setTransactionRevenue(price);
            // The purchase data rides on a screen view hit, sent under the screen name
            // "transaction" that is set on the tracker below.
            HitBuilders.ScreenViewBuilder builder = (new HitBuilders.ScreenViewBuilder()).addProduct(product).setProductAction(productAction);
            Tracker tracker = getTracker(trackingID);
            tracker.setScreenName("transaction");
            tracker.send(builder.build());
        }
        catch (Exception e) {
            Log.e("AnalyticsManager.measureTransaction", "AnalyticsManager.measureTransaction");
        }
    }

}
