// Stand-in for Firebase Cloud Messaging (push service): the registration token is derived from the
// app's package and the device's ANDROID_ID; no push server is reached.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.app.Application;
import android.provider.Settings;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        Application app = ActivityThread.currentApplication();
        String androidId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        String seed = app.getPackageName() + ":" + androidId;
        return Tasks.forResult(UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString());
    }
}
