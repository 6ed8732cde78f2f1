/*
 * Keeps a static map from unit id to a single wrapper and passes each interface call to a
 * PopupBannerAdImpl built for that unit. The map is private and only getInstance adds to it, so
 * entries stay for the life of the class, even after destroy().
 */
package com.fenreria.sdk.interactive;

import java.util.HashMap;
import java.util.Map;

/**
 * A popup banner ad for one unit: load it, then show() opens its page in PopupBannerActivity. One instance per unit.
 */
public class PopupBannerAd implements IPopupBannerAd {
    private static final Map<String, PopupBannerAd> instances = new HashMap<>();
    private final PopupBannerAdImpl impl;

    private PopupBannerAd(String unitId) {
        impl = new PopupBannerAdImpl(unitId);
    }

    /**
     * Lookup and insert happen under the class lock, so concurrent first calls for one unit share
     * an instance.
     */
    public static synchronized PopupBannerAd getInstance(String unitId) {
        PopupBannerAd ad = instances.get(unitId);
        if (ad == null) {
            ad = new PopupBannerAd(unitId);
            instances.put(unitId, ad);
        }
        return ad;
    }

    @Override
    public boolean isAdLoaded() {
        return impl.isAdLoaded();
    }

    @Override
    public boolean isReady() {
        return impl.isReady();
    }

    @Override
    public String getId() {
        return impl.getId();
    }

    @Override
    public void destroy() {
        impl.destroy();
    }

    @Override
    public void loadAd() {
        impl.loadAd();
    }

    @Override
    public void show() {
        impl.show();
    }

    @Override
    public void setPopupBannerAdListener(PopupBannerAdListener listener) {
        impl.setPopupBannerAdListener(listener);
    }
}
