/*
 * Handles the install-referrer broadcast. It hands the intent to the application singleton and
 * logs its arrival. When the resource config holds a non-empty ADJUST_APP_TOKEN, it also forwards
 * the same intent to Adjust's referrer receiver.
 */
package com.solrodex.sgp.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.adjust.sdk.AdjustReferrerReceiver;
import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.log.SgpLogger;

/**
 * インストールリファラ (INSTALL_REFERRER) を受け取るレシーバー.
 */
public class SgpInstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // インストール時のパラメータをApplicationに渡す。
        SgpApplication application = SgpApplication.getInstance(context);
        application.setInstallReferrer(intent);
        // ログ出力.
        SgpLogger.debug("SgpInstallReceiver", "Received INSTALL_REFERRER");

        // Without a token the Adjust step is skipped. Any exception from Adjust is swallowed, so
        // the referrer already stored above is kept.
        if(!TextUtils.isEmpty(application.getResourceConfig().getString("ADJUST_APP_TOKEN"))){
            try{
                AdjustReferrerReceiver adjustReferrerReceiver    =   new AdjustReferrerReceiver();
                adjustReferrerReceiver.onReceive(context,intent);
            }catch(Exception e){

            }
        }
    }
}
