/*
 * Shows the billing screen, where the user picks a purchasable item and buys it, then closes with
 * a result code for the caller. onCreate builds the static parts (title, close button, character
 * image and message, notes balloon). onStart then starts a chain of callbacks, each step running
 * only if the one before returned HTTP_OK: makeBillingUtility initialises the billing helper,
 * loadProductList fetches products, loadBalance fetches the balance, and setItemList fills the
 * list. Any failure goes to showError, which releases the helper, shows a dialog and finishes with
 * -1. A purchase finishes with 0, a free item with 1, and closing the screen with -1.
 */
package com.solrodex.sgp.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrodex.sgp.LayoutIds;
import com.solrodex.sgp.SgpStrings;
import com.solrodex.sgp.ViewIds;
import com.solrodex.sgp.billing.SgpBillingUtility;
import com.solrodex.sgp.billing.SkuDetails;
import com.solrodex.sgp.billing.SkuRecord;
import com.solrodex.sgp.common.ResourceHelper;
import com.solrodex.sgp.dialog.DialogHelper;
import com.solrodex.sgp.log.SgpLogger;
import com.solrodex.sgp.util.SgpImageUtil;
import com.solrodex.sgp.util.SgpVersionUtil;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

/**
 * 課金アイテムの一覧を表示し、購入を行うActivity
 */
public class SgpBillingActivity extends SgpActivity {
	/**
	 * Guards onStart so the billing chain is started only on the first start, not again after each
	 * stop and restart.
	 */
	private boolean started = false;
	/**
	 * Shared by every step of the load chain and by the list rows; showError and onDestroy destroy
	 * it and set it to null, which stops later steps that check for null.
	 */
	private SgpBillingUtility billingUtility = null;
	/**
	 * Set to -1 in onCreate, and only a successful balance fetch replaces it, so setItemList can
	 * show the balance only after it was really loaded.
	 */
	private int balance = 0;

	static final String TAG = SgpBillingActivity.class.getSimpleName();

	/* マージン設定 */
	private static final int[] FACE_MARGINS = { 20, 20, 20, 30 };		// キャラ
	private static final int[] CHAR_MESSAGE_MARGINS = { 0, 20, 0, 0 };	// キャラメッセージ
	private static final int[] NOTES_MARGINS = { 20, 20, 20, 0 };		// キャラ吹き出しメッセージ
	private static final int[] CANCEL_MARGINS = { 0, 20, 0, 20 };		// 閉じるボタン

	/**
	 * 残高を取得します。
	 * 取得が完了するとアイテムの一覧を表示します。
	 */
	private void loadBalance() {
		// Third step of the chain, run only after the product list loaded; on success it stores
		// the balance and builds the list.
		SgpLogger.debug(TAG, "getBalance");
		if (billingUtility == null) {
			SgpLogger.warn(TAG, "mBilling == null");
			return;
		}
		billingUtility.getBalanceFromPf(new SgpBillingUtility.GetBalanceListener() {

			@Override
			public void onFinished(int result, int balance) {
				SgpLogger.info(TAG, "getBalanceFromPf onFinished status = " + result + " balance = " + balance);
				// Any status other than 200 ends the screen through showError with a generated
				// message, because no message text comes back with the balance.
				if (result != HttpURLConnection.HTTP_OK) {
					showError(result, null);
				} else {
					SgpBillingActivity.this.balance = balance;
					SgpLogger.info(TAG, "setItemList");
					setItemList();
				}
			}
		});
	}
	/**
	 * 購入可能なアイテムの一覧を取得します。
	 * 取得が完了するとloadBalance()が呼ばれます。
	 */
	private void loadProductList() {
		// Second step of the chain; a null helper here means an earlier error already cleared it,
		// and -1 becomes code 500 in showError.
		if (billingUtility == null) {
			showError(-1, null);
		} else {
			billingUtility.getProductListV3(new SgpBillingUtility.GetProductListListener() {
				@Override
				public void onFinished(int result, String errorMsg) {
					SgpLogger.debug(TAG, "getProductList onFinished status = " + result + " msg = " + errorMsg);
					if (result != HttpURLConnection.HTTP_OK) {
						showError(result, errorMsg);
					} else {
						loadBalance();
					}
				}
			});
		}
	}

	/**
	 * First step of the chain, called once from onStart; it does nothing if a helper already
	 * exists, so a second call cannot start a second init.
	 */
	private void makeBillingUtility() {
		SgpLogger.info(TAG, "makeBillingUtility");
		if (billingUtility == null) {											// もう起動中のサービスがない場合は新しく作る
			billingUtility = new SgpBillingUtility(SgpBillingActivity.this);
			if (billingUtility == null) {
				showError(-1, null);
			} else {
				billingUtility.init(new SgpBillingUtility.InitListener() {
					@Override
					public void onFinished(int result, String errorMsg) {
						SgpLogger.debug(TAG, "makeBillingUtility onFinished status = " + result + " msg = " + errorMsg);
						// Only HTTP_OK continues to the product list; -2 and every other code end
						// the screen through showError, using the helper's message when it gives
						// one.
						switch (result) {
						case -2:
							showError(result, errorMsg);
							break;
						case HttpURLConnection.HTTP_OK:
							SgpLogger.debug(TAG, "to getProductList");
							loadProductList();
							break;
						default:
							showError(result, errorMsg);
							break;
						}
					}
				});
			}
		}
	}

	@SuppressLint("NewApi")
	private void setupTitle() {
		// タイトル部の文字サイズを変更
		TextView titleTextView = (TextView)findViewById(ViewIds.billing_title);
		titleTextView.setText(appConfig.getBillingTitle());
		// Color.parseColor throws on a string it cannot parse, so a configured colour must be in a
		// format it accepts, such as "#RRGGBB".
		titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)SgpImageUtil.getTextSize(activity, 640, 24));					// タイトルの文字サイズ

		// 文字色も動的でも設定可能に
		String color = appConfig.getString("BILLING_TITLE_COLOR");
		if(!TextUtils.isEmpty(color)){
			titleTextView.setTextColor(Color.parseColor(color));
		}

		String drawableBk = appConfig.getListTitleBg();									// タイトルの背景画像も動的に差し替え可能に
		if(!TextUtils.isEmpty(drawableBk)){
			Drawable drawable = appConfig.loadDrawable(drawableBk);
			drawable = SgpImageUtil.resizeDrawable(activity, drawable,
					SgpImageUtil.getDispWidth(activity), SgpImageUtil.getSize(activity, 640, 74));		// サイズいい感じに
			// setBackground exists only from Jelly Bean on, so older devices use the older
			// setBackgroundDrawable; this split is why the method suppresses NewApi.
			if (SgpVersionUtil.isJellybeanAndOver()){										// JBだった時用
				titleTextView.setBackground(drawable);
			} else {																	// それ以外は昔ながらの関数で
				titleTextView.setBackgroundDrawable(drawable);
			}
		}
	}

	/**
	 * アイテムの価格リストを表示します。
	 */
	private void setItemList() {
		// Last step of the chain; it returns quietly if the helper was already released, for
		// example by an error or onDestroy.
		if (billingUtility == null) {
			SgpLogger.debug(TAG, "setItemList mBilling == null");
			return;
		}
		ListView listView = (ListView)findViewById(ViewIds.item_list);
		ArrayList<SkuDetails> SkuDetails = billingUtility.getSkuDetailsList();
		// Starts as an empty array so the adapter still gets a valid list, with zero rows, when no
		// SKU details are present.
		SkuDetails[] list = new SkuDetails[0];

		if (balance >= 0) {
			// The balance text is appended to the character message, which setupCharView ended
			// with two newlines, so it appears after a blank line.
			String balanceText = String.format(Locale.US, getString(SgpStrings.billing_balance_format), balance);
			TextView balanceView = (TextView)findViewById(ViewIds.char_message);
			balanceView.setText(balanceView.getText() + balanceText);
		}

		if (listView != null && SkuDetails != null) {
			list = new SkuDetails[SkuDetails.size()];
			for (int i = 0; i < SkuDetails.size(); ++i) {
				list[i] = SkuDetails.get(i);
			}
			// Rows are ordered by comparing SKU id strings, so for example "item10" sorts before
			// "item2".
			Arrays.sort(list, new SkuComparator());
		}
		LinearLayout carenderLayout = (LinearLayout)findViewById(ViewIds.calendar_layout);
		// The calendar area is hidden once the item list is ready.
		carenderLayout.setVisibility(LinearLayout.GONE);
		ItemAdapter<SkuDetails> adapter = new ItemAdapter<SkuDetails>(SgpBillingActivity.this, list);
		listView.setAdapter(adapter);
	}

	/**
	 * Orders SKU details by the natural String order of their SKU ids.
	 */
	class SkuComparator implements Comparator<SkuDetails> {
		@Override
		public int compare(SkuDetails sku1, SkuDetails sku2) {
			return sku1.getSku().compareTo(sku2.getSku());
		}
	}

	/**
	 * アイテムの価格リストの表示に使うアダプタです。
	 */
	class ItemAdapter<T> extends BaseAdapter {
		private final T[] items;
		private final LayoutInflater inflater;

		public ItemAdapter(Context context, T[] items) {
			inflater = LayoutInflater.from(context);
			this.items = items;
		}
		@Override
		public int getCount() {
			return items.length;
		}
		@Override
		public T getItem(int position) {
			return items[position];
		}
		@Override
		public long getItemId(int position) {
			// A row's id is simply its position in the sorted array.
			return position;
		}
		class ItemHolder {
			ImageView imageView;
			Button button;
			TextView titleView;
			TextView descriptionView;
		}
		/**
		 * アイテムの価格リストを表示部分を実装しています。
		 */
		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call and convertView is never reused, so the holder
			// below is only stored as a tag and never read back.
			convertView = inflater.inflate(LayoutIds.billing_item, null);
			HashMap<String, SkuRecord> hash = billingUtility.getSkuRecordHash();
			if(hash == null){
				hash = new HashMap<String, SkuRecord>();
			}
			SkuDetails sku = (SkuDetails)getItem(position);
			// A row whose entry is missing, or whose SKU has no matching record, is returned as
			// the bare inflated layout with no handlers set.
			if (sku == null) {
				return convertView;
			}
			SkuRecord sku_r = hash.get(sku.getSku());		// sku二紐づくのでそれを取り出す
			if (sku_r == null) {
				return convertView;
			}

			ItemHolder holder = new ItemHolder();

			holder.imageView = (ImageView)convertView.findViewById(ViewIds.item_image);
			String drawableItem = appConfig.getDrawableIconCoin();
			if(!TextUtils.isEmpty(drawableItem)){
				Drawable drawable = appConfig.loadDrawable(drawableItem);
				holder.imageView.setImageDrawable(drawable);
			}

			holder.button = (Button)convertView.findViewById(ViewIds.item_button);
			String color = appConfig.getTextColorButtonBuy();			// ItemListButtonTextColor
			if(!TextUtils.isEmpty(color)){
				holder.button.setTextColor(Color.parseColor(color));
			}
			String drawableBtn = appConfig.getDrawableButtonBuy();		// ItemListButtonImage
			if(!TextUtils.isEmpty(drawableBtn)){
				Drawable drawable = appConfig.loadDrawable(drawableBtn);
				holder.button.setBackgroundDrawable(drawable);
				holder.button.invalidate();
			}
			
			final SkuRecord sku_r_f = sku_r;								// FREEかどうかの判定用
			// Status 0 marks a purchasable item, whose button shows the price; any other status
			// hides the button, and the description below then shows the not-available text.
			if (sku_r.status == 0) {
				holder.button.setText(sku.getPrice());
				holder.button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A free item starts no purchase; the screen just finishes with result 1
						// for the caller.
						if( sku_r_f.is_free ){								// FREEだったら
					        setResult(1, null);								// 特殊な内容で返す
							finish();
						} else {											// 有料だったら
							billingUtility.buyItemV3(new SgpBillingUtility.BuyItemListener() {
								@Override
								public void onFinished(int result, String errorMsg) {
									SgpLogger.debug(TAG, "BuyItemListener onFinished status = " + result + " msg = " + errorMsg);
									// Result 0 is a completed purchase and finishes with 0; result
									// 1 returns without doing anything, so the user stays on the
									// list; every other code shows a dialog and finishes with -1
									// when it is dismissed.
									switch (result) {
									case 0:
										SgpBillingActivity.this.setResult(0, null);
										finish();
										break;
									case 1:
										break;
									default:
										if (errorMsg == null) {
											errorMsg = activity.getString(SgpStrings.billing_error);
											errorMsg += "\nCODE:SGPBA02";
										}
										DialogHelper.showOkDialog(activity, new DialogHelper.ButtonCallback() {
											@Override
											public void onClick(int which) {
												SgpBillingActivity.this.setResult(-1, null);
												finish();
											}
										}, errorMsg);
										break;
									}
								}
							}, sku.getSku());
						}
					}
				});
			} else {
				holder.button.setVisibility(View.GONE);
			}

			// This branch splits the description at the full-width "（": for "100コイン（ボーナス）" the
			// title view gets "（ボーナス）" and a paid item's description gets "100コイン"; with no
			// bracket, or one at index 0, the title view stays empty.
			if(getVersionUtil().isBiref() == true){
				holder.titleView = (TextView)convertView.findViewById(ViewIds.item_title);
				String originText = sku.getDescription();
				String titleText = "";
				String descText = "";
				int pos = originText.indexOf("（");			// 全角で始まるので
				if( pos > 0){
					titleText = originText.substring(0, pos);
					descText = originText.substring(pos);
				} else {
					titleText = originText;
				}
				
				holder.titleView.setText(descText);			// 説明文的になる

				holder.descriptionView = (TextView)convertView.findViewById(ViewIds.item_description);
				if (sku_r.status == 0) {
					if( sku_r_f.is_free ){					// FREEだったら
						holder.descriptionView.setText(sku.getDescription());
					} else {								// 有料だったら
						holder.descriptionView.setText(titleText);
					}
				} else {
					holder.descriptionView.setText(activity.getString(SgpStrings.item_not_available));
				}
			} else {
				// The title is cut before the first ASCII "(", so "100 Coins (Game)" shows as "100
				// Coins"; a bracket at index 0 leaves the whole title.
				holder.titleView = (TextView)convertView.findViewById(ViewIds.item_title);
				String originText = sku.getTitle();
				String titleText = "";
				int pos = originText.indexOf("(");
				if( pos > 0){
					titleText = originText.substring(0, pos);
				} else {
					titleText = originText;
				}
				
				holder.titleView.setText(titleText);
	
				holder.descriptionView = (TextView)convertView.findViewById(ViewIds.item_description);
				if (sku_r.status == 0) {
					if( sku_r_f.is_free ){					// FREEだったら
						holder.descriptionView.setText(sku.getDescription());
					} else {								// 有料ならこれにする
						String coinUnit = appConfig.getString("COIN_UNIT");
						// For 1200 coins and a COIN_UNIT of "Coins", Locale.US grouping gives "GET
						// 1,200 Coins".
						String descriptionText = String.format(Locale.US, "GET %1$,d %2$s", sku_r.coin, coinUnit);
						holder.descriptionView.setText(descriptionText);
					}
				} else {
					holder.descriptionView.setText(activity.getString(SgpStrings.item_not_available));
				}
			}
			
			convertView.setTag(holder);
			String drawableCar = appConfig.getListBg();		// ItemListIllustBackImage
			convertView.setBackgroundDrawable(appConfig.loadDrawable(drawableCar));
			RelativeLayout imgFrame = (RelativeLayout)convertView.findViewById(ViewIds.item_image_frame);
			// Setting a click listener makes the image frame clickable, so taps on it are consumed
			// here and have no effect.
			imgFrame.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					return;			// 何もしない
				}
			});

				return convertView;
		}

	}

	/**
	 * Ends the screen after any load failure: it releases the helper first, so later callbacks see
	 * null and stop, then shows an OK dialog and finishes with -1 once it is dismissed.
	 */
	private void showError(int result, String errorMsg) {
		if (billingUtility != null) {
			billingUtility.destroy();
		}
		billingUtility = null;
		// A message passed in is shown as is; otherwise status 0 gets the status-zero text with
		// CODE:SGPBA01, a negative status is shown as 500 (CODE:SGPBA500), and 404 would give
		// CODE:SGPBA404.
		if (errorMsg == null) {
			if (result == 0) {
				errorMsg = getString(SgpStrings.billing_error_status_zero) + "\nCODE:SGPBA01";
			} else {
				if (result < 0) {
					result = 500;
				}
				errorMsg = getString(SgpStrings.billing_error) + "\nCODE:SGPBA" + String.format(Locale.US, "%d", result);
			}
		}
		DialogHelper.showOkDialog(activity, new DialogHelper.ButtonCallback() {
			@Override
			public void onClick(int which) {
		        setResult(-1, null);
				finish();
			}
		}, errorMsg);
	}

	private ResourceHelper m_commonHelper;
	/**
	 * Creates the ResourceHelper on the first call only and returns the cached one after that,
	 * whatever context is passed later.
	 */
	public ResourceHelper getCommonHelper(Context context) {
		if (m_commonHelper == null) {
			m_commonHelper = new ResourceHelper(context);
		}
		return m_commonHelper;
	}

	/**
	 * 「閉じる」ボタンを作ります。
	 */
	public void makeCancelView() {
		SgpLogger.debug(TAG, "makeCancelView");
		ImageButton closeBtn = (ImageButton)findViewById(ViewIds.close_button);

		// 画像ボタンが指定されている場合は背景画像を動的に差し替え
		String drawableBtn = appConfig.getDrawableButtonCancel();
		// Size, scale type and margins change only when a close-button image is configured;
		// otherwise the layout's own values stay.
		if(!TextUtils.isEmpty(drawableBtn)){
			int width = SgpImageUtil.getSize(activity, 640, 267);						// 画像サイズ
			int height = SgpImageUtil.getSize(activity, 640, 71);

			Drawable drawable = appConfig.loadDrawable(drawableBtn);
			drawable = SgpImageUtil.resizeDrawable(activity, drawable, width, height);	// 自動サイズ設定
			closeBtn.setImageDrawable(drawable);
			closeBtn.getLayoutParams().height = height;									// 背景が変わったときのサイズも画像に合わせて
			closeBtn.getLayoutParams().width = width;
			closeBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);								// センタリングも条件いい感じに

			// マージン指定
			ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) closeBtn.getLayoutParams();
			param.setMargins(SgpImageUtil.getSize(this, 640, CANCEL_MARGINS[0]),
					SgpImageUtil.getSize(this, 640, CANCEL_MARGINS[1]),
					SgpImageUtil.getSize(this, 640, CANCEL_MARGINS[2]),
					SgpImageUtil.getSize(this, 640, CANCEL_MARGINS[3]));

			closeBtn.invalidate();
		}


		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SgpLogger.debug(TAG, "makeCancelView onClick");
		        // Closing the screen always gives the caller result -1, the same code that errors
		        // use.
		        setResult(-1, null);		// これで　-1 が入ってくる仕様
				finish();
			}
		});
	}
	
	/**
	 * フキダシ上に表示する文字列を作成します。
	 */
	public void makeNotesView() {
		// 吹き出し画像
		String balloonFileName = appConfig.getString("DRAWABLE_BILLING_LINE");
		Drawable drawable = null;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		drawable = appConfig.loadDrawable(balloonFileName);
		ImageView notesBal = (ImageView)findViewById(ViewIds.notes_balloon);
		notesBal.setImageDrawable(drawable);

		String note1 = appConfig.getString("SGP_CAPTION_BILLING_NOTES1");
		String note2 = appConfig.getString("SGP_CAPTION_BILLING_NOTES2");
		String note3 = appConfig.getString("SGP_CAPTION_BILLING_NOTES3");

		// The three configured notes are shown with a blank line between each pair.
		String notes = note1 + "\n\n" + note2 + "\n\n" + note3;
		TextView notesText = (TextView)findViewById(ViewIds.notes_text);
		notesText.setText(notes);
		
		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) notesText.getLayoutParams();
		param.setMargins(SgpImageUtil.getSize(this, 640, NOTES_MARGINS[0]),
				SgpImageUtil.getSize(this, 640, NOTES_MARGINS[1]),
				SgpImageUtil.getSize(this, 640, NOTES_MARGINS[2]),
				SgpImageUtil.getSize(this, 640, NOTES_MARGINS[3]));
		
		String color = appConfig.getString("TEXT_COLOR_BILLING_NOTES");
		if (!TextUtils.isEmpty(color)) {
			notesText.setTextColor(Color.parseColor(color));
		}
	}
	
	/**
	 * Runs in onCreate before the list is loaded; the two newlines added to the message leave room
	 * for the balance text that setItemList appends later.
	 */
	public void setupCharView() {

		// キャラ画像
		String faceFileName = appConfig.getString("DRAWABLE_BILLING_FACE");
		int width = SgpImageUtil.getSize(activity, 640, 200);
		int height = SgpImageUtil.getSize(activity, 640, 180);
		Drawable drawable = appConfig.loadDrawable(faceFileName);
		drawable = SgpImageUtil.resizeDrawable(activity, drawable, width, height);
		ImageView chaImg = (ImageView)findViewById(ViewIds.char_image);
		chaImg.setImageDrawable(drawable);

		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) chaImg.getLayoutParams();
		param.setMargins(SgpImageUtil.getSize(this, 640, FACE_MARGINS[0]),
				SgpImageUtil.getSize(this, 640, FACE_MARGINS[1]),
				SgpImageUtil.getSize(this, 640, FACE_MARGINS[2]),
				SgpImageUtil.getSize(this, 640, FACE_MARGINS[3]));

		// キャラのメッセージ
		String charMsg = appConfig.getString("CAPTION_BILLING_CHAR_MESSAGE");
		TextView charMsgText = (TextView)findViewById(ViewIds.char_message);
		charMsgText.setText(charMsg + "\n\n");
		ViewGroup.MarginLayoutParams param2 = (ViewGroup.MarginLayoutParams) charMsgText.getLayoutParams();
		param2.setMargins(SgpImageUtil.getSize(this, 640, CHAR_MESSAGE_MARGINS[0]),
				SgpImageUtil.getSize(this, 640, CHAR_MESSAGE_MARGINS[1]),
				SgpImageUtil.getSize(this, 640, CHAR_MESSAGE_MARGINS[2]),
				SgpImageUtil.getSize(this, 640, CHAR_MESSAGE_MARGINS[3]));
		String color = appConfig.getString("TEXT_COLOR_BILLING_CHAR_MESSAGE");
		if (!TextUtils.isEmpty(color)) {
			charMsgText.setTextColor(Color.parseColor(color));
		}

	}



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SgpLogger.info(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.billing_activity);

		m_commonHelper = getCommonHelper(this);
		setupTitle();
		makeCancelView();

		// キャラ画像とメッセージ
		setupCharView();

		// キャラ吹き出しの文字列
		makeNotesView();

		// -1 marks the balance as not yet loaded, so setItemList shows no balance unless a fetch
		// succeeded.
		balance = -1;
	}

	@Override
	public void onDestroy() {
		// Releases the billing helper and sets the field to null, so callbacks that arrive after
		// destruction find null and stop.
		if (billingUtility != null) {
			billingUtility.destroy();
		}
		billingUtility = null;
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs again after every stop, but the billing chain is started only the first
		// time.
		if (!started) {
			started = true;
			SgpLogger.debug(TAG, "makeBillingUtility");
			makeBillingUtility();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		SgpLogger.debug(TAG, "onStop");
	}

}
