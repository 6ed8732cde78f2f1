/*
 * VAST video ad holding a VAST asset, a time-count asset and a video; validity needs a VAST object
 * with a non-empty tag plus the base checks.
 */
package com.fenreria.sdk;

import android.text.TextUtils;

import com.fenreria.sdk.AdAsset.TimeCount;
import com.fenreria.sdk.AdAsset.Vast;
import com.fenreria.sdk.AdAsset.Video;
import com.fenreria.sdk.core.annotation.AdAssetId;

public class VastVideoAdObject extends AdObject {

	@AdAssetId(id = 19)
	private Vast vast;
	@AdAssetId(id = 22)
	private TimeCount timeCount;
	/**
	 * Not annotated like the other two fields; it is set only through setVideo and is not part of
	 * isValid.
	 */
	private Video video;

	public void setVideo(Video video) {
		this.video = video;
	}

	public Vast getVast() {
		return this.vast;
	}

	public TimeCount getTimeCount() {
		return this.timeCount;
	}

	public Video getVideo() {
		return this.video;
	}

	@Override
	public boolean isValid() {
		return this.vast != null && !TextUtils.isEmpty(this.vast.getVastTag()) && super.isValid();
	}

	@Override
	public String toString() {
		return "VastVideoAdObject(vast=" + getVast() + ", timeCount=" + getTimeCount() + ", video=" + getVideo() + ")";
	}
}
