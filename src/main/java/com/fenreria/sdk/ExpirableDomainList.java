package com.fenreria.sdk;

import android.text.TextUtils;

import java.util.Arrays;

/**
 * ExpirableDomainList is based domain list, also support setting an optional expire time,
 * expire time is unix time in seconds. if expire time is not set, it is never expired.
 */
public class ExpirableDomainList {
    private String[] domains;

    private String url;

    /**
     * unix time in seconds.
     */
    private int expireTime;

    public String getUrl() {
        return url;
    }

    public String getDescription() {
        return "domains=" + Arrays.toString(domains) + ", url=" + url + ", expireTime=" + expireTime;
    }

    public boolean containsDomain(String domain) {
        if (domains == null) {
            return false;
        }

        for (String item : domains) {
            // The match is exact and case-sensitive, with no subdomain matching. A null entry
            // matches a null domain.
            if (TextUtils.equals(item, domain))  {
                return true;
            }
        }

        return false;
    }


    /**
     * check if domain list is expired using time in seconds.
     * @return true if time to live is set and expired.
     */
    public boolean isExpired() {
        if (expireTime <= 0) {
            // never expired by default
            return false;
        }

        // Converts to seconds to compare with expireTime. The expire moment itself already counts
        // as expired. As an int, expireTime cannot exceed Integer.MAX_VALUE seconds.
        long now = System.currentTimeMillis() / 1000;
        return now >= expireTime;
    }
}
