/*
 * Holds one ad response record that Gson fills from JSON by the serialized names, and that moves
 * between Android components as a Parcelable. The parcel constructor reads every field in the same
 * order that writeToParcel writes it, so any added or reordered field must change both methods
 * together. Values that only fit Gson are turned into strings for the parcel. The extra object
 * goes as its JSON text. The transient ad object, which Gson skips, goes as AdObject JSON and is
 * parsed back using the style id. Four nested Parcelable types carry the config, app, entry-stat
 * and impression-tracker parts.
 */
package com.fenreria.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

public class AdvertData implements Parcelable {
    @SerializedName("impid")
    String impressionId;
    @SerializedName("styleid")
    String styleId;
    @SerializedName("type")
    String type;
    @SerializedName("order_id")
    String orderId;
    @SerializedName("sid")
    String sid;
    @SerializedName("crid")
    String crid;
    @SerializedName("click_id")
    String clickId;
    @SerializedName("source")
    String source;
    @SerializedName("bill_type")
    String billType;
    @SerializedName("landing_page_version")
    long landingPageVersion;
    /**
     * Kept as a raw Gson tree, so its keys need no model class; it crosses a parcel as its JSON
     * text.
     */
    @SerializedName("extra")
    JsonObject extra;
    /**
     * Each tracker carries its own thresholds and URL list; see AdImpTracker below.
     */
    @SerializedName("imptrackers")
    AdImpTracker[] impTrackers;
    @SerializedName("clicktrackers")
    String[] clickTrackers;
    @SerializedName("config")
    AdvertConfig config;
    @SerializedName("app_ext")
    AppExt appExt;
    @SerializedName("entry_stat")
    EntryStat entryStat;

    /**
     * Transient, so Gson neither reads nor writes it and it stays null after JSON parsing. It gets
     * a value only through setAdObject or when it is rebuilt from a parcel.
     */
    transient AdObject adObject;

    /**
     * Performs no checks and returns true for every instance.
     */
    public boolean isValid() {
        return true;
    }

    public AdvertData() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads in the same order that writeToParcel writes, because a mismatch would shift every
     * later value. A null extra string leaves extra null instead of being parsed, and each
     * non-null one is parsed by a freshly built Gson instance.
     */
    protected AdvertData(Parcel in) {
        impressionId = in.readString();
        styleId = in.readString();
        type = in.readString();
        orderId = in.readString();
        sid = in.readString();
        crid = in.readString();
        clickId = in.readString();
        source = in.readString();
        billType = in.readString();
        landingPageVersion = in.readLong();
        String extraStr = in.readString();
        if (extraStr != null) {
            extra = new GsonBuilder().create().fromJson(extraStr, JsonObject.class);
        }
        // Rebuilt through AdImpTracker's CREATOR; a null array written by writeTypedArray reads
        // back as null.
        impTrackers = in.createTypedArray(AdImpTracker.CREATOR);
        clickTrackers = in.createStringArray();
        // Each nested object is read with its own class loader so the Parcel can find its CREATOR;
        // writeParcelable marks a null object, so it reads back as null.
        config = in.readParcelable(AdvertConfig.class.getClassLoader());
        appExt = in.readParcelable(AppExt.class.getClassLoader());
        entryStat = in.readParcelable(EntryStat.class.getClassLoader());
        // Read last and parsed only after styleId is already set, because AdObject.parse takes the
        // style id as its second argument.
        String ext = in.readString();
        if (ext != null) {
            adObject = AdObject.parse(ext, styleId);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(impressionId);
        dest.writeString(styleId);
        dest.writeString(type);
        dest.writeString(orderId);
        dest.writeString(sid);
        dest.writeString(crid);
        dest.writeString(clickId);
        dest.writeString(source);
        dest.writeString(billType);
        dest.writeLong(landingPageVersion);
        // A null extra is written as a null string, which the reading side checks for before it
        // parses.
        dest.writeString(extra != null ? extra.toString() : null);
        dest.writeTypedArray(impTrackers, flags);
        dest.writeStringArray(clickTrackers);
        dest.writeParcelable(config, flags);
        dest.writeParcelable(appExt, flags);
        dest.writeParcelable(entryStat, flags);
        // The transient ad object goes last as AdObject JSON, matching the final read in the
        // parcel constructor.
        dest.writeString(adObject != null ? AdObject.toJson(adObject) : null);
    }

    /**
     * Required by the Parcelable contract; Android looks it up by this public static name to
     * rebuild instances.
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

    public String getImpressionId() {
        return impressionId;
    }

    public String getStyleId() {
        return styleId;
    }

    public String getType() {
        return type;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSid() {
        return sid;
    }

    public String getCrid() {
        return crid;
    }

    public String getClickId() {
        return clickId;
    }

    public String getSource() {
        return source;
    }

    public String getBillType() {
        return billType;
    }

    public long getLandingPageVersion() {
        return landingPageVersion;
    }

    public JsonObject getExtra() {
        return extra;
    }

    public AdImpTracker[] getImpTrackers() {
        return impTrackers;
    }

    public String[] getClickTrackers() {
        return clickTrackers;
    }

    public AdvertConfig getConfig() {
        return config;
    }

    public AppExt getAppExt() {
        return appExt;
    }

    public EntryStat getEntryStat() {
        return entryStat;
    }

    public AdObject getAdObject() {
        return adObject;
    }

    public void setAdObject(AdObject object) {
        adObject = object;
    }

    /**
     * Holds the single show time integer from the config block and parcels it as one int.
     */
    public static class AdvertConfig implements Parcelable {
        @SerializedName("show_time")
        private int showTime;

        public AdvertConfig() {
        }

        protected AdvertConfig(Parcel in) {
            showTime = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(showTime);
        }

        public static final Creator<AdvertConfig> CREATOR = new Creator<AdvertConfig>() {
            @Override
            public AdvertConfig createFromParcel(Parcel in) {
                return new AdvertConfig(in);
            }

            @Override
            public AdvertConfig[] newArray(int size) {
                return new AdvertConfig[size];
            }
        };
    }

    /**
     * App details from the app_ext block, parcelled as three strings in bundle, name, icon order
     * on both sides.
     */
    public static class AppExt implements Parcelable {
        @SerializedName("bundle")
        private String bundle;

        @SerializedName("app_name")
        private String appName;

        @SerializedName("icon")
        private String icon;

        public AppExt() {

        }

        protected AppExt(Parcel in) {
            bundle = in.readString();
            appName = in.readString();
            icon = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(bundle);
            dest.writeString(appName);
            dest.writeString(icon);
        }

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
    }

    /**
     * Entry statistics with one string field; Lombok generates its getter, setter and toString.
     */
    @ToString
    public static class EntryStat implements Parcelable {
        @SerializedName("entry_play")
        @Getter
        @Setter
        private String entryPlay;

        public EntryStat() {

        }

        protected EntryStat(Parcel in) {
            entryPlay = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(entryPlay);
        }

        public static final Creator<EntryStat> CREATOR = new Creator<EntryStat>() {
            @Override
            public EntryStat createFromParcel(Parcel in) {
                return new EntryStat(in);
            }

            @Override
            public EntryStat[] newArray(int size) {
                return new EntryStat[size];
            }
        };
    }

    /**
     * Impression tracker rules with read-only Lombok getters. The parcel order is the rate as a
     * float, then the two int times, then the URL array, and both sides must keep that order.
     */
    @ToString
    public static class AdImpTracker implements Parcelable {
        @SerializedName("imp_min_rate")
        @Getter
        private float impMinRate;

        @SerializedName("imp_min_time")
        @Getter
        private int impMinTime;

        @SerializedName("imp_dup_time")
        @Getter
        private int impDupTime;

        @SerializedName("urls")
        @Getter
        private String[] urls;

        public AdImpTracker() {

        }

        protected AdImpTracker(Parcel in) {
            impMinRate = in.readFloat();
            impMinTime = in.readInt();
            impDupTime = in.readInt();
            urls = in.createStringArray();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeFloat(impMinRate);
            dest.writeInt(impMinTime);
            dest.writeInt(impDupTime);
            dest.writeStringArray(urls);
        }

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
    }

    /**
     * Written by hand so that arrays print by content with deepToString instead of by identity,
     * and so the transient ad object is included.
     */
    @Override
    public String toString() {
        return "AdvertData(impid=" + this.getImpressionId() + ", styleId=" + this.getStyleId() + ", type=" + this.getType() + ", orderId=" + this.getOrderId() + ", sid=" + this.getSid() + ", crid=" + this.getCrid() + ", clickId=" + this.getClickId() + ", source=" + this.getSource() + ", billType=" + this.getBillType() + ", landingPageVersion=" + this.getLandingPageVersion() + ", extra=" + this.getExtra() + ", imptrackers=" + java.util.Arrays.deepToString(this.getImpTrackers()) + ", clickTrackers=" + java.util.Arrays.deepToString(this.getClickTrackers()) + ", config=" + this.getConfig() + ", appExt=" + this.getAppExt() + ", entryStat=" + this.getEntryStat() + ", adObject=" + this.getAdObject() + ")";
    }
}
