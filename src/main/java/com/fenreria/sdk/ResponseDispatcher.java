package com.fenreria.sdk;

import com.fenreria.sdk.core.net.base.ErrorCode;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;

/**
 * Turns one HTTP outcome into one LoadCallback call. Errors carry the codes of ErrorCode, or the
 * server's own code (above 0) with its msg; the third argument is the raw body.
 */
public class ResponseDispatcher<T> {

    private final JsonConverter<T> converter;
    private final LoadCallback<T> callback;

    public ResponseDispatcher(JsonConverter<T> converter, LoadCallback<T> callback) {
        this.converter = converter;
        this.callback = callback;
    }

    /**
     * A 200 body: a reply whose "code" is above 0 is the server's error; anything that does not
     * convert (bad JSON, no data) is JSON_PARSE_ERROR.
     */
    public void dispatch(String body) {
        T data;
        try {
            JsonElement json = JsonParser.parseString(body);
            if (json.isJsonObject()) {
                JsonObject object = json.getAsJsonObject();
                JsonElement code = object.get("code");
                if (code != null && code.isJsonPrimitive() && code.getAsInt() > 0) {
                    JsonElement msg = object.get("msg");
                    callback.onError(code.getAsInt(), msg != null && !msg.isJsonNull() ? msg.getAsString() : null, body);
                    return;
                }
            }
            data = converter.convert(json);
        } catch (Exception e) {
            callback.onError(ErrorCode.JSON_PARSE_ERROR, e.getMessage(), body);
            return;
        }
        callback.onSuccess(data);
    }

    /**
     * A status other than 200, or a transport error when response is null.
     */
    public void dispatch(HttpClient.HttpResponse<String> response, Throwable error) {
        if (response != null) {
            callback.onError(ErrorCode.SERVER_ERROR, "HTTP " + response.statusCode, response.body);
        } else if (error instanceof SocketTimeoutException) {
            callback.onError(ErrorCode.CONNECT_TIMEOUT, error.getMessage(), null);
        } else if (error instanceof InterruptedIOException
                || (error != null && "Cancelled by user.".equals(error.getMessage()))) {
            callback.onError(ErrorCode.REQUEST_CANCELED, error.getMessage(), null);
        } else {
            callback.onError(ErrorCode.REQUEST_ERROR, error != null ? error.getMessage() : null, null);
        }
    }
}
