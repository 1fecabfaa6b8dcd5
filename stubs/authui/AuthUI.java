/*
 * Stand-in for FirebaseUI's AuthUI (a sign-in service that is not served here): builds the intent
 * that opens the stand-in sign-in screen, AuthUISignInActivity, with one button per offered
 * provider, and signs the local user out of the FirebaseAuth stand-in. It takes its context from
 * the default FirebaseApp, as the real one does.
 */
package authui;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;

import java.util.ArrayList;
import java.util.List;

public class AuthUI {
    private static final AuthUI INSTANCE = new AuthUI();

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    /**
     * Unlike FirebaseUI's AuthUI, whose signOut also signs out of the provider SDKs and completes
     * later, this stub only clears the FirebaseAuth user, ignores the context and returns an
     * already completed task.
     */
    public Task<Void> signOut(Context context) {
        FirebaseAuth.getInstance().signOut();
        return Tasks.forResult(null);
    }

    public static final class SignInIntentBuilder {
        private final ArrayList<String> providerIds = new ArrayList<>();

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            providerIds.clear();
            for (IdpConfig provider : providers) {
                providerIds.add(provider.getProviderId());
            }
            return this;
        }

        /**
         * The flag is ignored here, while FirebaseUI's builder keeps it for Smart Lock.
         */
        public SignInIntentBuilder setIsSmartLockEnabled(boolean enabled) {
            return this;
        }

        public Intent build() {
            Context context = FirebaseApp.getInstance().getApplicationContext();
            return new Intent(context, AuthUISignInActivity.class)
                    .putStringArrayListExtra(AuthUISignInActivity.EXTRA_PROVIDERS, providerIds);
        }
    }

    public static final class IdpConfig {
        private final String providerId;

        private IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        public String getProviderId() {
            return providerId;
        }

        public static final class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig(GoogleAuthProvider.PROVIDER_ID);
            }
        }

        public static final class FacebookBuilder {
            public FacebookBuilder setPermissions(List<String> permissions) {
                return this;
            }

            public IdpConfig build() {
                return new IdpConfig(FacebookAuthProvider.PROVIDER_ID);
            }
        }

        public static final class EmailBuilder {
            public EmailBuilder setRequireName(boolean requireName) {
                return this;
            }

            public EmailBuilder setAllowNewAccounts(boolean allowNewAccounts) {
                return this;
            }

            public IdpConfig build() {
                return new IdpConfig(EmailAuthProvider.PROVIDER_ID);
            }
        }
    }
}
