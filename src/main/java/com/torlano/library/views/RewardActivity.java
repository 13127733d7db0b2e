/*
 * Offers a rewarded ad behind a single button. A spinner replaces the button while the ad loads,
 * and the button comes back whether loading works or fails. When an ad is shown and the user earns
 * the reward, the reward is saved, RESULT_OK is set and a sound plays, and the activity finishes
 * when the ad is dismissed. With no ad ID, or no loaded ad, the button returns RESULT_OK at once.
 * Back returns RESULT_CANCELED.
 */
package com.torlano.library.views;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.torlano.library.R;

public final class RewardActivity extends ParentActivity
{
    /**
     * Null until loading succeeds, and reset to null after the ad is dismissed or fails to show.
     */
    private RewardedAd mRewardedAd = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reward);

        // On tablets the content panel gets a fixed width of 500dp.
        if(onTablet)
        {
            View bg = findViewById(R.id.rounded_view);
            bg.getLayoutParams().width = (int) (500 * getScreenDensity());
        }

        final TextView rewardButton = (TextView) findViewById(R.id.reward_button);
        final ProgressBar loadingProgress = (ProgressBar) findViewById(R.id.loading_progress);

        String adRewardID = model.getAdmobRewardID();
        // With a null or empty ad ID, nothing is loaded and the button stays in its layout state.
        if(adRewardID != null && adRewardID.length() > 0)
        {
            rewardButton.setVisibility(View.INVISIBLE);
            loadingProgress.setVisibility(View.VISIBLE);

            RewardedAd.load(this, adRewardID,
                    new AdRequest.Builder().build(), new RewardedAdLoadCallback()
            {
                @Override
                public void onAdLoaded(RewardedAd rewardedAd)
                {
                    rewardButton.setVisibility(View.VISIBLE);
                    loadingProgress.setVisibility(View.GONE);
                    mRewardedAd = rewardedAd;
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError)
                {
                    rewardButton.setVisibility(View.VISIBLE);
                    loadingProgress.setVisibility(View.GONE);
                    mRewardedAd = null;
                }
            });
        }
    }

    public void doNothing(View v)
    {
        // Ne rien faire empêche de cliquer sur des layouts d'en dessous
    }

    public void onClickBack(View v)
    {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void onClickButton(View v)
    {
        // A loaded ad is shown, and the result depends on whether the reward callback fires.
        // Without an ad, the activity grants the result directly.
        if(mRewardedAd != null)
        {
            mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback()
            {
                @Override
                public void onAdDismissedFullScreenContent()
                {
                    // Called when ad is dismissed.
                    mRewardedAd = null;
                    // If the reward was never earned, no result was set, so the caller gets the
                    // activity default of RESULT_CANCELED.
                    finish();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError)
                {
                    // Called when ad fails to show.
                    mRewardedAd = null;
                }

                @Override
                public void onAdImpression()
                {
                }

                @Override
                public void onAdShowedFullScreenContent()
                {
                }

                @Override
                public void onAdClicked()
                {
                }
            });

            mRewardedAd.show(this, new OnUserEarnedRewardListener()
            {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem)
                {
                    // Saves the reward in the model before the result is set. The activity
                    // finishes only on dismissal.
                    model.saveReward();
                    setResult(RESULT_OK);
                    playRewardSound();
                }
            });
        }
        else
        {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void finish()
    {
        super.finish();
        overridePendingTransition(0, R.anim.activity_fade_out);
    }

    public void playRewardSound()
    {
        // Points at the bundled raw reward sound inside this app's own package.
        Uri beepUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.reward);
        if(beepUri != null)
        {
            Ringtone r = RingtoneManager.getRingtone(this, beepUri);
            if(r != null)
            {
                // From API 21 the sound is tagged as a notification sonification through
                // AudioAttributes. Older versions set the notification stream instead.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build();
                    r.setAudioAttributes(audioAttributes);
                }
                else
                    r.setStreamType(AudioManager.STREAM_NOTIFICATION);

                // Ringtone volume can be set only from API 28. There it plays at 30% of full
                // volume, and earlier versions play at the stream's own volume.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    r.setVolume(0.3f);

                r.play();
            }
        }
    }
}
