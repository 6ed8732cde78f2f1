/*
 * Offers static helpers for URL strings: extracting the origin, dropping the query, listing host
 * suffixes, finding a root domain, decoding, and comparing two URLs as the same page. The
 * comparison chain runs from isSameUrl to isSameString on fragment and query, then to
 * isSameLocation, which uses stripTrailingSlash on paths and isSameHost on hosts. Parse failures
 * are caught and turned into null, false or the unchanged input.
 */
package com.fenreria.sdk;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Url Utility methods
 */
public class UrlUtils {
    // labels skipped when searching for the root domain
    private static final Set<String> topLevelDomains = new HashSet<>(
        Arrays.asList(
            "com", "org", "net", "edu", "gov", "mil", "aero",
            "biz", "coop", "info", "museum", "name", "pro"));
    private static Pattern ipv4Pattern = Pattern.compile("(\\d{1,3}\\.){3}(\\d{1,3})");

    public static String getOrigin(String url) {
        try {
            URL u = new URL(url);
            String host = u.getHost();
            if (host == null) return null;

            int start = url.indexOf(host) + host.length();
            int pathStart = url.indexOf("/", start);

            // With no path the whole url is the origin.
            if (pathStart < 0) {
                pathStart = url.length();
            }
            if (pathStart > url.length()) {
                return null;
            }
            return url.substring(0, pathStart);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * http://host.example/a/bc/e?123=123 => http://host.example/a/bc/e
     * @return the url with query stripped
     */
    public static String stripQuery(String url) {
        if (url == null) return url;
        int queryStart = url.indexOf("?");
        // A '?' at index 0 is not treated as a query start, and a fragment after the query is
        // dropped too.
        if (queryStart > 0) {
            return url.substring(0, queryStart);
        }
        return url;
    }

    /**
     * Returns an array of possible host names for the request. An IP is directly
     * returned as is. Otherwise every suffix of the host, starting with a dot,
     * is returned; a leading "www" label is skipped.
     *
     * @param requestUrl request url
     * @return possible host names
     */
    public static String[] getHostVariants(URL requestUrl) {
        String host = requestUrl.getHost();
        if (ipv4Pattern.matcher(host).matches()) {
            return new String[]{ host };
        }
        String[] parts = host.split("\\.");

        List<String> hostVariants = new ArrayList<>();
        for (int i = 0; i < parts.length; i++) {
            // Only a first label of "www" is skipped; a "www" label further in stays.
            if (i == 0 && "www".equals(parts[i])) {
                continue;
            }

            StringBuilder hostVariant = new StringBuilder();
            for (int j = i; j < parts.length; j++) {
                hostVariant.append(".").append(parts[j]);
            }
            hostVariants.add(hostVariant.toString());
        }
        return hostVariants.toArray(new String[hostVariants.size()]);
    }

    private static String extractRootDomain(URI uri) {
        String host = uri.getHost();
        // A host the URI parser cannot read as a server name (an underscore) gives null.
        if (host == null) {
            return null;
        }
        if (ipv4Pattern.matcher(host).matches()) {
            return host;
        }
        String[] parts = host.split("\\.");
        // A single-label host such as "localhost" becomes ".localhost".
        if (parts.length < 2) {
            return "." + host;
        }

        StringBuilder domain = new StringBuilder();
        domain.insert(0, parts[parts.length - 1]);
        domain.insert(0, ".");

        // Walks leftward from the last label, prepending each label until one is not in
        // topLevelDomains: "m.shop.net.au" builds ".au", then ".net.au", then stops at
        // ".shop.net.au".
        for (int i = parts.length - 2; i >= 0; i--) {
            String part = parts[i];
            domain.insert(0, part).insert(0, ".");
            if (!topLevelDomains.contains(part)) {
                return domain.toString();
            }
        }
        // Reached only when every label left of the last one is in the set, eg "com.org" gives
        // ".com.org".
        return "." + host;
    }

    public static String getRootDomain(String urlString) {
        if (urlString == null) return null;

        if (urlString.startsWith("http://") || urlString.startsWith("https://")) {
            try {
                URI uri = new URI(urlString);
                return extractRootDomain(uri);
            } catch (URISyntaxException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * decode url; returns the input unchanged if decoding fails
     */
    public static String urlDecode(String url) {
        try {
            // The one-argument decode uses the platform default charset and turns '+' into a
            // space. A malformed escape like "%zz" throws, and the input is then returned
            // unchanged.
            return URLDecoder.decode(url);
        } catch (Exception e) {}
        return url;
    }

    /**
     * Returns true if the two URLs represent the same page.
     */
    public static boolean isSameUrl(String url1, String url2) {
        // This first check also accepts two nulls, or a null and an empty string, as the same URL.
        if (isSameString(url1, url2)) {
            return true;
        }
        if (url1 == null || url2 == null) {
            return false;
        }

        URL url1Parsed = null;
        URL url2Parsed = null;
        try {
            // Both URLs are decoded before parsing, so "%2F" and "/" in otherwise equal URLs
            // compare equal.
            url1Parsed = new URL(urlDecode(url1));
            url2Parsed = new URL(urlDecode(url2));
        } catch (MalformedURLException e) {
            return false;
        }

        return isSameString(url1Parsed.getRef(), url2Parsed.getRef())
            && isSameString(url1Parsed.getQuery(), url2Parsed.getQuery())
            && isSameLocation(url1Parsed, url2Parsed);
    }

    private static boolean isSameString(String s1, String s2) {
        if (s1 == s2) {
            return true;
        }

        if (s1 != null && s1.equals(s2)) {
            return true;
        }

        int l1 = s1 == null ? 0 : s1.length();
        int l2 = s2 == null ? 0 : s2.length();

        if (l1 == 0 && l2 == 0) {
            return true;
        }

        return false;
    }

    public static String stripTrailingSlash(String s) {
        if (s == null) return s;
        int slashPos = s.lastIndexOf("/");
        // Removes just one slash: "/a//" becomes "/a/" and "/" becomes "".
        if (slashPos >= 0 && slashPos == s.length() - 1) {
            return s.substring(0, s.lastIndexOf("/"));
        }
        return s;
    }

    private static boolean isSameLocation(URL url1, URL url2) {
        // paths differing only by a trailing slash, eg "http://www.google.com" and
        // "http://www.google.com/", are treated as the same; ports fall back to the
        // protocol's default port
        if (url1.getProtocol() != url2.getProtocol()
                && (url1.getProtocol() == null || !url1.getProtocol().equalsIgnoreCase(url2.getProtocol()))) {
            return false;
        }
        String path1 = stripTrailingSlash(url1.getPath());
        String path2 = stripTrailingSlash(url2.getPath());
        // Paths are compared case-sensitively after stripping: "" and "/" match, but "/A" and "/a"
        // do not.
        if (path1 != path2 && (path1 == null || !path1.equals(path2))) {
            return false;
        }
        int port1 = url1.getPort() != -1 ? url1.getPort() : url1.getDefaultPort();
        int port2 = url2.getPort() != -1 ? url2.getPort() : url2.getDefaultPort();
        if (port1 != port2) {
            return false;
        }
        if (!isSameHost(url1, url2)) {
            return false;
        }
        return true;
    }

    private static boolean isSameHost(URL url1, URL url2) {
        // Two null hosts count as the same and one null host as different; otherwise the
        // comparison ignores case.
        if (url1.getHost() == null || url2.getHost() == null) {
            return url1.getHost() == null && url2.getHost() == null;
        }
        return url1.getHost().equalsIgnoreCase(url2.getHost());
    }
}
