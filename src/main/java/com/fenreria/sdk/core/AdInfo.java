package com.fenreria.sdk.core;

/**
 * Minimal FenreriaAd that carries only the unit id it was created with.
 */
public class AdInfo implements FenreriaAd {

    private final String unitId;

    public AdInfo(String unitId) {
        this.unitId = unitId;
    }

    @Override
    public String getUnitId() {
        return unitId;
    }
}
