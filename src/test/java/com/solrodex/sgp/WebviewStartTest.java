/*
 * Robolectric tests that drive the web view screen's start: they launch the app, tap its buttons
 * and then check the URL last loaded into the web view, the dialog shown, the intents sent out of
 * the app and the server state read back through Host.admin. setUp starts the server and makes a
 * fresh Host before each test. Server-side setup (returning player, forced statuses, account
 * status) is done before the screen opens, because the screen reads it during its start.
 * Connectivity is faked through the ConnectivityManager shadow.
 */
package com.solrodex.sgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.facebook.AccessToken;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.sgp.web.SgpWebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The web view screen's start flows against the platform stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WebviewStartTest {
    /**
     * Replaced by topWithStatus, so after that call it points at the newest Host, not the one
     * setUp made.
     */
    private Host host;
    /**
     * Taken from the first Host and not refreshed when topWithStatus makes a new one.
     */
    private SgpApplication app;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so the server is up again even after a test that called
        // stopServer.
        Host.startServer();
        host = new Host();
        app = (SgpApplication) host.app;
    }

    /**
     * Running the looper until idle lets the posted start steps and server answers finish. The
     * cast assumes the launch lands on SgpWebviewActivity; any other screen throws
     * ClassCastException.
     */
    private SgpWebviewActivity openWebview() {
        host.launchApp();
        host.runUntilIdle();
        return (SgpWebviewActivity) host.current();
    }

    /**
     * Gives null when the screen has no web view; playLimitedPlayerCannotPlay uses this to show
     * that no page was loaded.
     */
    private String page(Activity activity) {
        SgpWebView webView = activity.findViewById(ViewIds.WEBVIEW);
        return webView == null ? null : shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * Built from the account values at call time, so call it only once an account exists. For
     * authCode "abc" and termId "t1" it gives
     * "?opensocial_owner_id=abc&sgp_term_id=t1&sgp_market_type=2".
     */
    private String ownerQuery() {
        return "?opensocial_owner_id=" + app.getAuthCode() + "&sgp_term_id=" + app.getTermId() + "&sgp_market_type=2";
    }

    /**
     * A null active network is how the device looks offline; true gives a connected Wi-Fi network.
     */
    private void network(boolean connected) {
        ConnectivityManager cm = host.app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * Waiting until idle after the click lets the request the click starts, and its answer,
     * complete before the test asserts.
     */
    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        host.runUntilIdle();
    }

    @Test
    public void newPlayerStartCreatesAccountSavesItAndLoadsTopPage() throws Exception {
        SgpWebviewActivity activity = openWebview();
        click(activity, ViewIds.CREATE_BUTTON);
        String authCode = app.getAuthCode();
        assertNotNull(authCode);
        assertEquals(Host.SERVER + "/game/top" + ownerQuery(), page(activity));
        SgpWebView webView = activity.findViewById(ViewIds.WEBVIEW);
        assertTrue(shadowOf(webView).getLastAdditionalHttpHeaders().get("X-SOL-UA").endsWith(" Build:1"));
        assertTrue(Host.admin("/admin/state", "").contains("\"authCode\":\"" + authCode + "\""));

        // After clearAccount, onCreate must bring back the same auth code, which shows the code
        // was saved rather than only held in memory.
        app.clearAccount();
        app.onCreate();
        assertEquals(authCode, app.getAuthCode());
    }

    @Test
    public void appsButtonOpensTheAppsPage() {
        SgpWebviewActivity activity = openWebview();
        click(activity, ViewIds.CREATE_APP);
        // The last entry in host.outside is the newest intent that left the app.
        Intent view = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Host.SERVER + "/apps", view.getDataString());
    }

    @Test
    public void returningPlayerSeesContinueScreenAndTopLoadsTopPage() throws Exception {
        // With a returning player set up before launch, the start shows the continue screen
        // (GET_MYPAGE and GET_TOP) instead of the create screen.
        host.returningPlayer("termId=");
        SgpWebviewActivity activity = openWebview();
        assertNotNull(activity.findViewById(ViewIds.GET_MYPAGE));
        click(activity, ViewIds.GET_TOP);
        assertEquals(Host.SERVER + "/game/top" + ownerQuery(), page(activity));
    }

    @Test
    public void returningPlayerMyPageLoadsMyPage() throws Exception {
        host.returningPlayer("termId=");
        SgpWebviewActivity activity = openWebview();
        click(activity, ViewIds.GET_MYPAGE);
        assertEquals(Host.SERVER + "/game/mypage" + ownerQuery(), page(activity));
    }

    @Test
    public void startFromPushPlaysTheGivenUrl() throws Exception {
        host.returningPlayer("termId=");
        String url = Host.SERVER + "/game/event" + ownerQuery();
        // The "url" and "from" extras make the screen load the given URL directly, with no button
        // tap.
        Intent intent = new Intent(host.app, SgpWebviewActivity.class).putExtra("url", url).putExtra("from", "Starting from FCM");
        Activity activity = host.start(intent);
        host.runUntilIdle();
        assertEquals(url, page(activity));
    }

    @Test
    public void noNetworkAsksToRetryAndRetryGoesOn() {
        // Going offline before launch makes the start stop at the NETWORK_ERROR dialog. Once the
        // network is back, the positive button retries and reaches the create screen.
        network(false);
        host.launchApp();
        host.runUntilIdle();
        AlertDialog dialog = host.dialog();
        assertEquals(host.app.getString(SgpStrings.NETWORK_ERROR), Host.message(dialog));
        network(true);
        host.press(dialog, DialogInterface.BUTTON_POSITIVE);
        host.runUntilIdle();
        assertNotNull(host.current().findViewById(ViewIds.CREATE_BUTTON));
    }

    /** The dialog a platform status on the continue screen's Top gives. */
    private AlertDialog topWithStatus(int status) throws Exception {
        host = new Host();
        Host.admin("/admin/status", "path=/api/get/&status=" + status);
        SgpWebviewActivity activity = openWebview();
        click(activity, ViewIds.GET_TOP);
        return host.dialog();
    }

    @Test
    public void platformStatusesShowTheirDialogs() throws Exception {
        host.returningPlayer("termId=");
        assertEquals(host.app.getString(SgpStrings.ERROR_NOT_FOUND), Host.message(topWithStatus(404)));
        assertEquals(host.app.getString(SgpStrings.ERROR_CODE_432), Host.message(topWithStatus(432)));
        assertEquals(host.app.getString(SgpStrings.ERROR_CODE_434), Host.message(topWithStatus(434)));
        // Only the general error carries a code suffix; 404, 432 and 434 show just their message,
        // and 499 shows the update prompt.
        assertEquals(host.app.getString(SgpStrings.ERROR_GENERAL) + "\nCODE:GS500", Host.message(topWithStatus(500)));
        assertEquals(host.app.getString(SgpStrings.UPDATE_MESSAGE), Host.message(topWithStatus(499)));
    }

    @Test
    public void platformDownDuringTheStartOffersRetryThenEndsWithNetworkError() throws Exception {
        host.returningPlayer("termId=");
        SgpWebviewActivity activity = openWebview();
        // The server stops after the continue screen is already open, so only the Top request
        // fails. Negative on the retry dialog gives NETWORK_ERROR with CODE:GS000, and its
        // positive button kills the process.
        Host.stopServer();
        click(activity, ViewIds.GET_TOP);
        AlertDialog retry = host.dialog();
        assertEquals(host.app.getString(SgpStrings.connectionError), Host.message(retry));
        host.press(retry, DialogInterface.BUTTON_NEGATIVE);
        AlertDialog dialog = host.dialog();
        assertEquals(host.app.getString(SgpStrings.NETWORK_ERROR) + "\nCODE:GS000", Host.message(dialog));
        host.press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(org.robolectric.shadows.ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void busyPlatformRetriesTheStart() throws Exception {
        host.returningPlayer("termId=");
        AlertDialog dialog = topWithStatus(433);
        assertEquals(host.app.getString(SgpStrings.ERROR_CODE_433), Host.message(dialog));
        // Status 0 is forced before the retry, so the repeated start succeeds and ends back on the
        // continue screen.
        Host.admin("/admin/status", "path=/api/get/&status=0");
        host.press(dialog, DialogInterface.BUTTON_POSITIVE);
        host.runUntilIdle();
        assertNotNull(host.current().findViewById(ViewIds.GET_TOP));
    }

    @Test
    public void status555GoesOnToTheGame() throws Exception {
        host.returningPlayer("termId=");
        topWithStatus(555);
        // 555 is not treated as an error: the top page loads. host.current() is used because
        // topWithStatus keeps its activity to itself.
        assertEquals(Host.SERVER + "/game/top" + ownerQuery(), page(host.current()));
    }

    @Test
    public void updateDialogOpensTheStorePage() throws Exception {
        host.returningPlayer("termId=");
        AlertDialog dialog = topWithStatus(499);
        host.press(dialog, DialogInterface.BUTTON_POSITIVE);
        // The store intent carries this app's package name, and the screen finishes after sending
        // it.
        host.step();
        assertEquals("https://play.google.com/store/apps/details?id=" + host.app.getPackageName(),
                host.outside.get(host.outside.size() - 1).getDataString());
        assertTrue(host.current().isFinishing());
    }

    @Test
    public void playLimitedPlayerCannotPlay() throws Exception {
        JSONObject entry = host.returningPlayer("termId=");
        // Account status 1 on the server is answered with the PLAY_LIMIT dialog, and no page is
        // loaded.
        Host.admin("/admin/account", "authCode=" + entry.getString("authCode") + "&status=1");
        SgpWebviewActivity activity = openWebview();
        click(activity, ViewIds.GET_TOP);
        assertEquals(host.app.getString(SgpStrings.PLAY_LIMIT), Host.message(host.dialog()));
        assertNull(page(activity));
    }

    @Test
    public void facebookLoginOfNewPlayerCreatesAccountLinkedToIt() throws Exception {
        SgpWebviewActivity activity = openWebview();
        // The Facebook buttons are looked up by resource name because ViewIds has no constant for
        // them.
        click(activity, host.app.getResources().getIdentifier("sgpCreateFBbtn", "id", host.app.getPackageName()));
        // host.answer hands the sign-in result to the activity. CallbackManager reads "user_id"
        // and "access_token" from it and calls onSuccess.
        host.answer(activity, Activity.RESULT_OK, new Intent().putExtra("user_id", "fb1001").putExtra("access_token", "tok1"));
        host.runUntilIdle();
        assertEquals("fb1001", app.getFacebookUserId());
        assertTrue(Host.admin("/admin/state", "").contains("\"facebookId\":\"fb1001\""));
        assertEquals(Host.SERVER + "/game/top" + ownerQuery(), page(activity));
    }

    @Test
    public void facebookAccountOfAnotherPlayerAsksAndCancelLogsOut() throws Exception {
        // A second server account is already linked to fb2002, so signing in with it asks whether
        // to switch. Negative logs out, clearing the Facebook id and the current token while
        // keeping the returning player's auth code.
        Host.admin("/api/create/", "facebookId=fb2002");
        JSONObject entry = host.returningPlayer("termId=");
        SgpWebviewActivity activity = openWebview();
        click(activity, host.app.getResources().getIdentifier("sgpGetFBbtn", "id", host.app.getPackageName()));
        // There is no access_token extra: CallbackManager checks only user_id, so the login still
        // succeeds with a null token string.
        host.answer(activity, Activity.RESULT_OK, new Intent().putExtra("user_id", "fb2002"));
        host.runUntilIdle();
        AlertDialog dialog = host.dialog();
        assertEquals(host.app.getString(SgpStrings.AUTH_CHANGE_TITLE), shadowOf(dialog).getTitle().toString());
        assertEquals(host.app.getString(SgpStrings.AUTH_CHANGE_MESSAGE), Host.message(dialog));
        host.press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertNull(app.getFacebookUserId());
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals(entry.getString("authCode"), app.getAuthCode());
    }

    @Test
    public void facebookLoginOfReturningPlayerLinksUnknownFacebookAccount() throws Exception {
        JSONObject entry = host.returningPlayer("termId=");
        SgpWebviewActivity activity = openWebview();
        click(activity, host.app.getResources().getIdentifier("sgpGetFBbtn", "id", host.app.getPackageName()));
        // fb3003 matches no account, so it is linked to the returning player's account, and that
        // account's auth code stays.
        host.answer(activity, Activity.RESULT_OK, new Intent().putExtra("user_id", "fb3003"));
        host.runUntilIdle();
        assertEquals(entry.getString("authCode"), app.getAuthCode());
        assertEquals("fb3003", app.getFacebookUserId());
        assertEquals(Host.SERVER + "/game/top" + ownerQuery(), page(activity));
    }
}
