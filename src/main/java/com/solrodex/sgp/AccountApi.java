/*
 * Sends account requests (create, get, link) to server URLs supplied by the activity's common
 * helper, and reports each outcome through an AccountCallback. Each start method stores the
 * callback, URL and URL-encoded POST body in instance fields, then runs an HttpPostJsonTask that
 * delivers the parsed JSON to a listener. All methods except startLinkAccount share
 * responseListener, which reads those fields when the reply arrives. A connection failure (status
 * 0) shows a retry dialog that re-posts the same URL and body. Because the fields are overwritten
 * by every start call, a reply is handled with whichever callback and request were stored most
 * recently.
 */
package com.solrodex.sgp;

import android.app.AlertDialog;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import com.solrodex.sgp.activity.SgpActivity;
import com.solrodex.sgp.dialog.DialogHelper;
import com.solrodex.sgp.log.SgpLogger;
import com.solrodex.sgp.net.HttpPostJsonTask;
import com.solrodex.sgp.net.PostFinishedListener;

/**
 * アカウントAPIを実行する
 */
public class AccountApi {

    /** ログ用タグ. */
    private final static String TAG = AccountApi.class.getSimpleName();
    /** アクティビティ. */
    private SgpActivity activity = null;
    /** リクエストURL. */
    private String url = null;
    /** 送信データ. */
    private String postData = null;
    /** アカウント結果コールバック. */
    private AccountCallback callback = null;

    /**
     * コンストラクタ.
     *
     * @param activity
     *            アクティビティ
     */
    public AccountApi(SgpActivity activity) {
        // The activity is used later for URLs, the device type, the user agent, localized strings
        // and the retry dialog, so it must not be null when any start method runs.
        this.activity = activity;
    }

    /**
     * 入力された値をパラメータに設定する.
     *
     * @param params
     *            パラメータ
     * @return クエリ文字列
     */
    public static String buildQuery(HashMap<String, String> params) {

        // Builds an application/x-www-form-urlencoded body by encoding each key and value as
        // UTF-8; for example {"termId":"a b"} yields "termId=a+b". An empty map yields "".
        StringBuilder sb = new StringBuilder();

        try {
            boolean isFirst = true;
            // HashMap gives no defined iteration order, so parameter order in the body can vary
            // from call to call; the server must not depend on it.
            for (String key : params.keySet()) {
                // 1回目のクエリ付加か判定
                if (isFirst) {
                    isFirst = false;
                } else {
                    sb.append("&");
                }
                sb.append(URLEncoder.encode(key, "UTF-8"));
                // A null value produces the bare key with no "=", e.g. {"termId":null} gives
                // "termId". The start methods can put a null termId here.
                if (params.get(key) != null) {
                    sb.append("=");
                    sb.append(URLEncoder.encode(params.get(key), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            // On an encoding failure the error is only logged and whatever was built so far is
            // returned, so the caller may send a partial body.
            SgpLogger.error(TAG, "makeQuery " + e.getMessage());
        }
        return sb.toString();
    }

    /**
     * AccountAPIの受取イベント.
     *
     */
    public interface AccountCallback {
        /**
         * APIコール成功イベント.
         *
         * @param termId ターミナルID
         * @param authCode 認証コード
         * @param googleId GoogleAPIID
         * @param facebookId FacebookAPIID
         * @param invitationCode 招待コード
         * @param status ステータス
         */
        void onSuccess(String termId, String authCode, String googleId, String facebookId,
                       String invitationCode, Integer status);

        /**
         * APIコール失敗イベント.
         *
         * @param errorId
         *            ステータス
         */
        void onError(int errorId);
    }

    /**
     * アカウント作成.
     *
     * @param callback
     *            コールバック
     * @param termId
     *            ターミナルID
     */
    public void startCreate(AccountCallback callback, String termId) {

        // Requests a new account for the terminal ID, with no linked Google or Facebook ID.
        SgpLogger.debug(TAG, "startCreate termId = " + termId);
        try {
            // リクエスト設定
            this.callback = callback;
            // Stored in the field rather than a local so the retry dialog in responseListener can
            // re-send to the same URL.
            url = activity.getCommonHelper().getCreateUrl();

            // POSTデータ設定
            HashMap<String, String> params = new HashMap<String, String>();
            // The fixed marketType "2" and the device type go with every create and get request;
            // startLinkAccount sends neither.
            params.put("marketType", "2");
            params.put("warningDevice", activity.getDeviceType());
            params.put("termId", termId);

            SgpLogger.debug(TAG, "startCreate mUrl = " + url + " param " + params.toString());
            // Kept in a field for the same reason as url: a retry re-posts this exact body.
            postData = buildQuery(params);
            HttpPostJsonTask httpPostTask = new HttpPostJsonTask(SgpUtility
                                                                 .getUserAgentWithBuild(activity
                                                                                        .getApplicationContext()),
                                                                                                                 responseListener);

                    // The request runs asynchronously; this method returns at once and the outcome
                    // reaches the stored callback only through responseListener.
                    httpPostTask.execute(url, postData);
        } catch (Exception ex) {
            // Setup errors are logged only; the callback is not invoked, so the caller gets
            // neither onSuccess nor onError.
            SgpLogger.debug(TAG, "startCreate " + ex.getMessage());
        }
    }

    /**
     * リクエスト後レスポンスリスナー.
     */
    PostFinishedListener responseListener = new PostFinishedListener() {
        // Shared by every start method except startLinkAccount. It reads the callback, url and
        // postData fields at reply time, not the values at send time.
        @Override
        public void
        onPostFinished(JSONObject json) {

            SgpLogger.info(TAG, "OnPostFinishedListener onPostFinished");
            // Stays 0 when json is null, which this listener treats as a connection failure and
            // answers with the retry dialog.
            int status = 0;
            try {
                if (json != null) {
                    // A status that is not an Integer throws ClassCastException, caught below and
                    // reported as 900; a missing "status" key throws JSONException, reported as
                    // 424.
                    status = (Integer) json.get("status");
                }
                // Both 200 and 201 count as success. The reply must then contain an "entry" object
                // with a non-empty termId and authCode.
                if ((status == 200) || (status == 201)) {
                    JSONObject entry = (JSONObject) json.get("entry");
                    String termId = (String) entry.get("termId");
                    // An empty or missing termId is turned into a JSONException so it lands in the
                    // same 424 error path as malformed JSON.
                    if (TextUtils.isEmpty(termId)) {
                        throw new JSONException("termId is null");
                    }
                    String authCode = (String) entry.get("authCode");
                    if (TextUtils.isEmpty(authCode)) {
                        throw new JSONException("authCode is null");
                    }
                    // 紐付けユーザの場合、レスポンスに含まれる
                    String googleId = null;
                    // The optional fields stay null when absent, so onSuccess may receive null
                    // googleId, facebookId and invitationCode.
                    if (entry.has("googleId")) {
                        googleId = (String) entry.get("googleId");
                    }
                    // 招待ユーザの場合、レスポンスに含まれる
                    String invitationCode = null;
                    if (entry.has("invitationCode")) {
                        invitationCode = (String) entry.get("invitationCode");
                    }
                    // 紐付けユーザの場合、レスポンスに含まれる
                    String facebookId = null;
                    // The reply uses the key "facebook_id", while the requests send "facebookId".
                    if (entry.has("facebook_id")) {
                        facebookId = (String) entry.get("facebook_id");
                    }
                    // ステータス
                    int statusCode = 0;
                    if (entry.has("status")) {
                        // The entry status arrives as a string and is parsed; a non-numeric value
                        // throws NumberFormatException, which the generic handler reports as 900.
                        // Absent, it is passed as 0.
                        statusCode = Integer.parseInt((String) entry.get("status"));
                    }
                    // A null callback makes the success silent.
                    if (callback != null) {
                        callback.onSuccess(termId, authCode, googleId, facebookId, invitationCode,
                                           statusCode);
                    }
                } else if (status == 0) {
                    // 接続失敗時のリトライ
                    String[] titleButtons = {
                        activity.getString(SgpStrings.retry),
                        activity.getString(android.R.string.cancel)
                    };
                    // Status 0 asks the user what to do instead of failing straight away; the
                    // callback is held back until a button is chosen.
                    String msg = activity.getString(SgpStrings.connectionError);
                    DialogHelper.ButtonCallback cb = new DialogHelper.ButtonCallback() {

                        @Override
                        public void onClick(int which) {

                            // Positive button: a fresh task is posted with the same listener, so
                            // repeated failures can bring the dialog back again.
                            if (which == AlertDialog.BUTTON_POSITIVE) {
                                // リトライ
                                String userAgent =
                                        SgpUtility.getUserAgentWithBuild(activity
                                                                         .getApplicationContext());
                                HttpPostJsonTask httpPostTask =
                                        new HttpPostJsonTask(userAgent, responseListener);
                                // Uses the current url and postData fields. If another start
                                // method ran in the meantime, this re-sends that later request.
                                httpPostTask.execute(url, postData);
                            } else if (callback != null) {
                                // Any other button ends the attempt with onError(0), the same code
                                // a caller would see for a connection failure.
                                callback.onError(0);
                            }
                        }
                    };
                    // No title is given; the two labels are retry and the platform's cancel
                    // string.
                    DialogHelper.showCustomDialog(activity, cb, msg, null, titleButtons);
                } else if (callback != null) {
                    // Other HTTP statuses pass straight through, e.g. a 404 reply gives
                    // onError(404).
                    callback.onError(status);
                }
            } catch (JSONException e) {
                // Missing keys, empty termId or authCode, or bad JSON all map to error 424.
                SgpLogger.error(TAG, e.getMessage());
                if (callback != null) {
                    callback.onError(424);
                }
            } catch (Exception e) {
                // Any other exception, such as a bad cast or a number parse failure, maps to error
                // 900.
                SgpLogger.error(TAG, e.getMessage());
                if (callback != null) {
                    callback.onError(900);
                }
            }
        }
    };

    /**
     * アカウント作成.
     *
     * @param callback
     *            コールバック
     * @param termId
     *            ターミナルID
     * @param facebookId
     *            FacebookID
     */
    public void startCreateFacebook(AccountCallback callback, String termId, String facebookId) {

        // Creates an account, adding facebookId only when one is given; the URL and reply handling
        // are the same as startCreate.
        SgpLogger.debug(TAG, "startCreateFacebook termId " + termId + " facebookId " + facebookId);
        try {
            this.callback = callback;
            // POSTデータ設定
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("warningDevice", activity.getDeviceType());
            params.put("marketType", "2");
            params.put("termId", termId);
            url = activity.getCommonHelper().getCreateUrl();
            // An empty or null facebookId is left out of the body entirely rather than sent as an
            // empty value.
            if (!TextUtils.isEmpty(facebookId)) {
                params.put("facebookId", facebookId);
            }

            SgpLogger.debug(TAG, "startCreateFacebook mUrl = " + url + " param " + params.toString());
            postData = buildQuery(params);
            HttpPostJsonTask httpPostTask = new HttpPostJsonTask(SgpUtility
                                                                 .getUserAgentWithBuild(activity
                                                                                        .getApplicationContext()),
                                                                                                                 responseListener);

            // Runs asynchronously; the reply goes through responseListener, including the retry
            // dialog.
            httpPostTask.execute(url, postData);
        } catch (Exception e) {
            SgpLogger.error(TAG, "startCreateFacebook Exception = " + e.getMessage());
        }
    }

    /**
     * Facebookアカウント取得.
     *
     * @param callback
     *            コールバック
     * @param termId
     *            ターミナルID
     * @param authCode
     *            認証コード
     * @param googleId
     *            GoogleID
     * @param facebookId
     *            FacebookID
     */
    public void startGetFacebook(AccountCallback callback, String termId, String authCode,
                                 String googleId, String facebookId) {

        // Fetches an existing account from the get URL. authCode, googleId and facebookId are each
        // sent only when non-empty.
        SgpLogger.debug(TAG, "startGetFacebook termId = " + termId);

        try {
            // リクエスト設定
            this.callback = callback;
            // POSTデータ設定
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("marketType", "2");
            params.put("warningDevice", activity.getDeviceType());
            url = activity.getCommonHelper().getGetUrl();
            params.put("termId", termId);
            if (!TextUtils.isEmpty(authCode)) {
                params.put("authCode", authCode);
            }
            if (!TextUtils.isEmpty(googleId)) {
                params.put("googleId", googleId);
            }
            if (!TextUtils.isEmpty(facebookId)) {
                params.put("facebookId", facebookId);
            }

            // Only the keys are logged here, not the values, unlike the create methods, which log
            // the whole map.
            SgpLogger.debug(TAG, "startGetFacebook mUrl = " + url + " param " + params.keySet().toString());
            postData = buildQuery(params);
            // The user agent is built from the activity itself, while the other methods pass the
            // application context.
            String userAgent = SgpUtility.getUserAgentWithBuild(activity);
            SgpLogger.debug(TAG,"startGetFacebook userAgent = " + userAgent);
            HttpPostJsonTask httpPostTask = new HttpPostJsonTask(userAgent, responseListener);

            httpPostTask.execute(url, postData);
        } catch (Exception ex) {
            SgpLogger.error(TAG, "startGetFacebook " + ex.getMessage());
        }
    }

    /**
     * アカウント紐付け.<br>
     * 指定したアカウントの状態の取得
     *
     * @param callback
     *            コールバック
     * @param termId
     *            ターミナルID
     * @param authCode
     *            認証コード
     * @param googleId
     *            GoogleID
     * @param facebookId
     *            FacebookID
     */
    public void startLinkAccount(AccountCallback callback, String termId, String authCode,
                                 String googleId, String facebookId) {

        // Links Google and/or Facebook IDs to the terminal's account. It uses its own listener,
        // with no retry dialog.
        SgpLogger.info(TAG, "startLinkAccount アカウント紐付け");
        this.callback = callback;

        // url等の設定
        url = activity.getCommonHelper().getLinkUrl();
        // POSTデータ設定
        HashMap<String, String> params = new HashMap<String, String>();
        // Only termId and the non-empty optional IDs are sent; marketType and warningDevice are
        // not included in this request.
        params.put("termId", termId);
        if (!(TextUtils.isEmpty(authCode))) {
            params.put("authCode", authCode);
        }
        if (!(TextUtils.isEmpty(googleId))) {
            params.put("googleId", googleId);
        }
        if (!(TextUtils.isEmpty(facebookId))) {
            params.put("facebookId", facebookId);
        }
        // postData and url are still written to the shared fields, so a retry pending in
        // responseListener would now re-send this link request.
        postData = buildQuery(params);
        SgpLogger.debug(TAG, "startLinkAccount mUrl = " + url);

        // On success the inline listener reports back the caller's own arguments, not values from
        // the reply; only the status is read from the entry.
        HttpPostJsonTask httpPostTask = new HttpPostJsonTask(SgpUtility
                                                             .getUserAgentWithBuild(activity
                                                                                    .getApplicationContext()),
                                                                                                             new PostFinishedListener() {
                    @Override
                    public void onPostFinished(JSONObject json) {

                        try {
                            int status = 0;
                            // A null json leaves status 0, which falls to the else branch as
                            // onError(0) with no retry dialog.
                            if (json != null) {
                                // レスポンスコード
                                status = (Integer) json.get("status");
                            }

                            // ステータス OKだった場合
                            if ((status == 200) || (status == 201)) {
                                // ステータス
                                int statusCode = 0;
                                JSONObject entry = null;
                                // Unlike responseListener, a missing entry is allowed and just
                                // leaves statusCode at 0.
                                if (json.has("entry")) {
                                    entry = (JSONObject) json.get("entry");
                                }
                                if (entry != null) {
                                    if (entry.has("status")) {
                                        statusCode =
                                                Integer.parseInt((String) entry.get("status"));
                                    }
                                }
                                // コールバッククラスにエントリー情報を渡す
                                if (AccountApi.this.callback != null) {
                                    // The invitation code is always an empty string here, never
                                    // null.
                                    AccountApi.this.callback.onSuccess(termId, authCode, googleId, facebookId, "",
                                                       statusCode);
                                }
                            } else {
                                // 失敗時
                                if (AccountApi.this.callback != null) {
                                    // Every status other than 200 or 201, including 0, is passed
                                    // through unchanged.
                                    AccountApi.this.callback.onError(status);
                                }
                            }
                        } catch (JSONException e) {
                            SgpLogger.error(TAG, e.getMessage());
                            if (AccountApi.this.callback != null) {
                                AccountApi.this.callback.onError(424);
                            }
                        } catch (Exception e) {
                            SgpLogger.error(TAG, e.getMessage());
                            if (AccountApi.this.callback != null) {
                                AccountApi.this.callback.onError(900);
                            }
                        }
                    }
                });
        // This method has no surrounding try, so setup exceptions propagate to the caller instead
        // of being logged.
        httpPostTask.execute(url, postData);
    }

    /**
     * Googleアカウント作成.
     *
     * @param callback
     *            コールバック
     * @param termId
     *            ターミナルID
     * @param googleId
     *            GoogleID
     */
    public void startPlayCreateGoogle(AccountCallback callback, String termId, String googleId) {
        // Creates an account with a Google ID attached when one is given; the URL and reply path
        // match startCreate.
        SgpLogger.debug(TAG, "startPlayCreateGoogle");
        try {
            // リクエスト設定
            this.callback = callback;
            url = activity.getCommonHelper().getCreateUrl();

            // POSTデータ設定
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("marketType", "2");
            params.put("warningDevice", activity.getDeviceType());
            params.put("termId", termId);
            // Empty googleId is omitted, so this then sends the same body as startCreate.
            if (!TextUtils.isEmpty(googleId)) {
                params.put("googleId", googleId);
            }
            SgpLogger.debug(TAG, "startPlayCreateGoogle mUrl = " + url + " param "
                                + params.toString());
            postData = buildQuery(params);
            HttpPostJsonTask httpPostTask =
                    new HttpPostJsonTask(SgpUtility.getUserAgentWithBuild(activity
                                                                          .getApplicationContext()),
                                                                                                   responseListener);
            httpPostTask.execute(url, postData);
        } catch (Exception e) {
            SgpLogger.error(TAG, "startPlayCreateGoogle Exception = " + e.getMessage());
        }
    }

    /**
     * プレイデータ復旧（FCM）.
     *
     * @param callback
     *            コールバック
     * @param termId
     *            ターミナルID
     * @param authCode
     *            認証コード
     */
    public void startPlayFcm(AccountCallback callback, String termId, String authCode) {

        // Restores play data from the get URL using termId and an optional authCode; the reply
        // goes through responseListener.
        SgpLogger.debug(TAG, "startPlayFcm");
        try {
            // リクエスト設定
            this.callback = callback;
            // POSTデータ設定
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("marketType", "2");
            params.put("warningDevice", activity.getDeviceType());
            params.put("termId", termId);
            // The URL is resolved after the first parameters are added; the order makes no
            // difference because nothing is sent until execute.
            url = activity.getCommonHelper().getGetUrl();
            if (!TextUtils.isEmpty(authCode)) {
                params.put("authCode", authCode);
            }

            SgpLogger.debug(TAG, "startPlayFcm mUrl = " + url + " param " + params.keySet().toString());
            postData = buildQuery(params);
            HttpPostJsonTask httpPostTask = new HttpPostJsonTask(SgpUtility
                                                                 .getUserAgentWithBuild(activity
                                                                                        .getApplicationContext()),
                                                                                                                 responseListener);
            httpPostTask.execute(url, postData);
        } catch (Exception e) {
            SgpLogger.error(TAG, "startPlayFcm Exception = " + e.getMessage());
        }
    }

    /**
     * プレイデータ復旧.
     *
     * @param callback
     *            コールバック
     * @param termId
     *            ターミナルID
     * @param authCode
     *            認証コード
     */
    public void startPlayGet(AccountCallback callback, String termId, String authCode) {
        // Sends the same parameters to the same URL as startPlayFcm; the two differ only in their
        // log messages.
        SgpLogger.debug(TAG, "startPlayGet termId = " + termId);
        try {
            // リクエスト設定
            this.callback = callback;
            url = activity.getCommonHelper().getGetUrl();

            // POSTデータ設定
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("marketType", "2");
            params.put("warningDevice", activity.getDeviceType());
            params.put("termId", termId);
            if (!TextUtils.isEmpty(authCode)) {
                params.put("authCode", authCode);
            }

            SgpLogger.debug(TAG, "startPlayGet mUrl = " + url + " param " + params.keySet().toString());
            postData = buildQuery(params);
            HttpPostJsonTask httpPostTask =
                    new HttpPostJsonTask(SgpUtility.getUserAgentWithBuild(activity
                                                                          .getApplicationContext()),
                                                                                                   responseListener);
            httpPostTask.execute(url, postData);
        } catch (Exception ex) {
            // Setup failures here are logged at debug level, while most other start methods log
            // them as errors.
            SgpLogger.debug(TAG, "startPlayGet " + ex.getMessage());
        }
    }

    /**
     * Googleアカウント取得.
     *
     * @param callback
     *            コールバック
     * @param termId
     *            ターミナルID
     * @param authCode
     *            認証コード
     * @param googleId
     *            GoogleID
     */
    public void startPlayGetGoogle(AccountCallback callback, String termId, String authCode, String googleId) {
        // Fetches an account by termId with an optional authCode and googleId; it is like
        // startGetFacebook without the facebookId.
        SgpLogger.debug(TAG, "startPlayGetGoogle");
        try {
            // リクエスト設定
            this.callback = callback;
            url = activity.getCommonHelper().getGetUrl();
            // POSTデータ設定
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("marketType", "2");
            params.put("warningDevice", activity.getDeviceType());
            params.put("termId", termId);
            if (!(TextUtils.isEmpty(authCode))) {
                params.put("authCode", authCode);
            }

            // Empty IDs are dropped, so with both empty this sends the same body as startPlayGet.
            if (!(TextUtils.isEmpty(googleId))) {
                params.put("googleId", googleId);
            }
            SgpLogger.debug(TAG, "startPlayGetGoogle mUrl = " + url + " param "
                                + params.keySet().toString());
            postData = buildQuery(params);
            HttpPostJsonTask httpPostTask =
                    new HttpPostJsonTask(SgpUtility.getUserAgentWithBuild(activity
                                                                          .getApplicationContext()),
                                                                                                   responseListener);
            // The reply goes through responseListener, so a status 0 brings up the retry dialog
            // for this request.
            httpPostTask.execute(url, postData);
        } catch (Exception e) {
            SgpLogger.error(TAG, "startPlayGetGoogle Exception = " + e.getMessage());
        }
    }
}
