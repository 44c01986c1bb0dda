/*
 * A WebView that loads pages with an extra request header and shows or hides one or two navigation
 * bars depending on URL lists read from the activity's resources. attachActivity must run first:
 * it loads those lists, inflates and sizes the button bars, and installs the page, chrome and
 * long-press listeners that drive everything else. Each page start updates bar visibility, button
 * state, wake lock and receipt handling, then arms a 30-second deadline watched by
 * WaitTimerThread. Page finish or error clears the deadline; if it expires, a reload dialog
 * appears. Every load goes through navigate, which adds a network check and a one-shot skip
 * mechanism.
 */
package com.solrodex.sgp.common;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpConfig;
import com.solrodex.sgp.SgpHttp;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.activity.SgpWebviewActivity;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class SgpWebView extends WebView{
	String tag = null;
	SgpWebviewActivity activity = null;
	public SgpJavaScriptInterface javaScriptInterface=null;
	/**
	 * Index 0 is the footer bar and index 1 the header bar; index 1 stays null when no header
	 * layout resource exists, and several methods test for that.
	 */
	private WebViewAppNavigationButtonManager[] buttonManagers = null;
	/**
	 * Indexed by the same 0/1 bar number; entries are either plain substrings or name=value query
	 * rules (see isHiddenUrl).
	 */
	private String[][] hiddenUrls=null;
	private String[] disabledUrls=null;
	String[] saveImageUrls = null;
	String[] noTitleUrls = null;
	private String[] sendReceiptUrls = null;
	private String[] sendWakeLockUrls = null;
	Context context=null;

	String currentUrl = null;
	/**
	 * Set after a no-history load; the next normal navigate to the same URL is dropped once.
	 */
	String skipUrl = null;
	String failedUrl = null;

	/**
	 * Set just before a no-history loadUrl so that the next navigate call is swallowed once.
	 */
	Boolean skipNextLoad = false;
	private AlertDialog dialog = null;
	private WaitTimerThread waitTimer = null;
	/**
	 * 0 means no pending wait; otherwise the epoch millisecond after which the reload dialog is
	 * offered. It is read from the timer's background thread, hence the synchronized accessors.
	 */
	private long deadline = 0;
	SgpWebView webView=null;
	boolean clearHistoryPending=false;
	private ArrayList<String> history=new ArrayList<String>();

	/**
	 * Index 0 is the bottom margin reserved for the footer bar and index 1 the top margin for the
	 * header bar, both computed in attachActivity from the first button's size.
	 */
	private int[] margins = new int[2];

	public SgpWebView(Context context) {
		super(context);
		// Only the application context is kept in this field, so the field does not hold the
		// activity.
		this.context = context.getApplicationContext();
		webView = this;
		history.clear();
	}

	public SgpWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context.getApplicationContext();
		webView = this;
		history.clear();
	}

	public SgpWebView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		this.context = context.getApplicationContext();
		webView = this;
		history.clear();
	}

	final void reset(){
	}

	/**
	 * Looks up the child at index in the layout named "navibutton_layout"; the layout must exist
	 * and the child must be an ImageButton, or this throws.
	 */
	private void setNavButtonEnabled(int index, boolean enabled){
		int resId=activity.getResource().getResourceId("navibutton_layout", "id");
		LinearLayout navibar = (LinearLayout)activity.findViewById(resId);
		ImageButton navibutton = (ImageButton) navibar.getChildAt(index);
		if(enabled){
			navibutton.setEnabled(true);
		}else{
			navibutton.setEnabled(false);
		}
	}

	/**
	 * Runs on the UI thread from the timer's onPostExecute. Only one dialog exists at a time, and
	 * the first button (index 0) reloads the page.
	 */
	synchronized private void showReloadDialog(boolean show){
		if(show){
			if(dialog == null){
				String[] caption={
						activity.getApplicationContext().getString(R.string.SGP_CAPTION_RERTY),
						activity.getApplicationContext().getResources().getString(android.R.string.cancel)
				};
				String msg = activity.getString(R.string.SGP_MSG_CONFIRM_WEBVIEW_RELOAD);

				dialog = SgpUtility.showDialog(activity, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
							if(which == 0){
								reload();
							}
							SgpWebView.this.dialog = null;
						}
					},
					msg, null, caption);
			}
		}
		// Clearing the timer, even when show is false, lets the next startWaitTimer start a fresh
		// one.
		if(waitTimer != null){
			waitTimer = null;
		}
	}

	/**
	 * hidden=true hides the bar and zeroes this view's matching margin so the page takes the
	 * space; false restores the margin saved in margins. Bar 0 uses bottomMargin and bar 1 uses
	 * topMargin, so the layout params must be RelativeLayout.LayoutParams.
	 */
	private void setNavigationBarVisible(boolean hidden, int flick){
		LinearLayout navibar = null;
		if(flick == 0){
			navibar = (LinearLayout)activity.findViewById(R.id.sgpWebviewNavigationbarF);
		}else{
			navibar = (LinearLayout)activity.findViewById(R.id.sgpWebviewNavigationbarH);
		}
		if(navibar != null){
			RelativeLayout.LayoutParams lp=(RelativeLayout.LayoutParams)getLayoutParams();
			if(hidden){
				navibar.setVisibility(android.view.View.GONE);
				if(flick == 0){
					lp.bottomMargin=0;
				}else{
					lp.topMargin=0;
				}
			}else{
				navibar.setVisibility(android.view.View.VISIBLE);
				navibar.invalidate();
				if(flick == 0){
					lp.bottomMargin=margins[0];
				}else{
					lp.topMargin=margins[1];
				}
			}
		}
	}

	@SuppressLint("DefaultLocale")
	private boolean isHiddenUrl(String url, int flick){
		boolean result = false;
		// data: URLs are never hidden.
		if(url.indexOf("data:") != 0){
			URL urlobj=null;
			// Applies only to the bar that carries the menu: the header, or the footer when
			// navigation is not in the header.
			if(flick == 1 || (flick == 0 && !activity.getResource().isHeaderNavigation())){
				// With no menu URL, the GS_MENU_HIDE resource alone decides and the list rules
				// below are skipped.
				if(activity.getResource().getMenuUrl().length() == 0){
					 String hide = activity.getResource().getString("GS_MENU_HIDE");
					 if(hide != null && hide.toLowerCase().compareTo("true") == 0){
						 result = true;
					 }
					 return result;
				}else{
					activity.getAppData().setCurrentUrl(url);
					try {
						// urlobj is only parsed in this branch, so query rules below can match
						// only when this branch ran.
						urlobj=new URL(url);
					} catch (MalformedURLException e) {
						activity.getResource().logError(tag, e.getMessage());
					}
					if(urlobj != null && url.replace("?"+urlobj.getQuery(), "").compareTo(activity.getResource().getTopUrl()) == 0){
						result = true;
					}
				}
			}
			if(this.hiddenUrls[flick] != null && this.hiddenUrls[flick].length > 0){
				for(int i=0;!result && i<this.hiddenUrls[flick].length;i++){
					// A rule such as "mode=full" matches when the query has a mode value whose
					// underscore-separated parts include "full", e.g. "mode=a_full".
					if(this.hiddenUrls[flick][i].indexOf('=') > 0){
						String[] targetQuery = this.hiddenUrls[flick][i].split("=");
						String[] targetQueryValue = null;
						String[] queries=null;
						if(urlobj != null && urlobj.getQuery() != null){
							queries = urlobj.getQuery().split("&");
							for(int j=0;j<queries.length;j++){
								if(queries[j].indexOf(targetQuery[0]+ "=") == 0){
									// The -1 limit keeps a trailing empty value, so "mode=" yields
									// [""] instead of a one-element array and an index exception.
									targetQueryValue = queries[j].split("=", -1)[1].split("_");
									break;
								}
							}
						}
						if(targetQueryValue != null){
							for(int j=0;j<targetQueryValue.length;j++){
								if(targetQueryValue[j].compareTo(targetQuery[1]) == 0){
									result = true;
									break;
								}
							}
						}
					}else{
						// Rules without '=' match as plain substrings anywhere in the URL.
						if(url.indexOf(this.hiddenUrls[flick][i]) >= 0){
							result = true;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * While a reload dialog is open the deadline is set to 0, so a running timer ends without
	 * offering a second dialog.
	 */
	private synchronized void updateDeadline(){
		if(dialog == null){
			Calendar calendar=Calendar.getInstance();
			deadline = calendar.getTimeInMillis() + 30000;
		}else{
			deadline = 0;
		}
	}

	/**
	 * Acquires the wake lock when the URL contains any configured entry and releases it otherwise;
	 * data: URLs leave it unchanged.
	 */
	final void updateWakeLock(String url){
		if(url.indexOf("data:") != 0){
			if(sendWakeLockUrls != null && sendWakeLockUrls.length > 0){
				for(int i=0;i<sendWakeLockUrls.length;i++){
					if(url.indexOf(sendWakeLockUrls[i]) >= 0){
						activity.acquireWakeLock();
						return;
					}
				}
			}
			activity.releaseWakeLock();
		}
	}

	private synchronized void clearDeadline(){
		deadline = 0;
	}

	final void handleReceiptUrl(String url){
		if(url.indexOf("data:") != 0){
			boolean flag = false;
			// Kept for the debug title log in onReceivedTitle.
			currentUrl = url;

			// A URL starting with the receipt URL, or containing any send_receipt entry, is
			// reloaded through navigate with nohistory=true.
			if(url.indexOf(activity.getResource().getReceiptUrl()) == 0){
				flag = true;
			}else{
				if(sendReceiptUrls != null && sendReceiptUrls.length > 0){
					for(int i=0;!flag && i<sendReceiptUrls.length;i++){
						if(url.indexOf(sendReceiptUrls[i]) >= 0){
							flag = true;
							break;
						}
					}
				}
			}
			if(flag){
				Intent intent = null;
				intent = (Intent)activity.getAppData().get("Intent");
				// The first time, when no intent is stored yet and the launching intent has a
				// "from" extra, that intent is stored under "Intent" and this navigation is
				// skipped. Later calls find the stored intent and navigate.
				if (intent == null){
					intent = activity.getIntent();
					if(intent.hasExtra("from")){
						activity.getAppData().put("Intent", intent);
						if(activity.getResource().isDebug()){
							Toast.makeText(this.context, "Starting from GCM", Toast.LENGTH_LONG).show();
						}
						return;
					}
				}
				navigate(url, flag);
			}
		}
	}

	/**
	 * The deadline is refreshed first, so a timer that is already running simply waits longer. A
	 * new timer, which also dismisses any leftover dialog, is made only when none is running.
	 */
	final void startWaitTimer(){
		updateDeadline();
		if(waitTimer == null){
			dismissDialog();
			waitTimer = new WaitTimerThread();
			waitTimer.execute();
		}
	}

	// flickを非表示にするかのチェック
	final void updateNavigationButtons(String url){
		{
			// The footer is always evaluated; the header only when its manager was created.
			boolean hidden = isHiddenUrl(url,0);
			setNavigationBarVisible(hidden,0);
		}
		if(buttonManagers[1] != null){
			boolean hidden = isHiddenUrl(url,1);
			setNavigationBarVisible(hidden,1);
		}
	}

	/**
	 * Setting the deadline to 0 makes a running timer return false, so no dialog follows.
	 */
	final void cancelPending(){
		clearDeadline();
		dismissDialog();
	}

	final void onPageFinishedHook(String url){
	}

	/**
	 * Any exception from dismiss is ignored and the field is cleared regardless.
	 */
	private void dismissDialog(){
		if(dialog != null){
			try{
				dialog.dismiss();
			}catch(Exception e){}
			dialog = null;
		}
	}

	/**
	 * Runs only when at least one bar exists and the disabled list is non-empty. The first button
	 * (the one goBack checks) is always disabled here; the others are enabled unless the URL
	 * contains a disabled entry.
	 */
	final void updateNavButtonsEnabled(String url){
		if((buttonManagers[1] != null || buttonManagers[0] != null) && this.disabledUrls != null && this.disabledUrls.length > 0){
			boolean enabled = true;
			for(int i=0;i<this.disabledUrls.length;i++){
				if(url.indexOf(this.disabledUrls[i]) >= 0){
					enabled = false;
					break;
				}
			}
			int resId=this.activity.getResource().getResourceId("navibutton_layout", "id");
			LinearLayout navLayout = (LinearLayout)this.activity.findViewById(resId);
			int cnt = 0;
			setNavButtonEnabled(cnt,false);

			// The pre-increment starts at index 1, since index 0 was handled above.
			while(++cnt < navLayout.getChildCount()){
				setNavButtonEnabled(cnt, enabled);
			}
		}
	}

	/**
	 * The target is the public Pictures directory plus the URL's last path segment with its
	 * leading slash, e.g. path "/img/a.png" gives "/a.png". The confirm text depends on whether
	 * that file exists, and writing happens only on the positive button.
	 */
	final void saveImage(final String url){
		try{
			URL urlobj=new URL(url);
			String absolutePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
			String path = urlobj.getPath();
			int pathIndex = path.lastIndexOf('/');
			String targetFilePath = path.substring(pathIndex);
			String msg = null;
			if (new File(absolutePath + targetFilePath).exists()) {
				msg = this.activity.getResource().getString("SGP_MSG_CONFIRM_SAVE_IMG_OVERWRITE");
			}else{
				msg = this.activity.getResource().getString("SGP_MSG_CONFIRM_SAVE_IMG");
			}
			final String target=absolutePath+targetFilePath;
			SgpUtility.showConfirmDialog(this.activity, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					if (arg1 == AlertDialog.BUTTON_POSITIVE) {
						SgpFileWriter.execute(SgpWebView.this.activity,url,target);
					}
				}
			},msg);

		} catch (MalformedURLException e) {
			this.activity.getResource().logError(tag, e.getMessage());
		}
	}

	/**
	 * Returns the deadline, not a start time; it is synchronized because the timer thread polls
	 * it.
	 */
	private synchronized long getStartTime(){
		return deadline;
	}

	private boolean isBaseUrl(String url){
		String baseUrl = activity.getResource().getBaseUrl();
		if(url == null || baseUrl == null || url.indexOf(baseUrl) != 0){
			return false;
		}
		Uri base = Uri.parse(baseUrl);
		if(base.getHost() == null){
			return true;
		}
		Uri target = Uri.parse(url);
		return base.getHost().equalsIgnoreCase(target.getHost()) && base.getPort() == target.getPort();
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void attachActivity(SgpWebviewActivity activity){
		this.activity=activity;
		LinearLayout navibar = null;
		String layoutMode=null;
		int mod = 0;
		LinearLayout layout = null;
		String[] buttonSize = null;
		ImageButton navibutton = null;
		int max = 0;
		float w = 16;
		float h = 11;

		try {
			this.tag=this.getClass().getSimpleName();

			if(this.hiddenUrls == null){
				this.hiddenUrls = new String[2][];
				this.hiddenUrls[0] = this.activity.getResource().getStringArray("navigationbar_hidden_urls");
				this.hiddenUrls[1] = this.activity.getResource().getStringArray("navigationbar_hidden_urls_h");
			}
			if(this.disabledUrls == null){
				this.disabledUrls = this.activity.getResource().getStringArray("navigationbar_disabled_urls");
			}
			if(this.saveImageUrls == null){
				this.saveImageUrls = this.activity.getResource().getStringArray("save_image_urls");
			}
			if(this.noTitleUrls == null){
				this.noTitleUrls = this.activity.getResource().getStringArray("no_title_urls");
			}
			if(this.sendReceiptUrls == null){
				this.sendReceiptUrls = this.activity.getResource().getStringArray("send_receipt_urls");
			}
			if(this.sendWakeLockUrls == null){
				this.sendWakeLockUrls = this.activity.getResource().getStringArray("send_wake_lock_urls");
			}
			this.setVerticalScrollbarOverlay(true);
			this.getSettings().setPluginsEnabled(true);
			this.getSettings().setJavaScriptEnabled(true);
			this.getSettings().setDomStorageEnabled(true);
			String s = this.activity.getApplicationContext().getDir("localstorage", Context.MODE_PRIVATE).getPath();
			this.getSettings().setDatabasePath(s);
			this.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
			this.getSettings().setSupportMultipleWindows(false);
			// Two bars are set up only when a header bar layout resource exists.
			int flagcount = 1;
			if(this.activity.getResource().getLayoutId("navigationbar_h_layout") > 0){
				flagcount = 2;
			}
			if(buttonManagers == null){
				buttonManagers = new WebViewAppNavigationButtonManager[2];
			}

			for(int i=0;i<flagcount;i++){
				switch(i){
				case 0:
					layoutMode = "navibutton_layout";
					buttonSize = this.activity.getResource().getStringArray("BUTTON_SIZE_F");
					this.buttonManagers[i] = (WebViewAppNavigationButtonManager)activity.getLayoutInflater().inflate(this.activity.getResource().getLayoutId("navigationbar_f_layout"), null);
					this.buttonManagers[i].setWebView(this);
					navibar = (LinearLayout) this.activity.findViewById(R.id.sgpWebviewNavigationbarF);
					if (navibar != null) {
						navibar.addView(this.buttonManagers[i]);
						navibar.setVisibility(View.GONE);
					}
					mod = 1;
					layout = null;
					break;
				case 1:
					layoutMode = "navibutton_h_layout";
					buttonSize = this.activity.getResource().getStringArray("BUTTON_SIZE_H");
					this.buttonManagers[i] = (WebViewAppNavigationButtonManager)activity.getLayoutInflater().inflate(this.activity.getResource().getLayoutId("navigationbar_h_layout"), null);
					this.buttonManagers[i].setWebView(this);
					navibar = (LinearLayout) this.activity.findViewById(R.id.sgpWebviewNavigationbarH);
					if (navibar != null) {
						navibar.addView(this.buttonManagers[i]);
						navibar.setVisibility(View.GONE);
					}
					mod = 0;
					layout = null;
					break;
				default:
					break;
				}
				max = 0;
				if(layoutMode != null){
					int index = this.activity.getResource().getResourceId(layoutMode, "id");
					layout = (LinearLayout)this.activity.findViewById(index);
					// The footer (mod 1) aligns buttons to the bottom and the header (mod 0) to
					// the top.
					layout.setGravity(mod == 0 ? Gravity.TOP : Gravity.BOTTOM);
				}
				if(layout != null){
					int n = layout.getChildCount();

					if(n > 0){
						for(int j=0;j<n;j++){
							if(buttonSize != null && j < buttonSize.length){
								String[] sizes = buttonSize[j].split("x");
								if(sizes.length == 2){
									try{
											w = Float.parseFloat(sizes[0]);
											h = Float.parseFloat(sizes[1]);
									}catch(NumberFormatException e){
											w = 16;
											h = 11;
									}
								}else{
									w = 16;
									h = 11;
								}
							}else{
								w = 16;
								h = 11;
							}
							int heightsize = 0;
							int widthsize = 0;
							// The n buttons share the display height in landscape or the width in
							// portrait, and the other side follows the "WxH" ratio from
							// BUTTON_SIZE, 16x11 by default. E.g. portrait width 720 with n=4
							// gives width 180 and height (int)(180/16*11)=123.
							if (activity.isLandscape()){
								heightsize = SgpUtility.getDisplayHeight(activity) / n;
								widthsize = (int)((float)heightsize / h * w);
								if (widthsize>max){
									max = widthsize;
								}
								if (j == 0){
									this.margins[i] = widthsize;
								}
							}else{
								widthsize = SgpUtility.getDisplayWidth(activity) / n;
								heightsize = (int)((float)widthsize / w * h);

								if (heightsize>max){
									max = heightsize;
								}
								// The first button sets the bar margin, scaled when a non-zero
								// scale is set, e.g. 123*0.5 gives 61.
								if (j == 0){
									if (this.activity.getResource().getNavigationMarginScale() != 0) {
										this.margins[i] = (int)((float)heightsize*this.activity.getResource().getNavigationMarginScale());
									}else{
										this.margins[i] = heightsize;
									}
								}
							}

							navibutton = (ImageButton) layout.getChildAt(j);
							navibutton.getLayoutParams().height = heightsize;
							navibutton.getLayoutParams().width = widthsize;
							navibutton.setScaleType(ImageView.ScaleType.FIT_XY);
							navibutton.invalidate();

							if(j > 0){
								this.activity.getResource().getMenuUrl().length();
							}
						}

						// The largest button size plus the layout padding sets the bar's
						// thickness.
						if (this.activity.isLandscape()){
							navibar.getLayoutParams().width = max+layout.getPaddingLeft();
						}else{
							navibar.getLayoutParams().height = max+layout.getPaddingTop();
						}

					}
				}
				// With two bars, the back button starts disabled.
				if(flagcount > 1){
					setNavButtonEnabled(0, false);
				}
			}

			this.javaScriptInterface = new SgpJavaScriptInterface(this.activity);

		} catch (Exception e) {
			// Any setup failure is logged and setup continues, so margins may still be zero below.
			this.activity.getResource().logError(tag, e.getMessage());
		}

		LinearLayout navibarF = (LinearLayout) this.activity.findViewById(R.id.sgpWebviewNavigationbarF);
		RelativeLayout.LayoutParams lp=(RelativeLayout.LayoutParams)getLayoutParams();
		// Space is reserved up front even though the bars start GONE; the first page start then
		// corrects it per URL.
		lp.bottomMargin = margins[0];

		if(this.buttonManagers[1] != null){
			LinearLayout navibarH = (LinearLayout) this.activity.findViewById(R.id.sgpWebviewNavigationbarH);
			lp=(RelativeLayout.LayoutParams)getLayoutParams();
			lp.topMargin = margins[1];
		}

		this.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				// A view hidden by onReceivedError is shown again only when the network is
				// available.
				if(view.getVisibility() != VISIBLE){
					if(SgpUtility.isNetworkAvailable(activity)){
						view.setVisibility(VISIBLE);
					}
				}
				onPageFinishedHook(url);
				// Clears the page-load deadline so no reload dialog appears.
				cancelPending();

				super.onPageFinished(view, url);
				view.requestFocus(View.FOCUS_DOWN);
				boolean notitle = false;

				LinearLayout layout = (LinearLayout)activity.findViewById(R.id.sgpWebviewProgress);
				if(layout != null && layout.getVisibility() == View.VISIBLE){
					layout.setVisibility(View.GONE);
				}
				reset();
				// The flag is always reset here, whether or not history was cleared.
				if(clearHistoryPending){
					clearHistory();
				}
				clearHistoryPending = false;
				// An untitled page on the base URL that is not file: and not listed in noTitleUrls
				// is fetched again. A 404 shows the bar, so the user can still navigate, and 499
				// reports a server error.
				if(view.getTitle() == null){
					notitle = isBaseUrl(url);
					if(notitle && url.indexOf("file:") == 0){
						notitle = false;
					}
					if(notitle && noTitleUrls != null){
						for(int i=0;i < noTitleUrls.length;i++){
							if(url.indexOf(noTitleUrls[i]) > 0){
								notitle = false;
								break;
							}
						}
					}
					if(notitle){
						SgpHttp http = new SgpHttp(context);
						activity.getResource().logDebug(tag, "[タイトル無しページ]"+url);
						http.get(new SgpHttp.OnGetFinishedListener(){
							@Override
							public void onGetFinished(int stat, String response) {
								boolean notfound = false;
								switch(stat){
								case 200:
									if(response != null && response.length() > 0){
										notfound = false;
									}
									break;
								case 404:
									notfound = true;
									break;
								case 499:
									activity.onServerError();
									break;
								}
								if(notfound){
									if(!activity.getResource().isHeaderNavigation()){
										setNavigationBarVisible(false,0);
									}else{
										setNavigationBarVisible(false,1);
									}
								}
							}
						}, url);
					}
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Clears the previous page's deadline first; startWaitTimer at the end arms a new
				// one.
				cancelPending();

				updateNavigationButtons(url);
				clearHistoryPending = false;
				updateNavButtonsEnabled(url);
				super.onPageStarted(view, url, favicon);
				LinearLayout layout = (LinearLayout)activity.findViewById(R.id.sgpWebviewProgress);
				if(layout != null && layout.getVisibility() != View.VISIBLE){
					layout.setVisibility(View.VISIBLE);
				}
				updateWakeLock(url);
				handleReceiptUrl(url);
				startWaitTimer();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				cancelPending();
				String msg = String.format("errorCode:%d", errorCode);
				activity.reportError(msg);
				// The page is hidden and the bar shown so the user keeps the navigation buttons.
				view.setVisibility(INVISIBLE);

				if(!activity.getResource().isHeaderNavigation()){
					setNavigationBarVisible(false,0);
				}else{
					setNavigationBarVisible(false,1);
				}
				String[] code;
				code=description.split("::");
				// Retries at most once per failing URL, because failedUrl remembers the last
				// retried URL. Retries are skipped when the description's part after "::" is
				// ERR_ADDRESS_UNREACHABLE.
				if((code.length < 2 || !code[1].equals("ERR_ADDRESS_UNREACHABLE")) && !failingUrl.equals(failedUrl)){
					// 同じURLの再読み込みは一度だけ
					failedUrl = failingUrl;
					load(failingUrl);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean result = true;
				String scode=null;
				LinearLayout layout = (LinearLayout)activity.findViewById(R.id.sgpWebviewProgress);
				if(layout != null && layout.getVisibility() == View.VISIBLE){
					layout.setVisibility(View.GONE);
				}
				// Base URLs stay in this view by returning false; when offline, load shows the
				// network retry dialog.
				if(isBaseUrl(url)){
					if(!SgpUtility.isNetworkAvailable(activity)){
						load(url);
					}
					result = false;
				}else{
					try{
						// Any other URL is handed to external apps, and the WebView does not load
						// it.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						activity.startActivity(intent);
					}catch(ActivityNotFoundException e){
						if(url.startsWith("kakaolink://")){
							scode="com.kakao.talk";
						}else if (url.startsWith("sol") && url.indexOf("://game.publisher.example") > 0){
							int index;
							index = url.indexOf(":");
							if (index > 0){
								try{
									scode = "com.example.game.android." + url.substring(3, index);
								}catch(Exception e1){
								}
							}
						}
						try{
							if(scode != null){
								Intent intent_mkt = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + scode));
								intent_mkt.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
								activity.startActivity(intent_mkt);
							}
						}catch(Exception e1){
						}
					}catch(Exception e){
					}
				}
				return result;
			}
		});
		this.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onReceivedTitle(WebView view, String title) {
				if(activity.getResource().isDebug()){
					if(currentUrl != null){
						activity.getResource().logDebug(tag,"[" + currentUrl + "]" + title);
					}
				}
				// Both header title views are updated unless the app data fixes the title.
				if(!activity.getAppData().isTitleFixed()) {
					View view2 = activity.findViewById(R.id.sgpWebviewHeaderMessageL);
					if (view2 != null) {
						((TextView)view2).setText(title);
					}
					view2 = activity.findViewById(R.id.sgpWebviewHeaderMessageM);
					if (view2 != null) {
						((TextView)view2).setText(title);
					}
				}
				super.onReceivedTitle(view, title);
			}

			@Override
			public boolean onJsAlert(WebView webview, String url, String message, final android.webkit.JsResult jsresult)
			{
				String msg = message;

				SgpUtility.showAlert(activity, new DialogInterface.OnClickListener(){
					final android.webkit.JsResult result=jsresult;
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
						dialog = null;
					}
				}, msg, null);
				return true;
			}

			@Override
			public boolean onJsConfirm(WebView webview, String url, String message, final android.webkit.JsResult jsresult)
			{
				String msg = message;

				SgpUtility.showAlert(activity, new DialogInterface.OnClickListener(){
					final android.webkit.JsResult result=jsresult;
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Button index 0 confirms; any other button cancels.
						if(which == 0){
							result.confirm();
						}else{
							result.cancel();
						}
						dialog = null;
					}
				}, msg, null);
				return true;
			}
		});
		this.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View view) {
				boolean result = false;
				String url;
				WebView.HitTestResult hitResult = webView.getHitTestResult();

				// Only image hits are handled. data: images are consumed without saving; other
				// images are saved when saveImageUrls is null or the URL contains one of its
				// entries past its first character.
				switch(hitResult.getType()){
				case WebView.HitTestResult.IMAGE_TYPE:
					boolean f = true;
					url = hitResult.getExtra();

					if(url.indexOf("data:") == 0){
						result = true;
					}else{
						if(f && saveImageUrls != null){
							f = false;
							for(int i=0;i<saveImageUrls.length;i++){
								if(url.indexOf(saveImageUrls[i]) > 0){
									f = true;
									break;
								}
							}
						}
						if(f){
							saveImage(url);
							result = true;
						}
					}
					break;
				}
				return result;
			}
		});

	}

	@SuppressWarnings("rawtypes")
	class WaitTimerThread extends AsyncTask{
        protected Boolean waitUntilDeadline(Void... params){
            boolean result = false;

            while(true){
            	long deadline = getStartTime();
            	// A cancelled deadline (0) ends the wait at once with false.
            	if(deadline == 0){
            		return result;
            	}
            	Calendar calendar=Calendar.getInstance();
            	if(calendar.getTimeInMillis() <= deadline){
            		try{
            			Thread.sleep(100);
            		}catch(InterruptedException e){
					    e.printStackTrace();
            		}
            		continue;
            	}else{
            		break;
            	}
            }
            // Rechecks after the wait so a cancel during the last sleep produces no dialog.
            if(getStartTime() != 0){
            	result = true;
            }
            return result;
        }

        protected void onTimerDone(Boolean arg) {
        	showReloadDialog(arg);
        }
		@Override
		protected Object doInBackground(Object... params) {
			return waitUntilDeadline();
		}
		@Override
        protected void onPostExecute(Object result) {
			onTimerDone((Boolean)result);
		}
	}

	public void load(String url){
		navigate(url, false);
	}

	/**
	 * A pending skipNextLoad swallows exactly one call. With network, a normal load equal to
	 * skipUrl is dropped once, and any other URL just clears skipUrl. Without network, a retry
	 * dialog appears, and its first button calls load again.
	 */
	public void navigate(final String url, final boolean nohistory){
		if(skipNextLoad){
			skipNextLoad=false;
		}else if(SgpUtility.isNetworkAvailable(this.activity)){
			if(!nohistory && skipUrl != null){
				if(skipUrl.compareTo(url) == 0){
					skipUrl=null;
					return;
				}else{
					skipUrl=null;
				}
			}
			final SgpConfig config = SgpConfig.getInstance(context);

			if(nohistory){
				// No-history loads wait for the activity's callback and are dropped if it reports
				// cancellation.
				this.activity.runWithCallback(new SgpUtility.ErrorHandling(){
					@Override
					public void callback(boolean isCancelled, Object result) {
						if(!isCancelled){
							Map<String,String> additionalHttpHeaders=new HashMap<String,String>();
							additionalHttpHeaders.put(config.getRequestHeaderName(), SgpUtility.getRequestHeaderValue(activity));
							skipNextLoad=true;
							loadUrl(url,additionalHttpHeaders);
							skipUrl=url;
						}
					}
				});
			}else{
				// Cleared so the title log waits until handleReceiptUrl records the new URL.
				this.currentUrl=null;
				Map<String,String> additionalHttpHeaders=new HashMap<String,String>();
				additionalHttpHeaders.put(config.getRequestHeaderName(), SgpUtility.getRequestHeaderValue((Context)activity));
				loadUrl(url,additionalHttpHeaders);
			}
		}else{
			String[] caption={
				this.activity.getApplicationContext().getResources().getString(R.string.SGP_CAPTION_RERTY),
				this.activity.getApplicationContext().getResources().getString(android.R.string.cancel)
			};
			String msg = this.activity.getString(R.string.SGP_MSG_ERR_NETWORK);

			SgpUtility.showDialog(this.activity, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						if(which == 0){
							load(url);
						}
					}
				},
				msg, null, caption);
		}
	}


	@Override
	public void clearHistory() {
		this.history.clear();
	}

	@Override
	public void goBack() {
		// Goes back through the page's backHistory() script, and only while the first navigation
		// button is enabled. Going through load means the network check applies.
		int resId = this.activity.getResource().getResourceId("navibutton_layout","id");
		LinearLayout navibar = (LinearLayout)this.activity.findViewById(resId);
		ImageButton navibutton = (ImageButton)navibar.getChildAt(0);

		if(navibutton.isEnabled()){
			load("javascript:backHistory();");
		}
	}
}
