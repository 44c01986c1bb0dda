/*
 * Robolectric tests for the shop, receipt recovery and purchase history, run against the local
 * server that Host starts. setUp registers five store products with the test BillingClient. The
 * helpers open the shop through a page alert, read list rows through each adapter, and list the
 * pending receipt files in the app's gb folder. buyPaid makes a paid store answer by calling the
 * billing utility's private purchase listener through reflection. Host.admin changes the server's
 * replies, e.g. forcing a status for one path, and the state it returns shows balances and order
 * ids.
 */
package com.solrodex.sgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.solrodex.sgp.activity.SgpBillingActivity;
import com.solrodex.sgp.activity.SgpHistoryActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.sgp.billing.SgpBillingUtility;
import com.solrodex.sgp.billing.SgpPfSender;
import com.solrodex.sgp.web.SgpWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The billing screen, receipt recovery and purchase history. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private Host host;
    private SgpApplication app;
    private SgpWebviewActivity webview;
    private SgpWebView webView;

    @Before
    public void setUp() throws Exception {
        Host.startServer();
        // the store's listing on this device
        BillingClient.addProduct("coin0100", "¥120", "100 coins (SGP Game)", "100 coins（starter）");
        BillingClient.addProduct("coin0500", "¥610", "500 coins (SGP Game)", "500 coins（value）");
        BillingClient.addProduct("coin1200", "¥1,220", "1200 coins (SGP Game)", "1200 coins（best）");
        BillingClient.addProduct("coin3000", "¥3,060", "3000 coins (SGP Game)", "3000 coins（max）");
        // Listed at ¥0; it becomes the shop's fifth row and the free-item test buys it.
        BillingClient.addProduct("free0010", "¥0", "10 coins (SGP Game)", "Daily gift");
        host = new Host();
        app = (SgpApplication) host.app;
    }

    private void play() {
        webview = host.play();
        webView = webview.findViewById(ViewIds.WEBVIEW);
    }

    /**
     * Opens the shop the way the page does, with a start_billing alert; the cast holds only if the
     * shop is the current activity at once.
     */
    private SgpBillingActivity shop() {
        host.alert(webview, "start_billing");
        return (SgpBillingActivity) host.current();
    }

    /**
     * Rows are built through the adapter rather than read from the list's children, so rows off
     * screen are included too.
     */
    private List<View> rows(Activity activity, int listId) {
        ListView list = activity.findViewById(listId);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private File[] pendingReceipts() {
        // listFiles returns null when the folder does not exist, which counts as no pending
        // receipts.
        File[] files = new File(host.app.getFilesDir(), "gb").listFiles();
        return files == null ? new File[0] : files;
    }

    @Test
    public void shopListsProductsByIdWithPricesAndBalance() {
        play();
        SgpBillingActivity shop = shop();
        List<View> rows = rows(shop, ViewIds.item_list);
        // Five rows in product id order; row 3 (coin3000) must hide its button and show the
        // item_not_available text.
        assertEquals(5, rows.size());
        assertEquals("¥120", text(rows.get(0), ViewIds.item_button));
        assertEquals("100 coins", text(rows.get(0), ViewIds.item_description));
        assertEquals("（starter）", text(rows.get(0), ViewIds.item_title));
        assertEquals(View.GONE, rows.get(3).findViewById(ViewIds.item_button).getVisibility());
        assertEquals(host.app.getString(SgpStrings.item_not_available), text(rows.get(3), ViewIds.item_description));
        assertEquals("Daily gift", text(rows.get(4), ViewIds.item_description));
        // The balance line ends with the platform balance, 0 for this new player.
        assertTrue(text(shop.getWindow().getDecorView(), ViewIds.char_message).endsWith("Coins: 0"));
    }

    @Test
    public void freeItemFinishesWithOneAndCloseWithMinusOne() {
        play();
        SgpBillingActivity shop = shop();
        // The free item finishes the shop with result 1 without going through the store; when the
        // shop is opened again, the close button sets -1.
        rows(shop, ViewIds.item_list).get(4).findViewById(ViewIds.item_button).performClick();
        assertTrue(shop.isFinishing());
        assertEquals(1, shadowOf(shop).getResultCode());
        host.runUntilIdle();
        shop = shop();
        shop.findViewById(ViewIds.close_button).performClick();
        assertEquals(-1, shadowOf(shop).getResultCode());
    }

    @Test
    public void unpaidPurchaseLeavesTheShopOpen() {
        play();
        SgpBillingActivity shop = shop();
        rows(shop, ViewIds.item_list).get(0).findViewById(ViewIds.item_button).performClick();
        // The store's own answer is unpaid, so the shop stays open and no receipt file is written.
        host.runUntilIdle();
        assertFalse(shop.isFinishing());
        assertEquals(0, pendingReceipts().length);
    }

    @Test
    public void productListFailureShowsItsCodeAndCloses() throws Exception {
        play();
        // /payment/get is the path the product request posts to; forcing 503 there must show the
        // billing_error text with CODE:SGPBA503, and OK must close the shop with -1.
        Host.admin("/admin/status", "path=/payment/get&status=503");
        SgpBillingActivity shop = shop();
        AlertDialog dialog = host.dialog();
        assertEquals(host.app.getString(SgpStrings.billing_error) + "\nCODE:SGPBA503", Host.message(dialog));
        host.press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(-1, shadowOf(shop).getResultCode());
        assertTrue(shop.isFinishing());
    }

    /**
     * The user buys the row's product and the store answers paid, as only a test may make it: the
     * purchase listener gets the purchase before the store's own (unpaid) answer.
     */
    private void buyPaid(SgpBillingActivity shop, int row, String productId, String orderId) throws Exception {
        rows(shop, ViewIds.item_list).get(row).findViewById(ViewIds.item_button).performClick();
        // Both fields are private, so reflection reaches the activity's billing utility and then
        // its purchase listener.
        Field utility = SgpBillingActivity.class.getDeclaredField("billingUtility");
        utility.setAccessible(true);
        Field listener = SgpBillingUtility.class.getDeclaredField("purchasesUpdatedListener");
        listener.setAccessible(true);
        // BillingResult's two-argument constructor is not public; code 0 is OK.
        Constructor<BillingResult> ok = BillingResult.class.getDeclaredConstructor(int.class, String.class);
        ok.setAccessible(true);
        // The listener saves a receipt for this JSON and consumes its purchaseToken, "token-" plus
        // the order id.
        Purchase purchase = new Purchase("{\"orderId\":\"" + orderId + "\",\"productId\":\"" + productId
                + "\",\"purchaseToken\":\"token-" + orderId + "\"}", "c2lnbmF0dXJl");
        ((PurchasesUpdatedListener) listener.get(utility.get(shop))).onPurchasesUpdated(ok.newInstance(0, ""), Collections.singletonList(purchase));
    }

    @Test
    public void paidPurchaseIsSavedSentCountedAndThePageReloads() throws Exception {
        play();
        SgpBillingActivity shop = shop();
        buyPaid(shop, 1, "coin0500", "GPA.0001");
        // Right after the listener runs, one receipt file exists and the shop's result is 0;
        // runUntilIdle lets the send finish, which removes the file and credits 500 coins with
        // order GPA.0001 on the server.
        assertEquals(1, pendingReceipts().length);
        assertEquals(0, shadowOf(shop).getResultCode());
        String page = shadowOf(webView).getLastLoadedUrl();
        host.runUntilIdle();
        assertEquals(0, pendingReceipts().length);
        String state = Host.admin("/admin/state", "");
        assertTrue(state.contains("\"balance\":500"));
        assertTrue(state.contains("\"order_id\":\"GPA.0001\""));
        // The page URL is the same as before the purchase, yet at least two page loads are logged,
        // so the page reloads.
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
        assertTrue(host.lines.stream().filter(l -> l.startsWith("== the page loads:")).count() >= 2);
    }

    private void pendingReceipt(String productId, String orderId, String title) {
        // Saves a receipt the way saveReceipt would after a purchase, priced ¥120 whatever the
        // product; settle(10) lets a little time pass before the next step.
        String data = SgpPfSender.makeData(host.app, "¥120", "{\"orderId\":\"" + orderId + "\",\"productId\":\"" + productId + "\"}", "c2ln");
        new SgpPfSender(host.app).saveReceiptData(data, title);
        host.settle(10);
    }

    @Test
    public void pendingReceiptsAreShownAndSentAtStart() throws Exception {
        host.returningPlayer("termId=");
        pendingReceipt("coin0100", "GPA.1001", "100 coins GPA.1001");
        pendingReceipt("coin1200", "GPA.1002", "1200 coins GPA.1002");
        // Three files: two valid receipts and one that cannot be parsed.
        new SgpPfSender(host.app).saveReceiptData("{not json", "broken");
        assertEquals(3, pendingReceipts().length);
        host.launchApp();
        host.runUntilIdle();
        // At launch a dialog titled RECEIPT_SEND_TITLE lists the pending receipts by title, the
        // broken one too; afterwards no file is left and the balance 1300 is 100 + 1200 from the
        // two valid receipts.
        assertTrue(host.lines.stream().anyMatch(l -> l.startsWith("== dialog [" + host.app.getString(SgpStrings.RECEIPT_SEND_TITLE) + "]") && l.contains("GPA.1001") && l.contains("broken")));
        assertEquals(0, pendingReceipts().length);
        assertTrue(Host.admin("/admin/state", "").contains("\"balance\":1300"));
    }

    @Test
    public void receiptStatusesDecideWhetherTheFileIsKept() throws Exception {
        play();
        // An unknown product, a first order and the same order again.
        pendingReceipt("coin9999", "GPA.2001", "unknown product");
        pendingReceipt("coin0100", "GPA.2002", "first");
        pendingReceipt("coin0100", "GPA.2002", "same order again");
        // -2 is only a start value that the callback must overwrite.
        final int[] reported = {-2};
        new SgpPfSender(host.app).sendReceiptData((error, count) -> reported[0] = count);
        host.settle(1000);
        // The callback reports all three receipts and none of their files is kept, so these server
        // answers count as done.
        assertEquals(3, reported[0]);
        assertEquals(0, pendingReceipts().length);

        // With /payment/put answering 503, the new receipt file stays on the device.
        Host.admin("/admin/status", "path=/payment/put&status=503");
        pendingReceipt("coin0100", "GPA.2003", "server down");
        new SgpPfSender(host.app).sendReceiptData((error, count) -> reported[0] = count);
        host.settle(1000);
        assertEquals(1, pendingReceipts().length);
    }

    @Test
    public void historyListsPendingReceiptsAboveThePlatformsPurchases() throws Exception {
        play();
        // One purchase is sent and credited, then another receipt is left pending; the history
        // must show pending GPA.3002 first, then the reflect row, then platform purchases starting
        // with GPA.3001 and its invitation code, then the server's DummyItem(Debug) row, and more
        // last.
        buyPaid(shop(), 0, "coin0100", "GPA.3001");
        host.runUntilIdle();
        pendingReceipt("coin0500", "GPA.3002", "500 coins GPA.3002");
        webview.startHistory();
        host.runUntilIdle();
        SgpHistoryActivity history = (SgpHistoryActivity) host.current();
        List<View> rows = rows(history, ViewIds.historyList);
        assertEquals("GPA.3002", text(rows.get(0), ViewIds.orderIdView));
        assertEquals(host.app.getString(SgpStrings.reflect), text(rows.get(1), ViewIds.orderIdView));
        assertEquals("GPA.3001", text(rows.get(2), ViewIds.orderIdView));
        assertEquals("coin0100", text(rows.get(2), ViewIds.itemNameView));
        assertEquals(app.getInvitationCode(), text(rows.get(2), ViewIds.invitationView));
        assertEquals("DummyItem(Debug)", text(rows.get(3), ViewIds.itemNameView));
        assertEquals(host.app.getString(SgpStrings.more), text(rows.get(rows.size() - 1), ViewIds.orderIdView));
    }

    @Test
    public void backKeyReturnsFromTheHistory() {
        play();
        webview.startHistory();
        host.runUntilIdle();
        Activity history = host.current();
        // A back key on ACTION_UP must finish the history with RESULT_OK.
        history.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(history.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(history).getResultCode());
    }

    @Test
    public void historyErrorShowsItsCodeAndCloses() throws Exception {
        play();
        // A 500 from /payment/get while loading the history must show errorWithCode with
        // CODE:SGPHA500, and OK must finish the last activity started.
        Host.admin("/admin/status", "path=/payment/get&status=500");
        webview.startHistory();
        host.runUntilIdle();
        AlertDialog dialog = host.dialog();
        assertEquals(host.app.getString(SgpStrings.errorWithCode) + "\nCODE:SGPHA500", Host.message(dialog));
        host.press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.activities.get(host.activities.size() - 1).isFinishing());
    }
}
