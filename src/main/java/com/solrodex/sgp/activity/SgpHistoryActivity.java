/*
 * Shows the user's purchase history as a list. On first start it posts a history request, turns
 * the server's entries into tab-separated rows, and passes them to a list adapter together with
 * receipts still pending locally. Each row string is invitation code, order id, item name and date
 * joined by tabs, and the literal strings "reflect" and "more" serve as marker rows. The response
 * handler fills totalCount and historyList and refreshList reads them, so the list is built only
 * after a response arrives. Any server or parse error shows a dialog whose OK button finishes the
 * activity.
 */
package com.solrodex.sgp.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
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

import com.solrodex.sgp.LayoutIds;
import com.solrodex.sgp.SgpStrings;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.ViewIds;
import com.solrodex.sgp.billing.SgpBillingUtility;
import com.solrodex.sgp.billing.SgpPfSender;
import com.solrodex.sgp.billing.SkuDetails;
import com.solrodex.sgp.dialog.DialogHelper;
import com.solrodex.sgp.net.HttpPostTask;
import com.solrodex.sgp.net.PostFinishedListener;
import com.solrodex.sgp.util.SgpImageUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SgpHistoryActivity extends SgpActivity {
	private static final String TAG = SgpHistoryActivity.class.getSimpleName();

	/**
	 * Guards onStart so the history is requested once per instance, not again each time the
	 * activity comes back to the foreground.
	 */
	private boolean started = false;
	private SgpBillingUtility billingUtility = null;
	/**
	 * Entry count reported by the server, compared with the number of rows received to decide
	 * whether a "more" row is appended.
	 */
	private int totalCount = 0;
	private ArrayList<String> historyList = null;
	/**
	 * Label texts read in onCreate and used by the adapter; onCreate runs before any row is drawn.
	 */
	private String noDateText = null;
	private String reflectText = null;
	private String moreText = null;

	/**
	 * Parses the history response. Status 200 builds historyList from entry.list when entry.count
	 * is positive, and 404 means no history, so an empty list is shown. A null result gives status
	 * 0, and 0 or any other status goes to showError. Under 200, a missing entry, count or list
	 * leaves historyList as it was before the call.
	 */
	private void onHistoryReceived(JSONObject requestResult) {
		try {
			// Reset first so an earlier count never survives a response that has no count.
			totalCount = 0;

			int status = requestResult != null ? (Integer) requestResult.get("status") : 0;
			switch (status) {
			case 200:
				if (requestResult.has("entry")) {
					JSONObject entryObject = (JSONObject) requestResult.get("entry");

					if (entryObject.has("count")) {
						totalCount = entryObject.getInt("count");
					}
					if (totalCount > 0) {
						if (entryObject.has("list")) {
							JSONArray listArray = (JSONArray) entryObject.get("list");
							if (listArray != null) {
								historyList = new ArrayList<String>();
								for (int idx = 0; idx < listArray.length(); idx++) {
									JSONObject obj = listArray.getJSONObject(idx);

									String rowText = obj.getString("invitation_code");
									rowText += "\t" + obj.getString("order_id");
									rowText += "\t" + obj.getString("item_name");
									rowText += "\t" + obj.getString("date");
									// Field order must stay invitation, order id, item name, date,
									// because the adapter reads the fields by position after
									// splitting on tabs.
									historyList.add(rowText);
								}
							}
						}
					}
				}
				// 表示 - 200
				refreshList();
				break;	// 200

			case 404:
				// 表示 - 404
				historyList = new ArrayList<String>();
				refreshList();
				break;

			default:
				showError(status, null);
				break;
			}

		}
		catch (JSONException e) {
			// A malformed response is reported with code -1, which showError turns into 500.
			showError(-1, e.getMessage());
		}

	}

	/**
	 * Builds the displayed rows in this order: server rows, then debug filler, then pending
	 * receipts inserted at the top, then a trailing "more" marker. It then sets a new adapter over
	 * an array copy of historyList, which it changes in place.
	 */
	private void refreshList() {
		SgpPfSender pfSender = new SgpPfSender(this);

		// 履歴表示
		ListView listView = (ListView) findViewById(ViewIds.historyList);
		((LinearLayout) activity.findViewById(ViewIds.loadingLayout)).setVisibility(View.GONE);

		// Set when the server reports more entries than were listed, for example count 25 with 20
		// rows; it is what later appends the "more" marker.
		boolean hideMore = false;
		HashMap<String, String> receiptDataHash = pfSender.getReceiptDataHash();
		if (historyList == null) {
			historyList = new ArrayList<String>();
		}
		else if (totalCount > historyList.size()) {
			hideMore = true;
		}

		// デバッグ時はダミー行で埋める
		if (appConfig.getDebugLevel() == 2) {
			if (hideMore == false) {
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd日 HH:mm:ss", Locale.getDefault());

				for (int idx = historyList.size(); idx < 10; idx++) {
					String rowText = sgpApplication.getInvitationCode();
					rowText += "\tDummyOrderID:" + String.valueOf(idx+1);
					rowText += "\tDummyItem(Debug)";
					rowText += "\t" + dateFormat.format(Calendar.getInstance().getTime());
					historyList.add(rowText);
				}

				hideMore = true;
			}
		}

		// Receipts held by SgpPfSender go above everything. The "reflect" marker is put at index 0
		// first and each receipt row is then also inserted at 0. So all receipt rows end up above
		// the marker, in the reverse of the key iteration order.
		if (receiptDataHash != null && receiptDataHash.size() > 0) {
			// 一番上に「決済確認中」を表示
			historyList.add(0, "reflect");

			// Product details cached by the application are used only to map a product id to a
			// display title.
			ArrayList<SkuDetails> skuDetailsList = (ArrayList<SkuDetails>) sgpApplication.getValue("SkuDetailsList");
			// 表示に追加
			for (String receiptKey : receiptDataHash.keySet()) {
				String rowText = receiptDataHash.get(receiptKey);

				try {
					JSONObject json = new JSONObject(rowText);
					if (json.has("signatureItems")) {
						JSONObject signatureItems = json.getJSONObject("signatureItems");
						String invitationCode = "unknown";
						if (json.has("invitationCode")) {
							invitationCode = json.getString("invitationCode");
						}
						String orderId = signatureItems.getString("orderId");
						String itemName = "unknown";

						if (signatureItems.has("productId")) {
							String productId = signatureItems.getString("productId");
							if (skuDetailsList != null) {
								for (int ii = 0; ii < skuDetailsList.size(); ii++) {
									// The title is cut at the first " (" found after position 0,
									// so a title such as "Gems (App)" shows as "Gems".
									if (skuDetailsList.get(ii).getSku().compareTo(productId) == 0) {
										itemName = skuDetailsList.get(ii).getTitle();
										int idx = itemName.indexOf(" (");
										if (idx > 0) {
											itemName = itemName.substring(0, idx);
										}
										break;
									}
								}
							}
						}

						// The trailing tab leaves the date empty. split drops it, so the adapter
						// sees three fields and paints the row as pending.
						rowText = invitationCode + "\t" + orderId+ "\t" + itemName + "\t";
					}

					// When signatureItems is absent, the stored string itself is inserted
					// unchanged.
					historyList.add(0, rowText);
				} catch (JSONException e) {
					// A receipt that is not valid JSON is left out of the list.
					e.printStackTrace();
				}
			}
		}
		else if (appConfig.getDebugLevel() == 2) {
			historyList.add(0, "reflect");
			String rowText = sgpApplication.getInvitationCode() + "\tDummyOrderID";
			rowText += "\tDummyItem(Debug)";
			rowText += "\t";
			historyList.add(0, rowText);
		}

		if (hideMore) {
			historyList.add("more");
		}

		// toArray makes a new array, so later changes to historyList do not reach the screen until
		// refreshList sets a new adapter.
		HistoryAdapter<String> historyAdapter = new HistoryAdapter<String>(this, historyList.toArray(new String[0]));
		listView.setAdapter(historyAdapter);
	}

	/**
	 * Builds the error text when none is given. Code 0 gives the default message with
	 * CODE:SGPHA01, a negative code becomes 500, and any other code is appended as it is, so
	 * status 403 yields CODE:SGPHA403. Billing resources are released before the dialog.
	 */
	private void showError(int errorCode, String errorText) {
		if (billingUtility != null) {
			billingUtility.destroy();
		}

		if (errorText == null) {
			if (errorCode == 0) {
				errorText = getString(SgpStrings.errorDefault) + "\nCODE:SGPHA01";
			}
			else {
				if (errorCode < 0) {
					errorCode = 500;
				}
				errorText = getString(SgpStrings.errorWithCode) + "\nCODE:SGPHA" + String.format(Locale.US, "%d", errorCode);
			}
		}

		// エラーなのでダイアログ表示後終了するだけ
		DialogHelper.showOkDialog(activity, new DialogHelper.ButtonCallback() {
			@Override
			public void onClick(int which) {
				setResult(RESULT_OK, null);
				finish();
			}
		}, errorText);

	}

	/**
	 * Posts appId, key "history", marketType and termId as JSON to the configured API url plus
	 * "get", and the listener hands the response to onHistoryReceived. If building the JSON fails,
	 * nothing is sent and the loading view stays visible.
	 */
	public void fetchHistory() {
		try {
			String url = sgpApplication.getResourceConfig().getPaymentUrl() + "get";
			String appId = sgpApplication.getResourceConfig().getAppId();

			JSONObject json = new JSONObject();
			json.put("appId", appId);
			json.put("key", "history");
			json.put("marketType", "2");
			json.put("termId", sgpApplication.getTermId());

			HttpPostTask historyTask = new HttpPostTask(SgpUtility.getUserAgentWithBuild(getApplicationContext()), new PostFinishedListener() {
				@Override
				public void onPostFinished(JSONObject requestResult) {
					onHistoryReceived(requestResult);
				}

			});
			historyTask.execute(url, json.toString());

		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Title and back button are set up from configured images and the adapter's labels are
		// cached here; the history request itself waits for onStart.
		setContentView(LayoutIds.historyLayout);

		setupCustomTitle();

		TextView titleView = (TextView) findViewById(ViewIds.titleView);
		titleView.setText(getString(SgpStrings.historyTitle));

		String stmImageName = appConfig.getListTitleBg();
		if (stmImageName != null && stmImageName.length() > 0) {
			// The title image is stretched to the display width and to the title's text size plus
			// its vertical padding.
			int textHeight = (int) (titleView.getTextSize()+titleView.getPaddingTop()+titleView.getPaddingBottom());
			Drawable drawable = SgpImageUtil.resizeDrawable(activity, appConfig.loadDrawable(stmImageName), SgpImageUtil.getDispWidth(activity), textHeight);
			titleView.setBackgroundDrawable(drawable);
		}

		ImageButton backButton = (ImageButton) findViewById(ViewIds.backButton);
		String imgName = appConfig.getDrawableButtonCancel();
		if (imgName != null && imgName.length() > 0) {
			Drawable drawable = appConfig.loadDrawable(imgName);
			backButton.setImageDrawable(drawable);

            int dispHeight = SgpImageUtil.getDispHeight(activity);
			// The back button is 8% of the display height, and its width is scaled to keep the
			// image's aspect ratio. A 1920 px display gives 153 px, so a 100 x 50 image gets scale
			// 3.06 and width 306 px.
			int fixHeight = (int) (dispHeight * 0.08);

			float scale = fixHeight / (float) drawable.getIntrinsicHeight();
			float width = drawable.getIntrinsicWidth() * scale;
			backButton.getLayoutParams().height = fixHeight;
			backButton.getLayoutParams().width = (int) width;

			backButton.setScaleType(ImageView.ScaleType.FIT_XY);
			backButton.invalidate();
		}
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// ActivityResult RESULT_OK で Activity終了
				setResult(RESULT_OK, null);
				finish();
			}
		});

		noDateText = getString(SgpStrings.noDate);
		reflectText = getString(SgpStrings.reflect);
		moreText = getString(SgpStrings.more);
	}

	@Override
	public void onDestroy() {
		if (billingUtility != null) {
			billingUtility.destroy();
		}
		billingUtility = null;

		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (started == false) {
			started = true;

			fetchHistory();
		}
	}

	/**
	 * Adapter over the row strings; each row's fields are recovered by splitting its string on
	 * tabs.
	 */
	class HistoryAdapter<T> extends BaseAdapter {
		private final LayoutInflater inflater;
		private final T[] items;

		public HistoryAdapter(Context context, T[] items) {
			this.inflater = LayoutInflater.from(context);
			this.items = items;
		}

		class HistoryViewHolder {
			TextView orderIdView;
			TextView itemNameView;
			TextView invitationView;
			TextView dateView;
		}

		@Override
		public int getCount() {
			return this.items.length;
		}

		@Override
		public T getItem(int i) {
			return this.items[i];
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup vg) {
			// The recycled view passed in is not reused, so every row is inflated anew.
			view = this.inflater.inflate(LayoutIds.historyRowLayout, null);

			LinearLayout layout = (LinearLayout) view.findViewById(ViewIds.rowLayout);

			String text = (String) getItem(i);
			if (text != null) {
				// invitation/orderId/itemName/date
				String[] items = null;
				// Marker rows are not split, so items stays null for them.
				if (text.compareTo("reflect") != 0 && text.compareTo("more") != 0) {
					items = text.split("\t");
				}

				HistoryViewHolder holder = new HistoryViewHolder();

				TextView textView;
				textView = (TextView) view.findViewById(ViewIds.orderIdView);
				holder.orderIdView = textView;
				if (items != null) textView.setText(items[1]);

				textView = (TextView) view.findViewById(ViewIds.itemNameView);
				holder.itemNameView = textView;
				if (items == null) textView.setVisibility(View.GONE);
				else textView.setText(items[2]);

				textView = (TextView) view.findViewById(ViewIds.invitationView);
				holder.invitationView = textView;
				if (items == null) textView.setVisibility(View.GONE);
				else textView.setText(items[0]);

				holder.dateView = (TextView) view.findViewById(ViewIds.dateView);

				// 日付
				if (items == null) {
					if (text.compareTo("reflect") == 0) {
						holder.orderIdView.setText(reflectText);
						layout.setBackgroundColor(Color.parseColor("#ff990000"));
						holder.orderIdView.setTextColor(Color.parseColor("#ffffff99"));
					}
					else if (text.compareTo("more") == 0) {
						holder.orderIdView.setText(moreText);
						holder.orderIdView.setTextColor(Color.parseColor("#ff000099"));
					}
					holder.orderIdView.setGravity(Gravity.RIGHT);
					holder.dateView.setVisibility(View.GONE);
				}
				else {
					String dateString = noDateText;

					// Three or fewer fields means no date, as for pending receipt rows, and the
					// row gets the highlighted colors with the "no date" label.
					if (items.length <= 3 || items[3] == null || items[3].length() == 0) {
						layout.setBackgroundColor(Color.parseColor("#ff990000"));
						holder.orderIdView.setTextColor(Color.WHITE);
						holder.itemNameView.setTextColor(Color.parseColor("#ffdddddd"));
						holder.invitationView.setTextColor(Color.WHITE);
						holder.dateView.setTextColor(Color.YELLOW);
					}
					else {
						Calendar calendar = Calendar.getInstance();
						// グーグル履歴は日本日時なので、現地に変更する
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
						try {
							// If parsing fails, the calendar keeps the current time, and that
							// time, shifted, is what is displayed.
							calendar.setTime(dateFormat.parse(items[3]));
						} catch (ParseException e) {
							e.printStackTrace();
						}
						// 現地時間に変更するために、その日時の変化量（夏時間を含む）を算出する
						long at = calendar.getTimeInMillis();
						int timeDiffMs = TimeZone.getDefault().getOffset(at) - TimeZone.getTimeZone("Asia/Tokyo").getOffset(at);
						calendar.add(Calendar.MILLISECOND, timeDiffMs);

						dateString = dateFormat.format(calendar.getTime());
					}
					holder.dateView.setText(dateString);
				}
				view.setTag(holder);

				// 背景
				String stmImageName = appConfig.getListBg();
				view.setBackgroundDrawable(appConfig.loadDrawable(stmImageName));

				// クリック
				((RelativeLayout) view.findViewById(ViewIds.rowClickArea)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
					}
				});
			}
			return view;
		}
	}

}
