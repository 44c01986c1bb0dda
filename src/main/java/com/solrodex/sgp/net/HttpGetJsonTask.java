/*
 * Runs one HTTP request off the UI thread and delivers a JSONObject to a JsonResultListener. On a
 * 200 or 201 response, doInBackground stores the raw body text, unparsed, under "entry" beside the
 * status. Other statuses give just the status, and I/O failures give status 0. The listener is
 * read only in onPostExecute, so setListener must be called before the task finishes.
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

/********************************************************************************
 * Jsonデータ取得処理<br>
 *
 ********************************************************************************/
public class HttpGetJsonTask extends AsyncTask<String, Void, JSONObject> {

    private static final String TAG = HttpGetJsonTask.class.getSimpleName();

    private String userAgent = null;                     //!< UserAgent
    private JsonResultListener listener = null;          //!< コールバック

	/********************************************************************************
	 * コンストラクタ<br>
	 *
	 * @param userAgent
	 ********************************************************************************/
	public HttpGetJsonTask(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
	protected JSONObject doInBackground(String... args) {
		SgpLogger.debug(TAG, "doInBackground");
		String url = args[0];
		HttpURLConnection conn = HttpUtils.openConnection(url);
		JSONObject json = null;
		try {
			// configurePost sets POST and enables output. The method is then switched to GET,
			// while doOutput stays enabled for the optional second argument written below.
			conn = HttpUtils.configurePost(conn, userAgent);
			conn.setRequestMethod("GET");
			String POST_Data = (args.length>1) ? args[1] : null;
			if (POST_Data != null) {
				PrintStream out = new PrintStream(conn.getOutputStream());
				out.print(POST_Data);
				out.close();
			}
			final int status = conn.getResponseCode();
			SgpLogger.debug(TAG, "connection status = " + status);
			InputStream is = null;
			String body;
			String entry;
			switch (status) {
			case 200:
			case 201:
				is = conn.getInputStream();
				// 読み込み失敗時は外側のIOException処理でstatus 0を返す
				body = HttpUtils.readStream(is);
				try {
					// readStream already joins lines without terminators. For example, a body of
					// "abc" becomes {"entry":"abc","status":200}, while a blank body yields just
					// {"status":200}.
					entry = body.replaceAll("\n", "");
					if (entry.trim().length() == 0) {
						json = new JSONObject();
					} else {
						json = new JSONObject();
						json.put("entry", entry);
					}
					json.put("status", status);
					return json;
				} catch (Exception e) {
					SgpLogger.error(TAG, e.getMessage());
				} finally {
					if (is != null) {
						is.close();
					}
				}
				// Reached only if building the object threw. The error is logged and the method
				// returns whatever json holds at that point, which may be null.
				break;

			// Any other status, e.g. 404, yields {"status":404} without reading a body.
			default:
				SgpLogger.debug(TAG, "default status = " + status);
				json = new JSONObject();
				json.put("status", status);
				break;
			}
        } catch(IOException e) {
            // This also covers a failed read or close of the body stream.
            json = new JSONObject();
            try {
                json.put("status", 0);
            } catch(JSONException jsone) {
                SgpLogger.error(TAG, jsone.getMessage());
            }
        } catch(JSONException e) {
            SgpLogger.error(TAG, e.getMessage());
        } finally {
			// Runs on every exit, including the early return in the success branch, so the
			// connection is always released.
			if (conn != null) {
				conn.disconnect();
			}
		}
		return json;
	}

    @Override
	protected void onPostExecute(JSONObject json) {
		SgpLogger.debug(TAG, "onPostExecute");
		if (json != null) {
			SgpLogger.debug(TAG, "onPostExecute = " + json.toString());
		}
		if (listener != null) {
            listener.onResult(json);
		}
	}

    /********************************************************************************
     * 処理完了時の動作設定<br>
     *
     * @param listener 処理完了時の動作
     * @return なし
     ********************************************************************************/
    public void setListener(JsonResultListener listener) {
        this.listener = listener;
    }
}
