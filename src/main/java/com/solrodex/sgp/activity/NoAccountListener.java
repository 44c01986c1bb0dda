/*
 * Dialog button callback for the no-accounts message; pressing it calls the activity's
 * handleBackPress, which closes it with RESULT_OK and no data.
 */
package com.solrodex.sgp.activity;

import com.solrodex.sgp.dialog.DialogHelper;

/**
 * callback listener
 */
class NoAccountListener implements DialogHelper.ButtonCallback
{
    final AccountFetchTask accountFetchTask;

    NoAccountListener(AccountFetchTask accountFetchTask)
    {
        this.accountFetchTask = accountFetchTask;
    }

    @Override
    public void onClick(int which)
    {
        this.accountFetchTask.activity.handleBackPress();
    }
}
