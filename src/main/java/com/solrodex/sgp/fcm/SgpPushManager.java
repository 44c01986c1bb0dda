/*
 * Registers a device token with the app server by posting it, together with the user's auth code
 * and terminal id, to the token registration URL. startTask runs register on an AsyncTask
 * background thread. The static register can also be called directly from any non-UI thread.
 * register returns true when there is nothing to send and false when any step throws.
 */
package com.solrodex.sgp.fcm;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.common.QueryStrings;
import com.solrodex.sgp.common.UrlBuilder;
import com.solrodex.sgp.log.SgpLogger;
import com.solrodex.sgp.net.HttpUtils;

import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;

public class SgpPushManager {

	private static final String TAG = SgpPushManager.class.getSimpleName();
	
	private Context mContext = null;
	private AsyncTask<String, Void, Boolean> mRegisterTask;

	public SgpPushManager(Context context) {
		mContext = context;
	}

	public void startTask(final String token) {

		mRegisterTask = new AsyncTask<String, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(String... params) {
				// params[0] is the token handed to execute below. The result is only logged and is
				// not passed back to the caller.
				boolean isRegist = register(mContext, params[0]);
				SgpLogger.info(TAG, "doInBackground isRegist " + isRegist);
				return isRegist;
			}
		};
		mRegisterTask.execute(token);
	}

	/**
	 * Sends the form-encoded body and throws IOException for any status other than 200 or 201. The
	 * connection is disconnected whichever way the method exits.
	 */
	private static void postDeviceToken(String url, String params) throws IOException {
		
		SgpLogger.debug(TAG, "postDeviceToken endpoint = " + url);

		HttpURLConnection conn = HttpUtils.openConnection(url);

		try {        	
	    	conn.setDoOutput(true);
	    	conn.setUseCaches(false);
	        conn.setRequestMethod("POST");
	        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
	
	        PrintStream out = new PrintStream(conn.getOutputStream());
	        out.print(params);
	        // Closing the stream completes the request body before getResponseCode waits for the
	        // server's reply.
	        out.close();
	
	        int status = conn.getResponseCode();
	        SgpLogger.info(TAG, "status = " + status);

	        if (status != 200 && status != 201) {
	        	throw new IOException("Post failed with error code " + status);
	        }
		} finally {
			if (conn != null) {
				conn.disconnect();
			} 
		}
	}
	
	public static boolean register(Context context, String token) {

		// A null context or empty token counts as success, so callers cannot tell a skipped
		// registration from a sent one.
		if (context == null || TextUtils.isEmpty(token)) {
			return true;
		}

		try {
			// The application object must be an SgpApplication; otherwise the cast throws and the
			// catch returns false.
			SgpApplication application = (SgpApplication) context.getApplicationContext();
			
			String userCode = application.getAuthCode();
			String sessionId = application.getTermId();
			
			UrlBuilder urlBuilder = new UrlBuilder(application.getCommonContext());
			String url = urlBuilder.getDeviceTokenRegistUrl();
			String params = QueryStrings.buildRegistrationParams(token, userCode, sessionId);
			postDeviceToken(url, params);
			
		} catch (Exception e) {
			SgpLogger.error(TAG, "register Failed: " + e.getMessage());
			return false;
		}
		return true;
	}

}
