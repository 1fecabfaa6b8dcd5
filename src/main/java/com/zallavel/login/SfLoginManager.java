/*
 * Coordinates sign-in, sign-out and credential export around Firebase Auth, keeping process-wide
 * state in static fields guarded by LOCK. login either answers at once from the current Firebase
 * user, or records one pending callback and opens SfLoginBootstrapActivity, whose exit calls
 * deliverResult. logout signs out through AuthUI on the UI thread and wipes the stored platform
 * preferences. login and logout refuse to start while either progress flag is set. The preferences
 * map each platform name to its uid and record the last platform; getUserId and getLoginCredential
 * read that record before guessing from the user's provider list.
 */
package com.zallavel.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import config.LoginConfig;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.UserInfo;

import authui.AuthUI;

import org.json.JSONObject;

/**
 * The current login user ID is the uid of the currently selected login method:
 * email uses the Firebase uid, Google and Facebook use their provider uid.
 */
public final class SfLoginManager {
    /**
     * Receives the user ID, or an empty string on failure, cancellation or a disabled config.
     * deliverResult turns a null ID into "".
     */
    public interface LoginCallback {
        void onResult(String userId);
    }

    /**
     * Receives false when the activity is null or finishing, when another operation is active, or
     * when sign-out fails or throws.
     */
    public interface LogoutCallback {
        void onResult(boolean success);
    }

    /**
     * Receives the JSON built by onIdTokenComplete, or an empty string when no credential can be
     * produced.
     */
    public interface CredentialCallback {
        void onResult(String credentialJson);
    }

    private static final String TAG = "SFLoginSDK";
    private static final String PREFS_NAME = "sf_login_platform_ids";
    private static final String KEY_LAST_PLATFORM = "last_platform";
    private static final String PLATFORM_GOOGLE = "google";
    private static final String PLATFORM_FACEBOOK = "facebook";
    private static final String PLATFORM_EMAIL = "email";
    /**
     * Guards loginCallback and both progress flags. deliverResult and onLogoutComplete release it
     * before calling back.
     */
    public static final Object LOCK = new Object();

    /**
     * Holds at most one pending login callback. deliverResult takes it and clears it, so it fires
     * only once.
     */
    public static LoginCallback loginCallback;
    /**
     * True from the moment login registers a callback until deliverResult runs.
     */
    public static boolean loginInProgress;
    /**
     * True from the moment logout accepts a request until performLogout's catch block or
     * onLogoutComplete clears it.
     */
    public static boolean logoutInProgress;

    /**
     * A null context counts as disabled.
     */
    public static boolean isEnabled(Context context) {
        return context != null && LoginConfig.load(context.getApplicationContext()).enabled;
    }

    /**
     * Answers at once with an empty string when the activity is finishing, the config is disabled
     * or a logout is active. It answers with the cached ID when getUserId finds one. Only
     * otherwise does it register the callback and open the login UI.
     */
    public static void login(Activity activity, LoginCallback callback) {
        if (callback == null) {
            Log.e(TAG, "login callback is null");
            return;
        }
        if (activity == null || activity.isFinishing()) {
            callback.onResult("");
            return;
        }
        if (!isEnabled(activity)) {
            Log.w(TAG, "login module is disabled by LoginEnabled");
            callback.onResult("");
            return;
        }
        synchronized (LOCK) {
            if (logoutInProgress) {
                Log.w(TAG, "cannot login while logout is active");
                callback.onResult("");
                return;
            }
        }

        // A cached ID is returned without touching the progress flags, so a repeated login while
        // signed in never opens the UI.
        String cachedUserId = getUserId(activity);
        if (!TextUtils.isEmpty(cachedUserId)) {
            callback.onResult(cachedUserId);
            return;
        }

        // Checked again under the lock so that two concurrent calls cannot both register; the
        // second call gets an empty string.
        synchronized (LOCK) {
            if (loginInProgress || logoutInProgress) {
                Log.w(TAG, "login or logout operation is already active");
                callback.onResult("");
                return;
            }
            loginCallback = callback;
            loginInProgress = true;
        }
        // If starting the activity throws, deliverResult resets loginInProgress and reports "" to
        // this same callback.
        activity.runOnUiThread(() -> {
            try {
                Intent intent = new Intent(activity, SfLoginBootstrapActivity.class);
                activity.startActivity(intent);
            } catch (Exception e) {
                Log.e(TAG, "failed to open login UI", e);
                deliverResult("");
            }
        });
    }

    /**
     * The stored last platform wins. Otherwise the first provider entry recognised as Google,
     * Facebook or email decides. For example, with no stored platform and a provider list holding
     * an unrecognised entry followed by google.com, the result is the Google uid, which is then
     * saved.
     */
    public static String getUserId(Context context) {
        if (context == null || !isEnabled(context)) {
            return "";
        }
        Context appContext = context.getApplicationContext();
        String lastPlatform = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_LAST_PLATFORM, "");
        try {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user != null) {
                String platform = lastPlatform;
                if (TextUtils.isEmpty(platform)) {
                    // Each recognised branch sets a non-empty platform, so the break fires on the
                    // first recognised entry; unrecognised entries are skipped.
                    for (UserInfo userInfo : user.getProviderData()) {
                        if (userInfo == null) {
                            continue;
                        }
                        String providerId = userInfo.getProviderId();
                        if (GoogleAuthProvider.PROVIDER_ID.equals(providerId)) {
                            platform = PLATFORM_GOOGLE;
                        } else if (FacebookAuthProvider.PROVIDER_ID.equals(providerId)) {
                            platform = PLATFORM_FACEBOOK;
                        } else if (EmailAuthProvider.PROVIDER_ID.equals(providerId)
                                || "emailLink".equals(providerId)) {
                            platform = PLATFORM_EMAIL;
                        } else {
                            continue;
                        }
                        if (!TextUtils.isEmpty(platform)) {
                            break;
                        }
                    }
                }
                String savedUserId = getProviderUid(user, platform);
                if (!TextUtils.isEmpty(savedUserId)) {
                    // Saving also records a guessed platform, so later calls skip this provider
                    // scan.
                    saveProviderId(appContext, platform, savedUserId);
                    return savedUserId;
                }
                // Do not let Google/Facebook fall back to Firebase uid. If no
                // explicit platform exists, follow Firebase Auth's current uid.
                if (TextUtils.isEmpty(platform)) {
                    return safeText(user.getUid());
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Unable to read current login user ID", e);
        }
        return "";
    }

    /**
     * The callback is taken and cleared under the lock before it is invoked. A second call, from
     * onDestroy or a failed start, therefore finds null and does nothing. Exceptions thrown by the
     * callback are logged, not rethrown.
     */
    public static void deliverResult(String userId) {
        LoginCallback callback;
        synchronized (LOCK) {
            callback = loginCallback;
            loginCallback = null;
            loginInProgress = false;
        }
        if (callback != null) {
            try {
                callback.onResult(userId == null ? "" : userId);
            } catch (Exception e) {
                Log.e(TAG, "login callback failed", e);
            }
        }
    }

    /**
     * Resolves the platform the same way getUserId does, but without saving it, and then requests
     * a Firebase ID token. The callback fires later, when the token completes, or at once with ""
     * if any piece is missing.
     */
    public static void getLoginCredential(Context context, CredentialCallback callback) {
        if (callback == null) {
            Log.e(TAG, "credential callback is null");
            return;
        }
        if (context == null || !isEnabled(context)) {
            callback.onResult("");
            return;
        }
        Context appContext = context.getApplicationContext();
        try {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user == null) {
                callback.onResult("");
                return;
            }
            SharedPreferences preferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String provider = preferences.getString(KEY_LAST_PLATFORM, "");
            if (TextUtils.isEmpty(provider)) {
                for (UserInfo info : user.getProviderData()) {
                    if (info == null) {
                        continue;
                    }
                    String providerId = info.getProviderId();
                    if (GoogleAuthProvider.PROVIDER_ID.equals(providerId)) {
                        provider = PLATFORM_GOOGLE;
                    } else if (FacebookAuthProvider.PROVIDER_ID.equals(providerId)) {
                        provider = PLATFORM_FACEBOOK;
                    } else if (EmailAuthProvider.PROVIDER_ID.equals(providerId)
                            || "emailLink".equals(providerId)) {
                        provider = PLATFORM_EMAIL;
                    } else {
                        continue;
                    }
                    if (!TextUtils.isEmpty(provider)) {
                        break;
                    }
                }
            }
            String providerUid = getProviderUid(user, provider);
            if (TextUtils.isEmpty(provider) || TextUtils.isEmpty(providerUid)) {
                Log.w(TAG, "cannot create credential because provider identity is missing");
                callback.onResult("");
                return;
            }
            final String selectedProvider = provider;
            // getIdToken(false) does not force a refresh, so a still-valid cached token can be
            // returned.
            user.getIdToken(false).addOnCompleteListener(task ->
                    onIdTokenComplete(callback, selectedProvider, providerUid, user, task));
        } catch (Exception e) {
            Log.e(TAG, "failed to read login credential", e);
            callback.onResult("");
        }
    }

    /**
     * A failed task, a null result or an empty token each yields an empty string.
     */
    public static void onIdTokenComplete(CredentialCallback callback, String selectedProvider, String providerUid,
                                         FirebaseUser user, Task<GetTokenResult> task) {
        if (!task.isSuccessful() || task.getResult() == null) {
            Log.w(TAG, "failed to obtain Firebase ID token", task.getException());
            callback.onResult("");
            return;
        }
        try {
            GetTokenResult tokenResult = task.getResult();
            String token = tokenResult.getToken();
            if (TextUtils.isEmpty(token)) {
                callback.onResult("");
                return;
            }
            // For Google the object holds version 1, credentialType firebase_id_token, provider
            // google, userId set to the Google uid, firebaseUid, the token, and expiresAt as
            // GetTokenResult reports it.
            JSONObject root = new JSONObject();
            root.put("version", 1);
            root.put("credentialType", "firebase_id_token");
            root.put("provider", selectedProvider);
            root.put("userId", providerUid);
            root.put("firebaseUid", safeText(user.getUid()));
            root.put("idToken", token);
            root.put("expiresAt", tokenResult.getExpirationTimestamp());
            callback.onResult(root.toString());
        } catch (Exception e) {
            Log.e(TAG, "failed to serialize login credential", e);
            callback.onResult("");
        }
    }

    /**
     * A null callback is allowed. The flag set here is cleared only by performLogout's catch block
     * or by onLogoutComplete.
     */
    public static void logout(Activity activity, LogoutCallback callback) {
        if (activity == null || activity.isFinishing()) {
            if (callback != null) {
                callback.onResult(false);
            }
            return;
        }
        synchronized (LOCK) {
            if (loginInProgress || logoutInProgress) {
                Log.w(TAG, "login or logout operation is already active");
                if (callback != null) {
                    callback.onResult(false);
                }
                return;
            }
            logoutInProgress = true;
        }
        activity.runOnUiThread(() -> performLogout(activity, callback));
    }

    /**
     * login runs only after a successful logout. onLogoutComplete clears logoutInProgress before
     * it calls back, so that flag does not block the login.
     */
    public static void switchAccount(Activity activity, LoginCallback callback) {
        if (callback == null) {
            Log.e(TAG, "switch account callback is null");
            return;
        }
        logout(activity, success -> {
            if (!success) {
                callback.onResult("");
                return;
            }
            login(activity, callback);
        });
    }

    public static void performLogout(Activity activity, LogoutCallback callback) {
        try {
            AuthUI.getInstance().signOut(activity).addOnCompleteListener(task ->
                    onLogoutComplete(activity, callback, task));
        } catch (Exception e) {
            // On a synchronous failure the stored platform IDs are still wiped, as on the
            // completion path, and the caller gets false.
            Log.e(TAG, "logout failed", e);
            if (activity != null) {
                activity.getApplicationContext()
                        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                        .edit()
                        .clear()
                        .apply();
            }
            synchronized (LOCK) {
                logoutInProgress = false;
            }
            if (callback != null) {
                callback.onResult(false);
            }
        }
    }

    /**
     * The preferences are cleared whatever the outcome, so the stored last platform is gone even
     * when provider sign-out failed.
     */
    public static void onLogoutComplete(Activity activity, LogoutCallback callback, Task<Void> task) {
        if (activity != null) {
            activity.getApplicationContext()
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .clear()
                    .apply();
        }
        boolean success = task.isSuccessful();
        synchronized (LOCK) {
            logoutInProgress = false;
        }
        if (!success) {
            Log.w(TAG, "provider logout failed", task.getException());
        }
        if (callback != null) {
            callback.onResult(success);
        }
    }

    /**
     * Stores the uid under the platform name and marks that platform as last, in one apply. An
     * empty platform or uid writes nothing.
     */
    public static void saveProviderId(Context context, String provider, String userId) {
        if (TextUtils.isEmpty(provider) || TextUtils.isEmpty(userId)) {
            return;
        }
        context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(provider, userId)
                .putString(KEY_LAST_PLATFORM, provider)
                .apply();
    }

    /**
     * google and facebook map to their Firebase provider IDs, and any other name maps to the email
     * provider ID. The first provider entry that matches decides the result. For email, the
     * Firebase uid is returned instead of that entry's uid.
     */
    public static String getProviderUid(FirebaseUser user, String provider) {
        if (user == null || TextUtils.isEmpty(provider)) {
            return "";
        }
        String providerId = EmailAuthProvider.PROVIDER_ID;
        if (PLATFORM_GOOGLE.equals(provider)) {
            providerId = GoogleAuthProvider.PROVIDER_ID;
        } else if (PLATFORM_FACEBOOK.equals(provider)) {
            providerId = FacebookAuthProvider.PROVIDER_ID;
        }
        for (UserInfo userInfo : user.getProviderData()) {
            if (userInfo == null || !providerId.equals(userInfo.getProviderId())) {
                continue;
            }
            // Email uses the Firebase uid; other providers use their own uid.
            return PLATFORM_EMAIL.equals(provider)
                    ? safeText(user.getUid())
                    : safeText(userInfo.getUid());
        }
        return "";
    }

    private static String safeText(String value) {
        return value == null ? "" : value;
    }
}
