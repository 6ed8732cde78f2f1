/*
 * Contract that AdView forwards to, with one implementation per supported ad format.
 */
package com.fenreria.sdk.ads;

import com.fenreria.sdk.core.AdListener;

interface AdDelegate {

    void setAdListener(AdListener listener);

    boolean isAdLoaded();

    void loadAd();

    void destroy();

    long getLastImpressionTime();
}
