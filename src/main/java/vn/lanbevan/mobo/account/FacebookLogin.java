/*
 * Starts a Facebook login with read permissions from a comma-separated string resource and routes
 * the activity result back to the caller's callback. login stores a fresh CallbackManager in a
 * static field and registers the callback on it. onActivityResult forwards matching results to
 * that manager, so login must run first.
 */
package vn.lanbevan.mobo.account;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.Collections;

import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.util.ResourceHelper;

public class FacebookLogin {

    private static CallbackManager callbackManager;

    public static void login(Activity activity, FacebookCallback<LoginResult> callback) {

        callbackManager = CallbackManager.Factory.create();

        // The permission resource is read through the SDK's stored activity, not the activity
        // passed in.
        String permission = MoboSDK.getInstance().getActivity()
                .getResources()
                .getString(ResourceHelper.getStringId("facebook_permissions"));

        if (!TextUtils.isEmpty(permission)) {
            // For example, email,public_profile gives two permissions; split does not trim spaces
            // that follow a comma.
            String permissionArr[] = permission.split(",");
            if (permissionArr != null && permissionArr.length > 0) {
                LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList(permissionArr));
            } else {
                LoginManager.getInstance().logInWithReadPermissions(activity, Collections.singletonList(""));
            }
        } else {
            LoginManager.getInstance().logInWithReadPermissions(activity, Collections.singletonList(""));
        }

        LoginManager.getInstance().registerCallback(callbackManager, callback);
    }

    public static void logout() {
        LoginManager.getInstance().logOut();
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results carrying the Facebook login request code are forwarded; any other result is
        // ignored here.
        if (requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
}
