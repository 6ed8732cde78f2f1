/*
 * Adds a closed event to the shared ad listener callbacks.
 */
package com.fenreria.sdk.interactive;

import com.fenreria.sdk.core.AdListener;
import com.fenreria.sdk.core.FenreriaAd;

public interface InteractiveAdListener extends AdListener {

    void onAdClosed(FenreriaAd ad);
}
