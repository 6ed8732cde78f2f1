/*
 * Read-only holders for ad play settings. Each AdPlayRule answers per-style questions by looking
 * up a style id in one of two maps: playConfig for playback and rules for the popup. Every lookup
 * goes through one helper, so a null map, a null id or an absent entry all give the same fallback
 * answer instead of an exception. No setters exist, and the fields are only read here.
 */
package com.fenreria.sdk.config;

import java.util.Map;

/**
 * Play rules from the init reply: one for interstitials, one for rewarded videos, one for the
 * interstitial popup, and the splash close countdown.
 */
public class InterstitialConfig {

    private AdPlayRule interstitialRule;
    private AdPlayRule rewardedRule;
    private AdPlayRule adPlayRule;
    private CountdownConfig countdownConfig;

    public AdPlayRule getInterstitialRule() {
        return interstitialRule;
    }

    public AdPlayRule getRewardedRule() {
        return rewardedRule;
    }

    public AdPlayRule getAdPlayRule() {
        return adPlayRule;
    }

    public CountdownConfig getCountdownConfig() {
        return countdownConfig;
    }

    /**
     * Seconds of the splash close countdown; 0 when never set.
     */
    public static class CountdownConfig {
        private int seconds;

        public int getSeconds() {
            return seconds;
        }
    }

    /**
     * Rules keyed by ad style id: playConfig for playback (non-ad areas, close delay, closable,
     * popup location), rules for the popup (area tags, clickable), and the feedback limits.
     */
    public static class AdPlayRule {
        private Map<String, StyleRule> playConfig;
        private Map<String, StyleRule> rules;
        private AdLimitConfig limitConfig;

        public Map<String, StyleRule> getPlayConfig() {
            return playConfig;
        }

        public Map<String, StyleRule> getRules() {
            return rules;
        }

        public AdLimitConfig getLimitConfig() {
            return limitConfig;
        }

        /**
         * Null when the style has no play rule, so callers must handle a missing array as well as
         * an empty one.
         */
        public String[] getNonAdAreas(String styleId) {
            StyleRule rule = find(playConfig, styleId);
            return rule != null ? rule.nonAdAreas : null;
        }

        public int getDelaySeconds(String styleId) {
            StyleRule rule = find(playConfig, styleId);
            return rule != null ? rule.delaySeconds : 0;
        }

        /**
         * Defaults to closable when no rule exists for the style; for example, a null styleId
         * gives true.
         */
        public boolean isClosable(String styleId) {
            StyleRule rule = find(playConfig, styleId);
            return rule == null || rule.closable;
        }

        public String getPopLocation(String styleId) {
            StyleRule rule = find(playConfig, styleId);
            return rule != null ? rule.popLocation : null;
        }

        public String[] getAreaTags(String styleId) {
            StyleRule rule = find(rules, styleId);
            return rule != null ? rule.areaTags : null;
        }

        /**
         * As with isClosable, an absent popup rule means clickable.
         */
        public boolean isPopupClickable(String styleId) {
            StyleRule rule = find(rules, styleId);
            return rule == null || rule.popupClickable;
        }

        /**
         * Returns null rather than failing on a null map or id, and each getter turns that null
         * into its own default.
         */
        private static StyleRule find(Map<String, StyleRule> map, String styleId) {
            return map != null && styleId != null ? map.get(styleId) : null;
        }

        public static class StyleRule {
            private String[] nonAdAreas;
            private int delaySeconds;
            /**
             * Starts true, matching the answer the getters give when no rule exists at all.
             */
            private boolean closable = true;
            private String popLocation;
            private String[] areaTags;
            private boolean popupClickable = true;
        }

        public static class AdLimitConfig {
            private LimitRule limitRule;

            public LimitRule getLimitRule() {
                return limitRule;
            }

            public static class LimitRule {
                private int minValue;
                private int maxValue;

                public int getMinValue() {
                    return minValue;
                }

                public int getMaxValue() {
                    return maxValue;
                }
            }
        }
    }
}
