/*
 * Runs the application's install handler, if one is set, with this activity and its launching
 * intent, then closes itself about 10 ms later without showing any layout.
 */
package com.solrodex.sgp.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.log.SgpLogger;

public class SgpInstallActivity extends Activity {
	private static final String TAG = SgpInstallActivity.class.getSimpleName();

	class FinishRunnable implements Runnable {
		@Override
		public void run() {
			try {
				finish();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SgpLogger.warn(TAG, "onCreate");

		SgpApplication sgpApplication = SgpApplication.getInstance(getApplicationContext());
		if (sgpApplication != null) {
			// インストールの処理を実施
			if (sgpApplication.getInstallHandler() != null) {
				sgpApplication.getInstallHandler().onInstalled(this, getIntent());
			}
		}

		Handler fixHandler = new Handler();
		// Finishing through a posted runnable lets onCreate return first; FinishRunnable catches
		// any exception from finish().
		fixHandler.postDelayed(new FinishRunnable(), 10);

	}

}
