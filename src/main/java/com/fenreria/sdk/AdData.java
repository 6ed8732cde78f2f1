package com.fenreria.sdk;

import android.os.Parcel;

/** An ad of type "ssp", as AdTypeAdapter reads it; passed to the show activities as a Parcelable. */
public class AdData extends AdvertData {

    public AdData() {
    }

    protected AdData(Parcel in) {
        super(in);
    }

    public static final Creator<AdData> CREATOR = new Creator<AdData>() {
        @Override
        public AdData createFromParcel(Parcel in) {
            return new AdData(in);
        }

        @Override
        public AdData[] newArray(int size) {
            return new AdData[size];
        }
    };
}
