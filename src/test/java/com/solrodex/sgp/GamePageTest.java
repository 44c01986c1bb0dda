/*
 * Runs the game screen under Robolectric and checks what each page, bridge message, key and button
 * does to it. Each test gets a server reset by setUp and a game screen already entered through
 * Host.play. Tests then drive the web view through its clients, through alert() or confirm()
 * messages to the bridge, and through key events and clicks. Effects posted to the main looper or
 * to background tasks are only visible after Host.runUntilIdle or Host.settle. The url helper adds
 * the player's query parameters, so that loaded URLs compare equal to the ones the app builds.
 */
package com.solrodex.sgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.os.Environment;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.JsResult;
import android.widget.LinearLayout;

import com.adjust.sdk.Adjust;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.sgp.common.SoundManager;
import com.solrodex.sgp.common.WebViewAppNavigationButtonManager;
import com.solrodex.sgp.web.SgpWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

import java.util.ArrayList;
import java.util.List;

/** The game page, its JavaScript bridge and sound. */
@RunWith(RobolectricTestRunner.class)
public class GamePageTest {
    /**
     * JUnit builds a new instance per test, so these are set afresh by setUp; host also collects
     * this test's activities, outside intents and printed lines.
     */
    private Host host;
    private SgpApplication app;
    private SgpWebviewActivity activity;
    private SgpWebView webView;

    @Before
    public void setUp() throws Exception {
        // Posts the server's reset on every call, so a setting made by one test, such as the
        // minimum build, does not reach the next.
        Host.startServer();
        host = new Host();
        app = (SgpApplication) host.app;
        // play launches the app and presses Start or Top, so the returned activity is the game
        // screen with its first page already handled.
        activity = host.play();
        webView = activity.findViewById(ViewIds.WEBVIEW);
    }

    private String url(String path) {
        // For example, "/game/mypage" gets "?opensocial_owner_id=…" but "/game/quest?mode=story"
        // gets "&opensocial_owner_id=…", so either kind of path yields one valid query string.
        return Host.SERVER + path + (path.contains("?") ? "&" : "?") + "opensocial_owner_id=" + app.getAuthCode()
                + "&sgp_term_id=" + app.getTermId() + "&sgp_market_type=2";
    }

    private void open(String path) {
        webView.loadPage(url(path));
        // Host.step only notices the new last-loaded URL during a round, and that is when it calls
        // onPageStarted and onPageFinished, which change the bar and the window flags.
        host.runUntilIdle();
    }

    /** What the page's alert() asks of the bridge; whether it was answered with OK. */
    private boolean alert(String message) {
        return host.alert(activity, message);
    }

    private boolean naviShown() {
        return activity.findViewById(ViewIds.navigation_layout).getVisibility() == View.VISIBLE;
    }

    private View naviButton(int index) {
        // Found by resource name at run time; index is the child's position within that layout.
        LinearLayout buttons = activity.findViewById(host.app.getResources().getIdentifier("navibutton_layout", "id", host.app.getPackageName()));
        return buttons.getChildAt(index);
    }

    @Test
    public void navigationBarIsHiddenOnTopAndListedPagesAndShownElsewhere() {
        // Right after play the bar is hidden; the pairs that follow show that the mode query value
        // decides it: battle_boss hides it, while story or an empty value shows it.
        assertFalse(naviShown());
        open("/game/mypage");
        assertTrue(naviShown());
        open("/game/quest?mode=battle_boss");
        assertFalse(naviShown());
        open("/game/event/1");
        assertFalse(naviShown());
        open("/game/quest?mode=story");
        assertTrue(naviShown());
        open("/game/quest?mode=");
        assertTrue(naviShown());
        webView.changeNaviBar("about:blank");
        assertTrue(naviShown());
        // a bar declared without its URL array gets the URLs later
        new WebViewAppNavigationButtonManager(activity, Robolectric.buildAttributeSet().build());
    }

    @Test
    public void navigationButtonsAreDisabledOnListedPagesAndLoadTheirTargets() {
        open("/game/gacha");
        // On gacha button 1 is disabled; on mypage it is enabled while button 0, the back button,
        // stays disabled.
        assertFalse(naviButton(1).isEnabled());
        open("/game/mypage");
        assertTrue(naviButton(1).isEnabled());
        assertFalse(naviButton(0).isEnabled());
        naviButton(1).performClick();
        host.runUntilIdle();
        // The click loads top with the same player parameters that url adds.
        assertEquals(url("/game/top"), shadowOf(webView).getLastLoadedUrl());
        // Host.start appends each new activity, so the screen started by button 3 lands at index
        // before.
        int before = host.activities.size();
        naviButton(3).performClick();
        host.runUntilIdle();
        assertTrue(activity.isFinishing());
        assertEquals("SgpSplashActivity", host.activities.get(before).getClass().getSimpleName());
    }

    @Test
    public void backKeyGoesBackInHistoryWhenEnabledElseAsksToExit() {
        open("/game/mypage");
        // With back not enabled by the page, the back key asks to exit; the negative answer keeps
        // the game screen.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = host.dialog();
        assertEquals(host.app.getString(SgpStrings.confirmExitMessage), Host.message(dialog));
        host.press(dialog, DialogInterface.BUTTON_NEGATIVE);
        // The web view having history is not enough on its own: the page must also send
        // enable_backbutton, after which the back key runs the page's backHistory() as a
        // javascript: URL.
        shadowOf(webView).setCanGoBack(true);
        alert("enable_backbutton");
        assertTrue(naviButton(0).isEnabled());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("javascript:backHistory();", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void wakeLockPagesKeepTheScreenOn() {
        open("/game/battle/3");
        // The flag is one bit of the window's flags, so it is tested with a mask; the next page
        // clears it again.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        open("/game/mypage");
        assertFalse((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void linksOutsideTheGameOpenTheBrowser() {
        // False means the web view loads game URLs itself; true means the app handled the other
        // URL by starting an activity.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url("/game/mypage")));
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://www.example.org/news"));
        // The started intent is only recorded in host.outside when a round drains the
        // started-activity queue.
        host.step();
        assertEquals("https://www.example.org/news", host.outside.get(host.outside.size() - 1).getDataString());
    }

    @Test
    public void untitledPageOfAnOutdatedAppAsksForTheUpdate() throws Exception {
        // Raising the server's minimum build to 2 makes this app's build count as outdated for
        // this test.
        Host.admin("/admin/minbuild", "build=2");
        // Robolectric's WebView takes a page's URL as its title: a view with no page stands for the
        // untitled page that the browser finished
        SgpWebView untitled = new SgpWebView(activity, null);
        // The untitled view is passed in place of webView, while the client belongs to webView.
        shadowOf(webView).getWebViewClient().onPageFinished(untitled, url("/game/mypage"));
        host.runUntilIdle();
        assertEquals(host.app.getString(SgpStrings.UPDATE_MESSAGE), Host.message(host.dialog()));
    }

    @Test
    public void pageThatDoesNotFinishIn30SecondsOffersARetryThatReloads() {
        // Host now calls onPageStarted but never onPageFinished, so the load never finishes.
        host.finishPages = false;
        open("/game/quest");
        // Each settle(500) advances the main looper by 25 × 100 ms = 2.5 s of app time, so the 30
        // s timeout passes after about 12 rounds. The 31 s real-time limit only ends the loop if
        // no dialog ever shows.
        long end = System.currentTimeMillis() + 31000;
        AlertDialog dialog = null;
        while (dialog == null && System.currentTimeMillis() < end) {
            host.settle(500);
            dialog = host.dialog();
        }
        assertEquals(host.app.getString(SgpStrings.TIMEOUT_MESSAGE), Host.message(dialog));
        host.press(dialog, DialogInterface.BUTTON_POSITIVE);
        // Retry reloads exactly once rather than loading the URL again.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void longPressOnACardImageSavesItAsPngAndSaysWhere() throws Exception {
        String image = Host.SERVER + "/img/card/c42.png";
        // An image-type hit-test result is what makes the long click offer to save the image.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, image));
        shadowOf(webView).getOnLongClickListener().onLongClick(webView);
        AlertDialog confirm = host.dialog();
        assertEquals(host.app.getResources().getString(host.app.getResources().getIdentifier("SGP_MSG_CONFIRM_SAVE_IMG", "string", host.app.getPackageName())), Host.message(confirm));
        host.press(confirm, DialogInterface.BUTTON_POSITIVE);
        // Gives the download's background task time to write the file and post its result dialog.
        host.settle(1000);
        // The file takes the last path segment of the image URL as its name and goes in the public
        // Pictures directory.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "c42.png");
        assertTrue(saved.length() > 0);
        assertEquals("The image was saved to " + saved.getAbsolutePath() + ".", Host.message(host.dialog()));
        // two downloads in flight on one downloader: each caller hears of its own
        List<String> first = new ArrayList<>();
        List<String> second = new ArrayList<>();
        ImageDownloader downloader = new ImageDownloader(activity);
        downloader.downloadImage(first::add, image, new File(saved.getParent(), "a.png").getPath());
        downloader.downloadImage(second::add, image, new File(saved.getParent(), "b.png").getPath());
        // Each callback receiving exactly one call shows that the second download did not replace
        // or repeat the first caller's answer.
        host.settle(200);
        assertEquals(1, first.size());
        assertEquals(1, second.size());
    }

    @Test
    public void pageThatFailsToLoadIsReloadedOnce() {
        String failing = url("/game/quest");
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The first error for a URL loads that same URL again.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", failing);
        assertEquals(failing, shadowOf(webView).getLastLoadedUrl());
        webView.loadUrl(url("/game/mypage"));
        // After another load, an error for the earlier URL loads nothing, so the last loaded URL
        // stays mypage.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", failing);
        assertEquals(url("/game/mypage"), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void goToTopShowsTheContinueScreenAndStartsTheFacebookLogin() {
        alert("SGP:goToTop");
        assertNotNull(activity.findViewById(ViewIds.GET_TOP));
        // Only the action of the activity started for a result is checked; the login screen itself
        // is not run.
        assertEquals("com.facebook.LOGIN", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void bridgeCommandsReachTheirActions() throws Exception {
        alert("to_clipboard:INVITE42");
        ClipboardManager clipboard = host.app.getSystemService(ClipboardManager.class);
        assertEquals("INVITE42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // trackedEvents is static and outlives a test; clearing it makes indexes 0 and 1 below
        // refer to this test's events.
        Adjust.trackedEvents.clear();
        alert("tutorial_clear");
        // tutorial_clear sends the fixed token tutorial01, while adjust_event sends whatever
        // follows its prefix.
        assertEquals("tutorial01", Adjust.trackedEvents.get(0).eventToken);
        alert("SGP:adjust_event:custom77");
        assertEquals("custom77", Adjust.trackedEvents.get(1).eventToken);

        alert("clear_history");
        assertTrue(webView.pageLoaded);

        // An unknown command is still answered with OK, so the page's alert() does not hang.
        assertTrue(alert("no_such_command"));

        alert("start_billing");
        // alert ran runUntilIdle, so the billing screen was already started and is now the top
        // unfinished activity.
        assertEquals("SgpBillingActivity", host.current().getClass().getSimpleName());
    }

    @Test
    public void restartFromThePageShowsTheCreateScreen() {
        alert("restart");
        assertNotNull(activity.findViewById(ViewIds.CREATE_BUTTON));
    }

    @Test
    public void soundSwitchIsSavedAndReadBack() throws Exception {
        // get_sound is answered through confirm(), and the answer is true while sound is on.
        assertTrue(confirm("get_sound"));
        alert("sound_off");
        // sound_off stores "1" in .sound_off; sound_on removes the file, so reading it gives null.
        assertEquals("1", SgpUtility.readFile(host.app, ".sound_off", false));
        assertFalse(confirm("get_sound"));
        List<MediaPlayer> players = new ArrayList<>();
        // The listener records every MediaPlayer created; with sound off, playBgm creates none.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        new SoundManager(activity).playBgm("bgm_title", true);
        assertTrue(players.isEmpty());
        alert("sound_on");
        assertEquals(null, SgpUtility.readFile(host.app, ".sound_off", false));
        assertTrue(confirm("get_sound"));
    }

    @Test
    public void bgmPlaysOneAtATimeWithSoundEffectsOnTopAndStopsWithTheScreen() {
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        alert("play_bgm:bgm_title");
        // The title player is the first one created; BGM loops, so it is still playing after any
        // amount of time.
        host.settle(300);
        MediaPlayer title = players.get(0);
        assertTrue(title.isPlaying());
        assertTrue(title.isLooping());
        alert("play_se:se_coin");
        // alert alone advances at least 2 s, because runUntilIdle's rounds each run settle(400) =
        // 20 × 100 ms. Together with settle(300), that covers the 2 s effect.
        host.settle(300);
        // the sound effect played to its end (2 s) and its player was released
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
        assertTrue(title.isPlaying());
        alert("play_bgm:bgm_battle");
        host.settle(300);
        MediaPlayer battle = players.get(2);
        assertTrue(battle.isPlaying());
        // Starting a second BGM releases the first, so only one BGM player is alive at a time.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(title).getState());

        // Pausing the screen releases the current BGM; the next play_bgm creates a new player, the
        // last one in the list.
        activity.onPause();
        host.settle(300);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(battle).getState());
        alert("play_bgm:bgm_title");
        host.settle(300);
        MediaPlayer again = players.get(players.size() - 1);
        assertTrue(again.isPlaying());
        alert("stop_bgm");
        host.settle(300);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(again).getState());
    }

    /**
     * Works like Host.alert but through onJsConfirm and without a round afterwards, so only an
     * answer given synchronously is seen.
     */
    private boolean confirm(String message) {
        final boolean[] confirmed = new boolean[1];
        // The one-element array lets the lambda write the answer; the receiver runs when the
        // client calls confirm() or cancel() on the result.
        JsResult result = new JsResult(r -> confirmed[0] = r.getResult());
        shadowOf(webView).getWebChromeClient().onJsConfirm(webView, webView.getUrl(), message, result);
        return confirmed[0];
    }
}
