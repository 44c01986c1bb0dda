/*
 * Holds one device's identity record (android ID, app ID, terminal ID, auth code, Google ID and
 * Facebook ID) together with the status the SGP server returned. It can be built from a server
 * JSON entry or from explicit values. Both constructors call reset() first, so every string field
 * starts as "" instead of null. Both constructors reject an empty androidId. The two static
 * getters do not read the instance: they read the current SgpApplication.
 */
package com.solrodex.sgp;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * デバイスユーザークラス
 */
public class DeviceUser {
	/** Android ID */
	private String androidId = "";
	/** アプリID */
	private String appId = "";
	/** 端末ID */
	private String termId = "";
	/** 認証コード */
	private String authCode = "";
	/** GoogleユーザID */
	private String googleId = "";
	/** Facebook ID */
	private String facebookId = "";
	/** ステータス */
	private int status = 0;

	/**
	 * 文字列項目のリセット
	 */
	private void reset(){
		// Keeping every string field non-null matters because DeviceUserClient compares
		// getAndroidId() and getAppId() with equals().
		this.androidId = "";
		this.appId = "";
		this.termId = "";
		this.authCode = "";
		this.googleId = "";
		this.facebookId = "";
		this.status = 0;
	}
	/**
	 * 認証関連の情報をクリアする
	 */
	public void clearCredentials() {
		// Only the credential fields are cleared. androidId, appId, termId and status stay as they
		// were, so the object still carries the IDs that the get and delete requests send.
		this.authCode = "";
		this.googleId = "";
		this.facebookId = "";
	}

	/**
	 * JSONパラメータからのコンストラクタ
	 * @param param 端末プロファイル情報のJSONパラメータ
	 * @param status SGPサーバからのステータス
	 * @throws JSONException JSONデータの異常、またはandroidIdが空
	 */
	public DeviceUser(JSONObject param, int status ) throws JSONException {
		// Resetting first means any key missing from param leaves "" in its field instead of null.
		this.reset();
		if( param.has("androidId") ){
			// The cast throws ClassCastException, not JSONException, when the value is not a
			// string (for example a number or JSON null).
			this.androidId = (String)param.get("androidId");
		}
		// Both a missing key and an empty value end here. For example, {"appId":"x"} leaves
		// androidId as "" and throws JSONException before any other field is read.
		if (TextUtils.isEmpty(this.androidId)) {
			throw new JSONException("androidId is empty");
		}
		if( param.has("appId") ){
			this.appId = (String)param.get("appId");
		}
		if( param.has("termId") ){
			this.termId = (String)param.get("termId");
		}
		if( param.has("authCode") ){
			this.authCode = (String)param.get("authCode");
		}
		if( param.has("googleId") ){
			this.googleId = (String)param.get("googleId");
		}
		if( param.has("facebookId") ){
			this.facebookId = (String)param.get("facebookId");
		}
		this.status = status;
	}

	/**
	 * コンストラクタ
	 * @param androidId AndroidID
	 * @param appId アプリID
	 * @param termId 端末ID
	 * @param authCode 認証コード
	 * @param googleId GoogleユーザID
	 * @param facebookId FacebookID
	 * @param status ステータス
	 * @throws Exception androidIdが空
	 */
	public DeviceUser(String androidId, String appId, String termId, String authCode, String googleId, String facebookId, int status) throws Exception {
		this.reset();
		// TextUtils.isEmpty treats null and "" the same way, so both are rejected.
		if (TextUtils.isEmpty(androidId)) {
			throw new Exception("androidId is empty");
		} else {
			this.androidId = androidId;			
		}
		// A null or empty optional argument keeps the "" set by reset(), so null is never stored.
		if (!TextUtils.isEmpty(appId)){
			this.appId = appId;
		}
		if (!TextUtils.isEmpty(termId)){
			this.termId = termId;
		}
		if (!TextUtils.isEmpty(authCode)){
			this.authCode = authCode;
		}
		if (!TextUtils.isEmpty(googleId)){
			this.googleId = googleId;
		}
		if (!TextUtils.isEmpty(facebookId)){
			this.facebookId = facebookId;
		}
		this.status = status;
	}
	/**
	 * 紹介コード（バージョン情報のユーザーID欄）
	 */
	public static String getSubInfo(){
		// Returns null when no SgpApplication has been set as current.
		SgpApplication app = SgpApplication.current;
		return app == null ? null : app.getInvitationCode();
	}

	/**
	 * 連携中のGoogleアカウント（バージョン情報の詳細欄）
	 */
	public static String getDetailInfo(){
		SgpApplication app = SgpApplication.current;
		return app == null ? null : app.getGoogleId();
	}

	/**
	 * AndroidIDの取り出し
	 * @return AndroidID
	 */
	public String getAndroidId(){
		return this.androidId;
	}
	/**
	 * アプリIDの取り出し
	 * @return アプリID
	 */
	public String getAppId(){
		return this.appId;
	}
	/**
	 * 端末IDの取り出し
	 * @return 端末ID
	 */
	public String getTermId(){
		return this.termId;
	}
	/**
	 * 認証コードの取り出し
	 * @return 認証コード
	 */
	public String getAuthCode(){
		return this.authCode;
	}
	/**
	 * GoogleユーザIDの取り出し
	 * @return GoogleユーザID
	 */
	public String getGoogleId(){
		return this.googleId;
	}
	/**
	 * フェースブックIDの取り出し
	 * @return フェースブックID
	 */
	public String getFacebookId(){
		return this.facebookId;
	}
	/**
	 * SGPサーバステータスの取り出し
	 * @return ステータス
	 */
	public Integer getStatus(){
		// The primitive status is boxed on every call.
		return Integer.valueOf(this.status);
	}
	/**
	 * デバッグ用文字列ダンプ
	 */
	@SuppressLint("DefaultLocale")
	@Override
	public String toString() {
		// Locale.US keeps the formatting the same on every device locale. The output includes
		// authCode in plain text.
		return String.format(Locale.US, "androidId : %s, appId :%s, termId :%s, authCode :%s, googleId :%s, facebookId : %s, status :%s",
				androidId, appId, termId, authCode, googleId, facebookId, status);
	}
}
