package com.fenreria.sdk;

import java.util.List;

/**
 * The /advert/preload reply: the placement's cache settings and the ads it may cache.
 */
public class PreloadResponse {
    private ResourceStatus result;
    private List<ExpirableDomainList> extra;

    public ResourceStatus getResult() {
        return result;
    }

    public List<ExpirableDomainList> getExtra() {
        return extra;
    }
}
