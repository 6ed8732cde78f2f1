/*
 * Callback for a preload request: success hands over a ResourceStatus config and the ad list,
 * failure an AdError.
 */
package com.fenreria.sdk.core.videoad;

import com.fenreria.sdk.ExpirableDomainList;
import com.fenreria.sdk.ResourceStatus;
import com.fenreria.sdk.core.AdError;

import java.util.List;

public interface PreloadListener {
    /**
     * 成功：视频元信息下载完成
     */
    void onPreloaded(ResourceStatus config, List<ExpirableDomainList> adList);

    /**
     * 失败：预加载失败
     */
    void onPreloadFailure(AdError error);
}
