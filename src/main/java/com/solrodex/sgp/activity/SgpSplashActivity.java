/*
 * Runs the app's launch screen: it applies the configured splash background and logo, then asks
 * DeviceUserClient for the device user. When that call succeeds, the user is stored on
 * SgpApplication, a notification channel is created, and the Android 13+ notification permission
 * is handled. The FCM token is registered whenever notifications are allowed, and after a
 * one-second delay the movie or webview screen is started. All delayed launches go through the
 * shared handler, which onDestroy clears so that no screen opens after this activity is gone.
 */
package com.solrodex.sgp.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.solrodex.sgp.DeviceUser;
import com.solrodex.sgp.DeviceUserClient;
import com.solrodex.sgp.LayoutIds;
import com.solrodex.sgp.ResourceConfig;
import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.SgpStrings;
import com.solrodex.sgp.ViewIds;
import com.solrodex.sgp.common.QueryStrings;
import com.solrodex.sgp.dialog.DialogHelper;
import com.solrodex.sgp.fcm.SgpFCMRegister;
import com.solrodex.sgp.log.SgpLogger;
import com.solrodex.sgp.util.SgpLayoutUtil;
import com.solrodex.sgp.util.SgpVersionUtil;

public class SgpSplashActivity extends FragmentActivity {
    /**
     * Stays null below Android 13 because registerPermissionLauncher returns early, and it is only
     * launched on the Android 13+ path of requestNotificationPermission.
     */
    private ActivityResultLauncher<String> requestPermissionLauncher;

    /**
     * ログ出力用のタグ
     */
    static final String TAG = SgpSplashActivity.class.getSimpleName();

    /**
     * Assigned in onCreate before the device user request, so the callbacks and dialogs below get
     * a non-null context.
     */
    private Activity activity = null;

    /**
     * 次画面表示の予約用（画面破棄時に取り消す）
     */
    private final Handler handler = new Handler();

    /**
     * DeviceUserClient用
     */
    private DeviceUserClient.DeviceUserCallback deviceUserCallback = new DeviceUserClient.DeviceUserCallback() {
        @Override
        public void onError(int code) {
            // On failure the user only sees an OK dialog, and tapping it finishes this activity,
            // so no next screen is ever scheduled.
            SgpLogger.debug(TAG, "deviceuser/get onError = " + code);

            DialogHelper.showOkDialog(activity, new DialogHelper.ButtonCallback() {
                @Override
                public void onClick(int which) {
                    finish();
                }
            }, getString(SgpStrings.deviceUserError));
        }

        @Override
        public void onSuccess(DeviceUser deviceUser) {
            SgpLogger.debug(TAG, "deviceuser/get onFinish = " + deviceUser.toString());

            // The device user is stored before continueSplash, so it is already set on the
            // application when the next screen is launched.
            SgpApplication application = SgpApplication.getInstance(activity);
            application.setDeviceUser(deviceUser);

            continueSplash();
        }
    };

    private void requestNotificationPermission() {
        // Android12以下の場合はそのまま次のプロセスへ
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            registerPushToken();
            scheduleNextScreen();
            return;
        }

        // Permission already granted: register the token and move on without showing the system
        // dialog.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {//通知を許可した後であれば次画面へ
            registerPushToken();
            scheduleNextScreen();
            return;
        }

        // この時点で、拒否された場合。
        if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
            //拒否された後はそのまま次画面へ
            scheduleNextScreen();
        } else {
            //通知の許可をリクエスト
            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    /**
     * 次の画面をスケジューリング
     */
    private void scheduleNextScreen() {
        // Posted on the shared handler rather than run directly, so onDestroy can cancel a launch
        // still waiting out its 1000 ms.
        handler.postDelayed(new LaunchNextRunnable(), 1000);
    }

    /**
     * 次画面を表示するRunnable
     */
    class LaunchNextRunnable implements Runnable {

        @Override
        public void run() {
            // Picks the destination: with movies allowed and a non-empty OPENING_MOVIE value the
            // movie screen opens; otherwise the webview opens. Example: movies allowed but
            // OPENING_MOVIE empty gives the webview with no extras.
            SgpApplication application = SgpApplication.getInstance(SgpSplashActivity.this);
            String openingMovieUrl = application.getResourceConfig().getString("OPENING_MOVIE");
            Boolean isMovieAllowed = application.isMovieAllowed();

            final Intent intent;
            if (isMovieAllowed && !TextUtils.isEmpty(openingMovieUrl)) {
                intent = new Intent(getApplication(), SgpMovieActivity.class);
            } else {
                intent = new Intent(getApplication(), SgpWebviewActivity.class);
                if (!isMovieAllowed) {
                    // The url and from extras are only added when movies are not allowed and the
                    // launching intent carries a "from" extra. The url is the GS URL plus the
                    // owner query built from the auth code and term id with "?" as separator.
                    Intent getIntent = getIntent();
                    if (getIntent != null && getIntent.hasExtra("from")) {
                        String url = application.getResourceConfig().getGsUrl() + QueryStrings.buildOwnerQuery(application.getAuthCode(), application.getTermId(), "?");
                        intent.putExtra("url", url);
                        intent.putExtra("from", "Starting from FCM");
                    }
                }
            }
            // Starts the next screen with CLEAR_TOP and NEW_TASK, then finishes so the splash is
            // not left on the back stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }

    /**
     * 次の処理へ
     */
    private void continueSplash() {
        SgpLogger.warn(TAG, "continueSplash");
        // The channel is created before the permission request and token registration.
        createNotificationChannel2();

        // Push通知Permission取得
        requestNotificationPermission();
    }

    /**
     * NotificationChannelの作成
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel2() {
        if (SgpVersionUtil.isOreoAndOver()) {
            SgpLogger.debug(TAG, "createChannnel");
            NotificationChannel channel = new NotificationChannel(getString(SgpStrings.notificationChannelId), getString(SgpStrings.notificationChannelName), NotificationManager.IMPORTANCE_HIGH);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void registerPushToken() {
        SgpLogger.debug(TAG, "pushRegist start");
        try {
            // The sender id from ResourceConfig is passed to SgpFCMRegister. Any exception is
            // logged and swallowed, so a registration failure does not stop the splash flow.
            String fcmToken = ResourceConfig.getInstance(this).getGcmSenderId();
            SgpFCMRegister fcmRegister = new SgpFCMRegister(this);
            fcmRegister.register(fcmToken);
        } catch (Exception e) {
            SgpLogger.error(TAG, e.getMessage());
        }
    }

    private void registerPermissionLauncher() {
        // Below Android 13 POST_NOTIFICATIONS is not a runtime permission, so no launcher is
        // registered.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        requestPermissionLauncher =
                registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback() {
                    @Override
                    public void onActivityResult(Object isGranted) {
                        // The raw callback receives the result as an Object, so it is read through
                        // toString. True registers the token, and the next screen is scheduled
                        // whether or not permission was granted.
                        if (Boolean.parseBoolean(isGranted.toString())) {
                            registerPushToken();
                        }
                        scheduleNextScreen();
                    }
                });
    }
    /**
     * アクティビティ生成時
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ResourceConfig rc = ResourceConfig.getInstance(this);

        //Viewの準備
        setContentView(LayoutIds.splash);
        // Registered in onCreate, since registerForActivityResult must be called before the
        // activity is started.
        registerPermissionLauncher();

        // 背景色の変更
        String bgColor = rc.getSplashBackgroundColor();
        if (!TextUtils.isEmpty(bgColor)) {
            LinearLayout parent = (LinearLayout)findViewById(ViewIds.splashRoot);
            // The configured value must be a format Color.parseColor accepts, such as "#RRGGBB".
            int color = Color.parseColor(bgColor);
            parent.setBackgroundColor(color);
        }

        // ロゴの変更
        String logo = rc.getSplashDrawableLogo();
        if (!TextUtils.isEmpty(logo)) {
            ImageView logoView = (ImageView)findViewById(ViewIds.splashLogo);
            logoView.setImageDrawable(rc.loadDrawable(logo));
        }

        activity = this;

        // DeviceUserを取得する
        try {
            SgpApplication application = SgpApplication.getInstance(activity);
            DeviceUser user = application.getDeviceUser();

            DeviceUserClient client = new DeviceUserClient(activity);
            // The result arrives through deviceUserCallback; this catch only covers exceptions
            // thrown while creating the client or starting the request, and shows the init error
            // dialog, which finishes the activity.
            client.getDeviceUser(deviceUserCallback, user);
        } catch (Exception e) {
            DialogHelper.showOkDialog(activity, new DialogHelper.ButtonCallback() {
                @Override
                public void onClick(int which) {
                    finish();
                }
            }, getString(SgpStrings.initError));
        }
    }

    /**
     * 破棄処理（クリーンアップ）
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending callback, so a queued LaunchNextRunnable cannot start
        // an activity after this one is destroyed.
        handler.removeCallbacksAndMessages(null);

        SgpLogger.warn(TAG, "onDestroy");

        // Viewのクリーンアップ
        SgpLayoutUtil.cleanupView(findViewById(ViewIds.splashRoot));
    }


}
