/*
 * Watches a page load for a 30-second timeout on a background thread by polling a shared deadline
 * every 100 ms, then reports to the SgpWebView whether the deadline passed. The deadline goes
 * through synchronized methods because the UI thread clears it on cancellation while the worker
 * polls it; zero means stopped.
 */
package com.solrodex.sgp.web;

import android.os.AsyncTask;

import com.solrodex.sgp.log.SgpLogger;

import java.util.Calendar;

public class SgpWebTimer extends AsyncTask<Void, Void, Boolean> {
  private static final String TAG = SgpWebTimer.class.getSimpleName();
  private final SgpWebView webView;
  private final int timeoutMillis = 30 * 1000;
  private long timeoutAt = 0;

  /**
   * コンストラクタ
   *
   * @param sgpWebView タイムアウトを監視する対象のWebView
   */
  public SgpWebTimer(SgpWebView sgpWebView) {
    webView = sgpWebView;
    // The deadline is fixed once here, e.g. construction at 1,000,000 ms sets 1,030,000.
    resetTimeout();
  }

  /**
   * タイムアウトをクリアする
   */
  private synchronized void clearTimeout() {
    SgpLogger.debug(TAG, "clearTimeoutTime");
    timeoutAt = 0;
  }

  /**
   * タイムアウトの終了タイミングを取得する
   *
   * @return タイムアウト終了するタイミング
   */
  private synchronized long getTimeoutAt() {
    return timeoutAt;
  }

  /**
   * タイムアウト終了タイミングを更新する
   */
  private synchronized void resetTimeout() {
    timeoutAt = Calendar.getInstance().getTimeInMillis() + timeoutMillis;
  }

  @Override
  protected Boolean doInBackground(Void... strings) {
    boolean isTimeOut = false;

    while (true) {
      long timeoutAt = getTimeoutAt();
      if (timeoutAt == 0) {
        SgpLogger.error(TAG, "処理終了");
        break;
      }

      long nowMillis = Calendar.getInstance().getTimeInMillis();
      // The first poll after the deadline ends the loop as a timeout.
      if (nowMillis > timeoutAt) {
        SgpLogger.error(TAG, "timeOut");
        isTimeOut = true;
        break;
      }

      try {
        // An interrupt only cuts this sleep short; polling continues.
        Thread.sleep(100);
      } catch (InterruptedException e) {
      }
    }
    // Reports a timeout only while the deadline is still set, so a clear after the loop exits
    // turns the result to false.
    return getTimeoutAt() != 0 && isTimeOut;
  }

  @Override
  protected void onPostExecute(Boolean isTimeout) {
    SgpLogger.debug(TAG, "SgpWebTimerThread onPostExecute isTimeout = " + isTimeout);
    if (webView != null) {
      webView.onViewTimeout(isTimeout);
    }
  }

  @Override
  protected void onCancelled() {
    SgpLogger.debug(TAG, "onCancelled");
    clearTimeout();
  }
}
