/*
 * Backend for loading ads: preload, a network load, or a choice among given cached ads; each call
 * returns a Cancelable.
 */
package com.fenreria.sdk.core.videoad;

import com.fenreria.sdk.ExpirableDomainList;

import java.util.List;

public interface VideoAdRequester {
    Cancelable preload(String placementId, PreloadListener listener);
    Cancelable loadFromNetwork(String placementId, VideoAdListener listener);
    Cancelable loadFromCache(String cacheKey, List<ExpirableDomainList> ads, VideoAdListener listener);
}
