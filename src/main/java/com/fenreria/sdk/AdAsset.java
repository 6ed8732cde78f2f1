/*
 * Gson-mapped ad asset model: the outer class pairs a numeric id with the asset's raw JSON under
 * "data", and the nested static classes describe individual asset kinds, with @SerializedName
 * tying each field to its JSON key. Gson fills the private fields by reflection, so a key missing
 * from the JSON leaves a field at its Java default (0, false or null) or at its initializer. Image
 * and Images also implement Parcelable so they can be written to and read back from a Parcel.
 * Image and Video expose setters; the remaining classes only have getters.
 */
package com.fenreria.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class AdAsset {
    @SerializedName("id")
    private int id;
    /**
     * Kept as an untyped JsonObject, so whatever object sits under "data" is stored as-is and
     * callers must read it themselves; it stays null when the key is absent.
     */
    @SerializedName("data")
    private JsonObject data;

    public int getId() {
        return id;
    }

    public JsonObject getData() {
        return data;
    }

    @Override
    public String toString() {
        // JsonObject.toString prints data as compact JSON, or "null" when data was never set.
        return "AdAsset(id=" + this.getId() + ", data=" + this.getData() + ")";
    }

    /**
     * Wraps the array found under the "images" key; as a Parcelable the whole array crosses a
     * Parcel in one typed write.
     */
    public static class Images implements Parcelable {

        @SerializedName("images")
        private Image[] images;

        /**
         * Android finds this field by its name when rebuilding Images from a Parcel, so it has to
         * stay public static final and keep the name CREATOR.
         */
        public static final Creator<Images> CREATOR = new Creator<Images>() {
            @Override
            public Images createFromParcel(Parcel in) {
                return new Images(in);
            }

            @Override
            public Images[] newArray(int size) {
                return new Images[size];
            }
        };

        /**
         * Must mirror writeToParcel: the array is rebuilt element by element through
         * Image.CREATOR, and a null array written there comes back here as null.
         */
        protected Images(Parcel in) {
            images = in.createTypedArray(Image.CREATOR);
        }

        @Override
        public int describeContents() {
            // 0 because nothing written to the Parcel is a file descriptor.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // writeTypedArray stores the length and then hands each Image to its own
            // writeToParcel, passing flags through.
            dest.writeTypedArray(images, flags);
        }

        public Image[] getImages() {
            return images;
        }

        @Override
        public String toString() {
            // Arrays.deepToString prints each element through Image.toString, or "null" when the
            // array is null.
            return "AdAsset.Images(images=" + Arrays.deepToString(this.getImages()) + ")";
        }
    }

    /**
     * Holds only the "image" string, with no size fields, unlike Image.
     */
    public static class Icon {

        @SerializedName("image")
        private String image;

        public String getImage() {
            return image;
        }

        @Override
        public String toString() {
            return "AdAsset.Icon(image=" + this.getImage() + ")";
        }
    }

    /**
     * One image entry. The public no-arg constructor and setters let code build or adjust an Image
     * by hand as well as through Gson or a Parcel.
     */
    public static class Image implements Parcelable {
        @SerializedName("url")
        private String url;
        /**
         * The JSON keys "w" and "h" map to width and height, which stay 0 when the keys are
         * missing.
         */
        @SerializedName("w")
        private int width;
        @SerializedName("h")
        private int height;

        public static final Creator<Image> CREATOR = new Creator<Image>() {
            @Override
            public Image createFromParcel(Parcel in) {
                return new Image(in);
            }

            @Override
            public Image[] newArray(int size) {
                return new Image[size];
            }
        };

        public Image() {
        }

        /**
         * Reads url, then width, then height, the same order writeToParcel uses. Reordering only
         * one side would misassign values; for example, the stored height would be read into
         * width.
         */
        protected Image(Parcel in) {
            url = in.readString();
            width = in.readInt();
            height = in.readInt();
        }

        @Override
        public int describeContents() {
            // 0 because only a string and two ints are written, no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(url);
            dest.writeInt(width);
            dest.writeInt(height);
        }

        public String getUrl() {
            return url;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        @Override
        public String toString() {
            return "AdAsset.Image(url=" + this.getUrl() + ", w=" + this.getWidth() + ", h=" + this.getHeight() + ")";
        }
    }

    /**
     * Video asset mapped from keys such as "duration", "autoplay", "cover", "url", "w" and "h",
     * plus a needDownload flag.
     */
    public static class Video {

        @SerializedName("duration")
        private int duration;
        @SerializedName("autoplay")
        private boolean autoplay;
        @SerializedName("cover")
        private String cover;
        @SerializedName("url")
        private String url;
        @SerializedName("w")
        private int width;
        @SerializedName("h")
        private int height;
        private boolean needDownload = true;

        /**
         * Only url, width, height and needDownload can be set; duration, autoplay and cover come
         * solely from JSON.
         */
        public void setUrl(String url) {
            this.url = url;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public void setNeedDownload(boolean needDownload) {
            this.needDownload = needDownload;
        }

        public int getDuration() {
            return duration;
        }

        public boolean isAutoplay() {
            return autoplay;
        }

        public String getCover() {
            return cover;
        }

        public String getUrl() {
            return url;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public boolean isNeedDownload() {
            return needDownload;
        }

        @Override
        public String toString() {
            return "AdAsset.Video(duration=" + this.getDuration() + ", autoplay=" + this.isAutoplay() + ", cover=" + this.getCover() + ", url=" + this.getUrl() + ", w=" + this.getWidth() + ", h=" + this.getHeight() + ", needDownload=" + this.isNeedDownload() + ")";
        }
    }

    /**
     * Like Video but without a url; it carries the "vasttag" string in vastTag, and
     * "always_autoplay" is a separate flag from "autoplay".
     */
    public static class Vast {

        @SerializedName("duration")
        private int duration;
        @SerializedName("autoplay")
        private boolean autoplay;
        @SerializedName("always_autoplay")
        private boolean alwaysAutoplay;
        @SerializedName("cover")
        private String cover;
        @SerializedName("w")
        private int width;
        @SerializedName("h")
        private int height;
        @SerializedName("vasttag")
        private String vastTag;

        public int getDuration() {
            return duration;
        }

        public boolean isAutoplay() {
            return autoplay;
        }

        public boolean isAlwaysAutoplay() {
            return alwaysAutoplay;
        }

        public String getCover() {
            return cover;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public String getVastTag() {
            return vastTag;
        }

        @Override
        public String toString() {
            return "AdAsset.Vast(duration=" + this.getDuration() + ", autoplay=" + this.isAutoplay() + ", alwaysAutoplay=" + this.isAlwaysAutoplay() + ", cover=" + this.getCover() + ", w=" + this.getWidth() + ", h=" + this.getHeight() + ", vasttag=" + this.getVastTag() + ")";
        }
    }

    /**
     * A text and color pair. Tag and Sponsor below use the same two keys, and Button adds
     * "stroke".
     */
    public static class Text {
        @SerializedName("text")
        private String text;
        @SerializedName("color")
        private String color;

        public String getText() {
            return text;
        }

        public String getColor() {
            return color;
        }

        @Override
        public String toString() {
            return "AdAsset.Text(text=" + this.getText() + ", color=" + this.getColor() + ")";
        }
    }

    public static class Button {
        @SerializedName("text")
        private String text;

        @SerializedName("color")
        private String color;

        @SerializedName("stroke")
        private String stroke;

        public String getText() {
            return text;
        }

        public String getColor() {
            return color;
        }

        public String getStroke() {
            return stroke;
        }

        @Override
        public String toString() {
            return "AdAsset.Button(text=" + this.getText() + ", color=" + this.getColor() + ", stroke=" + this.getStroke() + ")";
        }
    }

    public static class Tag {

        @SerializedName("text")
        private String text;
        @SerializedName("color")
        private String color;

        public String getText() {
            return text;
        }

        public String getColor() {
            return color;
        }

        @Override
        public String toString() {
            return "AdAsset.Tag(text=" + this.getText() + ", color=" + this.getColor() + ")";
        }
    }

    public static class Sponsor {
        @SerializedName("text")
        private String text;
        @SerializedName("color")
        private String color;

        public String getText() {
            return text;
        }

        public String getColor() {
            return color;
        }

        @Override
        public String toString() {
            return "AdAsset.Sponsor(text=" + this.getText() + ", color=" + this.getColor() + ")";
        }
    }

    /**
     * A single int taken from "interval"; it is 0 when the key is missing.
     */
    public static class TimeCount {
        @SerializedName("interval")
        private int interval;

        public int getInterval() {
            return interval;
        }

        @Override
        public String toString() {
            return "AdAsset.TimeCount(interval=" + this.getInterval() + ")";
        }
    }

    /**
     * All four fields are strings read directly from their keys, and any of them is null when its
     * key is absent.
     */
    public static class AdChoices {
        @SerializedName("text")
        private String text;
        @SerializedName("color")
        private String color;
        @SerializedName("url")
        private String url;
        @SerializedName("img")
        private String img;

        public String getText() {
            return text;
        }

        public String getColor() {
            return color;
        }

        public String getUrl() {
            return url;
        }

        public String getImg() {
            return img;
        }

        @Override
        public String toString() {
            return "AdAsset.AdChoices(text=" + this.getText() + ", color=" + this.getColor() + ", url=" + this.getUrl() + ", img=" + this.getImg() + ")";
        }
    }

    /**
     * Wraps the single "link" string, which is null if the JSON lacks it.
     */
    public static class Link {

        @SerializedName("link")
        private String link;

        public String getLink() {
            return link;
        }

        @Override
        public String toString() {
            return "AdAsset.Link(link=" + this.getLink() + ")";
        }
    }
}
