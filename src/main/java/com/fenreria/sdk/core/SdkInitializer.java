/*
 * Drives SDK start-up. It gathers device info and the advertising id on an I/O thread, points the
 * stats uploader at the loaded config, and sends the first config request once device info is
 * ready. start must be called first. It launches initDeviceInfo asynchronously and returns; only
 * when that work finishes on the main thread does initialized become true and the first request go
 * out. After that, foreground and background events restart or cancel retries through the shared
 * SdkConfigLoader, and onConfigLoaded logs the unit setup and notifies the listener.
 */
package com.fenreria.sdk.core;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.fenreria.sdk.AnalyticsEvent;
import com.fenreria.sdk.CustomTabsHelper;
import com.fenreria.sdk.InitConfig;
import com.fenreria.sdk.NetworkUtils;
import com.fenreria.sdk.PrefsUtils;
import com.fenreria.sdk.Signer;
import com.fenreria.sdk.StatsManager;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as the loader's callback, so the loader built in the constructor reports its success back
 * here.
 */
class SdkInitializer implements SdkConfigLoader.Callback {

    private final SdkConfigLoader sdkManager;
    private final Application application;
    /**
     * Set on the main thread once device info is ready; foreground events and refresh are ignored
     * until then.
     */
    private boolean initialized = false;
    private final SdkInitializationListener initializationListener;

    SdkInitializer(Application application, SdkConfiguration config, SdkInitializationListener listener) {
        this.application = application;
        this.initializationListener = listener;
        sdkManager = new SdkConfigLoader(application, config, this);
    }

    private void setupRequestConfig() {
        // The stats callbacks read sdkManager each time they are called, so every upload reflects
        // whichever config is loaded at that moment.
        StatsManager.init(application, new StatsManager.StatsConfig() {
            @Override
            public String getAppId() {
                return FenreRiaSdk.getInstance().getAppProcessName();
            }

            @Override
            public String getUploadUrl(String body) {
                // Returns null, meaning no upload URL, until a config with a report section is
                // loaded and its scheme, host, path and secret are all non-empty.
                InitConfig config = sdkManager.getConfig();
                if (config == null || config.getReportConfig() == null) {
                    return null;
                }

                String scheme = config.getReportConfig().getScheme();
                String host = config.getReportConfig().getHost();
                String path = config.getReportConfig().getPath();
                String secret = config.getReportConfig().getSecret();
                // A custom host from the settings resolver replaces the configured host, but it
                // must still pass the emptiness check below.
                String customHost = SettingsProvider.getInstance().getResolver().getCustomHost();
                if (customHost != null) {
                    host = customHost;
                }
                if (TextUtils.isEmpty(scheme)
                        || TextUtils.isEmpty(host)
                        || TextUtils.isEmpty(path)
                        || TextUtils.isEmpty(secret)) {
                    return null;
                }

                String fullUrl = null;
                try {
                    // A scheme URL does not accept makes the constructor throw; the exception is
                    // swallowed and fullUrl stays null.
                    fullUrl = new URL(scheme, host, path).toString();
                } catch (Exception ignored) {
                }

                // final url
                if (fullUrl == null) {
                    return null;
                }

                // The signature covers the exact body being uploaded. Example: a body of {} with
                // secret s gets ?sign= followed by Signer.sign("{}s") appended to the built URL. A
                // null body adds no sign parameter.
                if (body != null) {
                    String sign = sign(body, secret);
                    fullUrl = fullUrl + "?sign=" + sign;
                }
                return fullUrl;
            }

            @Override
            public Map<String, String> getUploadHeaders(String body) {
                return null;
            }

            @Override
            public boolean saveEvent(AnalyticsEvent event) {
                // Accepts every event for saving.
                return true;
            }

            @Override
            public Map<String, Object> getCommonParams() {
                // Sent with every upload: the report key and publisher name once a config is
                // loaded, a fresh NetworkUtils.randomString(6) value under noce, the current time
                // in milliseconds, and the stored uid.
                Map<String, Object> map = new HashMap<>();
                InitConfig config = sdkManager.getConfig();
                if (config != null) {
                    if (config.getReportConfig() != null) {
                        map.put("key", config.getReportConfig().getKey());
                    }
                    map.put("publisherName", config.getPublisherName());
                }
                map.put("noce", NetworkUtils.randomString(6));
                map.put("requestMs", System.currentTimeMillis());

                String uid = UidStore.getUid(application);
                map.put("uid", uid);
                return map;
            }

        });
    }

    private void initDeviceInfo() {
        SdkConfig.getInstance().sdkVersion = "0.22.2";
        // 构造UA
        String userAgent = "android_" + Build.VERSION.RELEASE;
        SdkConfig.getInstance().userAgent = userAgent;

        Context context = application.getApplicationContext();
        // 通过Observable 方式获取广告ID，在Non-UI线程中调用,
        Observable.create(emitter -> {
            // default ID
            SdkConfig.getInstance().advertisingId = PrefsUtils.getString(context, "advertiser_id", null);

            // set uid
            String uid = UidStore.getUid(context);
            // A device with no uid takes its installation id as the uid; an existing uid is kept.
            if (TextUtils.isEmpty(uid)) {
                String iid = InstallationId.getInstallationId(context);
                if (iid != null) {
                    UidStore.setUid(context, iid);
                }
            }

            // get google ID
            AdvertisingIdClient.Info adInfo = null;
            try {
                // This lookup must not run on the main thread, which is why the whole body runs on
                // Schedulers.io; any exception leaves adInfo null.
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A failed lookup keeps the id stored last time.
            String advertisingId = PrefsUtils.getString(context, "advertiser_id", "");
            if (adInfo != null) {
                advertisingId = adInfo.getId();
            }

            // Update google ID
            SdkConfig.getInstance().advertisingId = advertisingId;

            // Update local storage
            PrefsUtils.putString(context, "advertiser_id", advertisingId);

            // Logged after the id is updated, so the log shows the id this run will use.
            logBuildInfo(context);

            emitter.onNext(true);
            emitter.onComplete();

        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(obj -> {
                    // Runs on the main thread after the id is settled, so the first config request
                    // carries it.
                    CustomTabsHelper.init(application);
                    initialized = true;
                    sdkManager.requestConfig();
                });
    }

    /**
     * Writes one multi-line info log with SDK build details and device details, including the
     * current advertising id.
     */
    private static void logBuildInfo(Context context) {
        StringBuilder builder = new StringBuilder();
        builder.append("[FenreRia SDK]");
        builder.append("\n").append("======Build Info======");
        builder.append("\n").append("Version: ").append("0.22.2");
        builder.append("\n").append("Time: ").append("2023-03-30 11:16:00");
        builder.append("\n").append("Commit: ").append("3e28440");
        builder.append("\n").append("======Device Info======");
        builder.append("\n").append("OS: ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")");
        builder.append("\n").append("Manufacturer: ").append(Build.MANUFACTURER);
        builder.append("\n").append("Model: ").append(Build.MODEL);
        builder.append("\n").append("GAID: ").append(SdkConfig.getInstance().advertisingId);
        Log.i("FenreRia", builder.toString());
    }

    /**
     * Logs the uid and, when a banner config exists, one line per non-null unit list formatted
     * with Arrays.toString; lists that are null are left out.
     */
    private static void logInitSuccess(Context context) {
        StringBuilder builder = new StringBuilder();
        builder.append("[FenreRia SDK]");
        builder.append("\n").append("========== INITIALIZATION SUCCESS ==========");

        builder.append("\n").append("======User Info======");
        builder.append("\n").append("UserId: ").append(UidStore.getUid(context));
        builder.append("\n").append("======Unit Info======");
        if (SdkConfig.getInstance().bannerConfig != null) {
            if (SdkConfig.getInstance().bannerConfig.getInteractives() != null) {
                builder.append("\n").append("Interactives: ").append(Arrays.toString(SdkConfig.getInstance().bannerConfig.getInteractives()));
            }
            if (SdkConfig.getInstance().bannerConfig.getPopupBanners() != null) {
                builder.append("\n").append("PopupBanners: ").append(Arrays.toString(SdkConfig.getInstance().bannerConfig.getPopupBanners()));
            }
            if (SdkConfig.getInstance().bannerConfig.getLandingPages() != null) {
                builder.append("\n").append("LandingPages: ").append(Arrays.toString(SdkConfig.getInstance().bannerConfig.getLandingPages()));
            }
            if (SdkConfig.getInstance().bannerConfig.getRewards() != null) {
                builder.append("\n").append("Rewards: ").append(Arrays.toString(SdkConfig.getInstance().bannerConfig.getRewards()));
            }
            if (SdkConfig.getInstance().bannerConfig.getInterstitials() != null) {
                builder.append("\n").append("Interstitials: ").append(Arrays.toString(SdkConfig.getInstance().bannerConfig.getInterstitials()));
            }
            if (SdkConfig.getInstance().bannerConfig.getNatives() != null) {
                builder.append("\n").append("Natives: ").append(Arrays.toString(SdkConfig.getInstance().bannerConfig.getNatives()));
            }
            if (SdkConfig.getInstance().bannerConfig.getBanners() != null) {
                builder.append("\n").append("Banners: ").append(Arrays.toString(SdkConfig.getInstance().bannerConfig.getBanners()));
            }
            if (SdkConfig.getInstance().bannerConfig.getMrecs() != null) {
                builder.append("\n").append("MRECs: ").append(Arrays.toString(SdkConfig.getInstance().bannerConfig.getMrecs()));
            }
            if (SdkConfig.getInstance().bannerConfig.getSplashs() != null) {
                builder.append("\n").append("Splashs: ").append(Arrays.toString(SdkConfig.getInstance().bannerConfig.getSplashs()));
            }
        }
        Log.i("FenreRia", builder.toString());
    }


    /**
     * initDeviceInfo only starts background work and returns, so the stats setup and the lifecycle
     * listener are installed while the id lookup is still running.
     */
    void start(AppLifecycle lifecycle) {
        initDeviceInfo();
        setupRequestConfig();

        lifecycle.addListener(new AppLifecycleListener() {
            @Override
            public void onForeground() {
                // Before device info is ready the first request has not gone out, so a foreground
                // event must not start one.
                if (!initialized) {
                    return;
                }
                // Not yet init
                if (!sdkManager.isConfigLoaded()) {
                    // Going to the background resets retryCount through cancelRetry, so this
                    // normally requests at once; requestConfig returns early if a request is
                    // already in flight.
                    sdkManager.scheduleRetry();
                }
            }

            @Override
            public void onBackground() {
                // Stops and resets the backoff while the app is in the background; a request
                // already in flight still completes.
                sdkManager.cancelRetry();
            }
        });
    }

    @Override
    public void onConfigLoaded() {
        // Called by the loader only after SdkConfig has been filled from the new config.
        logInitSuccess(application);
        initializationListener.onInitializationFinished();
    }

    /**
     * Hands a reload to scheduleInit, which skips it while a config, a request or a timer exists;
     * it is ignored until start's background step has finished.
     */
    void refresh() {
        if (!initialized) {
            return;
        }
        sdkManager.scheduleInit();
    }

    /**
     * Signs the body and the secret joined with no separator.
     */
    private static String sign(String json, String secret) {
        return Signer.sign(json + secret);
    }
}
