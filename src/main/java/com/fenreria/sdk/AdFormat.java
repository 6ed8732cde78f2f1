/*
 * Maps each ad type code, a string, to the AdObject subclass for that type, and finds the class
 * for a code by scanning the constants. NATIVE_IMG_S_ONE and NATIVE_IMG_B both map to
 * FlowImgBAdObject.
 */
package com.fenreria.sdk;

public enum AdFormat {
    NATIVE_IMG_S_ONE("23", FlowImgBAdObject.class),
    NATIVE_IMG_S_THREE("2", FlowImgSThreeAdObject.class),
    NATIVE_IMG_B("3", FlowImgBAdObject.class),
    NATIVE_VIDEO("5", FlowVideoAdObject.class),
    INTERSTITIAL("7", InterstitialAdObject.class),
    REWARDED_VIDEO("8", RewardedVideoAdObject.class),
    REWARDED_VIDEO1("9", RewardedVideo1AdObject.class),
    REWARDED_VIDEO2("10", RewardedVideo2AdObject.class),
    REWARDED_VIDEO3("11", RewardedVideo3AdObject.class),
    REWARDED_VIDEO4("12", RewardedVideo4AdObject.class),
    REWARDED_VIDEO201("201", RewardedVideo201AdObject.class),
    SPLASH_IMG("19", SplashImgAdObject.class),
    SPLASH_VIDEO("21", SplashVideoAdObject.class),
    FLOW_VAST_VIDEO("29", VastVideoAdObject.class),
    WEB_VIDEO("67", WebVideoAdObject.class),
    ;

    public final String code;
    public final Class<? extends AdObject> adClass;

    AdFormat(String code, Class<? extends AdObject> adClass) {
        this.code = code;
        this.adClass = adClass;
    }

    /**
     * Scans in declaration order, and since all codes are distinct the first match is the only
     * one. An unknown or null type, for example "4", returns null.
     */
    public static Class<? extends AdObject> getAdClass(String type) {
        for (AdFormat format : AdFormat.values()) {
            if (format.code.equals(type)) {
                return format.adClass;
            }
        }
        return null;
    }
}
