/*
 * Maps each style id string of an ad response to the AdObject subclass that holds that style's
 * assets; both lookups scan values() in declaration order and return the first match.
 */
package com.fenreria.sdk.core.bean.asset;

import android.text.TextUtils;

/**
 * 广告格式类型
 */
public enum AdObjectStyle {
    REWARDED_VIDEO("8", RewardedVideoAdObject.class),
    REWARDED_VIDEO1("9", RewardedVideo1AdObject.class),
    REWARDED_VIDEO2("10", RewardedVideo2AdObject.class),
    REWARDED_VIDEO3("11", RewardedVideo3AdObject.class),
    REWARDED_VIDEO4("12", RewardedVideo4AdObject.class),
    ;

    public final String styleId;
    public final Class<? extends AdObject> adObjectCls;

    AdObjectStyle(String styleId, Class<? extends AdObject> adObjectCls) {
        this.styleId = styleId;
        this.adObjectCls = adObjectCls;
    }

    /**
     * Returns null for an unknown or null id; "9", for example, yields
     * RewardedVideo1AdObject.class.
     */
    public static Class<? extends AdObject> clsOfStyle(String styleId) {
        for (AdObjectStyle adObjectStyle : AdObjectStyle.values()) {
            if (adObjectStyle.styleId.equals(styleId)) {
                return adObjectStyle.adObjectCls;
            }
        }
        return null;
    }

    /**
     * Same scan as clsOfStyle but returns the constant: "12" gives REWARDED_VIDEO4, "7" gives
     * null.
     */
    public static AdObjectStyle fromStyleId(String styleId) {
        for (AdObjectStyle adObjectStyle : AdObjectStyle.values()) {
            if (adObjectStyle.styleId.equals(styleId)) return adObjectStyle;
        }
        return null;
    }

    /** 判断广告的 style id */
    public boolean isEqualsStyleId(String styleId) {
        // A null argument gives false here, because no constant has a null id.
        return TextUtils.equals(this.styleId, styleId);
    }
}
