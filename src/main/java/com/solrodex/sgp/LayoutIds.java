/*
 * Gathers the app's layout resource ids as int constants, so other code can name a layout through
 * one class instead of going to R directly. Each field only copies the matching R.layout id, and
 * the class holds no state. Renaming a layout file means changing both the R reference here and
 * every caller of the constant.
 */
package com.solrodex.sgp;

/**
 * レイアウトリソース参照用クラス
 */
public final class LayoutIds {
    public static final int BLANK_LAYOUT = R.layout.blank_layout;
    public static final int CONTINUE_LAYOUT = R.layout.continue_layout;
    public static final int CREATE_LAYOUT = R.layout.create_layout;
    public static final int TITLE_LAYOUT = R.layout.title_layout;
    public static final int WEBVIEW_LAYOUT = R.layout.webview_layout;
    public static final int accountItem = R.layout.account_item;
    public static final int billing_activity = R.layout.billing_activity;
    public static final int billing_item = R.layout.billing_item;
    public static final int historyLayout = R.layout.history_layout;
    public static final int historyRowLayout = R.layout.history_row_layout;
    public static final int movieLayout = R.layout.movie_layout;
    public static final int mypageLayout = R.layout.mypage_layout;
    public static final int oauthActivity = R.layout.oauth_activity;
    public static final int splash = R.layout.splash;
    public static final int titleBar = R.layout.title_bar;
    public static final int versionDialog = R.layout.version_dialog;
}
