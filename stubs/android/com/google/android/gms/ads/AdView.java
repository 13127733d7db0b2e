// Stand-in for Google Mobile Ads (not served here): a plain box reading "Ad".
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        // No request is made: a non-empty unit id alone decides success, where the real view
        // fetches an ad.
        final boolean ok = adUnitId != null && adUnitId.length() > 0;
        if (ok) {
            float density = getResources().getDisplayMetrics().density;
            TextView box = new TextView(getContext());
            box.setText("Ad");
            box.setGravity(Gravity.CENTER);
            box.setBackgroundColor(Color.LTGRAY);
            box.setTextColor(Color.BLACK);
            removeAllViews();
            addView(box, new LayoutParams(Math.round(adSize.getWidth() * density),
                    Math.round(adSize.getHeight() * density), Gravity.CENTER));
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (destroyed || adListener == null) return;
                if (ok) adListener.onAdLoaded();
                else adListener.onAdFailedToLoad(new LoadAdError());
            }
        });
    }

    /**
     * Empty here; the real pause halts ad refresh.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }
}
