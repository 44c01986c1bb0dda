/*
 * Covers input that reaches the app from outside its screens: push broadcasts that become
 * notifications, the screen-state service reacting to screen-on and user-present, the install
 * referrer broadcast, and SgpInstallActivity started in a new task. push sends the broadcast the
 * push service would deliver and returns the newest posted notification. Tapping that notification
 * goes through SgpMypageActivity, which shows the message before opening the game. playing primes
 * Host with a returning player before play. Each test gets a fresh Host and reads notifications
 * from the shadow NotificationManager.
 */
package com.solrodex.sgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;

import com.adjust.sdk.AdjustReferrerReceiver;
import com.solrodex.sgp.activity.SgpInstallActivity;
import com.solrodex.sgp.activity.SgpMovieActivity;
import com.solrodex.sgp.activity.SgpMypageActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.sgp.common.SgpScreenStateService;
import com.solrodex.sgp.web.SgpWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/** Push message, screen-state service and install. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Host host;
    private SgpApplication app;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        Host.startServer();
        host = new Host();
        app = (SgpApplication) host.app;
        notifications = host.app.getSystemService(NotificationManager.class);
    }

    /** A push as the push service sends it: its broadcast to the app, with the message. */
    private Notification push(String message) {
        // Setting the package limits delivery to this app, and the message extra is the text the
        // notification shows.
        host.app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(host.app.getPackageName())
                .addCategory(host.app.getPackageName()).putExtra("message", message));
        // One step lets the receiver run and post before notifications are read.
        host.step();
        List<Notification> all = shadowOf(notifications).getAllNotifications();
        // The last element is the newest post; if no notification was posted, this index is -1 and
        // get throws.
        return all.get(all.size() - 1);
    }

    private SgpWebviewActivity playing() throws Exception {
        host.returningPlayer("termId=");
        return host.play();
    }

    @Test
    public void pushedMessageIsNotifiedAndItsTapLeadsThroughTheMessageToTheGame() throws Exception {
        playing();
        // A first push posts its own notification, so the second one below must be the last in the
        // list.
        assertEquals("Gift for you", push("Gift for you").extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Notification notification = push("Event starts now!");
        assertEquals("Event starts now!", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(host.app.getString(SgpStrings.notificationChannelId), notification.getChannelId());
        // The tap opens SgpMypageActivity, which shows the text and, after OK, the web view.
        Activity message = host.tap(notification);
        assertTrue(message instanceof SgpMypageActivity);
        assertEquals("Event starts now!", Host.message(host.dialog()));
        host.press(host.dialog(), DialogInterface.BUTTON_POSITIVE);
        host.runUntilIdle();
        SgpWebviewActivity webview = (SgpWebviewActivity) host.current();
        // The from extra tells the web view it was opened from a push.
        assertEquals("Starting from FCM", webview.getIntent().getStringExtra("from"));
        SgpWebView webView = webview.findViewById(ViewIds.WEBVIEW);
        // The expected URL is the server root plus owner id, term id and market type 2, the same
        // query that buildOwnerQuery forms.
        String owner = Host.SERVER + "/?opensocial_owner_id=" + app.getAuthCode() + "&sgp_term_id=" + app.getTermId() + "&sgp_market_type=2";
        assertEquals(owner, shadowOf(webView).getLastLoadedUrl());
        assertEquals(200, ((HttpURLConnection) new URL(owner).openConnection()).getResponseCode());
    }

    @Test
    public void emptyMessageReturnsToTheSplash() {
        // With an empty message, the message screen finishes and the splash is shown instead, as
        // Host's printed screen lines record.
        Activity message = host.tap(push(""));
        host.runUntilIdle();
        assertTrue(message.isFinishing());
        assertTrue(host.lines.stream().anyMatch(l -> l.startsWith("== screen SgpSplashActivity")));
    }

    @Test
    public void debugMenuPushTestPostsTheNotification() throws Exception {
        SgpWebviewActivity webview = playing();
        // Fully qualified because RoboMenu isn't imported in this file.
        org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(webview);
        webview.onCreateOptionsMenu(menu);
        webview.onOptionsItemSelected(menu.findItem(ViewIds.menuPush));
        List<Notification> all = shadowOf(notifications).getAllNotifications();
        assertEquals("★test_push_message★", all.get(all.size() - 1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void screenStateServiceShowsMessageOnScreenOnAndGameWhenTheUserIsPresent() {
        push("hello");
        // A preference stored before screen-on. The service clears it, as asserted below.
        host.app.getSharedPreferences("pref", 0).edit().putString("k", "v").commit();
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        host.step();
        // Screen-on alone puts the message screen on top.
        assertTrue(host.activities.get(host.activities.size() - 1) instanceof SgpMypageActivity);
        host.app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        host.step();
        // User-present opens the game; then every notification is cancelled, the stored key is
        // removed, and the service is stopped.
        assertTrue(host.activities.stream().anyMatch(a -> a instanceof SgpWebviewActivity));
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        assertNull(host.app.getSharedPreferences("pref", 0).getString("k", null));
        assertEquals(SgpScreenStateService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void installReferrerIsKeptAndHandedToAdjust() {
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(host.app.getPackageName())
                .putExtra("referrer", "utm_source=stand-in");
        host.app.sendBroadcast(referrer);
        host.settle(100);
        // The app keeps the whole intent under INSTALL_REFERRER, and the same referrer string
        // reaches AdjustReferrerReceiver.
        assertEquals("utm_source=stand-in", ((Intent) app.getValue("INSTALL_REFERRER")).getStringExtra("referrer"));
        assertEquals("utm_source=stand-in", AdjustReferrerReceiver.referrer);
    }

    @Test
    public void installActivityStartedFromOutsideOpensTheMovieThenTheGameOrAtOnceTheRunningGame() {
        // FLAG_ACTIVITY_NEW_TASK makes this a start from outside the app's own task.
        Intent fromOutside = new Intent().setClassName(host.app.getPackageName(), SgpInstallActivity.class.getName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity install = host.start(fromOutside);
        host.runUntilIdle();
        assertTrue(install.isFinishing());
        // With no game running, the movie is the second activity started, and the web view follows
        // it.
        assertTrue(host.activities.get(1) instanceof SgpMovieActivity);
        assertTrue(host.current() instanceof SgpWebviewActivity);
        // Pressing create starts a game, so on the next outside start the web view comes right
        // after the install activity, at index before + 1.
        host.current().findViewById(ViewIds.CREATE_BUTTON).performClick();
        host.runUntilIdle();
        int before = host.activities.size();
        host.start(fromOutside);
        host.runUntilIdle();
        assertTrue(host.activities.get(before + 1) instanceof SgpWebviewActivity);
    }
}
