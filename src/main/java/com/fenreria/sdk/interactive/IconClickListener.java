/*
 * Handles taps on the loaded ad icon. When an ad is bound and the ad view is visible, it fires the
 * click tracker, opens the landing URL if there is one, and notifies the presenter's listener,
 * reading the presenter's state at the moment of the tap.
 */
package com.fenreria.sdk.interactive;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.fenreria.sdk.core.AdClickHandler;
import com.fenreria.sdk.core.TrackerManager;

class IconClickListener implements View.OnClickListener {

    final IconLoadCallback callback;

    IconClickListener(IconLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        // adData is null before binding and after the presenter's destroy, so taps then are
        // ignored.
        if (callback.presenter.adData == null) {
            return;
        }

        if (callback.presenter.view.getVisibility() != View.VISIBLE) {
            return;
        }

        // click tracker
        TrackerManager.getInstance().track(new String[]{callback.presenter.adData.getClick()});

        if (!TextUtils.isEmpty(callback.presenter.adData.getLanding())) {
            AdClickHandler.open(callback.presenter.view.getContext(), callback.presenter.adData.getLanding(), true);
        } else {
            Log.e("FenreRia-Interactive", "load page url is empty");
        }

        if (callback.presenter.listener != null) {
            callback.presenter.listener.onAdClicked(null);
        }
    }
}
