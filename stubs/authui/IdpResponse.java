/*
 * Stand-in for FirebaseUI's IdpResponse (a sign-in service that is not served here): the provider
 * that a finished sign-in used, carried in the sign-in screen's result intent. The stand-in's
 * sign-in never fails, so it carries no error.
 */
package authui;

import android.content.Intent;

public class IdpResponse {
    private static final String EXTRA_PROVIDER_TYPE = "authui.provider_type";

    private final String providerType;

    public IdpResponse(String providerType) {
        this.providerType = providerType;
    }

    public static IdpResponse fromResultIntent(Intent data) {
        if (data == null || !data.hasExtra(EXTRA_PROVIDER_TYPE)) {
            return null;
        }
        return new IdpResponse(data.getStringExtra(EXTRA_PROVIDER_TYPE));
    }

    public Intent toIntent() {
        return new Intent().putExtra(EXTRA_PROVIDER_TYPE, providerType);
    }

    public String getProviderType() {
        return providerType;
    }

    public Exception getError() {
        return null;
    }
}
