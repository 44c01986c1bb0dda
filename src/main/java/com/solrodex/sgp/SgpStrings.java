/*
 * Gathers the app's string resource ids as int constants so screens and dialogs can refer to their
 * texts through one class. Each field only copies the matching R.string id; the text itself comes
 * from the resources for the current locale when the id is resolved through a Context.
 */
package com.solrodex.sgp;

/**
 * 文言リソース参照用クラス
 */
public final class SgpStrings {
    public static final int AUTH_CHANGE_MESSAGE = R.string.AUTH_CHANGE_MESSAGE;
    public static final int AUTH_CHANGE_TITLE = R.string.AUTH_CHANGE_TITLE;
    /**
     * ERROR_CODE_432 to 434 and status432Error to status434Error are separate resources, as are
     * RETRY, retry and btnRetry; each constant points at its own entry, so editing one text leaves
     * the others unchanged.
     */
    public static final int ERROR_CODE_432 = R.string.ERROR_CODE_432;
    public static final int ERROR_CODE_433 = R.string.ERROR_CODE_433;
    public static final int ERROR_CODE_434 = R.string.ERROR_CODE_434;
    public static final int ERROR_GENERAL = R.string.ERROR_GENERAL;
    public static final int ERROR_NOT_FOUND = R.string.ERROR_NOT_FOUND;
    public static final int ERROR_START = R.string.ERROR_START;
    public static final int NETWORK_ERROR = R.string.NETWORK_ERROR;
    public static final int PERMISSION_DENIED = R.string.PERMISSION_DENIED;
    public static final int PLAY_LIMIT = R.string.PLAY_LIMIT;
    /**
     * Title of the dialog that lists pending receipts when they are sent at launch.
     */
    public static final int RECEIPT_SEND_TITLE = R.string.RECEIPT_SEND_TITLE;
    public static final int RESULT_MESSAGE = R.string.RESULT_MESSAGE;
    public static final int RETRY = R.string.RETRY;
    public static final int TIMEOUT_MESSAGE = R.string.TIMEOUT_MESSAGE;
    public static final int UPDATE_MESSAGE = R.string.UPDATE_MESSAGE;
    public static final int authError = R.string.authError;
    public static final int billing_balance_format = R.string.billing_balance_format;
    /**
     * The shop's failure dialog shows this text, a new line and CODE:SGPBA followed by the server
     * status, e.g. CODE:SGPBA503 for a 503.
     */
    public static final int billing_error = R.string.billing_error;
    public static final int billing_error_status_zero = R.string.billing_error_status_zero;
    public static final int btnRetry = R.string.btnRetry;
    public static final int changeAccountConfirm = R.string.changeAccountConfirm;
    public static final int confirmDeleteMessage = R.string.confirmDeleteMessage;
    public static final int confirmExitMessage = R.string.confirmExitMessage;
    public static final int connectionError = R.string.connectionError;
    public static final int copiedMessage = R.string.copiedMessage;
    public static final int defaultBillingTitle = R.string.defaultBillingTitle;
    public static final int defaultOauthTitle = R.string.defaultOauthTitle;
    public static final int deleteUserError = R.string.deleteUserError;
    public static final int deviceUserError = R.string.deviceUserError;
    public static final int errorDefault = R.string.errorDefault;
    /**
     * The history screen's failure dialog shows this text, a new line and CODE:SGPHA followed by
     * the status, e.g. CODE:SGPHA500 for a 500.
     */
    public static final int errorWithCode = R.string.errorWithCode;
    public static final int historyTitle = R.string.historyTitle;
    public static final int initError = R.string.initError;
    /**
     * Shown as the description of a shop row whose buy button is hidden.
     */
    public static final int item_not_available = R.string.item_not_available;
    public static final int loginConfirm = R.string.loginConfirm;
    /**
     * more labels the last history row, and reflect labels the row that comes after the pending
     * receipts and before the platform's purchases.
     */
    public static final int more = R.string.more;
    public static final int msgError = R.string.msgError;
    public static final int msgNetworkError = R.string.msgNetworkError;
    public static final int noDate = R.string.noDate;
    public static final int noResponseError = R.string.noResponseError;
    public static final int notFoundError = R.string.notFoundError;
    public static final int notificationChannelId = R.string.notificationChannelId;
    public static final int notificationChannelName = R.string.notificationChannelName;
    public static final int reflect = R.string.reflect;
    public static final int registeredAccountFormat = R.string.registeredAccountFormat;
    public static final int resetUser = R.string.resetUser;
    public static final int retry = R.string.retry;
    public static final int saveUserError = R.string.saveUserError;
    public static final int status432Error = R.string.status432Error;
    public static final int status433Error = R.string.status433Error;
    public static final int status434Error = R.string.status434Error;
    public static final int unexpectedError = R.string.unexpectedError;
}
