package com.fenreria.sdk.rewardedvideo;

import com.fenreria.sdk.core.FenreriaAd;

/**
 * rewarded ad
 */

class RewardedAdImpl implements FenreriaAd {

    /**
     * Minimal FenreriaAd that carries only a unit id.
     */
    private final String unitId;

    public RewardedAdImpl(String unitId) {
        this.unitId = unitId;
    }

    @Override
    public String getUnitId() {
        return this.unitId;
    }
}
