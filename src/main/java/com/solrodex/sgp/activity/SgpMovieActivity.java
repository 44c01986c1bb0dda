/*
 * Plays a raw-resource movie full screen and decides what comes next when it ends. The file comes
 * from the play_file extra or, if that is empty, from the OPENING_MOVIE config value; with
 * neither, the end handling runs at once. Completion and any touch both end playback. Ending
 * either finishes the activity for a caller that used createResultIntent, or opens the web view
 * after one second when the application asks for it. Pause rewinds to the start and resume starts
 * playing again.
 */
package com.solrodex.sgp.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import com.solrodex.sgp.LayoutIds;
import com.solrodex.sgp.ViewIds;
import com.solrodex.sgp.log.SgpLogger;
import com.solrodex.sgp.util.SgpVersionUtil;

@SuppressLint("Registered")
public class SgpMovieActivity extends SgpActivity {
	private static final String TAG = SgpMovieActivity.class.getSimpleName();

	private VideoView videoView = null;

	class StartWebviewRunnable implements Runnable {
		@Override
		public void run() {
			Intent intent = new Intent(getApplication(), SgpWebviewActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * The player is released first, so playback and the wake hold stop before the activity
	 * finishes or the web view starts. Without request_code 1 and with no web view wanted, the
	 * activity stays open.
	 */
	private void onPlaybackEnded() {
		if (videoView == null) {
			return;     // 終了処理済み
		}
		releaseVideo();

		int requestCode = getIntent().getIntExtra("request_code", 0);
		if (requestCode == 1) {
			// 結果が必要な場合 - finish
			finish();
		}
		else if (sgpApplication.shouldStartWebview()) {
			Handler fixHandler = new Handler();
			fixHandler.postDelayed(new StartWebviewRunnable(), 1000);
		}
	}

	/**
	 * Marks the intent with request_code 1, which makes onPlaybackEnded only finish instead of
	 * opening the web view.
	 */
	static public Intent createResultIntent(Activity context) {
		SgpLogger.debug(TAG, "createResultIntent " + context.getLocalClassName());

		Intent intent = new Intent(context, SgpMovieActivity.class);
		intent.putExtra("request_code", 1);

		return intent;
	}

	private void releaseVideo() {
		releaseWake();
		if (videoView != null) {
			try {
				if (videoView.isPlaying()) {
					videoView.stopPlayback();
				}
			} catch (Exception e) {
				SgpLogger.error(TAG, e.getMessage());
			}
			// Nulling the field makes later onPause and onResume calls skip the player.
			videoView = null;
		}
	}

	@SuppressLint("newAPI")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent intent = this.getIntent();
		String playFile = intent.getStringExtra("play_file");

		View decorView = getWindow().getDecorView();
		if (SgpVersionUtil.isJellybeanAndOver()) {
			decorView.setBackground(null);
		}
		else {
			decorView.setBackgroundDrawable(null);
		}
		decorView.setBackgroundColor(Color.BLACK);

		setContentView(LayoutIds.movieLayout);

		// 再生
		videoView = (VideoView) findViewById(ViewIds.videoView);
		videoView.setPadding(0, 0, 0, 0);
		videoView.invalidate();

		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer pl) {
                try {
                    if (pl != null) { pl.start();
                    }
                }
                catch (Exception e) {
                }
            }
        });
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer pl) {
				SgpLogger.debug(TAG, "onCompletion");
				onPlaybackEnded();
            }
        });
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer pl, int what, int extra) {
				SgpLogger.debug(TAG, "onError");
				// Returning false leaves the error to VideoView's own handling.
				return false;
			}
		});
		videoView.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				onPlaybackEnded();
				return false;
			}
		});

		// playfile が指定されていたら、それを使用する
		if (TextUtils.isEmpty(playFile)) {
			playFile = appConfig.getString("OPENING_MOVIE");
		}
		if (!TextUtils.isEmpty(playFile)) {
			// The configured name is resolved to a raw resource id and played through an
			// android.resource URI of this package.
			String path = "android.resource://" + this.getPackageName() + "/" + appConfig.getResourceId(playFile, "raw");
			videoView.setVideoPath(path);
		}
		else {
			onPlaybackEnded();
		}
	}

	@Override
	public void onDestroy() {
		releaseVideo();
		super.onDestroy();
	}

	@Override
	public final void onPause() {
		releaseWake();
		if (videoView != null) {
			try {
				videoView.pause();
				// Rewinding on pause makes the next onResume start the movie from the beginning.
				videoView.seekTo(0);
			} catch (Exception e) {
				SgpLogger.error(TAG, e.getMessage());
			}
		}

		super.onPause();
	}

	@Override
	public final void onResume() { 	super.onResume();

		// Paired with releaseWake in onPause and releaseVideo.
		lockWake();

		if (videoView != null) {
			try {
				if (videoView.isPlaying()) {
					videoView.resume();
				}
				else {
					videoView.start();
				}
			}
			catch (Exception e) {
				SgpLogger.error(TAG, e.getMessage());
			}
		}
	}

}
