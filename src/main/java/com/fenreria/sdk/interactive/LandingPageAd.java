/*
 * Hands out one shared wrapper per unit id from a static map and forwards every call to its
 * LandingPageAdImpl. Entries are never removed from the map, so destroy() acts on the impl while
 * getInstance keeps returning the same object.
 */
package com.fenreria.sdk.interactive;

import java.util.HashMap;
import java.util.Map;

/**
 * A landing page ad for one unit: load it, then show() opens its page. One instance per unit.
 */
public class LandingPageAd implements ILandingPageAd {
    private static final Map<String, LandingPageAd> instances = new HashMap<>();
    private final LandingPageAdImpl impl;

    private LandingPageAd(String unitId) {
        impl = new LandingPageAdImpl(unitId);
    }

    /**
     * Synchronized so that two threads asking for a new unit id do not create two instances; a
     * null unit id is stored as its own key.
     */
    public static synchronized LandingPageAd getInstance(String unitId) {
        LandingPageAd ad = instances.get(unitId);
        if (ad == null) {
            ad = new LandingPageAd(unitId);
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
    public void setAdListener(LandingPageAdListener listener) {
        impl.setAdListener(listener);
    }
}
