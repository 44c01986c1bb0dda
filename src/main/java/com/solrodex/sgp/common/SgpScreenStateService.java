/*
 * Runs a background service that, once started, listens for the screen turning on and for the user
 * unlocking the device. Screen-on brings the my-page activity forward in a new task. Unlock
 * unregisters the listener, stops the service, clears the "pref" shared preferences, cancels all
 * notifications and then opens the web view activity. Each of these steps, and the registration
 * itself, is wrapped so that a failure is silently ignored.
 */
package com.solrodex.sgp.common;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.solrodex.sgp.activity.SgpMypageActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;

/**
 * スクリーンONとロック解除を監視するサービスクラス
 */
public class SgpScreenStateService extends Service {

    /**
     * Kept in a field so that onStart, onDestroy and the unlock branch all register and unregister
     * the same receiver instance.
     */
    private BroadcastReceiver screenStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            try {
                // A null action throws a NullPointerException on the next line, which the outer
                // catch swallows, so such an intent does nothing.
                String act = intent.getAction();
                if (act.equals(android.content.Intent.ACTION_SCREEN_ON)) {
                    // 再起動処理
                    Intent wk = new Intent(context, SgpMypageActivity.class);
                    // NEW_TASK is needed to start an activity from a non-activity context.
                    // CLEAR_TOP drops any activities above an existing instance of the target.
                    wk.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(wk);

                } else if (act.equals(android.content.Intent.ACTION_USER_PRESENT)) {
                    //ロック解除でブロードキャスト停止
                    try { unregisterReceiver(screenStateReceiver); } catch(Exception e){}
                    //サービス停止
                    try { stopService(new Intent(context, SgpScreenStateService.class)); } catch(Exception e){}

                    //変数クリア
                    try {
                        // Removes every key in the private "pref" file, not just selected ones.
                        SharedPreferences pref = getSharedPreferences("pref", Context.MODE_PRIVATE);
                        pref.edit().clear().apply();
                    } catch(Exception e){}

                    try {
                        NotificationManager notificationManager = (NotificationManager) context
                                .getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancelAll();
                    } catch(Exception e){}

                    // Opened only after the teardown above, so the web view starts with cleared
                    // preferences and no notifications.
                    Intent wk = new Intent(context, SgpWebviewActivity.class);
                    wk.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(wk);
                }
            } catch(Exception e){}
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // In the unlock path the receiver is already unregistered; the second call throws and is
        // caught here, so destroy still completes.
        try { unregisterReceiver(screenStateReceiver); } catch(Exception e){}
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        try {
            IntentFilter filter = new IntentFilter();

            //スクリーンON
            filter.addAction(Intent.ACTION_SCREEN_ON);
            //ロック解除
            filter.addAction(Intent.ACTION_USER_PRESENT);

            // Registered at runtime because Android delivers screen-on broadcasts only to
            // receivers registered this way. Each call to onStart registers the receiver again.
            registerReceiver(screenStateReceiver, filter);
        } catch(Exception e){}

    }

}
