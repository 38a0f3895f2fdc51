/*
 * Checks the hits that AnalyticsManager passes to the Google Analytics SDK, with the SDK in dry
 * run so that each hit is only logged under tag GAv4. Each test calls a static method and then
 * polls the log through hit until a dry-run line holding a given field shows up. It then looks for
 * further field substrings in that line. The tests use different tracking IDs, so a line matched
 * by ID belongs to the test that sent it.
 */
package com.beldavan.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsManagerTest {

    @Before
    public void setUp() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Before any hit: the SDK only logs what it would have sent.
        GoogleAnalytics.getInstance(UnityPlayer.currentActivity).setDryRun(true);
    }

    /** Waits for the hit that the SDK's worker thread logs with the given field, and returns it. */
    private static String hit(String field) throws InterruptedException {
        // Polls up to 100 times at 100 ms intervals, about ten seconds, and then fails with an
        // AssertionError naming the field.
        for (int i = 0; i < 100; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
                // Matching is by substring, so callers end each field with a comma: "cd=Menu,"
                // does not match a hit whose value is "Menus".
                if (item.msg.startsWith("Dry run enabled. Would have sent hit: ") && item.msg.contains(field)) {
                    return item.msg;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no hit with " + field);
    }

    @Test
    public void sendScreenViewSendsTheScreenName() throws Exception {
        AnalyticsManager.sendScreenView("UA-1-1", "Menu");
        String hit = hit("cd=Menu,");
        assertTrue(hit, hit.contains("t=screenview,") && hit.contains("tid=UA-1-1,"));
    }

    @Test
    public void sendEventSendsCategoryActionAndLabel() throws Exception {
        AnalyticsManager.sendEvent("UA-1-2", "Shop", "Buy", "Sword");
        String hit = hit("tid=UA-1-2,");
        assertTrue(hit, hit.contains("t=event,") && hit.contains("ea=Buy, ec=Shop, el=Sword,"));
    }

    @Test
    public void measureTransactionSendsOneProductAndItsPriceAsRevenue() throws Exception {
        // One product at price 1.99 is expected to give the revenue field tr=1.99 and the quantity
        // pr1qt=1.
        AnalyticsManager.measureTransaction("UA-1-3", "sword_01", "Sword", 1.99, "T-1001");
        String hit = hit("tid=UA-1-3,");
        for (String field : new String[]{"cd=transaction,", "pa=purchase,", "pr1id=sword_01,", "pr1nm=Sword,",
                "pr1pr=1.99,", "pr1qt=1,", "ti=T-1001,", "tr=1.99,"}) {
            assertTrue(field + " in " + hit, hit.contains(field));
        }
    }

    @Test
    public void anEmptyTrackingIdSendsNothingAndLogsTheError() throws Exception {
        AnalyticsManager.sendScreenView("", "Lost");
        // The empty ID is caught before the SDK is reached, leaving exactly one line under the
        // method's own log tag.
        assertEquals(1, ShadowLog.getLogsForTag("AnalyticsManager.sendScreenView").size());
        // A later valid hit is waited for first, so the SDK thread has logged at least that hit
        // before the check for "cd=Lost," runs.
        AnalyticsManager.sendScreenView("UA-1-4", "After");
        hit("cd=After,");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
            assertTrue(item.msg, !item.msg.contains("cd=Lost,"));
        }
    }
}
