/*
 * Launched with an app key and secret as intent extras, the activity initialises the ad SDK and
 * waits for its callback. Only inside that callback does it read the system property "ad" to pick
 * one ad format and "unit" to pick the unit id, with a different default unit for each format.
 * Each show method gets or builds the ad, sets a listener that prints every callback through
 * print, and then starts the load; most formats show from the load-success callback. The listeners
 * share finishedRun, which ExampleRun polls: depending on the format it becomes true on a failure,
 * a close or the first impression, or at once when "ad" names no known format.
 */
package com.fenreria.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.fenreria.sdk.ads.AdType;
import com.fenreria.sdk.ads.AdView;
import com.fenreria.sdk.core.AdError;
import com.fenreria.sdk.core.AdListener;
import com.fenreria.sdk.core.FenreRiaSdk;
import com.fenreria.sdk.core.FenreriaAd;
import com.fenreria.sdk.core.SdkConfig;
import com.fenreria.sdk.core.SdkConfiguration;
import com.fenreria.sdk.interactive.InteractiveAdListener;
import com.fenreria.sdk.interactive.InteractiveAdView;
import com.fenreria.sdk.interactive.LandingPageAd;
import com.fenreria.sdk.interactive.LandingPageAdListener;
import com.fenreria.sdk.interactive.PopupBannerAd;
import com.fenreria.sdk.interactive.PopupBannerAdListener;
import com.fenreria.sdk.interstitial.InterstitialAd;
import com.fenreria.sdk.interstitial.InterstitialAdListener;
import com.fenreria.sdk.nativead.NativeAd;
import com.fenreria.sdk.nativead.NativeAdListener;
import com.fenreria.sdk.nativead.NativeAdView;
import com.fenreria.sdk.nativead.NativeAdViewBinder;
import com.fenreria.sdk.rewardedvideo.RewardedVideoAd;
import com.fenreria.sdk.rewardedvideo.RewardedVideoListener;
import com.fenreria.sdk.splash.SplashAd;
import com.fenreria.sdk.splash.SplashAdListener;

import java.util.Collections;

/**
 * The host app: initialises the SDK with the app key and secret it is given, loads and shows the
 * ad kind named by the system property "ad" for the unit "unit", and prints each listener callback
 * on its own line.
 */
public class ExampleActivity extends Activity {
    /**
     * Keys of the two intent extras read once in onCreate; ExampleRun fills them from the server
     * inventory, and a missing extra reaches SdkConfiguration as null.
     */
    public static final String EXTRA_APP_KEY = "app_key";
    public static final String EXTRA_APP_SECRET = "app_secret";

    /**
     * Set to true only inside listener or initialization callbacks and never reset, so once the
     * run ends it stays ended; ExampleRun reads it from the same package to stop its loop.
     */
    boolean finishedRun;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A plain FrameLayout fills the content area; showIcon and showAdView later add their
        // views to android.R.id.content, cast to FrameLayout.
        setContentView(new FrameLayout(this));
        SdkConfiguration configuration = new SdkConfiguration(
                getIntent().getStringExtra(EXTRA_APP_KEY), getIntent().getStringExtra(EXTRA_APP_SECRET));
        // Loading and showing start only in this callback, so no show method runs before the SDK
        // reports that initialization has finished.
        FenreRiaSdk.initialize(getApplication(), configuration, () -> {
            SdkConfig config = SdkConfig.getInstance();
            print("onInitializationFinished: initialized=" + FenreRiaSdk.isInitialized()
                    + " version=" + FenreRiaSdk.getVersion() + " trackingId=" + config.trackingId
                    + " publisherInfo=" + config.publisherInfo);
            // The property is read again in each branch, and a null value matches none of them;
            // for example, "ad=banner" with no "unit" set calls showAdView("6001", AdType.BANNER).
            if ("interstitial".equals(System.getProperty("ad"))) {
                showInterstitial(System.getProperty("unit", "2001"));
            } else if ("native".equals(System.getProperty("ad"))) {
                showNative(System.getProperty("unit", "5001"));
            } else if ("rewarded".equals(System.getProperty("ad"))) {
                showRewarded(System.getProperty("unit", "4001"));
            } else if ("splash".equals(System.getProperty("ad"))) {
                showSplash(System.getProperty("unit", "1001"));
            } else if ("icon".equals(System.getProperty("ad"))) {
                showIcon(System.getProperty("unit", "3001"));
            } else if ("landing".equals(System.getProperty("ad"))) {
                showLandingPage(System.getProperty("unit", "3003"));
            } else if ("popup".equals(System.getProperty("ad"))) {
                showPopupBanner(System.getProperty("unit", "3002"));
            } else if ("banner".equals(System.getProperty("ad"))) {
                showAdView(System.getProperty("unit", "6001"), AdType.BANNER);
            } else if ("mrec".equals(System.getProperty("ad"))) {
                showAdView(System.getProperty("unit", "6002"), AdType.MREC);
            } else {
                // A missing or unknown "ad" value means nothing is loaded, so the run is marked
                // finished straight away.
                finishedRun = true;
            }
        });
    }

    /** Shows a rewarded video once it loads; the reward is onRewardedAdCompleted. */
    private void showRewarded(String unit) {
        // The activity is handed to RewardedVideoAd before the unit's instance is fetched, so the
        // later show has this activity to work from.
        RewardedVideoAd.updateActivity(this);
        RewardedVideoAd ad = RewardedVideoAd.getInstance(unit);
        // The listener is set before loadAd, so the load result cannot arrive while no listener is
        // set.
        ad.setRewardedVideoListener(new RewardedVideoListener() {
            @Override
            public void onRewardedAdLoadSuccess(FenreriaAd loaded) {
                print("onRewardedAdLoadSuccess: unit=" + loaded.getUnitId());
                // Showing from the success callback means show is only called on an ad that has
                // loaded.
                ad.show();
            }

            @Override
            public void onRewardedAdLoadFailure(FenreriaAd failed, AdError error) {
                print("onRewardedAdLoadFailure: " + error);
                finishedRun = true;
            }

            @Override
            public void onRewardedAdShowed(FenreriaAd shown) {
                print("onRewardedAdShowed: unit=" + shown.getUnitId());
            }

            @Override
            public void onRewardedAdShowError(FenreriaAd failed, AdError error) {
                print("onRewardedAdShowError: " + error);
                finishedRun = true;
            }

            @Override
            public void onRewardedAdCompleted(FenreriaAd rewarded) {
                // The reward alone does not end the run; a later close, or a load or show failure,
                // does.
                print("onRewardedAdCompleted: unit=" + rewarded.getUnitId() + " (the reward)");
            }

            @Override
            public void onRewardedAdClosed(FenreriaAd closed) {
                print("onRewardedAdClosed: unit=" + closed.getUnitId());
                finishedRun = true;
            }

            @Override
            public void onRewardedAdClick(FenreriaAd clicked) {
                print("onRewardedAdClick: unit=" + clicked.getUnitId());
            }
        });
        ad.loadAd();
    }

    /** Shows a splash over this app's screen once it loads. */
    private void showSplash(String unit) {
        // Unlike NativeAd, this ad is fetched by unit id through getInstance rather than built
        // with new.
        SplashAd ad = SplashAd.getInstance(unit);
        ad.setAdListener(new SplashAdListener() {
            @Override
            public void onAdLoaded(FenreriaAd loaded) {
                print("onAdLoaded: unit=" + loaded.getUnitId());
                // The splash is drawn over this activity's content view, so no separate screen is
                // started for it.
                ad.show(ExampleActivity.this, findViewById(android.R.id.content));
            }

            @Override
            public void onAdLoadFailure(FenreriaAd failed, AdError error) {
                print("onAdLoadFailure: " + error);
                finishedRun = true;
            }

            @Override
            public void onError(FenreriaAd failed, AdError error) {
                print("onError: " + error);
                finishedRun = true;
            }

            @Override
            public void onAdClicked(FenreriaAd clicked) {
                print("onAdClicked: unit=" + clicked.getUnitId());
            }

            @Override
            public void onAdImpression(FenreriaAd shown) {
                print("onAdImpression: unit=" + shown.getUnitId());
            }

            @Override
            public void onAdClosed(FenreriaAd closed) {
                print("onAdClosed: unit=" + closed.getUnitId());
                finishedRun = true;
            }
        });
        ad.loadAd();
    }

    /** Places a floating icon ad in a corner of this app's screen. */
    private void showIcon(String unit) {
        InteractiveAdView adView = new InteractiveAdView(this);
        // The icon is 72 dp square, turned into pixels with the screen density: 2.0 gives 144 px
        // and 1.5 gives 108 px; Math.round handles fractional densities.
        int size = Math.round(72 * getResources().getDisplayMetrics().density);
        ((FrameLayout) findViewById(android.R.id.content)).addView(adView,
                new FrameLayout.LayoutParams(size, size, Gravity.BOTTOM | Gravity.RIGHT));
        adView.setListener(new InteractiveAdListener() {
            @Override
            public void onAdClosed(FenreriaAd ad) {
                print("onAdClosed");
            }

            @Override
            public void onError(FenreriaAd ad, AdError error) {
                print("onError: " + error);
                finishedRun = true;
            }

            @Override
            public void onAdLoaded(FenreriaAd ad) {
                print("onAdLoaded");
            }

            @Override
            public void onAdLoadFailure(FenreriaAd ad, AdError error) {
                print("onAdLoadFailure: " + error);
                finishedRun = true;
            }

            @Override
            public void onAdClicked(FenreriaAd ad) {
                print("onAdClicked");
            }

            @Override
            public void onAdImpression(FenreriaAd ad) {
                print("onAdImpression");
                // For the icon, the first impression ends the run, while a close is only printed.
                finishedRun = true;
            }
        });
        // The view loads its own unit, so unlike the other formats no ad object is kept here.
        adView.loadAd(unit, true);
    }

    /** Opens a landing page ad once it loads. */
    private void showLandingPage(String unit) {
        LandingPageAd ad = LandingPageAd.getInstance(unit);
        ad.setAdListener(new LandingPageAdListener() {
            @Override
            public void onAdLoadSuccess(FenreriaAd loaded) {
                print("onAdLoadSuccess: unit=" + loaded.getUnitId());
                // Only the first load success shows the page. The flag is set before show, so the
                // run counts as finished as soon as show is called, and a second success only
                // prints.
                if (!finishedRun) {
                    finishedRun = true;
                    ad.show();
                }
            }

            @Override
            public void onAdLoadFailure(FenreriaAd failed, AdError error) {
                print("onAdLoadFailure: " + error);
                finishedRun = true;
            }
        });
        ad.loadAd();
    }

    /** Opens a popup banner once it loads. */
    private void showPopupBanner(String unit) {
        PopupBannerAd ad = PopupBannerAd.getInstance(unit);
        ad.setPopupBannerAdListener(new PopupBannerAdListener() {
            @Override
            public void onAdLoadSuccess(FenreriaAd loaded) {
                print("onAdLoadSuccess: unit=" + loaded.getUnitId());
                // The popup ends the run at load success, before show, and has no guard against a
                // second success.
                finishedRun = true;
                ad.show();
            }

            @Override
            public void onAdLoadFailure(FenreriaAd failed, AdError error) {
                print("onAdLoadFailure: " + error);
                finishedRun = true;
            }
        });
        ad.loadAd();
    }

    /** Places a banner or MREC view at the top of this app's screen and loads it. */
    private void showAdView(String unit, AdType type) {
        // The unit and the format are fixed when the view is built; loadAd takes no arguments.
        AdView adView = new AdView(this, unit, type);
        ((FrameLayout) findViewById(android.R.id.content)).addView(adView,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded(FenreriaAd ad) {
                print("onAdLoaded: unit=" + ad.getUnitId());
            }

            @Override
            public void onAdLoadFailure(FenreriaAd ad, AdError error) {
                print("onAdLoadFailure: " + error);
                finishedRun = true;
            }

            @Override
            public void onError(FenreriaAd ad, AdError error) {
                // A display error here is only printed; only a load failure or an impression ends
                // the run.
                print("onError: " + error);
            }

            @Override
            public void onAdClicked(FenreriaAd ad) {
                print("onAdClicked: unit=" + ad.getUnitId());
            }

            @Override
            public void onAdImpression(FenreriaAd ad) {
                print("onAdImpression: unit=" + ad.getUnitId());
                // For banner and MREC, the first impression ends the run.
                finishedRun = true;
            }
        });
        adView.loadAd();
    }

    /** Binds a native ad into this app's own layout once it loads. */
    private void showNative(String unit) {
        NativeAd ad = new NativeAd(unit);
        ad.setAdListener(new NativeAdListener() {
            @Override
            public void onAdLoaded(FenreriaAd loaded) {
                // The text fields are read from the outer NativeAd, not from the callback's
                // argument, once the load has filled them.
                print("onAdLoaded: unit=" + loaded.getUnitId() + " title=" + ad.getTitle() + " body=" + ad.getBody()
                        + " callToAction=" + ad.getCallToAction());
                NativeAdView adView = new NativeAdView(ExampleActivity.this);
                // The binder maps each part of the ad to a view id in example_native_ad; the same
                // media and action ids are looked up again below for showView.
                adView.bind(new NativeAdViewBinder.Builder(R.layout.example_native_ad)
                        .setTitleTextViewId(R.id.example_ad_title).setBodyTextViewId(R.id.example_ad_body)
                        .setSponsorTextViewId(R.id.example_ad_sponsor).setTagTextViewId(R.id.example_ad_tag)
                        .setCallToActionButtonId(R.id.example_ad_action).setMediaViewId(R.id.example_ad_media).build());
                // The bound view replaces the whole content, including the FrameLayout set in
                // onCreate.
                setContentView(adView);
                // Only the action button is passed as clickable, and the media view goes in
                // separately, so clicks elsewhere in the layout are not the ad's clicks.
                ad.showView(adView, adView.findViewById(R.id.example_ad_media),
                        Collections.singletonList(adView.findViewById(R.id.example_ad_action)));
            }

            @Override
            public void onAdLoadFailure(FenreriaAd failed, AdError error) {
                print("onAdLoadFailure: " + error);
                finishedRun = true;
            }

            @Override
            public void onMediaDownloaded(FenreriaAd loaded) {
                print("onMediaDownloaded: unit=" + loaded.getUnitId());
            }

            @Override
            public void onError(FenreriaAd failed, AdError error) {
                print("onError: " + error);
            }

            @Override
            public void onAdClicked(FenreriaAd clicked) {
                print("onAdClicked: unit=" + clicked.getUnitId());
            }

            @Override
            public void onAdImpression(FenreriaAd shown) {
                print("onAdImpression: unit=" + shown.getUnitId());
                // For native ads, the first impression ends the run; a media download or display
                // error does not.
                finishedRun = true;
            }
        });
        ad.loadAd();
    }

    /**
     * Registers this activity with InterstitialAd, then loads the unit's ad and shows it once it
     * has loaded. Inside the listener the parameter named ad hides the outer local, so show is
     * reached by fetching the instance for the same unit again; the run ends on a load failure, a
     * show failure or a close.
     */
    private void showInterstitial(String unit) {
        InterstitialAd.updateActivity(this);
        InterstitialAd ad = InterstitialAd.getInstance(unit);
        ad.setAdListener(new InterstitialAdListener() {
            @Override
            public void onAdLoadSuccess(FenreriaAd ad) {
                print("onAdLoadSuccess: unit=" + ad.getUnitId());
                InterstitialAd.getInstance(unit).show();
            }

            @Override
            public void onAdLoadFailure(FenreriaAd ad, AdError adError) {
                print("onAdLoadFailure: " + adError);
                finishedRun = true;
            }

            @Override
            public void onAdShowed(FenreriaAd ad) {
                print("onAdShowed: unit=" + ad.getUnitId());
            }

            @Override
            public void onAdShowError(FenreriaAd ad, AdError adError) {
                print("onAdShowError: " + adError);
                finishedRun = true;
            }

            @Override
            public void onAdClosed(FenreriaAd ad) {
                print("onAdClosed: unit=" + ad.getUnitId());
                finishedRun = true;
            }

            @Override
            public void onAdClick(FenreriaAd ad) {
                print("onAdClick: unit=" + ad.getUnitId());
            }
        });
        ad.loadAd();
    }

    /**
     * Every line goes to standard output with the "[example]" prefix; ExampleRun uses the same
     * method for its own lines, so both appear in one stream.
     */
    static void print(String line) {
        System.out.println("[example] " + line);
    }
}
