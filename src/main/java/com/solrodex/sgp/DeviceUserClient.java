/*
 * Sends device-user get, set and delete requests as JSON POSTs to the DEVICEUSER_URL resource plus
 * a suffix, and reports the reply through a DeviceUserCallback. Each request method stores its
 * callback and its request DeviceUser in instance fields, and all three share one
 * responseListener. When any response arrives, the most recently stored callback and pendingUser
 * are used. Status 200 with an entry is parsed and checked against the request's IDs. Statuses 201
 * and 202, and a 200 reply without a usable entry, report success with the request object itself.
 * Every other status, parse failures and exceptions go to onError.
 */
package com.solrodex.sgp;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import com.solrodex.sgp.log.SgpLogger;
import com.solrodex.sgp.net.HttpPostTask;
import com.solrodex.sgp.net.PostFinishedListener;

/**
 * ゲーム固有ID取得クラス
 */
public class DeviceUserClient {

	/** DeviceUserクライアントコールバックインターフェース */
	public interface DeviceUserCallback {
        /**
         * DeviceUserの取得/登録成功
         * <p>
         * DeviceUserの取得/設定/削除が完了した場合に呼ばれる。
         * (ステータス 200, 201, 202)
         * @param user DeviceUserオブジェクト
         */
		public void onSuccess(DeviceUser user );
        /**
         * DeviceUserの取得/登録に失敗
         * <p>
         * 取得/登録/削除に失敗した場合に呼ばれる。
         * 200, 201, 202 以外のステータスはそのまま渡される。
         * ※その他ステータス
         * 600:JSON異常
         * 900:内部例外
         * 999:要求と応答のID不一致
         *
         */
		public void onError(int status);
	}

	/** 端末プロファイルのログ用タグ */
	static final String logTag = DeviceUserClient.class.getSimpleName();

	/** コンテキスト */
	private Context context = null;
	/** アプリケーションインスタンス */
	private SgpApplication app = null;
	/** URL */
	private String url = null;
	/** コールバック */
	private DeviceUserCallback callback = null;
	/** ゲーム固有IDによる操作対象データ */
	private DeviceUser pendingUser = null;
	
    /**
     * コンストラクタ
     * @param ctx コンテキスト
     */
	public DeviceUserClient(Context ctx){
		// アプリケーションとコンテキストの取得
		this.context = ctx.getApplicationContext();
		// Keeps the application context rather than the caller's context, so the client does not
		// hold on to an Activity.
		this.app = SgpApplication.getInstance(this.context);
	}

    /**
     * レスポンスハンドラー
     */
    PostFinishedListener responseListener = new PostFinishedListener(){
        /**
         * Post完了時の処理
         * @param response Postの結果のJSONデータ
         */
		@Override
		public void onPostFinished(JSONObject response) {
			// The default result is the request object. It is what onSuccess receives for 201,
			// 202, or a 200 reply that has no entry.
			DeviceUser device = pendingUser;
			try{
				// A null response or one without "status" leaves 0, which reaches the default
				// branch as onError(0).
				int status = 0;
				// ステータスの取得
				if( response != null && response.has("status")){
					// A status value that is not an Integer (a string, for example) throws
					// ClassCastException and is reported as 900.
					status = (Integer)response.get("status");
				}
				// ステータスのチェック
				switch(status){
				case 200:	// OK
					// entry項目の取得
					if( response.has("entry") ){
						// An entry that is not a JSONObject fails this cast and is reported as
						// 900.
						JSONObject param = (JSONObject)response.get("entry");
						if( param != null ){
							// DeviceUserのインスタンスを作成
							device = new DeviceUser(param, status);
							// 要求と応答のIDが一致しなければエラー
							if( (!device.getAndroidId().equals(pendingUser.getAndroidId())) || 
									(!device.getAppId().equals(pendingUser.getAppId())) ){
								// Example: a request for androidId "a1" and appId "g1" whose reply
								// carries "a1" and "g2" is logged and reported as 999 instead of
								// success.
								SgpLogger.error(logTag, "Q:" + pendingUser.getAndroidId() + "," + pendingUser.getAppId() +
										" A:" + device.getAndroidId() + "," + device.getAppId());
								callback.onError(999);
								return;
							}
							// This break is reached only after a parsed and matching entry.
							// Without an entry, control falls through into the 201/202 case and
							// succeeds with pendingUser.
							break;
						}
					}
				// 201 and 202 share the break below, so they reach onSuccess with the unchanged
				// request object.
				case 201:	// 未登録
				case 202:	// 未紐付け
					break;
				default:
					// エラーとして終了する
					callback.onError(status);
					return;
				}
				// コールバック
				callback.onSuccess(device);

			} catch (JSONException e) {
				// The DeviceUser constructor throws JSONException when the entry's androidId is
				// empty, and that case is reported as 600.
				SgpLogger.error(logTag, e.getMessage());
				// If callback is null, the calls inside the switch throw NullPointerException.
				// That exception lands in the generic catch, where this same check keeps the path
				// silent.
				if( callback != null ){
					callback.onError(600);
				}
			} catch (Exception e) {
				// Any other exception (ClassCastException, NullPointerException) is reported as
				// 900.
				SgpLogger.error(logTag, e.getMessage());
				if( callback != null ){
					callback.onError(900);
				}
			}
		}
    };

    /**
     * ゲーム固有IDの取得
     * @param callback コールバックインターフェース
     * @param current 操作対象のゲーム固有ID
     */
    public void getDeviceUser(DeviceUserCallback callback, DeviceUser current) {
        try {
            // Replaces the callback of any request still waiting on this instance.
            this.callback = callback;

            // HttpTask
            HttpPostTask task = new HttpPostTask(SgpUtility.getUserAgentWithBuild(context));
            // レスポンス受信ハンドラの設定
            task.setListener(responseListener);

            // URL作成
            url = app.getResourceConfig().getDeviceUserUrl() + "get";
            // JSONParam作成
            JSONObject param = new JSONObject();
            // current must be non-null. A null throws NullPointerException out of this method,
            // because only JSONException is caught.
            param.put("androidId", current.getAndroidId());
            // Only androidId and appId are sent. The listener compares the reply against these
            // same two values.
            param.put("appId", current.getAppId());

            SgpLogger.debug(logTag, "/deviceuser/get mUrl = " + url + " param " + param.toString());

            // HttpTask実行
            pendingUser = current;
            task.execute(url, param.toString());
            
        } catch (JSONException e) {
            // On this path no request is sent and the callback is never invoked.
            e.printStackTrace();
        }
    }

    /**
     * ゲーム固有IDの登録
     * @param callback コールバックインターフェース
     * @param current 操作対象のゲーム固有ID
     */
    public void setDeviceUser(DeviceUserCallback callback, DeviceUser current) {
        try {
            this.callback = callback;

            // HttpTask
            HttpPostTask task = new HttpPostTask(SgpUtility.getUserAgentWithBuild(context));
            // レスポンス受信ハンドラの設定
            task.setListener(responseListener);

            // URL作成
            url = app.getResourceConfig().getDeviceUserUrl() + "set";
            // JSONParam作成
            JSONObject param = new JSONObject();
            // set sends all six identity fields, including authCode.
            param.put("androidId", current.getAndroidId());
            param.put("appId", current.getAppId());
            param.put("termId", current.getTermId());
            param.put("authCode", current.getAuthCode());
            param.put("facebookId", current.getFacebookId());
            param.put("googleId", current.getGoogleId());

            // 認証コードを含むためパラメータはログに出さない
            SgpLogger.debug(logTag, "/deviceuser/set mUrl = " + url);

            // HttpTask実行
            pendingUser = current;
            task.execute(url, param.toString());
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * ゲーム固有IDの削除
     * @param callback コールバックインターフェース
     * @param current 操作対象のゲーム固有ID
     */
    public void deleteDeviceUser(DeviceUserCallback callback, DeviceUser current) {
        try {
            this.callback = callback;

            // HttpTask
            HttpPostTask task = new HttpPostTask(SgpUtility.getUserAgentWithBuild(context));
            // レスポンス受信ハンドラの設定
            task.setListener(responseListener);

            // URL作成
            url = app.getResourceConfig().getDeviceUserUrl() + "delete";
            // JSONParam作成
            JSONObject param = new JSONObject();
            // Only androidId is sent. If the reply is 200 with an entry, the listener still
            // compares appId as well.
            param.put("androidId", current.getAndroidId());

            SgpLogger.debug(logTag, "/deviceuser/delete mUrl = " + url + " param " + param.toString());

            // HttpTask実行
            pendingUser = current;
            task.execute(url, param.toString());
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
