/*
 * Runs a Google sign-in through the device's account manager and reports the outcome as JSON to an
 * AuthResultCallback. getGoogleAccounts must run first because it creates the accountManager and
 * the name-to-account map that the later steps read. checkAccount then looks up the chosen name,
 * disables the account list and asks the user to confirm. On confirmation, requestAuthToken asks
 * for a token, and accountCallback either launches the intent the account manager returns or posts
 * the token to a token-info endpoint. checkToken judges that response: it asks again for a token
 * on a 401 code or an "invalid_token" 400, and otherwise reports the status together with the
 * account name.
 */
package com.solrodex.sgp.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ListView;

import com.solrodex.sgp.AccountApi;
import com.solrodex.sgp.SgpStrings;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.ViewIds;
import com.solrodex.sgp.activity.SgpActivity;
import com.solrodex.sgp.dialog.DialogHelper;
import com.solrodex.sgp.log.SgpLogger;
import com.solrodex.sgp.net.HttpPostJsonTask;
import com.solrodex.sgp.net.PostFinishedListener;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A helper to do authentication in Google
 * login flow:
 *     1) getGoogleAccounts
 *     2) checkAccount
 */
public class GoogleAuthHelper {
    private static final String TAG = GoogleAuthHelper.class.getSimpleName();

    private SgpActivity activity = null;
    /**
     * The account picked in checkAccount; its name becomes "googleId" when the token check returns
     * 200 or 201.
     */
    private Account account = null;
    private Bundle authResult = null;
    /**
     * The last token from the account manager, kept so checkToken can invalidate it before it asks
     * for a new one.
     */
    private String authToken = null;
    /**
     * Created on the first call to getGoogleAccounts and reused by requestAuthToken and
     * checkToken.
     */
    private AccountManager accountManager = null;
    /**
     * Keyed by Account.name and rebuilt on each getGoogleAccounts call, so checkAccount only finds
     * names from the latest listing.
     */
    private HashMap<String, Account> accountsByName = null;

    /**
     * Receives each final outcome: status -1 when the user declines or the token request is
     * cancelled or fails, or the token-info status otherwise.
     */
    private AuthResultCallback resultCallback = null;

    /**
     * result callback interface
     */
    public interface AuthResultCallback {
        /**
         * The result always carries "status"; after a token check it also carries "googleId",
         * which is set only for status 200 or 201.
         */
        public void onResult(JSONObject result);
    }


    /**
     * Constructor
     * @param activity SgpActivity from calling class
     */
    public GoogleAuthHelper(SgpActivity activity, AuthResultCallback callback) {
        this.activity = activity;
        this.resultCallback = callback;
    }

    /**
     * request auth token to Account Manager
     */
    private void requestAuthToken() {
        try {
            // Passing the activity lets the account manager prompt the user if it has to; the
            // outcome arrives later in accountCallback, not here.
            accountManager.getAuthToken(
                    this.account,
                    "oauth2:https://www.googleapis.com/auth/userinfo.profile",
                    null, activity, this.accountCallback, null);
        } catch (Exception e) {
            // A failure here is only logged, so the caller gets no onResult for it.
            SgpLogger.error(TAG, e.getMessage());
        }
    }


    /**
     * check auth token
     */
    private void checkToken(JSONObject result){
        SgpLogger.info(TAG, "checkTokenAsync");

        try {
            // Stays 0 when the response is null or has no "status", so the caller then gets status
            // 0 with no account name.
            int status = 0;
            if (result != null) {
                int code = 0;
                if (result.has("code")) {
                    code = (Integer) (result.get("code"));
                }
                // On a 401 code with a known token, the token is invalidated in the "com.google"
                // cache before a new one is requested, so the stale token is not handed back
                // again; with no token the code falls through to the status checks.
                if (code == 401) {
                    if (authToken != null) {
                        accountManager.invalidateAuthToken("com.google", authToken);
                        requestAuthToken();
                        return;
                    }
                }
                if (result.has("status")) {
                    status = (Integer) (result.get("status"));
                }
                // A 400 status whose "error" is "invalid_token" also requests a new token,
                // invalidating the old one first only if one is held.
                if (status == 400) {
                    if (result.has("error")) {
                        if (((String) result.get("error")).compareTo("invalid_token") == 0) {
                            if (authToken != null) {
                                accountManager.invalidateAuthToken("com.google", authToken);
                            }
                            requestAuthToken();
                            return;
                        }
                    }
                }
            }
            String gID = null;
            // Only 200 and 201 count as success. For example, status 500 leaves gID null, and
            // JSONObject.put with a null value stores no key, so the result holds only
            // {"status":500}.
            if (status == 200 || status == 201) {
                gID = account.name;
            }
            JSONObject resultJSON = new JSONObject();
            resultJSON.put("status", status);
            resultJSON.put("googleId", gID);
            resultCallback.onResult(resultJSON);

        } catch (JSONException e) {
            // A JSON failure is only logged and onResult is not called.
            SgpLogger.error(TAG, e.getMessage());
        } catch (Exception e) {
            SgpLogger.error(TAG, e.getMessage());
        }
    }

    /**
     * check selected account
     *
     * @param accountName account name for user selected.
     */
    public void checkAccount(String accountName) {

        SgpLogger.info(TAG, "checkAccount account " + accountName);
        // A null or unknown name returns without calling the callback, and the list stays enabled.
        if (accountName == null)
            return;
        this.account = this.accountsByName.get(accountName);
        if (this.account == null)
            return;
        // if account is exist then process with Auth info.
        ListView lv = (ListView)activity.findViewById(ViewIds.accountList);
        // The list is disabled so no second account can be picked while the dialog or token
        // request runs; the decline branch or accountCallback enables it again.
        lv.setEnabled(false);

        // create confirm for login account
        String confirmMessage = activity.getString(SgpStrings.loginConfirm);
        if (confirmMessage != null) {
            confirmMessage += "\n" + accountName;
            DialogHelper.showConfirm(activity, new DialogHelper.ButtonCallback() {
                @Override
                public void onClick(int id) {
                    // Only the positive button starts the token request; any other button enables
                    // the list again and reports status -1.
                    if(id == DialogInterface.BUTTON_POSITIVE){
                        requestAuthToken();
                    }else{
                        ListView lv = (ListView)activity.findViewById(ViewIds.accountList);
                        lv.setEnabled(true);

                        // response to caller activity
                        JSONObject resultJSON = new JSONObject();
                        try {
                            resultJSON.put("status", -1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        resultCallback.onResult(resultJSON);
                    }
                }
            }, confirmMessage);
        }
    }

    /* get Google accounts from account manager */
    public Account[] getGoogleAccounts() {
        // Created lazily here; requestAuthToken and checkToken depend on this having run.
        if (accountManager == null) accountManager = AccountManager.get(activity);
        Account[] accounts = accountManager.getAccountsByType("com.google");
        // A fresh map on each call; if two accounts share a name, the later one in the array wins.
        this.accountsByName = new HashMap<String, Account>();
        for (int i = 0; i < accounts.length; i++) {
            this.accountsByName.put(accounts[i].name, accounts[i]);
        }
        return accounts;
    }

    /**
     * callback to do work whenever Account Manager's AuthToken request get stated.
     */
    private AccountManagerCallback<Bundle> accountCallback = new AccountManagerCallback<Bundle>(){
        // Runs when the getAuthToken request finishes, whether it succeeded, failed or was
        // cancelled.
        public void run(AccountManagerFuture<Bundle> future) {
            JSONObject resultJSON = new JSONObject();
            try {
                ListView lv = (ListView)activity.findViewById(ViewIds.accountList);
                lv.setEnabled(true);

                try {
                    // Filled in once so each failure branch below reports the same status -1.
                    resultJSON.put("status", -1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    // getResult throws for cancellation, I/O or authenticator errors; each branch
                    // reports -1 and returns, and authenticator errors also show an error dialog.
                    authResult = future.getResult();
                } catch(OperationCanceledException e) {
                    resultCallback.onResult(resultJSON);
                    return;
                } catch (IOException e) {
                    resultCallback.onResult(resultJSON);
                    SgpLogger.logException(e, TAG, "IOException ");
                    return;
                } catch (AuthenticatorException e) {
                    resultCallback.onResult(resultJSON);
                    SgpLogger.error(TAG, "AuthenticatorException");
                    String errMsg = activity.getString(SgpStrings.authError);
                    DialogHelper.showInfoDialog(activity, errMsg);
                    return;
                }
                // KEY_INTENT means the user must act before a token is issued; the token flow does
                // not continue in this callback after that.
                Intent intent = (Intent)authResult.get(AccountManager.KEY_INTENT);
                if (intent != null) {
                    // NEW_TASK is cleared because an activity started in a new task hands back a
                    // cancelled result at once instead of returning to this activity.
                    intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivityForResult(intent,0);
                } else {
                    /* --------- start authentication request to google --------- */
                    authToken = authResult.getString(AccountManager.KEY_AUTHTOKEN);
                    HashMap<String, String> param = new HashMap<String, String>();
                    param.put("access_token", authToken);
                    SgpLogger.error(TAG, "mToken received");
                    String userAgent = SgpUtility.getUserAgentWithBuild(activity.getApplicationContext());
                    AsyncTask<String, Void, JSONObject> hpt = new HttpPostJsonTask(userAgent, new PostFinishedListener() {
                        @Override
                        public void onPostFinished(JSONObject resultJSON) {
                            checkToken(resultJSON);
                        }
                    });
                    // The token travels as the "access_token" parameter of the posted query.
                    String query = AccountApi.buildQuery(param);
                    String uri = "https://www.googleapis.com/oauth2/v1/tokeninfo";
                    String tokenInfoUrl = activity.getAppConfig().getString("GOOGLE_TOKENINFO_URL");
                    // A GOOGLE_TOKENINFO_URL entry in the app config replaces the default
                    // token-info endpoint.
                    uri = tokenInfoUrl != null ? tokenInfoUrl : uri;
                    SgpLogger.warn(TAG, "AUTH_URI " + uri);
                    // The task takes the URI and the query in that order; its JSON response goes
                    // to checkToken through the listener above.
                    hpt.execute(new String[]{uri, query});
                }
            } catch (Exception e) {
                // An exception here is only logged, so no onResult is sent for it.
                SgpLogger.error(TAG, e.getMessage());
            }
        }
    };
}
