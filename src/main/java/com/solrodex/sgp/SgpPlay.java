/*
 * Starts or resumes a play session with the game server, and links external accounts to it.
 * startPlay and startPlayChecked both go through startPlayRequest. It chooses the "create/"
 * endpoint when no auth code is known (unless must_check forces "get/"), builds form parameters
 * and posts them. primaryHandler parses the reply, stores term id, invitation code and status in
 * the app bean, and reports to the OnStartFinishedListener. The url, params and listener fields
 * hold the last request so a network failure can be retried from a dialog, and each call
 * overwrites them, so one request per instance should be in flight at a time.
 */
package com.solrodex.sgp;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SgpPlay{
	/**
	 * onStartFailed receives the server status, or a local code: 0 when a network retry is
	 * cancelled, 424 for a JSON error or a blank termId or authCode, and 900 for any other
	 * exception.
	 */
	public static interface OnStartFinishedListener{
		void onStartSucceeded(String term_id,String auth_code,String google_id,String facebook_id);
		void onStartFailed(int errorCode);
	}

	public static interface OnVersionCheckFinishedListener{
	};

	/**
	 * The url, params and listener fields record the most recent request, so the retry dialog can
	 * post it again unchanged.
	 */
	SgpBaseActivity activity = null;
	String  url  = null;
	ArrayList<NameValuePair> params =null;
	OnStartFinishedListener  listener  = null;

	public SgpPlay(SgpBaseActivity activity) {
		this.activity = activity;
	}
	public void startPlay(
			OnStartFinishedListener listener,
			final String term_id,
			final String auth_code,
			final String google_id,
			final String facebook_id
	){
		// Starts with no invitation code and without forcing the "get/" path.
		startPlayRequest(listener,term_id,auth_code,google_id,facebook_id,null,false,false);
	}
	public void startPlayChecked(
			OnStartFinishedListener listener,
			final String term_id,
			final String auth_code,
			final String google_id,
			final String facebook_id,
			final boolean must_check
	){
		// If must_check is true, the "get/" path is used even when no auth code is known yet.
		startPlayRequest(listener,term_id,auth_code,google_id,facebook_id,null,false,must_check);
	}
	private void startPlayRequest(
			OnStartFinishedListener listener,
			final String term_id,
			final String auth_code,
			final String google_id,
			final String facebook_id,
			final String invite_code,
			boolean link_account,
			final boolean must_check
	){
		try{
			this.listener = listener;
			//valiables
			String invitam = invite_code;
			// For example, auth_code "" with must_check false posts to "create/", while auth_code
			// "abc", or must_check true, posts to "get/".
			boolean create_play = (auth_code == null || auth_code.length() ==0)? true : false;
			//check
			if (must_check) create_play=false;
			//HTTP
			SgpHttp http = new SgpHttp(activity);
			params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("marketType",activity.getConfig().getMarketType()));
			if(create_play){
				activity.getConfig().logInfo("SgpPlay","\u65B0\u898F\u30D7\u30EC\u30A4");//"Play new"
				url = activity.getConfig().getPlayUrl() + "create/";
				params.add(new BasicNameValuePair("termId",term_id));
				if(google_id!=null && google_id.length()>0) params.add(new BasicNameValuePair("googleId",google_id));
				if(facebook_id!=null && facebook_id.length()>0) params.add(new BasicNameValuePair("facebookId",facebook_id));
				if(invitam!=null && invitam.length()>0) params.add(new BasicNameValuePair("invitationCode",invitam));
			}else{
				activity.getConfig().logInfo("SgpPlay","\u7D9A\u304D\u304B\u3089\u30D7\u30EC\u30A4");
				// In server mode "1" with no network, no request is sent and success is reported
				// at once with the ids passed in. This offline shortcut exists only on the "get/"
				// path.
				if(activity.getConfig().getServerMode().compareTo("1")==0 && ! SgpUtility.isNetworkAvailable(activity)){
					if (listener!=null) {
						listener.onStartSucceeded(term_id,auth_code,google_id,facebook_id);
					}
					return;
				}else{
					url = activity.getConfig().getPlayUrl() + "get/";
					params.add(new BasicNameValuePair("termId",term_id));
					if(auth_code!=null && auth_code.length()>0) params.add(new BasicNameValuePair("authCode",auth_code));
					if(google_id!=null && google_id.length()>0) params.add(new BasicNameValuePair("googleId",google_id));
					if(facebook_id!=null && facebook_id.length()>0) params.add(new BasicNameValuePair("facebookId",facebook_id));
				}
			}
		    // warningDevice is appended last, on both the create and get paths.
		    params.add(new BasicNameValuePair("warningDevice",activity.getConfig().getWarningDevice(activity)));
			activity.getConfig().logInfo("SgpPlay","startPlay["+url+"]");
			// The reply arrives later, asynchronously, in primaryHandler.
			http.post(primaryHandler, url, params);
		} catch (Exception e) {
			// If building the request throws, it is only printed and the listener is never called.
			e.printStackTrace();
		}
	}
	SgpHttp.OnPostFinishedListener primaryHandler = new SgpHttp.OnPostFinishedListener() {
		public void onPostFinished(final JSONObject json){
			try {
				int status = 0;
				// A null reply leaves status at 0, which selects the network-error branch.
				if(json!=null) status = (Integer)json.get("status");
				if(status==200 || status==201 ){
					JSONObject entry = (JSONObject)json.get("entry");

					String term_id = (String)entry.get("termId");
					// A blank termId or authCode is raised as a JSONException, so the listener
					// receives 424.
					if(term_id==null || term_id.trim().length()==0)throw new JSONException("termId is null");

					String auth_code = (String)entry.get("authCode");
					if(auth_code==null || auth_code.trim().length()==0)throw new JSONException("authCode is null");

					String google_id = null;
					// Optional fields stay null when the entry lacks them.
					if(entry.has("googleId")) google_id = (String)entry.get("googleId");

					String invite_code = null;
					if(entry.has("invitationCode")) invite_code = (String)entry.get("invitationCode");

					String facebook_id = null;
					if(entry.has("facebook_id")) facebook_id = (String)entry.get("facebook_id");

					int game_status = 0;
					if(entry.has("status")){
						String status_str = (String)entry.get("status");
						// The entry status arrives as a string, so "3" becomes 3. A non-numeric
						// value throws NumberFormatException, caught below as 900.
						game_status = Integer.parseInt(status_str);
					}
					// The auth code is not stored here; it reaches the caller only through
					// onStartSucceeded.
					activity.getAppBean().setTermId(term_id);
					activity.getAppBean().setInvitationCode(invite_code);
					activity.getAppBean().setStatus(game_status);
					if (listener!=null) listener.onStartSucceeded(term_id,auth_code,google_id,facebook_id);
				}else if(status==0){
					final String [] sel = new String[]{activity.getApplicationContext().getString(R.string.SGP_CAPTION_RERTY),activity.getApplicationContext().getResources().getString(android.R.string.cancel)};
					String errtext = activity.getString(R.string.SGP_MSG_ERR_NETWORK);
					SgpUtility.showSelectDialog(activity, new SgpUtility.onDialogFinishedListener(){
						@Override
						public void onDialogFinished(final int which) {
							// -1 is DialogInterface.BUTTON_POSITIVE, the retry button. It posts
							// the saved url and params again to this same handler, so retries can
							// repeat until one succeeds or the user cancels, which reports 0.
							if (which==-1){
								 SgpHttp http = new SgpHttp(activity);
								 http.post(primaryHandler, url, params);
							 }else if (listener!=null) listener.onStartFailed(0);
						}
					},errtext,null,sel);


				}else{
					// Any other status, for example 404, is passed on unchanged.
					if (listener!=null) listener.onStartFailed(status);
				}
			} catch (JSONException e) {
				activity.getConfig().logError("SgpPlay",e.getMessage());
				if (listener!=null) listener.onStartFailed(424);
			} catch (Exception e) {
				activity.getConfig().logError("SgpPlay",e.getMessage());
				if (listener!=null) listener.onStartFailed(900);
			}
		}
	};
	/**
	 * Parses replies exactly as primaryHandler does, but its retry button posts again through
	 * primaryHandler.
	 */
	SgpHttp.OnPostFinishedListener secondaryHandler = new SgpHttp.OnPostFinishedListener() {
		public void onPostFinished(final JSONObject json){
			try {
				int status = 0;
				if(json!=null) status = (Integer)json.get("status");
				if(status==200 || status==201 ){
					JSONObject entry = (JSONObject)json.get("entry");

					String term_id = (String)entry.get("termId");
					if(term_id==null || term_id.trim().length()==0)throw new JSONException("termId is null");

					String auth_code = (String)entry.get("authCode");
					if(auth_code==null || auth_code.trim().length()==0)throw new JSONException("authCode is null");

					String google_id = null;
					if(entry.has("googleId")) google_id = (String)entry.get("googleId");

					String invite_code = null;
					if(entry.has("invitationCode")) invite_code = (String)entry.get("invitationCode");

					String facebook_id = null;
					if(entry.has("facebook_id")) facebook_id = (String)entry.get("facebook_id");

					int game_status = 0;
					if(entry.has("status")){
						String status_str = (String)entry.get("status");
						game_status = Integer.parseInt(status_str);
					}
					activity.getAppBean().setTermId(term_id);
					activity.getAppBean().setInvitationCode(invite_code);
					activity.getAppBean().setStatus(game_status);
					if (listener!=null) listener.onStartSucceeded(term_id,auth_code,google_id,facebook_id);
				}else if(status==0){
					final String [] sel = new String[]{activity.getApplicationContext().getString(R.string.SGP_CAPTION_RERTY),activity.getApplicationContext().getResources().getString(android.R.string.cancel)};
					String errtext = activity.getString(R.string.SGP_MSG_ERR_NETWORK);
					SgpUtility.showSelectDialog(activity, new SgpUtility.onDialogFinishedListener(){
						public void onDialogFinished(final int which){
							if (which==-1){
								 SgpHttp http = new SgpHttp(activity);
								 http.post(primaryHandler, url, params);
							 }else if (listener!=null) listener.onStartFailed(0);
						}
					},errtext,null,sel);
				}else{
					if (listener!=null) listener.onStartFailed(status);
				}
			} catch (JSONException e) {
				activity.getConfig().logError("SgpPlay",e.getMessage());
				if (listener!=null) listener.onStartFailed(424);
			} catch (Exception e) {
				activity.getConfig().logError("SgpPlay",e.getMessage());
				if (listener!=null) listener.onStartFailed(900);
			}
		}
	};
	/**
	 * Posts to "link/". Unlike primaryHandler, its reply handler uses the final listener parameter
	 * captured here, not the listener field.
	 */
	public void linkAccount(
			final OnStartFinishedListener listener,
			final String term_id,
			final String auth_code,
			final String google_id,
			final String facebook_id
		)
	{
		this.listener = listener;
		//HTTP
		SgpHttp http = new SgpHttp(activity);
		activity.getConfig().logInfo("SgpPlay","\u30A2\u30AB\u30A6\u30F3\u30C8\u7D10\u4ED8\u3051");
		url = activity.getConfig().getPlayUrl() + "link/";
		params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("termId",term_id));
		if(auth_code!=null && auth_code.length()>0) params.add(new BasicNameValuePair("authCode",auth_code));
		if(google_id!=null && google_id.length()>0) params.add(new BasicNameValuePair("googleId",google_id));
		if(facebook_id!=null && facebook_id.length()>0) params.add(new BasicNameValuePair("facebookId",facebook_id));
		activity.getConfig().logInfo("SgpPlay","startPlay["+url+"]");
		http.post(new SgpHttp.OnPostFinishedListener() {
			public void onPostFinished(JSONObject json) {
				try {
					int status = 0;
					if(json!=null) status = (Integer)json.get("status");
					if(status==200 || status==201 ){
						JSONObject entry = null;
						// Here the entry is optional, and a reply without one gives game status 0.
						if(json.has("entry")) entry = (JSONObject)json.get("entry");

						int game_status = 0;
						if(entry != null){
							if(entry.has("status")){
								String status_str = (String)entry.get("status");
								game_status = Integer.parseInt(status_str);
							}
						}
						// On success the term id passed in is stored, not one read from the reply,
						// and the ids given by the caller are echoed back to the listener.
						activity.getAppBean().setTermId(term_id);
						activity.getAppBean().setStatus(game_status);
						if (listener!=null) listener.onStartSucceeded(term_id,auth_code,google_id,facebook_id);
					}else{
						if (listener!=null) listener.onStartFailed(status);
					}
				} catch (JSONException e) {
					activity.getConfig().logError("SgpPlay",e.getMessage());
					if (listener!=null) listener.onStartFailed(424);
				} catch (Exception e) {
					activity.getConfig().logError("SgpPlay",e.getMessage());
					if (listener!=null) listener.onStartFailed(900);
				}
			}
		}, url, params);
	}
}
