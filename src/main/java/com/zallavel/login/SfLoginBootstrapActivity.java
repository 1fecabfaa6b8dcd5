/*
 * Runs one sign-in attempt and reports its outcome to SfLoginManager, at most once per activity
 * instance. On first creation it checks the config, the Firebase setup and any existing user ID, and
 * finishes at once when one of these settles the answer. Otherwise it builds a provider list from
 * the config and string resources and launches the AuthUI sign-in screen. The returned provider
 * type is mapped to a platform name, resolved to that platform's uid, saved, and delivered.
 * finishWithResult and onDestroy share callbackDelivered so that only one result is sent.
 */
package com.zallavel.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import config.LoginConfig;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import authui.AuthUI;
import authui.IdpResponse;

public class SfLoginBootstrapActivity extends Activity {
    private static final String TAG = "SFLoginSDK";
    /**
     * onActivityResult ignores results that carry any other request code.
     */
    private static final int REQUEST_SIGN_IN = 5101;

    /**
     * Set just before the first delivery, so later finish paths and onDestroy do not report again.
     */
    private boolean callbackDelivered;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity keeps waiting for the sign-in screen it already opened.
        if (savedInstanceState == null) {
            startLoginFlow();
        }
    }

    /**
     * Every early exit delivers an empty string, except a non-empty current user ID. That ID is
     * delivered as is, without showing any UI.
     */
    private void startLoginFlow() {
        LoginConfig config = LoginConfig.load(this);
        if (!config.enabled) {
            finishWithResult("");
            return;
        }
        // Exceptions from the Firebase lookups are turned into an empty result instead of escaping
        // onCreate.
        try {
            if (FirebaseApp.getApps(this).isEmpty()) {
                Log.e(TAG, "Firebase configuration is missing; check google-services.json");
                finishWithResult("");
                return;
            }
            String currentUserId = SfLoginManager.getUserId(this);
            if (!TextUtils.isEmpty(currentUserId)) {
                finishWithResult(currentUserId);
                return;
            }
        } catch (Exception e) {
            Log.e(TAG, "Firebase Authentication initialization failed", e);
            finishWithResult("");
            return;
        }
        List<AuthUI.IdpConfig> providers = createProviders(config);
        // The list is empty, for example, when email is off and Google and Facebook either are
        // disabled or lack their resource strings. The flow then ends before AuthUI is started.
        if (providers.isEmpty()) {
            Log.e(TAG, "No login provider is available");
            finishWithResult("");
            return;
        }
        Intent intent = AuthUI.getInstance()
                .createSignInIntentBuilder()
                .setAvailableProviders(providers)
                .setIsSmartLockEnabled(false)
                .build();
        startActivityForResult(intent, REQUEST_SIGN_IN);
    }

    private List<AuthUI.IdpConfig> createProviders(LoginConfig config) {
        List<AuthUI.IdpConfig> providers = new ArrayList<>();
        if (config.googleEnabled) {
            String webClientId = getStringResource("default_web_client_id");
            if (!TextUtils.isEmpty(webClientId)) {
                providers.add(new AuthUI.IdpConfig.GoogleBuilder().build());
            } else {
                Log.e(TAG, "Google login skipped: default_web_client_id is missing");
            }
        }
        if (config.facebookEnabled) {
            String applicationId = getStringResource("facebook_application_id");
            String clientToken = getStringResource("facebook_client_token");
            // A value of "0" counts the same as a missing one, so both the app id and the client
            // token must be real values.
            if (!TextUtils.isEmpty(applicationId) && !"0".equals(applicationId)
                    && !TextUtils.isEmpty(clientToken) && !"0".equals(clientToken)) {
                providers.add(new AuthUI.IdpConfig.FacebookBuilder()
                        .setPermissions(Arrays.asList("email", "public_profile"))
                        .build());
            } else {
                Log.e(TAG, "Facebook login skipped: app id or client token is missing");
            }
        }
        if (config.emailEnabled) {
            providers.add(new AuthUI.IdpConfig.EmailBuilder()
                    .setRequireName(false)
                    .setAllowNewAccounts(true)
                    .build());
        }
        return providers;
    }

    /**
     * Looks the string up by name at runtime, so a missing resource yields "" instead of failing.
     * Values are trimmed, which makes a whitespace-only value count as missing.
     */
    private String getStringResource(String name) {
        int resourceId = getResources().getIdentifier(name, "string", getPackageName());
        if (resourceId == 0) {
            return "";
        }
        return getString(resourceId).trim();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_SIGN_IN) {
            return;
        }

        IdpResponse response = IdpResponse.fromResultIntent(data);
        if (resultCode == Activity.RESULT_OK) {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            String providerId = "";
            // A null response leaves providerId empty. getProviderUid then returns "", and the
            // flow ends as a failure.
            if (response != null) {
                String firebaseProviderId = response.getProviderType();
                if (GoogleAuthProvider.PROVIDER_ID.equals(firebaseProviderId)) {
                    providerId = "google";
                } else if (FacebookAuthProvider.PROVIDER_ID.equals(firebaseProviderId)) {
                    providerId = "facebook";
                } else if (EmailAuthProvider.PROVIDER_ID.equals(firebaseProviderId)
                        || "emailLink".equals(firebaseProviderId)) {
                    providerId = "email";
                }
            }
            String userId = SfLoginManager.getProviderUid(user, providerId);
            if (!TextUtils.isEmpty(userId)) {
                SfLoginManager.saveProviderId(this, providerId, userId);
                Log.i(TAG, "login succeeded with platform: " + providerId);
                finishWithResult(userId);
                return;
            }
            // Falls through to the failure logging below and delivers an empty string.
            Log.e(TAG, "login succeeded but the selected provider ID is missing");
        }

        // Reached for a non-OK result, or for an OK result without a usable ID. When no error is
        // attached, the case is logged as a cancellation.
        if (response != null && response.getError() != null) {
            Log.w(TAG, "login failed", response.getError());
        } else {
            Log.i(TAG, "login was cancelled");
        }
        finishWithResult("");
    }

    /**
     * deliverResult also clears SfLoginManager's pending-login state. It has to run on every exit
     * path, or later login calls would be refused as already active.
     */
    private void finishWithResult(String userId) {
        if (!callbackDelivered) {
            callbackDelivered = true;
            SfLoginManager.deliverResult(userId);
        }
        finish();
    }

    @Override
    public void onDestroy() {
        // Covers the activity finishing by any path that skipped finishWithResult. A destroy that
        // is not a finish, such as recreation, delivers nothing.
        if (isFinishing() && !callbackDelivered) {
            callbackDelivered = true;
            SfLoginManager.deliverResult("");
        }
        super.onDestroy();
    }
}
