/*
 * Process-wide mutable holder for publisher, ad unit, creative and device settings, reached
 * through getInstance. The nested holder class creates the single instance lazily and
 * thread-safely on first access; the public fields have no synchronization.
 */
package com.fenreria.sdk.core;

import com.fenreria.sdk.config.BannerConfig;
import com.fenreria.sdk.config.InterstitialConfig;
import com.google.gson.JsonElement;

public final class SdkConfig {

    public JsonElement publisherInfo;

    public String trackingId;
    public String adUnitId;
    public String adType;

    public String clickUrl;
    public String country;
    public String imageUrl;
    public int width;
    public int height;
    public BannerConfig bannerConfig;
    public String advertisingId;
    public String sdkVersion;
    public String userAgent;
    public InterstitialConfig interstitialConfig;
    public int videoCacheTimeout;

    public static SdkConfig getInstance() {
        return ConfigHolder.instance;
    }

    private static class ConfigHolder {
        private static final SdkConfig instance = new SdkConfig();
    }
}
