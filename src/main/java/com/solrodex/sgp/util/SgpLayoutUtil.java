/*
 * Clears listeners, drawables, backgrounds and text from views so they stop holding on to bitmaps
 * and callbacks. The single-type cleaners ignore null and clear only what their type holds.
 * cleanupView walks a whole hierarchy depth-first. All of them clear backgrounds through
 * clearBackground, which picks the setter by API level.
 */
package com.solrodex.sgp.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrodex.sgp.log.SgpLogger;

/**
 * layout utility
 */
public class SgpLayoutUtil {
    private static final String TAG = SgpLayoutUtil.class.getSimpleName();

    /**
     * Image button clean up process
     * <p>ImageButton 開放処理
     * @param imageButton target imagebutton
     */
    public static void cleanImageButton(ImageButton imageButton) {

        if (imageButton != null) {
            // The listener is cleared before the background, so the button no longer keeps its
            // click handler.
            imageButton.setOnClickListener(null);
            clearBackground(imageButton);
        }
    }

    /**
     * Image view clean up process
     * <p>
     * ImageView 開放処理
     * @param imageView Image view for cleanup
     */
    public static void cleanImageView(ImageView imageView) {

        if (imageView != null) {
            // Both the bitmap and the drawable are cleared, then the listener and the background.
            imageView.setImageBitmap(null);
            imageView.setImageDrawable(null);
            imageView.setOnClickListener(null);
            clearBackground(imageView);
        }

    }


    /**
     * RelativeLayout 開放処理
     *
     * @param relativeLayout relativelayout
     */
    public static void cleanRelativeLayout(RelativeLayout relativeLayout) {
        if (relativeLayout != null) {
            SgpLogger.info(TAG, "cleanRelativeLayout relativeLayout");
            relativeLayout.setOnClickListener(null);
            clearBackground(relativeLayout);
        }
    }

    /**
     * TextView開放処理
     *
     * @param tv textview
     */
    public static void cleanTextView(TextView tv) {
        if (tv != null) {
            clearBackground(tv);
            // The text is set to null after the background is cleared, leaving the view empty.
            tv.setText(null);
        }
    }
    /**
     * Release resource
     * <p>
     * ImageButton発見し開放する
     * @param view view from for iterative processing.
     */
    public static void cleanupView(View view) {
        // 画像ボタン系は、参照解除
        if (view instanceof ImageButton) {
            ((ImageButton)view).setImageDrawable(null);
        } else if (view instanceof ImageView) {
            ((ImageView)view).setImageDrawable(null);
        }

        // A null view does nothing: the instanceof checks above are false for null, and this guard
        // skips the rest.
        if (view != null) {
            // AdapterView throws if setOnClickListener is called on it, so its item-click listener
            // is cleared instead.
            if (view instanceof AdapterView) {
                ((AdapterView)view).setOnItemClickListener(null);
            } else {
                view.setOnClickListener(null);
            }
            view.setOnLongClickListener(null);
            if (view instanceof  ViewGroup) {
                ViewGroup vg = (ViewGroup) view;
                // Each child is cleaned fully, including its own children, before the next
                // sibling.
                int cnt = vg.getChildCount();
                if (cnt > 0) {
                    for (int i = 0; i < cnt; i++) {
                        cleanupView(vg.getChildAt(i));
                    }
                }
            }
        }
    }
    /**
     * The view must not be null.
     */
    public static void clearBackground(View view) {
        // setBackground exists only from Jelly Bean on; older releases use the deprecated
        // setBackgroundDrawable.
        if (SgpVersionUtil.isJellybeanAndOver()) {
            view.setBackground(null);
        } else {
            view.setBackgroundDrawable(null);
        }
    }
}
