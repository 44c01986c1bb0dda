/*
 * Handles each push intent on the IntentService worker thread, one at a time in arrival order. It
 * reads the message extra, which is null if the intent or the extra is missing, posts it as a
 * notification and then starts the screen-state service.
 */
package com.solrodex.sgp.gcm;

import android.app.IntentService;
import android.content.Intent;

import com.solrodex.sgp.common.SgpScreenStateService;
import com.solrodex.sgp.fcm.SgpFCMConf;
import com.solrodex.sgp.fcm.SgpNotificationUtil;
import com.solrodex.sgp.log.SgpLogger;

/**
 * プッシュメッセージ受信: 受け取ったメッセージを通知に表示し、画面状態の監視を始める
 */
public class GCMIntentService extends IntentService {
	private static final String TAG = GCMIntentService.class.getSimpleName();

	public GCMIntentService(String senderId) {
		super(GCMIntentService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String message = intent == null ? null : intent.getStringExtra(SgpFCMConf.EXTRA_MESSAGE);
		SgpLogger.debug(TAG, "onHandleIntent message = " + message);
		SgpNotificationUtil.generateNotification(getApplicationContext(), message, null);
		startService(new Intent(this, SgpScreenStateService.class));
	}
}
