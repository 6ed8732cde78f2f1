/*
 * Intermediate activity that launches the rewarded video player for a result and relays the
 * outcome to whoever started it. createIntent packs the ad's extras. onCreate forwards them to
 * SspRewardVideoShowActivity on first creation. onActivityResult copies the player's completed and
 * shown flags. The overridden finish always returns the ad id and those flags, and it reports
 * RESULT_OK only when a reward was earned.
 */
package com.fenreria.sdk.rewardedvideo;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.fenreria.sdk.AdData;
import com.fenreria.sdk.AdvertData;

public class RewardedVideoCacheActivity extends Activity implements DialogInterface.OnCancelListener {

    protected String adId;
    protected String from;
    /**
     * Starts true, and this class never changes it, so the result always reports the ad as loaded.
     */
    private boolean adLoaded = true;
    private boolean adShowed = false;
    private boolean adCompleted = false;
    private boolean rewarded = false;
    private float rewardValue = 0f;

    protected boolean destroyed = false;
    private static final int REQUEST_VIDEO_AD_CODE = 100;

    /**
     * The interstitial and unit id extras that onCreate reads are not set here. Callers add them
     * separately; when they are absent, they default to false and null.
     */
    public static Intent createIntent(Context context,
            String adId,
            String from,
            String source,
            String videoUrl,
            String videoPath,
            String coverUrl,
            int timeCount,
            AdvertData advertData) {

        Intent intent = new Intent(context, RewardedVideoCacheActivity.class);
        intent.putExtra("extra.id", adId);
        intent.putExtra("extra.from", from);
        intent.putExtra("extra.source", source);
        intent.putExtra("extra.video.url", videoUrl);
        intent.putExtra("extra.video.path", videoPath);
        intent.putExtra("extra.coverimg.url", coverUrl);
        intent.putExtra("extra.timecount", timeCount);
        intent.putExtra("extra.ad.data", advertData);

        return intent;
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String source = getIntent().getStringExtra("extra.source");
        adId = getIntent().getStringExtra("extra.id");
        from = getIntent().getStringExtra("extra.from");

        // The player is launched only on first creation. After a recreation the earlier launch is
        // still pending, and starting it again would open a second player.
        if (savedInstanceState == null) {
            String videoUrl = getIntent().getStringExtra("extra.video.url");
            String videoPath = getIntent().getStringExtra("extra.video.path");
            String imgPath = getIntent().getStringExtra("extra.coverimg.url");
            int timeCount = getIntent().getIntExtra("extra.timecount", 0);
            AdvertData v = getIntent().getParcelableExtra("extra.ad.data");
            boolean isInterstitialShow = getIntent().getBooleanExtra("extra.interstitial", false);
            String unitId = getIntent().getStringExtra("extra.unitid");

            // The parcelled AdvertData is cast to AdData, so the object passed to createIntent
            // must actually be an AdData.
            Intent playVideoIntent = SspRewardVideoShowActivity.createIntent(this, videoUrl, videoPath,
                    imgPath, timeCount, (AdData) v, from);

            playVideoIntent.putExtra("extra.interstitial", isInterstitialShow);
            playVideoIntent.putExtra("extra.unitid", unitId);
            startActivityForResult(playVideoIntent, REQUEST_VIDEO_AD_CODE);
        }
    }

    @Override
    protected void onDestroy() {
        destroyed = true;

        super.onDestroy();
    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        intent.putExtra("extra.id", adId);
        intent.putExtra("extra.ad_loaded", adLoaded);
        intent.putExtra("extra.ad_showed", adShowed);
        intent.putExtra("extra.ad_completed", adCompleted);

        if (rewarded) {
            intent.putExtra("extra.rewared_value", rewardValue);
            setResult(Activity.RESULT_OK, intent);
        } else {
            setResult(Activity.RESULT_CANCELED, intent);
        }

        super.finish();
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // The dialog's cancel closes the activity, and the pending transition is overridden after
        // finish so the close has no animation.
        finish();
        overridePendingTransition(0, 0);
    }

    protected void finishSafely() {
        // Skips finish once onDestroy has run, since a result that arrives that late has no live
        // activity to finish.
        if (destroyed) {
            return;
        }
        finish();
    }

    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data) {
        super.onActivityResult(reqCode, resCode, data);
        if (REQUEST_VIDEO_AD_CODE != reqCode) {
            return;
        }
        // Only an OK result copies the player's flags; a video played to its end is the reward.
        // Any result closes this activity.
        if (RESULT_OK == resCode) {
            adCompleted = data.getBooleanExtra("extra.iscompleted", false);
            adShowed = data.getBooleanExtra("extra.isshow", false);
            rewarded = adCompleted;
        }
        finishSafely();
    }
}
