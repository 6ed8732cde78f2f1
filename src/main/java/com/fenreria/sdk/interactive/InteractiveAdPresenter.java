/*
 * Drives an interactive icon ad inside its view. fetchAd queries the ad data, bindAd loads the
 * icon into the view, and the shared IconLoadCallback and IconClickListener finish the impression
 * and click steps through this presenter's fields. fetchCall and iconRequest hold the pending
 * requests and also serve as busy markers; destroy cancels both and clears the ad. Tapping the
 * close view hides the whole ad view and reports onAdClosed.
 */
package com.fenreria.sdk.interactive;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.fenreria.sdk.Callback;
import com.fenreria.sdk.Cancelable;
import com.fenreria.sdk.InteractiveAdApi;
import com.fenreria.sdk.LoadCallback;
import com.fenreria.sdk.ManagerFactory;
import com.fenreria.sdk.interactive.bean.InteractiveAdBean;

class InteractiveAdPresenter implements InteractiveAdLoader {

    final InteractiveAdView view;
    /**
     * Holds the pending icon image load; IconLoadCallback clears it on success or failure, and
     * destroy clears it too.
     */
    Cancelable iconRequest;
    /**
     * Non-null while a fetch is in flight, so a second fetchAd during that time is refused.
     */
    private Cancelable fetchCall;
    InteractiveAdBean adData;
    InteractiveAdListener listener;
    /**
     * Decides whether the close view is shown once the icon loads; it comes from the fetchAd
     * argument.
     */
    boolean closeVisible;

    private final Callback<Drawable> iconCallback = new IconLoadCallback(this);

    public InteractiveAdPresenter(InteractiveAdView view) {
        this.view = view;
        view.getCloseView().setOnClickListener(v -> {
            InteractiveAdPresenter.this.view.setVisibility(View.GONE);
            if (listener != null) {
                listener.onAdClosed(null);
            }
        });
    }

    private void bindAd(InteractiveAdBean data, boolean closeVisible) {
        // Without an image URL nothing is bound: adData keeps its old value and no icon load
        // starts.
        if (TextUtils.isEmpty(data.getImage())) {
            Log.e("FenreRia-Interactive", "icon url is empty");
            return;
        }

        this.adData = data;
        this.closeVisible = closeVisible;

        // The image loads straight into the icon view, and iconCallback receives the result.
        iconRequest = ManagerFactory.createManager(view.getContext()).load(data.getImage()).listener(iconCallback).into(view.getIconView());
    }

    @Override
    public void onVisibilityChanged(int visibility) {

    }

    @Override
    public void fetchAd(Context context, boolean closeVisible, String requestId) {
        if (fetchCall != null) {
            Log.e("FenreRia-Interactive", "is fetching. please try again later.");
            return;
        }
        fetchCall = InteractiveAdApi.queryInteractiveAds(context, requestId, new LoadCallback<InteractiveAdBean>() {
            @Override
            public void onSuccess(InteractiveAdBean data) {
                fetchCall = null;
                // A response that arrives after the view has left the window is dropped without
                // any listener call.
                if (view.isDetachedFromWindow()) {
                    return;
                }

                // onAdLoaded fires before the data is checked, so it is sent even when data is
                // null.
                if (listener != null) {
                    listener.onAdLoaded(null);
                }

                if (data != null) {
                    bindAd(data, closeVisible);
                } else {
                    Log.e("FenreRia-Interactive", "Data format error");
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg, String responseStr) {
                Log.e("FenreRia-Interactive", "fetch data failed, please check the network");
                fetchCall = null;

                if (listener != null) {
                    InteractiveAdError error;
                    // -1000 becomes 5003; a positive code such as 404 passes through with the
                    // server message; any other value, e.g. -1, becomes 5005 "Request Error: -1".
                    if (errorCode == -1000) {
                        error = new InteractiveAdError(5003, "Request Error: " + errorCode);
                    } else if (errorCode > 0) {
                        error = new InteractiveAdError(errorCode, errorMsg);
                    } else {
                        error = new InteractiveAdError(5005, "Request Error: " + errorCode);
                    }
                    listener.onAdLoadFailure(null, error);
                }
            }
        });
    }

    @Override
    public void destroy() {
        if (fetchCall != null) {
            fetchCall.cancel();
            fetchCall = null;
        }

        if (iconRequest != null) {
            iconRequest.cancel();
            iconRequest = null;
        }

        view.getIconView().setImageDrawable(null);
        this.adData = null;
    }

    @Override
    public void setListener(InteractiveAdListener listener) {
        this.listener = listener;
    }
}
