/*
 * Fetches Google accounts off the main thread on Oreo and later. doInBackground requests account
 * access through GoogleAuthUtil and then reads the accounts through the activity's accountHelper,
 * which loadAccounts must create before execute. onPostExecute runs on the UI thread and shows a
 * retry dialog, a no-accounts dialog or the account list. A recoverable error is kept in
 * authException and flagged by accessDenied so that RetryAccessListener can launch its intent.
 */
package com.solrodex.sgp.activity;

import android.accounts.Account;
import android.os.AsyncTask;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.solrodex.sgp.dialog.DialogHelper;

import java.io.IOException;

/**
 * task
 */
class AccountFetchTask extends AsyncTask<String, Void, Account[]>
{
    final SgpOauthActivity activity;

    /**
     * Set only in doInBackground and read by RetryAccessListener after the retry dialog is shown.
     */
    UserRecoverableAuthException authException;

    boolean accessDenied = false;

    AccountFetchTask(SgpOauthActivity activity)
    {
        this.activity = activity;
    }

    /**
     * dont touch ui.
     */
    @Override
    protected Account[] doInBackground(String... v)
    {
        try
        {
            GoogleAuthUtil.requestGoogleAccountsAccess(activity.activity);
        }
        catch (UserRecoverableAuthException e)
        {
            this.authException = e;
            this.accessDenied = true;
        }
        catch (GoogleAuthException | IOException e)
        {
            // Other auth or network failures are ignored, and the accounts are still read.
            ;
        }

        return activity.accountHelper.getGoogleAccounts();
    }

    /**
     * on post ask dialog.
     */
    @Override
    protected void onPostExecute(Account[] result)
    {
        // A denial is reported even when accounts were returned; otherwise a null or empty array
        // shows the no-accounts dialog.
        if (this.accessDenied)
        {
            String msg = activity.appConfig.getString("SGP_MSG_GET_ACCOUNTS_ACCESS");
            DialogHelper.showOkDialog(activity.activity, new RetryAccessListener(this), msg);
        }
        else if (result == null || result.length == 0)
        {
            String msg = activity.appConfig.getString("SGP_MSG_ERR_ACCOUNT_NONE");
            DialogHelper.showOkDialog(activity.activity, new NoAccountListener(this), msg);
        }
        else
        {
            // アカウント一覧の表示
            activity.showAccountList(result);
        }
    }
}
