/*
 * Holds the unit id lists from the init reply, one array per ad format, and answers whether a unit
 * id is listed for a given format. Each check is a linear search of one array, and a missing array
 * means no unit of that format is listed.
 */
package com.fenreria.sdk.config;

import java.util.Arrays;

/**
 * The unit ids the init reply allows, one list per ad format.
 */
public class BannerConfig {

    /**
     * An array stays null when the reply has no list for that format; the getters return it as it
     * is, so callers of a getter must handle null.
     */
    private String[] interactives;
    private String[] popupBanners;
    private String[] landingPages;
    private String[] rewards;
    private String[] interstitials;
    private String[] natives;
    private String[] banners;
    private String[] mrecs;
    private String[] splashs;

    public String[] getInteractives() {
        return interactives;
    }

    public String[] getPopupBanners() {
        return popupBanners;
    }

    public String[] getLandingPages() {
        return landingPages;
    }

    public String[] getRewards() {
        return rewards;
    }

    public String[] getInterstitials() {
        return interstitials;
    }

    public String[] getNatives() {
        return natives;
    }

    public String[] getBanners() {
        return banners;
    }

    public String[] getMrecs() {
        return mrecs;
    }

    public String[] getSplashs() {
        return splashs;
    }

    /**
     * A splash unit.
     */
    public boolean isValidUnit(String unitId) {
        // Only the splashs array is searched, so a unit id listed only under another format
        // returns false here.
        return contains(splashs, unitId);
    }

    /**
     * Each of these checks tests a single format's array, so a unit id listed under several
     * formats passes each matching check.
     */
    public boolean hasNativeUnit(String unitId) {
        return contains(natives, unitId);
    }

    public boolean hasBannerUnit(String unitId) {
        return contains(banners, unitId);
    }

    public boolean hasMrecUnit(String unitId) {
        return contains(mrecs, unitId);
    }

    public boolean hasInterstitialUnit(String unitId) {
        return contains(interstitials, unitId);
    }

    public boolean hasRewardedUnit(String unitId) {
        return contains(rewards, unitId);
    }

    public boolean isLandingPageUnit(String unitId) {
        return contains(landingPages, unitId);
    }

    public boolean isPopupBannerUnit(String unitId) {
        return contains(popupBanners, unitId);
    }

    private static boolean contains(String[] units, String unitId) {
        // Arrays.asList wraps the array without copying, and contains compares with equals, so a
        // null unitId matches only a null entry.
        return units != null && Arrays.asList(units).contains(unitId);
    }
}
