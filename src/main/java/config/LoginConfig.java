/*
 * The login module's settings, read from the asset sf_login_config.properties that ships with the
 * app: LoginEnabled is the main switch, and GoogleEnabled, FacebookEnabled and EmailEnabled turn
 * each sign-in provider on. A missing file or key reads as false.
 */
package config;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class LoginConfig {
    public static final String ASSET_NAME = "sf_login_config.properties";

    public final boolean enabled;
    public final boolean googleEnabled;
    public final boolean facebookEnabled;
    public final boolean emailEnabled;

    private LoginConfig(Properties properties) {
        enabled = Boolean.parseBoolean(properties.getProperty("LoginEnabled"));
        googleEnabled = Boolean.parseBoolean(properties.getProperty("GoogleEnabled"));
        facebookEnabled = Boolean.parseBoolean(properties.getProperty("FacebookEnabled"));
        emailEnabled = Boolean.parseBoolean(properties.getProperty("EmailEnabled"));
    }

    public static LoginConfig load(Context context) {
        Properties properties = new Properties();
        try (InputStream inputStream = context.getAssets().open(ASSET_NAME)) {
            properties.load(inputStream);
        } catch (IOException e) {
            Log.w("SFLoginSDK", "login config " + ASSET_NAME + " could not be read", e);
        }
        return new LoginConfig(properties);
    }
}
