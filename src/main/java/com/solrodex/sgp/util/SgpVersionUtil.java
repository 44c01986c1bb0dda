/*
 * Provides static API-level checks that compare SDK_INT with named version codes. An instance
 * reads the app's package name, versionName and versionCode once, when it is constructed. If the
 * package lookup fails, the version becomes "" and the build 0. isBiref and isWihef test the
 * stored package name for a substring.
 */
package com.solrodex.sgp.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.solrodex.sgp.log.SgpLogger;

/**
 * A utility to do version check
 */
public class SgpVersionUtil {
    private static final String TAG = SgpVersionUtil.class.getSimpleName();

    /**
     * Stays null if the context is null; getBuild unboxes it into an int.
     */
    private Integer mBuild = null;
    private String mVersion = null;
    private String mPackageName = null;

    public SgpVersionUtil(Context context) {
        SgpLogger.info(TAG, "SgpVersionUtil Constructor");
        // The application context is used, so the object does not keep a reference to an activity.
        this.setAppInfo(context.getApplicationContext());
    }

    static public boolean isJellybeanAndOver() {
        return Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN;
    }
    static public boolean isKitkatAndOver() {
        return Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT;
    }
    static public boolean isLollipopAndOver() {
        return Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP;
    }
    static public boolean isMarshmallowAndOver() {
        return Build.VERSION.SDK_INT>=Build.VERSION_CODES.M;
    }
    static public boolean isOreoAndOver() {
        return Build.VERSION.SDK_INT>=Build.VERSION_CODES.O;
    }

    /**
     * Get app's bundle information
     */
    private void setAppInfo(Context context) {
        if (null != context) {
            this.mPackageName = context.getPackageName();
            try{
                PackageInfo info = context.getPackageManager().getPackageInfo(
                        mPackageName, PackageManager.GET_ACTIVITIES);
                this.mVersion = info.versionName;
                this.mBuild = info.versionCode;
            } catch (Exception ex) {
                // Any lookup failure leaves empty defaults, so getVersion and getBuild still
                // return values.
                this.mVersion = "";
                this.mBuild = 0;
            }
        }
    }

    /**
     * The test is a plain substring match, so "biref" anywhere in the package name counts.
     */
    public boolean isBiref(){
        return this.mPackageName.contains("biref");
    }

    public boolean isWihef(){
        return this.mPackageName.contains("wihef");
    }

    public int getBuild(){
        return this.mBuild;
    }

    public String getVersion(){
        return this.mVersion;
    }
}
