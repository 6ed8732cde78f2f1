package com.fenreria.sdk;

import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Keeps permission bit levels per domain. Levels combine by bitwise OR.
 */
public class WebLevelManager {

    private static WebLevelManager instance;

    /*
    domain and level
     */
    private final Map<String, Long> domainLevels = new HashMap<>();

    private final Hashtable<String, Long> tempDomainLevels = new Hashtable<>();

    public static WebLevelManager getInstance() {
        if (instance == null) {
            instance = new WebLevelManager();
        }
        return instance;
    }

    private WebLevelManager() {

    }

    /**
     * get level of url from the first host variant that has a level set,
     * the domain level or'ed with the temp level.
     *
     * @param url url to get domain level.
     * @return domain level, if not set, 0 will be returned.
     */
    public long getWebLevel(String url) {
        String[] domains = null;
        try {
            final URL host = new URL(url);
            domains = UrlUtils.getHostVariants(host);
            // Variants are tried in the order getHostVariants returns them. The first with a
            // positive combined level wins, and later variants are not merged in.
            for (String domain : domains) {
                long level = 0;
                long tempLevel = 0;
                if (tempDomainLevels.containsKey(domain)) {
                    tempLevel = tempDomainLevels.get(domain);
                }
                if (domainLevels.containsKey(domain)) {
                    level = domainLevels.get(domain);
                }
                // For example, level 1 and temp level 4 give 5.
                long finalLevel = level | tempLevel;
                // A combined level with the sign bit set fails this test and is treated as unset.
                if (finalLevel > 0) {
                    return finalLevel;
                }
            }
        } catch (MalformedURLException e) {
            // A malformed url falls through to return 0.
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * set domain level.
     *
     * @param domain domain to set.
     * @param level  level to set.
     */
    public void setDomainLevel(String domain, long level) {
        domainLevels.put(domain, level);
        String msg = "setDomainLevel, domain: " + domain + ", level: " + level;
        msg = "levels: " + domainLevels;
    }

    /**
     * add level for url, the current level of the url or'ed by the new level is set for its root domain.
     *
     * @param url   url to add level.
     * @param level permission to add.
     */
    public void addUrlLevel(String url, long level) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The old level may come from any host variant, but the result is stored on the root
        // domain only, replacing its stored level. For example, old 1 plus 2 stores 3.
        long oldLevel = getWebLevel(url);
        long newLevel = oldLevel | level;

        String domain = UrlUtils.getRootDomain(url);
        // A url without a root domain gets no level.
        if (domain == null) {
            return;
        }

        setDomainLevel(domain, newLevel);
    }

    /**
     * check permission for url and level.
     * @param currentLevel    current level.
     * @param targetUrl    request url
     * @return true of url has permission on [level], otherwise false.
     */
    public boolean checkPermission(long currentLevel, String targetUrl) {
        // Only urls starting with "xblocal" are checked. Every other url is allowed.
        if (targetUrl.startsWith("xblocal")) {

            // Allowed if this check or the 2L check passes, otherwise false.
            if (PermissionFlags.isSet(currentLevel)) {
                return true;
            }

            if (PermissionFlags.isSet(currentLevel, 2L)) {
                return true;
            }

            PermissionFlags.isSet(currentLevel, 1L);
            return false;
        }

        return true;
    }

    public boolean hasVisitPermission(String url, long permission) {
        // Reads through the singleton rather than this instance.
        long webLevel = WebLevelManager.getInstance().getWebLevel(url);
        return PermissionFlags.isSet(webLevel, permission);
    }
}
