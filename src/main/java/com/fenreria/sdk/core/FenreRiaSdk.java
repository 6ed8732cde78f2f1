/*
 * Process-wide entry point that starts SDK initialization once, tracks when it finishes and
 * notifies waiting listeners. initialize stores the application and configuration, registers an
 * activity lifecycle observer whose background callback calls StatsManager's flushCache and
 * uploadPendingLogs, and starts an SdkInitializer. The initializer's finish callback marks the SDK
 * initialized, writes any held user id, calls OfflineManager's freeCache and posts listener
 * notification to the main thread. A custom user id can be set at any time: before the finish it
 * is held and written by doInitialize and the finish callback, and after the finish it is written
 * directly.
 */
package com.fenreria.sdk.core;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.fenreria.sdk.OfflineManager;
import com.fenreria.sdk.StatsManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FenreRiaSdk {

    private static final SdkConfig settings = SdkConfig.getInstance();
    private static final SettingsProvider hostManager = SettingsProvider.getInstance();

    /**
     * Listeners added after initialize but before the finish; notifyInitializationListeners drains
     * them.
     */
    private final List<SdkInitializationListener> pendingListeners = new LinkedList<>();
    private Application application;
    private SdkConfiguration configuration;
    private SdkInitializationListener initListener;
    private AppLifecycle lifecycleObserver;
    private SdkInitializer initializer;
    private boolean initialized;
    private String processName;
    /**
     * User id passed to setCustomUserId before init finished; cleared once the finish callback
     * writes it.
     */
    private String pendingUserId;
    /**
     * Set when an id was given before the finish and never cleared; it only suppresses the
     * missing-id warning.
     */
    private boolean userIdPending;

    private final AppLifecycleListener lifecycleListener = new AppLifecycleListener() {
        @Override
        public void onForeground() {

        }

        @Override
        public void onBackground() {
            StatsManager.flushCache();
            StatsManager.uploadPendingLogs();
        }
    };

    /**
     * Initializes the FenreRia SDK with the given parameters.
     *
     * @param application   The host application instance
     * @param configuration The sdk configuration
     * @param listener      The listener to be notified about SDK initialization finish.
     */
    public static void initialize(Application application, SdkConfiguration configuration,
                                  SdkInitializationListener listener) {
        // The class lock orders concurrent calls: the first sees a null application and starts
        // init, and later ones log and queue their listener.
        synchronized (FenreRiaSdk.class) {
            if (FenreRiaSdk.getInstance().application == null) {
                FenreRiaSdk.getInstance().doInitialize(application, configuration, listener);
            } else {
                AdLog.logError("FenreRia", "don't repeat initialize!");
                FenreRiaSdk.getInstance().addInitializationListener(listener);
            }
        }
    }

    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialization
     * guarantees a single instance.
     */
    private static class SingletonHolder {
        private static final FenreRiaSdk INSTANCE = new FenreRiaSdk();
    }

    public static FenreRiaSdk getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public static boolean isInitialized() {
        return FenreRiaSdk.getInstance().isSdkInitialized();
    }

    private FenreRiaSdk() {

    }

    private void doInitialize(Application application, SdkConfiguration configuration, SdkInitializationListener listener) {
        this.application = application;
        this.configuration = configuration;
        this.initListener = listener;

        // A user id set before initialize is stored now that a context exists, and kept pending so
        // the finish callback stores it again over the uid of the init reply.
        if (!TextUtils.isEmpty(pendingUserId)) {
            UidStore.setUid(application, pendingUserId);
        }

        lifecycleObserver = new AppLifecycle(application);
        application.registerActivityLifecycleCallbacks(lifecycleObserver);
        lifecycleObserver.addListener(lifecycleListener);

        initializer = new SdkInitializer(application, configuration, new SdkInitializationListener() {
            @Override
            public void onInitializationFinished() {
                // Set before the posted notification runs, so listeners added in between are
                // called at once by addInitializationListener.
                initialized = true;
                // Logs when publisher info reads "1" and no user id was supplied before this
                // point.
                if (settings.publisherInfo != null
                    && "1".equals(settings.publisherInfo.toString())
                    && !userIdPending) {
                    AdLog.logError("FenreRia", "Please setCustomUserId.");
                }
                // Covers an id set before initialize or before the finish of initialization.
                if (!TextUtils.isEmpty(pendingUserId)) {
                    UidStore.setUid(application, pendingUserId);
                    pendingUserId = null;
                }

                OfflineManager.getInstance(application.getApplicationContext()).freeCache();
                // Posted so that listener callbacks run on the main thread, whatever thread the
                // initializer finishes on.
                new Handler(Looper.getMainLooper()).post(() -> notifyInitializationListeners());
            }
        });
        initializer.start(lifecycleObserver);
    }

    public static void setCustomUserId(String userId) {
        if (userId == null) {
            AdLog.logError("FenreRia", "setCustomUserId can't be empty.");
            return;
        }
        // Input is trimmed: "  abc " is stored as "abc"; null or all-blank input is logged and
        // ignored.
        String uid = userId.trim();
        if (TextUtils.isEmpty(uid)) {
            AdLog.logError("FenreRia", "setCustomUserId can't be empty.");
            return;
        }
        // Before init finishes, the id is held and applied by doInitialize and the finish callback.
        if (isInitialized()) {
            UidStore.setUid(getInstance().getContext(), uid);
        } else {
            getInstance().pendingUserId = uid;
            getInstance().userIdPending = true;
        }
    }

    public static void setCustomCountry(String countryCode) {
        settings.country = countryCode;
    }

    public static void setCustomHosts(Map<String, String> hosts) {
        // Host overrides are refused when publisher info reads "0"; a null publisher info lets
        // them through.
        if (settings.publisherInfo != null && "0".equals(settings.publisherInfo.toString())) {
            AdLog.logError("FenreRia", "setCustomHosts, invalid publisher.");
            return;
        }
        hostManager.getResolver().setHostMap(hosts);
    }

    /**
     * Get version name of this SDK.
     *
     * @return version name
     */
    public static String getVersion() {
        return "0.22.2";
    }

    private boolean isSdkInitialized() {
        return initialized;
    }

    /**
     * The primary listener fires once and is cleared. Pending listeners are copied to an array
     * first, so removing each one after its call does not disturb the loop.
     */
    private void notifyInitializationListeners() {
        if (initListener != null) {
            initListener.onInitializationFinished();
            initListener = null;
        }

        SdkInitializationListener[] listeners = pendingListeners.toArray(new SdkInitializationListener[0]);
        for (SdkInitializationListener listener : listeners) {
            listener.onInitializationFinished();
            pendingListeners.remove(listener);
        }
    }

    /**
     * cmdline holds the name followed by NUL bytes, and trim drops them because it strips
     * characters up to U+0020. An empty file makes readLine return null, and the resulting
     * exception, like any read failure, yields null.
     */
    private static String readProcessName() {
        try {
            File file = new File("/proc/" + android.os.Process.myPid() + "/" + "cmdline");
            BufferedReader mBufferedReader = new BufferedReader(new FileReader(file));
            String processName = mBufferedReader.readLine().trim();
            mBufferedReader.close();
            return processName;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Nullable
    public Application getApplication() {
        return application;
    }

    @Nullable
    public Context getContext() {
        if (application != null) {
            return application.getApplicationContext();
        }
        return null;
    }

    @Nullable
    public AppLifecycle getAppLifecycle() {
        return lifecycleObserver;
    }

    public SdkConfiguration getSdkConfiguration() {
        return configuration;
    }

    public String getAppProcessName() {
        // Cached once found; a null from readProcessName leaves the cache empty, so the next call
        // reads again.
        if (processName == null) {
            if (Build.VERSION.SDK_INT >= 28) {
                processName = Application.getProcessName();
            } else {
                processName = readProcessName();
            }
        }
        return processName;
    }

    public void addInitializationListener(SdkInitializationListener listener) {
        // Passing the listener already given to initialize moves it onto this path, so it is not
        // called twice.
        if (listener == initListener) {
            initListener = null;
        }
        // If already initialized, the listener runs now on the caller's thread; otherwise it waits
        // for the main-thread notification.
        if (isInitialized()) {
            listener.onInitializationFinished();
        } else {
            pendingListeners.add(listener);
        }
    }

    public void removeInitializationListener(SdkInitializationListener listener) {
        pendingListeners.remove(listener);
    }

    public void tryInitialize() {
        // Asks the initializer to retry only after initialize has run and before it has finished;
        // otherwise nothing happens.
        if (!initialized && initializer != null) {
            initializer.refresh();
        }
    }
}
