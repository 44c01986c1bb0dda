/*
 * Builds and posts the system notification for an incoming push message, with an optional picture.
 * Tapping it opens the activity class named by the "FCM_PUSH_CLASS_NAME" setting, passing the
 * message and a view type of "1". The small icon falls back from a "s_icon" drawable to the app
 * icon to a framework info icon. Any error is logged, and then no notification is posted.
 */
package com.solrodex.sgp.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.solrodex.sgp.R;
import com.solrodex.sgp.ResourceConfig;
import com.solrodex.sgp.log.SgpLogger;
import com.solrodex.sgp.util.SgpVersionUtil;

public class SgpNotificationUtil {
	
	private static final String TAG = SgpNotificationUtil.class.getSimpleName();
    
	public static void generateNotification(Context context, String message, Bitmap bitmap) {
	    try {
	        ResourceConfig rc = ResourceConfig.getInstance(context);
	        String mPushClassName = rc.getString("FCM_PUSH_CLASS_NAME");

	        // Notificationタップ時のPendingIntent設定
	        Intent notificationIntent = new Intent();
	        notificationIntent.setClassName(context, mPushClassName);
	        // With SINGLE_TOP and CLEAR_TOP, a running instance of the target activity is brought
	        // forward and receives the intent instead of a new copy starting.
	        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        notificationIntent.putExtra(SgpFCMConf.EXTRA_MESSAGE, message);
	        notificationIntent.putExtra(SgpFCMConf.EXTRA_VIEW_TYPE, "1");
	        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
	        // PendingIntent, and each call replaces its extras with the latest message.
	        // FLAG_IMMUTABLE is required on Android 12 and later.
	        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

	        //アプリ名をとる
	        String appName = rc.getAppName();

	        // smallIconId
	        int iconId = rc.getResourceId("s_icon", "drawable");
	        // if not found use the app icon
	        if (iconId == 0) {
	            iconId = rc.getIcon();
	        }

	        // The framework icon is the last fallback, so a non-zero small icon is always set.
	        if(iconId == 0){
            	iconId = android.R.drawable.ic_dialog_info;
            }

	        // notification channel
	        int channelId = R.string.notificationChannelId;

	        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(channelId));
	        builder.setSmallIcon(iconId);

	        String tapIconName = rc.getDrawablePushTapIcon();
	        if (!TextUtils.isEmpty(tapIconName)) {
	            Drawable tapIconDrawable = rc.loadDrawable(tapIconName);
	            if(tapIconDrawable != null) {
	                // The cast assumes a bitmap drawable; any other drawable type throws and goes
	                // to the catch, so no notification is posted.
	                Bitmap tapIconBitmap = ((BitmapDrawable)tapIconDrawable).getBitmap();
	                builder.setLargeIcon(tapIconBitmap);
	            }
	        }

	        builder.setContentTitle(appName);
	        builder.setTicker(message);
	        builder.setContentText(message);
	        builder.setContentIntent(intent);
	        builder.setAutoCancel(true);

	        //一覧得表示する日時
	        builder.setWhen(System.currentTimeMillis());

	        // 画像がある場合は拡張表示にする
	        if (bitmap != null && SgpVersionUtil.isJellybeanAndOver()) {
	            // Passing the builder to the style attaches it, so the expanded picture view is
	            // applied by build() without a separate setStyle call.
	            NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle(builder);
	            style.bigPicture(bitmap);
	            style.setBigContentTitle(appName);
	            style.setSummaryText(message);
	        }
	        
	        if(SgpVersionUtil.isOreoAndOver()){
				builder.setChannelId(context.getString(channelId));
	        }

	        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	        // The icon id doubles as the notification id, so a new push shown with the same icon
	        // replaces the previous notification.
	        notificationManager.notify(iconId, builder.build());
	        
	    } catch (Exception e) {
	    	SgpLogger.error(TAG, "Exception " + e.getMessage());
	    }
	}
}
