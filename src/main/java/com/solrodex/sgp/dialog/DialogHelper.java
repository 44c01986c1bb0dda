/*
 * Shows modal AlertDialogs with up to three buttons, a plain message or a custom inflated view,
 * and an optional title. Every public helper only picks the button labels and content, then
 * funnels into showDialog. showDialog builds the dialog, shows it, and then resizes the window and
 * the button bar. Button taps reach the caller's ButtonCallback with the platform button id. Calls
 * need an Activity whose window can host a dialog; when setup fails the helpers return null or a
 * dialog that is shown but only partly styled.
 */
package com.solrodex.sgp.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.solrodex.sgp.R;
import com.solrodex.sgp.log.SgpLogger;

public class DialogHelper {

	private static final String TAG = DialogHelper.class.getSimpleName();

	/**
	 * Receives the DialogInterface "which" value of the tapped button: BUTTON_POSITIVE (-1) for
	 * the first label, BUTTON_NEGATIVE (-2) for the second and BUTTON_NEUTRAL (-3) for the third.
	 * It does not receive the index in buttonList.
	 */
	public interface ButtonCallback {
        public void onClick(int button);
    }

	/**
	 * メッセージを表示し、OKとキャンセルのボタンのダイアログを表示する
	 * @param activity
	 * @param callback
	 * @param message
	 */
	public static void showConfirm(Activity activity, final ButtonCallback callback, final String message) {
		showConfirmWithTitle(activity, callback, message, null);
	}
	
	/**
	 * メッセージを表示し、OKとキャンセルのボタンのダイアログを表示する
	 * @param activity
	 * @param callback
	 * @param message
	 * @param title
	 */
	public static void showConfirmWithTitle(Activity activity, final ButtonCallback callback, final String message, final String title) {
        // The labels come from the framework's own OK and Cancel strings, so they follow the
        // device language. The dialog that is built is not returned.
        Context context = activity.getApplicationContext();
        String[] buttonList = {
            context.getResources().getString(android.R.string.ok),
            context.getResources().getString(android.R.string.cancel)
        };
        showCustomDialog(activity, callback, message, title, buttonList);
	}

	public static AlertDialog showCustomDialog(Activity activity, final ButtonCallback callback, final String message, final String title, String[] buttonList) {
		return showDialog(activity, callback, message, title, buttonList, null, false);
	}
	
	/**
	 * ３つボタンまで表示できるダイアログを表示する
	 * @param activity
	 * @param callback
	 * @param message
	 * @param title
	 * @return
	 */
	public static AlertDialog showDialog(Activity activity,
		final ButtonCallback callback,
		final String message,
		final String title,
		String[] buttonList,
		View confirmView,
		boolean largeButton) {

		SgpLogger.info(TAG, "showDialog message = " + message + " title = " + title);
		
		AlertDialog alert = null;
		
		// Nothing would be shown, so the method returns null and builds no dialog.
		if (message == null && confirmView == null) {
			return alert;
		}
		
		try {
	        Builder ab = new AlertDialog.Builder(activity);
	
	        if (title != null)
	            ab.setTitle(title);
	        
	        if (confirmView != null)
	            ab.setView(confirmView);
	        
	        if (message != null) 
	        	ab.setMessage(message);
	        
	        
	        // A null list falls back to a single OK button. An empty array throws when the first
	        // label is read; the catch below swallows it and null is returned.
	        if (buttonList == null) {
	        	String[] ok = {activity.getApplicationContext().getResources().getString(android.R.string.ok),};
	        	buttonList = ok;
	        } 
	        
	        OnClickListener listener1 = new OnClickListener() {
	                @Override public void onClick(DialogInterface dialog, int which) {
	                    if (callback != null) callback.onClick(which);
	                }
	            };	
	            
            // Labels map by position: index 0 is the positive button, 1 the negative and 2 the
            // neutral. Entries after the third are ignored.
            ab.setPositiveButton(buttonList[0], listener1);

            if (buttonList.length > 1) {
                OnClickListener listener2 = new OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            if (callback != null) callback.onClick(which);
                        }
                    };	
                    
                ab.setNegativeButton(buttonList[1], listener2);
            }
            
            if (buttonList.length > 2) {
                OnClickListener listener3 = new OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            if (callback != null) callback.onClick(which);
                        }
                    };	
                    
                ab.setNeutralButton(buttonList[2], listener3);
            }		          

            // The back key and a touch outside do not close the dialog, so it closes only through
            // one of its buttons.
            ab.setCancelable(false);
            alert = ab.create();
            alert.setCanceledOnTouchOutside(false);
            
            // show() must come before getButton and getWindow sizing, because the button views
            // exist only after the dialog has been shown.
            alert.show();
            LinearLayout ll = (LinearLayout)alert.getButton(AlertDialog.BUTTON_POSITIVE).getParent();
            // The parent LinearLayout is the platform's button bar, and centring it groups the
            // buttons in the middle.
            ll.setGravity(Gravity.CENTER);
            
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // With an 80% width, a 1080px-wide screen gives a dialog 864px wide.
            int dialogWIdth = (int) (metrics.widthPixels * 0.8); //ダイアログの横幅を計算
            
            Window window = alert.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = dialogWIdth; //計算した横幅をセット
            window.setAttributes(lp);
            
            // This branch applies only with exactly two buttons. On an 864px dialog it enlarges
            // the positive text by 1.5x and sets the widths to 518px (60%) and 259px (30%).
            if (largeButton && buttonList.length == 2) {
                Button btnPositive = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                Button btnNegative = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
            	btnPositive.setTextSize(TypedValue.COMPLEX_UNIT_PX, btnPositive.getTextSize() * 1.5f);

                LayoutParams params = new LayoutParams((int)(lp.width*0.6), ViewGroup.LayoutParams.WRAP_CONTENT);
                btnPositive.setLayoutParams(params);

                params = new LayoutParams((int)(lp.width*0.3), ViewGroup.LayoutParams.WRAP_CONTENT);
                btnNegative.setLayoutParams(params);
            }
            
		} catch (Exception e) {
			// An error after create() still returns the shown dialog, without the sizing that was
			// not reached.
			e.printStackTrace();
		}
		
		return alert;
	}
	
	@SuppressLint("InflateParams")
	public static AlertDialog showImageDialog(Activity activity,
			final ButtonCallback callback,
			final String message,
			Bitmap bitmap,
			final String title) {

        // Without a bitmap this falls back to a plain message dialog with the default single OK
        // button.
        if (bitmap == null) {
        	return showDialog(activity, callback, message, title, null, null, false);
        } else {
        	String[] buttonList = {activity.getApplicationContext().getResources().getString(android.R.string.ok)};
        	
        	// The layout is inflated with no parent, which is why the lint warning is suppressed.
        	// The dialog's own message is passed as null so the text appears only inside this
        	// view.
        	View confirmView = LayoutInflater.from(activity).inflate(R.layout.layout_image_dialog, null);
        	TextView txtMessage = (TextView)confirmView.findViewById(R.id.tv_message);
        	txtMessage.setText(message);
        	
        	ImageView image = (ImageView)confirmView.findViewById(R.id.image_dialog_image_view);
        	
            image.setImageBitmap(bitmap);

        	return showDialog(activity, callback, null, title, buttonList, confirmView, false);
        }
	}
	
	/**
	 * メッセージを表示し、OKだけのボタンのダイアログを表示する
	 * @param activity
	 * @param callback
	 * @param message
	 */
	public static AlertDialog showOkDialog(Activity activity, final ButtonCallback callback, final String message) {
		return showOkDialogWithTitle(activity, callback, message, null);
	}
	
	/**
	 * メッセージを表示し、OKだけのボタンのダイアログを表示する
	 * @param activity
	 * @param callback
	 * @param message
	 * @param title
	 */
	public static AlertDialog showOkDialogWithTitle(Activity activity, final ButtonCallback callback, final String message, final String title) {
        Context context = activity.getApplicationContext();
        String[] list = {context.getResources().getString(android.R.string.ok)};
        return showCustomDialog(activity, callback, message, title, list);
	}
	
	/**
	 * メッセージを表示し、OKだけのボタンのダイアログを表示する
	 * @param activity
	 * @param message
	 */
	public static AlertDialog showInfoDialog(Activity activity, final String message) {
		return showInfoDialogWithTitle(activity, message, null);
	}
	
	public static AlertDialog showInfoDialogWithTitle(Activity activity, final String message, final String title) {
        Context context = activity.getApplicationContext();
        String[] list = {
            context.getResources().getString(android.R.string.ok)
        };
        // The callback is null, so the OK button only closes the dialog.
        return showCustomDialog(activity, null, message, title, list);
	}
	
	/**
	 * レイアウトを使用したダイアログを表示（OKボタンのみ）する
	 * @param activity
	 * @param message
	 * @param title
	 */
	public static AlertDialog showLayoutDialog(Activity activity, final String message, final String title) {
		Context context = activity.getApplicationContext();
		String[] buttonList = {context.getResources().getString(android.R.string.ok)};
		// The message goes into the inflated layout's text view and not into the dialog's message
		// area.
		View confirmView = LayoutInflater.from(activity).inflate(R.layout.dialog_layout, null);
		TextView txtMessage = (TextView)confirmView.findViewById(R.id.dialog_text_view);
		txtMessage.setText(message);
		return showDialog(activity, null, null, title, buttonList, confirmView, false);
	}
}
