/*
 * A mutable holder for one media file's value, id, delivery, type, bitrate, size, scaling flags
 * and API framework. Only value, delivery, type, width and height can be read back; the rest are
 * set and show up only in toString.
 */
package com.fenreria.sdk;

import java.math.BigInteger;

public class MediaFile {

    private String value;
    private String id;
    private String delivery;
    private String type;
    /**
     * BigInteger and Boolean fields stay null until set, so an unset size or flag reads back as
     * null rather than 0 or false.
     */
    private BigInteger bitrate;
    private BigInteger width;
    private BigInteger height;
    private Boolean scalable;
    private Boolean maintainAspectRatio;
    private String apiFramework;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setId(String _id) {
        id = _id;
    }

    public String getDelivery() {
        return delivery;
    }

    public void setDelivery(String _delivery) {
        delivery = _delivery;
    }

    public String getType() {
        return type;
    }

    public void setType(String _type) {
        type = _type;
    }

    public void setBitrate(BigInteger _bitrate) {
        bitrate = _bitrate;
    }

    public BigInteger getWidth() {
        return width;
    }

    public void setWidth(BigInteger _width) {
        width = _width;
    }

    public BigInteger getHeight() {
        return height;
    }

    public void setHeight(BigInteger _height) {
        height = _height;
    }

    public void setScalable(Boolean _scalable) {
        scalable = _scalable;
    }

    public void setMaintainAspectRatio(Boolean _maintainAspectRatio) {
        maintainAspectRatio = _maintainAspectRatio;
    }

    public void setApiFramework(String _apiFramework) {
        apiFramework = _apiFramework;
    }

    @Override
    public String toString() {
        // Prints every field, with null for any that was never set.
        return "MediaFile [value=" + value + ", id=" + id + ", delivery="
                + delivery + ", type=" + type + ", bitrate=" + bitrate
                + ", width=" + width + ", height=" + height + ", scalable="
                + scalable + ", maintainAspectRatio=" + maintainAspectRatio
                + ", apiFramework=" + apiFramework + "]";
    }

}
