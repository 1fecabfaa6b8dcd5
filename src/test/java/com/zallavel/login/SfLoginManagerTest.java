package com.zallavel.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.UserInfo;

import authui.AuthUISignInActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SfLoginManagerTest {
    /**
     * Holds every string a callback delivers, in order, so a test checks both the value and that
     * exactly one delivery happened; JUnit makes a new instance per test, so the list starts
     * empty.
     */
    private final List<String> results = new ArrayList<>();
    private Activity host;

    /**
     * The sign-in state is process-wide, so each test leaves it as a new process has it.
     */
    @After
    public void tearDown() {
        FirebaseAuth.getInstance().signOut();
        SfLoginManager.loginCallback = null;
        SfLoginManager.loginInProgress = false;
        SfLoginManager.logoutInProgress = false;
    }

    @Before
    public void setUp() {
        // Runs before any login, because AuthUI's SignInIntentBuilder.build reads its context from
        // FirebaseApp.getInstance().
        LoginExample.initializeFirebase(RuntimeEnvironment.getApplication());
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Returns the uid of the current user's identity at the given provider, or null if the user
     * has none; it throws if nobody is signed in, because getCurrentUser gives null.
     */
    private String platformOf(String providerId) {
        for (UserInfo info : FirebaseAuth.getInstance().getCurrentUser().getProviderData()) {
            if (providerId.equals(info.getProviderId())) {
                return info.getUid();
            }
        }
        return null;
    }

    @Test
    public void emailSignInDeliversTheFirebaseUid() {
        assertTrue(SfLoginManager.isEnabled(host));
        SfLoginManager.login(host, results::add);
        LoginExample.signInThroughScreen(host, EmailAuthProvider.PROVIDER_ID);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // After an email sign-in the callback gets the Firebase uid, exactly once.
        assertEquals(List.of(user.getUid()), results);
        assertEquals(user.getUid(), SfLoginManager.getUserId(host));
    }

    @Test
    public void googleSignInSavesAndGivesTheGoogleUid() {
        SfLoginManager.login(host, results::add);
        LoginExample.signInThroughScreen(host, GoogleAuthProvider.PROVIDER_ID);
        String googleUid = platformOf(GoogleAuthProvider.PROVIDER_ID);
        assertEquals(List.of(googleUid), results);
        assertEquals(googleUid, host.getSharedPreferences("sf_login_platform_ids", Context.MODE_PRIVATE)
                .getString("google", null));
        assertEquals(googleUid, SfLoginManager.getUserId(host));
    }

    @Test
    public void loginWhileAnotherIsPendingGetsEmpty() {
        // The first login is still pending when the second is made, so the one "" in results can
        // only come from the second call.
        SfLoginManager.login(host, results::add);
        SfLoginManager.login(host, results::add);
        assertEquals(List.of(""), results);
    }

    @Test
    public void cancelledSignInDeliversEmpty() {
        SfLoginManager.login(host, results::add);
        // The activity the host started is built here by hand from its intent, and the sign-in
        // screen it starts for a result is then answered directly.
        Activity bootstrap = Robolectric.buildActivity(SfLoginBootstrapActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        ShadowActivity.IntentForResult signIn = shadowOf(bootstrap).getNextStartedActivityForResult();
        // A cancelled result with null data, so there is no IdpResponse to read.
        shadowOf(bootstrap).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of(""), results);
        assertTrue(bootstrap.isFinishing());
    }

    @Test
    public void recreatedBootstrapDoesNotOpenASecondSignInScreen() {
        SfLoginManager.login(host, results::add);
        ActivityController<SfLoginBootstrapActivity> bootstrap = Robolectric.buildActivity(
                SfLoginBootstrapActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        assertEquals(AuthUISignInActivity.class.getName(),
                shadowOf(bootstrap.get()).getNextStartedActivity().getComponent().getClassName());
        // Recreating imitates a configuration change; the loop drains every activity the new
        // instance started and fails if the sign-in screen is among them.
        bootstrap.recreate();
        Intent started;
        while ((started = shadowOf(bootstrap.get()).getNextStartedActivity()) != null) {
            assertNotEquals(AuthUISignInActivity.class.getName(), started.getComponent().getClassName());
        }
        // The first sign-in screen never answered, so the login stays pending and nothing has been
        // delivered.
        assertTrue(results.isEmpty());
    }

    @Test
    public void credentialHoldsProviderUidAndIdTokenAndIsEmptyWithNoUser() throws Exception {
        // With no signed-in user the credential is "", delivered at once.
        SfLoginManager.getLoginCredential(host, results::add);
        assertEquals(List.of(""), results);

        SfLoginManager.login(host, uid -> { });
        LoginExample.signInThroughScreen(host, GoogleAuthProvider.PROVIDER_ID);
        SfLoginManager.getLoginCredential(host, results::add);
        // Idles the main looper before results.get(1) is read, so a delivery posted to the main
        // thread has run.
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject credential = new JSONObject(results.get(1));
        assertEquals("google", credential.getString("provider"));
        assertEquals(platformOf(GoogleAuthProvider.PROVIDER_ID), credential.getString("userId"));
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getIdToken(false).getResult().getToken(),
                credential.getString("idToken"));
    }

    @Test
    public void logoutSignsOutAndWipesTheSavedPlatform() {
        SfLoginManager.login(host, uid -> { });
        LoginExample.signInThroughScreen(host, GoogleAuthProvider.PROVIDER_ID);
        List<Boolean> outcomes = new ArrayList<>();
        SfLoginManager.logout(host, outcomes::add);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(true), outcomes);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // Logout empties the whole platform-id file, not just the "google" key.
        assertTrue(host.getSharedPreferences("sf_login_platform_ids", Context.MODE_PRIVATE).getAll().isEmpty());
        assertEquals("", SfLoginManager.getUserId(host));
    }

    @Test
    public void switchAccountSignsOutThenSignsInAgain() {
        SfLoginManager.login(host, uid -> { });
        LoginExample.signInThroughScreen(host, GoogleAuthProvider.PROVIDER_ID);
        // switchAccount signs out, and after the looper idles a new sign-in is finished with
        // email; results must hold only the new user's uid, with no value from the signed-out
        // account.
        SfLoginManager.switchAccount(host, results::add);
        shadowOf(Looper.getMainLooper()).idle();
        LoginExample.signInThroughScreen(host, EmailAuthProvider.PROVIDER_ID);
        assertEquals(List.of(FirebaseAuth.getInstance().getCurrentUser().getUid()), results);
    }
}
