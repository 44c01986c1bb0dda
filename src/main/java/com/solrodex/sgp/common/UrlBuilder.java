/*
 * Builds server URLs by joining the GS_URL string resource with GS_POST_PATH or GS_TOP_PATH and a
 * fixed endpoint suffix. The base URL is read once and cached, while the path resources are read
 * on every call.
 */
package com.solrodex.sgp.common;

/**
 * 外部URLの作成クラス
 */
public class UrlBuilder {

    /**
     * リソースファイルから情報を取得するヘルパークラス
     */
    private ResourceHelper resourceHelper = null;

    /**
     * ベースURL.
     * ResourceHelper#getStringResource("GS_URL") が返す文字列
     */
    private String baseUrl;

    /**
     * コンストラクタ
     *
     * @param resourceHelper ResourceHelper
     */
    public UrlBuilder(ResourceHelper resourceHelper) {
        this.resourceHelper = resourceHelper;
    }

    private String getPostRoot(){
        // Each endpoint is base, then GS_POST_PATH, then its suffix, for example base + path +
        // "get/". A missing resource is concatenated as the text "null".
        return getBaseUrl() + resourceHelper.getStringResource("GS_POST_PATH");
    }

    public String getGetUrl(){
        return getPostRoot() + "get/";
    }

    public String getLinkUrl(){
        return getPostRoot() + "link/";
    }

    public String getCreateUrl(){
        return getPostRoot() + "create/";
    }

    public String getTopUrl() {
        return getBaseUrl() + resourceHelper.getStringResource("GS_TOP_PATH");
    }

    public String getBaseUrl() {
        // A null result is not cached, so the lookup is tried again on the next call.
        if (baseUrl == null) baseUrl = resourceHelper.getStringResource("GS_URL");
        return baseUrl;
    }


    public String getOauthUrl() {
        return getPostRoot() + "oauth/";
    }

    public String getDeviceTokenRegistUrl() {
        return getPostRoot() + "device_token_regist/";
    }


}
