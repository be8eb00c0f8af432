/*
 * Holds app-wide settings read once from a JSON resource packaged beside this class. The one
 * instance is built when the class is initialised, and its constructor parses the file through
 * JSONObjectWrapper, so a missing or mistyped key gives a default instead of an error. Callers use
 * getInstance and the getters. The fields are volatile, so a later setLiteVersion call is seen by
 * every thread.
 */
package com.valvirel.android.kage.util;

import android.util.Log;

import com.valvirel.android.kage.scores.HighScoresContext;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
* Configuration loaded from config/appconfig.json
*/
public class AppConfig {
    private static final String TAG = AppConfig.class.getSimpleName();

    private static final AppConfig INSTANCE = new AppConfig();

    private volatile HighScoresContext highScoresContext;

    private volatile String advertisingConfigUrl = null;

    private volatile boolean liteVersion = false;

    private volatile String analyticsId = null;

    private volatile boolean isTestMode = false;

    private volatile int defaultAdDrawable = -1;

    private AppConfig() {
        loadFromJson();
    }

    private void loadFromJson() {
        // A relative path resolves against this class's package, i.e.
        // com/valvirel/android/kage/util/config/appconfig.json.
        InputStream json = AppConfig.class.getResourceAsStream("config/appconfig.json");
        // Stays null if the resource is missing or if reading or parsing throws, which leaves
        // every field at its initializer.
        JSONObjectWrapper config = null;
        if (json != null) {
            try {
                try {
                    String jsonString = AndroidUtils.readStreamToString(json, "UTF-8");
                    config = new JSONObjectWrapper(new JSONObject(jsonString));
                } catch (Exception e) {
                    Log.e(TAG, "Error reading config/appconfig.json", e);
                }
            } finally {
                // Closed in finally so the stream is released whether or not parsing succeeded.
                try {
                    json.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        if (config != null) {
            advertisingConfigUrl = config.getString("advertisingConfigUrl", null);
            // Defaults to true once a file has parsed, unlike the field's initial false, which
            // holds when nothing loads.
            liteVersion = config.getBoolean("liteVersion", true);
            analyticsId = config.getString("analyticsId", null);
            isTestMode = config.getBoolean("isTestMode", false);
            // An absent key passes null, which getResourceInt turns into -1.
            defaultAdDrawable = AndroidUtils.getResourceInt(config.getString("defaultAdDrawable", null));
            // Checked first so the context stays null when the key is absent.
            if (config.getWrappedObject().has("highScoresContext")) {
                highScoresContext = new HighScoresContext(config.getJSONObjectWrapper("highScoresContext"));
            }
        }
    }

    public static AppConfig getInstance() {
        return INSTANCE;
    }

    public boolean isLiteVersion() { return liteVersion; }

    public String getAdvertisingConfigUrl() {
        return advertisingConfigUrl;
    }

    /**
     * Enabled exactly when a URL was configured.
     */
    public boolean isAdvertisingEnabled() {
        return advertisingConfigUrl != null;
    }

    public int getDefaultAdDrawable() {
        return defaultAdDrawable;
    }

    public boolean isTestMode() {
        return isTestMode;
    }

    public String getAnalyticsId() {
        return analyticsId;
    }

    public HighScoresContext getHighScoresContext() {
        return highScoresContext;
    }

    public void setLiteVersion(boolean liteVersion) {
        this.liteVersion = liteVersion;
    }
}
