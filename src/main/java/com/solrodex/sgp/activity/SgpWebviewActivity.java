/*
 * Runs the startup flow of the game client and ends by loading the game page into an SgpWebView.
 * onCreate restores any saved device user, creates the AccountApi and Facebook CallbackManager,
 * then calls checkConnected, which calls continueCreate. continueCreate shows the new-user create
 * screen, the continue screen, or calls the game server directly. Server replies arrive in
 * startCallback or facebookCallback, which save the device user through DeviceUserClient; its
 * listeners then pick the create screen, a startup error, or playContinue. The buttonNo field is
 * shared by all of these: it blocks repeat taps while a request is running and records which
 * button started that request.
 */
package com.solrodex.sgp.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.solrodex.sgp.AccountApi;
import com.solrodex.sgp.DeviceUser;
import com.solrodex.sgp.DeviceUserClient;
import com.solrodex.sgp.LayoutIds;
import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.SgpStrings;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.ViewIds;
import com.solrodex.sgp.billing.SgpBillingRecovery;
import com.solrodex.sgp.common.ResourceHelper;
import com.solrodex.sgp.common.QueryStrings;
import com.solrodex.sgp.dialog.DialogHelper;
import com.solrodex.sgp.log.SgpLogger;
import com.solrodex.sgp.util.SgpImageUtil;
import com.solrodex.sgp.util.SgpLayoutUtil;
import com.solrodex.sgp.util.SgpNetworkUtils;
import com.solrodex.sgp.util.SgpVersionUtil;
import com.solrodex.sgp.web.JsFanCallback;
import com.solrodex.sgp.web.SgpJavaScriptInterface;
import com.solrodex.sgp.web.SgpWebView;

import java.util.Locale;

/**
 * Besides its own fields, it uses the sgpApplication, appConfig, activity, packageName,
 * audienceTag and requestCode members inherited from SgpActivity; every screen switch goes through
 * setContentView, so view lookups always refer to the most recently set layout.
 */
public class SgpWebviewActivity extends SgpActivity {
    private static final String TAG = SgpWebviewActivity.class.getSimpleName();

    /**
     * Each of these image view fields is filled by its getter method at the bottom of the class
     * and released together in cleanImageViews; after a layout change they can still point at
     * views from an earlier screen.
     */
    private ImageView titleImage;
    private ImageView createInfoImage;
    private ImageView createButton;
    private ImageView googleButton;
    private ImageView createMovieButton;
    private ImageView createAppButton;
    private ImageView getInfoImage;
    private ImageView getMyPageButton;
    private ImageView getTopButton;
    private ImageView getAppsButton;
    private ImageView getMovieButton;


    /**
     * These codes are stored in buttonNo, whose default is BUTTON_NONE. Click handlers act only
     * while it is BUTTON_NONE and then set their own code, which blocks further taps until
     * playContinue, createNewStartView, an error path or doFacebookLogout puts it back to
     * BUTTON_NONE. The device-user listeners read it to decide whether the account is new for ad
     * tracking.
     */
    private final int BUTTON_NONE = 0;
    private final int BUTTON_CREATE = 1;
    private final int BUTTON_CREATE_FACEBOOK = 2;
    private final int BUTTON_GOOGLE = 3;
    private final int BUTTON_MYPAGE = 4;
    private final int BUTTON_TOP = 5;
    private final int BUTTON_FACEBOOK = 6;
    private final int BUTTON_APP = 7;

    /**
     * ボタン種別
     */
    private int buttonNo = BUTTON_NONE;

    /**
     * Created in onCreate only when Facebook is enabled in appConfig; both login buttons register
     * with it, and onActivityResult forwards the Facebook result to it.
     */
    private CallbackManager callbackManager;

    /**
     * Created on first use by startBillingRecovery or firstRecovery and reused after that, so both
     * entry points work on the same recovery object.
     */
    private SgpBillingRecovery billingRecovery = null;

    /**
     * Created in onCreate before checkConnected runs; every start*, link and create request goes
     * through it, and a reply reaches startCallback or facebookCallback.
     */
    private AccountApi gameServerApi = null;

    /**
     * Replaced with getCommonContext() each time the create or continue screen is built or
     * continueCreate runs; onActivityResult also reads it when handling an account change.
     */
    private ResourceHelper config = null;

    /**
     * webview
     */
    public SgpWebView webView = null;

    /**
     * Read only by onLongPress to decide whether the options menu opens; the create, continue and
     * blank startup screens turn it on, while the title, error and webview screens turn it off.
     */
    private boolean menuEnabled = false;

    /** tapjoyを表示しているかどうか */
    public boolean isTapjoyShow = false;
    /**
     * Holds the status from the last successful start reply until deviceUserListener copies it
     * into sgpApplication.
     */
    private int status = 0;

    /** 紹介コード */
    private String invitationCode = null;

    /**
     * ゲームサーバ処理のコールバック
     */
    private AccountApi.AccountCallback startCallback = new AccountApi.AccountCallback() {
        @Override
        public void onSuccess(String termId, String authCode, String googleId, String facebookId, String invitationCode, Integer status) {
            // The auth code is written to the log only as "***" or "null"; the other identifiers
            // are logged as received.
            SgpLogger.debug(TAG, "onStart termId " + termId + " authCode " + (authCode == null ? "null" : "***") + " googleId "  + googleId
                    + " facebookId "  + facebookId + " invitationCode "  + invitationCode + " status "  + status);
            // The invitation code and status go into fields because deviceUserListener, which runs
            // after the asynchronous deviceuser/set call, copies them into sgpApplication.
            SgpWebviewActivity.this.invitationCode = invitationCode;
            SgpWebviewActivity.this.status = status;
            try {
                // The new DeviceUser always carries status 0; the server status lives only in the
                // field above.
                DeviceUser deviceUser = new DeviceUser(sgpApplication.getAndroidId(),
                        appConfig.getAppId(), termId, authCode, googleId, facebookId, 0);
                DeviceUserClient deviceUserClient = new DeviceUserClient(activity);
                // Saving is asynchronous: the next step happens in deviceUserListener.onSuccess or
                // onError, not here.
                deviceUserClient.setDeviceUser(deviceUserListener, deviceUser);
            } catch (Exception e) {
                SgpLogger.error(TAG, "SgpWebviewActivity->OnStartFinishedListener.onStart: error :" + e.getMessage());
                // Any failure while building or sending the device user leaves only an OK dialog,
                // and that dialog ends the app through doExit.
                DialogHelper.showOkDialog(activity,
                        new DialogHelper.ButtonCallback() {
                            @Override
                            public void onClick(int which) {
                                doExit();
                            }
                        }, getString(SgpStrings.ERROR_START) + "(onStart)");
            }
        }

        @Override
        public void onError(int status) {
            // buttonNo is reset first so the screen's buttons respond again. Status 555 skips the
            // error dialog and goes straight to playContinue. Other statuses go to showErrorDialog
            // as a start error. Example: status 0 with buttonNo now BUTTON_NONE gives exitFlg
            // true, so the network-error dialog ends the app.
            SgpLogger.error(TAG, "onError status " + status);
            buttonNo = BUTTON_NONE;
            if (status == 555) {
                playContinue();
            } else {
                showErrorDialog("GS", status, true, false);
            }
        }
    };

    /**
     * deviceuser/setのコールバック
     */
    private DeviceUserClient.DeviceUserCallback deviceUserListener = new DeviceUserClient.DeviceUserCallback() {
        @Override
        public void onSuccess(DeviceUser deviceUser) {
            // Stores the device user in the application before anything below can throw, then
            // copies the term id and the invitation code and status held from startCallback.
            SgpLogger.debug(TAG, "deviceuser/set onFinish = " + deviceUser.toString());
            sgpApplication.setDeviceUser(deviceUser);
            try {
                sgpApplication.setTermId(deviceUser.getTermId());
                sgpApplication.setInvitationCode(invitationCode);
                sgpApplication.setStatus(status);

                // A null or empty auth code from the server means there is no account yet, so the
                // user is sent back to the create screen rather than into the game.
                if (deviceUser.getAuthCode() == null || deviceUser.getAuthCode().length() == 0) {
                    createNewStartView();
                } else {
                    // A positive play limit blocks entry: showStartupError shows the title screen
                    // and a dialog that exits.
                    if (sgpApplication.getPlayLimit() > 0) {
                        SgpLogger.info(TAG, "プレイ制限");
                        showStartupError(SgpStrings.PLAY_LIMIT);
                    } else {
                        // Ad tracking reports a new user only when the request came from one of
                        // the two create buttons; continuing users skip it.
                        if (buttonNo == BUTTON_CREATE || buttonNo == BUTTON_CREATE_FACEBOOK) {
                            SgpLogger.debug(TAG, "new Play mButtonNo " + buttonNo);
                            if (sgpApplication.getAdTrackingManager() != null) {
                                SgpLogger.debug(TAG, "call AdManager");
                                sgpApplication.getAdTrackingManager().onNewUser(SgpWebviewActivity.this, deviceUser.getAuthCode());
                            }
                        }
                        // Order matters here: the account is saved, then Tapjoy is connected with
                        // the same auth code, then playContinue leaves this screen for the
                        // webview.
                        sgpApplication.saveAccount(deviceUser.getAuthCode(), deviceUser.getGoogleId(),
                                deviceUser.getFacebookId());
                        // Tapjoy is connected only when getTapjoyKey returns a non-empty key;
                        // otherwise this step is skipped without a log entry.
                        String appKey = getTapjoyKey();
                        if ( ! TextUtils.isEmpty(appKey) ) {
                            connectTapjoy(appKey, deviceUser.getAuthCode());
                            SgpLogger.warn(TAG, "GameStart TapjoyConnect ***");
                        }
                        playContinue();
                    }
                }
            } catch (Exception e) {
                // Exceptions here are reported only when logging is enabled; otherwise they are
                // swallowed and the current screen stays as it is.
                if (SgpLogger.isLogEnabled()) {
                    showErrorDialog("SgpWebviewActivity->mDeviceUserListener.onFinish: error :" + e.getMessage());
                }
            }
        }

        @Override
        public void onError(int status) {
            // A failed deviceuser/set always ends with an OK dialog that exits; it never retries.
            SgpLogger.debug(TAG, "deviceuser/set onError = " + status);
            DialogHelper.showOkDialog(activity,
                    new DialogHelper.ButtonCallback() {
                        @Override
                        public void onClick(int which) {
                            SgpWebviewActivity.this.doExit();
                        }
                    }, getString(SgpStrings.ERROR_START));
        }
    };

    /**
     * ゲームサーバ処理のコールバック
     */
    private AccountApi.AccountCallback facebookCallback = new AccountApi.AccountCallback() {

        @Override
            public void onSuccess(String termId, String authCode, String googleId, String facebookId, String invitationCode, Integer status) {
            // Unlike startCallback, the status goes into sgpApplication right away and the
            // invitation code is not kept.
            SgpLogger.error(TAG, "mFacebookStart onStart authCode = " + (authCode == null ? "null" : "***"));
            SgpWebviewActivity.this.status = status;
            sgpApplication.setStatus(SgpWebviewActivity.this.status);

            try {
                DeviceUser deviceUser = new DeviceUser(sgpApplication.getAndroidId(),
                        appConfig.getAppId(), termId, authCode, googleId, facebookId, 0);

                // Links at once when any of these hold: the server sent no auth code, a play limit
                // is active, there is no local auth code, or the local and server codes match.
                // Only two differing non-empty codes lead to a confirmation dialog. Example: local
                // "A", server "B", no limit gives the dialog; local "A", server "A" links at once.
                if (TextUtils.isEmpty(authCode) || sgpApplication.getPlayLimit() > 0 ||
                        TextUtils.isEmpty(sgpApplication.getAuthCode()) || sgpApplication.getAuthCode().compareTo(authCode) == 0) {

                    DeviceUserClient deviceUserClient = new DeviceUserClient(activity);
                    deviceUserClient.setDeviceUser(linkDeviceUserListener, deviceUser);
                } else {
                    SgpLogger.debug(getClass().getSimpleName(),  "*****既存AuthCodeあり：AuthCode変更あり*****");
                    DialogHelper.showConfirmWithTitle(activity,
                            new DialogHelper.ButtonCallback() {
                                @Override
                                public void onClick(int which) {
                                    // Confirming saves the server's account through
                                    // linkDeviceUserListener; any other button logs out of
                                    // Facebook, which also resets buttonNo so the screen accepts
                                    // taps again.
                                    if (which == DialogInterface.BUTTON_POSITIVE) {

                                        DeviceUserClient deviceUserClient = new DeviceUserClient(activity);
                                        deviceUserClient.setDeviceUser(linkDeviceUserListener, deviceUser);
                                    } else {
                                        doFacebookLogout();
                                    }
                                }
                            },
                            activity.getString(SgpStrings.AUTH_CHANGE_MESSAGE),
                            activity.getString(SgpStrings.AUTH_CHANGE_TITLE)
                    );
                }

            } catch (Exception e) {
                SgpLogger.error(TAG, "SgpWebviewActivity->OnStartFinishedListener.onStart(Facebook): error :" + e.getMessage());
                DialogHelper.showOkDialog(activity,
                        new DialogHelper.ButtonCallback() {
                            @Override
                            public void onClick(int which) {
                                SgpWebviewActivity.this.doExit();
                            }
                        }, getString(SgpStrings.ERROR_START) + "(" + "onStart(Facebook)" + ")");
            }
        }

        @Override
        public void onError(int status) {
            // Status 555 resets buttonNo and enters the game. Status 404 sends a second request
            // whose reply comes back to this same callback. Every other status logs out of
            // Facebook, then shows the error dialog with both the start and Facebook flags set.
            SgpLogger.error(TAG, "FB onError status = " + status);
            if (status == 555) {
                buttonNo = BUTTON_NONE;
                playContinue();
            } else if (status == 404){
                String authcode = sgpApplication.getAuthCode();
                SgpLogger.info(TAG, "onError status " + status + " authCode " + (authcode == null ? "null" : "***"));
                // With no local auth code, a new account is created from the Facebook user id;
                // otherwise the existing account is linked to that Facebook id.
                if (TextUtils.isEmpty(authcode)) {
                    SgpLogger.info(TAG, "*****既存AuthCodeなし：Facebook連携でユーザ新規作成*****");
                    SgpLogger.info(TAG, "onError : startCreateFacebook");

                    gameServerApi.startCreateFacebook(facebookCallback, sgpApplication.getTermId(), sgpApplication.getFacebookUserId());
                } else {
                    SgpLogger.info(TAG, "*****既存AuthCodeあり：Facebook連携で紐付け*****");
                    gameServerApi.startLinkAccount(facebookCallback, sgpApplication.getTermId(), authcode, null, sgpApplication.getFacebookUserId());
                }
            } else {
                doFacebookLogout();
                showErrorDialog("GS", status, true, true);
            }
        }
    };

    /**
     * ゲームサーバ処理のコールバック
     */
    private DeviceUserClient.DeviceUserCallback linkDeviceUserListener = new DeviceUserClient.DeviceUserCallback() {
        @Override
        public void onSuccess(DeviceUser deviceUser) {
            // Differs from deviceUserListener in two ways: it does not copy the invitation code or
            // status, which facebookCallback already handled, and it compares the locally saved
            // auth code with the server's.
            SgpLogger.debug(TAG, "deviceuser/set onFinish = " + deviceUser.toString());
            SgpApplication.getInstance(activity).setDeviceUser(deviceUser);

            try {
                sgpApplication.setTermId(deviceUser.getTermId());

                // An empty auth code from the server returns the user to the create screen, as in
                // deviceUserListener.
                if (deviceUser.getAuthCode() == null || deviceUser.getAuthCode().length() == 0) {
                    createNewStartView();
                } else {
                    if (sgpApplication.getPlayLimit() > 0) {
                        SgpLogger.info(TAG, "プレイ制限");
                        showStartupError(SgpStrings.PLAY_LIMIT);
                    } else {

                        // The three branches below cover no local auth code, a local code equal to
                        // the server's, and a different local code. Each saves the server account,
                        // connects Tapjoy when a key exists and calls playContinue. They differ
                        // only in which buttonNo values lead to installAdManager.
                        if (sgpApplication.getAuthCode() == null || sgpApplication.getAuthCode().length() == 0) {
                            SgpLogger.debug(getClass().getSimpleName(), "*****既存AuthCodeなし*****");

                            if (buttonNo == BUTTON_CREATE_FACEBOOK) {
                                // Only a Facebook create request reaches installAdManager here;
                                // installAdManager repeats its own check against both create
                                // codes.
                                installAdManager(deviceUser.getAuthCode());
                            }
                            sgpApplication.saveAccount(deviceUser.getAuthCode(), deviceUser.getGoogleId(),
                                    deviceUser.getFacebookId());

                            String appKey = getTapjoyKey();
                            if ( ! TextUtils.isEmpty(appKey) ) {
                                connectTapjoy(appKey, deviceUser.getAuthCode());
                                SgpLogger.warn(TAG, "Facebook連携 既存AuthCodeなし : TapjoyConnect");
                            }
                            playContinue();

                        } else if (sgpApplication.getAuthCode().compareTo(deviceUser.getAuthCode()) == 0) {
                            SgpLogger.debug(getClass().getSimpleName(), "*****既存AuthCodeあり：AuthCode変更なし*****");
                            if (buttonNo == BUTTON_CREATE
                                    || buttonNo == BUTTON_CREATE_FACEBOOK) {
                                installAdManager(deviceUser.getAuthCode());
                            }
                            sgpApplication.saveAccount(deviceUser.getAuthCode(), deviceUser.getGoogleId(),
                                    deviceUser.getFacebookId());
                            SgpLogger.info(TAG, "Facebook連携 : Auth変更無しTapjoy接続");

                            String appKey = getTapjoyKey();
                            if ( ! TextUtils.isEmpty(appKey) ) {
                                connectTapjoy(appKey, deviceUser.getAuthCode());
                            }
                            playContinue();
                        } else {
                            SgpLogger.info(TAG, "Facebook連携 : *****既存AuthCodeあり：AuthCode変更あり*****");
                            if (buttonNo == BUTTON_CREATE || buttonNo == BUTTON_CREATE_FACEBOOK) {
                                installAdManager(deviceUser.getAuthCode());
                            }
                            sgpApplication.saveAccount(deviceUser.getAuthCode(), deviceUser.getGoogleId(),
                                    deviceUser.getFacebookId());
                            SgpLogger.info(TAG, "Facebook連携 : Auth不一致時のTapjoy接続");
                            String appKey = getTapjoyKey();
                            if ( ! TextUtils.isEmpty(appKey) ) {
                                connectTapjoy(appKey, deviceUser.getAuthCode());
                            }
                            playContinue();
                        }
                    }
                }
            } catch (Exception e) {
                // Unlike deviceUserListener, this handler reports exceptions only in debug mode,
                // not whenever logging is enabled.
                if (appConfig.isDebugMode()) {
                    showErrorDialog("SgpWebviewActivity->mLinkDeviceUserListener.onFinish: error :" + e.getMessage());
                }
            }
        }

        @Override
        public void onError(int status) {
            // A failed link save always ends with an exit dialog.
            SgpLogger.debug(TAG, "deviceuser/set onError = " + status);
            DialogHelper.showOkDialog(activity,
                    new DialogHelper.ButtonCallback() {
                        @Override
                        public void onClick(int which) {
                            doExit();
                        }
                    }, getString(SgpStrings.ERROR_START));
        }
    };

    /**
     * Builds the continue screen for a returning user. showContinueLayout passes false;
     * showTopView passes true, which also starts the Facebook login once the screen is built. Each
     * optional control is hidden when its resource name is empty.
     */
    private void playContinueLayout(Boolean autoClick) {
        SgpLogger.debug(TAG, "playContinueLayout sgp_continue_layout");
        // The layout must be set before any findViewById below, since every getter looks up views
        // in the current layout.
        setContentView(LayoutIds.CONTINUE_LAYOUT);

        menuEnabled = true;
        try {
            LoginButton loginFacebook = null;
            config = getCommonContext();

            String backColor = appConfig.getBackgroundColor();
            SgpLogger.debug(TAG, "playContinueLayout backColor " + backColor);
            // Color.parseColor throws on a malformed value; the outer catch handles that and stops
            // building the rest of the screen.
            if (backColor != null) {
                ((RelativeLayout) findViewById(ViewIds.CONTINUE_BACKGROUND)).setBackgroundColor(Color.parseColor(backColor));
            }
            // Optional images are named by string resources; an empty name leaves the default view
            // or hides the button.
            String infoName = config.getStringResource("TITLE_DRAWABLE_LOGO");
            SgpLogger.info(TAG, "TITLE_DRAWABLE_LOGO : " + infoName);
            if (TextUtils.isEmpty(infoName) == false) {
                getInfoImage = getGetInfoImage();
                getInfoImage.setImageDrawable(config.getDrawable(infoName));
            }

            getAppsButton = getGetAppsButton();
            String drawName = config.getStringResource("GET_DRAWABLE_APP");
            SgpLogger.info(TAG, "GET_DRAWABLE_APP : " + drawName);
            if (TextUtils.isEmpty(drawName) == false) {
                getAppsButton.setImageDrawable(config.getDrawable(drawName));
                getAppsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // buttonNo is set and then put back to BUTTON_NONE before the browser
                        // opens, so returning from the external page finds the screen still
                        // clickable.
                        if (buttonNo == BUTTON_NONE) {
                            buttonNo = BUTTON_APP;
                            try {
                                buttonNo = BUTTON_NONE;
                                // The configured app URL opens in an external viewer with
                                // FLAG_ACTIVITY_NO_HISTORY, so it is not kept in the back stack.
                                Uri uri = Uri.parse(appConfig.getContinueJumpUrlApp());
                                Intent goIntent = new Intent(Intent.ACTION_VIEW, uri);
                                goIntent
                                        .setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                activity.startActivity(goIntent);

                            } catch (Exception e) {
                                if (SgpLogger.isLogEnabled()) {
                                    showErrorDialog("playContinueLayout error :" + e.getMessage());
                                }
                            }
                        }
                    }
                });
            } else {
                getAppsButton.setVisibility(View.GONE);
                getAppsButton.invalidate();
            }

            getMovieButton = getGetMovieButton();
            drawName = config.getStringResource("TITLE_DRAWABLE_MOVIE");
            SgpLogger.info(TAG, "TITLE_DRAWABLE_MOVIE : " + drawName);
            if (TextUtils.isEmpty(drawName) == false) {
                getMovieButton.setImageDrawable(config.getDrawable(drawName));
                getMovieButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The movie button does not change buttonNo; it opens SgpMovieActivity
                        // with a "request_code" extra of 1.
                        if (buttonNo == BUTTON_NONE) {
                            Intent intent = new Intent(SgpWebviewActivity.this, SgpMovieActivity.class);
                            intent.putExtra("request_code", 1);
                            startActivity(intent);
                        }
                    }
                });
            } else {
                getMovieButton.setVisibility(View.GONE);
                getMovieButton.invalidate();
            }

            getTopButton = getGetTopButton();
            drawName = config.getStringResource("GET_DRAWABLE_TOP");
            SgpLogger.info(TAG, "GET_DRAWABLE_TOP : " + drawName);
            if (TextUtils.isEmpty(drawName) == false) {
                getTopButton.setImageDrawable(config.getDrawable(drawName));
                getTopButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Blanks the screen and asks the server to resume play. The reply goes
                        // through startCallback and deviceUserListener to playContinue, which
                        // loads the stored scene or the top URL when no scene is set.
                        if (buttonNo == BUTTON_NONE) {
                            buttonNo = BUTTON_TOP;
                            clearBackground();
                            String term = sgpApplication.getTermId();
                            SgpLogger.warn(TAG, "2－4 Continue TOP_PAGE mGetTopBtn to startPlayGet");
                            gameServerApi.startPlayGet(startCallback, term, sgpApplication.getAuthCode());
                        }
                    }
                });
            } else {
                getTopButton.setVisibility(View.GONE);
                getTopButton.invalidate();
            }

            getMyPageButton = getGetMyPageButton();
            drawName = config.getStringResource("GET_DRAWABLE_MYPAGE");
            SgpLogger.info(TAG, "GET_DRAWABLE_MYPAGE : " + drawName);
            if (TextUtils.isEmpty(drawName) == false) {
                getMyPageButton.setImageDrawable(config.getDrawable(drawName));
                getMyPageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // My Page works like the top button but first stores the My Page URL plus
                        // the owner query as the scene, so playContinue loads that page instead of
                        // the top URL.
                        if (buttonNo == BUTTON_NONE) {
                            buttonNo = BUTTON_MYPAGE;
                            setContentView(LayoutIds.BLANK_LAYOUT);
                            ImageView titileLogoView = (ImageView) activity.findViewById(ViewIds.TITLE_LOGO_IMAGE);
                            String titileLogo = appConfig.getTitleDrawableLogo();
                            SgpLogger.debug(TAG, "playContinueLayout titileLogo " + titileLogo);
                            if (titileLogo != null && titileLogo.length() > 0) {
                                titileLogoView.setImageDrawable(appConfig.loadDrawable(titileLogo));
                            } else {
                                titileLogoView.setVisibility(View.GONE);
                            }
                            titileLogoView.invalidate();

                            // The menu is switched off because this screen only waits for the
                            // server reply.
                            menuEnabled = false;
                            clearBackground();

                            String url = appConfig.getMyPageUrl();
                            url += sgpApplication.getOwnerQuery("?");
                            sgpApplication.setScene(url);
                            SgpLogger.debug(TAG, "2-6 playContinueLayout MY_PAGE startPlayGet url = " + url);
                            gameServerApi.startPlayGet(startCallback, sgpApplication.getTermId(), sgpApplication.getAuthCode());
                        }
                    }
                });
            } else {
                getMyPageButton.setVisibility(View.GONE);
                getMyPageButton.invalidate();
            }

            boolean flg = false;
            // Looks up the Facebook button's id by resource name; 0 means this layout has no such
            // button, so flg stays false and the margin goes on the apps button.
            int id = appConfig.getResourceId("sgpGetFBbtn", "id");
            if (id > 0) {
                loginFacebook = (LoginButton) findViewById(id);
                if (appConfig.isEnableFacebook()) {
                    loginFacebook.setReadPermissions("user_friends");
                    loginFacebook.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            String userId = loginResult.getAccessToken().getUserId();
                            sgpApplication.setFacebookUserId(userId);
                            buttonNo = BUTTON_FACEBOOK;
                            SgpLogger.debug(TAG, "2-5 mFacebookStart CONTINUE_FACEBOOK startGetFacebook");
                            gameServerApi.startGetFacebook(facebookCallback, sgpApplication.getTermId(), sgpApplication.getAuthCode(),
                                    sgpApplication.getFacebookAccessToken(), userId);
                        }

                        @Override
                        public void onCancel() {
                            SgpLogger.debug(TAG, "onCancel");
                        }

                        @Override
                        public void onError(FacebookException e) {
                            SgpLogger.error(TAG, "onError");
                        }
                    });
                    // flg ends up true only when Facebook is enabled and the button's
                    // ALIGN_PARENT_BOTTOM rule is set, meaning it is the bottom-most control.
                    flg = true;

                    // the margin goes on the Facebook button only when it is aligned to the parent's bottom
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) loginFacebook.getLayoutParams();
                    int[] rules = lp.getRules();
                    if (rules[RelativeLayout.ALIGN_PARENT_BOTTOM] == 0) {
                        flg = false;
                    }
                } else {
                    loginFacebook.setVisibility(View.GONE);
                    loginFacebook.invalidate();
                }
            }

            // The margin is this fraction of the display height, truncated to int. Example: a
            // 1920-pixel display and 0.05 give a bottom margin of 96 pixels.
            float ypos = appConfig.getTitleButtonBottomMargin();

            if (flg) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) loginFacebook.getLayoutParams();
                lp.bottomMargin = (int) (SgpImageUtil.getDispHeight(activity) * ypos);
                loginFacebook.invalidate();
            } else {
                // The apps button is looked up again and cast to ImageButton, so it takes the
                // bottom margin whether or not it was hidden above.
                getAppsButton = (ImageButton) findViewById(ViewIds.GET_APPS_BUTTON);
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getAppsButton
                        .getLayoutParams();
                lp.bottomMargin = (int) (SgpImageUtil.getDispHeight(activity) * ypos);
                getAppsButton.invalidate();
            }

            // With autoClick, the scene is cleared so the next playContinue falls back to the top
            // URL, and the Facebook login starts without a tap.
            if (loginFacebook != null && autoClick) {
                sgpApplication.setScene(null);
                loginFacebook.performClick();
            }
        } catch (Exception e) {
            if (SgpLogger.isLogEnabled()) {
                showErrorDialog("SgpWebviewActivity.playContinueLayout: error :" + e.getMessage());
            }
        }
    }

    /**
     * Used for the play limit: shows the title layout with its image hidden and a single dialog
     * whose OK exits the app.
     */
    private void showStartupError(int messageId) {
        SgpLogger.info(TAG, "startupError msgId = " + messageId);
        SgpLogger.debug(TAG, "startupError sgp_title_activity_layout");
        setContentView(LayoutIds.TITLE_LAYOUT);

        menuEnabled = false;

        String backColor = appConfig.getTitleBackgroundColor();
        // The title background is recoloured only when the configured value is non-empty.
        if ( ! TextUtils.isEmpty(backColor) ) {
            ((RelativeLayout) findViewById(ViewIds.TITLE_BACKGROUND)).setBackgroundColor(Color.parseColor(backColor));
        }
        titleImage = (ImageView) findViewById(ViewIds.TITLE_IMAGE);
        titleImage.setVisibility(View.GONE);

        DialogHelper.showOkDialog(SgpWebviewActivity.this,
                new DialogHelper.ButtonCallback() {
                    @Override
                    public void onClick(int which) {
                        doExit();
                    }
                }, getString(messageId) );
    }

    /**
     * The parameter is written to the webView field first, so callers pass the field itself. The
     * finally block always destroys the view and clears the field, even if detaching fails. After
     * this, the lifecycle methods treat the webview as absent.
     */
    private void cleanWebView(final SgpWebView wv) {
        SgpLogger.error(TAG, "webClean");
        webView = wv;
        if (webView != null) {
            try {
                webView.stopLoading();
                webView.setWebChromeClient(null);
                webView.setWebViewClient(null);
                unregisterForContextMenu(webView);
                // The view is removed from its parent before destroy, so the layout no longer
                // holds a destroyed WebView.
                ViewGroup vg = (ViewGroup) webView.getParent();
                if (vg != null)
                    vg.removeView(webView);
            } catch (Exception e) {
                SgpLogger.error(TAG, "webClean " + e.getMessage());
            } finally {
                webView.destroy();
                webView = null;
            }
        }
    }

    /**
     * Shows the error dialog for a failure outside startup, so the start is not cancelled and the
     * dialog never offers continueCreate.
     */
    private void afterError(String hed, int status) {
        SgpLogger.error(TAG, "afterError hed " + hed  + " status " + status);
        showErrorDialog(hed, status, false, false);
    }

    /**
     * ダイアログ表示
     */
    private void showErrorDialog(String hed, int status, final boolean isStart, boolean isFacebook) {
        // Maps a status to a message and to what OK does. 0 is a network error, exiting unless a
        // start request had set buttonNo. 404, 432 and 434 only close the dialog. 433 retries
        // unless it came from Facebook. 499 shows the update dialog instead. Any other status
        // exits with a general message.
        SgpLogger.error(TAG, "afterError hed " + hed  + " status " + status
                                        + " isStart " + isStart + " isFacebook " + isFacebook);
        String msg = null;
        boolean retryFlg = true;
        boolean exitFlg;

        // The title layout replaces the current screen before the message is chosen, so even the
        // 499 path ends on the title screen.
        makeTitleView();

        if (status == 0) {
            // The code line ends in literal zeros. Example: hed "GS" gives "CODE:GS000".
            msg = getString(SgpStrings.NETWORK_ERROR) + String.format("\nCODE:%s000", hed);
            exitFlg = ( ! isStart) || buttonNo == BUTTON_NONE;
            retryFlg = false;
        } else if (status == 404) {
            msg = getString(SgpStrings.ERROR_NOT_FOUND);
            exitFlg = false;
            retryFlg = false;
        } else if (status == 499) {
            showUpdateDialog();
            return;
        } else if (status == 432) {
            msg = getString(SgpStrings.ERROR_CODE_432);
            exitFlg = false;
            retryFlg = false;
        } else if (status == 433) {
            msg = getString(SgpStrings.ERROR_CODE_433);
            exitFlg = false;
            if (isFacebook) {
                retryFlg = false;
            }
        } else if (status == 434) {
            msg = getString(SgpStrings.ERROR_CODE_434);
            exitFlg = false;
            retryFlg = false;
        } else {
            msg = getString(SgpStrings.ERROR_GENERAL);
            if (status > 0) {
                // Positive statuses are zero-padded to three digits. Example: hed "GS" with status
                // 7 gives "CODE:GS007", and status 500 gives "CODE:GS500"; statuses below zero get
                // the fixed code SGPWA01.
                msg += String.format(Locale.US, "\nCODE:%s%03d", hed, status);
            } else {
                msg += "\nCODE:SGPWA01";
            }
            exitFlg = true;
            retryFlg = false;
        }

        // For start errors, the start state is cancelled in the application before the dialog
        // appears.
        if (isStart) {
            sgpApplication.cancelStart();
        }

        if (msg != null) {
            // The fallback title layout is built only when none of the title, continue or top
            // containers is on screen.
            if ((findViewById(ViewIds.TITLE_BACKGROUND) == null)
                    && (findViewById(ViewIds.CONTINUE_BACKGROUND) == null)
                    && (findViewById(ViewIds.TOP_CONTAINER) == null)) {
                setContentView(LayoutIds.TITLE_LAYOUT);
                menuEnabled = false;
                String backColor = appConfig.getTitleBackgroundColor();
                if (backColor != null) {
                    ((RelativeLayout) findViewById(ViewIds.TITLE_BACKGROUND))
                            .setBackgroundColor(Color.parseColor(backColor));
                }
                ((ImageView) findViewById(ViewIds.TITLE_IMAGE)).setImageDrawable(appConfig.loadDrawable("top_img"));
                ImageView sub = (ImageView) findViewById(ViewIds.SUBTITLE_IMAGE);
                sub.setVisibility(View.GONE);
            }
            // The flags are copied into finals so the anonymous dialog callback can read them.
            final boolean retry = retryFlg;
            final boolean exit = exitFlg;

            DialogHelper.showOkDialog(activity,
                    new DialogHelper.ButtonCallback() {
                        @Override
                        public void onClick(int which) {
                            SgpLogger.error(TAG, "onClick afterError retryFlg " + retry
                                    + " exitFlg " + exit + " isStartFlg " + isStart);
                            // Retry wins over exit, and exit wins over restart. retry(2) reruns
                            // continueCreate after two seconds. A start error with neither flag
                            // reruns it at once, and anything else just closes the dialog.
                            if (retry) {
                                retry(2);
                            } else if (exit) {
                                doExit();
                            } else if (isStart) {
                                continueCreate();
                            }
                        }
                    }, msg);
        }
    }

    /**
     * Called from onCreate. When offline, Retry calls this method again and Cancel exits, so the
     * app leaves this loop only by reaching continueCreate or exiting.
     */
    private void checkConnected() {
        SgpLogger.debug(TAG, "checkConnected");
        if (SgpNetworkUtils.isConnected(this)) {
            continueCreate();
        } else {
            String[] btns = new String[]{getString(SgpStrings.RETRY),
                    getString(android.R.string.cancel)};
            DialogHelper.showCustomDialog(SgpWebviewActivity.this,
                    new DialogHelper.ButtonCallback() {
                        @Override
                        public void onClick(int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                checkConnected();
                            } else {
                                doExit();
                            }
                        }
                    }, getString(SgpStrings.NETWORK_ERROR), null, btns);
        }
    }

    /**
     * 開始処理を指定秒数後にやり直す
     */
    private void retry(int seconds) {
        // new Handler() binds to the calling thread's looper, so continueCreate runs back on that
        // thread. The 1000L makes the multiply long. Example: 2 seconds gives 2000 ms.
        SgpLogger.debug(TAG, "retry " + seconds);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                continueCreate();
            }
        }, seconds * 1000L);
    }

    private void clearBackground() {
        // Replaces the screen with the blank layout and hides its logo; button handlers call it
        // just before sending a server request so no buttons stay visible.
        SgpLogger.warn(TAG, "clearBg");
        setContentView(LayoutIds.BLANK_LAYOUT);
        ImageView titileLogoView = (ImageView) findViewById(ViewIds.TITLE_LOGO_IMAGE);
        titileLogoView.setVisibility(View.GONE);
        titileLogoView.invalidate();
    }

    private void continueCreate() {

        try {
            // Chooses where startup goes: offline dialog, new-user create screen, continue screen,
            // or a direct server start. It is re-entered from the offline dialog, retry,
            // showErrorDialog and restartPlay.
            SgpLogger.debug(TAG, "continueCreate");
            setContentView(LayoutIds.BLANK_LAYOUT);
            menuEnabled = true;
            config = getCommonContext();

            String titileLogo;
            ImageView titileLogoView = (ImageView) findViewById(ViewIds.TITLE_LOGO_IMAGE);
            titileLogo = appConfig.getTitleDrawableLogo();
            if (TextUtils.isEmpty(titileLogo) == false) {
                titileLogoView.setImageDrawable(config.getDrawable(titileLogo));
            } else {
                titileLogoView.setVisibility(View.GONE);
            }
            titileLogoView.invalidate();

            int id = 0;
            String url = null;
            // The offline check is repeated here because this method is also reached through retry
            // and restartPlay, not only after checkConnected.
            if ( ! SgpNetworkUtils.isConnected(this)) {
                String[] btns = new String[]{getString(SgpStrings.RETRY),
                        getString(android.R.string.cancel)};
                DialogHelper.showCustomDialog(this,
                        new DialogHelper.ButtonCallback() {
                            @Override
                            public void onClick(int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    continueCreate();
                                } else {
                                    doExit();
                                }
                            }
                        }, getString(SgpStrings.NETWORK_ERROR), null, btns);
                return;
            }

            try {
                SgpUtility.checkStorage(this);
            } catch (Exception e) {
                // a failed storage check aborts the startup
                throw new NullPointerException();
            }

            Intent intent1 = getIntent();
            String message = null;
            try {
                // getStringExtra returns null when the launch intent has no "url" extra; the scene
                // is then null and playContinue falls back to the top URL.
                url = intent1.getStringExtra("url");
            } catch (Exception e1) {
                SgpLogger.error(TAG, e1.getMessage());
            }

            SgpLogger.info(TAG, "continueCreate setScene " + url);
            sgpApplication.setScene(url);

            // New users always get the create screen; billing recovery and the "from" check apply
            // only to existing users.
            if (sgpApplication.isNewUser()) {
                SgpLogger.info(TAG, "新規 createNewStartView");
                createNewStartView();
            } else {
                // The recovery flag is cleared before recovery starts, so it runs once even if
                // continueCreate runs again.
                if (sgpApplication.isRecoveryRequired()) {
                    sgpApplication.clearRecoveryRequired();
                    firstRecovery();
                }
                try {
                    message = intent1.getStringExtra("from");
                    SgpLogger.info(TAG, "continueCreate message " + message);
                    // The continue screen is chosen only when there is no "from" extra and the
                    // "gametop_btn_mypage" drawable exists. Otherwise id stays 0 and startPlayFcm
                    // resumes play directly through startCallback.
                    if (TextUtils.isEmpty(message)) {
                        id = appConfig.getResourceId("gametop_btn_mypage", "drawable");
                    }
                } catch (Exception e) {
                    SgpLogger.error(TAG, e.getMessage());
                }
                SgpLogger.info(TAG, "continueCreate id " + id);
                if (id > 0) {
                    SgpLogger.info(TAG, "to playContinueLayout");
                    showContinueLayout();
                } else {
                    SgpLogger.info(TAG, "3-1 startPlayFcm");
                    gameServerApi.startPlayFcm(startCallback, sgpApplication.getTermId(), sgpApplication.getAuthCode());
                }
            }
        } catch (Exception e) {
            // Exceptions, including the storage failure turned into NullPointerException above,
            // are reported only when logging is enabled.
            if (SgpLogger.isLogEnabled()) {
                showErrorDialog( "SgpWebviewActivity continueCreate : error :" + e.getMessage());
            }
        }
    }

    private void createNewStartView() {

        // Builds the new-user screen; the Google button is always hidden, and the start button is
        // always shown without checking its resource name.
        SgpLogger.error(TAG, "createNewStartView sgp_create_layout");
        setContentView(LayoutIds.CREATE_LAYOUT);
        menuEnabled = true;
        config = getCommonContext();
        String createButtonTop = null;
        try {
            String backColor = appConfig.getBackgroundColor();
            if (backColor != null) {
                ((RelativeLayout) findViewById(ViewIds.CREATE_BACKGROUND))
                        .setBackgroundColor(Color.parseColor(backColor));
            }
            boolean flg = false;
            // buttonNo is reset so a screen rebuilt after a failed or cancelled request accepts
            // taps again.
            buttonNo = BUTTON_NONE;

            String infoName = config.getStringResource("TITLE_DRAWABLE_LOGO");
            SgpLogger.info(TAG, "TITLE_DRAWABLE_LOGO : " + infoName);
            if (TextUtils.isEmpty(infoName) == false) {
                createInfoImage = getCreateInfoImage();
                createInfoImage.setImageDrawable(config.getDrawable(infoName));
            }

            // The Google button stays hidden but is still used for the bottom-margin fallback
            // further down.
            googleButton = getGoogleButton();
            googleButton.setVisibility(View.GONE);
            googleButton.invalidate();

            createMovieButton = getCreateMovieButton();
            String movieName = config.getStringResource("TITLE_DRAWABLE_MOVIE");
            SgpLogger.info(TAG, "TITLE_DRAWABLE_MOVIE : " + movieName);
            if (TextUtils.isEmpty(movieName) == false) {
                createMovieButton.setImageDrawable(config.getDrawable(movieName));
                createMovieButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The movie button does not set buttonNo; it launches the intent built by
                        // SgpMovieActivity.createResultIntent.
                        if (buttonNo == BUTTON_NONE) {
                            Intent intent = SgpMovieActivity.createResultIntent(activity);
                            SgpLogger.debug(TAG, "movieButton onClick");
                            startActivity(intent);
                        }
                    }
                });
            } else {
                createMovieButton.setVisibility(View.GONE);
                createMovieButton.invalidate();
            }

            createButton = getCreateButton();
            createButtonTop = config.getStringResource("CREATE_DRAWABLE_START");
            SgpLogger.debug(TAG, "CREATE_DRAWABLE_START : " + createButtonTop);
            createButton.setImageDrawable(config.getDrawable(createButtonTop));

            createButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starts account creation for the current term id; the reply goes through
                    // startCallback and deviceUserListener, where BUTTON_CREATE leads to ad
                    // tracking for the new user.
                    if (buttonNo == BUTTON_NONE) {
                        SgpLogger.warn(TAG, "1-1 NEW_USER createNewStartView startCreate");
                        buttonNo = BUTTON_CREATE;
                        clearBackground();
                        String term = sgpApplication.getTermId();
                        SgpLogger.warn(TAG, "startCreate term = " + term);
                        gameServerApi.startCreate(startCallback, term);
                    }
                }
            });

            createAppButton = getCreateAppButton();
            String appName = config.getStringResource("CREATE_DRAWABLE_APP");
            SgpLogger.info(TAG, "CREATE_DRAWABLE_APP : " + appName);
            if (TextUtils.isEmpty(appName) == false) {
                createAppButton.setImageDrawable(config.getDrawable(appName));
                createAppButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (buttonNo == BUTTON_NONE) {
                            try {
                                Uri uri = Uri.parse(appConfig.getContinueJumpUrlApp());
                                Intent goIntent = new Intent(Intent.ACTION_VIEW, uri);
                                goIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                activity.startActivity(goIntent);

                            } catch (Exception e) {
                                if (SgpLogger.isLogEnabled()) {
                                    showErrorDialog("createNewStartView: error :" + e.getMessage());
                                }
                            }
                        }
                    }
                });
            } else {
                createAppButton.setVisibility(View.GONE);
                createAppButton.invalidate();
            }

            LoginButton loginFacebook = null;
            int id = appConfig.getResourceId("sgpCreateFBbtn", "id");
            if (id > 0) {
                loginFacebook = (LoginButton) findViewById(id);
                if (appConfig.isEnableFacebook()) {
                    loginFacebook.setReadPermissions("user_friends");

                    loginFacebook.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                                @Override
                                public void onSuccess(LoginResult loginResult) {
                                    String userId = loginResult.getAccessToken().getUserId();
                                    sgpApplication.setFacebookUserId(userId);
                                    buttonNo = BUTTON_CREATE_FACEBOOK;
                                    String term = sgpApplication.getTermId();
                                    SgpLogger.debug(TAG, "API_3 NEW_FACEBOOK startGetFacebook term = " + term);
                                    gameServerApi.startGetFacebook(facebookCallback, term, sgpApplication.getAuthCode(),
                                            sgpApplication.getFacebookAccessToken(), userId);
                                }

                                @Override
                                public void onCancel() {
                                    SgpLogger.debug(TAG, "FB_button onCancel");
                                }

                                @Override
                                public void onError(FacebookException e) {
                                    SgpLogger.error(TAG, "FB_button onError " + e.getMessage());
                                }
                            });

                    // As on the continue screen, the margin goes on the Facebook button only when
                    // it is enabled and bottom-aligned.
                    flg = true;

                    // the margin goes on the Facebook button only when it is aligned to the parent's bottom
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) loginFacebook
                            .getLayoutParams();
                    int[] rules = lp.getRules();
                    if (rules[RelativeLayout.ALIGN_PARENT_BOTTOM] == 0) {
                        flg = false;
                    }

                } else {
                    loginFacebook.setVisibility(View.GONE);
                    loginFacebook.invalidate();
                }
            }

            // When the package name contains "oncef", no bottom margin is applied and the layout
            // keeps its own spacing.
            if (packageName.contains("oncef")) {
                SgpLogger.debug(TAG, "createNewStartView setupImageView");
            } else {
                float ypos = appConfig.getTitleButtonBottomMargin();

                if (flg) {
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) loginFacebook
                            .getLayoutParams();
                    lp.bottomMargin = (int) (SgpImageUtil.getDispHeight(activity) * ypos);
                    loginFacebook.invalidate();
                } else {
                    // Without a bottom-aligned Facebook button, the margin goes on the hidden
                    // Google button, using the same fraction-of-height calculation as the continue
                    // screen.
                    googleButton = getGoogleButton();
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) googleButton
                            .getLayoutParams();
                    lp.bottomMargin = (int) (SgpImageUtil.getDispHeight(this) * ypos);
                    googleButton.invalidate();
                }
            }
        } catch (Exception e) {
            if (SgpLogger.isLogEnabled()) {
                showErrorDialog("createNewStartView error :" + e.getMessage());
            }
        }
    }

    private String createTopUrl() {
        // The top URL with the owner query appended, built from the current auth code and term id.
        String top = getCommonHelper().getTopUrl();
        top += QueryStrings.buildOwnerUrlQuery(sgpApplication.getAuthCode(), sgpApplication.getTermId());
        SgpLogger.info(TAG, "createTopUrl topUrl = " + top);
        return top;
    }

    private void doFacebookLogout() {
        // Resets buttonNo, clears the stored Facebook user id and ends the Facebook SDK session,
        // so the next login starts fresh.
        SgpLogger.debug(TAG, "doFacebookLogout");
        buttonNo = BUTTON_NONE;
        sgpApplication.setFacebookUserId(null);
        LoginManager.getInstance().logOut();
    }

    private void installAdManager(String authCode) {
        // Reports a new user to the ad tracking manager only for the two create codes and only
        // when the manager exists; other buttonNo values do nothing.
        SgpLogger.debug(TAG, "installAdManager authCode " + (authCode == null ? "null" : "***")
                + " mButtonNo" + buttonNo);
        if (buttonNo == BUTTON_CREATE || buttonNo == BUTTON_CREATE_FACEBOOK) {
            if (sgpApplication.getAdTrackingManager() != null) {
                SgpLogger.debug(TAG, "call AdManager");
                sgpApplication.getAdTrackingManager().onNewUser(this, authCode);
            }
        }
    }

    private void makeTitleView() {
        // Shows the title layout with the configured background and title logo; exceptions are
        // reported only when logging is enabled.
        SgpLogger.info(TAG, "makeTitleView");
        try {
            SgpLogger.info(TAG, "makeTitleView sgp_title_activity_layout");
            setContentView(LayoutIds.TITLE_LAYOUT);

            menuEnabled = false;

            String backColor = appConfig.getTitleBackgroundColor();
            // Unlike showStartupError, this checks only for null, so an empty colour string
            // reaches Color.parseColor and the catch below.
            if (backColor != null) {
                ((RelativeLayout) findViewById(ViewIds.TITLE_BACKGROUND)).setBackgroundColor(Color.parseColor(backColor));
            }


            titleImage = (ImageView) findViewById(ViewIds.TITLE_IMAGE);
            String name = appConfig.getTitleDrawableLogo();
            if (TextUtils.isEmpty(name) == false) {
                Drawable drawable = appConfig.loadDrawable(name);
                titleImage.setImageDrawable(drawable);
            }
        } catch (Exception e) {
            if (SgpLogger.isLogEnabled()) {
                showErrorDialog("SgpWebviewActivity.makeTitleView: error :" + e.getMessage());
            }
        }
    }

    private void playContinue() {
        // The last step of every successful start path. It resets buttonNo, prepares the start,
        // and loads the stored scene or the top URL into the webview layout. The scene is stored
        // back so later code sees the URL that was actually loaded.
        SgpLogger.warn(TAG, "playContinue");

        try {
            buttonNo = BUTTON_NONE;
            String url = null;
            sgpApplication.prepareStart();
            url = sgpApplication.getScene();
            if (TextUtils.isEmpty(url)) {
                url = createTopUrl();
            }
            sgpApplication.setScene(url);

            SgpLogger.info(TAG, "playContinue url = " + url);

            setContentView(LayoutIds.WEBVIEW_LAYOUT);

            menuEnabled = false;
            webView = (SgpWebView) findViewById(ViewIds.WEBVIEW);
            // Without a webview in the layout the game cannot run, so the app exits.
            if (webView == null) {
                doExit();
            } else {
                sgpApplication.setWebView(webView);
                webView.initSetting(this);
                // "#00000000" is fully transparent ARGB, so the layout behind shows until the page
                // draws.
                webView.setBackgroundColor(Color.parseColor("#00000000"));
                webView.loadPage(url);
                // The startup screens' images are released only after the page load has begun.
                cleanImageViews();
            }
        } catch (Exception e) {
            if (SgpLogger.isLogEnabled()) {
                showErrorDialog("playContinue error :" + e.getMessage());
            }
        }
    }

    private void showContinueLayout() {
        playContinueLayout(false);
    }
    /**
     * Billing系処理開始
     * 
     * @param aRecoverListener
     *            リカバリコールバック
     */
    public void startBillingRecovery(SgpBillingRecovery.BillingRecoveryListener aRecoverListener) {
        // The recovery object is created once and shared with firstRecovery; the listener is
        // passed on each start.
        if (billingRecovery == null) {
            billingRecovery = new SgpBillingRecovery(this);
        }
        if (billingRecovery != null) {
            billingRecovery.start(aRecoverListener);
        }
    }

    public void restartPlay() {
        SgpLogger.debug(TAG, "restartPlay");
        // The stored account is cleared before continueCreate decides the next screen.
        sgpApplication.clearAccount();
        continueCreate();
    }

    public void sendWebAudienceCallback(String placementID, boolean isAdShow) {
        // Does nothing when there is no webview. The script comes from JsFanCallback with the
        // placement id, audienceTag and the show flag. KitKat and later evaluate it directly
        // without a result callback; older versions run it as a "javascript:" URL.
        SgpLogger.info(TAG, "sendWebAudienceCB placementID:isShow = " + placementID + ":"
                + isAdShow);
        if (webView == null) {
            return;
        }

        String script = JsFanCallback.fanCallbackScript(placementID, audienceTag, isAdShow);
        SgpLogger.error(TAG, "FB webAudienceCallBack placementID:isShow = "
                + placementID + ":" + isAdShow);
        String logName = " ★ script = ";
        if (SgpVersionUtil.isKitkatAndOver()) {
            webView.evaluateJavascript(script, null);
            SgpLogger.info(TAG, "evaluateJavascript" + logName + script);
        } else {
            String url = "javascript:" + script;
            webView.loadUrl(url);
            SgpLogger.info(TAG, "loadUrl" + logName + script);
        }
    }

    public void showTopView() {
        // Destroys the current webview and clears the top and navigation containers. It then
        // rebuilds the continue screen with autoClick true, which starts the Facebook login.
        SgpLogger.debug(TAG, "showTopView");
        cleanWebView(webView);
        SgpLayoutUtil.cleanupView(findViewById(ViewIds.TOP_CONTAINER));
        SgpLayoutUtil.cleanupView(findViewById(appConfig.getResourceId("navigationbar_f_layout", "id")));
        playContinueLayout(true);
    }

    public synchronized void viewTimeout() {
        // Synchronized, and skipped while the webview is absent or already holds a dialog, so at
        // most one timeout dialog is shown per webview. Retry reloads the page and swallows any
        // reload error; Cancel only closes the dialog.
        SgpLogger.debug(TAG, "viewTimeout");
        if (webView == null || webView.dialog != null) {
            return;
        }
        String[] btns = new String[]{getString(SgpStrings.RETRY),
                getString(android.R.string.cancel)};
        String msg = getString(SgpStrings.TIMEOUT_MESSAGE);
        webView.dialog = DialogHelper.showCustomDialog(activity, new DialogHelper.ButtonCallback() {
            @Override
            public void onClick(int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    try {
                        webView.reload();
                    } catch (Exception e) {
                    }
                }
            }
        }, msg, null, btns);
    }

    public void cleanImageViews() {
        // Releases the images held by every cached image view, then cleans up the create and
        // continue backgrounds; playContinue calls it after the startup screens are replaced.
        SgpLogger.info(TAG, "cleanImageView");
        clearImageView(titleImage);
        clearImageView(createInfoImage);
        clearImageView(createButton);
        clearImageView(googleButton);
        clearImageView(createMovieButton);
        clearImageView(createAppButton);
        clearImageView(getInfoImage);
        clearImageView(getMyPageButton);
        clearImageView(getTopButton);
        clearImageView(getAppsButton);
        clearImageView(getMovieButton);

        SgpLayoutUtil.cleanupView(findViewById(ViewIds.CREATE_BACKGROUND));
        SgpLayoutUtil.cleanupView(findViewById(ViewIds.CONTINUE_BACKGROUND));
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        SgpLogger.debug(TAG, "dispatchKeyEvent");
        // Only a back-key release is handled here, and only while a webview exists. The first
        // child of the navigation layout works as the back button: when it is enabled the webview
        // goes back in its history, otherwise handleBackPress runs. Returning true consumes the
        // event; the key press itself still reaches super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && webView != null) {
            LinearLayout ll = (LinearLayout) findViewById(appConfig.getResourceId("navibutton_layout", "id"));
            ImageButton b = (ImageButton) ll.getChildAt(0);
            if (b.isEnabled()) {
                webView.goBack();
            } else {
                handleBackPress();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public void doExit() {
        // The webview is destroyed before exitApp runs, so the shutdown does not leave it loading.
        SgpLogger.info(TAG, "doExit");
        cleanWebView(webView);
        exitApp();
    }

    public void showUpdateDialog() {
        // Shows the title screen and an update dialog. OK opens this package's Google Play page,
        // destroys the webview, finishes and kills the process, so no other choice is offered.
        makeTitleView();
        String msg = getString(SgpStrings.UPDATE_MESSAGE);
        DialogHelper.showOkDialogWithTitle(this,
                new DialogHelper.ButtonCallback() {
                    public void onClick(int which) {
                        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id="
                                + getApplication().getPackageName());
                        Intent goUpdate = new Intent(Intent.ACTION_VIEW, uri);
                        goUpdate.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        startActivity(goUpdate);
                        cleanWebView(webView);
                        finish();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }, msg, appConfig.getAppName());
    }

    public void firstRecovery() {
        // Runs billing recovery without a listener, creating the shared recovery object if needed;
        // continueCreate calls it once when the application reports that recovery is needed.
        SgpLogger.error(TAG, "firstRecovery");
        if (billingRecovery == null) {
            billingRecovery = new SgpBillingRecovery(this);
        }
        if (billingRecovery != null) {
            // リカバリー処理実行
            billingRecovery.start(null);
        }
    }

    public ImageView getCreateAppButton() {
        // Each getter repeats findViewById, caches the result in its field and returns it. It
        // returns null when the current layout lacks that id.
        SgpLogger.debug(TAG, "getCreateAppBtn");
        createAppButton = (ImageView) findViewById(ViewIds.CREATE_APP);
        return createAppButton;
    }

    public ImageView getCreateButton() {
        SgpLogger.debug(TAG, "getCreateButton");
        createButton = (ImageView) findViewById(ViewIds.CREATE_BUTTON);
        return createButton;
    }

    public ImageView getCreateInfoImage() {
        SgpLogger.debug(TAG, "getCreateInfo");
        createInfoImage = (ImageView) findViewById(ViewIds.CREATE_INFO);
        return createInfoImage;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        SgpLogger.error(TAG, "onActivityResult requestCode " + requestCode
                        + " resultCode " + resultCode);

        try {
            // As the existing note marks, this request code is the Facebook return; it goes to
            // super and then to callbackManager, which calls the login button's FacebookCallback.
            if (requestCode == 64206) { // Facebook復帰
                super.onActivityResult(requestCode, resultCode, intent);
                callbackManager.onActivityResult(requestCode, resultCode, intent);
            } else if (resultCode < 0) {
                buttonNo = BUTTON_NONE;
                SgpLogger.debug(TAG, "onActivityResult continueCreate ");
            } else {
                switch (requestCode) {
                    case requestCodeBilling: // 課金結果
                        SgpLogger.debug(TAG, "INTENT_BILLING resultCode " + resultCode);
                        // Any billing result other than 1 reloads the current page with recovery
                        // switched on.
                        if (resultCode != 1) {
                            SgpLogger.debug(TAG, "url " + webView.getUrl());
                            webView.loadPageWithRecovery(webView.getUrl(), true);
                        }
                        break;
                    case requestCodeOauthCheck:
                        SgpLogger.error(TAG, "onActivityResult INTENT_OAUTH_CHECK mButtonNo " + buttonNo);
                        // BUTTON_GOOGLE resumes the existing account with its auth code and Google
                        // id; any other buttonNo creates a new account from the Google id.
                        if (buttonNo == BUTTON_GOOGLE) {
                            String googleId = intent.getStringExtra("googleId");
                            SgpLogger.debug(TAG, "継続データ GOOGLE_START startPlayGetGoogle");
                            String term = sgpApplication.getTermId();
                            gameServerApi.startPlayGetGoogle(startCallback, term, sgpApplication.getAuthCode(), googleId);
                        } else {
                            SgpLogger.debug(TAG, "新規データ GOOGLE_START startPlayCreateGoogle");
                            String term = sgpApplication.getTermId();
                            String googleId = intent.getStringExtra("googleId");
                            gameServerApi.startPlayCreateGoogle(startCallback, term, googleId);
                        }
                        break;
                    case requestCodeOauthChange: // アカウント切り替え
                        // An account change clears the saved account and logs out of Facebook when
                        // a Facebook app id is configured. It then fetches the account by Google
                        // id alone, passing a null auth code.
                        sgpApplication.clearAccount();
                        if (TextUtils.isEmpty(config.getStringResource("FACEBOOK_APPID")) == false) {
                            doFacebookLogout();
                        }
                        String googleId = intent.getStringExtra("googleId");
                        SgpLogger.debug(TAG, "新規データ アカウント切り替え startPlayGetGoogle googleId " + googleId);
                        String term = sgpApplication.getTermId();
                        gameServerApi.startPlayGetGoogle(startCallback, term, null, googleId);
                        break;
                    case requestCodeOauthLink:
                        if (resultCode == 200 || resultCode == 201) {
                            String msg = getString(SgpStrings.RESULT_MESSAGE);
                            DialogHelper.showInfoDialog(activity, msg);
                        }
                        break;
                    case requestCodeHistory:
                        // The current page is reloaded with recovery on, whatever the result code.
                        webView.loadPageWithRecovery(webView.getUrl(), true);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            if (SgpLogger.isLogEnabled()) {
                showErrorDialog("SgpWebviewActivity.onActivityResult: error :" + e.getMessage());
            }
            // Runs even after the debug dialog above. afterError with status 500 takes the general
            // branch of showErrorDialog, so the message ends in "CODE:AP500" and OK exits.
            afterError("AP", 500);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String facebookId = null;
        // After a process restart, the device user is rebuilt from the DUK_ keys written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            Integer number = null;

            String androidID = savedInstanceState.getString("DUK_ANDROIDID");
            String appId = savedInstanceState.getString("DUK_APPID");
            String termId = savedInstanceState.getString("DUK_TERMID");
            String authCode = savedInstanceState.getString("DUK_AUTHCODE");
            String googleId = savedInstanceState.getString("DUK_GOOGLEID");
            facebookId = savedInstanceState.getString("DUK_FACEBOOKID");
            // getInt returns 0 when the status key is missing.
            number = savedInstanceState.getInt("DUK_STATUS");

            try {
                DeviceUser deviceUser = new DeviceUser(androidID, appId, termId, authCode, googleId, facebookId, number);
                sgpApplication.setDeviceUser(deviceUser);
            } catch (Exception e) {
                // If the saved values cannot form a DeviceUser, the failure is logged with the
                // application's current device user and the app exits.
                SgpLogger.logException(e, TAG, "onCreate saveInstanceState Failure: "
                        + e.getMessage() + " / " + sgpApplication.getDeviceUser().toString());
                exitApp();
            }

            SgpLogger.logErrorTrace(TAG, "onCreate saveInstanceState Success: " + sgpApplication.getDeviceUser().toString());
        }

        // The API and the callback manager must exist before checkConnected, because when online
        // it calls continueCreate, which can send requests and register Facebook callbacks at
        // once.
        gameServerApi = new AccountApi(this);

        if (appConfig.isEnableFacebook()) {
            callbackManager = CallbackManager.Factory.create();
        }

        checkConnected();

        // The ad tracking manager is created once in the application; the launch event is sent on
        // every onCreate with the current auth code.
        if (sgpApplication.getAdTrackingManager() == null) {
            sgpApplication.initAdTrackingManager(this);
            SgpLogger.debug(TAG, "create setAdManager");
        }
        sgpApplication.getAdTrackingManager().sendAdjustLaunchEvent(sgpApplication.getAuthCode());
    }

    @Override
    public void onDestroy() {
        SgpLogger.info(TAG, "onDestroy");
        // The JavaScript helper is released before cleanWebView destroys the webview.
        if (webView != null) {
            SgpJavaScriptInterface tmpWebHelper = webView.helper;
            if (tmpWebHelper != null) {
                tmpWebHelper.release();
            }

        }

        cleanWebView(webView);
        super.onDestroy();
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // The options menu opens on long press only while menuEnabled is set by the current
        // screen.
        if (menuEnabled) {
            openOptionsMenu();
        }
    }

    @Override
    public void onLowMemory() {
        SgpLogger.info(TAG, "onLowMemory");
    }

    @Override
    public void onPause() {
        SgpLogger.info(TAG, "onPause");
        if (webView != null) {
            try {
                // WebView.onPause is called by reflection, and a failed lookup or call is only
                // logged; sounds are stopped afterwards either way.
                webView.getClass().getMethod("onPause").invoke(webView);
            } catch (Exception e) {
                SgpLogger.error(TAG, "onPause " + e.getMessage());
            }
        } else {
            SgpLogger.info(TAG, "onPause null mWebView");
        }
        if (webView != null) {
            SgpJavaScriptInterface tmpWebHelper = webView.helper;
            if (tmpWebHelper != null) {
                tmpWebHelper.stopSounds();
            }
        }

        super.onPause();
    }

    @Override
    @SuppressLint("Override")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        SgpLogger.debug(TAG, "onRequestPermissionsResult requestCode = " + requestCode);
        SgpLogger.debug(TAG, "grantResultsLength  = " + grantResults.length);

        // Only request code 3 is handled. All results must be granted; one denial shows a dialog
        // that exits. An empty result array is only logged.
        switch (requestCode) {
            case 3:
                int grantResultsLength = grantResults.length;
                if (grantResultsLength > 0) {
                    boolean isChekResult = true;
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            isChekResult = false;
                            break;
                        }
                    }
                    SgpLogger.debug(TAG, "isChekResult = " + isChekResult);
                    if (isChekResult) {
                        SgpLogger.debug(TAG, "許可");
                    } else {
                        SgpLogger.debug(TAG, "拒否");
                        DialogHelper.showOkDialog(this,
                                new DialogHelper.ButtonCallback() {
                                    @Override
                                    public void onClick(int which) {
                                        SgpWebviewActivity.this.doExit();
                                    }
                                }, getString(SgpStrings.PERMISSION_DENIED));
                    }
                } else {
                    SgpLogger.debug(TAG, "grantResultsLength 0");
                }
                break;
        }
    }

    @Override
    public void onRestart() {
        // Resumes sounds only when isTapjoyShow is set, while onResume resumes them only when it
        // is not. A restart therefore resumes them once, whichever way the flag is set.
        super.onRestart();
        SgpLogger.warn(TAG, "onRestart isTapjoyShow " + isTapjoyShow);
        if (webView != null) {
            SgpJavaScriptInterface tmpWebHelper = webView.helper;
            if (tmpWebHelper != null) {
                if (isTapjoyShow) {
                    tmpWebHelper.resumeSounds();
                    SgpLogger.warn(TAG, "onRestart resumeSound");
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        SgpLogger.warn(TAG, "onResume isTapjoyShow " + isTapjoyShow);
        // Sounds resume here only while isTapjoyShow is false; the webview's own onResume then
        // runs by reflection, and any failure is only logged.
        if ((webView != null) && ((webView.helper != null) && (!this.isTapjoyShow))) {
            SgpLogger.warn(TAG, "onResume resumeSound");
            this.webView.helper.resumeSounds();
        }
        if (webView != null) {
            try {
                webView.getClass().getMethod("onResume").invoke(webView);
            } catch (Exception e) {
                SgpLogger.error(TAG, e.getMessage());
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Writes every DeviceUser field under the DUK_ keys that onCreate reads back, before the
        // superclass saves its own state.
        SgpLogger.debug(TAG, "onSaveInstanceState : " + sgpApplication.getDeviceUser().toString());
        savedInstanceState.putString("DUK_ANDROIDID", sgpApplication.getDeviceUser().getAndroidId());
        savedInstanceState.putString("DUK_APPID", sgpApplication.getDeviceUser().getAppId());
        savedInstanceState.putString("DUK_TERMID", sgpApplication.getDeviceUser().getTermId());
        savedInstanceState.putString("DUK_AUTHCODE", sgpApplication.getDeviceUser().getAuthCode());
        savedInstanceState.putString("DUK_GOOGLEID", sgpApplication.getDeviceUser().getGoogleId());
        savedInstanceState.putString("DUK_FACEBOOKID", sgpApplication.getDeviceUser().getFacebookId());
        savedInstanceState.putInt("DUK_STATUS", sgpApplication.getDeviceUser().getStatus());

        super.onSaveInstanceState(savedInstanceState);

    }

    @Override
    public void onStart() {
        super.onStart();
        // On Marshmallow and later this only logs; no permission request is made here.
        if (SgpVersionUtil.isMarshmallowAndOver()) {
            SgpLogger.warn(TAG, "onStart checkSgpPermission");
        }
    }

    public ImageView getCreateMovieButton() {
        // Same pattern as the other getters: looks the view up again in the current layout and
        // caches it.
        SgpLogger.debug(TAG, "getCreateMovieBtn");
        createMovieButton = (ImageView) findViewById(ViewIds.CREATE_MOVIE);
        return createMovieButton;
    }

    public ImageView getGetAppsButton() {
        // The apps button is read as an ImageView here, while playContinueLayout looks it up again
        // as an ImageButton for the margin.
        SgpLogger.debug(TAG, "getGetAppsBtn");
        getAppsButton = (ImageView) findViewById(ViewIds.GET_APPS_BUTTON);
        return getAppsButton;
    }

    public ImageView getGetInfoImage() {
        // Returns null on layouts without the info image, which is why callers use it only after
        // setting the continue layout.
        SgpLogger.debug(TAG, "getGetInfo");
        getInfoImage = (ImageView) findViewById(ViewIds.GET_INFO);
        return getInfoImage;
    }

    public ImageView getGetMovieButton() {
        // Cached so cleanImageViews can release the movie button's image later.
        SgpLogger.debug(TAG, "getGetMovieBtn");
        getMovieButton = (ImageView) findViewById(ViewIds.GET_MOVIE);
        return getMovieButton;
    }

    public ImageView getGetMyPageButton() {
        // Looked up again on each call, since the My Page button exists only on the continue
        // layout.
        SgpLogger.debug(TAG, "getGetMyPageBtn");
        getMyPageButton = (ImageView) findViewById(ViewIds.GET_MYPAGE);
        return getMyPageButton;
    }

    public ImageView getGetTopButton() {
        // Looked up again on each call, since the top button exists only on the continue layout.
        SgpLogger.debug(TAG, "getGetTopBtn");
        getTopButton = (ImageView) findViewById(ViewIds.GET_TOP);
        return getTopButton;
    }

    public ImageView getGoogleButton() {
        // Called twice while building the create screen: once to hide the button and once to set
        // its bottom margin.
        SgpLogger.debug(TAG, "getGoogleButton");
        googleButton = (ImageView) findViewById(ViewIds.GOOGLE_BUTTON);
        return googleButton;
    }
}
