/*
 * Holds one ad response: an array of assets and one AdLink that says where a click leads and how
 * it opens, with Gson JSON key names on each field. AdObject, AdLink and AdCheckInstall each
 * implement Parcelable by hand, so each writeToParcel must write fields in exactly the order its
 * Parcel constructor reads them back. AdLink nests an AdCheckInstall, and AdObjectStyle maps style
 * ids to the subclasses of AdObject that add typed asset fields.
 */
package com.fenreria.sdk.core.bean.asset;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;

/**
 * 广告返回结构体
 */
public class AdObject implements Parcelable {

    /**
     * Reads the single value that writeToParcel puts in the parcel; the AdLink class loader lets
     * readParcelable resolve AdLink.CREATOR, and a link written as null comes back as null.
     */
    public AdObject(Parcel in) {
        link = in.readParcelable(AdLink.class.getClassLoader());
    }

    /**
     * Leaves assets and link null until the setters fill them.
     */
    public AdObject() {
    }

    /**
     * The base class returns true for every instance, and none of the subclasses in this package
     * override it.
     */
    public boolean isStructAvalid() {
        return true;
    }

    @Override
    public int describeContents() {
        // Zero means the flattened form holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only the link, so the Parcel constructor reads exactly one parcelable back; any
        // field added to the parcel has to be added on both sides in the same position.
        dest.writeParcelable(link, flags);
    }

    /**
     * Click target of an ad: a url and a market url, a landing type, an open type, flags and an
     * optional install check.
     */
    public static class AdLink implements Parcelable {
        @SuppressWarnings("FieldCanBeLocal")
        @SerializedName("url")
        private String url;

        @LandingType
        @SerializedName("landingtype")
        private int landingType;

        @SerializedName("trusted")
        private boolean trusted;

        @SerializedName("check_install")
        private AdCheckInstall checkInstall;

        @SerializedName("analytic")
        private boolean analytic = true;

        @SerializedName("market_url")
        private String marketUrl;

        /**
         * A JSON response without this key leaves the int at its default 0, which equals
         * OPEN_TYPE_CHORME_TABS.
         */
        @SerializedName("open_type")
        private int openType;

        /**
         * Read order url, landingType, trusted, checkInstall, analytic, marketUrl, openType must
         * mirror writeToParcel; each boolean travels as one byte and any nonzero byte reads as
         * true, and the value read here replaces the true from the analytic field initializer.
         */
        public AdLink(Parcel in) {
            url = in.readString();
            landingType = in.readInt();
            trusted = in.readByte() != 0;
            checkInstall = in.readParcelable(AdCheckInstall.class.getClassLoader());
            analytic = in.readByte() != 0;
            marketUrl = in.readString();
            openType = in.readInt();
        }

        /**
         * Parcel.readParcelable finds this static CREATOR field to rebuild an AdLink; newArray
         * supplies typed arrays for array reads.
         */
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

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(url);
            dest.writeInt(landingType);
            // True goes out as 1 and false as 0, the byte the constructor turns back into a
            // boolean.
            dest.writeByte((byte) (trusted ? 1 : 0));
            // writeParcelable records the class name ahead of the fields, which the constructor
            // resolves with the AdCheckInstall class loader; a null check-install writes a marker
            // that reads back as null.
            dest.writeParcelable(checkInstall, flags);
            dest.writeByte((byte) (analytic ? 1 : 0));
            dest.writeString(marketUrl);
            dest.writeInt(openType);
        }

        public String getUrl() {
            return url;
        }

        @LandingType
        public int getLandingType() {
            return landingType;
        }

        public boolean isTrusted() {
            return trusted;
        }

        public AdCheckInstall getCheckInstall() {
            return checkInstall;
        }

        public boolean isAnalytic() {
            return analytic;
        }

        public String getMarketUrl() {
            return marketUrl;
        }

        public int getOpenType() {
            return openType;
        }

        /**
         * With SOURCE retention and no members, this marker on landingType and its getter is
         * dropped by the compiler and does nothing at run time.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface LandingType {
        }

        /**
         * Values meant for landingType; the field itself accepts any int.
         */
        public static final int LANDING_TYPE_H5 = 1;
        public static final int LANDING_TYPE_APP_TIME = 2;
        public static final int LANDING_TYPE_DOWNLOAD = 3;

        public static final int OPEN_TYPE_CHORME_TABS = 0; //chrome 打开
        public static final int OPEN_TYPE_WEBVIEW = 1; //app 内 webview 打开
        public static final int OPEN_TYPE_APP_MARKET = 2; //应用市场打开


        /**
         * Install-check settings carried inside an AdLink; unlike AdLink it has setters, so its
         * values can be changed after it is built.
         */
        public static class AdCheckInstall implements Parcelable {
            @SerializedName("package_name")
            private String packageName;

            @SerializedName("timeout")
            private int timeout;

            @SerializedName("freq")
            private int freq;

            /**
             * Reads packageName, timeout and freq in the same order writeToParcel writes them.
             */
            public AdCheckInstall(Parcel in) {
                packageName = in.readString();
                timeout = in.readInt();
                freq = in.readInt();
            }

            public static final Creator<AdCheckInstall> CREATOR = new Creator<AdCheckInstall>() {
                @Override
                public AdCheckInstall createFromParcel(Parcel in) {
                    return new AdCheckInstall(in);
                }

                @Override
                public AdCheckInstall[] newArray(int size) {
                    return new AdCheckInstall[size];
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

            public String getPackageName() {
                return packageName;
            }

            public int getTimeout() {
                return timeout;
            }

            public int getFreq() {
                return freq;
            }

            public void setPackageName(String packageName) {
                this.packageName = packageName;
            }

            public void setTimeout(int timeout) {
                this.timeout = timeout;
            }

            public void setFreq(int freq) {
                this.freq = freq;
            }
        }

    }

    /**
     * Stays null when the JSON has no "assets" key.
     */
    @SerializedName("assets")
    private AdAsset[] assets;

    @SerializedName("link")
    private AdLink link;

    public void setAssets(AdAsset[] assets) {
        this.assets = assets;
    }

    public void setLink(AdLink link) {
        this.link = link;
    }

    public AdAsset[] getAssets() {
        return assets;
    }

    public AdLink getLink() {
        return link;
    }

    @Override
    public String toString() {
        // Arrays.deepToString prints a null array as "null" and calls toString on each asset in
        // turn.
        return "AdObject(" +
                "assets=" + Arrays.deepToString(this.getAssets()) +
                ", link=" + this.getLink() +
                ")";
    }

    /**
     * Lets readParcelable rebuild an AdObject through the Parcel constructor above.
     */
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
}
