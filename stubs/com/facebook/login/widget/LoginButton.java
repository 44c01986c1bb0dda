// Stand-in for the Facebook SDK's LoginButton: a button that opens the sign-in screen for a result
// (request code 64206) from the activity that holds it; that screen's answer comes back through
// CallbackManager.onActivityResult.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {
    private String permissions;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Facebook");
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("com.facebook.LOGIN");
                intent.putExtra("permissions", permissions);
                ((Activity) getContext()).startActivityForResult(intent, CallbackManager.LOGIN_REQUEST_CODE);
            }
        });
    }

    public void setReadPermissions(String... permissions) {
        this.permissions = String.join(",", permissions);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.setLoginCallback(callback);
    }
}
