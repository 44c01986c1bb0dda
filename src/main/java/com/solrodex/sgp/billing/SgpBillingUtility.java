/*
 * Runs in-app purchases for one activity by combining the game platform server with the Play
 * Billing client. init connects the BillingClient. getProductListV3 then fetches the product
 * records from the platform and asks the store for details of those ids, caching both. buyItemV3
 * needs that cache and launches the store flow, whose outcome arrives in purchasesUpdatedListener;
 * each purchase is then written as a receipt through SgpPfSender and consumed. Results reach
 * callers as int codes through the listener interfaces, and destroy ends the connection.
 */
package com.solrodex.sgp.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.activity.SgpActivity;
import com.solrodex.sgp.log.SgpLogger;
import com.solrodex.sgp.net.HttpPostTask;
import com.solrodex.sgp.net.PostFinishedListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 課金処理: 商品と残高はPFから、商品詳細と購入はストアから取得する
 */
public class SgpBillingUtility {
	static final String TAG = SgpBillingUtility.class.getSimpleName();

	public interface InitListener {
		public void onFinished(int result, String errorMsg);
	}

	public interface GetProductListListener {
		public void onFinished(int result, String errorMsg);
	}

	public interface GetBalanceListener {
		public void onFinished(int result, int balance);
	}

	public interface BuyItemListener {
		public void onFinished(int result, String errorMsg);
	}

	private SgpActivity mActivity = null;
	private SgpApplication mApplication = null;
	private BillingClient mBillingClient = null;
	private BuyItemListener mBuyItemListener = null;
	/**
	 * Wrapped store details in the order the store returned them; replaced on each successful
	 * detail query and also shared through the application.
	 */
	private ArrayList<SkuDetails> mSkuDetailsList = new ArrayList<SkuDetails>();
	/**
	 * Raw store details by product id, read by buyItemV3 and saveReceipt. Entries are added but
	 * nothing here removes them, so ids from an earlier query stay buyable.
	 */
	private HashMap<String, com.android.billingclient.api.SkuDetails> mStoreDetails = new HashMap<String, com.android.billingclient.api.SkuDetails>();
	/**
	 * Platform records by product id, rebuilt on each products response with status 200.
	 */
	private HashMap<String, SkuRecord> mSkuRecordHash = new HashMap<String, SkuRecord>();

	public SgpBillingUtility(SgpActivity activity) {
		mActivity = activity;
		mApplication = SgpApplication.getInstance(activity);
	}

	/**
	 * ストアへ接続する（200: 成功、-2: 課金不可）
	 */
	public void init(final InitListener listener) {
		// The billing library requires enablePendingPurchases before build; the listener set here
		// receives every purchase outcome for this client.
		mBillingClient = BillingClient.newBuilder(mActivity).setListener(purchasesUpdatedListener)
				.enablePendingPurchases().build();
		mBillingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				SgpLogger.debug(TAG, "onBillingSetupFinished " + billingResult.getResponseCode());
				// Any non-OK setup code becomes -2, so callers cannot tell the store's codes
				// apart; the debug message is the only detail passed on.
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					listener.onFinished(200, null);
				} else {
					listener.onFinished(-2, billingResult.getDebugMessage());
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				// Only logged: no reconnect is attempted and init's listener is not called again.
				SgpLogger.warn(TAG, "onBillingServiceDisconnected");
			}
		});
	}

	/**
	 * PFへ問い合わせる（PAYMENT_URL + "get"、key で種別を指定）
	 */
	private void requestPf(String key, PostFinishedListener listener) {
		try {
			// Every platform request has the same body: app id, the key naming the request type,
			// marketType "2", and the in-memory termId and authCode, which may be null.
			JSONObject json = new JSONObject();
			json.put("appId", mApplication.getResourceConfig().getAppId());
			json.put("key", key);
			json.put("marketType", "2");
			json.put("termId", mApplication.getTermId());
			json.put("authCode", mApplication.getAuthCode());
			// The base URL is joined without a separator, so it must end in "/" for the request to
			// reach .../get; the tests expect the path /payment/get.
			String url = mApplication.getResourceConfig().getPaymentUrl() + "get";
			new HttpPostTask(SgpUtility.getUserAgentWithBuild(mActivity), listener).execute(url, json.toString());
		} catch (JSONException e) {
			SgpLogger.error(TAG, e.getMessage());
			// A JSON failure is reported like a failed request: the listener receives null, which
			// statusOf turns into 0.
			listener.onPostFinished(null);
		}
	}

	private static int statusOf(JSONObject result) {
		// 0 stands for no usable response, either a null result or a missing status field; callers
		// compare the value against 200.
		return result == null ? 0 : result.optInt("status", 0);
	}

	/**
	 * PFの商品一覧とストアの商品詳細を取得する（200: 成功）
	 */
	public void getProductListV3(final GetProductListListener listener) {
		requestPf("products", new PostFinishedListener() {
			@Override
			public void onPostFinished(JSONObject result) {
				int status = statusOf(result);
				// Any other status, including 0, is passed on unchanged, e.g. a 503 from the
				// server reaches the listener as 503.
				if (status != 200) {
					listener.onFinished(status, null);
					return;
				}
				final ArrayList<String> skus = new ArrayList<String>();
				// Replaced before parsing, so a parse failure partway leaves a partial map here
				// while the listener gets -1 and the application map keeps its old value.
				mSkuRecordHash = new HashMap<String, SkuRecord>();
				try {
					JSONArray list = result.getJSONArray("entry");
					for (int i = 0; i < list.length(); i++) {
						JSONObject item = list.getJSONObject(i);
						SkuRecord record = new SkuRecord();
						// product_id is the only required field and the others fall back to
						// defaults (status 9 when missing). A duplicate id replaces the earlier
						// record in the map but is added to skus twice.
						record.sku = item.getString("product_id");
						record.coin = item.optInt("coin", 0);
						record.price = item.optInt("price", 0);
						record.status = item.optInt("status", 9);
						record.is_free = item.optBoolean("is_free", false);
						mSkuRecordHash.put(record.sku, record);
						skus.add(record.sku);
					}
				} catch (JSONException e) {
					SgpLogger.error(TAG, e.getMessage());
					listener.onFinished(-1, null);
					return;
				}
				mApplication.putValue("SkuRecordHash", mSkuRecordHash);
				// The store is asked only for the ids the platform listed, as one-time (INAPP)
				// products; ids the store does not know are absent from its answer.
				SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skus)
						.setType(BillingClient.SkuType.INAPP).build();
				mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
					@Override
					public void onSkuDetailsResponse(BillingResult billingResult, List<com.android.billingclient.api.SkuDetails> details) {
						if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
							listener.onFinished(-1, billingResult.getDebugMessage());
							return;
						}
						// The list is replaced while mStoreDetails is only added to, so the list
						// can hold fewer products than buyItemV3 accepts.
						mSkuDetailsList = new ArrayList<SkuDetails>();
						for (com.android.billingclient.api.SkuDetails detail : details) {
							mStoreDetails.put(detail.getSku(), detail);
							mSkuDetailsList.add(new SkuDetails(BillingClient.SkuType.INAPP, detail));
						}
						mApplication.putValue("SkuDetailsList", mSkuDetailsList);
						// 200 means both the platform records and the store details arrived; a
						// store failure gives -1 with its debug message after the platform records
						// were already cached.
						listener.onFinished(200, null);
					}
				});
			}
		});
	}

	/**
	 * PFのコイン残高を取得する（200: 成功）
	 */
	public void getBalanceFromPf(final GetBalanceListener listener) {
		requestPf("balance", new PostFinishedListener() {
			@Override
			public void onPostFinished(JSONObject result) {
				int status = statusOf(result);
				if (status != 200) {
					listener.onFinished(status, 0);
					return;
				}
				// A 200 without an entry object, or an entry without balance, reports balance 0
				// with status 200, which callers cannot tell from a real zero balance.
				JSONObject entry = result.optJSONObject("entry");
				listener.onFinished(status, entry == null ? 0 : entry.optInt("balance", 0));
			}
		});
	}

	/**
	 * 購入する（0: 購入済み、1: 購入なし、それ以外: エラー）
	 */
	public void buyItemV3(BuyItemListener listener, String sku) {
		com.android.billingclient.api.SkuDetails detail = mStoreDetails.get(sku);
		// Needs a successful init for the client and getProductListV3 for the details; before
		// them, or after destroy, the listener hears ITEM_UNAVAILABLE at once.
		if (mBillingClient == null || detail == null) {
			listener.onFinished(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, null);
			return;
		}
		// Stored before launching so that the purchase listener can find it; only one purchase can
		// be waited on, and a second call replaces the first listener.
		mBuyItemListener = listener;
		BillingResult result = mBillingClient.launchBillingFlow(mActivity,
				BillingFlowParams.newBuilder().setSkuDetails(detail).build());
		// OK only means the store UI opened; the real outcome comes later through
		// purchasesUpdatedListener. Other codes go straight to the caller, and the stored listener
		// is cleared so that a stray update cannot call it.
		if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
			mBuyItemListener = null;
			listener.onFinished(result.getResponseCode(), null);
		}
	}

	private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
		@Override
		public void onPurchasesUpdated(BillingResult billingResult, List<com.android.billingclient.api.Purchase> purchases) {
			// Taken and cleared first, so each purchase outcome calls the listener at most once,
			// and an update with no pending buy still saves its receipts.
			BuyItemListener listener = mBuyItemListener;
			mBuyItemListener = null;
			int code = billingResult.getResponseCode();
			SgpLogger.debug(TAG, "onPurchasesUpdated " + code);
			// USER_CANCELED (1) は購入なし、そのほかのコードはエラー
			int result = code;
			// For OK the result starts at 0 and becomes ERROR if the list is null or any receipt
			// save returns below 0; every purchase is still saved after one fails. Other codes
			// pass through, e.g. USER_CANCELED stays 1.
			if (code == BillingClient.BillingResponseCode.OK) {
				result = purchases == null ? BillingClient.BillingResponseCode.ERROR : 0;
				for (int i = 0; purchases != null && i < purchases.size(); i++) {
					if (saveReceipt(purchases.get(i)) < 0) {
						result = BillingClient.BillingResponseCode.ERROR;
					}
				}
			}
			if (listener != null) {
				listener.onFinished(result, null);
			}
		}
	};

	/**
	 * レシートを保存し（送信は課金リカバリで行う）、ストアで消費する
	 */
	private int saveReceipt(com.android.billingclient.api.Purchase storePurchase) {
		// Only the first product id of the purchase is used for the receipt and for the detail
		// lookup.
		String sku = storePurchase.getSkus().get(0);
		Purchase purchase = new Purchase(sku, storePurchase.getOriginalJson(), storePurchase.getSignature());
		com.android.billingclient.api.SkuDetails detail = mStoreDetails.get(sku);
		// Without cached details the price is null and the title is the bare product id; with
		// them, e.g. "500 coins (SGP Game)" and order "GPA.0001" give "500 coins (SGP Game)
		// GPA.0001".
		String price = detail == null ? null : detail.getPrice();
		String title = (detail == null ? sku : detail.getTitle()) + " " + storePurchase.getOrderId();
		String data = SgpPfSender.makeData(mActivity, price, purchase.mOriginalJson, purchase.mSignature);
		// The receipt is written before consuming, so it exists on the device before the store
		// treats the purchase as used; a result below 0 marks the purchase as an error.
		int ret = new SgpPfSender(mActivity).saveReceiptData(data, title);
		// Runs even when the save failed, and its outcome is only logged; consuming lets the same
		// product be bought again.
		mBillingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(storePurchase.getPurchaseToken()).build(),
				new ConsumeResponseListener() {
					@Override
					public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
						SgpLogger.debug(TAG, "onConsumeResponse " + billingResult.getResponseCode());
					}
				});
		return ret;
	}

	public ArrayList<SkuDetails> getSkuDetailsList() {
		return mSkuDetailsList;
	}

	public HashMap<String, SkuRecord> getSkuRecordHash() {
		return mSkuRecordHash;
	}

	/**
	 * After this, buyItemV3 reports ITEM_UNAVAILABLE until init builds a new client.
	 */
	public void destroy() {
		if (mBillingClient != null) {
			mBillingClient.endConnection();
		}
		mBillingClient = null;
	}
}
