/*
 * Ordered store of cached ExpirableDomainList entries for one placement, with getUrl() as the
 * identity key. add() replaces any entry with the same URL, and each removal takes out only the
 * first match, so one entry is handed out once.
 */
package com.fenreria.sdk.core.videoad;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.fenreria.sdk.ExpirableDomainList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * 非线程安全的队列。
 */
class VideoAdList {
    private final LinkedList<ExpirableDomainList> items = new LinkedList<>();

    /**
     * TextUtils.equals treats two null URLs as equal; only the first hit is removed and returned.
     */
    public @Nullable ExpirableDomainList removeByKey(ExpirableDomainList match) {
        Iterator<ExpirableDomainList> iterator = items.iterator();
        while (iterator.hasNext()) {
            ExpirableDomainList item = iterator.next();
            if (TextUtils.equals(item.getUrl(), match.getUrl())) {
                iterator.remove();
                return item;
            }
        }
        return null;
    }

    /**
     * Both tests must pass: containsDomain(targetUrl) and an exact getUrl() match with primaryKey.
     * The loader passes the ad's crid as targetUrl and the ad URL as primaryKey, and null means no
     * entry matched.
     */
    public @Nullable ExpirableDomainList removeMatching(String targetUrl, String primaryKey) {
        Iterator<ExpirableDomainList> iterator = items.iterator();
        while (iterator.hasNext()) {
            ExpirableDomainList item = iterator.next();

            boolean domainMatches = item.containsDomain(targetUrl);

            boolean keyMatches    = TextUtils.equals(item.getUrl(), primaryKey);
            if (domainMatches && keyMatches) {
                iterator.remove();
                return item;
            }
        }
        return null;
    }

    public void add(ExpirableDomainList ad) {
        // Example: adding B with the same URL as a cached A drops A and appends B at the tail, so
        // the size stays the same.
        removeByKey(ad); // 避免重复缓存
        items.add(ad);
    }

    public boolean remove(ExpirableDomainList ad) {
        return items.remove(ad);
    }

    /**
     * Returns a snapshot; changing it does not change the cache.
     */
    public List<ExpirableDomainList> toList () {
        return new ArrayList<>(items);
    }

    public int size() {
        return items.size();
    }
}
