/*
 * Lazily created singleton that finds the package handling Custom Tabs, binds to its service
 * through a CustomTabsConnection that reports back to this object, and warms the browser up once
 * connected. prepareUrl hints a URL to the browser through a session when the client is connected
 * and warmed up, and otherwise retries the binding. launchUrl opens a URL in a Custom Tab, using
 * the session when a client exists and no session otherwise. The session is created from the
 * client on first use and is also handed to SessionHolder.
 */
package com.fenreria.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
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

import java.util.List;

public class CustomTabsHelper implements CustomTabsConnectionCallback {
    private static final String TAG = "CustomTabsHelper";
    private static CustomTabsHelper instance;
    private String packageName;
    private boolean serviceWarmedUp;
    private CustomTabsClient client;
    private CustomTabsServiceConnection connection;
    private CustomTabsSession session;
    private Uri url;
    List<Bundle> mayLaunchExtras = null;

    private CustomTabsHelper(Context context) {
        updatePackageName(context);
    }

    public static void init(Context context) {
        if (instance != null) return;
        instance = new CustomTabsHelper(context);
    }

    public static CustomTabsHelper getInstance(Context context) {
        if (instance == null) {
            init(context);
        }
        return instance;
    }

    private void updatePackageName(Context context) {
        // A null package name means no Custom Tabs provider was found, and bindCustomTabsService
        // then does nothing.
        this.packageName = CustomTabsClient.getPackageName(context, null);

        bindCustomTabsService(context);
    }

    private void bindCustomTabsService(Context context) {
        if (this.client != null) {
            return;
        }
        if (TextUtils.isEmpty(packageName)) {
            return;
        }

        connection = new CustomTabsConnection(this);
        boolean connected = CustomTabsClient.bindCustomTabsService(context.getApplicationContext(), packageName, connection);
        // After a failed bind the client stays null, so a later prepareUrl tries again.
        if (!connected) {
            connection = null;
        }
    }

    private void mayLaunchUrl() {
        CustomTabsSession session = getOrCreateSession();
        if (client == null || session == null) return;

        session.mayLaunchUrl(url, null, mayLaunchExtras);
    }

    /**
     * A session is kept until the client is lost; with no client the cached session is dropped and
     * null is returned.
     */
    private CustomTabsSession getOrCreateSession() {
        if (client == null) {
            session = null;
        } else if (session == null) {
            session = client.newSession(new NavigationCallback());
            SessionHolder.setSession(session);
        }
        return session;
    }

    public void prepareUrl(Context context, String urlText) {
        if (TextUtils.isEmpty(urlText)) {
            return;
        }
        // Without a warmed-up client the URL is not stored; this call only retries the binding,
        // and the URL must be passed again after connecting.
        if (client!= null && serviceWarmedUp) {
            this.url = Uri.parse(urlText.trim());
            mayLaunchUrl();
        } else {
            updatePackageName(context);
        }
    }

    public void launchUrl(Context context, String urlText) {
        try {
            CustomTabsSession session = getOrCreateSession();
            // The builder accepts a null session when no client is connected, so a tab still opens
            // without the prefetch.
            CustomTabsIntent intent = new CustomTabsIntent.Builder(session).build();
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            if (!(context instanceof Activity)) {
                intent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            intent.launchUrl(context, Uri.parse(urlText.trim()));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "Sorry, we couldn't find any browser app", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onCustomTabsServiceConnected(CustomTabsClient client) {
        this.client = client;
        if (client != null) {
            this.serviceWarmedUp = client.warmup(0L);
        }
    }

    @Override
    public void onCustomTabsServiceDisconnected() {
        this.client = null;
    }

    private static class NavigationCallback extends CustomTabsCallback {
        public void onNavigationEvent(int navigationEvent, Bundle extras) {
            Log.w(TAG, "onNavigationEvent: Code = " + navigationEvent);
        }
    }
}
