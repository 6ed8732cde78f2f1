/*
 * Result of a bridged call, serialized by JsCallback.respond as ret, msg and params. A code of 0
 * with an empty message marks success.
 */
package com.fenreria.sdk.core.webview.jsbridge;

import com.google.gson.JsonObject;

public class JsResponse {
    /**
     * Error responses carry no params, which appear as JSON null in the reply.
     */
    public static JsResponse error(int error, String errorMsg) {
        return new JsResponse(error, errorMsg, null);
    }

    public static JsResponse success(JsonObject params) {
        return new JsResponse(0, "", params);
    }

    private int code;
    private String message;
    private JsonObject params;

    public JsResponse(int code, String message, JsonObject params) {
        this.code = code;
        this.message = message;
        this.params = params;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public JsonObject getParams() {
        return params;
    }
}
