/*
 * Carries out the native commands the page requests: sound control, account linking, billing,
 * clipboard copy and analytics events. The constructor binds it to one SgpActivity and takes the
 * application singleton and its SoundManager from it. Most sound methods check soundManager for
 * null, so after release() clears it those calls do nothing. Account methods either start an OAuth
 * flow on the activity or show a dialog, depending on the stored auth code and Google id. Event
 * methods forward to the application's ad tracking manager.
 */
package com.solrodex.sgp.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;

import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.SgpStrings;
import com.solrodex.sgp.activity.SgpActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.sgp.common.SoundManager;
import com.solrodex.sgp.dialog.DialogHelper;
import com.solrodex.sgp.log.SgpLogger;

public class SgpJavaScriptInterface {
  private static final String TAG = SgpJavaScriptInterface.class.getSimpleName();
  private SgpApplication application = null;
  private SgpActivity activity = null;
  /**
   * Null after release(); the null-checked sound methods then do nothing.
   */
  private SoundManager soundManager = null;

  /**
   * コンストラクタ
   *
   * @param sgpActivity アクティビティ
   */
  public SgpJavaScriptInterface(SgpActivity sgpActivity) {
    SgpLogger.debug(TAG, "SgpJavaScriptInterface constructor");
    activity = sgpActivity;

    application = SgpApplication.getInstance(activity);
    soundManager = application.getSoundManager(activity);
  }

  /**
   * startChangeAccount
   */
  private void startOauthForChange() {
    SgpLogger.warn(TAG, "startChangeAccount to startOauth INTENT_OAUTH_CHANGE");
    activity.startOauth(activity.requestCodeOauthChange);
  }

  /**
   * アカウント再設定開始
   */
  public void changeAccount() {
    // Account change applies only when hosted by the web view activity; other activities ignore
    // the request.
    if (!(activity instanceof SgpWebviewActivity)) {
      return;
    }

    String authCode = application.getAuthCode();
    String gid = application.getGoogleId();
    // The auth code appears in the log only as a mask.
    SgpLogger.debug(TAG, "changeAccount authCode = " + (authCode == null ? null : "****") + " gid = " + gid);
    // OAuth starts at once when there is no auth code or a Google id is already linked; only an
    // auth code without a linked id asks first, e.g. code present and gid null shows the dialog,
    // while gid "g1" skips it.
    if (authCode == null || authCode.length() <= 0 || (gid != null && gid.length() != 0)) {
      startOauthForChange();
    } else {
      DialogHelper.showConfirm(activity, new DialogHelper.ButtonCallback() {
        @Override
        public void onClick(int button) {
          // Only the positive button proceeds; any other choice leaves the account unchanged.
          if (button == DialogInterface.BUTTON_POSITIVE) {
            startOauthForChange();
          }
        }
      }, activity.getString(SgpStrings.changeAccountConfirm));
    }
  }

  /**
   * isSoundOn
   *
   * @return サウンドが有効な場合 true
   */
  public boolean isSoundOn() {
    return soundManager.isSoundEnabled(activity);
  }

  /**
   * stopSounds
   */
  public void stopSounds() {
    if (soundManager != null) {
      soundManager.stopAll();
    }
  }

  /**
   * playBgm
   *
   * @param key キー
   */
  public void playBgm(String key) {
    SgpLogger.debug(TAG, "playBgm name = " + key);
    if (soundManager != null) {
      soundManager.playBgm(key, true);
    }
  }

  /**
   * playSe
   *
   * @param key キー
   */
  public void playSe(String key) {
    if (soundManager != null) {
      soundManager.playSe(key);
    }
  }

  /**
   * registAccount
   */
  @SuppressLint("StringFormatInvalid")
  public void registAccount() {
    String gid = application.getGoogleId();
    SgpLogger.debug(TAG, "registAccount gid = " + gid);
    // With no linked Google id the link flow starts; otherwise the registered-account text is
    // formatted with the id and shown instead.
    if (gid == null || gid.length() == 0) {
      activity.startOauth(activity.requestCodeOauthLink);
      SgpLogger.debug(TAG, "to startOauth INTENT_OAUTH_LINK");
    } else {
      String message;
      message = activity.getString(SgpStrings.registeredAccountFormat);
      DialogHelper.showInfoDialog(activity, String.format(message, gid));
    }
  }

  /**
   * 開放
   */
  public void release() {
    if (soundManager != null) {
      soundManager.stopAll();
      // Clearing the field after stopping makes later sound calls skip their work.
      soundManager = null;
    }
  }

  /**
   * 一時停止
   */
  public void pauseSounds() {
    if (soundManager != null) {
      soundManager.pauseBgm();
    }
  }

  public void resumeSounds() {
    if (soundManager != null) {
      soundManager.resumeBgm();
    }
  }

  /**
   * sendAdjustEvent
   *
   * @param key キー
   */
  public void sendAdjustEvent(String key) {
    // Each event carries the application's current auth code.
    application.getAdTrackingManager().sendAdjustEvent(key, application.getAuthCode());
  }

  /**
   * sendTutorialEnd
   */
  public void sendTutorialEnd() {
    // One tutorial end is reported to both trackers in turn.
    application.getAdTrackingManager().sendAdjustTutorialEnd(application.getAuthCode());
    application.getAdTrackingManager().sendFacebookTutorialEnd();
  }

  /**
   * setSendGameStatus
   *
   * @param value 値
   */
  public void sendGameStatus(String value) {
    application.getAdTrackingManager().sendFacebookLevelAchieved(value);
  }

  /**
   * sendLogout
   */
  public void sendLogout() {
    application.getAdTrackingManager().trackLogout();
  }

  /**
   * setSoundEnabled
   *
   * @param enabled true / false
   * @return result
   */
  public boolean setSoundEnabled(boolean enabled) {
    return soundManager.setSoundEnabled(activity, enabled, true);
  }

  /**
   * 課金処理開始
   */
  public void startBilling() {
    SgpLogger.warn(TAG, "startBilling");
    if (activity != null) {
      activity.startBilling();
    }
  }

  /**
   * stopBgm
   */
  public void stopBgm() {
    SgpLogger.debug(TAG, "stopBgm");
    if (soundManager != null) {
      soundManager.stopBgm();
    }
  }

  /**
   * stopSe
   */
  public void stopSe() {
    if (soundManager != null) {
      soundManager.stopSe();
    }
  }

  /**
   * 指定テキストをクリップボードに登録.
   *
   * @param query 文字列
   */
  public void toClipboard(String query) {
    SgpLogger.debug(TAG, "toClipboard message " + query);
    ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    // The copied text also serves as the clip label, tagged as plain text.
    ClipData clipData =
        new ClipData(new ClipDescription(query, new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}), new ClipData.Item(query));
    clipboardManager.setPrimaryClip(clipData);
  }

  /**
   * The parameter shadows the activity field, so the age gate is shown on whichever activity the
   * caller passes.
   */
  public void showOfferWall(Activity activity) {
    application.getAdTrackingManager().showAgeGate(activity);
  }
}
