/*
 * Splash ad holding a video asset; it is valid only when the video exists with a non-empty URL and
 * the base ad checks pass.
 */
package com.fenreria.sdk;

import android.text.TextUtils;

import com.fenreria.sdk.AdAsset.Video;
import com.fenreria.sdk.core.annotation.AdAssetId;

public class SplashVideoAdObject extends AdObject {
	@AdAssetId(id = 6)
	private Video video;

	@Override
	public boolean isValid() {
		return this.video != null && !TextUtils.isEmpty(this.video.getUrl()) && super.isValid();
	}

	public Video getVideo() {
		return this.video;
	}

	@Override
	public String toString() {
		return "SplashVideoAdObject(video=" + getVideo() + ")";
	}
}
