/*
 * Lets the user pick a Google account on the device and returns the chosen googleId, sometimes
 * after exchanging it with the server first. onStart decides how accounts are loaded: it shows the
 * GET_ACCOUNTS prompt on API 23 to 25, uses AccountFetchTask on Oreo and later, and reads them
 * directly otherwise; every route ends in showAccountList. Tapping a row's icon calls
 * accountHelper.checkAccount, and the callback set in loadAccounts then hides progress, shows an
 * error or calls finishWithGoogleId. requestMode comes from the launching intent's "requestCode"
 * extra and decides whether that method returns at once or posts to the OAuth URL first.
 */
package com.solrodex.sgp.activity;

import android.Manifest;
import android.accounts.Account;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrodex.sgp.AccountApi;
import com.solrodex.sgp.DeviceUser;
import com.solrodex.sgp.LayoutIds;
import com.solrodex.sgp.SgpStrings;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.ViewIds;
import com.solrodex.sgp.account.GoogleAuthHelper;
import com.solrodex.sgp.dialog.DialogHelper;
import com.solrodex.sgp.log.SgpLogger;
import com.solrodex.sgp.net.HttpPostJsonTask;
import com.solrodex.sgp.net.PostFinishedListener;
import com.solrodex.sgp.util.SgpImageUtil;
import com.solrodex.sgp.util.SgpVersionUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SgpOauthActivity extends SgpActivity
{
    final static String TAG = SgpOauthActivity.class.getSimpleName();

    /**
     * Margins in the order setMargins takes them (left, top, right, bottom); each value goes
     * through SgpImageUtil.getSize with 640 before use.
     */
    private static final int[] buttonMargins = {0, 20, 0, 20};
    /**
     * Created in loadAccounts, so it stays null until onStart has loaded accounts; the adapter,
     * onActivityResult and AccountFetchTask all read it after that.
     */
    GoogleAuthHelper accountHelper = null;

    /**
     * Copied from the intent's "requestCode" extra in loadAccounts, and 0 when that extra is
     * absent; only the value 4 makes finishWithGoogleId contact the server.
     */
    private int requestMode = 0;
    /**
     * Time in milliseconds of the last accepted account tap; taps within 30 seconds of it are
     * ignored, and resetting it to 0 lets the next tap through.
     */
    private long lastClickTime = 0;

    /**
     * Request code for the recovery intent that RetryAccessListener starts; onActivityResult
     * reacts only to this code.
     */
    final int accountRequestCode = 1001;
    /**
     * Request code for the GET_ACCOUNTS runtime permission prompt, matched in
     * onRequestPermissionsResult.
     */
    final int permissionRequestCode = 1002;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Only the title and back button are built here; accounts are loaded later from onStart.
        SgpLogger.warn(TAG, "onCreate");
        // set UI
        setContentView(LayoutIds.oauthActivity);
        setupCustomTitle();

        TextView titleView = (TextView) findViewById(ViewIds.titleText);
        titleView.setText(appConfig.getOauthTitle());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, SgpImageUtil.getTextSize(this.activity, 640, 24));
        // Optional config values such as the title color and title background are applied only
        // when non-empty, so keys that are not set leave the layout defaults.
        String color = appConfig.getString("OAUTH_TITLE_COLOR");
        if (color != null && color.length() > 0)
        {
            titleView.setTextColor(Color.parseColor(color));
        }
        String titleBackground = appConfig.getListTitleBg();
        if (titleBackground != null && titleBackground.length() > 0)
        {
            titleView.setBackgroundDrawable(SgpImageUtil.resizeDrawable(
                this.activity, appConfig.loadDrawable(titleBackground),
                SgpImageUtil.getDispWidth(activity), SgpImageUtil.getSize(activity, 640, 74)));
        }
        ImageButton backBtn = (ImageButton) findViewById(ViewIds.backButton);
        String imgData = appConfig.getDrawableButtonCancel();
        if (imgData != null && imgData.length() > 0)
        {
            // The button size is computed from 267 by 71 with 640, and the same width and height
            // are written into the layout params so the view matches the resized drawable.
            int width = SgpImageUtil.getSize(this.activity, 640, 267);
            int height = SgpImageUtil.getSize(this.activity, 640, 71);
            backBtn.setImageDrawable(SgpImageUtil.resizeDrawable(this.activity, appConfig.loadDrawable(imgData),
                width, height));
            backBtn.getLayoutParams().height = height;
            backBtn.getLayoutParams().width = width;
            backBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) backBtn
                .getLayoutParams();
            params.setMargins(
                SgpImageUtil.getSize(this, 640, buttonMargins[0]),
                SgpImageUtil.getSize(this, 640, buttonMargins[1]),
                SgpImageUtil.getSize(this, 640, buttonMargins[2]),
                SgpImageUtil.getSize(this, 640, buttonMargins[3]));
            backBtn.invalidate();
        }

        // Back returns RESULT_OK with no data, which is the same result every cancel path in this
        // class uses.
        backBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setResult(RESULT_OK, null);
                finish();
            }
        });
    }

    /**
     * Adapter over the array given to showAccountList; its items must be Account objects, because
     * getView and the click handler cast them.
     */
    class AccountAdapter<T> extends BaseAdapter
    {
        private final LayoutInflater inflater;

        private final T[] items;

        public AccountAdapter(Context context, T[] items)
        {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getCount()
        {
            return this.items.length;
        }

        @Override
        public T getItem(int position)
        {
            return this.items[position];
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        @SuppressLint({"InflateParams", "ViewHolder"})
        public View getView(final int position, View conv, ViewGroup par)
        {
            // A new row is inflated on every call and conv is never reused; the lint warning about
            // this is suppressed above.
            View view = this.inflater.inflate(LayoutIds.accountItem, null);
            ViewHolder holder = new ViewHolder();

            // icon button (accept)
            holder.iconButton = (ImageButton) view.findViewById(ViewIds.accountButton);
            String imgData = appConfig.getDrawableButtonSelect();
            if (!TextUtils.isEmpty(imgData))
            {
                Drawable background = appConfig.loadDrawable(imgData);
                holder.iconButton.setImageDrawable(background);
                holder.iconButton.invalidate();
            }
            holder.iconButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Example: a tap accepted at 100000 ms stores that time; a second tap at
                    // 120000 ms fails the test 100000 < 90000 and is ignored, while a tap at
                    // 131000 ms passes.
                    long now = Calendar.getInstance().getTimeInMillis();
                    // チェック間隔が短すぎる場合は無視(30秒以内は処理しない)
                    if (lastClickTime < now - 30000)
                    {
                        // progress show
                        LinearLayout progress = (LinearLayout) findViewById(ViewIds.progressLayout);

                        if (progress != null)
                        {
                            progress.setVisibility(View.VISIBLE);
                        }

                        Account acc = (Account) getItem(position);

                        // Only a non-null account starts the check and records the tap time; the
                        // callback given to GoogleAuthHelper in loadAccounts handles the outcome.
                        if (acc != null)
                        {
                            lastClickTime = now;
                            accountHelper.checkAccount(acc.name);
                        }
                        else
                        {
                            // Without an account nothing is pending, so the throttle and the
                            // progress view are undone at once.
                            lastClickTime = 0;

                            if (progress != null)
                            {
                                progress.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            });

            holder.label = (TextView) view.findViewById(ViewIds.accountName);
            // The label shows the account name and uses the same cast as the click handler.
            holder.label.setText(((Account) items[position]).name);

            // ViewHolder を格納する
            view.setTag(holder);

            String background = appConfig.getListBg();
            view.setBackgroundDrawable(appConfig.loadDrawable(background));

            RelativeLayout buffer = (RelativeLayout) view.findViewById(ViewIds.accountRow);

            // The row gets a click listener that does nothing, so only the icon button starts an
            // account check.
            buffer.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {

                }
            });

            return view;
        }

        class ViewHolder
        {
            TextView label;

            ImageButton iconButton;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Handles the return from the recovery intent started by RetryAccessListener. On success
        // the accounts are read again and listed; otherwise the activity closes with RESULT_OK and
        // no data.
        SgpLogger.info(TAG, "onActivityResult " + requestCode + "," + resultCode + "," + data);
        if (requestCode == accountRequestCode)
        {
            if (resultCode == RESULT_OK)
            {
                Account[] accounts = accountHelper.getGoogleAccounts();
                showAccountList(accounts);
            }
            else
            {
                setResult(RESULT_OK, null);
                finish();
            }
        }
    }

    /**
     * load accounts on start.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        // This runs on every start. The prompt is used only for API 23 to 25, because Oreo and
        // later go through AccountFetchTask inside loadAccounts and earlier versions have no
        // runtime permissions.
        if (SgpVersionUtil.isMarshmallowAndOver() && !SgpVersionUtil.isOreoAndOver())
        {
            // 端末がMarshmallow以上ならパーミッション確認
            requestAccountsPermission();
        }
        else
        {
            loadAccounts();
        }
    }

    /**
     * request permission. android 6under not use.
     */
    @SuppressLint("NewApi")
    private void requestAccountsPermission()
    {
        // If the permission is already granted, loading goes ahead directly. Otherwise an
        // explanation dialog comes first, its OK button raises the system prompt, and the answer
        // arrives in onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED)
        {
            String msg = appConfig.getString("SGP_MSG_GET_ACCOUNTS_ACCESS");
            DialogHelper.showOkDialog(this.activity, new DialogHelper.ButtonCallback()
            {
                @Override
                public void onClick(int which)
                {
                    requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, permissionRequestCode);
                }
            }, msg);
        }
        else
        {
            loadAccounts();
        }
    }

    /**
     * load accounts.
     */
    private void loadAccounts()
    {
        requestMode = getIntent().getIntExtra("requestCode", 0);
        SgpLogger.warn(TAG, "setItemList mRequestCode " + requestMode);

        // Handles the JSON result of checkAccount. A null result keeps status 0, and a result
        // without "status" becomes -1. A negative status clears the throttle and hides progress so
        // the user can tap again. 200 or 201 reads googleId and continues in finishWithGoogleId.
        // Any other value goes to showError, including 0 from a null result, which shows the
        // no-response message.
        accountHelper = new GoogleAuthHelper(this, new GoogleAuthHelper.AuthResultCallback()
        {
            @Override
            public void onResult(JSONObject result)
            {
                try
                {
                    int status = 0;
                    if (result != null)
                    {
                        if (result.has("status"))
                        {
                            status = (Integer) result.get("status");
                        }
                        else
                        {
                            status = -1;
                        }
                    }

                    SgpLogger.info(TAG, "OnAccountSelectListener onFinished status " + status);
                    if (status < 0)
                    {
                        lastClickTime = 0;
                        LinearLayout progress = (LinearLayout) findViewById(ViewIds.progressLayout);
                        progress.setVisibility(View.GONE);
                    }
                    else if (status == 200 || status == 201)
                    {
                        String gid = (String) result.get("googleId");
                        SgpLogger.warn(TAG, "OnAccountSelectListener onFinished gid " + gid);
                        finishWithGoogleId(gid);
                    }
                    else
                    {
                        SgpLogger.warn(TAG, "OnAccountSelectListener viewError status " + status);
                        showError(status);
                    }
                }
                catch (JSONException e)
                {
                    SgpLogger.error(TAG, e.getMessage());
                }
            }
        });

        // Progress starts hidden; an account tap shows it until the check ends or fails.
        LinearLayout progress = (LinearLayout) findViewById(ViewIds.progressLayout);
        progress.setVisibility(View.GONE);

        // 端末がOreo以上の場合はタスク上で実行する
        if (SgpVersionUtil.isOreoAndOver())
        {
            (new AccountFetchTask(this)).execute();
        }
        else
        {
            Account[] accounts = accountHelper.getGoogleAccounts();

            // With no accounts there is nothing to choose, so the dialog's OK closes the activity
            // with RESULT_OK and no data.
            if (accounts == null || accounts.length == 0)
            {
                String msg = appConfig.getString("SGP_MSG_ERR_ACCOUNT_NONE");
                DialogHelper.showOkDialog(this.activity, new DialogHelper.ButtonCallback()
                {
                    @Override
                    public void onClick(int which)
                    {
                        setResult(RESULT_OK, null);
                        finish();
                    }
                }, msg);
            }
            else
            {
                // アカウント一覧の表示
                showAccountList(accounts);
            }
        }
    }

    /**
     * show account list with adapter.
     * @param accounts account array
     */
    final void showAccountList(Account[] accounts)
    {
        // adapter
        AccountAdapter<?> adapter = new AccountAdapter<>(this, accounts);

        // リストビューを取得し、アダプタに作成したアダプタを渡す
        ListView listView = (ListView) findViewById(ViewIds.accountList);
        // Called from loadAccounts, onActivityResult and AccountFetchTask.onPostExecute. Each call
        // installs a new adapter, so the list shows the latest array.
        listView.setAdapter(adapter);
    }

    /**
     * finish activity with google id.
     */
    private void finishWithGoogleId(final String googleId)
    {
        SgpLogger.debug(TAG, "startPfOauth mRequestCode " + requestMode);

        // For any mode other than 4, the googleId and the application's termId are returned at
        // once with no network call.
        if (requestMode != requestCodeOauthLink)
        {
            Intent intent = new Intent();
            intent.putExtra("googleId", googleId);
            intent.putExtra("termId", sgpApplication.getTermId());
            setResult(RESULT_CANCELED, intent);
            finish();
            return;
        }

        // Mode 4 posts the application's termId and authCode together with the chosen googleId;
        // onPostFinished handles the reply.
        String url = this.activity.getCommonHelper().getOauthUrl();
        HashMap<String, String> params = new HashMap<>();
        params.put("termId", sgpApplication.getTermId());
        params.put("authCode", sgpApplication.getAuthCode());
        params.put("googleId", googleId);

        HttpPostJsonTask task = new HttpPostJsonTask(SgpUtility.getUserAgentWithBuild(getApplicationContext()),
            new PostFinishedListener()
            {
                @Override
                public void onPostFinished(JSONObject result)
                {
                    // Any reply, including a failed one, ends the tap throttle.
                    lastClickTime = 0;
                    try
                    {
                        DeviceUser du = sgpApplication.getDeviceUser();
                        // A null reply counts as status 0, which showError reports as a
                        // no-response error with code OA000.
                        int status = (result != null ? (Integer) result.get("status") : 0);

                        SgpLogger.debug(TAG, "startPfOauth  gid = " + googleId);

                        if (requestMode == requestCodeOauthLink)
                        {
                            // In mode 4 only 200 or 201 count as success. On success the stored
                            // DeviceUser is rebuilt with the new googleId while its other fields
                            // are kept, and the status becomes the result code, for example 201
                            // with a googleId extra.
                            if (status != 200 && status != 201)
                            {
                                showError(status);
                                return;
                            }

                            try
                            {
                                // ユーザー情報を更新
                                sgpApplication.setDeviceUser(
                                    new DeviceUser(du.getAndroidId(), du.getAppId(), du.getTermId(),
                                        du.getAuthCode(), googleId, du.getFacebookId(), du.getStatus())
                                );
                            }
                            catch (Exception e)
                            {
                                DialogHelper.showOkDialog(activity, new DialogHelper.ButtonCallback()
                                {
                                    @Override
                                    public void onClick(int which)
                                    {
                                        finish();
                                    }
                                }, getString(SgpStrings.saveUserError) + "(googleId))");
                                return;
                            }

                            sgpApplication.setGoogleId(googleId);

                            Intent intent = new Intent();
                            intent.putExtra("googleId", googleId);
                            setResult(status, intent);
                            finish();
                            return;
                        }
                        else if (requestMode == requestCodeOauthCheck && (status != 200 && status != 201 && status != 404)
                            || (requestMode == requestCodeOauthChange && status != 200 && status != 201))
                        {
                            showError(status);
                            return;
                        }

                        SgpLogger.debug(TAG, "既存データもしくは新規データ");

                        String termId = null;
                        String authCode = null;
                        String gid = null;
                        String fid = null;

                        if (status == 200 || status == 201)
                        {
                            // Only a success carries an "entry" object. An empty termId or
                            // authCode throws JSONException, which the catch below only logs, so
                            // no result is set and the activity stays open.
                            JSONObject entry = result.getJSONObject("entry");
                            termId = entry.getString("termId");
                            if (TextUtils.isEmpty(termId))
                            {
                                throw new JSONException("termId is null");
                            }

                            authCode = entry.getString("authCode");
                            if (TextUtils.isEmpty(authCode))
                            {
                                throw new JSONException("authCode is null");
                            }

                            gid = entry.getString("googleId");
                            fid = entry.getString("facebook_id");

                            try
                            {
                                sgpApplication.setDeviceUser(
                                    new DeviceUser(du.getAndroidId(), du.getAppId(), termId, authCode, gid, fid,
                                        status)
                                );
                            }
                            catch (Exception e)
                            {
                                DialogHelper.showOkDialog(activity, new DialogHelper.ButtonCallback()
                                {
                                    @Override
                                    public void onClick(int which)
                                    {
                                        finish();
                                    }
                                }, getString(SgpStrings.saveUserError) + "(googleId))");
                            }

                            sgpApplication.setTermId(termId);
                            // Mode 3 also records the linked authCode, googleId and facebook id in
                            // the application.
                            if (requestMode == requestCodeOauthChange)
                            {
                                sgpApplication.saveAccount(authCode, gid, fid);
                            }
                        }

                        // set result
                        Intent intent = new Intent();
                        intent.putExtra("googleId", googleId);
                        intent.putExtra("termId", termId);
                        intent.putExtra("authCode", authCode);
                        intent.putExtra("facebookId", fid);

                        // The server status becomes the result code, for example 404 in mode 2
                        // with null termId, authCode and facebookId extras.
                        setResult(status, intent);
                        finish();
                    }
                    catch (JSONException e)
                    {
                        SgpLogger.error(TAG, e.getMessage());
                    }
                }
            });

        // The parameters are encoded by AccountApi.buildQuery and posted to url, and the listener
        // above runs when the post finishes.
        task.execute(url, AccountApi.buildQuery(params));
    }

    /**
     * show viewError dialog
     */
    private void showError(int status)
    {
        SgpLogger.error(TAG, "viewError status " + status);
        // Clearing the throttle and hiding progress lets the user pick an account again after
        // closing the dialog.
        lastClickTime = 0;

        LinearLayout progress = (LinearLayout) findViewById(ViewIds.progressLayout);
        progress.setVisibility(View.GONE);

        String errMsg;
        // Known statuses have their own strings, and anything else shows a generic message with a
        // three-digit code; for example, status 500 gives CODE:OA500 and status 7 gives
        // CODE:OA007.
        switch (status)
        {
            case 0:
                errMsg = getString(SgpStrings.noResponseError) + "\nCODE:OA000";
                break;

            case 432:
                errMsg = getString(SgpStrings.status432Error);
                break;

            case 433:
                errMsg = getString(SgpStrings.status433Error);
                break;

            case 434:
                errMsg = getString(SgpStrings.status434Error);
                break;

            case 404:
                errMsg = getString(SgpStrings.notFoundError);
                break;

            default:
                errMsg = getString(SgpStrings.unexpectedError) + String.format(Locale.US, "\nCODE:OA%03d", status);
                break;
        }

        if (errMsg == null)
        {
            setResult(RESULT_OK, null);
            finish();
        }
        else
        {
            DialogHelper.showInfoDialog(this.activity, errMsg);
        }
    }

    /**
     * backCallerActivity button callback
     */
    @Override
    protected void handleBackPress()
    {
        // NoAccountListener also calls this, so closing the no-accounts dialog behaves like
        // pressing back.
        SgpLogger.warn(TAG, "backCallerActivity");
        setResult(RESULT_OK, null);
        finish();
    }

    /**
     * onRequestPermissionsResult callback
     * @param requestCode  request code
     * @param permissions  permissions
     * @param grantResults result
     */
    @Override
    @SuppressLint("NewApi")
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults)
    {
        SgpLogger.debug(TAG, "onRequestPermissionsResult requestCode = "+ requestCode);
        // An empty grantResults array, which Android delivers when the request is interrupted,
        // still leads to loadAccounts. If any entry is denied, the activity closes with RESULT_OK
        // and no data.
        int result = grantResults.length;
        if (requestCode == permissionRequestCode)
        {
            if (result > 0)
            {
                boolean checkResult = true;
                for (int grantResult : grantResults)
                {
                    if (grantResult != PackageManager.PERMISSION_GRANTED)
                    {
                        checkResult = false;
                        break;
                    }
                }

                SgpLogger.debug(TAG, "checkResult = "+ checkResult);
                if (checkResult)
                {
                    loadAccounts();
                }
                else
                {
                    setResult(RESULT_OK, null);
                    finish();
                }
            }
            else
            {
                loadAccounts();
            }
        }
    }
}
