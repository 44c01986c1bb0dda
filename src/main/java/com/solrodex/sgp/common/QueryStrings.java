/*
 * Builds URL query strings that carry an owner ID, a term or access value and a fixed market type
 * of "2". The strings come in three shapes: a fragment with caller-chosen leading text, a
 * key/value string for registration, and a ready "?"-prefixed query. All methods are static and
 * keep no state. Values are appended exactly as given, without URL encoding.
 */
package com.solrodex.sgp.common;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * クエリ文字列ジェネレーター<br>
 */
public class QueryStrings {

    /**
     * オーナー情報をセットしたクエリを生成する。<br>
     * @param ownerId     アプリレベルオーナーID
     * @param accessToken アクセストークン
     * @param idName      先頭に付ける文字列
     * @return String     ID クエリ文字列
     */
    public static String   buildOwnerQuery(final String ownerId, final String accessToken, final String idName)
    {
        StringBuffer stringBuffer = new StringBuffer();

        // idName is prepended only when it is non-null and non-empty. Passing "&" or "?" yields a
        // fragment that can be appended to an existing URL; null or "" makes the result start with
        // "opensocial_owner_id=".
        if (null != idName  &&  0 < idName.length())
        {
            stringBuffer.append(idName);
        }
        stringBuffer.append("opensocial_owner_id");
        stringBuffer.append("=");
        // A null ownerId or accessToken is appended by StringBuffer as the text "null".
        stringBuffer.append(ownerId);
        stringBuffer.append("&");
        stringBuffer.append("sgp_term_id");
        stringBuffer.append("=");
        stringBuffer.append(accessToken);
        stringBuffer.append("&");
        stringBuffer.append("sgp_market_type");
        stringBuffer.append("=");
        stringBuffer.append("2");

        return stringBuffer.toString();
    }
    public static String buildRegistrationParams(final String regsitrationId, final String authCode, final String termId) {
        // HashMap keeps no key order, so the order of the pairs in the result can vary. A null
        // authCode or termId leaves that pair out; for example ("r1", null, null) gives only
        // registrationId=r1 and marketType=2, joined by one '&'.
        Map params = new HashMap();
        params.put("registrationId", regsitrationId);
        params.put("marketType", "2");                  // market_type は Android:2
        if(authCode != null) {
            params.put("authCode", authCode);
        }
        if(termId != null){
            params.put("termId", termId);
        }
        Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
        StringBuilder builder = new StringBuilder();
        while(it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            builder.append(entry.getKey());
            builder.append('=');
            builder.append(entry.getValue());
            // '&' goes only between pairs, so the result never ends with a separator.
            if(it.hasNext()) {
                builder.append('&');
            }
        }
        return builder.toString();
    }

    /**
     * Web 画面呼び出し時にクエリ文字列を生成する<br>
     * @param ownerId         オーナー ID
     * @param appLevelAuthCode 端末ID (sgp_term_id)
     * @return クエリ文字列
     */
    public static String buildOwnerUrlQuery(final String ownerId, final String appLevelAuthCode) {
        // 「オーナー ID とアクセストークン」の文字列取得
        return "?opensocial_owner_id=" + ownerId + "&sgp_term_id=" + appLevelAuthCode + "&sgp_market_type=2";
    }
}
