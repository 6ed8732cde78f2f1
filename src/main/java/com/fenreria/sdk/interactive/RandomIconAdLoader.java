/*
 * Shows a rotating floating icon ad inside an InteractiveAdView. fetchAd requests a
 * RandomInteractiveAdBean, and setAd stores it and calls showAsset, which loads one asset image
 * into the icon view and schedules the next asset on a main-thread Handler. imageCallback records
 * which asset actually appeared and sends impression trackers, while the icon and close click
 * listeners send click or close trackers and report to the listener. ad, currentIndex and
 * shownIndex are shared by all of these paths. destroy cancels the fetch, the image load and the
 * pending rotation and resets that state, so a later fetchAd starts over.
 */
package com.fenreria.sdk.interactive;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.fenreria.sdk.Callback;
import com.fenreria.sdk.Cancelable;
import com.fenreria.sdk.InteractiveAdApi;
import com.fenreria.sdk.LoadCallback;
import com.fenreria.sdk.ManagerFactory;
import com.fenreria.sdk.OfflineManager;
import com.fenreria.sdk.core.AdClickHandler;
import com.fenreria.sdk.core.FenreRiaSdk;
import com.fenreria.sdk.core.TrackerManager;
import com.fenreria.sdk.interactive.bean.RandomInteractiveAdBean;

class RandomIconAdLoader implements InteractiveAdLoader {

    /**
     * The view is fixed for the loader's lifetime, and its icon and close views get their click
     * listeners once, in the constructor.
     */
    private final InteractiveAdView adView;
    /**
     * Index of the asset whose image last finished loading. It is -1 until the first image
     * succeeds and again after destroy, and while it is -1 icon clicks do nothing.
     */
    private int shownIndex = -1;
    /**
     * Index of the asset being loaded or rotated to, which can run ahead of shownIndex while an
     * image is still loading.
     */
    private int currentIndex = -1;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Each run advances one asset, and showAsset wraps an out-of-range index to 0, so with three
     * assets the order is 0, 1, 2, 0.
     */
    private final Runnable rotateTask = () -> showAsset(currentIndex + 1);
    private RandomInteractiveAdBean ad;
    private boolean closeVisible;
    /**
     * Non-null only while a fetch is pending, which is what lets fetchAd refuse overlapping
     * requests.
     */
    private Cancelable fetchCall;
    private Cancelable imageRequest;

    private InteractiveAdListener listener;

    public RandomIconAdLoader(InteractiveAdView adView) {
        this.adView = adView;
        adView.getIconView().setOnClickListener(v -> {
            if (this.ad == null) {
                return;
            }
            if (adView.getVisibility() != View.VISIBLE) {
                return;
            }
            // Clicks before any image has loaded are ignored, so no click is tracked for an asset
            // the user never saw.
            if (shownIndex < 0) {
                return;
            }
            RandomInteractiveAdBean.Tracker tracker;
            if ((tracker = this.ad.getWidgetTracker()) != null) {
                // The widget click tracker fires first, then the click tracker of the asset on
                // screen, chosen by shownIndex and bounds-checked against the list.
                TrackerManager.getInstance().track(new String[]{tracker.getClick()});
            }
            RandomInteractiveAdBean.FloatIconAsset[] assertList;
            if ((assertList = this.ad.getAssertList()) != null && shownIndex >= 0 && shownIndex < assertList.length && (tracker = assertList[shownIndex].getTracker()) != null) {
                TrackerManager.getInstance().track(new String[]{tracker.getClick()});
            }
            if (TextUtils.isEmpty(this.ad.getLanding())) {
                Log.e("FenreRia-Interactive", "load page url is empty");
            } else {
                // Only cacheEnum 1 opens the landing page in offline mode, although setAd
                // prefetched the page for both 1 and 2.
                boolean offlineMode = this.ad.getCacheEnum() == 1;
                AdClickHandler.openWebViewPage(adView.getContext(), this.ad.getLanding(), true, offlineMode);
            }
            if (listener != null) {
                listener.onAdClicked(null);
            }
        });
        adView.getCloseView().setOnClickListener(v -> {
            if (this.ad == null) {
                return;
            }
            if (adView.getVisibility() != View.VISIBLE) {
                return;
            }
            adView.setVisibility(View.GONE);
            RandomInteractiveAdBean.Tracker tracker;
            if ((tracker = this.ad.getWidgetTracker()) != null) {
                TrackerManager.getInstance().track(new String[]{tracker.getClose()});
            }
            RandomInteractiveAdBean.FloatIconAsset[] assertList;
            // The close tracker sent is the one of the asset at currentIndex, bounds-checked
            // before access.
            if ((assertList = this.ad.getAssertList()) != null && currentIndex >= 0 && currentIndex < assertList.length && (tracker = assertList[currentIndex].getTracker()) != null) {
                TrackerManager.getInstance().track(new String[]{tracker.getClose()});
            }
            // destroy clears ad and the indexes, so a second close tap returns at the null check
            // and no further rotation runs.
            this.destroy();
            adView.getIconView().setImageDrawable(null);

            if (listener != null) {
                listener.onAdClosed(null);
            }
        });
    }

    private void setAd(RandomInteractiveAdBean ad, boolean closeVisible) {
        this.ad = ad;
        this.closeVisible = closeVisible;
        Context context;
        // The landing page cache is touched only when the SDK has a context and the landing URL is
        // non-empty. cacheEnum 1 or 2 prefetches the HTML, and any other value evicts it.
        if ((context = FenreRiaSdk.getInstance().getContext()) != null && this.ad != null && !TextUtils.isEmpty(this.ad.getLanding())) {
            if (this.ad.getCacheEnum() == 1 || this.ad.getCacheEnum() == 2) {
                OfflineManager.getInstance(context).prefetchHtml(this.ad.getLanding(), null);
            } else {
                OfflineManager.getInstance(context).evict(this.ad.getLanding());
            }
        }
        // Always starts from the first asset, whatever index a previous ad had reached.
        showAsset(0);
    }

    private void showAsset(int index) {
        // Nothing is loaded or scheduled while the view is detached, so rotation stops until
        // onVisibilityChanged or setAd calls in again.
        if (adView.isDetachedFromWindow()) {
            return;
        }
        if (ad == null) {
            return;
        }
        // Example: with 3 assets, an index of 3 or -1 becomes 0.
        if (index >= 0 && index < ad.getAssertList().length) {
            currentIndex = index;
        } else {
            currentIndex = 0;
        }
        String img;
        if (TextUtils.isEmpty((img = ad.getAssertList()[currentIndex].getImg()))) {
            Log.e("FenreRia-Interactive", "Data problem");
            // An asset without an image is skipped in favour of the next one, while any asset has
            // an image to show.
            for (RandomInteractiveAdBean.FloatIconAsset asset : ad.getAssertList()) {
                if (!TextUtils.isEmpty(asset.getImg())) {
                    showAsset(currentIndex + 1);
                    return;
                }
            }
        } else {
            // The pending image request is cancelled before another starts, so imageRequest refers
            // only to the latest load.
            if (imageRequest != null) {
                imageRequest.cancel();
                imageRequest = null;
            }
            imageRequest = ManagerFactory.createManager(((FrameLayout) adView).getContext()).load(img)
                    .listener(imageCallback)
                    .into(adView.getIconView());
            handler.removeCallbacks(rotateTask);
            // assertInterval is in seconds: 3 gives 3000 ms, and 0 or a negative value falls back
            // to 10000 ms. Removing the earlier post first keeps a single rotation pending.
            handler.postDelayed(rotateTask, ad.getAssertInterval() > 0 ? ad.getAssertInterval() * 1000 : 10 * 1000);
        }
    }

    @Override
    public void onVisibilityChanged(int visibility) {
        // Becoming visible reloads the current asset and restarts the timer. Any other visibility
        // only cancels the pending rotation and keeps ad and the indexes.
        if (visibility == View.VISIBLE) {
            if (ad != null) {
                showAsset(currentIndex);
            }
        } else {
            handler.removeCallbacks(rotateTask);
        }
    }

    @Override
    public void fetchAd(Context context, boolean closeVisible, String unitId) {
        // A second call while one is pending is dropped with a log, not queued.
        if (fetchCall != null) {
            Log.e("FenreRia-Interactive", "is fetching. please try again later.");
            return;
        }

        fetchCall = InteractiveAdApi.queryRandomAds(context, unitId, new LoadCallback<RandomInteractiveAdBean>() {
            @Override
            public void onSuccess(RandomInteractiveAdBean res) {
                // Cleared first, so a new fetch can start even if the result below is discarded.
                fetchCall = null;
                if (adView.isDetachedFromWindow()) {
                    return;
                }
                // onAdLoaded is reported before the asset list is checked. A null response or an
                // empty list only logs, and nothing is shown.
                if (listener != null) {
                    listener.onAdLoaded(null);
                }
                if (res != null && res.getAssertList() != null && res.getAssertList().length > 0) {
                    setAd(res, closeVisible);
                } else {
                    Log.e("FenreRia-Interactive", "Data format error");
                }
            }

            @Override
            public void onError(int error, String errorMsg, String data) {
                Log.e("FenreRia-Interactive", "fetch data failed, please check the network");
                fetchCall = null;
                if (listener != null) {
                    InteractiveAdError adError;
                    // Error mapping: -1000 becomes 5003, a positive code such as 404 passes
                    // through with the server message, and 0 or any other negative code becomes
                    // 5005.
                    if (error == -1000) {
                        adError = new InteractiveAdError(5003, "Request Error: " + error);
                    } else {
                        if (error > 0) {
                            adError = new InteractiveAdError(error, errorMsg);
                        } else {
                            adError = new InteractiveAdError(5005, "Request Error: " + error);
                        }
                    }
                    listener.onAdLoadFailure(null, adError);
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
        if (imageRequest != null) {
            imageRequest.cancel();
            imageRequest = null;
        }
        handler.removeCallbacks(rotateTask);
        adView.getIconView().setImageDrawable(null);
        ad = null;
        // currentIndex goes to 0 rather than -1. setAd calls showAsset(0) anyway, so the next ad
        // still starts at the first asset.
        currentIndex = 0;
        shownIndex = -1;
    }

    @Override
    public void setListener(InteractiveAdListener listener) {
        this.listener = listener;
    }

    /**
     * Shared by every image load, and its callbacks read ad and currentIndex as they stand when
     * the load finishes.
     */
    private final Callback<Drawable> imageCallback = new Callback<Drawable>() {
        @Override
        public void onSuccess(Drawable res) {
            imageRequest = null;
            final View closeView = adView.getCloseView();
            if (ad == null || closeView == null) {
                return;
            }
            // The close button follows the closeVisible flag passed to fetchAd, and it is set only
            // once an image is on screen.
            if (closeVisible) {
                closeView.setVisibility(View.VISIBLE);
            } else {
                closeView.setVisibility(View.GONE);
            }
            // From here on, icon clicks are credited to this asset.
            shownIndex = currentIndex;

            // impression tracking, sent once per tracker
            RandomInteractiveAdBean.Tracker tracker;
            // The tracked flag lives on the bean instance. Each fetched ad therefore reports the
            // widget impression and onAdImpression once, however many times the rotation comes
            // round.
            if ((tracker = ad.getWidgetTracker()) != null && !tracker.isTracked()) {
                tracker.markTracked();
                TrackerManager.getInstance().track(new String[]{tracker.getImpl()});
                if (listener != null) {
                    listener.onAdImpression(null);
                }
            }
            RandomInteractiveAdBean.FloatIconAsset[] assertList;
            // Each asset's impression is sent the first time that asset's image loads.
            if ((assertList = ad.getAssertList()) != null && currentIndex >= 0 && currentIndex < assertList.length && (tracker = assertList[currentIndex].getTracker()) != null && !tracker.isTracked()) {
                tracker.markTracked();
                TrackerManager.getInstance().track(new String[]{tracker.getImpl()});
            }
        }

        @Override
        public void onFailure() {
            // A failed image leaves shownIndex unchanged and does not stop the rotation already
            // scheduled by showAsset.
            imageRequest = null;
            if (listener != null) {
                InteractiveAdError adError = new InteractiveAdError(5000, "Load image.");
                listener.onError(null, adError);
            }
        }
    };
}
