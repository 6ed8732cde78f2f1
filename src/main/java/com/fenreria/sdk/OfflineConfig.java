/*
 * Describes a cached web page: the page URL, its HTML asset and the resources it loads. Each asset
 * pairs a URL with a local path and two timestamps. Lookup and merge match assets by exact URL.
 * resolve combines this config with a cached one asset by asset, and isComplete checks that every
 * listed asset has a local path.
 */
package com.fenreria.sdk;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class OfflineConfig {
    @SerializedName("html_url") private String htmlUrl;
    @SerializedName("html") private AssetConfig html;
    @SerializedName("resources") private List<AssetConfig> resources;

    /**
     * Not serialized; OfflineConfigManager compares it with the stored file's modification time
     * before it reloads.
     */
    private transient long lastModified;

    /**
     * Updates the first resource with the same URL, or appends a new one. An existing responseTime
     * is kept and is only filled when it is 0, while updateTime is always overwritten. For
     * example, an asset with responseTime 100 upserted at 200 keeps 100 and gets updateTime 200.
     */
    public void upsertResource(String url, String path, long updateTime) {
        if (resources != null) {
            for (AssetConfig asset : resources) {
                if (TextUtils.equals(asset.getUrl(), url)) {
                    asset.setPath(path);
                    if (asset.getResponseTime() == 0) {
                        asset.setResponseTime(updateTime);
                    }
                    asset.setUpdateTime(updateTime);
                    return;
                }
            }
        } else {
            resources = new ArrayList<>();
        }
        AssetConfig asset = new AssetConfig();
        asset.setUrl(url);
        asset.setPath(path);
        asset.setResponseTime(updateTime);
        asset.setUpdateTime(updateTime);
        resources.add(asset);
    }

    /**
     * Matches like upsertResource, but copies path and both times from assetConfig as they are,
     * zeros included.
     */
    public void mergeResource(String url, AssetConfig assetConfig) {
        if (resources != null) {
            for (AssetConfig asset : resources) {
                if (TextUtils.equals(asset.getUrl(), url)) {
                    asset.setPath(assetConfig.getPath());
                    asset.setResponseTime(assetConfig.getResponseTime());
                    asset.setUpdateTime(assetConfig.getUpdateTime());
                    return;
                }
            }
        } else {
            resources = new ArrayList<>();
        }
        AssetConfig asset = new AssetConfig();
        asset.setUrl(url);
        asset.setPath(assetConfig.getPath());
        asset.setResponseTime(assetConfig.getResponseTime());
        asset.setUpdateTime(assetConfig.getUpdateTime());
        resources.add(asset);
    }

    /**
     * Appends without looking for the same URL, so the same URL can appear twice; findResource
     * then returns the first.
     */
    public void addResource(AssetConfig asset) {
        if (resources == null) {
            resources = new ArrayList<>();
        }
        resources.add(asset);
    }

    public AssetConfig findResource(String url) {
        if (resources == null) return null;
        for (AssetConfig asset : resources) {
            if (TextUtils.equals(asset.getUrl(), url)) {
                return asset;
            }
        }
        return null;
    }

    /**
     * Builds a new config from this one's URL, HTML and resources, merging in times from the
     * cache. Both cache and this config's html must be non-null. Resources found only in the cache
     * are left out.
     */
    public OfflineConfig resolve(OfflineConfig cache) {
        OfflineConfig config = new OfflineConfig();
        config.setHtmlUrl(htmlUrl);
        config.setHtml(html.merge(cache.getHtml()));

        if (resources != null) {
            List<AssetConfig> list = new ArrayList<>();
            for (AssetConfig asset : resources) {
                list.add(asset.merge(cache.findResource(asset.getUrl())));
            }
            config.setResources(list);
        }
        return config;
    }

    public boolean isComplete() {
        // A null html or a null resource entry counts as complete; only an existing asset with an
        // empty path fails the check.
        if (html != null && TextUtils.isEmpty(html.getPath())) {
            return false;
        }

        if (resources != null) {
            for (AssetConfig asset : resources) {
                if (asset != null && TextUtils.isEmpty(asset.getPath())) {
                    return false;
                }
            }
        }
        return true;
    }

    @Data
    public static class AssetConfig {
        @SerializedName("url") private String url;
        @SerializedName("path") private String path;
        @SerializedName("response_time") private long responseTime;
        @SerializedName("update_time") private long updateTime;

        /**
         * Keeps this asset's URL and path. It takes the cache's responseTime when that is
         * positive, and this asset's updateTime when that is positive, else the cache's. Example:
         * this asset has response 0 and update 50, the cache has 30 and 40, so the result has
         * response 30 and update 50.
         */
        public AssetConfig merge(AssetConfig cache) {
            AssetConfig asset = new AssetConfig();
            asset.setUrl(url);
            asset.setPath(path);
            if (cache != null && cache.getResponseTime() > 0) {
                asset.setResponseTime(cache.getResponseTime());
            } else {
                asset.setResponseTime(responseTime);
            }
            if (updateTime > 0) {
                asset.setUpdateTime(updateTime);
            } else if (cache != null) {
                asset.setUpdateTime(cache.getUpdateTime());
            }
            return asset;
        }
    }
}
