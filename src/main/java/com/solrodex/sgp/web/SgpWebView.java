/*
 * A WebView subclass that ties page URLs to the app's navigation bar, receipt recovery, wake lock,
 * image saving and a view timer. initSetting must run first, because every other method uses the
 * activity field it sets. It loads URL pattern arrays from the app config, sizes the navigation
 * buttons, and installs the clients and a long-press handler. The URL check methods compare a page
 * URL against those arrays. loadPageWithRecovery sends loads through a connectivity check and
 * optional billing recovery, and uses the reloading, pendingUrl and lastUrl fields to avoid
 * loading the same page twice.
 */
package com.solrodex.sgp.web;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.solrodex.sgp.ImageDownloader;
import com.solrodex.sgp.ResourceConfig;
import com.solrodex.sgp.SgpStrings;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.ViewIds;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.sgp.billing.SgpBillingRecovery;
import com.solrodex.sgp.common.WebViewAppNavigationButtonManager;
import com.solrodex.sgp.dialog.DialogHelper;
import com.solrodex.sgp.log.SgpLogger;
import com.solrodex.sgp.util.SgpImageUtil;
import com.solrodex.sgp.util.SgpNetworkUtils;
import com.solrodex.sgp.util.SgpVersionUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class SgpWebView extends WebView {
    private final static String TAG = SgpWebView.class.getSimpleName();

    /**
     * Set only in initSetting and null until then, so any method that uses it before that call
     * throws a NullPointerException.
     */
    private SgpWebviewActivity activity = null;
    public AlertDialog dialog = null;
    private SgpWebTimer timer = null;
    public SgpJavaScriptInterface helper = null;
    private WebViewAppNavigationButtonManager naviButtonManager = null;
    /**
     * URL pattern arrays, each read once in initSetting; entries are mostly matched as substrings
     * of the page URL.
     */
    private String[] hideNaviUrls = null;
    private String[] disabledNaviUrls = null;
    /**
     * Space kept under the WebView, as its bottom margin, while the navigation bar is visible;
     * computed from the first button in initSetting.
     */
    private int naviBarHeight = 0;
    private String[] saveImageUrls = null;
    public String[] noTitleUrls = null;
    private String[] receiptUrls = null;
    private String[] wakeLockUrls = null;
    private Context appContext = null;
    /**
     * Set by checkSendReceipt for every non-data URL and cleared by loads; the recovery listener
     * also reloads when this is null.
     */
    private String lastUrl = null;
    /**
     * URL that was just reloaded after billing recovery; one later plain load of the same URL is
     * skipped.
     */
    private String pendingUrl = null;
    /**
     * Set just before the recovery reload; the next loadPageWithRecovery call clears it and does
     * nothing else.
     */
    private Boolean reloading = false;
    /**
     * Cached on first use in isNaviHidden; the top page URL is compared without its query string.
     */
    private String topPageUrl = null;
    /**
     * Cached on first use in checkSendReceipt from the config's my-page URL; any URL containing it
     * triggers recovery.
     */
    private String receiptUrlKey = null;

    public SgpWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The application context is used for the Toast in checkSendReceipt and for the
        // ResourceConfig lookup during loads.
        this.appContext = context.getApplicationContext();
    }

    public boolean pageLoaded = false;

    /**
     * 遷移先URLのナビ表示・非表示
     */
    @SuppressLint("DefaultLocale")
    private boolean isNaviHidden(String murl) {
        SgpLogger.debug(TAG, "checkUrl url = " + murl);
        //data:URLはナビ表示においてFalseにし、ナビ表示・非表示処理に影響しないようにする。
        if (murl.indexOf("data:") == 0) {
            return false;
        }
        //url直接アクセス用に、どのURLに遷移しても必ず保存する
        activity.getSgpApplication().setCurrentUrl(murl);

        URL url = null;
        try {
            url = new URL(murl);

        } catch (MalformedURLException e) {
            SgpLogger.error(TAG, "MalformedURLException " + e.getMessage());
            return false;
        }
        String nurl = murl.replace("?" + url.getQuery(), "");

        //トップページの場合はナビなし
        if (topPageUrl == null) {
            topPageUrl = activity.getCommonHelper().getTopUrl();
        }
        if (nurl.compareTo(topPageUrl) == 0) {
            SgpLogger.debug(TAG, "トップページならナビは非表示");
            return true;
        }

        boolean ret = false;

        // An entry with '=' after its first character is a key=value query rule; otherwise it is a
        // plain substring of the whole URL, query included.
        if (hideNaviUrls != null && hideNaviUrls.length > 0) {
            for (int i = 0; i < hideNaviUrls.length; i++) {
                if (hideNaviUrls[i].indexOf('=') > 0) {
                    String[] key = hideNaviUrls[i].split("=");
                    SgpLogger.debug(TAG, "mNaviHideUrls split key " + key);
                    String[] values = null;

                    if (url.getQuery() != null) {
                        // Example: rule "tab=shop" and query "a=1&tab=news_shop" give the
                        // parameter "tab=news_shop", so values is ["news","shop"], which matches
                        // and hides the bar.
                        String[] params = url.getQuery().split("&");
                        for (int j = 0; j < params.length; j++) {
                            // Only the first parameter that starts with the key is read; later
                            // parameters with the same key are ignored.
                            if (params[j].indexOf(key[0] + "=") == 0) {
                                String[] tmp = params[j].split("=", -1);
                                values = tmp[1].split("_");
                                break;
                            }
                        }
                    }
                    if (values != null) {
                        for (int j = 0; j < values.length; j++) {
                            if (values[j].compareTo(key[1]) == 0) {
                                ret = true;
                                break;
                            }
                        }
                    }
                    if (ret) {
                        break;
                    }

                } else {
                    if (murl.contains(hideNaviUrls[i])) {
                        ret = true;
                        break;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Any exception from dismiss is ignored, so the field is still cleared and the next dialog can
     * be tracked.
     */
    private void dismissDialog() {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
            }
            dialog = null;
        }
    }

    /**
     * Asks the user for confirmation, then downloads the image into the public Pictures directory
     * under the last segment of the URL path.
     */
    private void saveImage(final String url) {
        SgpLogger.info(TAG, "saveImage imageUrl " + url);
        try {
            URL imageUrl = new URL(url);

            String dir = null;

            dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
            String path = imageUrl.getPath();
            SgpLogger.info(TAG, "saveImage path " + dir);
            path = path.substring(path.lastIndexOf('/'));
            String msg = null;
            File file = new File(dir + path);
            // The confirmation text depends on whether a file with that name exists already, which
            // warns about overwriting it.
            if (file.exists()) {
                msg = activity.getAppConfig().getString("SGP_MSG_CONFIRM_SAVE_IMG_OVERWRITE");
            } else {
                msg = activity.getAppConfig().getString("SGP_MSG_CONFIRM_SAVE_IMG");
            }
            final String outPath = dir + path;
            DialogHelper.ButtonCallback callback = new DialogHelper.ButtonCallback() {
                @Override
                public void onClick(int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ImageDownloader.ImageCallback callback = new ImageDownloader.ImageCallback() {
                                @Override
                                public void onImageSaved(String outPath) {
                                    String msg = null;
                                    // A null path from the downloader means the save failed, and
                                    // the error dialog shows the code SGPWV01.
                                    if (outPath == null) {
                                        msg = activity.getString(SgpStrings.msgError) + "\nCODE:SGPWV01";
                                    } else {
                                        msg = String.format(activity.getAppConfig().getString("SGP_MSG_INFO_SAVE_IMG"), outPath);
                                    }
                                    DialogHelper.showInfoDialog(activity, msg);
                                }
                            };

                            ImageDownloader imageDownloader = new ImageDownloader(activity);
                            imageDownloader.downloadImage(callback, url, outPath);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };

            DialogHelper.showConfirm(activity, callback, msg);
        } catch (MalformedURLException e) {
            SgpLogger.error(TAG, "saveImage " + e.getMessage());
        }
    }

    private LinearLayout naviLayout = null;
    private LinearLayout naviButtonBase = null;

    /**
     * Looked up lazily by the resource name "navibutton_layout"; this can return null when the
     * activity layout has no such view.
     */
    public LinearLayout getNaviButtonBase() {
        if (naviButtonBase == null) {
            int resid = activity.getAppConfig().getResourceId("navibutton_layout", "id");
            naviButtonBase = (LinearLayout) activity.findViewById(resid);
        }
        return naviButtonBase;
    }

    public LinearLayout getNaviLayout() {
        if (naviLayout == null) {
            naviLayout = (LinearLayout) activity.findViewById(ViewIds.navigation_layout);
        }
        return naviLayout;
    }

    /**
     * Back navigation runs the page's own backHistory() script instead of the WebView history, and
     * goes through loadPage so it is subject to the connectivity check.
     */
    @Override
    public void goBack() {
        String url = "javascript:backHistory();";
        loadPage(url);
    }

    public void changeNaviBar(String url) {
        SgpLogger.debug(TAG, "changeNaviBar url = " + url);
        // isNaviHidden also stores the URL as the app's current URL, so this call has a side
        // effect beyond the bar.
        setHideNaviBar(isNaviHidden(url));
    }

    /**
     * Button 0 is always disabled here, and the other buttons are enabled unless the URL contains
     * a disabled pattern; nothing changes when no disabled patterns are configured.
     */
    public void changeNaviEnabled(String url) {
        if (naviButtonManager == null) {
            SgpLogger.error(TAG, "changeNaviEnabled == null return");
            return;
        }

        if (disabledNaviUrls != null && disabledNaviUrls.length > 0) {
            boolean enabled = true;
            for (int i = 0; i < disabledNaviUrls.length; i++) {
                if (url.contains(disabledNaviUrls[i])) {
                    enabled = false;
                    break;
                }
            }

            int resid = activity.getAppConfig().getResourceId("navibutton_layout", "id");
            LinearLayout navigationbar = (LinearLayout) activity.findViewById(resid);
            setNaviButtonEnabled(0, false);
            for (int i = 1; i < navigationbar.getChildCount(); i++) {
                setNaviButtonEnabled(i, enabled);
            }
        }
    }

    /**
     * Triggers billing recovery and a reload when the URL contains the my-page URL or a configured
     * receipt URL.
     */
    public void checkSendReceipt(String murl) {
        SgpLogger.error(TAG, "checkSendReceipt url = " + murl);

        if (murl.indexOf("data:") == 0) {
            return;
        }
        if (receiptUrlKey == null) {
            receiptUrlKey = activity.getAppConfig().getMyPageUrl();
        }

        // Recorded before matching, so the recovery listener's "lastUrl == null" test sees the URL
        // passed in here.
        lastUrl = murl;

        boolean sendReceipt = false;
        if (murl.contains(receiptUrlKey)) {
            sendReceipt = true;
        } else if (receiptUrls != null && receiptUrls.length > 0) {
            for (int i = 0; i < receiptUrls.length; i++) {
                if (murl.indexOf(receiptUrls[i]) >= 0) {
                    sendReceipt = true;
                    break;
                }
            }
        }

        if (!sendReceipt) {
            return;
        }

        // The first time through, a launch intent with a "from" extra is stored and recovery is
        // skipped; once it is stored, this branch is not entered again.
        Intent fcmIntent = (Intent) activity.getSgpApplication().getValue("Intent");
        if (fcmIntent == null) {
            fcmIntent = activity.getIntent();
            if (fcmIntent.hasExtra("from")) {
                activity.getSgpApplication().putValue("Intent", fcmIntent);
                if (SgpLogger.isLogEnabled()) {
                    Toast.makeText(appContext, "Starting from FCM", Toast.LENGTH_LONG).show();
                }
                return;
            }
        }

        // sendReceipt is always true at this point, so this requests the recovery path.
        loadPageWithRecovery(murl, sendReceipt);
    }

    /**
     * Each non-data URL either takes the wake lock or releases it, so leaving a matching page
     * releases it.
     */
    public void checkWakeLock(String murl) {
        boolean wake = false;

        if (murl.indexOf("data:") == 0) {
            return;
        }

        if (wakeLockUrls != null && wakeLockUrls.length > 0) {
            for (int i = 0; i < wakeLockUrls.length; i++) {
                if (murl.contains(wakeLockUrls[i])) {
                    wake = true;
                    break;
                }
            }
        }
        if (wake) {
            activity.lockWake();
        } else {
            SgpLogger.error(TAG, "checkWakeLock releaseWake");
            activity.releaseWake();
        }
    }

    /**
     * Must run before the other methods; any exception inside the try is only logged, and the
     * fields assigned up to that point keep their values.
     */
    @SuppressLint("SetJavaScriptEnabled")
	public void initSetting(final SgpWebviewActivity ctx) {
        SgpLogger.info(TAG, "initSetting");

        try {
            activity = ctx;

            // Arrays are loaded only while null, so calling this again keeps the arrays from the
            // first call.
            if (hideNaviUrls == null) {
                hideNaviUrls = ctx.getAppConfig().getStringArray("navigationbar_hidden_urls");
            }
            if (disabledNaviUrls == null) {
                disabledNaviUrls = activity.getAppConfig().getStringArray("navigationbar_disabled_urls");
            }
            if (saveImageUrls == null) {
                saveImageUrls = activity.getAppConfig().getStringArray("save_image_urls");
            }
            if (noTitleUrls == null) {
                noTitleUrls = activity.getAppConfig().getStringArray("no_title_urls");
            }
            if (receiptUrls == null) {
                receiptUrls = activity.getAppConfig().getStringArray("send_receipt_urls");
            }
            if (wakeLockUrls == null) {
                wakeLockUrls = activity.getAppConfig().getStringArray("send_wake_lock_urls");
            }

            setVerticalScrollbarOverlay(true); //スクロールバーをオーバーレイさせる

            getSettings().setPluginState(WebSettings.PluginState.ON);

            getSettings().setJavaScriptEnabled(true);
            getSettings().setDomStorageEnabled(true);

            String databasePath = activity.getApplicationContext()
                    .getDir("localstorage", Context.MODE_PRIVATE).getPath();
            SgpLogger.info(TAG, "initSetting databasePath " + databasePath);
            getSettings().setDatabasePath(databasePath);

            // On Lollipop and later, mixed content uses compatibility mode and third-party cookies
            // are accepted for this view.
            if (SgpVersionUtil.isLollipopAndOver()) {
                getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
            }

            // WebViewでの「タブ」が開かないようにする。
            getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
            getSettings().setSupportMultipleWindows(false);

            int resid = activity.getAppConfig().getLayoutId("navigationbar_f_layout");
            // The inflated manager is handed this view, then added to the navigation layout, which
            // starts out hidden.
            naviButtonManager = (WebViewAppNavigationButtonManager) activity.getLayoutInflater().inflate(resid, null);
            naviButtonManager.setWebView(this);

            naviLayout = getNaviLayout();
            if (naviLayout != null) {
                naviLayout.addView(naviButtonManager);
                naviLayout.setVisibility(View.GONE);
            }

            // Each entry is "WxH" and gives an aspect ratio for the button at the same index;
            // missing or unparsable entries keep the 16x11 default.
            String[] size_a = activity.getAppConfig().getStringArray("BUTTON_SIZE_F");
            naviButtonBase = getNaviButtonBase();
            naviButtonBase.setGravity(Gravity.BOTTOM);

            if (naviButtonBase != null) {
                SgpLogger.error(TAG, "mNaviButtonBase != null");
                int mc = naviButtonBase.getChildCount();
                SgpLogger.error(TAG, "mNaviButtonBase mc " + mc);

                int maxHeight = 0;
                if (mc > 0) {
                    for (int i = 0; i < mc; i++) {
                        float wRatio = 16.0f;
                        float hRatio = 11.0f;
                        if (size_a != null && i < size_a.length) {
                            String[] size = size_a[i].split("x");
                            if (size.length == 2) {
                                try {
                                    // The width is parsed first and both ratios are assigned only
                                    // when both numbers parse, so a half-valid entry keeps both
                                    // defaults.
                                    float parsedWidth = Float.parseFloat(size[0]);
                                    hRatio = Float.parseFloat(size[1]);
                                    wRatio = parsedWidth;
                                } catch (NumberFormatException e) {
                                }
                            }
                        }

                        // Example: a display 1080 wide with 4 buttons gives width 270 and a
                        // default height of 270/16*11 = 185.625, truncated to 185.
                        int width = SgpImageUtil.getDispWidth(activity) / mc;
                        int height = (int) (width / wRatio * hRatio);
                        if (maxHeight < height) {
                            maxHeight = height;
                        }

                        if (i == 0) {
                            if (activity.getAppConfig().getButtonMargin() != 0) {
                                // A non-zero button margin scales the first button's height, e.g.
                                // 185 * 1.2 truncates to 222, and that result becomes the space
                                // kept for the bar.
                                naviBarHeight = (int) (height * activity.getAppConfig().getButtonMargin());
                            } else {
                                naviBarHeight = height;
                            }
                        }

                        ImageButton btn = (ImageButton) naviButtonBase.getChildAt(i);
                        btn.getLayoutParams().height = height;
                        btn.getLayoutParams().width = width;
                        btn.setScaleType(ImageView.ScaleType.FIT_XY);    //画面横幅に合わせるとか
                        btn.invalidate();
                    }

                    // The bar layout gets the tallest button height plus the top padding of the
                    // button row.
                    naviLayout.getLayoutParams().height = maxHeight + naviButtonBase.getPaddingTop();
                }
            }

            // ナビゲーションボタンを無効にする
            setNaviButtonEnabled(0, false);

            // Created last in the try, so it stays null when an earlier step throws; the chrome
            // client is then given null.
            helper = new SgpJavaScriptInterface(ctx);
        } catch (Exception e) {
            SgpLogger.error(TAG, e.getMessage());
        }

        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) getLayoutParams();
        // Runs after the try, so the margin is 0 when button sizing did not run.
        params1.bottomMargin = naviBarHeight;

        setWebViewClient(new SgpWebViewClient(ctx));
        setWebChromeClient(new SgpChromeClient(ctx, helper));
         // Content debugging is enabled only when the config's svno value is non-zero, on KitKat
         // and later.
         if (ctx.getAppConfig().getSvno() != 0) {
             if (SgpVersionUtil.isKitkatAndOver()) {
                 SgpLogger.info(TAG, "setWebContentsDebuggingEnabled");
                 setWebContentsDebuggingEnabled(true);
             }
         }

        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                SgpLogger.warn(TAG, "onLongClick");

                boolean saveImage = false;

                WebView.HitTestResult result = ((WebView)v).getHitTestResult();
                String url = null;
                // Only image hits are checked; the image URL must contain one of the save patterns
                // to offer saving.
                if (null != result && result.getType() == HitTestResult.IMAGE_TYPE) {
                    url = result.getExtra();
                    for (int i = 0; i < saveImageUrls.length; i++) {
                        if (url.contains(saveImageUrls[i])) {
                            saveImage = true;
                            SgpLogger.warn(TAG, "onLongClick " + saveImageUrls[i]);
                            break;
                        }
                    }
                }

                if (saveImage) {
                    saveImage(url);
                } else {
                    // If the image is not saveable, a long press opens the options menu, but only
                    // while the navigation bar is visible.
                    LinearLayout navi = (LinearLayout) activity.findViewById(ViewIds.navigation_layout);
                    if (navi != null && navi.getVisibility() == View.VISIBLE) {
                        SgpLogger.warn(TAG, "onLongClick openOptionsMenu");
                        activity.openOptionsMenu();
                    }
                }
                // Returning false leaves the long press unconsumed, so the WebView's default
                // handling still runs.
                return false;
            }
        });
    }

    public void loadPage(String murl) {
        loadPageWithRecovery(murl, false);
    }

    public void loadPageWithRecovery(final String murl, boolean recovery) {
        // Checked before connectivity, so the first call after a recovery reload is dropped
        // whatever its URL.
        if (reloading) {
            reloading = false;
            return;
        }

        boolean bcon = SgpNetworkUtils.isConnected(activity);
        if (bcon) {
            if (!recovery) {
                // A plain load of the URL just reloaded after recovery is skipped once; any other
                // URL clears pendingUrl and loads normally.
                if (pendingUrl != null) {
                    if (pendingUrl.compareTo(murl) == 0) {
                        pendingUrl = null;
                        return;
                    } else {
                        pendingUrl = null;
                    }
                }
            }

            final ResourceConfig config = ResourceConfig.getInstance(appContext);
            if (recovery) {
                SgpBillingRecovery.BillingRecoveryListener listener = new SgpBillingRecovery.BillingRecoveryListener() {
                    @Override
                    public void onFinished(int numPurchased) {
                        // Reloads when purchases were recovered, or when lastUrl was cleared while
                        // recovery ran (a plain load or an earlier listener sets it to null).
                        if (numPurchased > 0 || lastUrl == null) {
                            Map<String, String> additionalHttpHeaders = new HashMap<String, String>();
                            // The same user-agent header, named by ResourceConfig, is sent with
                            // both recovery and plain loads.
                            additionalHttpHeaders.put(config.getUaHeaderName(), SgpUtility.getUserAgentWithBuild(activity));

                            // Set before loadUrl so the next loadPageWithRecovery call is dropped,
                            // and pendingUrl then makes the plain load that follows it for this
                            // URL skip as well.
                            reloading = true;
                            loadUrl(murl, additionalHttpHeaders);
                            pendingUrl = murl;
                        }
                        lastUrl = null;
                    }
                };
                activity.startBillingRecovery(listener);
            } else {
                // Clearing lastUrl here makes a recovery already in progress reload even when it
                // recovered no purchases.
                lastUrl = null;
                Map<String, String> additionalHttpHeaders = new HashMap<String, String>();
                additionalHttpHeaders.put(config.getUaHeaderName(), SgpUtility.getUserAgentWithBuild(activity));

                loadUrl(murl, additionalHttpHeaders);
            }
        } else {
            // Offline: Retry calls loadPage again, now without recovery, and Cancel or any other
            // result exits the activity.
            String[] options = {activity.getString(SgpStrings.btnRetry), activity.getString(android.R.string.cancel)};
            DialogHelper.ButtonCallback callback = new DialogHelper.ButtonCallback() {
                @Override
                public void onClick(int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            loadPage(murl);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            activity.doExit();
                            break;
                    }
                }
            };
            DialogHelper.showCustomDialog(activity, callback, activity.getString(SgpStrings.msgNetworkError), null, options);
        }
    }

    /**
     * Finds the button row again on every call; pos must be a valid child index of that row.
     */
    public void setNaviButtonEnabled(int pos, boolean enabled) {
        int resid = activity.getAppConfig().getResourceId("navibutton_layout", "id");
        LinearLayout nav = (LinearLayout) activity.findViewById(resid);
        ImageButton btn = (ImageButton) nav.getChildAt(pos);
        if (enabled) {
            btn.setEnabled(true);
        } else {
            btn.setEnabled(false);
        }
    }

    /**
     * Hiding sets the bottom margin to 0 so the WebView fills the space, and showing restores the
     * margin to naviBarHeight.
     */
    public void setHideNaviBar(boolean isHide) {
        SgpLogger.debug(TAG, "setHideNaviBar isHide = " + isHide);

        LinearLayout naviLayout = getNaviLayout();

        if (naviLayout != null) {

            RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) getLayoutParams();
            if (isHide) {
                naviLayout.setVisibility(View.GONE);
                params1.bottomMargin = 0;
            } else {
                naviLayout.setVisibility(View.VISIBLE);
                naviLayout.invalidate();
                params1.bottomMargin = naviBarHeight;
            }
        }
    }

    /**
     * At most one timer exists; any open dialog is dismissed before a new timer starts.
     */
    public void startTimer() {
        SgpLogger.error(TAG, "startTimer TIMER:START");
        if (timer == null) {
            dismissDialog();
            timer = new SgpWebTimer(this);
            timer.execute();
        }
    }

    /**
     * Cancels the running timer, if any, and always dismisses the dialog.
     */
    public void stopTimer() {
        if (timer != null) {
            timer.onCancelled();
            timer = null;
        }
        dismissDialog();
    }

    /**
     * The activity's timeout is run only when flg is true; the timer is cleared either way so
     * startTimer can create a new one.
     */
    synchronized public void onViewTimeout(boolean flg) {
        SgpLogger.debug(TAG, "viewTimeout flg = " + flg);
        if (flg) {
            activity.viewTimeout();
        }

        if (timer != null) {
            timer.onCancelled();
            timer = null;
        }
    }

}
