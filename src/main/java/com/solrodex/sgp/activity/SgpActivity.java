/*
 * Base screen for the app's activities: in onCreate it sets up the window (fullscreen, title mode,
 * background), registers itself with the shared SgpApplication and makes sure a Tapjoy manager
 * exists. It then handles what every screen shares: back-key handling, the options menu with its
 * version, exit, history, push-test, ad and user-deletion actions, screen-on flags, and lazily
 * built helpers such as resources, URL builder and version text. Facebook interstitial ads are
 * loaded and shown one at a time, and their outcome is reported to SgpWebviewActivity through
 * notifyWebAudience. Subclasses are told apart with instanceof checks that decide title,
 * background and menu behaviour.
 */
package com.solrodex.sgp.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.solrodex.sgp.DeviceUser;
import com.solrodex.sgp.DeviceUserClient;
import com.solrodex.sgp.LayoutIds;
import com.solrodex.sgp.ResourceConfig;
import com.solrodex.sgp.ResourceIds;
import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.SgpStrings;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.ViewIds;
import com.solrodex.sgp.common.ResourceHelper;
import com.solrodex.sgp.common.UrlBuilder;
import com.solrodex.sgp.dialog.DialogHelper;
import com.solrodex.sgp.fcm.SgpNotificationUtil;
import com.solrodex.sgp.log.SgpLogger;
import com.solrodex.sgp.util.SgpVersionUtil;

import java.util.Locale;

// 各種ポップアップメニューを提供
public abstract class SgpActivity extends Activity implements GestureDetector.OnGestureListener {

	// TAG
	private static final String TAG = SgpActivity.class.getSimpleName();
	/**
	 * Request codes passed to startActivityForResult; requestCodeHistory is the same value
	 * startHistory also puts in the "requestCode" extra.
	 */
	public final int requestCodeBilling = 1;
	public final int requestCodeOauthCheck = 2;
	public final int requestCodeOauthChange = 3;
	public final int requestCodeOauthLink = 4;
	public final int requestCodeHistory = 5;

	// Activity
	protected SgpActivity activity = null;
	// SGPアプリケーション
	protected SgpApplication sgpApplication = null;
	// applicationconfig
	protected ResourceConfig appConfig = null;

	/**
	 * Fed by onTouchEvent; every gesture callback below returns false, so touches are never
	 * consumed and always fall through to the base handler.
	 */
	protected GestureDetector gestureDetector = null;

	// FB共通
	protected InterstitialAd interstitialAd;
	/**
	 * Set from the second element of the array given to showFbAudience, or to the literal string
	 * "null" when there is only one element.
	 */
	public String audienceTag;
	// tapjoyキー共通
	public String tapjoyKey = null;
	// packageName共通
	public String packageName = null;

	/**
	 * Filled lazily by getCommonContext, which getTapjoyKey and getCommonHelper both go through.
	 */
	public ResourceHelper commonContext;				// リソース
	protected UrlBuilder commonHelper;
	/**
	 * versionUtil, versionText and deviceType are built on first request and cached for the life
	 * of the activity.
	 */
	private SgpVersionUtil versionUtil;
	private String versionText = null;
	private String deviceType = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs before a subclass can set its content, which requestWindowFeature inside
		// initActivity requires.
		initActivity();
	}
	
	// ログ有効時のみエミュレータを判定する
	private boolean isEmulator() {
		// Detection is skipped when logging is off, so getDeviceType can only return "1" in
		// log-enabled builds.
		if(SgpLogger.isLogEnabled()){
			// Matches a product name that starts with "vbox"; "sdk" and "google_sdk" must match
			// exactly.
			if(Build.PRODUCT.indexOf("vbox") == 0){
				return true;
			} else if(Build.PRODUCT.equals("sdk") || Build.PRODUCT.equals("google_sdk")){
				return true;
			}
		}
		return false;
	}

	/**
	 * Order matters: the application instance and config are fetched before the background step
	 * reads colours from appConfig, and window features are requested before anything adds
	 * content.
	 */
	private void initActivity() {

		// packageNameを保持
		packageName = this.getApplicationContext().getPackageName();

		// CustomTitle非表示判定
		boolean isHideTitle = (this instanceof SgpOauthActivity || this instanceof SgpHistoryActivity)? false : true;

		// Only SgpOauthActivity and SgpHistoryActivity keep a title bar, as a custom title; every
		// other subclass gets FEATURE_NO_TITLE.
		SgpLogger.debug(TAG, "initActivity isHideTitle " + isHideTitle);

		// Created once per instance; the activity is both the context and the listener.
		if (gestureDetector == null) {
			gestureDetector = new GestureDetector(this, this);
		}
		//SGPアプリケーション
		activity = this;
		sgpApplication = SgpApplication.getInstance(this);
		appConfig = sgpApplication.getResourceConfig();
		// Registers this screen as the application's current activity each time one is created, so
		// the most recently created screen wins.
		sgpApplication.setCurrentActivity(this);

		// Tapjoy管理が未生成なら生成
		if (sgpApplication.getAdTrackingManager() == null ) {
			// The Tapjoy manager lives in the application, so it is created only by the first
			// activity that finds it missing and shared afterwards.
			sgpApplication.initAdTrackingManager(this);
		}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);		//全画面表示
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		/*
		 * タイトル表示
		 */
		if (isHideTitle) {
			// タイトル非表示
			requestWindowFeature(Window.FEATURE_NO_TITLE);

		} else {
			// カスタムタイトル
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		}

		View viewRoot = getWindow().getDecorView();
		// 背景色を設定
		String color = appConfig.getBackgroundColor();

		// An empty or null configured colour falls back to black; a non-empty value goes through
		// Color.parseColor, which throws IllegalArgumentException on a malformed string.
		if (!TextUtils.isEmpty(color)) {
			viewRoot.setBackgroundColor(Color.parseColor(color));
		} else {
			viewRoot.setBackgroundColor(Color.BLACK);
		}

		// Webview and movie screens keep the plain colour; all others may get the configured
		// drawable drawn over it.
		if (this instanceof SgpWebviewActivity || this instanceof SgpMovieActivity) {
		} else {
			SgpLogger.debug(TAG, "Webview、Movie以外の場合に、背景画像を設定");
			String backgroundDrawable = appConfig.getBackgroundDrawable();
			if (TextUtils.isEmpty(backgroundDrawable)) {
			}
			else {
			// If the drawable cannot be loaded (null), the colour set above stays as the
			// background.
			Drawable drawable = appConfig.loadDrawable(backgroundDrawable);
			if (null != drawable) {
				viewRoot.setBackgroundDrawable(drawable);
			}
			}		}
	}

	// カスタムタイトルバーを設定する
	protected void setupCustomTitle() {
		// Needs FEATURE_CUSTOM_TITLE to have been requested in initActivity, so it is only
		// meaningful for the OAuth and history screens.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, LayoutIds.titleBar);
		// ツールバーのアイコン設定
		ImageView btnIcon = (ImageView) findViewById(ViewIds.titleIcon);
		btnIcon.setImageResource(appConfig.getIcon());

		TextView titleTextView = (TextView) findViewById(ViewIds.titleText);
		titleTextView.setText(appConfig.getAppName());
		String color = appConfig.getTitleBarColor();
		// A null title colour leaves the layout's default text colour in place.
		if(null != color ){
			titleTextView.setTextColor(Color.parseColor(color));
		}
	}

	public void onAudienceEvent(String message) {
		SgpLogger.isLogEnabled();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (interstitialAd != null) {
			interstitialAd.destroy();
			interstitialAd = null;
		}
	}

	@Override
	public void onPause() {
		// Clears the keep-screen-on flag whenever the screen leaves the foreground, so lockWake
		// must be called again after resuming.
		releaseWake();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		//tapjoy終了通知
		if( sgpApplication.getAdTrackingManager() != null ){
			sgpApplication.getAdTrackingManager().onStop(this);
		}
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();

		//tapjoy起動通知
		if( sgpApplication.getAdTrackingManager() != null ){
			sgpApplication.getAdTrackingManager().onStart(this);
		}
	}

	/**
	 * Only a web view screen can forward the result; any other subclass just logs an error and the
	 * ad outcome is dropped.
	 */
	public void notifyWebAudience(String placementId, boolean isAdShow){
		if (this instanceof SgpWebviewActivity) {
			((SgpWebviewActivity)this).sendWebAudienceCallback(placementId, isAdShow);
		} else {
			SgpLogger.error(TAG,"webAudienceCallBack not SgpWebViewActivity");
		}
	}

	/**
	 * Tapjoyサービスに接続.
	 * @param tapjoyKey
	 * @param authId
	 */
	public void connectTapjoy(String tapjoyKey, String authId) {

		SgpLogger.info(TAG, "TapjoyConnect authCode = " + authId);


		if( sgpApplication.getAdTrackingManager() != null ){
			sgpApplication.getAdTrackingManager().connectTapjoy(this.getBaseContext(),tapjoyKey, authId);
			SgpLogger.debug(TAG, "connectTapjoy" );
		}

	}

	/**
	 * A launching intent carrying a positive "requestCode" extra means this screen was opened to
	 * return a result: e.g. requestCode 5 gives RESULT_OK and finish. A missing extra reads as 0
	 * and leads to the exit confirmation instead.
	 */
	protected void handleBackPress() {
		boolean isBack = false;
		// インテントより、呼出し元画面の識別子を取得
		Intent backIntent = getIntent();
		if(null != backIntent){
			SgpLogger.debug(TAG, "backCallerActivity intent " + backIntent.toString());
			int resultCode = backIntent.getIntExtra("requestCode", 0);
			if( 0 < resultCode){
				isBack = true;
				setResult(RESULT_OK, null);
				finish();
			}
		}
		if(!isBack){
			confirmExit();
		}
	}

	protected void clearImageView(ImageView imageView) {
		if(imageView != null){
			imageView.setImageBitmap(null);
			imageView.setImageDrawable(null);
			imageView.setOnClickListener(null);
		}
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// Back key-down and repeat events are swallowed, and only the key-up triggers
			// handleBackPress, so one press runs it exactly once.
			if(event.getAction() != KeyEvent.ACTION_UP) {
				return true;
			}
			handleBackPress();
			return true;
		}
		return super.dispatchKeyEvent(event);
		}
	/**
	 * 個人情報削除
	 */
	protected void confirmDelete() {
		// Two-step flow: the first dialog confirms; on Yes the server-side device user is deleted;
		// on success a second Yes/No dialog decides whether local files are also removed, and the
		// app exits either way. On a server error an OK dialog is shown, then the app exits.
		DialogHelper.ButtonCallback back = new DialogHelper.ButtonCallback() {
			public void onClick(int which) {
				// Yes
				if (which == DialogInterface.BUTTON_POSITIVE) {
					try {
						// Only the current user id is filled; the remaining fields are empty
						// strings and 0.
						DeviceUser deviceUser = new DeviceUser(sgpApplication.getAndroidId(), "", "", "", "", "", 0);
						DeviceUserClient deviceUserClient = new DeviceUserClient(SgpActivity.this.activity);
						DeviceUserClient.DeviceUserCallback callBack = new DeviceUserClient.DeviceUserCallback() {

							@Override
							public void onSuccess(DeviceUser result) {
								SgpLogger.debug(TAG,"deviceuser/delete onFinish = " + result.toString());

								final String[] array = {"Yes","No"};
								DialogHelper.showCustomDialog(activity,
										new DialogHelper.ButtonCallback(){

											@Override
											public void onClick(int which) {
												if (which == DialogInterface.BUTTON_POSITIVE) {
													try {
														// ファイル削除
														SgpUtility.deleteFile(activity, null, true);
														SgpUtility.deleteFile(activity, null, false);
													} catch (Exception e) {
														e.printStackTrace();
													}
												}
												exitApp();
											}
							}, "PF\u4e0a\u3067\u5f53\u8a72\u7aef\u672b\u306e\u30e6\u30fc\u30b6\u30fc\u60c5\u5831\u3092\u524a\u9664\u3057\u307e\u3057\u305f\u3002\n\u5f15\u304d\u7d9a\u304d\u7aef\u672b\u4e0a\u306e\u5171\u901a\u9818\u57df\u30d5\u30a1\u30a4\u30eb\u53ca\u3073\u30a2\u30d7\u30ea\u4fdd\u5b58\u5024\u3092\u524a\u9664\u3057\u307e\u3059\u304b\uff1f" ,null, array);
							}

							@Override
							public void onError(int errorStatus) {
								SgpLogger.debug(TAG,"deviceuser/delete onError = " + errorStatus);
								DialogHelper.ButtonCallback back = new DialogHelper.ButtonCallback() {
									public void onClick(int which) {
										exitApp();
									};
								};
								DialogHelper.showOkDialog(activity, back, getString(SgpStrings.deleteUserError));
							};
						};
						deviceUserClient.deleteDeviceUser(callBack, deviceUser);

					}catch (Exception e) {
						// Failures while starting the request show a dialog only in debug mode;
						// otherwise they are ignored and the app keeps running.
						if(appConfig.isDebugMode())
							showErrorDialog("SgpBaseActivity->confirmDelete: error :" + e.getMessage());

					}
				}
			}
		};
		String title = activity.getString(SgpStrings.confirmDeleteMessage);
		DialogHelper.showConfirm(this, back, title);
	}

	protected void confirmExit() {
		DialogHelper.ButtonCallback back = new DialogHelper.ButtonCallback() {
			public void onClick(int which) {
				// Yes
				if (which == DialogInterface.BUTTON_POSITIVE) {
					exitApp();
				}
			}
		};
		String title = getString(SgpStrings.confirmExitMessage);
		DialogHelper.showConfirm(this, back, title);
	}

	/*
	 * アプリを終了する
	 */
	protected void exitApp() {
		// Kills the process right after sending the task to the back, so no further lifecycle
		// callbacks such as onPause or onStop are delivered; the screen-on flag is cleared first
		// for that reason.
		this.releaseWake();
		SgpLogger.debug(TAG,"exitApp Process.myPid " + android.os.Process.myPid());
		moveTaskToBack(true);
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	public SgpApplication getSgpApplication() {
		return sgpApplication;
	}

	public ResourceConfig getAppConfig() {
		return appConfig;
	}
	/**
	 * SGPアプリケーションが有効かを返す
	 */
	public boolean isSgpActive(){
		// Returns false before initActivity has set sgpApplication.
		boolean rc = false;
		if(sgpApplication != null){
			rc = sgpApplication.isActive(); 
		}
		return rc;
	}

	/**
	 * 共通リソースを返す
	 * @return ResourceHelper
	 */
	public ResourceHelper getCommonContext() {
		// Falls back to getApplication() when called before initActivity has assigned
		// sgpApplication.
		if (commonContext == null) {
			if (sgpApplication == null){
				sgpApplication = (SgpApplication)getApplication();
			}
			commonContext = sgpApplication.getCommonContext();
		}
		return commonContext;
	}

	public String getTapjoyKey() {
		// An empty or null key is reloaded from the "TAPJOY_SDK_KEY" string resource and cached.
		if (TextUtils.isEmpty(tapjoyKey))
			tapjoyKey = getCommonContext().getStringResource("TAPJOY_SDK_KEY");
		return tapjoyKey;
	}
	
	public UrlBuilder getCommonHelper() {
		if (commonHelper == null) {
			commonHelper = new UrlBuilder(getCommonContext());
		}
		return commonHelper;
	}
	/**
	 * ビルド番号付きのバージョン情報を返す
	 * @return version情報
	 */
	public String getVersionText() {
		if (versionText == null) {
			// Combines the user agent with the build number from SgpVersionUtil, computed once.
			versionText = SgpUtility.getUserAgentWithBuild(this, getVersionUtil().getBuild());
		}
		return versionText;
	}

	protected SgpVersionUtil getVersionUtil(){
		if( versionUtil == null ){
			versionUtil = new SgpVersionUtil(this);
		}
		return versionUtil;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Billing, history and OAuth screens return true without inflating, so their menu shows no
		// items.
		if (this instanceof SgpBillingActivity) return true;
		if (this instanceof SgpHistoryActivity) return true;
		if (this instanceof SgpOauthActivity) return true;

		getMenuInflater().inflate(ResourceIds.menuId, menu);
		boolean isDebugMode = appConfig.isDebugMode();
		if(isDebugMode){
			// The debug-only item gets id 1, which matches no ViewIds branch in
			// onOptionsItemSelected and therefore lands in confirmDelete.
			MenuItem resetUserItem = menu.add(0, 1, 0, getString(SgpStrings.resetUser));
			resetUserItem.setIcon(android.R.drawable.ic_menu_delete);
		}

		if (this instanceof SgpWebviewActivity){
			// The history entry is shown only on web view screens in debug mode; push and ad
			// entries are shown on any screen in debug mode.
			MenuItem historyItem = menu.findItem(ViewIds.menuHistory);
			if(historyItem != null){
				historyItem.setVisible(isDebugMode);
			}
		}

		MenuItem popUpItem = menu.findItem(ViewIds.menuPush);
		if(popUpItem != null){
			popUpItem.setVisible(isDebugMode);
		}

				
		MenuItem audienceItem = menu.findItem(ViewIds.menuAudience);
		if(audienceItem != null){
			audienceItem.setVisible(isDebugMode);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Every id not matched below, including the debug reset item, falls through to the
		// deletion confirmation.
		if(item.getItemId() == ViewIds.menuVersion){
			showVersionDialog();
			return true;
		} else if (item.getItemId() == ViewIds.menuExit) {
			// アプリ終了確認ダイアログ
			confirmExit();
			return true;

		} else if (item.getItemId() == ViewIds.menuHistory){ 
			startHistory();
			return true;

		}else if (item.getItemId() == ViewIds.menuAudience){
			// FB広告の表示
			AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH");
			String[] placement = {"YOUR_PLACEMENT_ID","debug"};
			// Ads are requested only from a web view screen, since only that subclass can receive
			// the result callback.
			if (this instanceof SgpWebviewActivity) {
				showFbAudience(placement);
			}
			return true;

		}else if (item.getItemId() == ViewIds.menuPush){
			sendTestPush();
			return true;

		} else {
			// 個人情報削除
			confirmDelete();
				return true;
		}
	}

	/**
	 * プッシュ通知用.
	 */
	private void sendTestPush() {
		SgpLogger.debug(TAG, "menuPushAction");

		// Posts a local notification with a fixed test text through the app's notification helper.
		SgpNotificationUtil.generateNotification(this.getApplicationContext(),
				"★test_push_message★",null);
	}

	@SuppressLint("InflateParams")
	private void showVersionDialog() {
		SgpLogger.debug(TAG, "viewVersion");
		//バージョン情報表示文言作成
		try {
			String title = appConfig.getAppName();
			View contentView = LayoutInflater.from(this).inflate(LayoutIds.versionDialog, null);
			final SgpVersionUtil sgpVersionUtil = getVersionUtil();
			int build = sgpVersionUtil.getBuild();

			//アプリバージョン表示
			String appVersion = "Version " + sgpVersionUtil.getVersion();
			// The build suffix is added only for a positive build: version "1.2.0" with build 34
			// gives "Version 1.2.0  (build 34)", while build 0 gives just "Version 1.2.0".
			if( 0 < build ){
				appVersion += String.format(Locale.US, "  (build %d)", build);
			}
			TextView appVersionTxt = (TextView) contentView.findViewById(ViewIds.appVersionText);
			appVersionTxt.setText(appVersion);

			//ユーザーID表示
			final String subInfo = DeviceUser.getSubInfo();
			// When the sub info is empty, its label and row are hidden; the copy button still
			// copies that empty value.
			if (!TextUtils.isEmpty(subInfo)) {
			TextView userId = (TextView) contentView.findViewById(ViewIds.userIdText);
			userId.setText(subInfo);
			} else {
				((TextView) contentView.findViewById(ViewIds.userIdLabel)).setVisibility(View.GONE);
				View userId = contentView.findViewById(ViewIds.userIdRow);
				userId.setVisibility(View.GONE);
			}
			String detailInfo = DeviceUser.getDetailInfo();
			TextView userDetailId = (TextView) contentView.findViewById(ViewIds.detailInfoText);
			// The detail label and text are hidden together when there is no detail info.
			if(!TextUtils.isEmpty(detailInfo)){
				userDetailId.setText(detailInfo);
			} else {
				View userDetail = contentView.findViewById(ViewIds.detailInfoLabel);
				userDetail.setVisibility(View.GONE);
				userDetailId.setVisibility(View.GONE);
			}

			
			// コピー
			Button copyButton = (Button) contentView.findViewById(ViewIds.copyButton);
			copyButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// Copies the sub info as plain text, using the same string as the clip label,
					// then confirms with an info dialog.
					ClipboardManager clipboardManager = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clipData = new ClipData(
							new ClipDescription(subInfo, new String[] {ClipDescription.MIMETYPE_TEXT_PLAIN}),
							new ClipData.Item(subInfo));
					clipboardManager.setPrimaryClip(clipData);
					DialogHelper.showInfoDialog(activity, getString(SgpStrings.copiedMessage));
				}
			});

			String okButtonText = getString(android.R.string.ok);
			//バージョン情報表示
			DialogHelper.showDialog(this, null, null, title, new String[]{okButtonText} , contentView , false);
		}catch(Exception e){
			// Any failure while building the dialog is logged and no dialog appears.
			SgpLogger.error(TAG , e.getMessage());

		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector never reports a handled gesture here, so events always reach
		// super.onTouchEvent.
		if (gestureDetector != null
				&& gestureDetector.onTouchEvent(event)) {
			// Gestureイベント実行
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public void openOptionsMenu() {
		// The menu is opened once as normal; on screens whose size class exceeds LARGE it is
		// opened again with the configuration briefly reporting LARGE, then restored.
		super.openOptionsMenu();
		Configuration config = getResources().getConfiguration();
		int originalScreenLayout = config.screenLayout;
		// Keeps only the size bits: an XLARGE screen (4) is above LARGE (3) and goes through the
		// temporary override.
		int screenLayout = originalScreenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		if (screenLayout > Configuration.SCREENLAYOUT_SIZE_LARGE) {
			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
			super.openOptionsMenu();
			config.screenLayout = originalScreenLayout;
		} else {
			super.openOptionsMenu();
		}
	}

	// 端末種別を返す
	public String getDeviceType(){
		if( deviceType == null ){
			// The result is "1" for a detected emulator, "9" when SgpUtility.isNt reports true,
			// otherwise "0"; the emulator check wins when both apply.
			int device = 0;
			if(isEmulator()){
				device = 1;
			} else if (SgpUtility.isNt(this.getApplicationContext())) {
				device = 9;
			}
			deviceType = String.valueOf(device);
		}
		return deviceType;
	}

	/**
	 * 画面スリープをOFFにする
	 */
	public void lockWake() {
		SgpLogger.info(TAG, "lockWake");
		// Keeps the display on while this window is visible, until releaseWake or onPause clears
		// the flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	/**
	 * 画面スリープをONにする
	 */
	public void releaseWake() {
		SgpLogger.info(TAG, "releaseWake");
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	/**
	 * Facebookのインタースティシャル広告を読み込んで表示する
	 * @param placement 配置ID、タグ
	 */
	public void showFbAudience(String[] placement){
		// Expects at least one element: element 0 is the placement id, and the optional element 1
		// becomes audienceTag.
		SgpLogger.error(TAG, "showFBAudience");

		String placementId = null;
		if(placement.length > 1){
			placementId = placement[0];
			audienceTag = placement[1];
		}else{
			placementId = placement[0];
			audienceTag = "null";

		}
		// Only one ad at a time: while an earlier ad is still held, the request is answered at
		// once with a failure for the new placement id.
		if(interstitialAd == null){
			interstitialAd = new InterstitialAd(this, placementId);

			SgpLogger.debug(TAG, "new InterstitialAd " + placementId);
			if (interstitialAd != null) {
				interstitialAd.setAdListener(audienceListener);
				SgpLogger.debug(TAG, "to loadAd");
				// Loading is asynchronous; audienceListener shows the ad in onAdLoaded and reports
				// success only in onInterstitialDisplayed.
				interstitialAd.loadAd();
			} else {
				SgpLogger.debug(TAG, "null mInterstitialAd");
				// FB動画広告が表示できなかった場合
				notifyWebAudience(placementId,false);
			}
		}else{
			SgpLogger.debug(TAG, "overlap mInterstitialAd");
			// FB動画広告が表示できなかった場合
			notifyWebAudience(placementId,false);
		}
	}

	/**
	 * Callbacks for the single interstitial; onError and onInterstitialDismissed destroy it and
	 * null the field, which is what lets showFbAudience accept the next request.
	 */
	InterstitialAdListener audienceListener = new InterstitialAdListener() {

		@Override
		public void onError(Ad ad, AdError error) {
			SgpLogger.error(TAG, "FB onError " + error.getErrorCode() + " message " + error.getErrorMessage());

			// FB動画広告が表示できなかった場合
			String audienceId = (ad!=null)?ad.getPlacementId():"";
			notifyWebAudience(audienceId,false);

					// Destroys the ad object passed in and clears the field so a new load can
					// begin.
					interstitialAd = (InterstitialAd)ad;
					if(interstitialAd !=null){
						interstitialAd.destroy();
						interstitialAd = null;
					}
					if(SgpLogger.isLogEnabled()){
						onAudienceEvent("Error: "+ error.getErrorMessage());
					}
		}
		@Override
		public void onAdLoaded(Ad ad) {
			SgpLogger.error(TAG, "FB onAdLoaded");
			// Show the ad
			if (interstitialAd != null ) {
				interstitialAd.show();
			}
			if (SgpLogger.isLogEnabled()) {
				onAudienceEvent("onAdLoaded");
			}
		}

		@Override
		public void onAdClicked(Ad ad) {
			SgpLogger.error(TAG, "FB onAdClicked");
			if (SgpLogger.isLogEnabled()) {
				onAudienceEvent("onAdClicked");
			}
		}

		@Override
		public void onLoggingImpression(Ad ad) {
			SgpLogger.error(TAG, "FB onLoggingImpression");
			if (SgpLogger.isLogEnabled()) {
				onAudienceEvent("onLoggingImpression");
			}
		}

		@Override
		public void onInterstitialDisplayed(Ad ad) {
			SgpLogger.error(TAG, "FB onInterstitialDisplayed");
			// FB動画広告が表示された場合
			String audienceId = (ad!=null)?ad.getPlacementId():"";
			// The only place a success is reported to the web view.
			notifyWebAudience(audienceId,true);
			if (SgpLogger.isLogEnabled()) {
				onAudienceEvent("onInterstitialDisplayed");
			}
		}

		@Override
		public void onInterstitialDismissed(Ad ad) {
			SgpLogger.error(TAG, "FB onInterstitialDismissed");

			// Dismissal reports nothing further, since success was already reported when the ad
			// was displayed.
			if(interstitialAd != null){
				interstitialAd.destroy();
				interstitialAd = null;
			}
			if (SgpLogger.isLogEnabled()) {
				onAudienceEvent("onInterstitialDismissed");
			}
		}

	};
	public void showErrorDialog(String message) {
		DialogHelper.showInfoDialogWithTitle(this, message, null);
	}

    public void startBilling() {
        SgpLogger.debug(TAG, "startBilling");
    	try{
    		Intent intent = new Intent(this, SgpBillingActivity.class);
    		// Any failure to start the billing screen is only logged.
    		startActivityForResult(intent, requestCodeBilling);
    	}catch(Exception e){
    		SgpLogger.error(TAG, e.getMessage());
    	}
    }
    
    public void startHistory() {
    	try{
    		Intent intent = new Intent(this, SgpHistoryActivity.class);
    		// The history screen gets its request code both as an extra and as the result request
    		// code.
    		intent.putExtra("requestCode", requestCodeHistory);
    		startActivityForResult(intent, requestCodeHistory);
    	}catch(Exception e){
    		SgpLogger.error(TAG, e.getMessage());
    	}
    }

    public void startOauth(int requestCode){
		SgpLogger.debug(TAG, "startOauth requestCode = " + requestCode);
    	try{
    		Intent intent = new Intent(this, SgpOauthActivity.class);
    		// The caller's code is used both as the "requestCode" extra and as the result request
    		// code, so the result arrives in onActivityResult under that value.
    		intent.putExtra("requestCode", requestCode);
    		startActivityForResult(intent, requestCode);
    	}catch(Exception e){
    		SgpLogger.error(TAG, e.getMessage());
    	}
    }

}
