/*
 * Turns the page's JavaScript alert() calls into native commands and its confirm() calls into
 * sound queries or native OK/Cancel dialogs, and forwards console output and load progress. A
 * recognized alert message is cancelled, so no dialog appears, and is then dispatched to the
 * SgpJavaScriptInterface or the activity given at construction. Any other message is confirmed and
 * logged as a warning. Plain command names are tested before the "SGP"-tagged forms, so a message
 * matching both takes the plain branch.
 */
package com.solrodex.sgp.web;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.solrodex.sgp.GlobalFlags;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.sgp.log.SgpLogger;

class SgpChromeClient extends WebChromeClient {
  private static final String TAG = SgpChromeClient.class.getSimpleName();
  /**
   * Optional; progress is pushed into it only while it is set and GlobalFlags.enabled holds.
   */
  public ProgressDialog progressDialog;
  private SgpWebviewActivity activity;
  private SgpJavaScriptInterface jsInterface = null;

  /**
   * コンストラクタ
   *
   * @param webViewActivity ウェブアクティビティ
   * @param javaScriptInterface JavaScriptインターフェースクラス
   */
  public SgpChromeClient(SgpWebviewActivity webViewActivity, SgpJavaScriptInterface javaScriptInterface) {
    activity = webViewActivity;
    jsInterface = javaScriptInterface;
  }

  /**
   * onConsoleMessage
   *
   * @param consoleMessage consoleMessage
   * @return true
   */
  @Override
  public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
    // Nothing is logged when the logger is off, and messages with no text are dropped; the console
    // level picks error, warn or debug.
    if (SgpLogger.isLogEnabled()) {
      if (consoleMessage.message() != null) {
        if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
          SgpLogger.error("Web Console", consoleMessage.message());
        } else if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.WARNING) {
          SgpLogger.warn("Web Console", consoleMessage.message());
        } else {
          SgpLogger.debug("Web Console", consoleMessage.message());
        }
      }
    }
    // Returning true marks the message as handled by this client.
    return true;
  }

  /**
   * onJsAlert
   *
   * @param view    WebView
   * @param url     URL
   * @param message メッセージ
   * @param result  結果
   * @return true
   */
  @Override
  public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
    SgpLogger.debug(TAG, "onJsAlert message = " + message);
    // Never set to false, so every alert is reported as handled, recognized or not.
    boolean execute = true;
    if (message.compareTo("regist_account") == 0) {
      // Each command branch cancels the pending alert first, so the page gets its answer without
      // any dialog being shown.
      result.cancel();
      jsInterface.registAccount();
    } else if (message.compareTo("change_account") == 0) {
      result.cancel();
      jsInterface.changeAccount();
    } else if (message.compareTo("start_billing") == 0) {
      result.cancel();
      jsInterface.startBilling();
    } else if (message.compareTo("sound_on") == 0) {
      result.cancel();
      jsInterface.setSoundEnabled(true);
    } else if (message.compareTo("sound_off") == 0) {
      result.cancel();
      jsInterface.setSoundEnabled(false);
    } else if (message.indexOf("play_bgm:") == 0) {
      result.cancel();
      // The text after the prefix is the sound key, e.g. "play_bgm:title" passes "title".
      String key = message.substring("play_bgm:".length());
      jsInterface.playBgm(key);
    } else if (message.compareTo("stop_bgm") == 0) {
      result.cancel();
      jsInterface.stopBgm();
    } else if (message.indexOf("play_se:") == 0) {
      result.cancel();
      String key = message.substring("play_se:".length());
      jsInterface.playSe(key);
    } else if (message.compareTo("stop_se") == 0) {
      result.cancel();
      jsInterface.stopSe();
    } else if (message.indexOf("to_clipboard:") == 0) {
      result.cancel();
      String query = message.substring("to_clipboard:".length());
      jsInterface.toClipboard(query);
    } else if (message.compareTo("view_offer_wall") == 0) {
      result.cancel();
      jsInterface.showOfferWall(activity);
    } else if (message.compareTo("restart") == 0) {
      result.cancel();
      activity.restartPlay();
    } else if (message.compareTo("clear_history") == 0) {
      result.cancel();
      // Setting pageLoaded after clearing lets SgpWebViewClient.onPageFinished clear history once
      // more when the current load finishes; onPageStarted resets the flag to false.
      view.clearHistory();
      ((SgpWebView) view).pageLoaded = true;
    } else if (message.compareTo("enable_backbutton") == 0) {
      result.cancel();
      SgpLogger.info(TAG, "JS_ENABLED_BACKBUTTON");
      SgpWebView wv = (SgpWebView) view;
      // 履歴が無ければバックボタンは無効のまま、有ればバックボタンを有効化
      if (wv.canGoBack()) {
        wv.setNaviButtonEnabled(0, true);
      }
    } else if (message.compareTo("tutorial_clear") == 0) {
      result.cancel();
      SgpLogger.info(TAG, "JS_SEND_TUTORIAL_END_EVENT");
      jsInterface.sendTutorialEnd();
    } else if (message.contains("SGP")) {
      // The first four characters are dropped, so "SGP:goToTop" yields "goToTop"; the branches
      // below test the remainder in this order, mostly with contains rather than exact matches.
      String sgpEventName = message.substring(4);
      SgpLogger.info(TAG, "onJsAlert sgpEventName = " + sgpEventName);
      if (sgpEventName.contains("goToTop")) {
        result.cancel();
        SgpLogger.debug(TAG, "showTopView");
        activity.showTopView();
      } else if (sgpEventName.contains("fan")) {
        result.cancel();
        // Drops four more characters and splits the rest on ':', e.g. "SGP:fan:p1:t1" becomes
        // "fan:p1:t1", then "p1:t1", then {"p1", "t1"}; a limit of 0 drops trailing empty fields.
        sgpEventName = sgpEventName.substring(4);
        String[] splited = sgpEventName.split(":", 0);
        activity.showFbAudience(splited);
      } else if (sgpEventName.indexOf("game_status:") == 0) {
        result.cancel();
        String param = sgpEventName.substring("game_status:".length());
        SgpLogger.debug(TAG, "FacebookCustomEvent JS_SDK_LOG param = " + param);
        jsInterface.sendGameStatus(param);
      } else if (sgpEventName.compareTo("tutorial_clear") == 0) {
        result.cancel();
        SgpLogger.info(TAG, "JS_SEND_TUTORIAL_END_EVENT");
        // Unlike the plain "tutorial_clear" alert, this tagged form sends a logout event before
        // the tutorial-end event.
        jsInterface.sendLogout();
        jsInterface.sendTutorialEnd();
      } else if (sgpEventName.contains("adjust_event:")) {
        result.cancel();
        String param = sgpEventName.substring("adjust_event:".length());
        jsInterface.sendAdjustEvent(param);
        SgpLogger.info(TAG, "JS_ADJUST_EVENT param " + param);
      } else {
        // Unmatched tagged messages are confirmed like any other unknown alert.
        result.confirm();
        execute = true;
        SgpLogger.warn(TAG, "message = " + message);
      }
    } else {
      result.confirm();
      execute = true;
      SgpLogger.warn(TAG, "message = " + message);
    }
    return execute;
  }

  /**
   * onJsConfirm
   *
   * @param view    WebView
   * @param url     URL
   * @param message メッセージ
   * @param result  結果
   * @return true
   */
  @Override
  public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
    SgpLogger.debug(TAG, "onJsConfirm message = " + message);
    // Stays false until a branch takes charge of the result, so the finally block cancels it if an
    // exception escapes first, e.g. a null message failing compareTo.
    boolean execute = false;
    try {
      // "get_sound" is answered without any UI: the page's confirm() returns true when sound is
      // on, and false when it is off or no interface was given.
      if (message.compareTo("get_sound") == 0) {
        boolean isSoundOn = false;
        if (jsInterface != null) {
          isSoundOn = jsInterface.isSoundOn();
        }
        execute = true;
        if (isSoundOn) {
          result.confirm();
        } else {
          result.cancel();
        }
      } else {
        execute = true;
        // Any other message shows a native dialog; OK confirms and Cancel cancels the pending
        // JsResult, so the page's confirm() waits for the user's choice.
        new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          /**
           * onClick
           *
           * @param dialog ダイアログ
           * @param which 結果
           */
          public void onClick(DialogInterface dialog, int which) {
            result.confirm();
          }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
          /**
           * onClick
           *
           * @param dialog ダイアログ
           * @param which 結果
           */
          public void onClick(DialogInterface dialog, int which) {
            result.cancel();
          }
        }).create().show();
      }
    } finally {
      if (!execute) {
        result.cancel();
      }
    }
    return execute;
  }

  /**
   * onProgressChanged
   *
   * @param view     WebView
   * @param progress 進捗度
   */
  @Override
  public void onProgressChanged(WebView view, int progress) {
    if ((progressDialog != null) && GlobalFlags.enabled) {
      // The WebView reports progress as a load percentage from 0 to 100.
      progressDialog.setProgress(progress);
    }
  }
}
