/*
 * Process-wide holder that Android creates before any activity. onCreate loads the config, turns
 * logging and crash reporting on or off from it, reads the saved term id and account from device
 * files and builds the DeviceUser from what was read. Screens reach the one instance through
 * getInstance and share through it the account fields, the web view, the current activity, the
 * sound and ad-tracking managers and a loose key/value map. The account setters that persist write
 * the file first and change memory only if that write succeeds. One started flag decides the movie
 * and web view start for the life of the process.
 */
package com.solrodex.sgp;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.solrodex.sgp.activity.SgpActivity;
import com.solrodex.sgp.common.QueryStrings;
import com.solrodex.sgp.common.ResourceHelper;
import com.solrodex.sgp.common.SoundManager;
import com.solrodex.sgp.log.SgpLogger;
import com.solrodex.sgp.web.SgpWebView;

import java.util.HashMap;

/**
 * SGPアプリケーション: 設定、端末ユーザー、アカウント、画面間で共有する状態を保持する
 */
public class SgpApplication extends Application {
	private static final String TAG = "SgpApplication";
	/**
	 * Set in onCreate, so it is null before the application has been created.
	 */
	static SgpApplication current = null;

	private ResourceConfig resourceConfig = null;
	private ResourceHelper commonContext = null;
	private DeviceUser deviceUser = null;
	private AdTrackingManager adTrackingManager = null;
	// インストールの処理（プロセス開始時から使える）
	private final AdTrackingManager installHandler = new AdTrackingManager();
	private SoundManager soundManager = null;
	private SgpActivity currentActivity = null;
	private SgpWebView webView = null;
	/**
	 * Untyped shared map that callers must cast on read: the billing code stores its records and
	 * store details under "SkuRecordHash" and "SkuDetailsList", and setInstallReferrer stores the
	 * intent under "INSTALL_REFERRER".
	 */
	private final HashMap<String, Object> values = new HashMap<String, Object>();

	// アカウント（端末のファイルに保存）
	private String termId = null;
	private String authCode = null;
	private String googleId = null;
	private String facebookUserId = null;
	private String invitationCode = null;
	/**
	 * Starts at 0 in each process and is never written to the account file.
	 */
	private int status = 0;

	private String scene = null;
	private String currentUrl = null;
	// このプロセスでゲームを開始したか
	private boolean started = false;
	/**
	 * True in each new process; nothing here sets it back to true after clearRecoveryRequired.
	 */
	private boolean recoveryRequired = true;

	/**
	 * Works from any Context because it goes through getApplicationContext; the cast throws if the
	 * manifest names another Application class.
	 */
	public static SgpApplication getInstance(Context context) {
		return (SgpApplication) context.getApplicationContext();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		current = this;
		resourceConfig = new ResourceConfig(this);
		commonContext = new ResourceHelper(this);
		// Logging is configured before the account reads so that their debug and error messages
		// follow the config.
		SgpLogger.setLogEnabled(resourceConfig.isDebugMode());
		SgpLogger.setCrashlyticsEnabled(resourceConfig.isFabricMode());
		// An exception stops the reads where it happens: if getTermId succeeds and readAuthInfo
		// throws, termId is kept while authCode, googleId and facebookUserId stay null, so
		// isNewUser returns true.
		try {
			termId = SgpUtility.getTermId(this);
			String[] authInfo = SgpUtility.readAuthInfo(this);
			// The array is read by position (0 auth code, 1 Google id, 2 Facebook user id); an
			// array shorter than three throws and lands in the catch above.
			authCode = authInfo[0];
			googleId = authInfo[1];
			facebookUserId = authInfo[2];
		} catch (Exception e) {
			SgpLogger.debug(TAG, "no saved account");
		}
		try {
			// Built after the reads so it receives whatever values survived them. If construction
			// throws, deviceUser stays null and getDeviceUser returns null until setDeviceUser is
			// called.
			deviceUser = new DeviceUser(getAndroidId(), resourceConfig.getAppId(), termId, authCode, googleId, facebookUserId, 0);
		} catch (Exception e) {
			SgpLogger.error(TAG, e.getMessage());
		}
	}

	public ResourceConfig getResourceConfig() {
		return resourceConfig;
	}

	public ResourceHelper getCommonContext() {
		return commonContext;
	}

	public String getAndroidId() {
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public DeviceUser getDeviceUser() {
		return deviceUser;
	}

	public void setDeviceUser(DeviceUser deviceUser) {
		this.deviceUser = deviceUser;
	}

	public String getTermId() {
		return termId;
	}

	public void setTermId(String termId) {
		// The file is written first; on failure the old in-memory termId is kept and only an error
		// is logged, so the caller gets no signal.
		try {
			SgpUtility.setTermId(this, termId);
			this.termId = termId;
		} catch (Exception e) {
			SgpLogger.error(TAG, "setTermId " + e.getMessage());
		}
	}

	public String getAuthCode() {
		return authCode;
	}

	public String getGoogleId() {
		return googleId;
	}

	public void setGoogleId(String googleId) {
		// Goes through saveAccount with the current auth code and Facebook id, so the whole
		// account record is rewritten and memory changes only if that write succeeds.
		saveAccount(authCode, googleId, facebookUserId);
	}

	public String getFacebookUserId() {
		return facebookUserId;
	}

	public void setFacebookUserId(String facebookUserId) {
		// Unlike setGoogleId, this changes memory only; the file keeps the old value until the
		// next saveAccount.
		this.facebookUserId = facebookUserId;
	}

	public String getFacebookAccessToken() {
		// Read from the Facebook SDK's current token each time rather than stored here; null when
		// there is no current token.
		AccessToken token = AccessToken.getCurrentAccessToken();
		return token == null ? null : token.getToken();
	}

	/**
	 * アカウントを端末に保存する
	 */
	public void saveAccount(String authCode, String googleId, String facebookId) {
		try {
			SgpUtility.saveAuthInfo(this, authCode, googleId, facebookId);
			// Assigned only after saveAuthInfo returns, so a failed write leaves memory matching
			// the last saved file.
			this.authCode = authCode;
			this.googleId = googleId;
			this.facebookUserId = facebookId;
		} catch (Exception e) {
			SgpLogger.error(TAG, "saveAccount " + e.getMessage());
		}
	}

	/**
	 * アカウントを忘れる（そのアカウントの画面URLも）
	 */
	public void clearAccount() {
		// Clears memory and the DeviceUser's credentials but leaves termId and the saved file as
		// they are; isNewUser returns true afterwards.
		scene = null;
		authCode = null;
		googleId = null;
		facebookUserId = null;
		if (deviceUser != null) {
			deviceUser.clearCredentials();
		}
	}

	public boolean isNewUser() {
		// An empty string counts as a new user, the same as null.
		return TextUtils.isEmpty(authCode);
	}

	public String getInvitationCode() {
		return invitationCode;
	}

	public void setInvitationCode(String invitationCode) {
		this.invitationCode = invitationCode;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * プレイ制限（ゲームサーバのステータス、0より大きければ制限中）
	 */
	public int getPlayLimit() {
		return status;
	}

	public String getOwnerQuery(String prefix) {
		// Uses the in-memory authCode and termId, either of which may be null for a new user;
		// prefix is passed through to QueryStrings unchanged.
		return QueryStrings.buildOwnerQuery(authCode, termId, prefix);
	}

	public String getScene() {
		return scene;
	}

	public void setScene(String scene) {
		this.scene = scene;
	}

	public SgpWebView getWebView() {
		return webView;
	}

	public void setWebView(SgpWebView webView) {
		this.webView = webView;
	}

	public void setCurrentUrl(String url) {
		currentUrl = url;
	}

	public void setCurrentActivity(SgpActivity activity) {
		currentActivity = activity;
	}

	public boolean isActive() {
		// False before any setCurrentActivity call and once the registered activity is finishing.
		return currentActivity != null && !currentActivity.isFinishing();
	}

	public Object getValue(String key) {
		return values.get(key);
	}

	public void putValue(String key, Object value) {
		values.put(key, value);
	}

	public void setInstallReferrer(Intent intent) {
		putValue("INSTALL_REFERRER", intent);
	}

	public SoundManager getSoundManager(SgpActivity activity) {
		// Created from the first activity passed in; later calls ignore their argument and return
		// that same manager.
		if (soundManager == null) {
			soundManager = new SoundManager(activity);
		}
		return soundManager;
	}

	public AdTrackingManager getAdTrackingManager() {
		return adTrackingManager;
	}

	public AdTrackingManager getInstallHandler() {
		return installHandler;
	}

	public void initAdTrackingManager(SgpActivity activity) {
		// Each call replaces any earlier manager with a new one; getAdTrackingManager returns null
		// until this has run, and the result is a different object from getInstallHandler's.
		adTrackingManager = new AdTrackingManager();
		adTrackingManager.onCreate(activity);
	}

	/**
	 * ゲーム画面の表示開始
	 */
	public void prepareStart() {
		// Once set, isMovieAllowed, shouldShowMovie and shouldStartWebview all return false until
		// cancelStart resets it.
		started = true;
	}

	public void cancelStart() {
		started = false;
	}

	/**
	 * The three checks read the same flag: all true until prepareStart, all false after it.
	 */
	public Boolean isMovieAllowed() {
		return !started;
	}

	public boolean shouldShowMovie() {
		return !started;
	}

	public boolean shouldStartWebview() {
		return !started;
	}

	public boolean isRecoveryRequired() {
		return recoveryRequired;
	}

	public void clearRecoveryRequired() {
		recoveryRequired = false;
	}
}
