package com.fenreria.sdk.core;

/**
 * The host app's settings for initialize: the app key and secret the SDK signs its requests with.
 */
public class SdkConfiguration {

    private final String appKey;
    private final String appSecret;

    public SdkConfiguration(String appKey, String appSecret) {
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }
}
