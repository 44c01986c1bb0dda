/*
 * Shows a delivered message over a configurable background, or returns to the splash screen when
 * there is none. Both onCreate and later intents go through onNewIntent. It reads the message and
 * view_type extras and wakes and unlocks the screen through window flags. It then either shows an
 * image dialog or calls returnToSplash. Pressing the dialog button starts the splash screen after
 * 100 ms and finishes this activity, and onStop removes the window flags again.
 */
package com.solrodex.sgp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solrodex.sgp.LayoutIds;
import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.ViewIds;
import com.solrodex.sgp.dialog.DialogHelper;
import com.solrodex.sgp.log.SgpLogger;

public class SgpMypageActivity extends Activity {
	private static final String TAG = SgpMypageActivity.class.getSimpleName();

	/**
	 * These flags turn the screen on, show the window over the lock screen and dismiss the
	 * keyguard, so a message can be seen on a locked device.
	 */
	private final int wakeFlags = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
													| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
													| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;

	private SgpApplication app = null;
	private AlertDialog dialog = null;
	private int viewType = 0;

	private Context context = null;
	private Intent launchIntent = null;

	/**
	 * Finishes even if starting the splash screen throws.
	 */
	class StartSplashRunnable implements Runnable {
		public void run() {
			try {
				Intent intent = new Intent(getApplication(), SgpSplashActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("from", "Starting from FCM");
				startActivity(intent);
			} catch (Exception e) {
			}
			finish();
		}
	}

	/**
	 * Only a positive view_type reopens the splash screen; with 0 the activity simply closes.
	 */
	private void returnToSplash() {
		if (viewType > 0) {
			Intent intent = new Intent(context, SgpSplashActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK	| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
		}
		finish();
	}

	private void showMessage(String message) {
		SgpLogger.error(TAG, "viewMessage message " + message);

		setContentView(LayoutIds.mypageLayout);

		String bgColor = app.getResourceConfig().getFirstBackgroundColor();
		if (bgColor != null) {
			RelativeLayout layout = (RelativeLayout) findViewById(ViewIds.backgroundLayout);
			layout.setBackgroundColor(Color.parseColor(bgColor));
		}

		ImageView imageView = (ImageView) findViewById(ViewIds.imageView);
		String bgImage = app.getResourceConfig().getBackgroundDrawable();
		if (!TextUtils.isEmpty(bgImage)) {
			imageView.setImageDrawable(app.getResourceConfig().loadDrawable(bgImage));
		}

		DialogHelper.ButtonCallback buttonCallback = new DialogHelper.ButtonCallback()
		{
			@Override
			public void onClick(int which) {
				Handler fixHandler = new Handler();
				fixHandler.postDelayed(new StartSplashRunnable(), 100);
			}
		};
		dialog = DialogHelper.showImageDialog(this, buttonCallback, message, null, app.getResourceConfig().getDialogImageName());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		app = SgpApplication.getInstance(this);

		// The launching intent is handled the same way as later ones.
		onNewIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (launchIntent != null) {
			return;
		}

		super.onNewIntent(intent);

		// メッセージを表示するので、ダイアログが出ていたら消すのみ
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}

		String message = null;
		// Reset for each intent so a value from an earlier message never carries over; a missing
		// or non-numeric view_type leaves 0.
		viewType = 0;

		try {
			message = intent.getStringExtra("message");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		SgpLogger.error(TAG, "onMessage message " + message);

		try {
			if (intent.hasExtra("view_type")) {
				viewType = Integer.parseInt(intent.getStringExtra("view_type"));
				SgpLogger.error(TAG, "onMessage viewType " + viewType);
			}
		}
		catch (Exception e) { }

		// Added before either branch, so the screen wakes whether a message is shown or not.
		getWindow().addFlags(wakeFlags);

		SgpLogger.info(TAG, "onNewIntent message: " + message + " ViewType: " + viewType);

		if (TextUtils.isEmpty(message)) {
			returnToSplash();
		}
		else {
			showMessage(message);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		getWindow().clearFlags(wakeFlags);
	}

}
