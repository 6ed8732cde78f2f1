package com.fenreria.sdk;

import com.google.gson.annotations.SerializedName;

/**
 * The outcome of one init request: success, the error code and message, and the error's raw body.
 */
public class InitResultEvent extends AnalyticsEvent {

    @SerializedName("success")
    private boolean success;

    @SerializedName("code")
    private int code;

    @SerializedName("msg")
    private String msg;

    @SerializedName("data")
    private String data;

    public InitResultEvent(boolean success, int code, String msg, String data) {
        this.success = success;
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    @Override
    public String getModule() {
        return "sdk_init";
    }

    @Override
    public String getEvent() {
        return "init";
    }
}
