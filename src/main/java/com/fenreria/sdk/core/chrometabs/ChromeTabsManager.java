/*
 * Binds to a browser's Custom Tabs service, warms it up, and uses the client to prefetch URLs and
 * open them in a Custom Tab. One static instance is made by the first initialize or getInstance
 * call. Its constructor calls bindService, which picks a browser package and binds through a
 * ChromeServiceConnection that calls back into onServiceConnected and onServiceDisconnected. The
 * mayLaunch methods store a main uri and extra-URL bundles, then prefetchUrls hands them to the
 * session from getSession. Until a client is connected and warmup has succeeded, those methods
 * drop their URLs and only ask to bind again.
 */
package com.fenreria.sdk.core.chrometabs;

import internal.sdk.core.impl.chrometabs.ChromeServiceConnection;
import internal.sdk.core.impl.chrometabs.ServiceCallback;
import internal.sdk.core.impl.chrometabs.SignatureUtil;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ChromeTabsManager implements ServiceCallback {

    /**
     * Set once by initialize. Nothing here resets it, and initialize and getInstance take no lock.
     */
    public static ChromeTabsManager instance;

    public CustomTabsClient customTabsClient;
    public CustomTabsSession session;
    /**
     * True only if warmup(0L) returned true on connect. A disconnect does not reset it, but it
     * nulls customTabsClient, so the readiness checks still fail.
     */
    public boolean warmedUp;
    public Uri uri;
    /**
     * Bundles of extra likely URLs. The same list is cleared and refilled by each call that sets
     * them, and otherwise kept.
     */
    public List<Bundle> otherUrls = null;
    public CustomTabsServiceConnection serviceConnection;
    /**
     * Package chosen by the last bindService call. It is null when no installed browser offers
     * Custom Tabs.
     */
    public String packageName;

    public ChromeTabsManager(Context context) {
        bindService(context);
    }

    /**
     * ChromeTabsManager 可多次调用初始化，但最终只会初始化一个对象
     *
     * @param application Application
     */
    public static void initialize(Context application) {
        if (instance != null) {
            return;
        }

        instance = new ChromeTabsManager(application);
    }

    /**
     * The context is used only when no instance exists yet; after that it is ignored.
     */
    public static ChromeTabsManager getInstance(Context context) {

        if (instance == null) {
            initialize(context);
        }

        return instance;
    }

    /**
     * The first URL becomes the main uri and the rest become extra-URL bundles; ["a","b","c"]
     * gives uri a plus bundles for b and c. With a single URL, otherUrls is left as an earlier
     * call set it and is sent again.
     */
    public void feesMayLaunchUrl(Context context, List<String> urlList) {
        if (urlList == null || urlList.size() == 0) {
            return;
        }

        // When the service is not ready, the URLs are dropped and only a bind is requested, so the
        // caller must call again once connected.
        if ((customTabsClient == null || !warmedUp)) {
            bindService(context);
            return;
        }

        uri = Uri.parse(urlList.get(0).trim());

        if (urlList.size() > 1) {

            if (otherUrls == null) {
                otherUrls = new ArrayList<>();
            } else {
                otherUrls.clear();
            }

            for (int i = 1; i < urlList.size(); i++) {
                Bundle bundle = new Bundle();
                // This key is the Custom Tabs library's key for a URL inside the other-likely-URLs
                // bundles.
                bundle.putParcelable(
                        "android.support.customtabs.otherurls.URL",
                        Uri.parse(urlList.get(i).trim()));
                otherUrls.add(bundle);
            }
        }

        prefetchUrls();
    }

    /**
     * Replaces only the main uri and keeps any extra URLs from earlier calls.
     */
    public void mayLaunchMainUrl(Context context, String mainUrl) {
        if (TextUtils.isEmpty(mainUrl)) {
            return;
        }

        if ((customTabsClient == null || !warmedUp)) {
            bindService(context);
            return;
        }

        uri = Uri.parse(mainUrl.trim());

        prefetchUrls();
    }

    /**
     * Every URL goes into the extra bundles, and the main uri stays whatever an earlier call set,
     * possibly null.
     */
    public void mayLaunchMinorUrl(Context context, List<String> urlList) {
        if (urlList == null || urlList.size() == 0) {
            return;
        }

        if ((customTabsClient == null || !warmedUp)) {
            bindService(context);
            return;
        }

        if (otherUrls == null) {
            otherUrls = new ArrayList<>();
        } else {
            otherUrls.clear();
        }
        for (String urlStr : urlList) {
            Bundle bundle = new Bundle();
            bundle.putParcelable(
                    "android.support.customtabs.otherurls.URL",
                    Uri.parse(urlStr.trim()));
            otherUrls.add(bundle);
        }
        prefetchUrls();
    }

    /**
     * Works even when getSession returns null, because the builder is given the session as is.
     * Only ActivityNotFoundException is caught and shown as a toast; other exceptions, such as
     * from a null urlStr, propagate.
     */
    public void launchUrl(Context context, String urlStr) {
        try {
            CustomTabsSession session = getSession();
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder(session)
                    .build();
            customTabsIntent.launchUrl(context, Uri.parse(urlStr.trim()));

        } catch (ActivityNotFoundException e) {
            Toast.makeText(
                    context,
                    "Sorry, we couldn't find any browser app",
                    Toast.LENGTH_SHORT)
                    .show();
        }
    }

    @Override
    public void onServiceConnected(CustomTabsClient client) {
        // The warmup result gates prefetching, because the mayLaunch methods check warmedUp.
        customTabsClient = client;
        if (customTabsClient != null) {
            warmedUp = customTabsClient.warmup(0L);
        }
    }

    @Override
    public void onServiceDisconnected() {
        // The session is not cleared here; getSession drops it on its next call because the client
        // is now null.
        customTabsClient = null;
    }


    // ------------ internal method
    public final void bindService(Context context) {
        String cachedPackageName = SignatureUtil.packageNameToUse;
        if (cachedPackageName == null) {
            // Pick the browser package that supports Custom Tabs, preferring the default handler
            PackageManager packageManager = context.getPackageManager();
            // A generic http VIEW intent is used only to list browser-like apps and to find the
            // default one.
            Intent activityIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://www.example.com"));
            ResolveInfo defaultViewHandlerInfo = packageManager.resolveActivity(activityIntent, 0);
            String defaultViewHandlerPackageName = null;
            if (defaultViewHandlerInfo != null) {
                defaultViewHandlerPackageName = defaultViewHandlerInfo.activityInfo.packageName;
            }
            List<ResolveInfo> resolvedActivityList = packageManager.queryIntentActivities(activityIntent, 0);
            List<String> packagesSupportingCustomTabs = new ArrayList<>();
            // Keeps only packages that also expose the Custom Tabs service action.
            for (ResolveInfo resolveInfo : resolvedActivityList) {
                Intent serviceIntent = new Intent();
                serviceIntent.setAction("android.support.customtabs.action.CustomTabsService");
                serviceIntent.setPackage(resolveInfo.activityInfo.packageName);
                if (packageManager.resolveService(serviceIntent, 0) != null) {
                    packagesSupportingCustomTabs.add(resolveInfo.activityInfo.packageName);
                }
            }

            // Preference order: the only supporting package; else the default handler if it
            // supports Custom Tabs and no specialized handler exists; else Chrome stable, beta,
            // dev, then the older Chrome package. If none match, the name stays null.
            if (packagesSupportingCustomTabs.isEmpty()) {
                SignatureUtil.packageNameToUse = null;
            } else if (packagesSupportingCustomTabs.size() == 1) {
                SignatureUtil.packageNameToUse = packagesSupportingCustomTabs.get(0);
            } else {
                boolean useDefaultHandler = false;
                if (!TextUtils.isEmpty(defaultViewHandlerPackageName)) {
                    // An app that handles specific URLs (with authority and path) takes precedence
                    boolean hasSpecializedHandler = false;
                    try {
                        List<ResolveInfo> handlers = context.getPackageManager()
                                .queryIntentActivities(activityIntent, PackageManager.GET_RESOLVED_FILTER);
                        if (handlers != null && handlers.size() != 0) {
                            for (ResolveInfo resolveInfo : handlers) {
                                IntentFilter filter = resolveInfo.filter;
                                if (filter == null) {
                                    continue;
                                }
                                // A filter counts as specialized only if it lists both a data
                                // authority and a data path.
                                if (filter.countDataAuthorities() == 0 || filter.countDataPaths() == 0) {
                                    continue;
                                }
                                if (resolveInfo.activityInfo == null) {
                                    continue;
                                }
                                hasSpecializedHandler = true;
                                break;
                            }
                        }
                    } catch (RuntimeException e) {
                        // A runtime failure here leaves hasSpecializedHandler false, so the
                        // default handler may still be chosen.
                        Log.e("CustomTabsHelper", "Runtime exception while getting specialized handlers");
                    }
                    useDefaultHandler = !hasSpecializedHandler
                            && packagesSupportingCustomTabs.contains(defaultViewHandlerPackageName);
                }

                if (useDefaultHandler) {
                    SignatureUtil.packageNameToUse = defaultViewHandlerPackageName;
                } else if (packagesSupportingCustomTabs.contains("com.android.chrome")) {
                    SignatureUtil.packageNameToUse = "com.android.chrome";
                } else if (packagesSupportingCustomTabs.contains("com.chrome.beta")) {
                    SignatureUtil.packageNameToUse = "com.chrome.beta";
                } else if (packagesSupportingCustomTabs.contains("com.chrome.dev")) {
                    SignatureUtil.packageNameToUse = "com.chrome.dev";
                } else if (packagesSupportingCustomTabs.contains("com.google.android.apps.chrome")) {
                    SignatureUtil.packageNameToUse = "com.google.android.apps.chrome";
                }
            }
            cachedPackageName = SignatureUtil.packageNameToUse;
        }
        packageName = cachedPackageName;

        String message = "chrome tabs services mPackageNameToBind=" + packageName;

        // Binds only when there is no client and a package was found.
        if (customTabsClient == null && !TextUtils.isEmpty(packageName)) {

            serviceConnection = new ChromeServiceConnection(this);

            // The application context is bound so the binding is not tied to an Activity's
            // lifetime. If binding fails, the connection is dropped and the client stays null.
            if (!CustomTabsClient.bindCustomTabsService(
                    context.getApplicationContext(),
                    packageName,
                    serviceConnection)) {
                serviceConnection = null;
            }
        }
    }

    /**
     * uri may still be null when only mayLaunchMinorUrl has run; it is passed on as is.
     */
    public final void prefetchUrls() {
        CustomTabsSession session = getSession();
        if (customTabsClient != null && session != null) {
            session.mayLaunchUrl(uri, null, otherUrls);
        }
    }

    /**
     * Creates the session lazily and reuses it. It is reset to null whenever the client is gone,
     * so a reconnected client gets a fresh session.
     */
    public final CustomTabsSession getSession() {
        if (customTabsClient == null) {
            session = null;
        } else if (session == null) {
            session = customTabsClient.newSession(new NavigationCallback());
            new WeakReference<>(session);
        }
        return session;
    }

    /**
     * Only logs navigation event codes at warning level.
     */
    public static class NavigationCallback extends CustomTabsCallback {
        @Override
        public void onNavigationEvent(int navigationEvent, Bundle extras) {
            Log.w("ChromeTabsManager", "onNavigationEvent: Code = " + navigationEvent);
        }
    }
}
