package com.fenreria.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.fenreria.sdk.core.FenreRiaSdk;
import com.fenreria.sdk.core.SdkConfig;
import com.fenreria.sdk.core.SdkConfiguration;

/**
 * The host app: initialises the SDK with the app key and secret it is given, then prints each
 * listener callback on its own line.
 */
public class ExampleActivity extends Activity {
    public static final String EXTRA_APP_KEY = "app_key";
    public static final String EXTRA_APP_SECRET = "app_secret";

    boolean finishedRun;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
        SdkConfiguration configuration = new SdkConfiguration(
                getIntent().getStringExtra(EXTRA_APP_KEY), getIntent().getStringExtra(EXTRA_APP_SECRET));
        FenreRiaSdk.initialize(getApplication(), configuration, () -> {
            SdkConfig config = SdkConfig.getInstance();
            print("onInitializationFinished: initialized=" + FenreRiaSdk.isInitialized()
                    + " version=" + FenreRiaSdk.getVersion() + " trackingId=" + config.trackingId
                    + " publisherInfo=" + config.publisherInfo);
            finishedRun = true;
        });
    }

    static void print(String line) {
        System.out.println("[example] " + line);
    }
}
