/*
 * The login example: does the host app's part (sets up Firebase, gives an activity, and hands the
 * sign-in screen's result back) and prints what each login job gives back, with the email button
 * of the stand-in sign-in screen pressed. Run it with: mvn -q test -Dtest=LoginExample
 */
package com.zallavel.login;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.auth.EmailAuthProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import authui.AuthUISignInActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginExample {
    /**
     * Opens the sign-in screen from a host activity, presses the button of the given provider,
     * hands the result back to SfLoginBootstrapActivity and idles the main looper.
     */
    static void signInThroughScreen(Activity host, String providerId) {
        Intent bootstrapIntent = shadowOf(host).getNextStartedActivity();
        Activity bootstrap = Robolectric.buildActivity(SfLoginBootstrapActivity.class, bootstrapIntent).setup().get();
        ShadowActivity.IntentForResult signInRequest = shadowOf(bootstrap).getNextStartedActivityForResult();
        Activity signIn = Robolectric.buildActivity(AuthUISignInActivity.class, signInRequest.intent).setup().get();
        signIn.getWindow().getDecorView().findViewWithTag(providerId).performClick();
        shadowOf(bootstrap).receiveResult(signInRequest.intent, shadowOf(signIn).getResultCode(),
                shadowOf(signIn).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The host app's Firebase set-up, from its google_app_id, google_api_key and project_id
     * string resources.
     */
    static void initializeFirebase(Context context) {
        if (!FirebaseApp.getApps(context).isEmpty()) {
            return;
        }
        FirebaseOptions options = new FirebaseOptions.Builder()
                .setApplicationId(stringResource(context, "google_app_id"))
                .setApiKey(stringResource(context, "google_api_key"))
                .setProjectId(stringResource(context, "project_id"))
                .build();
        FirebaseApp.initializeApp(context, options);
    }

    private static String stringResource(Context context, String name) {
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }

    @Test
    public void run() {
        initializeFirebase(RuntimeEnvironment.getApplication());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        SfLoginManager.login(host, userId -> System.out.println("login delivered user id: " + userId));
        signInThroughScreen(host, EmailAuthProvider.PROVIDER_ID);

        System.out.println("getUserId: " + SfLoginManager.getUserId(host));
        SfLoginManager.getLoginCredential(host, json -> System.out.println("credential: " + json));
        shadowOf(Looper.getMainLooper()).idle();
        SfLoginManager.logout(host, success -> System.out.println("logout succeeded: " + success));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("getUserId after logout: \"" + SfLoginManager.getUserId(host) + "\"");
    }
}
