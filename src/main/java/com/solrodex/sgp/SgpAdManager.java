/*
 * Sends app-launch, sign-up and purchase events to several ad-attribution and analytics SDKs. init
 * must run first: it stores the activity, reads each SDK's config keys, and enables an SDK only
 * when its keys are non-blank, recording this in a flag or a non-null field. trackConversion,
 * onResume and onPause then check those flags and fields before calling each SDK. Most SDK calls
 * sit in their own try block, so an exception from one SDK does not stop the rest.
 * handleOpeningIntent also uses the stored activity and, on platform "2", starts either the movie
 * screen or the webview screen.
 */
package com.solrodex.sgp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.adx.tracking.AdxTracker;
import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.facebook.AppEventsConstants;
import com.facebook.AppEventsLogger;
import com.solrodex.sgp.activity.SgpMovieActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.tapjoy.TapjoyConnect;

import it.partytrack.sdk.Track;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Locale;

import jp.appAdForce.android.AdManager;
import jp.appAdForce.android.AnalyticsManager;
import jp.appAdForce.android.LtvManager;

public class SgpAdManager {
	
	/**
	 * Non-null only after init builds it for a non-empty APPADFORCE_APP_ID; it gates the
	 * AppAdForce branches in trackConversion and onResume.
	 */
	private AdManager adManager = null;
	/**
	 * Each of these flags is set by init once the SDK's config keys are present, whether or not
	 * the SDK's start call succeeded.
	 */
	private boolean partyTrackEnabled = false;
	private boolean adxEnabled = false;
	private boolean adjustEnabled = false;
	private AppEventsLogger facebookLogger = null;
	/**
	 * Set by init; trackNewUser, handleOpeningIntent and onResume dereference it unconditionally,
	 * so calling them before init throws NullPointerException.
	 */
	protected SgpBaseActivity activity = null;
	private boolean initialized = false;
	
	public SgpAdManager(){
	}
	
	/**
	 * The sku "NewUser" makes trackConversion send sign-up events instead of purchases wherever an
	 * SDK has both; AppAdForce still receives price 0 as its _price parameter.
	 */
	public void trackNewUser(SgpWebviewActivity activity, String authCode){
		trackConversion(activity, authCode, "NewUser", 0, null, null, null);
		if (this.activity.getConfig().isDebug()) {
			Toast.makeText(activity, "LTV Call NewUser", Toast.LENGTH_LONG).show();
		}
	}
	
	public void trackConversion(Context context, String authCode, String sku, int price, String payment, String orderId, String schemeId) {
		// A null context, auth code or sku drops the event for every SDK; beyond this check the
		// body uses the stored activity, not context.
		if (context == null || authCode == null || sku == null) {
			return;
		}
		// compareTo returns 0 only for equal strings, so only the exact sku "NewUser" counts as a
		// sign-up.
		boolean newUser = sku.compareTo("NewUser") == 0;
		
		// for AppAdForce
		if (adManager != null) {
			Integer val = this.activity.getConfig().getInt("APPADFORCE_LTV_ID");
			if (val != null) { 
				int ltvId = val;
				// A null result or an LTV ID of 0 or below skips AppAdForce; for example, a
				// configured 0 sends nothing.
				if (ltvId > 0) {
					try {
						LtvManager ltvManager = new LtvManager(adManager);
						ltvManager.addParam("_sku", sku);
						ltvManager.addParam("_price", price);
						ltvManager.sendLtvConversion(ltvId, authCode);
					} catch (Exception e) {
					}
				}
			}
		}
		// for PartyTrack
		if (partyTrackEnabled){
			try {
				// The auth code is attached as client_id before either the sign-up or the payment
				// event is sent.
				Track.setOptionalparam("client_id", authCode);
				if (newUser) {
					String eid = this.activity.getConfig().getString("PARTYTRACK_EVENT_NEWUSER");
					if (eid != null && eid.length() > 0) {
						// parseInt throws on a non-numeric event ID; the catch below swallows it,
						// so the sign-up event is skipped.
						Track.event(Integer.parseInt(eid));
					}
				} else {
					Track.payment(sku, price, "JPY", 1);
				}
			}catch(Exception ex){
			}
		}
		// for Facebook
		if (facebookLogger != null) {
			try {
				if (newUser) {
					facebookLogger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION);
				} else {
					// Revenue uses the currency of Locale.JAPAN, the yen, which matches the JPY
					// used for PartyTrack and Adjust.
					facebookLogger.logPurchase(BigDecimal.valueOf(price), Currency.getInstance(Locale.JAPAN));
				}
			}catch(Exception ex){
			}
		}
		// for ADX
		if (adxEnabled) {
			try {
				if (newUser) {
					AdxTracker.trackEvent(activity, "Signup", "", "", authCode);
				} else {
					AdxTracker.trackPurchase(activity, "Sale", String.valueOf(price), "", payment, orderId);
				}
			}catch(Exception ex){
			}
		}
		// for Adjust
		if (adjustEnabled) {
			try {
				String eventToken = this.activity.getConfig().getString("ADJUST_EVENT_TOKEN");
				// Sign-ups and purchases share the one ADJUST_EVENT_TOKEN: sign-ups carry the auth
				// code as a callback parameter, and purchases carry price as JPY revenue.
				final AdjustEvent adjustEvent = new AdjustEvent(eventToken);
				if (adjustEvent != null) {
					if (newUser) {
						adjustEvent.addCallbackParameter("auth_code", authCode);
					} else {
						adjustEvent.setRevenue(price, "JPY");
					}
					Adjust.trackEvent(adjustEvent);
				}
			}catch(Exception ex){
			}
		}
	}
	
	/**
	 * Logs the _xuniq query parameter of the launch URI. On platform "2" it then starts the
	 * opening movie if the user has no auth code and OPENING_MOVIE is non-blank, and the webview
	 * screen otherwise.
	 */
	public void handleOpeningIntent(Activity activity, Intent intent){
		SgpAppBean appBean = SgpAppBean.fromContext(activity);
		SgpConfig config = SgpConfig.getInstance(activity);
		
		//FOX
		if (intent != null) {
			Uri uri = intent.getData();
			if (uri != null) {
				String fox = uri.getQueryParameter("_xuniq");
				Log.d("FOX", "_xuniq=" + fox);
				if (config.isDebug()) {
					Toast.makeText(activity, "FOX _xuniq=" + fox, Toast.LENGTH_LONG).show();
				}
			}
		}
		
		if ("2".equals(this.activity.getConfig().getPlatform())) {
			String movie = config.getString("OPENING_MOVIE");
			Intent newIntent = null;
			if (appBean.isLoggedOut() && movie != null && movie.trim().length() > 0) {
				newIntent = new Intent(this.activity.getApplication(), SgpMovieActivity.class);
			} else {
				newIntent = new Intent(this.activity.getApplication(), SgpWebviewActivity.class);
			}
			// NEW_TASK is needed because the intent is started from an application context;
			// CLEAR_TOP removes screens above an existing instance of the target.
			newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.activity.startActivity(newIntent);
		}
	}
	
	/**
	 * Each SDK block below stands alone and is skipped when its config key is null or blank.
	 * Calling init again repeats every setup except the AppAdForce constructor, which the null
	 * check guards.
	 */
	public void init(SgpBaseActivity activity){
		boolean debugMode;
		this.activity = activity;
		
		// for facebook
		String fbAppId = this.activity.getConfig().getString("FACEBOOK_APPID");
		if (fbAppId != null && fbAppId.trim().length() > 0) {
			this.facebookLogger = AppEventsLogger.newLogger(this.activity);
		}
		
		// for PartyTrack
		String pptAppIdStr = this.activity.getConfig().getString("PARTYTRACK_APP_ID");
		int pptAppId = 0;
		if (pptAppIdStr != null && pptAppIdStr.trim().length() > 0) {
			try{
				// A non-numeric app ID leaves pptAppId at 0, and that disables PartyTrack below.
				pptAppId = Integer.parseInt(pptAppIdStr);
			}catch(NumberFormatException ex){
			}
		}
		String pptKey = this.activity.getConfig().getString("PARTYTRACK_KEY");
		if (pptAppId > 0 && pptKey != null && pptKey.trim().length() > 0) {
			// PartyTrack
			try {
				if (this.activity.getConfig().isDebug()) {
					Track.setDebugMode(true);
				}
				Track.start(activity, pptAppId, pptKey);
			} catch (Exception e) {
			}
			partyTrackEnabled = true;
		}

		// for AppAdForce
		String appAdForceAppId = this.activity.getConfig().getString("APPADFORCE_APP_ID");
		if (appAdForceAppId != null && appAdForceAppId.length() > 0) {
			if (adManager == null) {
				try {
					AdManager.updateFrom2_10_4g();
					adManager = new AdManager(activity);
				} catch (Exception e) {
				}
			}
			String pkgName = this.activity.getPackageName();
			// Keeps only the last package segment; for example, com.solrodex.game.android.biref
			// gives the scheme biref on platform "2" and appbiref on other platforms.
			pkgName = pkgName.substring( pkgName.lastIndexOf(".") + 1 );
			String scheme = "2".equals(this.activity.getConfig().getPlatform()) ? pkgName : "app" + pkgName;
			String schemeUrl = scheme + "://game.publisher.example/fox";
			String authCode = this.activity.getAppBean().getAuthCode();
			try {
				// If the constructor above threw, adManager is still null here, and the catch
				// swallows the resulting exception. A stored auth code is sent with the
				// conversion; otherwise the conversion goes without one.
				if (authCode != null && authCode.length() > 0) {
					adManager.sendConversion(schemeUrl, authCode);
				} else {
					adManager.sendConversion(schemeUrl);
				}
			} catch (Exception e) {
			}
		}
		
		// for Tapjoy
		String tapjoyAppId = this.activity.getConfig().getString("TAPJOY_APPID");
		String tapjoySecretKey = this.activity.getConfig().getString("TAPJOY_APP_SECRET_KEY");
		if (tapjoyAppId != null && tapjoySecretKey != null && tapjoyAppId.trim().length() > 0 && tapjoySecretKey.trim().length() > 0) {
			try {
				TapjoyConnect.requestTapjoyConnect(this.activity, tapjoyAppId, tapjoySecretKey);
			} catch (Exception e) {
			}
		}
		
		// for ADX
		String clientId = this.activity.getConfig().getString("ADX_CLIENT_ID");
		if (clientId != null && clientId.trim().length() > 0) {
			// ADX is told whether the user is logged in, meaning the lazily loaded auth code is
			// non-empty.
			boolean login = !this.activity.getAppBean().isLoggedOut();
			try {
				if (this.activity.getConfig().isDebug()) {
					AdxTracker.initialize(this.activity, login, AdxTracker.DEBUG_MODE);
				} else {
					AdxTracker.initialize(this.activity, login, 0);
				}
			} catch (Exception e) {
			}
			adxEnabled = true;
		}

		// for Adjust
		String adjustAppToken = this.activity.getConfig().getString("ADJUST_APP_TOKEN");
		if (adjustAppToken != null && adjustAppToken.trim().length() > 0) {
			// Verbose Adjust logging depends on an attached debugger, not on the config debug
			// flag.
			debugMode = android.os.Debug.isDebuggerConnected();
			try {
				// Environment 0 selects production with ASSERT logging; any other value selects
				// sandbox with ERROR logging. An attached debugger overrides either choice with
				// VERBOSE.
				final String environment = this.activity.getConfig().getEnvironment() == 0 ? AdjustConfig.ENVIRONMENT_PRODUCTION : AdjustConfig.ENVIRONMENT_SANDBOX;
				final LogLevel logLevel = debugMode ? LogLevel.VERBOSE : this.activity.getConfig().getEnvironment() == 0 ? LogLevel.ASSERT : LogLevel.ERROR;
				final AdjustConfig adjustConfig = new AdjustConfig(this.activity, adjustAppToken, environment);
				adjustConfig.setLogLevel(logLevel);
				Adjust.onCreate(adjustConfig);
			} catch (Exception e) {
			}
			adjustEnabled = true;
		}
	}
	
	public boolean isEnabled(){
		return initialized;
	}
	
	public void onCreate(Context context){
		
	}
	
	public void onStart(Context context){
		
	}
	
	public void onStop(Context context){
		
	}
	
	/**
	 * Starts an AppAdForce session only if init built adManager. It reads FACEBOOK_APPID on every
	 * call and activates Facebook when the value is non-blank, then resumes Adjust if enabled.
	 */
	public void onResume(Context context){
		// for AppAdForce
		if (adManager != null && context != null) {
			try {
				AnalyticsManager.sendStartSession(context);
			} catch (Exception e) {
			}
		}
		
		// for Facebook
		String fbAppId = this.activity.getConfig().getString("FACEBOOK_APPID");
		if (fbAppId != null && fbAppId.trim().length() > 0) {
			try {
				AppEventsLogger.activateApp(context, fbAppId);
			} catch (Exception e) {
			}
 		}

		// for adjust
		if (adjustEnabled) {
			Adjust.onResume();
		}
	}
	
	/**
	 * Pairs with onResume so that Adjust receives both ends of each foreground session.
	 */
	public void onPause(Context context){
		// for adjust
		if (adjustEnabled) {
			Adjust.onPause();
		}
	}
}
