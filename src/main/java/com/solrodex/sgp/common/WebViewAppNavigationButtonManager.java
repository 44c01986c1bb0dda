/*
 * Lays out a row of image buttons and binds each one to a target string, taken from the
 * urlStringArray attribute or from setUrlStrings. On click, a target starting with "activity:"
 * launches that activity class in the app package and finishes the current one. A "function:"
 * target either goes back or runs a javascript: string. Any other target is expanded as a
 * template, gets the owner query and is loaded into the web view given to setWebView. When
 * BUTTON_SOUND names an existing raw resource, that sound is played first.
 */
package com.solrodex.sgp.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solrodex.sgp.ResourceConfig;
import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.log.SgpLogger;
import com.solrodex.sgp.web.SgpWebView;

/**
 * Web画面に置くボタンバーの制御クラス
 */
public class WebViewAppNavigationButtonManager extends RelativeLayout {

    /**
     * プログラム名
     */
    private static final String LOG_TAG = WebViewAppNavigationButtonManager.class.getSimpleName();

    /**
     * ボタンのクリック音ファイル名
     */
    private String mSoundName = null;
    /**
     * このクラスがコントロールする＜BUTTON＞要素配列
     */
    private NavigationButton[] mButtonArray = null;
    /**
     * このクラスがコントロールする＜BUTTON＞要素に割り当てるURL文字列配列
     */
    private String[] mUrlStringArray = null;
    /**
     * Web画面
     */
    private SgpWebView mWebView = null;

    /**
     * コンストラクタ
     * @param context   コンテキスト
     * @param attrs     属性セット
     */
    public WebViewAppNavigationButtonManager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read with a null namespace; -1 means the attribute is absent, and the URLs must then
        // come from setUrlStrings.
        int resoureId = attrs.getAttributeResourceValue(null, "urlStringArray", -1);

        if (resoureId != -1) {
            mUrlStringArray = getResources().getStringArray(resoureId);  // 無ければ setUrlStrings で設定する
        }
        ResourceConfig config = ResourceConfig.getInstance(context);
        mSoundName = config.getString("BUTTON_SOUND");  // クリック音のファイル名をリソースファイルから取得
        if( mSoundName != null ) {
            // The sound name is dropped when no raw resource has that name, so onClick never tries
            // to play a missing sound.
            if (config.getResourceId(mSoundName, "raw") <= 0) mSoundName = null;
        }
    }

    /** アクティビティの種別を表す文字列定数 */
    private static String ACTIVITY_PREFIX = "activity:";
    /** ファンクションの種別を表す文字列定数 */
    private static String FUNCTION_PREFIX = "function:";

    /**
     * ボタンに URL をくっつける.
     */
    private void bindButtons() {
        // Expects the first child to be a LinearLayout whose children are ImageButtons, one per
        // URL.
        LinearLayout layout = (LinearLayout)getChildAt(0);

        int count = layout.getChildCount();
        // Binding is skipped when the counts differ. For example, 4 buttons and 3 URLs leave
        // mButtonArray unchanged and the buttons without listeners.
        if(mUrlStringArray == null || count != mUrlStringArray.length) return;

        mButtonArray = new NavigationButton[count];
        for(int i = 0 ; i < count; i++) {
            mButtonArray[i] = new NavigationButton((ImageButton)layout.getChildAt(i), mUrlStringArray[i]);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Bound here because the child views exist once the layout is attached. setUrlStrings
        // binds again when URLs arrive later.
        bindButtons();  // レイアウトが終わってから登場
    }

    /**
     * 画面制御クラスを設定する
     *
     * @param webView   SgpWebView インスタンス
     */
    public final void setWebView(SgpWebView webView) {
        mWebView = webView;
    }

    /**
     * URL文字列の設定
     * @param urls 設定 URL
     */
    public final void setUrlStrings(String[] urls) {
        mUrlStringArray = urls;
        bindButtons();
    }

    /**
     * URLを割り当てたナビゲーションボタン
     */
    private class NavigationButton implements OnClickListener {
        /**
         * ボタン
         */
        private ImageButton mButton = null;
        /**
         * URL
         */
        private String mUrl = "";

        private NavigationButton(ImageButton button, String url) {
            mButton = button;
            if(mButton != null) {
                mButton.setOnClickListener(this);
            }
            mUrl = url;
        }

        /**
         * リスナーです。ボタン要素に設定されたURLに応じて
         * Activityの起動、関数の実行、ページの読み込みを行う。
         */
        @Override
        public void onClick(View view) {
            SgpLogger.info(LOG_TAG, "onClick");
            // Clicks do nothing until setWebView has been called and the button has a non-empty
            // target.
            if(mWebView == null || mUrl == null || mUrl.length() <= 0) return;

            SgpApplication application = SgpApplication.getInstance(view.getContext());
            if(mSoundName != null) {
                // ボタンがクリックされたら mSoundName ファイル名の音を鳴らす
                mWebView.helper.playSe(mSoundName);
            }

            // The application's web view URL is recorded before navigating away from it.
            if(application.getWebView() != null) {
                application.setCurrentUrl(application.getWebView().getUrl());
            }
            // Each prefix counts only at index 0.
            if(mUrl.indexOf(ACTIVITY_PREFIX) == 0) {
                SgpLogger.info(LOG_TAG, "goActivity mUrl " + mUrl);
                goActivity(view, mUrl);
            } else if(mUrl.indexOf(FUNCTION_PREFIX) == 0) {
                SgpLogger.info(LOG_TAG, "goFunction mUrl " + mUrl);
                goFunction(view, mUrl);
            } else {
                // ここが WebView の画面が動くフロー
                String targetUrl = application.getResourceConfig().formatTemplate(mUrl);
                StringBuffer urlBuf = new StringBuffer(targetUrl);
                if (urlBuf.indexOf("?") > 0) {
                    urlBuf.append(application.getOwnerQuery("&"));
                } else {
                    urlBuf.append(application.getOwnerQuery("?"));
                }
                application.setCurrentUrl(urlBuf.toString());
                SgpLogger.info(LOG_TAG, "loadUrlWithExtraHeaders mUrl " + mUrl);
                mWebView.loadPage(urlBuf.toString());
            }
        }

        /**
         * 呼び先のActivityを起動する
         * @param view      表示領域
         * @param targetUrl 呼び先のURL
         */
        private void goActivity(View view, String targetUrl){

            SgpLogger.info(LOG_TAG, "goActivity mUrl " + targetUrl);
            try {
                Activity oldActivity = (Activity) view.getContext();
                // "activity:com.example.Foo" becomes "com.example.Foo"; setClassName needs the
                // fully qualified class name within this app's package.
                String targetActivity = targetUrl.substring(ACTIVITY_PREFIX.length());
                String basePackageName = oldActivity.getPackageName();

                Intent intent = new Intent();
                intent.setClassName(basePackageName, targetActivity);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                oldActivity.startActivity(intent);
                // The current activity is finished after the new one is started, so the back stack
                // does not keep it.
                oldActivity.finish();
            } catch(Exception e) {
                SgpLogger.error("goActivity", e.getMessage());
            }
        }

        /**
         * 呼び先の関数を実行する
         * @param view      表示領域
         * @param targetUrl 呼び先のURL
         */
        private void goFunction(View view, String targetUrl){
            SgpLogger.error(LOG_TAG, "goFunction " + targetUrl);
            try {
                String mSm = targetUrl.substring(FUNCTION_PREFIX.length());
                // Only the exact value "backWebPage" goes back. A value that is neither this nor a
                // javascript: string is ignored.
                if (mSm.compareTo("backWebPage") == 0) {
                    // 前のページに戻る.
                    mWebView.goBack();
                } else {
                    // The script is loaded into the application's current web view, not into
                    // mWebView.
                    if (mSm.indexOf("javascript:") == 0) {
                        // javascript:で始まる場合はそのままloadPageする.
                        SgpApplication application = SgpApplication.getInstance(view.getContext());
                        if (application.getWebView() != null) {
                            ((SgpWebView) application.getWebView()).loadPage(mSm);
                        }
                    }
                }
            } catch(Exception e){
                SgpLogger.error("goActivity", e.getMessage());
            }
        }
    }
}
