/*
 * Decides, for each impression step, whether an ad's tracker has met its minimum visible rate and
 * minimum time and is not yet tracked. The first attempt for a step that meets the rate records
 * its start time, and clearImpressions empties these records.
 */
package com.fenreria.sdk.nativead;

import com.fenreria.sdk.AdvertData.AdImpTracker;

import java.util.HashMap;
import java.util.Map;

public class ImpressionTracker {

    private final Map<String, Long> impTimestamps = new HashMap<>();

    private final String type;

    public ImpressionTracker(String type) {
        this.type = type;
    }

    /**
     * A minimum of 0 skips that check. Time counts in whole seconds from the first attempt that
     * met the rate: with a 1 s minimum, a call 1.5 s later computes 1 and passes.
     */
    private boolean canImpress(String step, AdImpTracker impTracker, float maxImpRate) {
        boolean rateReached = impTracker.getImpMinRate() == 0 || maxImpRate >= impTracker.getImpMinRate();
        if (!rateReached){
            return false;
        }
        if (!impTimestamps.containsKey(step)) {
            impTimestamps.put(step, System.currentTimeMillis());
        }
        long beginTime = impTimestamps.get(step);
        int duration = (int)((System.currentTimeMillis() - beginTime) / 1000);
        boolean durationReached = impTracker.getImpMinTime() == 0 || duration >= impTracker.getImpMinTime();
        if (!durationReached){
            return false;
        }

        boolean mTracked = NativeAdTracker.getInstance().isTracked(step, impTracker.getUrls());
        if (mTracked){
            return false;
        }
        return true;
    }

    public void clearImpressions() {
        impTimestamps.clear();
    }


        /**
         * Only the "normal" type is evaluated; any other type returns false.
         */
        public boolean tryImpression(String impNum, AdImpTracker adImpTracker, float maxImpRate){
            boolean mImpressed = false;
            switch (type) {
                case "normal":
                    mImpressed = canImpress(impNum, adImpTracker, maxImpRate);
                    break;
            }
            return mImpressed;
        }

}
