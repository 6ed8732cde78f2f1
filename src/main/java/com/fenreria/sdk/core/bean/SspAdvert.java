/*
 * Marks an advert as coming from the SSP path and requires a valid attached AdObject for it to
 * pass the structure check. It parcels itself with its own field layout rather than AdvertData's.
 */
package com.fenreria.sdk.core.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenreria.sdk.core.bean.asset.AdObject;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

public class SspAdvert extends AdvertData implements Parcelable {


    public static final Creator<SspAdvert> CREATOR = new Creator<SspAdvert>() {
        @Override
        public SspAdvert createFromParcel(Parcel in) {
            return new SspAdvert(in);
        }

        @Override
        public SspAdvert[] newArray(int size) {
            return new SspAdvert[size];
        }
    };

    /**
     * Copies every field of the given advert by reference, then forces type to "ssp" whatever the
     * source held.
     */
    public SspAdvert(AdvertData advert) {
        super(advert);
        setType("ssp");
    }

    public SspAdvert() {}

    /**
     * There is no super(in) call, so AdvertData's empty constructor runs first. Fields are then
     * read in the exact order this class's writeToParcel writes them, which differs from
     * AdvertData's order, so such a parcel must be read through SspAdvert.CREATOR.
     */
    public SspAdvert(Parcel in) {
        super.impid = in.readString();
        super.styleId = in.readString();
        super.type = in.readString();
        super.orderId = in.readString();
        super.sid = in.readString();
        super.crid = in.readString();
        super.landingPageVersion = in.readLong();
        String extraStr = in.readString();
        if (extraStr != null) {
            super.extra =
                    new GsonBuilder().create().fromJson(extraStr, JsonObject.class);
        }
        super.imptrackers = in.createTypedArray(AdImpTracker.CREATOR);
        super.clickTrackers = in.createStringArray();
        super.config = in.readParcelable(AdConfig.class.getClassLoader());
        super.adObject = in.readParcelable(AdObject.class.getClassLoader());
    }


    /**
     * Fails when no AdObject is attached, as after Gson parsing alone, or when the AdObject's own
     * check fails; otherwise the base result decides.
     */
    @Override
    public boolean isStructAvalid() {
        if (adObject == null) {
            return false;
        }
        if (adObject.isStructAvalid() == false) {
            return false;
        }
        return super.isStructAvalid();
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
        dest.writeLong(this.landingPageVersion);
        String extraStr = null;
        if (this.extra != null) {
            extraStr = this.extra.toString();
        }
        dest.writeString(extraStr);
        dest.writeTypedArray(this.imptrackers, flags);
        dest.writeStringArray(this.clickTrackers);
        dest.writeParcelable(this.config, flags);
        dest.writeParcelable(this.adObject, flags);
    }

}
