/*
 * Reads app configuration by name from the app's own string, array, layout and drawable resources,
 * and reads the version code and icon from PackageManager. Most getters cache their value in a
 * nullable field: the first call looks the value up and parses it when it is numeric or boolean,
 * and later calls return the cached field. A missing string resource yields null, which leaves the
 * field null, so the lookup repeats on every call. Numeric and boolean getters instead store 0 or
 * false when the value is missing or does not parse. formatTemplate expands {name} placeholders
 * from string resources. Shared instances are reached through SgpApplication.
 */
package com.solrodex.sgp;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.solrodex.sgp.log.SgpLogger;

/**
 * アプリリソースの設定項目を管理するクラス
 * 
 */
public class ResourceConfig {

	/**ログ用のタグ */
	private final static String logTag = ResourceConfig.class.getSimpleName();

	/** アプリケーションコンテキスト */
	private Context appContext = null;

	/** リソースアクセスクラス */
	private Resources resources = null;

	/**
	 * These fields use boxed types so that null can mean "not loaded yet", separate from false or
	 * 0.
	 */
	private Boolean debugMode = null;		/** デバッグモードか否か */
	private Integer svno = null;			/** SDKサーバのバージョン番号 */
	private Integer icon = null;			/** アプリアイコンのリソースID */
	private Integer versionCode = null;		/** アプリバージョン */
	private String unusedString = null;		/** 未使用 */
	private String appName = null;			/** アプリ名 */
	private String gsUrl = null;			/** ゲームサーバのURL */
	private String myPagePath = null;		/** マイページのURL */
	private String unusedText = null;		/** 未使用 */
	private String paymentUrl = null;		/** 課金URL */
	private String deviceUserUrl = null;	/** ゲーム固有ID取得URL */
	private String appId = null;			/** アプリID */
	private String unusedValue = null;		/** 未使用 */
	private String gcmSenderId = null;		/** GoogleプッシュSenderId */
	private String backgroundColor = null;	/** 背景色 */
	private String backgroundDrawable = null;	/** 背景画像 */
	private String titleDrawableLogo = null;	/** タイトルロゴ画像 */
	private String titleBackgroundColor = null;	/** タイトル背景色 */
	private String firstBackgroundColor = null;	/** 最初に表示される背景色 */
	private String continueJumpUrlApp = null;	/** 「継続」ボタンのURL */
	private String titleBarColor = null;		/** タイトルバー色 */

	/** 課金タイトル */
	private String billingTitle = null;
	/** 認証タイトル */
	private String oauthTitle = null;
	/** リストタイトル背景画像ファイル */
	private String listTitleBg = null;
	/** リスト背景色 */
	private String listBg = null;
	/** 課金ボタン文字色 */
	private String textColorButtonBuy = null;
	/** 購入ボタン画像ファイル */
	private String drawableButtonBuy = null;
	/** 選択ボタン画像ファイル */
	private String drawableButtonSelect = null;
	/** キャンセルボタン画像ファイル */
	private String drawableButtonCancel = null;
	/** 通貨アイコン画像ファイル */
	private String drawableIconCoin = null;
	/** スプラッシュロゴ画像ファイル */
	private String splashDrawableLogo = null;
	/** スプラッシュ背景色 */
	private String splashBackgroundColor = null;
	/** リスト内ボタンの下マージン */
	private Float buttonMargin = null;
	/** プッシュ通知時のタップアイコン */
	private String drawablePushTapIcon = null;
	/** フェースブックを使うか否か */
	private Boolean enableFacebook = null;
	/** タイトルボタンの下マージン */
	private Float titleButtonBottomMargin = null;
	/** Fabric連携を使用するか否か */
	private Boolean fabricMode = null;
	/**
	 * Parsed DEBUG_LEVEL. It is cached as 0 when the resource is missing or is not an integer.
	 */
	private Integer debugLevel = null;
	/**
	 * Cached DIALOG_IMAGE_NAME string, looked up again while it stays null.
	 */
	private String dialogImageName = null;
	
	/**
	 * コンストラクタ
	 * @param appCtx コンテキスト
	 */
	public ResourceConfig(Context appCtx){
		
		// リソースの取得
		this.appContext = appCtx.getApplicationContext();
		// Resources come from the application context. Identifiers are resolved against the app's
		// own package name.
		this.resources = this.appContext.getResources();
	}
	/**
	 * 設定情報のインスタンス取得
	 * @param appCtx コンテキスト
	 * @return 設定情報のインスタンス
	 */
	synchronized static public ResourceConfig getInstance(Context appCtx){
		try{
			// Delegates to the instance held by SgpApplication. Any exception is turned into null,
			// so callers must handle null.
			return SgpApplication.getInstance(appCtx).getResourceConfig();
		} catch (Exception e) {
			return null;
		}
	}
	/**
	 * 通貨アイコン画像ファイル
	 * @return 通貨アイコンファイルの名前
	 */
	public String getDrawableIconCoin(){
		// The first call reads the resource. A missing resource leaves the field null, so the next
		// call tries again.
		if( this.drawableIconCoin == null ){
			this.drawableIconCoin = this.getString("DRAWABLE_ICON_COIN");
		}
		return drawableIconCoin;
	}
	/**
	 * 購入ボタン文字色の名前
	 * @return 購入ボタン文字色の名前
	 */
	public String getTextColorButtonBuy(){
		if( this.textColorButtonBuy == null ){
			this.textColorButtonBuy = this.getString("TEXT_COLOR_BUTTON_BUY");
		}
		return this.textColorButtonBuy;
	}
	/**
	 * キャンセルボタン画像ファイルの名前
	 * @return キャンセルボタン画像ファイルの名前
	 */
	public String getDrawableButtonCancel(){
		if( this.drawableButtonCancel == null ){
			this.drawableButtonCancel = this.getString("DRAWABLE_BUTTON_CANCEL");
		}
		return this.drawableButtonCancel;
	}
	/**
	 * 選択ボタン画像ファイルの名前
	 * @return 選択ボタン画像ファイルの名前
	 */
	public String getDrawableButtonSelect(){
		if( this.drawableButtonSelect == null ){
			this.drawableButtonSelect = this.getString("DRAWABLE_BUTTON_SELECT");
		}
		return this.drawableButtonSelect;
	}
	/**
	 * 購入ボタン画像ファイルの名前
	 * @return 購入ボタン画像ファイルの名前
	 */
	public String getDrawableButtonBuy(){
		if( this.drawableButtonBuy == null ){
			this.drawableButtonBuy = this.getString("DRAWABLE_BUTTON_BUY");
		}
		return this.drawableButtonBuy;
	}
	/**
	 * リスト項目の背景色
	 * @return 背景色名
	 */
	public String getListBg(){
		if( this.listBg == null ){
			this.listBg = this.getString("LIST_BG");
		}
		return this.listBg;
	}
	/**
	 * リストタイトル背景画像ファイルの名前
	 * @return リストタイトル背景画像ファイルの名前を返す
	 */
	public String getListTitleBg(){
		if( this.listTitleBg == null ){
			this.listTitleBg = this.getString("LIST_TITLE_BG");
		}
		return this.listTitleBg;
	}
	/**
	 * 認証画面のタイトル
	 * リソースに未定義または空の場合は既定のタイトル
	 * @return 認証画面のタイトル
	 */
	public String getOauthTitle(){
		if( this.oauthTitle == null ){
			this.oauthTitle = this.getString("OAUTH_TITLE");
			// A missing, empty or whitespace-only title falls back to the SgpStrings default.
			// Because the fallback is non-null, the lookup happens only once.
			if( this.oauthTitle == null || this.oauthTitle.trim().length() == 0 ){
				this.oauthTitle = this.appContext.getString(SgpStrings.defaultOauthTitle);
			}
		}
		return this.oauthTitle;
	}
	/**
	 * 課金画面のタイトル
	 * リソースに未定義または空の場合は既定のタイトル
	 * @return 課金画面のタイトル
	 */
	public String getBillingTitle(){
		if( this.billingTitle == null ){
			this.billingTitle = this.getString("BILLING_TITLE");
			// Same fallback as the OAuth title: for example, "  " is replaced by the default
			// billing title.
			if( this.billingTitle == null || this.billingTitle.trim().length() == 0 ){
				this.billingTitle = this.appContext.getString(SgpStrings.defaultBillingTitle);
			}
		}
		return this.billingTitle;
	}
	/**
	 * タイトルバー背景色
	 * @return タイトルバーの背景色
	 */
	public String getTitleBarColor(){
		if( this.titleBarColor == null ){
			this.titleBarColor = this.getString("TITLE_BAR_COLOR");
		}
		return titleBarColor;
	}
	/**
	 * 継続ボタンのジャンプ先
	 * @return 継続ボタンのジャンプ先を返す
	 */
	public String getContinueJumpUrlApp() {
		if (continueJumpUrlApp == null) {
			continueJumpUrlApp = this.getString("CONTINUE_JUMP_URL_APP");
		}
		return continueJumpUrlApp;
	}
	/**
	 * 最初に表示される背景色の名前
	 * @return 最初に表示される背景色の名前
	 */
	public String getFirstBackgroundColor(){
		if(this.firstBackgroundColor == null) {
			this.firstBackgroundColor = this.getString("FIRST_BACKGROUND_COLOR");
		}
		return firstBackgroundColor;
	}
	/**
	 * タイトル背景色の名前
	 * @return 背景色の名前
	 */
	public String getTitleBackgroundColor(){
		if( this.titleBackgroundColor == null ){
			this.titleBackgroundColor = this.getString("TITLE_BACKGROUND_COLOR");
		}
		return titleBackgroundColor; 
	}
	/**
	 * スプラッシュ背景色の名前
	 * @return スプラッシュ背景色の名前
	 */
	public String getSplashBackgroundColor(){
		if( this.splashBackgroundColor == null ){
			this.splashBackgroundColor = this.getString("SPLASH_BACKGROUND_COLOR");
		}
		return splashBackgroundColor ;
	}
	/**
	 * タイトルロゴ画像ファイルの名前
	 * @return タイトルロゴ画像ファイルの名前
	 */
	public String getTitleDrawableLogo(){
		if( this.titleDrawableLogo == null ){
			this.titleDrawableLogo = this.getString("TITLE_DRAWABLE_LOGO");
		}
		return titleDrawableLogo;
	}
	/**
	 * スプラッシュロゴ画像ファイルの名前
	 * @return スプラッシュロゴ画像ファイルの名前
	 */
	public String getSplashDrawableLogo(){
		if( this.splashDrawableLogo == null ){
			this.splashDrawableLogo = this.getString("SPLASH_DRAWABLE_LOGO");
		}
		return splashDrawableLogo;
	}
	/** 背景色のリソースファイル名 @return ファイル名 */
	public String getBackgroundColor(){
		if( this.backgroundColor == null ){
			this.backgroundColor = this.getString("BACKGROUND_COLOR");
		}
		return backgroundColor;
	}
	/** 背景画像のリソースファイル名 @return ファイル名 */
	public String getBackgroundDrawable(){
		if( this.backgroundDrawable == null ){
			this.backgroundDrawable = this.getString("BACKGROUND_DRAWABLE");
		}
		return backgroundDrawable;
	}
	/** ゲームサーバURL @return URL */
	public String getGsUrl(){
		if( this.gsUrl == null ){
			this.gsUrl = this.getString("GS_URL");
		}
		return gsUrl;
	}
	/** マイページURL @return URL */
	public String getMyPageUrl(){
		if( this.myPagePath == null ){
			this.myPagePath = this.getGsUrl() + this.getString("GS_MYPAGE_PATH");
		}
		return myPagePath;
	}
	/** 課金URL @return URL */
	public String getPaymentUrl(){
		if( this.paymentUrl == null ){
			this.paymentUrl = this.getString("PAYMENT_URL");
		}
		return paymentUrl;
	}
	/** GCM用のSenderID @return SenderID */
	public String getGcmSenderId(){
		if( this.gcmSenderId == null ){
			this.gcmSenderId = this.getString("GCM_SENDER_ID");
		}
		return gcmSenderId;
	}
	/** アプリID @return アプリID */
	public String getAppId(){
		if( this.appId == null ){
			this.appId = this.getString("APPID");
		}
		return appId;
	}
	/** ゲーム固有ID取得URL @return URL */
	public String getDeviceUserUrl(){
		if( this.deviceUserUrl == null ){
			this.deviceUserUrl = this.getString("DEVICEUSER_URL");
		}
		return deviceUserUrl;
	}
	/** デバッグモードか否か @return true=デバッグモード */
	public boolean isDebugMode(){
		if( this.debugMode == null ){
			// Boolean.valueOf(String) is true only for "true" in any letter case. "1" or "yes"
			// give false, which is cached.
			String debug = this.getString("DEBUG_MODE");
			if( debug == null ){
				this.debugMode = Boolean.valueOf(false);
			} else {
				this.debugMode = Boolean.valueOf(debug);
			}
		}
		return this.debugMode;
	}
	/**
	 * アプリのバージョンコード
	 * @return アプリバージョンコード
	 */
	public int getVersionCode(){
		if( this.versionCode == null ){
			PackageManager pacman = this.appContext.getPackageManager();
			try{
				// Only versionCode is read from the package info. If the package is not found, 0
				// is cached.
				PackageInfo pacinfo = pacman.getPackageInfo(appContext.getPackageName(), PackageManager.GET_ACTIVITIES);
				this.versionCode = pacinfo.versionCode;
			} catch (NameNotFoundException e) {
				this.versionCode = 0;
			}
		}
		return this.versionCode.intValue();
	}

	/** アプリ名 @return アプリ名 */
	public String getAppName(){
		if( this.appName == null ){
			this.appName = this.getString("APP_NAME");
		}
		return appName;
	}
	/** アプリアイコンのリソースID @return リソースID */
	public int getIcon(){
		if( this.icon == null ){
			try {
				// The icon is the application's manifest icon resource ID, or 0 if the package
				// lookup fails.
				ApplicationInfo appInfo = this.appContext.getPackageManager().getApplicationInfo(this.appContext.getPackageName(), PackageManager.GET_META_DATA);
				this.icon = appInfo.icon;
			} catch (NameNotFoundException e) {
				this.icon = 0;
			}
		}
		return this.icon.intValue();
	}
	/** SDKサーバのSVNバージョン番号 */
	public int getSvno(){
		if( this.svno == null ){
			// Set to 0 before parsing so that a missing or unparseable SVNO is cached as 0. For
			// example, "12a" gives 0.
			this.svno = 0;
			String value = this.getString("SVNO");
			if( value != null ){
				try{
					this.svno = Integer.parseInt(value);
				} catch (NumberFormatException e) {
					this.svno = 0;
				}
			}
		}
		return this.svno;
	}
	/**
	 * ViewのレイアウトID
	 * @param idName レイアウトのリソースID名
	 * @return レイアウトのID
	 */
	public int getLayoutId( String idName ){
		return this.getResourceId(idName, "layout");
	}
	/**
	 * 文字列リソースの取得
	 * @param key 文字列リソースのリソース名
	 * @return 文字列リソース
	 */
	public String getString( String key ){
		try{
			// getIdentifier returns 0 when no resource of that name and type exists, so the id > 0
			// check turns a missing resource into null. Exceptions are logged and also give null.
			int id = this.getResourceId(key, "string");
			if( id > 0 ){
				return this.resources.getString(id);
			}
		} catch (Exception e) {
			SgpLogger.error(logTag, e.getMessage());
		}
		return null;
	}
	/**
	 * 文字列配列リソースの取得
	 * @param key 配列リソースのリソース名
	 * @return 文字列配列
	 */
	public String[] getStringArray( String key ){
		// Unlike getString, this has no catch, so exceptions from the lookup reach the caller.
		int id = this.getResourceId(key, "array");
		if( id > 0 ){
			return this.resources.getStringArray(id);
		}
		return null;
	}
	/**
	 * テンプレート式文字列の置換
	 * 文字列内の「{キー値}」を文字列リソースに書き換えたものを作成する
	 * 例：「{abc}」が「1234567」の場合、
	 * 「xyz」 → 「xyz」
	 * 「{abc}」 → 「1234567」
	 * 「888-{abc}-777」 →「888-1234567-777」
	 * @param orig 元文字列
	 * @return 置換後文字列
	 */
	public String formatTemplate( String orig ){
		try{
			// With no '{' at all, the string is returned unchanged. For example, "xyz" returns
			// "xyz".
			int top = orig.indexOf('{');
			if( top < 0 ){
				return orig;
			}
			
			StringBuffer buffer = new StringBuffer();
			
			// Copies the text before the first '{'. For "888-{abc}-777", top is 4, so "888-" is
			// copied.
			buffer.append(orig.subSequence(0, top));
			int end = orig.indexOf('}',top);
			// Each pass replaces one {key}. A key with no string resource becomes "", so
			// "{missing}" turns into nothing.
			while( end > 0 ){
				String key = orig.substring(top + 1, end);
				String value = this.getString(key);
				buffer.append(value == null ? "" : value);
				top = orig.indexOf('{', end);
				// top > 0 is enough here, because any later '{' must lie after end, which is at
				// least 1.
				if( top > 0 ){
					// Copies the literal text between the previous '}' and the next '{'.
					buffer.append(orig, end + 1, top);
					end = orig.indexOf('}',top);
				} else {
					break;
				}
			}
			// When the last '{' was closed, the tail after its '}' is appended. For
			// "888-{abc}-777" that tail is "-777". When end is -1 (an unclosed '{'), the text from
			// that '{' onward is copied literally, so "a{b" stays "a{b".
			buffer.append(orig.substring(end > 0 ? end + 1 : top));
			return buffer.toString();
		} catch (Exception e) {
			SgpLogger.error(logTag, e.getMessage());
			// Any exception (for example a null orig) is logged, and the input is returned as is.
			return orig;
		}
	}
	/**
	 * 指定したファイル名のリソースを表すDrawableを返す
	 * @param key ファイルリソース名
	 * @return Drawable
	 */
	public Drawable loadDrawable(String key ){
		int id = this.getResourceId(key, "drawable");
		if( id > 0 ){
			return this.resources.getDrawable(id);
		}
		return null;
	}
	/**
	 * リソースIDの取得
	 * @param name リソース名
	 * @param defType リソースの種類名（string|drawable|layout|array 等）
	 * @return リソースID
	 */
	public int getResourceId( String name, String defType ){
		// Returns 0 when no resource with that name and type exists in the app's package. Every
		// caller here treats 0 as "not found".
		return this.resources.getIdentifier(name, defType, this.appContext.getPackageName());
	}

	/**
	 * リスト内ボタン(購入ボタン)の下マージン
	 * @return リスト内ボタンの下マージンのサイズ
	 */
	public float getButtonMargin(){
		if( this.buttonMargin == null ){
			// Defaults to 0 before parsing, so a missing or non-numeric BUTTON_MARGIN is cached as
			// 0.0f.
			this.buttonMargin = 0.0f;
			String value = this.getString("BUTTON_MARGIN");
			if( value != null ){
				try{
					this.buttonMargin = Float.parseFloat(value);
				} catch (NumberFormatException e) {
					this.buttonMargin = 0.0f;
				}
			}
		}
		return buttonMargin.floatValue();
	}

	/**
	 * プッシュ通知時のタップアイコン
	 * @return タップアイコンのリソースファイル名
	 */
	public String getDrawablePushTapIcon(){
		if( drawablePushTapIcon == null ){
			this.drawablePushTapIcon = this.getString("DRAWABLE_PUSH_TAP_ICON");
		}
		return drawablePushTapIcon;
	}

	/**
	 * フェースブックを使用するか否か
	 * @return true=使用する
	 */
	public boolean isEnableFacebook(){
		if( this.enableFacebook == null ){
			// Same parsing as isDebugMode: only "true" in any letter case enables it. A missing
			// value caches false.
			String fb = this.getString("ENABLE_FACEBOOK");
			if( fb == null ){
				this.enableFacebook = Boolean.valueOf(false);
			} else {
				this.enableFacebook = Boolean.valueOf(fb);
			}
		}
		return this.enableFacebook;
	}

	/**
	 * タイトルボタンの下マージン
	 * @return ボトムマージン
	 */
	public float getTitleButtonBottomMargin(){
		if( this.titleButtonBottomMargin == null ){
			// Defaults to 0 before parsing, so a missing or non-numeric value is cached as 0.0f.
			// For example, "8.5" gives 8.5f.
			this.titleButtonBottomMargin = 0.0f;
			String value = this.getString("TITLE_BUTTON_BOTTOM_MARGIN");
			if( value != null ){
				try{
					this.titleButtonBottomMargin = Float.parseFloat(value);
				} catch (NumberFormatException e) {
					this.titleButtonBottomMargin = 0.0f;
				}
			}
		}
		return titleButtonBottomMargin.floatValue();
	}

	/**
	 * Fabric連携を使用するか否か
	 * @return true=連携する
	 */
	public boolean isFabricMode(){
		if( this.fabricMode == null ){
			String fabric_mode = this.getString("FABRIC_MODE");
			if (fabric_mode == null) {
				this.fabricMode = Boolean.FALSE;
			} else {
				// parseBoolean accepts only "true" in any letter case. Anything else caches false.
				this.fabricMode = Boolean.valueOf(Boolean.parseBoolean(fabric_mode));
			}
		}
		return this.fabricMode;
	}

	/**
	 * ユーザーエージェントの独自定義ヘッダ名を返す
	 * @return ユーザーエージェントの独自定義ヘッダ名
	 */
	/**
	 * デバッグレベル（2でダミーの履歴を表示）
	 */
	public int getDebugLevel(){
		if( this.debugLevel == null ){
			// A missing or non-integer DEBUG_LEVEL is cached as 0. For example, "2" gives 2.
			this.debugLevel = 0;
			String value = this.getString("DEBUG_LEVEL");
			if( value != null ){
				try{
					this.debugLevel = Integer.parseInt(value);
				} catch (NumberFormatException e) {
					this.debugLevel = 0;
				}
			}
		}
		return this.debugLevel;
	}

	/**
	 * プッシュメッセージのダイアログ画像名
	 */
	public String getDialogImageName(){
		if( this.dialogImageName == null ){
			this.dialogImageName = this.getString("DIALOG_IMAGE_NAME");
		}
		return this.dialogImageName;
	}

	/**
	 * Unlike the other getters, this returns a fixed header name and is not read from resources.
	 */
	public String getUaHeaderName() {
		return "X-SOL-UA";
	}
}
