/*
 * Result callback for a load: the ready VideoAdInfo on success, or an AdError on failure.
 */
package com.fenreria.sdk.core.videoad;

import com.fenreria.sdk.core.AdError;

public interface VideoAdListener {
    /**
     * 成功：广告加载完成。
     */
    void onAdLoaded(VideoAdInfo ad);

    /**
     * 失败：
     * 1）本地无缓存或缓存失效，且网络请求失败；
     * 2）视频下载失败；
     */
    void onAdLoadFailure(AdError error);
}
