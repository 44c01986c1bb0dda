/*
 * Dialog button callback that starts the recovery intent of the UserRecoverableAuthException saved
 * by AccountFetchTask. It uses accountRequestCode, so SgpOauthActivity.onActivityResult handles
 * the answer.
 */
package com.solrodex.sgp.activity;

import com.solrodex.sgp.dialog.DialogHelper;

/**
 * callback listener
 */
class RetryAccessListener implements DialogHelper.ButtonCallback
{
    final AccountFetchTask accountFetchTask;

    RetryAccessListener(AccountFetchTask accountFetchTask)
    {
        this.accountFetchTask = accountFetchTask;
    }

    @Override
    public void onClick(int which)
    {
        this.accountFetchTask.activity.startActivityForResult(this.accountFetchTask.authException.getIntent(), this.accountFetchTask.activity.accountRequestCode);
    }
}
