/*
 * Receives the outcome of a landing page ad load: success or an error.
 */
package com.fenreria.sdk.interactive;

import com.fenreria.sdk.core.AdError;
import com.fenreria.sdk.core.FenreriaAd;

public interface LandingPageAdListener {
    void onAdLoadSuccess(FenreriaAd ad);

    void onAdLoadFailure(FenreriaAd ad, AdError error);
}
