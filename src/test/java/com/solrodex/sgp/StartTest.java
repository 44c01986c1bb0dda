/*
 * Follows the start from the launcher intent: the white splash, the device user and push token
 * registration on the server, the opening movie, and then the web view's create screen. It also
 * covers the failure and movie paths around that start. setUp starts the server before each Host
 * is built, and tearDown starts it again because one test stops it.
 */
package com.solrodex.sgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.solrodex.sgp.activity.SgpMovieActivity;
import com.solrodex.sgp.activity.SgpSplashActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Start and opening movie, from the launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        Host.startServer();
        host = new Host();
    }

    @After
    public void tearDown() throws Exception {
        Host.startServer();
    }

    @Test
    public void launcherShowsSplashRegistersPushTokenThenPlaysMovieAndOpensCreateScreen() throws Exception {
        Activity splash = host.launchApp();
        assertTrue(splash instanceof SgpSplashActivity);
        LinearLayout root = splash.findViewById(ViewIds.splashRoot);
        // The background is opaque white, with every ARGB channel at 0xFF.
        assertEquals(0xFFFFFFFF, ((ColorDrawable) root.getBackground()).getColor());
        host.runUntilIdle();

        SgpApplication app = (SgpApplication) host.app;
        assertEquals("a1b2c3d4e5f60718", app.getDeviceUser().getAndroidId());
        NotificationManager nm = host.app.getSystemService(NotificationManager.class);
        // The notification channel is created during start, under the id held in the string
        // resource.
        assertNotNull(nm.getNotificationChannel(host.app.getString(SgpStrings.notificationChannelId)));
        // The push registration id has reached the server by the time the app idles.
        assertTrue(Host.admin("/admin/state", "").contains("\"registrationId\""));
        assertTrue(host.lines.contains("== screen SgpMovieActivity"));
        Activity top = host.current();
        assertTrue(top instanceof SgpWebviewActivity);
        assertNotNull(top.findViewById(ViewIds.CREATE_BUTTON));
    }

    @Test
    public void deviceUserErrorShowsDialogWhoseOkClosesTheSplash() throws Exception {
        // With the server down, the device user request fails and the error dialog appears on the
        // splash.
        Host.stopServer();
        Activity splash = host.launchApp();
        host.runUntilIdle();
        AlertDialog dialog = host.dialog();
        assertEquals(host.app.getString(SgpStrings.deviceUserError), Host.message(dialog));
        host.press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void movieButtonPlaysTheMovieInResultModeWhichJustFinishes() {
        host.launchApp();
        host.runUntilIdle();
        Activity webview = host.current();
        webview.findViewById(ViewIds.CREATE_MOVIE).performClick();
        host.runUntilIdle();
        Activity movie = host.activities.get(host.activities.size() - 1);
        assertTrue(movie instanceof SgpMovieActivity);
        // request_code 1 marks result mode, in which the movie finishes at once and the web view
        // stays on top.
        assertEquals(1, movie.getIntent().getIntExtra("request_code", 0));
        assertTrue(movie.isFinishing());
        assertEquals(webview, host.current());
    }

    @Test
    public void movieTouchOpensWebViewOneSecondLater() {
        SgpMovieActivity movie = host.start(new Intent(host.app, SgpMovieActivity.class));
        // A touch-down on the video schedules the web view to open, but nothing starts yet.
        movie.findViewById(ViewIds.videoView).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(null, shadowOf(host.app).getNextStartedActivity());
        // After 1100 ms, past the one-second delay, the web view intent has been started and the
        // movie is finishing.
        host.settle(1100);
        Intent next = shadowOf(host.app).getNextStartedActivity();
        assertEquals(SgpWebviewActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(movie.isFinishing());
    }
}
