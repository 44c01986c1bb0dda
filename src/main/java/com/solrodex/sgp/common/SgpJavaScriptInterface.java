/*
 * Bridges scripts in a WebView page to native features: the menu and account-link screens through
 * SgpUtility, BGM and sound-effect playback through the shared SgpSoundManager, the clipboard,
 * movie playback and the sound on/off setting. The constructor takes the app bean and its sound
 * manager from the activity. release stops all sound and drops the manager, so it has to follow
 * every sound call.
 */
package com.solrodex.sgp.common;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.ClipboardManager;
import android.webkit.JavascriptInterface;

import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpAppBean;
import com.solrodex.sgp.SgpBaseActivity;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.activity.SgpMovieActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;

/**
 * WebViewに表示されているWebページのJavaScriptからメソッドを呼び出す
 */
public class SgpJavaScriptInterface {
	private SgpBaseActivity	activity	= null;
	private SgpAppBean		appBean		= null;
	private SgpSoundManager	soundManager= null;
	
	/**
	 * メニュー画面を開く
	 */
	@JavascriptInterface
	public void openMenu() {
		SgpUtility.openMenu(activity);
	}
	
	/**
	 * アカウント連携画面を開く
	 */
	@JavascriptInterface
	public void checkAccountLink() {
		// Acts only when the activity's class is exactly SgpWebviewActivity; the comparison by
		// class name also rejects subclasses.
		if ( activity.getClass().getName().compareTo(SgpWebviewActivity.class.getName()) != 0 ) {
			return;
		}
		String authCode = appBean.getAuthCode();
		String googleId	= appBean.getGoogleId();
		// The confirmation dialog appears first only when an auth code exists but no Google ID is
		// linked, and its listener then opens the link page; in every other case the page opens at
		// once.
		if ( authCode != null && authCode.length() > 0 && ( googleId == null || googleId.length() == 0 ) ) {
			SgpUtility.showConfirmDialog(activity, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					openLinkPage();
				}
			}, activity.getString(R.string.SGP_MSG_CONFIRM_LINK));
		} else {
			openLinkPage();
		}
	}
	/**
	 * アカウント連携画面を開く
	 */
	final void openLinkPage() {
		SgpUtility.openLinkPage(activity);
	}
	/**
	 * アカウント連携を行う
	 */
	@JavascriptInterface
	public void linkAccount() {
		String googleId	= appBean.getGoogleId();
		// When a Google ID is already linked, the error message, whose format string takes that
		// ID, is shown and linking stops.
		if ( googleId != null && googleId.length() != 0 ) {
			String msg = activity.getString(R.string.SGP_MSG_ERR_ACCOUNT_LINKED);
			SgpUtility.showMessage(activity, String.format(msg, googleId));
			return;
		}
		SgpUtility.linkAccount(activity);
	}

	/**
	 * BGMエリアに指定したサウンドIDのBGMをループ再生する
	 * @param name	サウンドID
	 */
	@JavascriptInterface
	public void playBgm(String name) {
		// Always plays in a loop; the manager ignores the call when sound is off or a BGM with the
		// same name is already queued.
		soundManager.playBgm(name, true);
	}
	/**
	 * BGMエリアのBGMの再生を中止する
	 * この場合再生する位置情報は記憶されず、いつから再生したかの情報は削除されます。
	 * 再開時は最初から再生されます。
	 */
	@JavascriptInterface
	public void stopBgm() {
		soundManager.stopBgm();
	}
	/**
	 * BGMの再生を一時停止。
	 */
	public void pauseBgm() {
		// Without @JavascriptInterface, a WebView that enforces the annotation does not expose
		// this method or resumeBgm to page scripts. Only the head BGM player is affected.
		soundManager.pauseBgm();
	}
	/**
	 * BGMの再生を再開。
	 */
	public void resumeBgm() {
		soundManager.resumeBgm();
	}
	
	
	/**
	 * 効果音を再生する
	 * @param name	サウンドID
	 */
	@JavascriptInterface
	public void playSe(String name) {
		soundManager.playSe(name);
	}
	/**
	 * 効果音の再生を中止する
	 */
	@JavascriptInterface
	public void stopSe() {
		soundManager.stopSe();
	}
	
	/**
	 * クリップボードにコピー
	 * @param text	対象文字列
	 */
	public void copyToClipboard(String text) {
		// Like playMovie, this method has no @JavascriptInterface annotation, so it is meant for
		// Java callers. It uses the text-only android.text.ClipboardManager.
		ClipboardManager clipboardManager =
                (ClipboardManager)activity.getSystemService(activity.CLIPBOARD_SERVICE);
		clipboardManager.setText(text);
	}
	
	/**
	 * 
	 * 動画を再生する。
	 * @param fileName	同梱されている動画ファイル名
	 */
	public void playMovie(String fileName) {
		// request_code travels only as an extra because startActivity returns no result. play_file
		// is added only for a non-blank name, so for a null or blank name the extra is absent.
		Intent intent = new Intent(activity.getApplication(), SgpMovieActivity.class);
		intent.putExtra("request_code", 1);
		if ( fileName != null && fileName.trim().length() > 0 ) {
			intent.putExtra("play_file", fileName);
		}
		activity.startActivity(intent);
	}
	
	/**
	 * サウンドを出力するかを返す。
	 * @return サウンドを出力するならtrue
	 */
	@JavascriptInterface
	public boolean isSoundEnabled() {
		// Reads the stored setting from the .sound_off file on every call, not the manager's
		// in-memory flag, so the two can differ after a setSoundEnabled call with fileStore false.
		return soundManager.loadSoundEnabled(activity);
	}
	/**
	 * @param willOn sound on ならtrue、off なら false
	 * @return sound on かどうか
	 */
	@JavascriptInterface
	public boolean setSoundEnabled(boolean willOn) {
		// Passes true for fileStore, so the choice also writes or deletes the .sound_off file;
		// switching off also stops all current playback.
		return soundManager.setSoundEnabled(activity, willOn, true);
	}

	/**
	 * コンストラクタ
	 * @param _activity	WebViewのアクティビティ
	 */
	public SgpJavaScriptInterface(SgpBaseActivity _activity) {
        activity = _activity;
        appBean = SgpAppBean.fromContext((Context) activity);
        soundManager = appBean.getSoundManager(activity);
	}
    
    /**
     * サウンドマネージャの再生を全て停止し、参照を解放する。
     */
	public void release() {
        // Every sound method here dereferences soundManager, so none of them may be called after
        // release.
        soundManager.stopAll();
        soundManager = null;
	}
	/**
	 * 一時停止時の処理。フリーコインがあれば一時停止させる。
	 */
    public void onPause() {
    	// The free coin object is optional, so the method does nothing when the bean has none.
    	if (appBean.getFreeCoin() != null)	{
        	appBean.getFreeCoin().pause();
    	}
    }

}
