/*
 * Models an ad as data read from JSON: an array of assets plus a link that holds the landing URL,
 * market URL, open type and an optional install check. parse turns a JSON string into an ad of the
 * given type through AdTypeAdapter, and toJson turns one back into JSON. Both use Gson with an
 * underscore naming policy. The same objects can also travel as Parcelables, where each class
 * writes its fields in a fixed order that its Parcel constructor reads back.
 */
package com.fenreria.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class AdObject implements Parcelable {

    @SerializedName("assets")
    private AdAsset[] assets;

    @SerializedName("link")
    private AdLink link;

    public AdObject() {
    }

    /**
     * Reads only link, to mirror writeToParcel, so a copy built from a Parcel has null assets.
     */
    protected AdObject(Parcel in) {
        link = in.readParcelable(AdLink.class.getClassLoader());
    }

    public static String toJson(AdObject object) {
        if (object == null) return null;

        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();

        try {
            return gson.toJsonTree(object).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Any failure returns null after printing it, whether it is malformed JSON, a null string or
     * an exception in AdTypeAdapter.deserializeNative, so callers must check the result.
     */
    public static AdObject parse(String adString, String type) {
        try {
            Gson gson = new GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                    .create();
            JsonParser parser = new JsonParser();
            JsonElement json = parser.parseString(adString);
            return AdTypeAdapter.deserializeNative(gson, json, type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * This base check accepts every ad.
     */
    public boolean isValid() {
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes link alone, and the order here must match the Parcel constructor.
        dest.writeParcelable(link, flags);
    }

    public static final Creator<AdObject> CREATOR = new Creator<AdObject>() {
        @Override
        public AdObject createFromParcel(Parcel in) {
            return new AdObject(in);
        }

        @Override
        public AdObject[] newArray(int size) {
            return new AdObject[size];
        }
    };

    public AdAsset[] getAssets() {
        return assets;
    }

    public AdLink getLink() {
        return link;
    }

    public void setLink(AdLink link) {
        this.link = link;
    }

    @NonNull
    @Override
    public String toString() {
        // deepToString also prints nested asset arrays, and prints "null" when assets was never
        // set.
        return "AdObject(assets=" + Arrays.deepToString(this.getAssets()) + ", link=" + this.getLink() + ")";
    }

    /**
     * Holds where an ad click leads. Its Parcel form is url, landingType, trusted as a byte,
     * checkInstall, analytic as a byte, marketUrl and openType, in that order on both sides.
     */
    @SuppressWarnings("WeakerAccess")
    public static class AdLink implements Parcelable {

        @SerializedName("url")
        private String url;

        @SerializedName("landingtype")
        private int landingType;

        @SerializedName("trusted")
        private boolean trusted;

        @SerializedName("check_install")
        private InstallCheck checkInstall;

        /**
         * Defaults to true. Gson builds AdLink through its no-arg constructor, so JSON without
         * analytic keeps true, while an explicit false overrides it.
         */
        @SerializedName("analytic")
        private boolean analytic = true;

        @SerializedName("market_url")
        private String marketUrl;

        @SerializedName("open_type")
        private int openType;

        public AdLink() {
        }

        protected AdLink(Parcel in) {
            url = in.readString();
            landingType = in.readInt();
            trusted = in.readByte() != 0;
            checkInstall = in.readParcelable(InstallCheck.class.getClassLoader());
            analytic = in.readByte() != 0;
            marketUrl = in.readString();
            openType = in.readInt();
        }

        public void setUrl(String url) {
            this.url = url;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(url);
            dest.writeInt(landingType);
            // Booleans travel as one byte, 1 for true and 0 for false, and the constructor reads
            // any nonzero byte as true.
            dest.writeByte((byte) (trusted ? 1 : 0));
            dest.writeParcelable(checkInstall, flags);
            dest.writeByte((byte) (analytic ? 1 : 0));
            dest.writeString(marketUrl);
            dest.writeInt(openType);
        }

        public static final Creator<AdLink> CREATOR = new Creator<AdLink>() {
            @Override
            public AdLink createFromParcel(Parcel in) {
                return new AdLink(in);
            }

            @Override
            public AdLink[] newArray(int size) {
                return new AdLink[size];
            }
        };

        public String getUrl() {
            return url;
        }

        public String getMarketUrl() {
            return marketUrl;
        }

        public int getOpenType() {
            return openType;
        }

        /**
         * Holds the install check settings for a package. Its Parcel order is packageName,
         * timeout, freq.
         */
        public static class InstallCheck implements Parcelable {

            @SerializedName("package_name")
            private String packageName;

            @SerializedName("timeout")
            private int timeout;

            @SerializedName("freq")
            private int freq;

            protected InstallCheck(Parcel in) {
                packageName = in.readString();
                timeout = in.readInt();
                freq = in.readInt();
            }

            public static final Creator<InstallCheck> CREATOR = new Creator<InstallCheck>() {
                @Override
                public InstallCheck createFromParcel(Parcel in) {
                    return new InstallCheck(in);
                }

                @Override
                public InstallCheck[] newArray(int size) {
                    return new InstallCheck[size];
                }
            };

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(packageName);
                dest.writeInt(timeout);
                dest.writeInt(freq);
            }
        }
    }

}
