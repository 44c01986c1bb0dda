/*
 * Sends an HTTP POST off the UI thread and hands the parsed JSON response to the
 * PostFinishedListener given at construction. doInBackground writes the optional body, parses a
 * 200 or 201 body as a JSON object and adds the status to it. Any other status becomes {"status":
 * n}, including 0 when no response code could be read. A null result means the body could not be
 * written or parsed, and onPostExecute passes it to the listener as is.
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
 * Jsonデータ送信処理<br>
 *
 ********************************************************************************/
public class HttpPostJsonTask extends AsyncTask<String, Void, JSONObject> {

    private static final String TAG = HttpPostJsonTask.class.getSimpleName();

	private String userAgent;
    private PostFinishedListener listener = null;

	/**
	 * コンストラクタ<br>
	 * 
	 * @param userAgent 接続に使用するUserAgent
	 */
	public HttpPostJsonTask(String userAgent, PostFinishedListener listener) {
		this.userAgent = userAgent;
        this.listener = listener;
	}

    @Override
	protected JSONObject doInBackground(String... args) {
		String urlStr = args[0];
		HttpURLConnection conn = HttpUtils.openConnection(urlStr);
		// Stays 0 when getResponseCode throws, which sends the flow to the default branch.
		int status = 0;
		JSONObject json = null;
		SgpLogger.info(TAG, "api " + urlStr);
		SgpLogger.info(TAG, "mUserAgent = " + userAgent);
		try {
			conn = HttpUtils.configurePost(conn, userAgent);
			String POST_Data = (args.length>1) ? args[1] : null;
			if (POST_Data != null) {
				SgpLogger.info(TAG, "POST_Data");
				PrintStream out = new PrintStream(conn.getOutputStream());
				out.print(POST_Data);
				out.close();
			}
			try {
				status = conn.getResponseCode();
			} catch (IOException e) {
				SgpLogger.error(TAG, e.getMessage());
			}

			SgpLogger.info(TAG, "status = " + status);
			InputStream is;
			String entry;
			switch (status) {
			case 200:
			case 201:
				is = conn.getInputStream();
				try {
					// A blank body gives {"status":200}, and a body such as {"id":1} gives
					// {"id":1,"status":200}.
					entry = HttpUtils.readStream(is).replaceAll("\n", "");
					if (entry.trim().length() == 0) {
						json = new JSONObject();
					} else {
						json = new JSONObject(entry);
					}
					json.put("status", status);
					return json;
				} catch (Exception e) {
					SgpLogger.error(TAG, e.getMessage());
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							// クローズ失敗は無視
						}
					}
				}
				// Reached only when reading or parsing failed, after which the method ends with
				// null.
				break;

			default:
				json = new JSONObject();
				json.put("status", status);
				return json;
			}
        } catch(IOException e) {
            // A failure while opening or writing the request body lands here and also yields null.
            SgpLogger.error(TAG, e.getMessage());
        } catch(JSONException e) {
            SgpLogger.error(TAG, e.getMessage());
        }
		return null;
	}

    @Override
	protected void onPostExecute(JSONObject json) {
        if(json != null) {
            try{
                SgpLogger.info(TAG, "SgpHttpPostJsonTask onPostExecute json = " + json.toString(4));
            } catch(JSONException e) {
                e.printStackTrace();
            }
		}
        if(listener != null) {
            listener.onPostFinished(json);
		}
	}
}
