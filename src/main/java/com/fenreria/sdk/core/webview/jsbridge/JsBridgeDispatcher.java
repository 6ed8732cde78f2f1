/*
 * Routes JSON calls from a web page to handler methods found by reflection. At construction, every
 * method on the handler's class chain that carries a named JsMethod annotation is stored by name
 * along with its permission. dispatch parses the message, checks the page URL's access level
 * against that permission, finds the method and invokes it with the request. Whenever a step
 * fails, it answers the page with an error response.
 */
package com.fenreria.sdk.core.webview.jsbridge;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.fenreria.sdk.WebLevelManager;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class JsBridgeDispatcher {
    private final static String TAG = "JsBridgeDispatcher";

    private final JsBridgeHandler host;
    private final JsRequestParser parser;
    private final Map<String, Method> methods = new HashMap<>();
    private final Map<String, Long> permissions = new HashMap<>();

    public JsBridgeDispatcher(JsBridgeHandler host, JsRequestParser parser) {
        this.host = host;
        this.parser = parser;

        registerMethods();
    }

    private void registerMethods() {
        // Walks up the class chain to, but not including, Object, registering each class along the
        // way.
        for (Class<?> handlerClass = host.getClass(); handlerClass != null && handlerClass != Object.class; handlerClass = handlerClass.getSuperclass()) {
            registerClassMethods(handlerClass);
        }
    }

    private void registerClassMethods(Class<?> handlerClass) {
        Method[] methods = handlerClass.getMethods();
        for (Method method : methods) {
            JsMethod jsMethod = method.getAnnotation(JsMethod.class);
            if (jsMethod == null) {
                continue;
            }

            String name = jsMethod.name();
            long permission = jsMethod.permission();
            if (TextUtils.isEmpty(name)) {
                continue;
            }

            // The first registration of a name wins; later methods with the same name are skipped.
            if (this.methods.containsKey(name)) {
                continue;
            }

            // Handlers are often anonymous classes, whose public methods reflection cannot call
            // from this package without this.
            method.setAccessible(true);
            this.methods.put(name, method);
            this.permissions.put(name, permission);
        }
    }

    public boolean dispatch(Activity activity, WebView webView, String url, String json) {
        JsRequest jsRequest;
        try {
            jsRequest = parser.parse(activity, webView, url, json);
        } catch (JsParseException e) {
            e.printStackTrace();
            return false;
        }

        String methodName = jsRequest.getMethodName();

        Long need = permissions.get(methodName);
        // Names that were never registered need 0xFF, so the access check runs before the method
        // is known to be missing.
        long permission = 0xFF;
        if (need != null) {
            permission = need;
        }

        boolean has = WebLevelManager.getInstance().hasVisitPermission(url, permission);
        String.format("%s, handle, permission: %s", url, has);
        // A denied call answers code 20 and returns false without looking up the method.
        if (!has) {
            JsResponse response = JsResponse.error(20, "no permission access method, need: " + permission);
            jsRequest.getResponder().respond(response);
            return false;
        }

        Method method = methods.get(methodName);
        if (method == null) {
            Log.w(TAG, "not found method: " + methodName);
            JsResponse response = JsResponse.error(10, "method not found.");
            jsRequest.getResponder().respond(response);
            return false;
        }

        try {
            method.invoke(host, jsRequest);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            JsResponse response = JsResponse.error(11, e.getMessage());
            jsRequest.getResponder().respond(response);
        }
        return false;
    }
}
