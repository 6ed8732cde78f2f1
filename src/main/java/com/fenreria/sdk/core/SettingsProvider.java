/*
 * Singleton that gives access to one static HostResolver; resolveHost forwards a URL to
 * getCustomHostFor, which returns null until a host map is set.
 */
package com.fenreria.sdk.core;

public class SettingsProvider {

    //所有type的HostResolver共享这一个
    private static final HostResolver resolver = new HostResolver();

    public static SettingsProvider getInstance() {
        return RegistryHolder.instance;
    }

    public HostResolver getResolver() {
        return resolver;
    }

    public String resolveHost(String url) {
        return resolver.getCustomHostFor(url);
    }

    private static class RegistryHolder {
        private static final SettingsProvider instance = new SettingsProvider();
    }
}
