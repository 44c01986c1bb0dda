/*
 * Drives the page lifecycle of an SgpWebView inside SgpWebviewActivity. onPageStarted restarts the
 * load timer, updates the navigation bar and shows the progress layout. onPageFinished stops the
 * timer, hides the progress layout and restores visibility when online; for an untitled
 * game-server page it fetches a status JSON that may show the update dialog. Main-frame errors
 * hide the view and retry the failing URL, but never the same URL twice in a row. Game-server URLs
 * load in the WebView, other URLs go to an external activity, and some custom schemes fall back to
 * a store page.
 */
package com.solrodex.sgp.web;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.solrodex.sgp.ViewIds;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.sgp.log.SgpLogger;
import com.solrodex.sgp.net.HttpGetJsonTask;
import com.solrodex.sgp.net.JsonResultListener;
import com.solrodex.sgp.util.SgpNetworkUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SgpWebViewClient extends WebViewClient {
  private static final String TAG = SgpWebViewClient.class.getSimpleName();
  private final SgpWebviewActivity activity;
  /**
   * Reassigned from the view passed to each callback, so it holds the last view that reported an
   * event.
   */
  private SgpWebView webView = null;
  /**
   * Last URL a retry was issued for; only errorReceived changes it, so a URL is not retried twice
   * in a row even if it loaded in between.
   */
  private String lastUrl = null;

  /**
   * コンストラクタ
   *
   * @param activity アクティビティ
   */
  public SgpWebViewClient(final SgpWebviewActivity activity) {
    this.activity = activity;
  }

  /**
   * エラー表示処理
   *
   * @param view        WebView
   * @param errorCode   エラーコード
   * @param description エラー文字列
   * @param failingUrl  エラーURL
   */
  @SuppressWarnings("deprecation")
  private void errorReceived(final WebView view, final int errorCode, final String description, final String failingUrl) {
    SgpLogger.error(TAG, "errorReceived errorCode = " + errorCode + " description = " + description + " failingUrl = " + failingUrl);
    this.webView = (SgpWebView) view;
    this.webView.stopTimer();

    SgpLogger.debug(TAG, String.format(Locale.US, "errorCode:%d", errorCode));

    webView.setVisibility(View.INVISIBLE);

    webView.setHideNaviBar(false);

    // The description is split on "::" and its second part names the error, e.g.
    // "net::ERR_TIMED_OUT" yields "ERR_TIMED_OUT" and reloads the URL; the two listed errors and
    // descriptions without "::" get no retry.
    if (description != null) {
      String[] items = description.split("::");
      if (items != null && items.length > 1) {
        if (!items[1].equals("ERR_ADDRESS_UNREACHABLE") &&
            !items[1].equals("ERR_INSUFFICIENT_RESOURCES") && !failingUrl.equals(lastUrl)) {
          // 同じURLの再読み込みは一度だけ（失敗し続けるURLを読み込み続けない）
          lastUrl = failingUrl;
          webView.loadPage(failingUrl);
        }
      }
    }
  }

  /**
   * onPageFinished
   *
   * @param view WebView
   * @param url  URL
   */
  @Override
  public void onPageFinished(WebView view, String url) {
    SgpLogger.debug(TAG, "onPageFinished url = " + url);
    this.webView = (SgpWebView) view;
    // A view hidden by errorReceived is shown again only when the network is connected; offline it
    // stays hidden.
    if (webView.getVisibility() != View.VISIBLE) {
      if (SgpNetworkUtils.isConnected(activity)) {
        view.setVisibility(View.VISIBLE);
      }
    }
    webView.stopTimer();

    super.onPageFinished(view, url);

    view.requestFocus(View.FOCUS_DOWN);

    LinearLayout llProgress = (LinearLayout) activity.findViewById(ViewIds.progressLayout);
    if (llProgress != null && llProgress.getVisibility() == View.VISIBLE) {
      llProgress.setVisibility(View.GONE);
    }

    // pageLoaded, set by the "clear_history" alert in SgpChromeClient, makes this load clear the
    // history once; it is reset right after.
    if (webView.pageLoaded) {
      webView.clearHistory();
    }
    webView.pageLoaded = false;

    if (view.getTitle() == null) { // タイトルが無い場合
      boolean nt = false;
      String gsurl = activity.getAppConfig().getGsUrl();
      // Only game-server pages not loaded from file: are checked, unless a noTitleUrls entry
      // occurs in the URL after its first character; with indexOf > 0, a match at position 0 does
      // not exempt.
      if (url.indexOf(gsurl) == 0 && url.indexOf("file:") != 0) {
        nt = true;
        if (webView.noTitleUrls != null) { // チェック除外URLが指定された場合
          for (int i = 0; i < webView.noTitleUrls.length; i++) {
            if (url.indexOf(webView.noTitleUrls[i]) > 0) { // 除外URLが含まれる場合
              nt = false;
              break;
            }
          }
        }
      }
      if (nt) {
        // タイトル無しの場合状態チェック
        SgpLogger.debug(TAG, "[タイトル無しページ]" + url);
        HttpGetJsonTask task = new HttpGetJsonTask(activity.getVersionText());
        task.setListener(new JsonResultListener() {
          @Override
          public void onResult(JSONObject json) {
            SgpLogger.debug(TAG, "onGetJsonFinished");
            try {
              int status = 0;
              // A missing status stays 0 and counts as an error; 200 passes when "entry" is absent
              // or present, and 499 shows the update dialog instead of flagging an error.
              if (json.has("status")) {
                status = (Integer) json.get("status");
              }
              boolean error = true;
              if (status == 200) {
                if (!json.has("entry")) {
                  error = false;
                } else {
                  String entry = (String) json.get("entry");
                  if (entry != null) {
                    error = false;
                  }
                }
              } else if (status == 499) {
                activity.showUpdateDialog();
                error = false;
              }
              if (error) {
                webView.setHideNaviBar(false);
              }
            } catch (JSONException e) {
              SgpLogger.error(TAG, e.getMessage());
            }
          }
        });
        task.execute(url);
      }
    }
  }

  /**
   * onPageStarted
   *
   * @param view    WebView
   * @param url     URL
   * @param favicon Favicon
   */
  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon) {
    SgpLogger.debug(TAG, "onPageStarted url = " + url);

    webView = (SgpWebView) view;
    // Any timer from a previous load is stopped here, and a new one is started only as the last
    // step, after the navigation and progress updates.
    webView.stopTimer();
    webView.changeNaviBar(url);
    webView.pageLoaded = false;

    webView.changeNaviEnabled(url);
    super.onPageStarted(view, url, favicon);

    LinearLayout llProgress = (LinearLayout) activity.findViewById(ViewIds.progressLayout);
    if (llProgress != null && llProgress.getVisibility() != View.VISIBLE) {
      llProgress.setVisibility(View.VISIBLE);
    }
    webView.checkWakeLock(url);
    webView.checkSendReceipt(url);
    webView.startTimer();
  }

  /**
   * onReceivedError
   *
   * @param view        WebView
   * @param errorCode   エラーコード
   * @param description エラー文字列
   * @param failingUrl  エラーURL
   */
  @SuppressWarnings("deprecation")
  @Override
  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    SgpLogger.error(TAG, "onReceivedError not M");
    errorReceived(view, errorCode, description, failingUrl);
  }

  /**
   * overrideUrlLoading
   *
   * @param view WebView
   * @param url  URL
   * @return WebView内で読み込まない場合 true
   */
  public boolean overrideUrlLoading(final WebView view, String url) {
    SgpLogger.debug(TAG, "overrideUrlLoading url = " + url);

    webView = (SgpWebView) view;
    LinearLayout llProgress = (LinearLayout) activity.findViewById(ViewIds.progressLayout);
    if (llProgress != null && llProgress.getVisibility() == View.VISIBLE) {
      llProgress.setVisibility(View.GONE);
    }

    String gsurl = activity.getAppConfig().getGsUrl();
    SgpLogger.debug(TAG, "overrideUrlLoading gsurl = " + gsurl);
    // Game-server URLs return false so the WebView loads them itself; when offline, loadPage is
    // also called with the URL.
    if (url.startsWith(gsurl)) {
      if (!SgpNetworkUtils.isConnected(activity)) {
        webView.loadPage(url);
      }
      return false;
    }

    try {
      try {
        // 通常ブラウザで開く
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NO_HISTORY keeps the opened activity out of the back stack once the user leaves it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        SgpLogger.debug(TAG, "標準ブラウザで開く url = " + url);
        activity.startActivity(intent);
        return true;
      } catch (ActivityNotFoundException ne) {
      }
      // アプリにインストールされていないと飛ばない場合
      String pkg = null; // 開くべきアプリのパッケージ名
      if (url.startsWith("sol")) {
        // その他アプリ
        if (url.indexOf("://game.example") > 0) {
          int pos = url.indexOf(":");
          if (pos > 0) {
            try {
              pkg = "com.example.game.android." + url.substring(3, pos);
            } catch (Exception e) {
            }
          }
        }
      }
      if (pkg != null) {
        try {
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg));
          intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
          activity.startActivity(intent);
        } catch (Exception e) {
        }
      }
    } catch (Exception ne) {
    }
    // Every non-game-server path returns true, even when nothing could be opened, so the WebView
    // never loads such URLs itself.
    return true;
  }

  /**
   * shouldOverrideUrlLoading
   *
   * @param view    WebView
   * @param request リクエスト
   * @return WebView内で読み込まない場合 true
   */
  @TargetApi(Build.VERSION_CODES.N)
  @Override
  public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    SgpLogger.info(TAG, "shouldOverrideUrlLoading N");
    SgpLogger.error(TAG, "shouldOverrideUrlLoading N isMainFrame " + request.isForMainFrame());
    // Both callback variants delegate to overrideUrlLoading and so behave alike.
    return overrideUrlLoading(view, request.getUrl().toString());
  }

  /**
   * onReceivedError
   *
   * @param view    WebView
   * @param request リクエスト
   * @param error   エラー内容
   */
  @TargetApi(Build.VERSION_CODES.M)
  @Override
  public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
    SgpLogger.error(TAG, "onReceivedError M isMainFrame " + request.isForMainFrame());
    // Only main-frame errors take the hide-and-retry path; failed subresources are ignored here,
    // while the older callback forwards every error.
    if (request.isForMainFrame()) {
      errorReceived(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
    }
  }

  /**
   * shouldOverrideUrlLoading
   *
   * @param view WebView
   * @param url  URL
   * @return WebView内で読み込まない場合 true
   */
  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    SgpLogger.info(TAG, "shouldOverrideUrlLoading url = " + url);
    return overrideUrlLoading(view, url);
  }
}
