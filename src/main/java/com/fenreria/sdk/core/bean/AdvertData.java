/*
 * Holds one ad record decoded from JSON by Gson, where each @SerializedName gives the JSON key,
 * and moves it between Android components as a Parcelable. The nested AdConfig, AdImpTracker and
 * AppExt hold the config, impression tracking and app sub-objects, and each parcels itself inside
 * the outer write. Reading and writing a parcel are paired by position, so the constructor taking
 * a Parcel must read fields in exactly the order writeToParcel writes them. adObject is transient,
 * so Gson never fills it; it is attached through the setter or the copy constructor and still
 * travels in the parcel.
 */
package com.fenreria.sdk.core.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenreria.sdk.core.bean.asset.AdObject;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class AdvertData implements Parcelable {

    /**
     * Used by the Android framework to rebuild an AdvertData from a Parcel and to allocate arrays
     * of it, for example when a typed array of adverts is unparcelled.
     */
    public static final Creator<AdvertData> CREATOR = new Creator<AdvertData>() {
        @Override
        public AdvertData createFromParcel(Parcel in) {
            return new AdvertData(in);
        }

        @Override
        public AdvertData[] newArray(int size) {
            return new AdvertData[size];
        }
    };
    @SerializedName("impid")
    public String impid;
    @SerializedName("styleid")
    public String styleId;
    @SerializedName("type")
    public String type;
    @SerializedName("order_id")
    public String orderId;
    @SerializedName("sid")
    public String sid;
    @SerializedName("crid")
    public String crid;
    @SerializedName("click_id")
    public String clickId;
    @SerializedName("source")
    public String source;
    @SerializedName("bill_type")
    public String billType;
    /**
     * Stays 0 when the JSON omits the key, because the no-arg constructor leaves the primitive at
     * its default and Gson skips missing keys.
     */
    @SerializedName("landing_page_version")
    public long landingPageVersion;
    /**
     * Kept as a raw Gson tree so arbitrary keys survive without a matching class; it is parcelled
     * as its JSON text.
     */
    @SerializedName("extra")
    public JsonObject extra;
    @SerializedName("imptrackers")
    public AdImpTracker[] imptrackers;
    @SerializedName("clicktrackers")
    public String[] clickTrackers;
    @SerializedName("config")
    public AdConfig config;
    @SerializedName("app_ext")
    public AppExt appExt;
    /**
     * transient keeps Gson from reading or writing this field, so after JSON parsing it is null
     * until set; writeToParcel still includes it.
     */
    public transient AdObject adObject;

    /**
     * Shallow copy: arrays, the JsonObject and nested objects are shared by reference, so changing
     * an element of imptrackers through the copy also changes it in the source. A null argument
     * leaves every field at its default.
     */
    public AdvertData(AdvertData advert) {
        if (advert != null) {
            this.adObject = advert.adObject;
            this.impid = advert.impid;
            this.styleId = advert.styleId;
            this.type = advert.type;
            this.orderId = advert.orderId;
            this.sid = advert.sid;
            this.crid = advert.crid;
            this.clickId = advert.clickId;
            this.source = advert.source;
            this.billType = advert.billType;
            this.landingPageVersion = advert.landingPageVersion;
            this.extra = advert.extra;
            this.imptrackers = advert.imptrackers;
            this.clickTrackers = advert.clickTrackers;
            this.config = advert.config;
            this.appExt = advert.appExt;
        }
    }

    public AdvertData() {}

    /**
     * Reads fields in the same order writeToParcel writes them; adding, removing or reordering a
     * field in one method without the other shifts every later read onto the wrong data.
     */
    public AdvertData(Parcel in) {
        this.impid = in.readString();
        this.styleId = in.readString();
        this.type = in.readString();
        this.orderId = in.readString();
        this.sid = in.readString();
        this.crid = in.readString();
        this.clickId = in.readString();
        this.source = in.readString();
        this.billType = in.readString();
        this.landingPageVersion = in.readLong();
        // A null string marks a missing extra, so extra stays null instead of being parsed;
        // otherwise the JSON text, e.g. {"a":1}, is parsed back into an equal JsonObject.
        String extraStr = in.readString();
        if (extraStr != null) {
            this.extra =
                    new GsonBuilder().create().fromJson(extraStr, JsonObject.class);
        }
        // A null array written by writeTypedArray or writeStringArray comes back as null here, not
        // as an empty array.
        this.imptrackers = in.createTypedArray(AdImpTracker.CREATOR);
        this.clickTrackers = in.createStringArray();
        // Each nested parcelable is read with its own class's loader so the framework can find the
        // class when rebuilding it; a null written by writeParcelable reads back as null.
        this.config = in.readParcelable(AdConfig.class.getClassLoader());
        this.appExt = in.readParcelable(AdvertData.AppExt.class.getClassLoader());
        this.adObject = in.readParcelable(AdObject.class.getClassLoader());
    }


    /**
     * Base check with no conditions; subclasses such as SspAdvert add their own tests and then
     * fall back to this result.
     */
    public boolean isStructAvalid() {
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.impid);
        dest.writeString(this.styleId);
        dest.writeString(this.type);
        dest.writeString(this.orderId);
        dest.writeString(this.sid);
        dest.writeString(this.crid);
        dest.writeString(this.clickId);
        dest.writeString(this.source);
        dest.writeString(this.billType);
        dest.writeLong(this.landingPageVersion);
        // extra is written as its JSON text, or as a null string when absent, which lets the
        // Parcel constructor tell the two cases apart.
        String extraStr = null;
        if (this.extra != null) {
            extraStr = this.extra.toString();
        }
        dest.writeString(extraStr);
        dest.writeTypedArray(this.imptrackers, flags);
        dest.writeStringArray(this.clickTrackers);
        // Nested objects go last, in the same order the Parcel constructor reads them: config,
        // appExt, adObject.
        dest.writeParcelable(this.config, flags);
        dest.writeParcelable(this.appExt, flags);
        dest.writeParcelable(this.adObject, flags);
    }

    public String getImpid() {
        return this.impid;
    }

    public String getStyleId() {
        return this.styleId;
    }

    public String getType() {
        return this.type;
    }

    public String getOrderId() {
        return this.orderId;
    }

    public String getSid() {
        return this.sid;
    }

    public String getCrid() {
        return this.crid;
    }

    public String getClickId() {
        return this.clickId;
    }

    public String getSource() {
        return this.source;
    }

    public String getBillType() {
        return this.billType;
    }

    public long getLandingPageVersion() {
        return this.landingPageVersion;
    }

    public JsonObject getExtra() {
        return this.extra;
    }

    public AdImpTracker[] getImptrackers() {
        return this.imptrackers;
    }

    public String[] getClickTrackers() {
        return this.clickTrackers;
    }

    public AdConfig getConfig() {
        return this.config;
    }

    public AppExt getAppExt() {
        return this.appExt;
    }

    public AdObject getAdObject() {
        return this.adObject;
    }

    public void setImpid(String impid) {
        this.impid = impid;
    }

    public void setStyleId(String styleId) {
        this.styleId = styleId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void setCrid(String crid) {
        this.crid = crid;
    }

    public void setClickId(String clickId) {
        this.clickId = clickId;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public void setLandingPageVersion(long landingPageVersion) {
        this.landingPageVersion = landingPageVersion;
    }

    public void setExtra(JsonObject extra) {
        this.extra = extra;
    }

    public void setImptrackers(AdImpTracker[] imptrackers) {
        this.imptrackers = imptrackers;
    }

    public void setClickTrackers(String[] clickTrackers) {
        this.clickTrackers = clickTrackers;
    }

    public void setConfig(AdConfig config) {
        this.config = config;
    }

    public void setAppExt(AppExt appExt) {
        this.appExt = appExt;
    }

    public void setAdObject(AdObject adObject) {
        this.adObject = adObject;
    }

    /**
     * Arrays go through Arrays.deepToString so their elements are printed instead of the array
     * identity; nested objects print through their own toString.
     */
    public String toString() {
        return "AdvertData(impid=" +
                this.getImpid() +
                ", styleId=" +
                this.getStyleId() +
                ", type=" +
                this.getType() +
                ", orderId=" +
                this.getOrderId() +
                ", sid=" +
                this.getSid() +
                ", crid=" +
                this.getCrid() +
                ", clickId=" +
                this.getClickId() +
                ", source=" +
                this.getSource() +
                ", billType=" +
                this.getBillType() +
                ", landingPageVersion=" +
                this.getLandingPageVersion() +
                ", extra=" +
                this.getExtra() +
                ", imptrackers=" +
                Arrays.deepToString(this.getImptrackers()) +
                ", clickTrackers=" +
                Arrays.deepToString(this.getClickTrackers()) +
                ", config=" +
                this.getConfig() +
                ", appExt=" +
                this.getAppExt() +
                ", adObject=" +
                this.getAdObject() +
                ")";
    }

    /**
     * Carries the ad's show_time setting; Gson sets the private field directly, and it parcels as
     * a single int.
     */
    public static class AdConfig implements Parcelable {

        public static final Creator<AdConfig> CREATOR = new Creator<AdConfig>() {
            @Override
            public AdConfig createFromParcel(Parcel in) {
                return new AdConfig(in);
            }

            @Override
            public AdConfig[] newArray(int size) {
                return new AdConfig[size];
            }
        };
        @SerializedName("show_time")
        private int showTime;

        public AdConfig() {}

        public AdConfig(Parcel in) {
            this.showTime = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.showTime);
        }

        public int getShowTime() {
            return this.showTime;
        }
    }

    /**
     * Impression tracking rule: a minimum rate, a minimum time, a duplicate time and the URLs to
     * report to, all filled by Gson from the JSON keys. This class only stores and returns the
     * values; nothing here applies them.
     */
    public static class AdImpTracker implements Parcelable {

        public static final Creator<AdImpTracker> CREATOR = new Creator<AdImpTracker>() {
            @Override
            public AdImpTracker createFromParcel(Parcel in) {
                return new AdImpTracker(in);
            }

            @Override
            public AdImpTracker[] newArray(int size) {
                return new AdImpTracker[size];
            }
        };
        @SerializedName("imp_min_rate")
        private float impMinRate;
        @SerializedName("imp_min_time")
        private int impMinTime;
        @SerializedName("imp_dup_time")
        private int impDupTime;
        @SerializedName("urls")
        private String[] urls;

        public AdImpTracker() {}

        /**
         * Reads float, int, int, then the URL array, matching writeToParcel; a null urls array
         * round-trips as null.
         */
        public AdImpTracker(Parcel in) {
            this.impMinRate = in.readFloat();
            this.impMinTime = in.readInt();
            this.impDupTime = in.readInt();
            this.urls = in.createStringArray();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeFloat(this.impMinRate);
            dest.writeInt(this.impMinTime);
            dest.writeInt(this.impDupTime);
            dest.writeStringArray(this.urls);
        }

        public void setImpMinRate(float impMinRate) {
            this.impMinRate = impMinRate;
        }

        public void setImpMinTime(int impMinTime) {
            this.impMinTime = impMinTime;
        }

        public void setImpDupTime(int impDupTime) {
            this.impDupTime = impDupTime;
        }

        public void setUrls(String[] urls) {
            this.urls = urls;
        }

        public float getImpMinRate() {
            return this.impMinRate;
        }

        public int getImpMinTime() {
            return this.impMinTime;
        }

        public int getImpDupTime() {
            return this.impDupTime;
        }

        public String[] getUrls() {
            return this.urls;
        }

        /**
         * Uses deepToString so the URLs themselves appear in the output rather than the array
         * reference.
         */
        public String toString() {
            return "AdvertData.AdImpTracker(impMinRate=" +
                    this.getImpMinRate() +
                    ", impMinTime=" +
                    this.getImpMinTime() +
                    ", impDupTime=" +
                    this.getImpDupTime() +
                    ", urls=" +
                    Arrays.deepToString(this.getUrls()) +
                    ")";
        }
    }

    /**
     * App details for the ad: bundle, display name and icon, read from JSON by Gson and parcelled
     * as three strings in that order.
     */
    public static class AppExt implements Parcelable {

        public static final Creator<AppExt> CREATOR = new Creator<AppExt>() {
            @Override
            public AppExt createFromParcel(Parcel in) {
                return new AppExt(in);
            }

            @Override
            public AppExt[] newArray(int size) {
                return new AppExt[size];
            }
        };
        @SerializedName("bundle")
        private String bundle;
        @SerializedName("app_name")
        private String appName;
        @SerializedName("icon")
        private String icon;

        public AppExt() {}

        /**
         * Reads bundle, appName, icon in the order writeToParcel writes them; null strings
         * round-trip as null.
         */
        public AppExt(Parcel in) {
            this.bundle = in.readString();
            this.appName = in.readString();
            this.icon = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.bundle);
            dest.writeString(this.appName);
            dest.writeString(this.icon);
        }

        public String getBundle() {
            return this.bundle;
        }

        public String getAppName() {
            return this.appName;
        }

        public String getIcon() {
            return this.icon;
        }
    }
}
