/*
 * Extends the general ad listener with one native callback, onMediaDownloaded, receiving the ad.
 */
package com.fenreria.sdk.nativead;

import com.fenreria.sdk.core.AdListener;
import com.fenreria.sdk.core.FenreriaAd;

public interface NativeAdListener extends AdListener {
    /**
     * 资源已下载
     */
    void onMediaDownloaded(FenreriaAd ad);
}
