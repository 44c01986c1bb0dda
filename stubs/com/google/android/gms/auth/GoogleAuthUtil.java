// Stand-in for Google Play services' GoogleAuthUtil (sign-in service): access to the device's Google
// accounts is given when the app holds GET_ACCOUNTS, else the user must be asked.
package com.google.android.gms.auth;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.io.IOException;

public class GoogleAuthUtil {
    public static void requestGoogleAccountsAccess(Context context) throws GoogleAuthException, IOException {
        if (context.checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            Intent ask = new Intent("com.google.android.gms.auth.GOOGLE_ACCOUNTS_ACCESS");
            throw new UserRecoverableAuthException("access to Google accounts not granted", ask);
        }
    }
}
