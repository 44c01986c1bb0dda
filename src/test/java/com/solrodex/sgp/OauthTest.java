/*
 * Exercises the page-driven Google account flows, in which a page command sent through host.alert
 * opens SgpOauthActivity with request code 4 to link an account or 3 to change to another. That
 * screen lists the device's accounts and sends the chosen one to the server. setUp adds two
 * com.google accounts to the shadow AccountManager, each with its own token, so the list has two
 * rows and logs can be searched for a leaked token. Most tests grant GET_ACCOUNTS before play; the
 * last one leaves it ungranted to reach the access prompt. Host.admin reads server state or sets
 * the status the server returns.
 */
package com.solrodex.sgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solrodex.sgp.activity.SgpOauthActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.sgp.web.SgpWebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Google account: linking (mode 4) and changing (mode 3) the Google account from the page. */
@RunWith(RobolectricTestRunner.class)
public class OauthTest {
    /**
     * Tokens are registered under this scope, so a token lookup under any other scope would find
     * none.
     */
    private static final String SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile";
    private Host host;
    private SgpApplication app;
    private SgpWebviewActivity webview;
    private SgpWebView webView;

    @Before
    public void setUp() throws Exception {
        Host.startServer();
        host = new Host();
        app = (SgpApplication) host.app;
        // the phone's Google accounts
        AccountManager accounts = AccountManager.get(host.app);
        for (String name : new String[] {"hana@gmail.com", "ken@gmail.com"}) {
            Account account = new Account(name, "com.google");
            shadowOf(accounts).addAccount(account);
            // Each token embeds its account name, which lets a test look for that exact token in
            // the logs.
            accounts.setAuthToken(account, SCOPE, "token-" + name);
        }
    }

    private void play() throws Exception {
        webview = host.play();
        webView = webview.findViewById(ViewIds.WEBVIEW);
    }

    /**
     * The command goes to the page through host.alert. change_account first asks for confirmation,
     * so that dialog is accepted and the looper drained before the new top activity is read.
     */
    private SgpOauthActivity page(String command) {
        host.alert(webview, command);
        if (command.equals("change_account")) {
            host.press(host.dialog(), DialogInterface.BUTTON_POSITIVE);
            host.runUntilIdle();
        }
        return (SgpOauthActivity) host.current();
    }

    /**
     * Rows are built from the adapter directly rather than read from the list's children, and the
     * button is clicked only in the row whose name text matches.
     */
    private void choose(SgpOauthActivity oauth, String name) {
        ListView list = oauth.findViewById(ViewIds.accountList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(ViewIds.accountName)).getText().toString().equals(name)) {
                row.findViewById(ViewIds.accountButton).performClick();
            }
        }
        // Choosing an account brings up a confirmation. Its positive button sends the request, and
        // idling lets the reply arrive.
        host.press(host.dialog(), DialogInterface.BUTTON_POSITIVE);
        host.runUntilIdle();
    }

    @Test
    public void linkSendsTheChosenAccountAndTellsThePlayer() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        play();
        SgpOauthActivity oauth = page("regist_account");
        // Request code 4 marks the linking mode.
        assertEquals(4, oauth.getIntent().getIntExtra("requestCode", 0));
        assertEquals(2, ((ListView) oauth.findViewById(ViewIds.accountList)).getAdapter().getCount());
        choose(oauth, "ken@gmail.com");
        assertTrue(oauth.isFinishing());
        assertEquals("ken@gmail.com", app.getGoogleId());
        assertEquals("ken@gmail.com", app.getDeviceUser().getGoogleId());
        // The server now has the second account's name stored as googleId.
        assertTrue(Host.admin("/admin/state", "").contains("\"googleId\":\"ken@gmail.com\""));
        assertEquals(host.app.getString(SgpStrings.RESULT_MESSAGE), Host.message(host.dialog()));
        // The token set for the chosen account must not appear in any log line.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("token-ken")));
    }

    @Test
    public void changePlaysTheAccountLinkedToTheChosenGoogleAccount() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // Creates a second player on the server already linked to the first account. Its authCode
        // is the one the app should switch to.
        JSONObject linked = new JSONObject(Host.admin("/api/create/", "googleId=hana@gmail.com")).getJSONObject("entry");
        play();
        SgpOauthActivity oauth = page("change_account");
        assertEquals(3, oauth.getIntent().getIntExtra("requestCode", 0));
        choose(oauth, "hana@gmail.com");
        assertEquals(linked.getString("authCode"), app.getAuthCode());
        SgpWebView now = webview.findViewById(ViewIds.WEBVIEW);
        // After the change, the web view reloads with the linked player's owner id in its query.
        assertTrue(shadowOf(now).getLastLoadedUrl().contains("opensocial_owner_id=" + linked.getString("authCode")));
    }

    @Test
    public void changeToAGoogleAccountThePlatformDoesNotKnowSaysNotFound() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        play();
        // No player on the server is linked to the second account, so the change fails with
        // ERROR_NOT_FOUND.
        choose(page("change_account"), "ken@gmail.com");
        assertEquals(host.app.getString(SgpStrings.ERROR_NOT_FOUND), Host.message(host.dialog()));
    }

    @Test
    public void linkErrorsShowTheirMessages() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        play();
        // These are parallel arrays: each status the server is told to return on the oauth path
        // pairs with the message expected. For example, i = 4 sets status 500 and expects the
        // unexpectedError text followed by a CODE:OA500 line, and only 500 adds that line.
        int[] statuses = {404, 432, 433, 434, 500};
        int[] messages = {SgpStrings.notFoundError, SgpStrings.status432Error, SgpStrings.status433Error, SgpStrings.status434Error, SgpStrings.unexpectedError};
        for (int i = 0; i < statuses.length; i++) {
            Host.admin("/admin/status", "path=/api/oauth/&status=" + statuses[i]);
            SgpOauthActivity oauth = page("regist_account");
            choose(oauth, "ken@gmail.com");
            String expected = host.app.getString(messages[i]) + (statuses[i] == 500 ? "\nCODE:OA500" : "");
            assertEquals(expected, Host.message(host.dialog()));
            // Closing the error and pressing back returns to the web view, so the next round opens
            // a fresh account screen.
            host.press(host.dialog(), DialogInterface.BUTTON_POSITIVE);
            oauth.findViewById(ViewIds.backButton).performClick();
            host.runUntilIdle();
        }
    }

    @Test
    public void refusedAccountAccessClosesTheScreen() throws Exception {
        // GET_ACCOUNTS is not granted here, so opening the account screen shows the access
        // explanation instead of the list.
        play();
        SgpOauthActivity oauth = page("regist_account");
        AlertDialog dialog = host.dialog();
        // The expected string is looked up by its resource name at runtime rather than through
        // SgpStrings.
        assertEquals(host.app.getString(host.app.getResources().getIdentifier("SGP_MSG_GET_ACCOUNTS_ACCESS", "string", host.app.getPackageName())), Host.message(dialog));
        host.press(dialog, DialogInterface.BUTTON_POSITIVE);
        // Answering the permission request with RESULT_CANCELED models the user refusing, which
        // closes the screen.
        host.answer(oauth, Activity.RESULT_CANCELED, null);
        assertTrue(oauth.isFinishing());
    }
}
