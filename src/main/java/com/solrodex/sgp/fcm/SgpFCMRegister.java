/*
 * Fetches the current Firebase Cloud Messaging token asynchronously. On success it sends the token
 * to the app server through SgpPushManager and reports it to Adjust. On failure it only logs.
 */
package com.solrodex.sgp.fcm;

import android.content.Context;

import com.adjust.sdk.Adjust;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.solrodex.sgp.log.SgpLogger;

public class SgpFCMRegister {
	
	private static final String TAG = SgpFCMRegister.class.getSimpleName();
	
	private Context mContext = null;
	
	public SgpFCMRegister(Context context) {
		// Only the application context is kept, because the completion listener runs later and
		// must not hold an Activity.
		mContext = context.getApplicationContext();
	}
	
	public void register(String senderId) {

		FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
			@Override
			public void onComplete(Task<String> task) {
				// A failed fetch is only logged, so neither the server nor Adjust gets a token in
				// this pass.
				if (!task.isSuccessful()) {
					SgpLogger.debug(TAG, "Fetching FCM registration token failed" + task.getException());
					return;
				}
				String token = task.getResult();

				SgpLogger.debug(TAG, "SgpFCMRegister.register regId : " + token);

				SgpPushManager pushManager = new SgpPushManager(mContext);
				pushManager.startTask(token);

				Adjust.setPushToken(token, mContext);
			}
		});

	}
}
