/*
 * Stand-in for FirebaseUI's sign-in screen (a sign-in service that is not served here): one button
 * per offered provider, tagged with its provider id. Pressing one signs a local user into the
 * FirebaseAuth stand-in with that provider and finishes RESULT_OK with the IdpResponse; back
 * finishes RESULT_CANCELED.
 */
package authui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;

public class AuthUISignInActivity extends Activity {
    static final String EXTRA_PROVIDERS = "authui.providers";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        ArrayList<String> providerIds = getIntent().getStringArrayListExtra(EXTRA_PROVIDERS);
        if (providerIds != null) {
            for (String providerId : providerIds) {
                Button button = new Button(this);
                button.setText("Sign in with " + providerId);
                button.setTag(providerId);
                button.setOnClickListener(v -> {
                    FirebaseAuth.getInstance().signInLocally(providerId);
                    setResult(RESULT_OK, new IdpResponse(providerId).toIntent());
                    finish();
                });
                layout.addView(button);
            }
        }
        setContentView(layout);
    }
}
