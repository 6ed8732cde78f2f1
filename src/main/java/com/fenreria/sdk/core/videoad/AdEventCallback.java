/*
 * Receives the lifecycle notifications of one shown video ad: shown, failed, finished, clicked and
 * closed.
 */
package com.fenreria.sdk.core.videoad;

import com.fenreria.sdk.core.AdError;

public interface AdEventCallback {
    void onShowed(VideoAdInfo videoAd);

    void onShowError(VideoAdInfo videoAd, AdError error);

    void onShowCompleted(VideoAdInfo videoAd);

    void onClick(VideoAdInfo videoAd);

    void onClose(VideoAdInfo videoAd);
}
