/*
 * Ad object that holds a countdown asset, bound by asset id 22, and a video set through its
 * setter; whether it is valid is left to AdObject.
 */
package com.fenreria.sdk;

import com.fenreria.sdk.AdAsset.TimeCount;
import com.fenreria.sdk.AdAsset.Video;
import com.fenreria.sdk.core.annotation.AdAssetId;

public class WebVideoAdObject extends AdObject{
    @AdAssetId(id = 22)
     private TimeCount timeCount;
    private Video video;


    @Override
    public boolean isValid() {
        // Returns exactly the parent's result; neither the video nor the countdown is checked.
        if(super.isValid()){
            return true;
        }
        return false;
    }

    public void setVideo(Video video) {
        this.video = video;
    }

    public TimeCount getTimeCount() {
        return timeCount;

    }

    public Video getVideo() {
        return this.video;
    }

    @Override
    public String toString() {
        return "WebVideoAdObject(timeCount=" + this.getTimeCount() + ", video=" + this.getVideo() + ")";
    }
}
