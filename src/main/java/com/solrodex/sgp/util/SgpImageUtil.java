package com.solrodex.sgp.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;

public class SgpImageUtil {
    /**
     * Draw string on the bitmap
     * @param org bitmap
     * @param text text
     * @param gravity position
     * @return string drew bitmap object
     */
    public static Bitmap drawTextOnBitmap(Bitmap org, String text, int gravity) {
        return drawTextOnBitmap(org, text, gravity,0);
    }

    /**
     * Get display height
     * @param context context
     * @return display height
     */
    public static int getDispHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        return disp.getHeight();
    }

    /**
     * Get display width
     * @param context context
     * @return display width
     */
    public static int getDispWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        return disp.getWidth();
    }


    /**
     * Calculate size
     * @param context     context
     * @param origDispWidth 画像レイアウト時の想定ディスプレイの横幅
     * @param imageWidth     貼り付ける画像の横幅
     * @return 計算したサイズ
     */
    public static int getSize(Context context, int origDispWidth, int imageWidth) {
        int ret = (int) (1f * imageWidth * getDispWidth(context) / origDispWidth + 0.5);
        return ret;
    }
    /**
     * Scale a text size to the display width
     */
    public static float getTextSize(Context context, int origDispWidth, int textSize) {
        int ret = (int) (1f * getDispWidth(context) / origDispWidth * textSize);
        return ret;
    }

    /**
     * Resize drawable element
     */
    public static Drawable resizeDrawable(Context context, Drawable image, int width, int height) {
        Bitmap bitmapOrg = ((android.graphics.drawable.BitmapDrawable)image).getBitmap();

        // 画像のサイズ変更

        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmapOrg, width, height, false);

        // Drawableの生成
        Resources res = context.getResources();
        Drawable resizedImage = new BitmapDrawable(res, resizedBitmap);

        // drawableにもdensityを設定する
        ((BitmapDrawable) resizedImage).setTargetDensity(resizedBitmap.getDensity());

        return resizedImage;
    }

    /**
     * Draw string on the bitmap's special position
     * @param org bitmap
     * @param text text
     * @param gravity position
     * @param txtScaling text scaling rate
     * @return string drew bitmap object
     */
    public static Bitmap drawTextOnBitmap(Bitmap org, String text, int gravity, int txtScaling) {
        Bitmap ret = null;
        Bitmap dup = null;
        try {

            // ビットマップの複製
            // コピーモードを変更可能に
            dup = org.copy(Bitmap.Config.ARGB_8888, true);

            // 定数設定
            final int RIM = 6;// 余白サイズ
            final int MINSIZE = 8;
            int startX = RIM;
            int startY = 0;
            int fntmax = 32;
            float maxLength = dup.getWidth() - RIM*2;

            final int STROKE_SIZE = 4;
            final int ALPHA = 0x80;
            Canvas canvas = new Canvas(dup);

            // ペイントインスタンス生成
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            if (txtScaling != 0) {
                fntmax = txtScaling;
            }
            // largest size whose text still fits, up to fntmax
            float fntsiz = fntmax;
            for (int i = MINSIZE; i <= fntmax; i++) {
                paint.setTextSize(i + 1);
                float length = paint.measureText(text);
                if (length > maxLength) {
                    fntsiz = i;
                    break;
                }
            }
            paint.setTextSize(fntsiz);

            if (gravity == Gravity.TOP) {
                // 上
                startY = RIM - (int) Math.ceil(paint.getFontMetrics().top);
            } else {
                // 下
                startY = dup.getHeight() - RIM - (int) Math.ceil(paint.getFontMetrics().bottom);
            }

            // 描画する座標位置の設定
            float iX = 0 + startX;
            float iY = 0 + startY;
            for (int pass = 0; pass < 2; pass++) {
                if (pass == 0) {
                    paint.setStrokeWidth(STROKE_SIZE);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(Color.argb(ALPHA, 0x00, 0x00, 0x00));
                } else {
                    paint.setStrokeWidth(0);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(Color.argb(ALPHA, 0xff, 0xff, 0xff));
                }
                canvas.drawText(text, iX, iY, paint);
            }

            ret = dup;

        } catch (Exception e) {
            ret = null;
            if (dup != null) {
                dup.recycle();
            }
        }
        return ret;
    }
}
