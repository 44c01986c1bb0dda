/*
 * Sends an HTTP POST off the UI thread and reports the outcome to a PostFinishedListener, set
 * either in the constructor or through setListener. doInBackground parses a 200, 201 or 202 body
 * as a JSON object and adds the status, and any other status returns {"status": n}. Every failure,
 * whether in writing, reading or parsing, collapses to {"status":0}. As a result, doInBackground
 * never returns null.
 */
package com.solrodex.sgp.net;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import com.solrodex.sgp.log.SgpLogger;

/**
 * ネットワークアクセス（データ送信・取得）処理<br>
 *
 */
public class HttpPostTask extends AsyncTask<String, Void, JSONObject> {

    private static final String TAG = HttpPostTask.class.getSimpleName();

    private String userAgent = null;                      //!< UserAgent
    private PostFinishedListener listener = null;         //!< コールバック

	/**
	 * コンストラクタ<br>
	 * 
	 * @param userAgent 接続に使用するUserAgent
	 */
	public HttpPostTask(String userAgent) {
		this.userAgent = userAgent;
	}

    /**
     * コンストラクタ<br>
     *
     * @param userAgent 接続に使用するUserAgent
     * @param listener 処理完了時の動作
     */
    public HttpPostTask(String userAgent, PostFinishedListener listener) {
        this.userAgent = userAgent;
        this.listener = listener;
    }

    @Override
	protected JSONObject doInBackground(String... args) {
		JSONObject json = null;
		String urlStr = args[0];
		HttpURLConnection conn = HttpUtils.openConnection(urlStr);
		String entry;
		try {
			conn = HttpUtils.configurePost(conn, userAgent);
			String POST_Data = (args.length>1) ? args[1] : null;
			if (POST_Data != null) {
				SgpLogger.info(TAG, "POST_Data");
				PrintStream out = new PrintStream(conn.getOutputStream());
				out.print(POST_Data);
				out.close();
			}

			int status = conn.getResponseCode();
			InputStream is = null;
			SgpLogger.warn(TAG, "conn status = " + status);
			switch (status) {
			case 200:
			case 201:
			// 202 is accepted here as a success, unlike in the other two tasks.
			case 202:
				is = conn.getInputStream();
				try {
					// An empty 201 body gives {"status":201}. A JSONException from malformed text
					// is not caught by the inner catch, so it reaches the outer catch and ends as
					// status 0.
					entry = HttpUtils.readStream(is).replaceAll("\n", "");
					if (entry.trim().length() == 0) {
						json = new JSONObject();
					} else {
						json = new JSONObject(entry);
					}
					json.put("status", status);
				} catch (IOException e) {
					// Setting null lets the fallback below turn a read failure into status 0.
					json = null;
				} finally {
					if (is != null) {
						is.close();
					}
				}
				break;

			default:
				SgpLogger.debug(TAG, "default status = " + status);
				json = new JSONObject();
				json.put("status", status);
				return json;
			}
        } catch(Exception e) {
			json = null;
            SgpLogger.error(TAG, e.getMessage());
		} finally {
			// Runs on every exit, including the early return in the default branch.
			if (conn != null) {
				conn.disconnect();
			}
		}
		// json is null here only after an exception, and it then becomes {"status":0}.
		if (json == null) {
			json = new JSONObject();
			try {
				json.put("status", 0);  
			} catch(JSONException e) {
                SgpLogger.error(TAG, e.getMessage());
			}
		}
		return json;
	}

	@Override
	protected void onPostExecute(JSONObject json) {
		if (json != null) {
			try {
				SgpLogger.info(TAG, "onPostExecute = " + json.toString(4));
			} catch (JSONException e) {
                SgpLogger.error(TAG, e.getMessage());
			}
		}
		if (listener != null) {
            listener.onPostFinished(json);
		}
	}

    /**
     * 処理完了時の動作設定<br>
     *
     * @param listener 処理完了時の動作
     * @return なし
     */
    public void setListener(PostFinishedListener listener) {
        this.listener = listener;
    }

}
