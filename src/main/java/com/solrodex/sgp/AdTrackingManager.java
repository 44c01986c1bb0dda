/*
 * Sends attribution and analytics events to Adjust, Facebook App Events and Firebase Analytics,
 * and drives the Tapjoy offer wall for one SgpActivity. onCreate must run first: it stores the
 * activity, resolves the settings source and switches the Adjust and Firebase paths on from
 * configuration, and the send methods check these switches. The Adjust launch and tutorial-end
 * events are sent at most once each until trackLogout clears their flags. showAgeGate settles the
 * consent-age answer and then calls viewOfferWall, which connects Tapjoy when needed.
 * connectListener then creates the placement, and placementListener keeps it in offerWallPlacement
 * for the next viewOfferWall call.
 */
package com.solrodex.sgp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.solrodex.sgp.activity.SgpActivity;
import com.solrodex.sgp.activity.SgpMovieActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.sgp.common.ResourceHelper;
import com.solrodex.sgp.log.SgpLogger;
import com.solrodex.sgp.util.SgpNetworkUtils;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJSetUserIDListener;
import com.tapjoy.Tapjoy;
import com.tapjoy.TapjoyConnectFlag;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Currency;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Scanner;

public class AdTrackingManager
{
	private static final String TAG = AdTrackingManager.class.getSimpleName();
	/**
	 * Set only by onCreate; methods that read it need onCreate to have run first.
	 */
	private SgpActivity activity = null;

	// Adjust
	private boolean adjustEnabled = false;
	/**
	 * These flags guard sendAdjustLaunchEvent and sendAdjustTutorialEnd so each event goes out
	 * once per login; trackLogout resets both.
	 */
	private boolean adjustLaunchSent = false;
	private boolean adjustTutorialSent = false;

	// Facebook
	private AppEventsLogger facebookLogger = null;

	// Tapjoy
	private TJPlacement offerWallPlacement = null;

	/**
	 * Holds the last auth code passed to connectTapjoy or a purchase callback; viewOfferWall falls
	 * back to SgpApplication.getAuthCode() when it is null, such as after trackLogout.
	 */
	private String authCode;
	/**
	 * Source of string resources. It is filled lazily from activity.getCommonContext() when null,
	 * and replaced by the res argument of finishedPurchase and purchaseError.
	 */
	private ResourceHelper settings;

	// Firebase Crashlytics
	private boolean crashlyticsEnabled = false;

	/** 年齢確認の回答を保存するファイル（あれば回答済み） */
	private static File consentAgeFile(Context context) {
		// Uses the application context's files directory, so the same file is found whichever
		// activity is passed.
		return new File(context.getApplicationContext().getFilesDir(), "TapjoyBelowConsentAge");
	}

	/**
	 * Reads only the first token: "true" (any case) gives true, while any other token, an empty
	 * file or a missing file gives false.
	 */
	private boolean isBelowConsentAge() {
		try (Scanner scanner = new Scanner(consentAgeFile(activity))) {
			return scanner.hasNext() && Boolean.parseBoolean(scanner.next());
		} catch (FileNotFoundException e) {
			return false;
		}
	}

	/**
	 * Writes "true" or "false" over any earlier contents for isBelowConsentAge to parse later; a
	 * write failure is only logged.
	 */
	private void saveBelowConsentAge(Boolean value) {
		try {
			FileOutputStream outputStream = new FileOutputStream(consentAgeFile(activity));
			outputStream.write(value.toString().getBytes());
			outputStream.close();
		} catch (FileNotFoundException e) {
			SgpLogger.logException(e, TAG, e.toString());
			SgpLogger.logErrorTrace(TAG, e.getMessage());
		} catch (IOException e) {
			SgpLogger.logException(e, TAG, e.toString());
			SgpLogger.logErrorTrace(TAG, e.getMessage());
		}
	}

	/**
	 * Sends nothing unless onCreate found an Adjust app token and eventId is non-empty; auth_code
	 * is attached only when it is given.
	 */
	public void sendAdjustEvent(String eventId, String authCode) {

		SgpLogger.debug(TAG, "AdjustSendEvent = "+ eventId + " authCode " + authCode + " isAdjust " + adjustEnabled);

		if (adjustEnabled && !TextUtils.isEmpty(eventId)) {
			AdjustEvent event = new AdjustEvent(eventId);
			if(!TextUtils.isEmpty(authCode)) {
				event.addCallbackParameter("auth_code", authCode);
			}
			Adjust.trackEvent(event);
			SgpLogger.warn(TAG, "AdjustSendEvent send");
		}
	}

	public void sendAdjustLaunchEvent(String authCode) {

		SgpLogger.debug(TAG, "AdjustSendLaunchEvent isAdjust = " + adjustEnabled + " isAdjustLaunch = " + adjustLaunchSent + " authCode "+ authCode);

		// The token comes from ADJUST_LAUNCH. If it is empty, nothing is sent and the flag stays
		// false, so a later call can still send the event.
		if (adjustEnabled && !adjustLaunchSent) {
			String eventId = activity.getCommonContext().getStringResource("ADJUST_LAUNCH");

			if (!TextUtils.isEmpty(eventId)) {
				AdjustEvent event = new AdjustEvent(eventId);
				if(!TextUtils.isEmpty(authCode)) {
					event.addCallbackParameter("auth_code", authCode);
				}
				Adjust.trackEvent(event);
				adjustLaunchSent = true;

				SgpLogger.debug(TAG, "AdjustSendLaunchEvent send");
			}
		}
	}

	public void sendAdjustTutorialEnd(String authCode) {

		SgpLogger.debug(TAG, "ADJUST_TUTORIAL_CLEAR isAdjust "+ adjustEnabled + " isAdjustTutorialSend " + adjustTutorialSent);

		if (adjustEnabled && !adjustTutorialSent) {
			// Follows the same once-per-login pattern as the launch event, with the token taken
			// from ADJUST_TUTORIAL_CLEAR.
			String tutorialID = activity.getCommonContext().getStringResource("ADJUST_TUTORIAL_CLEAR");

			SgpLogger.debug(TAG, "tutorialID = "+ tutorialID+ " authCode "+ authCode);

			if (!TextUtils.isEmpty(tutorialID)) {
				AdjustEvent event = new AdjustEvent(tutorialID);
				event.addCallbackParameter("auth_code", authCode);
				Adjust.trackEvent(event);
				adjustTutorialSent = true;

				SgpLogger.warn(TAG, "AdjustSendTutorialEndEvent send");
			}
		}
	}

	/**
	 * Creates the Facebook logger lazily when FACEBOOK_APPID is set; a logger made earlier by
	 * onCreate is reused as it is.
	 */
	public void sendFacebookLevelAchieved(String levelNumber) {
		String fba_app_id = activity.getCommonContext().getStringResource("FACEBOOK_APPID");

		if (!TextUtils.isEmpty(fba_app_id)) {
			if (facebookLogger == null) {
				facebookLogger = AppEventsLogger.newLogger(activity);
			}
		}

		if (facebookLogger != null) {
			SgpLogger.info(TAG, "send EVENT_NAME_ACHIEVED_LEVEL eventValue = " +levelNumber);

			Bundle params = new Bundle();
			params.putString(AppEventsConstants.EVENT_PARAM_LEVEL, levelNumber);
			facebookLogger.logEvent(AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL, params);
		}
	}

	public void sendFacebookTutorialEnd() {
		SgpLogger.debug(TAG, "FacebookSendTutorialEndEvent");

		// Reads the ID through settings rather than activity.getCommonContext(), so it sees
		// whichever source finishedPurchase or purchaseError last stored.
		if (!TextUtils.isEmpty(settings.getStringResource("FACEBOOK_APPID"))) {
			if (facebookLogger == null) {
				facebookLogger = AppEventsLogger.newLogger(activity);
			}
		}
		if (facebookLogger != null) {
			facebookLogger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_TUTORIAL, 1);

			SgpLogger.debug(TAG, "AppEventsConstants.EVENT_NAME_COMPLETED_TUTORIAL");
		}
	}

	/**
	 * ログアウト: 次のユーザーの起動・チュートリアル完了イベントを送れるようにする
	 */
	public void trackLogout() {
		SgpLogger.debug(TAG, "trackLogout");
		// Clearing authCode makes the next viewOfferWall reload it from SgpApplication.
		authCode = null;
		adjustLaunchSent = false;
		adjustTutorialSent = false;
	}

	public void connectTapjoy(final Context context, final String sdkKey, String authCode) {
		SgpLogger.info(TAG, "connectTapjoy" + " tapjoyKey = " + sdkKey + " authCode = " + authCode);

		if (null == settings) {
			SgpLogger.info(TAG, "connectTapjoy null == mRes");
			settings = activity.getCommonContext();
		}

		// Stored before the checks so that viewOfferWall and the connect flags use it even when no
		// connection is attempted.
		this.authCode = authCode;

		// Without an SDK key or a network connection nothing happens; viewOfferWall calls this
		// again while Tapjoy stays disconnected.
		if (!TextUtils.isEmpty(sdkKey) && SgpNetworkUtils.isConnected(context)) {

			try {
				// The first connection passes flags; a later call made while already connected
				// only updates the user ID.
				if (!Tapjoy.isConnected()) {
					Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();

					connectFlags.put("TJC_OPTION_ALLOW_LEGACY_ID_FALLBACK", "true");

					// リリース以外ではログ出力とユーザーIDを接続時に設定する。
					if (!settings.isSvnoZero()) {
						connectFlags.put(TapjoyConnectFlag.ENABLE_LOGGING, "true");
						SgpLogger.info(TAG, "connectTapjoy ENABLE_LOGGING true *****");

						// USER_ID may be null here when no auth code was given; onConnectSuccess
						// sets the ID again from SgpApplication.
						connectFlags.put(TapjoyConnectFlag.USER_ID, this.authCode);
						SgpLogger.info(TAG, String.format("connectTapjoy USER_ID %s *****", this.authCode));
					}

					SgpLogger.info(TAG, "***** Tapjoy connect実行 *****");
					// Connecting is asynchronous; connectListener receives the result and prepares
					// the offer wall placement.
					Tapjoy.connect(context, sdkKey, connectFlags, connectListener);

				} else {
					SgpLogger.warn(TAG, "***** Tapjoy isConnected setUserId = " + authCode);
					Tapjoy.setUserID(authCode, new TJSetUserIDListener() {
						@Override
						public void onSetUserIDSuccess() {
							SgpLogger.info(TAG, "Tapjoy.onSetUserIDSuccess");
						}

						@Override
						public void onSetUserIDFailure(String error) {
							SgpLogger.warn(TAG, "Tapjoy.onSetUserIDFailure");
						}
					});
				}
			} catch (Exception e) {
			}
		}
	}

	public void onCreate(SgpActivity activity) {
		SgpLogger.info(TAG, "Create");

		// This comes first because settings and the app config are both read from this activity.
		this.activity = activity;
		Context appContext = activity.getApplicationContext();
		if (null == settings) {
			settings = this.activity.getCommonContext();
		}

		// isFabricMode() decides whether purchases and purchase errors are logged to Firebase
		// Analytics.
		crashlyticsEnabled = this.activity.getAppConfig().isFabricMode();

		String facebookAppId = settings.getStringResource("FACEBOOK_APPID");
		if (!TextUtils.isEmpty(facebookAppId)) {
			SgpLogger.debug(TAG, "create FACEBOOK_APPID facebookAppId "+ facebookAppId);

			// Built here with the application context, while the lazy paths in the send methods
			// use the activity instead.
			facebookLogger = AppEventsLogger.newLogger(appContext);
		}

		String adjustToken = settings.getStringResource("ADJUST_APP_TOKEN");
		if (!TextUtils.isEmpty(adjustToken)) {
			SgpLogger.debug(TAG, "isAdjust true ajustToken " + adjustToken);
			// Only the token's presence is checked; Adjust itself is not initialised here.
			adjustEnabled = true;
		}
	}

	public void finishedPurchase(ResourceHelper res, String authCode, String sku, int price) {
		SgpLogger.debug(TAG, "finishedPurchase "+" authCode " + authCode +" sku = " + sku +" price " + price);

		// Both null checks come first, so a missing auth code or SKU leaves the stored state
		// untouched and reports nothing.
		if (authCode == null || sku == null) {
			return;
		}

		this.authCode = authCode;
		this.settings = res;

		// Facebook
		if (null != facebookLogger) {
			try {
				// price is taken as yen: Facebook gets BigDecimal.valueOf(price) in Locale.JAPAN's
				// currency, so 480 becomes a 480 JPY purchase.
				facebookLogger.logPurchase(
						BigDecimal.valueOf(price),
						Currency.getInstance(Locale.JAPAN)
				);
			} catch (Exception e) {
			}
		}

		// Adjust
		if(adjustEnabled) {
			// Each tracker has its own try block, so a failure in one does not stop the others.
			try {
				String cctokenId = settings.getStringResource("ADJUST_CUSTOM_EVENT_TOKEN");
				// The token comes from ADJUST_CUSTOM_EVENT_TOKEN of the res just stored;
				// setRevenue turns a price of 480 into 480.0 JPY revenue.
				AdjustEvent event = new AdjustEvent(cctokenId);
				event.addCallbackParameter("auth_code", authCode);
				event.setRevenue(price, "JPY");
				Adjust.trackEvent(event);

				SgpLogger.debug(TAG, "finishedPurchase Adjust eventId = "+ cctokenId);
			} catch (Exception e) {
			}
		}

		// Firebase Crashlytics
		if(crashlyticsEnabled) {
			try {
				SgpLogger.warn(TAG, "Crashlytics logPurchase  " + sku + " price = " + price);

				// Firebase receives a standard purchase event holding one item (the SKU), with its
				// value set to price as a double.
				FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(activity);

				Bundle bundleItem = new Bundle();
				bundleItem.putString(FirebaseAnalytics.Param.ITEM_NAME, sku);

				Bundle bundleEvent = new Bundle();
				bundleEvent.putString(FirebaseAnalytics.Param.AFFILIATION, "Google Store");
				bundleEvent.putString(FirebaseAnalytics.Param.CURRENCY, Currency.getInstance("JPY").toString());
				bundleEvent.putParcelableArray(FirebaseAnalytics.Param.ITEMS, new Bundle[] {bundleItem});
				bundleEvent.putDouble(FirebaseAnalytics.Param.VALUE, price);

				firebaseAnalytics.logEvent(FirebaseAnalytics.Event.PURCHASE, bundleEvent);
			} catch (Exception e) {
			}
		}
	}

	public void onNewUser(SgpWebviewActivity activity, String authCode) {
		// Passes the activity's own resource helper; the toast appears only when logging is
		// enabled.
		sendEventNewUser(activity.getCommonContext(), authCode);

		if (SgpLogger.isLogEnabled()) {
			Toast.makeText(activity, "LTV Call NewUser", Toast.LENGTH_LONG).show();
		}
	}

	public void onInstalled(Activity showInTopActivity, Intent CallActivityIntent) {
		SgpLogger.debug(TAG, "installed "+ showInTopActivity.getLocalClassName());

		SgpApplication app = SgpApplication.getInstance(showInTopActivity);
		Intent intent = null;
		String url = ResourceConfig.getInstance(showInTopActivity).getString("OPENING_MOVIE");
		// The opening movie is shown only when the app allows it and OPENING_MOVIE holds a URL;
		// otherwise the web view starts directly.
		if (app.shouldShowMovie() && !TextUtils.isEmpty(url)) {
			// 動画表示アクティビティを起動
			intent = new Intent(showInTopActivity.getApplication(), SgpMovieActivity.class);
		} else {
			// WebViewアクティビティを起動
			intent = new Intent(showInTopActivity.getApplication(), SgpWebviewActivity.class);
		}
		// CLEAR_TOP removes any activities above an existing instance of the target in its task.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
		showInTopActivity.startActivity(intent);
	}

	/**
	 * Uses the same guards and Firebase bundle as finishedPurchase, but logs under the custom name
	 * purchase_error and sends to no other tracker.
	 */
	public void purchaseError(ResourceHelper res, String authCode, String sku, int price) {
		SgpLogger.debug(TAG, "purchaseError authCode " + authCode +" sku = " + sku +" price " + price);

		if (authCode == null || sku == null) {
			return;
		}

		this.authCode = authCode;
		this.settings = res;

		// Firebase Crashlytics
		if(crashlyticsEnabled) {
			try {
				SgpLogger.warn(TAG, "Crashlytics logPurchase  " + sku + " price = " + price);

				FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(activity);

				Bundle bundleItem = new Bundle();
				bundleItem.putString(FirebaseAnalytics.Param.ITEM_NAME, sku);

				Bundle bundleEvent = new Bundle();
				bundleEvent.putString(FirebaseAnalytics.Param.AFFILIATION, "Google Store");
				bundleEvent.putString(FirebaseAnalytics.Param.CURRENCY, Currency.getInstance("JPY").toString());
				bundleEvent.putParcelableArray(FirebaseAnalytics.Param.ITEMS, new Bundle[] {bundleItem});
				bundleEvent.putDouble(FirebaseAnalytics.Param.VALUE, price);

				firebaseAnalytics.logEvent("purchase_error", bundleEvent);
			} catch (Exception e) {
			}
		}
	}

	public void sendEventNewUser(ResourceHelper res, String authCode) {

		SgpLogger.debug(TAG, "sendEventNewUser authCode " + authCode);

		// Facebook
		if (null != facebookLogger) {
			try {
				facebookLogger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION);

				SgpLogger.debug(TAG, "sendEventNewUser EVENT_NAME_COMPLETED_REGISTRATION");
			} catch (Exception e) {
				SgpLogger.error(TAG, e.getMessage());
			}
		}

		// Adjust
		if(adjustEnabled) {
			try {
				// Reads the token from the res argument, not from settings; auth_code is attached
				// only when non-empty.
				String newUserId = res.getStringResource("ADJUST_NEWUSER_EVENT_TOKEN");
				AdjustEvent event = new AdjustEvent(newUserId);
				if(!TextUtils.isEmpty(authCode)) {
					event.addCallbackParameter("auth_code", authCode);
				}
				Adjust.trackEvent(event);

				SgpLogger.debug(TAG, "sendEventNewUser Adjust");
			} catch (Exception e) {
				SgpLogger.error(TAG, e.getMessage());
			}
		}
	}

	public void onStart(Activity activity) {
		SgpLogger.debug(TAG, "start");

		// Reads TAPJOY_SDK_KEY from the app config, whereas viewOfferWall reads it through
		// settings.
		String tjSdkKey = this.activity.getAppConfig().getString("TAPJOY_SDK_KEY");

		if (TextUtils.isEmpty(tjSdkKey)) {
			return;
		}
	}

	public void onStop(Activity activity) {
		SgpLogger.debug(TAG, "stop");

		String tjSdkKey = this.activity.getAppConfig().getString("TAPJOY_SDK_KEY");

		if (TextUtils.isEmpty(tjSdkKey)) {
			return;
		}
	}

	public void showAgeGate(Activity activity) {
		// The file's existence records that the question was answered. Without the file a dialog
		// asks; with it, the stored answer is applied again.
		if (!consentAgeFile(activity).exists()) {
			StringBuilder content = new StringBuilder();
			content
					.append("Some ads are age-restricted, for the purpose of showing age-appropriate ads; are you considered an adult in your country or region?").append("<p>")
					.append("<small>We receive and collect information about your device and the campaign content you access through our services, and we use this information to reward you for campaign engagement.</small>")
					.append("</p>");
			TextView textView = new TextView(activity);
			textView.setText(Html.fromHtml(content.toString()));

			AlertDialog.Builder alert = new AlertDialog.Builder(activity);
			alert.setTitle("Age-Restricted Ads");
			alert.setView(textView);
			alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// "Yes" means adult, so below-consent-age is false; the answer is saved before
					// Tapjoy is told and the wall is opened.
					saveBelowConsentAge(false);
					Tapjoy.getPrivacyPolicy().setBelowConsentAge(false);
					viewOfferWall();
				}
			});
			alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// "No" is saved and applied as below consent age.
					saveBelowConsentAge(true);
					Tapjoy.getPrivacyPolicy().setBelowConsentAge(true);
					viewOfferWall();
				}
			});
			// If the dialog is dismissed without a button, nothing is saved and the wall is not
			// opened, so the question returns next time.
			alert.show();
		} else {
			Tapjoy.getPrivacyPolicy().setBelowConsentAge(isBelowConsentAge());
			viewOfferWall();
		}

	}

	public void viewOfferWall() {

		if (settings == null) {
			settings = activity.getCommonContext();
		}

		String tjSdkKey = settings.getStringResource("TAPJOY_SDK_KEY");

		SgpLogger.info(TAG, "viewOfferWall tjSdkKey " + tjSdkKey);

		if (TextUtils.isEmpty(tjSdkKey)) {
			return;
		}

		// When Tapjoy is not connected, this call only starts a connection. onConnectSuccess only
		// requests content, so a later call is needed to show the wall.
		if (!Tapjoy.isConnected()) {

			if (authCode == null) {
				SgpApplication app = (SgpApplication)activity.getApplication();
				authCode = app.getAuthCode();
				SgpLogger.error(TAG, "Tapjoy resumeConnectListener onConnectSuccess mAuthCode " + authCode);
			}

			connectTapjoy(activity.getApplicationContext(), tjSdkKey, authCode);
			SgpLogger.debug(TAG, "viewOfferWall to connectTapjoy");

		} else {
			if (offerWallPlacement != null) {

				// Content is shown only when it is both available and ready; otherwise it is
				// requested again, and showing waits for the next call.
				if (offerWallPlacement.isContentAvailable()) {
					SgpLogger.info(TAG, "isContentAvailable");
					if (offerWallPlacement.isContentReady()) {
						SgpLogger.info(TAG, "isContentReady to showContent");
						offerWallPlacement.showContent();
					} else {
						SgpLogger.debug(TAG, "not isContentAvailable to requestContent");
						offerWallPlacement.requestContent();
					}
				} else {
					SgpLogger.info(TAG, "not isContentAvailable to requestContent");
					offerWallPlacement.requestContent();
				}
			} else {
				// Connected but with no placement yet: one is created and requested, and showing
				// waits for a later call.
				offerWallPlacement = Tapjoy.getPlacement("offerwall", placementListener);
				offerWallPlacement.requestContent();
				SgpLogger.debug(TAG, "viewOfferWall requestContent");
			}
		}
	}

	private TJConnectListener connectListener = new TJConnectListener() {
		@Override
		public void onConnectSuccess() {
			if (null == settings) {
				settings = activity.getCommonContext();
			}

			// Debug output follows the same isSvnoZero() test that chose the connect flags.
			Tapjoy.setDebugEnabled(!settings.isSvnoZero());

			// User ID を設定する。
			String userId = ((SgpApplication)activity.getApplication()).getAuthCode();
			SgpLogger.debug(TAG, "Tapjoy onConnectSuccess setUserID = " + userId + " isRelease " + settings.isSvnoZero());
			Tapjoy.setUserID(userId, new TJSetUserIDListener() {
				@Override
				public void onSetUserIDSuccess() {
					SgpLogger.info(TAG, "Tapjoy.onSetUserIDSuccess");
				}

				@Override
				public void onSetUserIDFailure(String error) {
					SgpLogger.warn(TAG, "Tapjoy.onSetUserIDFailure");
				}
			});

			// Tapjoy is bound to the stored activity and opted out of the advertising ID before
			// the placement is requested.
			Tapjoy.setActivity(activity);
			Tapjoy.optOutAdvertisingID(activity, true);

			try {
				offerWallPlacement = Tapjoy.getPlacement("offerwall", placementListener);
				offerWallPlacement.requestContent();
				SgpLogger.info(TAG, "Tapjoy to requestContent");
			} catch (Exception e) {
				SgpLogger.error(TAG, e.getMessage());
			}
		}

		@Override
		public void onConnectFailure() {
			SgpLogger.error(TAG, "Tapjoy connect failed!");
		}
	};

	private TJPlacementListener placementListener = new TJPlacementListener() {

		@Override
		public void onContentReady(TJPlacement tjplacement) {

			// Keeps the placement that became ready, replacing whichever one viewOfferWall held.
			offerWallPlacement = tjplacement;

			SgpLogger.info(TAG, "onContentReady tjplacement.getName(): " + tjplacement.getName());
		}

		@Override
		public void onContentShow(TJPlacement tjPlacemnet) {
			SgpLogger.info(TAG, "onContentShow");

			// Requests the next content as soon as one is shown, so a later viewOfferWall can find
			// it ready.
			offerWallPlacement.requestContent();

			SgpLogger.info(TAG, "to requestContent");
		}

		@Override
		public void onContentDismiss(TJPlacement tjPlacemnet) {

			SgpLogger.info(TAG, "onContentDismiss = " + tjPlacemnet.getName());

			// isTapjoyShow is cleared only when the stored activity is an SgpWebviewActivity.
			if (activity instanceof SgpWebviewActivity) {

				((SgpWebviewActivity)activity).isTapjoyShow = false;

				SgpLogger.info(TAG, "onContentDismiss isTapjoyShow false");
			}
		}

		@Override
		public void onPurchaseRequest(TJPlacement tjPlacemnet, TJActionRequest action, String productId) {
			SgpLogger.debug(TAG, "Tapjoy onPurchaseRequest");
		}

		@Override
		public void onRewardRequest(TJPlacement tjPlacemnet, TJActionRequest action, String productId, int quantity) {
			SgpLogger.info(TAG, "onRewardRequest");
		}
		@Override
		public void onClick(TJPlacement tjPlacemnet) {
			SgpLogger.info(TAG, "onClick tjplacement.getName(): " + tjPlacemnet.getName());
		}

		@Override
		public void onRequestSuccess(TJPlacement tjPlacemnet) {
			SgpLogger.info(TAG, "onRequestSuccess");
		}

		@Override
		public void onRequestFailure(TJPlacement tjPlacemnet, TJError error) {
			// The failure is only logged; viewOfferWall requests content again on its next call.
			SgpLogger.info(TAG, "onRequestFailure error: " + error.message);

		}
	};
}
