/*
 * Robolectric tests for ad and analytics tracking. Each test drives the app through the Host
 * helper (starting a game, sending page alerts, saving and sending receipts), then reads what the
 * Adjust, Facebook, Firebase, Crashlytics and Tapjoy classes on the test classpath recorded in
 * their static fields. setUp empties those records before every test. Most checks tie an event to
 * the auth code the application holds at that moment.
 */
package com.solrodex.sgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.facebook.ads.InterstitialAd;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.sgp.billing.SgpPfSender;
import com.solrodex.sgp.web.SgpWebView;
import com.tapjoy.Tapjoy;
import com.tapjoy.TapjoyConnectFlag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;

/** Ad tracking: each tracking event reaches its stand-in with the values the app computed. */
@RunWith(RobolectricTestRunner.class)
public class AdTrackingTest {
    private Host host;
    private SgpApplication app;
    private SgpWebviewActivity webview;
    private SgpWebView webView;

    @Before
    public void setUp() throws Exception {
        // Started before Host is built, so requests made while the app starts have a server to
        // reach.
        Host.startServer();
        // These lists are static and outlive a single test, so they are emptied here; counts such
        // as the two tutorial events below rely on that.
        Adjust.trackedEvents.clear();
        AppEventsLogger.loggedEvents.clear();
        FirebaseAnalytics.loggedEvents.clear();
        InterstitialAd.requestedPlacements.clear();
        // a new process: the Tapjoy stand-in is not connected yet
        Field connected = Tapjoy.class.getDeclaredField("connected");
        connected.setAccessible(true);
        connected.set(null, false);
        host = new Host();
        app = (SgpApplication) host.app;
    }

    private void newPlayer() {
        webview = host.play();
        webView = webview.findViewById(ViewIds.WEBVIEW);
    }

    private void alert(String message) {
        // Needs newPlayer to have run first, or webview is still null.
        host.alert(webview, message);
    }

    /**
     * Returns the first event with the token, so a token tracked twice is checked only through its
     * earliest event; the failure message gives the number of events so an empty list is easy to
     * spot.
     */
    private AdjustEvent adjust(String token) {
        for (AdjustEvent event : Adjust.trackedEvents) {
            if (event.eventToken.equals(token)) {
                return event;
            }
        }
        throw new AssertionError("no Adjust event " + token + " in " + Adjust.trackedEvents.size());
    }

    @Test
    public void newUserIsTrackedAndTapjoyConnectsWithTheAuthCode() {
        newPlayer();
        // The new player's auth code must reach Adjust's callback parameter, Tapjoy's connect flag
        // and Tapjoy's user id alike.
        assertEquals(app.getAuthCode(), adjust("newuser01").callbackParameters.get("auth_code"));
        assertTrue(AppEventsLogger.loggedEvents.contains("fb_mobile_complete_registration"));
        assertEquals("tapjoy-sdk-key", Tapjoy.sdkKey);
        assertEquals(app.getAuthCode(), Tapjoy.connectFlags.get(TapjoyConnectFlag.USER_ID));
        assertEquals(app.getAuthCode(), Tapjoy.userId);
    }

    @Test
    public void launchEventCarriesTheReturningPlayersAuthCode() throws Exception {
        // A returning player is set up before launchApp, and runUntilIdle lets the launch work
        // finish before launch01 is looked up.
        host.returningPlayer("termId=");
        host.launchApp();
        host.runUntilIdle();
        assertEquals(app.getAuthCode(), adjust("launch01").callbackParameters.get("auth_code"));
    }

    @Test
    public void pageEventsReachAdjustAndFacebook() {
        newPlayer();
        alert("tutorial_clear");
        assertEquals(app.getAuthCode(), adjust("tutorial01").callbackParameters.get("auth_code"));
        assertTrue(AppEventsLogger.loggedEvents.contains("fb_mobile_tutorial_completion 1.0"));
        alert("SGP:game_status:12");
        // Matched loosely: only the event name prefix and the fb_level=12 parameter are checked.
        assertTrue(AppEventsLogger.loggedEvents.stream().anyMatch(e -> e.startsWith("fb_mobile_level_achieved") && e.contains("fb_level=12")));
        alert("SGP:adjust_event:custom77");
        assertEquals(app.getAuthCode(), adjust("custom77").callbackParameters.get("auth_code"));
        // A second plain "tutorial_clear" adds no event (the count stays 1), while the "SGP:" form
        // adds one (the count becomes 2), so the two forms are handled differently.
        alert("tutorial_clear");
        assertEquals(1, Adjust.trackedEvents.stream().filter(e -> e.eventToken.equals("tutorial01")).count());
        alert("SGP:tutorial_clear");
        assertEquals(2, Adjust.trackedEvents.stream().filter(e -> e.eventToken.equals("tutorial01")).count());
    }

    @Test
    public void purchaseAndPurchaseErrorCarryTheRecordsSkuAndPrice() throws Exception {
        newPlayer();
        // The shop is opened and closed before any receipt is saved, and the sender is built from
        // the application rather than an activity.
        webview.startBilling();
        host.runUntilIdle();
        host.current().finish();
        host.runUntilIdle();
        SgpPfSender sender = new SgpPfSender(host.app);
        // Priced "¥1,220" with an order id; the assertions expect revenue 1220 in JPY, so the sign
        // and comma must not reach the events.
        sender.saveReceiptData(SgpPfSender.makeData(host.app, "¥1,220", "{\"orderId\":\"GPA.9\",\"productId\":\"coin1200\"}", "c2ln"), "ok");
        host.settle(10);
        // No order id and no price for coin0100; this one must produce a purchase_error event,
        // whose value is checked as 120.
        sender.saveReceiptData("{\"signatureItems\":{\"productId\":\"coin0100\"},\"signature\":\"c2ln\"}", "no order id");
        // One send covers both saved receipts; the callback's values are ignored, and settle(1000)
        // gives the sends time to finish.
        sender.sendReceiptData((error, count) -> { });
        host.settle(1000);
        AdjustEvent purchase = adjust("purchase01");
        assertEquals(Double.valueOf(1220), purchase.revenue);
        assertEquals("JPY", purchase.currency);
        assertTrue(AppEventsLogger.loggedEvents.contains("purchase 1220 JPY"));
        assertTrue(FirebaseAnalytics.loggedEvents.stream().anyMatch(e -> e.startsWith("purchase ") && e.contains("value=1220")));
        assertTrue(FirebaseAnalytics.loggedEvents.stream().anyMatch(e -> e.startsWith("purchase_error ") && e.contains("value=120")));
    }

    @Test
    public void malformedReceiptIsReportedToCrashlytics() {
        newPlayer();
        // Counted relative to the start, because the list may already hold exceptions recorded
        // while the game started.
        int before = FirebaseCrashlytics.getInstance().exceptions.size();
        SgpPfSender sender = new SgpPfSender(host.app);
        // Unparseable receipt data must add exactly one recorded exception when it is sent.
        sender.saveReceiptData("{not json", "broken");
        sender.sendReceiptData((error, count) -> { });
        host.settle(500);
        assertEquals(before + 1, FirebaseCrashlytics.getInstance().exceptions.size());
    }

    @Test
    public void offerWallAsksTheAgeOnceThenRequestsTheOfferWall() {
        newPlayer();
        alert("view_offer_wall");
        AlertDialog gate = host.dialog();
        assertEquals("Age-Restricted Ads", shadowOf(gate).getTitle().toString());
        // The negative answer must both set belowConsentAge and write the TapjoyBelowConsentAge
        // file.
        host.press(gate, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(Tapjoy.getPrivacyPolicy().belowConsentAge);
        assertTrue(new File(host.app.getFilesDir(), "TapjoyBelowConsentAge").exists());
        Tapjoy.getPrivacyPolicy().belowConsentAge = null; // a later launch: the answer is only in the file
        alert("view_offer_wall");
        // Passes when no new dialog is showing, so the second request takes the saved answer from
        // the file instead of asking again.
        assertFalse(host.dialog() != gate && host.dialog() != null && host.dialog().isShowing());
        assertTrue(Tapjoy.getPrivacyPolicy().belowConsentAge);
    }

    @Test
    public void facebookInterstitialOutcomeReachesThePage() {
        newPlayer();
        alert("SGP:fan:placement01:tag9");
        assertEquals("placement01", InterstitialAd.requestedPlacements.get(0));
        // The page callback must name the placement and tag given in the alert.
        assertEquals("SGP.fanCallback('placement01','tag9')", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void secondInterstitialWhileOneLoadsFailsAtOnce() {
        newPlayer();
        webview.showFbAudience(new String[] {"first", "a"});
        // While the first interstitial loads, the second is answered at once; the first is
        // answered after settle, and its callback carries "b", the second call's tag, not "a".
        webview.showFbAudience(new String[] {"second", "b"});
        assertEquals("SGP.fanCallback('second','b')", shadowOf(webView).getLastEvaluatedJavascript());
        host.settle(100);
        assertEquals("SGP.fanCallback('first','b')", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void debugMenuInterstitialUsesTheTestPlacement() {
        newPlayer();
        org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(webview);
        webview.onCreateOptionsMenu(menu);
        // The debug menu's audience item requests a fixed placement with the tag "debug".
        webview.onOptionsItemSelected(menu.findItem(ViewIds.menuAudience));
        host.settle(100);
        assertEquals("SGP.fanCallback('YOUR_PLACEMENT_ID','debug')", shadowOf(webView).getLastEvaluatedJavascript());
    }
}
