/*
 * Receives the result of the icon image load that the presenter starts. On success it shows or
 * hides the close view according to closeVisible, fires the impression tracker, notifies the
 * listener and attaches the click handler. On failure it reports error 5000. Either way it clears
 * iconRequest, which marks the load as finished.
 */
package com.fenreria.sdk.interactive;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.fenreria.sdk.Callback;
import com.fenreria.sdk.core.TrackerManager;

class IconLoadCallback implements Callback<Drawable> {

    final InteractiveAdPresenter presenter;

    IconLoadCallback(InteractiveAdPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onSuccess(Drawable result) {
        presenter.iconRequest = null;

        final View closeView = presenter.view.getCloseView();
        // Skipped when destroy cleared the ad before the image arrived, so no impression is
        // counted for it.
        if (presenter.adData != null && closeView != null) {
            if (presenter.closeVisible) {
                closeView.setVisibility(View.VISIBLE);
            } else {
                closeView.setVisibility(View.GONE);
            }

            // icon impression tracker
            TrackerManager.getInstance().track(new String[]{presenter.adData.getImpl()});

            if (presenter.listener != null) {
                presenter.listener.onAdImpression(null);
            }

            presenter.view.getIconView().setOnClickListener(new IconClickListener(this));
        }
    }

    @Override
    public void onFailure() {
        presenter.iconRequest = null;

        if (presenter.listener != null) {
            InteractiveAdError error = new InteractiveAdError(5000, "Load image.");
            presenter.listener.onError(null, error);
        }
    }
}
