/*
 * Looks up Android resources by name in the app's own package, returning drawables, strings and an
 * integer read from the string resource "SVNO". The Resources object is fetched in the
 * constructor. An identifier lookup returns 0 for an unknown name, and each getter turns that into
 * null or 0.
 */
package com.solrodex.sgp.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class ResourceHelper {
    private Context context = null;
    private Resources resources;
    private Boolean svnoCache = null;
    private Boolean zeroSvnoCache = null;

    public ResourceHelper(Context context) {
        this.context = context;
        this.resources = context.getResources();
    }

    /**
     * Drawable リソースを取得する
     *
     * @param target String
     */
    public Drawable getDrawable(String target) {
        int resourceId = getResourceId(target, "drawable");
        // getIdentifier returns 0 when no drawable has this name, so a missing name gives null
        // rather than an exception.
        if(resourceId > 0) {
            return resources.getDrawable(resourceId);
        }
        return null;
    }

    /**
     * リソース ID を取得する
     *
     * @param target String
     */
    public int getResourceId(String target, String def_type) {
        return resources.getIdentifier(target, def_type, context.getPackageName());
    }

    /**
     * String リソースを取得する
     *
     * @param target String
     * @return 出力文字
     */
    public String getStringResource(String target) {
        // Resources is fetched again only if it is null at this point.
        if (resources == null) {
            resources = context.getResources();
        }
        int resourceID = resources.getIdentifier(target, "string", context.getPackageName());
        String string = null;
        if( resourceID > 0 ) {
            string = resources.getString(resourceID);
        }
        return string;
    }

    /**
     * SVNO番号を取得します。
     *
     * 取得できない場合は 0 になります
     * @return SVNO番号
     */
    public int getSvno(){
        String svno = getStringResource("SVNO");
        int value = 0;
        if (svno != null) {
            try {
                // A non-numeric value such as "abc" is caught and leaves 0. isSvnoZero therefore
                // returns true for a missing value, a malformed value or a literal "0".
                value = Integer.parseInt(svno);
            } catch (NumberFormatException e) { }
        }
        return value;
    }

    /**
     * SVNOが0か
     *
     * @return  {@code true} SVNOが0の場合
     *          {@code false} SVNOが0ではない場合
     */
    public boolean isSvnoZero() {
        return (getSvno() == 0);
    }
}
