package com.solrodex.sgp;

import android.os.Environment;
import android.provider.Settings;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * The device under Robolectric, as a phone has it when the app starts: an ANDROID_ID and mounted
 * external storage. Robolectric runs the app's SgpApplication through this subclass.
 */
public class TestSgpApplication extends SgpApplication {
    @Override
    public void onCreate() {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        super.onCreate();
    }
}
