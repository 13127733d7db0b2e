/*
 * Shows a swipeable run of posts in a ViewPager, one PostFragment page each. The post list and
 * channel come from intent extras on first launch or from saved state after recreation. Large
 * lists are saved to a file rather than the bundle. In right-to-left layouts, pager positions and
 * list indices are mirrored, and lastPosition always holds a pager position. Page changes from
 * swipes or from the left and right buttons go through selectPostPage, which tells the old and new
 * fragments after a short delay. After enough launches on phones, a banner ad is requested, and
 * finishing broadcasts a request for an interstitial.
 */
package com.torlano.library.views;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.torlano.library.R;
import com.torlano.library.model.PressChannel;
import com.torlano.library.model.PressPost;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Contrôle l'affichage d'un article.
 * <ul>
 * <li>Encapsule un ViewPager contenant des fragments {@link PostFragment}.</li>
 * <li>Gère la monétisation avec une bannière admob</li>
 * <li>À la fermeture, demande l'affichage d'un interstitiel.</li>
 * </ul>
 */
public final class PostActivity extends ParentActivity implements PostPagerInterface
{
    /**
     * Intent extra keys the launcher fills. Either a post list or a file name must be given, and
     * country is optional.
     */
    public static final String EXTRA_POS="pos";
    public static final String EXTRA_LIST_POSTS="listPosts";
    public static final String EXTRA_COUNTRY = "country";
    public static final String EXTRA_EDITOR = "editor";
    public static final String EXTRA_CHANNEL = "channel";
    public static final String EXTRA_FILE="file";
    public static final String EXTRA_SHOW_MORE="more";
    public static final String EXTRA_FROM_SAVED="saved";

    /**
     * Bundle keys for onSaveInstanceState. A file name is stored when the list is large, and the
     * list itself otherwise.
     */
    private static final String STATE_LAST_POSITION = "post_last_position";
    private static final String STATE_COUNTRY = "country";
    private static final String STATE_EDITOR = "editor";
    private static final String STATE_CHANNEL = "channel";
    private static final String STATE_FILE="file";
    private static final String STATE_MORE="showMore";
    private static final String STATE_SAVED="fromSaved";
    private static final String STATE_LIST_POSTS="listPosts";

    /**
     * Pager position of the page last settled on. It is already mirrored in RTL, so it is saved
     * and restored without mirroring again.
     */
    private int lastPosition = 0;
    private ViewPager mPager;
    /**
     * The posts shown, in list order. The adapter reads it live, so any change needs a new adapter
     * to take effect.
     */
    private ArrayList<PressPost> listPosts;
    private PressChannel channel;
    private AdView adView;
    private boolean adViewDidLoad = false;
    private boolean showMore=false;
    private boolean fromSaved=false;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Blocks until the model has loaded, because the list file and the channel config are read
        // through it.
        if(!model.isLoaded())
            model.waitUntilLoaded();

        if(savedInstanceState!=null)
        {
            // A file name is checked first because onSaveInstanceState writes any list of more
            // than one post to a file and stores only its name.
            if(savedInstanceState.getString(STATE_FILE)!=null)
                listPosts=model.readPostListFromFile(savedInstanceState.getString(STATE_FILE));
            else
                listPosts=savedInstanceState.getParcelableArrayList(STATE_LIST_POSTS);

            // Two getChannelWithCode overloads are used: with the country when one was saved, and
            // with only editor and channel otherwise.
            String savedCountry = savedInstanceState.getString(STATE_COUNTRY, null);
            if(savedCountry!=null)
                channel=model.getConfig().getChannelWithCode(savedCountry, savedInstanceState.getString(STATE_EDITOR), savedInstanceState.getString(STATE_CHANNEL));
            else
                channel=model.getConfig().getChannelWithCode(savedInstanceState.getString(STATE_EDITOR), savedInstanceState.getString(STATE_CHANNEL));

            lastPosition = savedInstanceState.getInt(STATE_LAST_POSITION);
            showMore= savedInstanceState.getBoolean(STATE_MORE);
            fromSaved= savedInstanceState.getBoolean(STATE_SAVED);
        }
        else
        {
            // A list passed directly wins over a file name. With neither, listPosts stays null and
            // the activity closes below.
            if(getIntent().getExtras().get(EXTRA_LIST_POSTS) != null)
                listPosts = getIntent().getParcelableArrayListExtra(EXTRA_LIST_POSTS);
            else
            if(getIntent().getExtras().get(EXTRA_FILE) != null)
                listPosts = model.readPostListFromFile(getIntent().getStringExtra(EXTRA_FILE));
            else
                listPosts = null;

            String country = getIntent().getStringExtra(EXTRA_COUNTRY);
            if(country != null)
                channel = model.getConfig().getChannelWithCode(country, getIntent().getStringExtra(EXTRA_EDITOR),getIntent().getStringExtra(EXTRA_CHANNEL));
            else
                channel = model.getConfig().getChannelWithCode(getIntent().getStringExtra(EXTRA_EDITOR),getIntent().getStringExtra(EXTRA_CHANNEL));
            lastPosition = getIntent().getIntExtra(EXTRA_POS, 0);
            // Turns the list index from the extra into a pager position. For example, with 5 posts
            // and index 1, the pager position is 5-1-1 = 3.
            if(isRTL && listPosts != null)
                lastPosition = listPosts.size() - 1 - lastPosition;
            showMore=getIntent().getBooleanExtra(EXTRA_SHOW_MORE, false);
            fromSaved=getIntent().getBooleanExtra(EXTRA_FROM_SAVED, false);
        }

        // Nothing to show, so the activity closes before any layout is inflated.
        if(listPosts==null ||listPosts.size()==0)
        {
            finish();
            return;
        }

        setContentView(R.layout.activity_post);

        mPager = (ViewPager) findViewById(R.id.viewPager);
        mPager.setAdapter(new PostPagerAdapter(getSupportFragmentManager()));
        // A 10dp gap between pages converted to pixels, for example 20px at density 2.
        mPager.setPageMargin((int) (10.0f * getScreenDensity()));
        mPager.setPageMarginDrawable(R.color.page_margin_color);

        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override public void onPageScrolled(int pos, float off, int offpix){}
            @Override public void onPageSelected(int pos){}
            @Override
            public void onPageScrollStateChanged(int state)
            {
                // Acts only once a swipe has settled. Because selectPostPage compares against the
                // old lastPosition, lastPosition is updated only after that call.
                if(state == ViewPager.SCROLL_STATE_IDLE)
                {
                    int newPos = mPager.getCurrentItem();
                    selectPostPage(newPos);
                    lastPosition = newPos;
                }
            }
        });

        // Clamps a position from extras or saved state to the list bounds. For example, position 7
        // with 3 posts becomes 2.
        if(lastPosition >= listPosts.size())
            lastPosition = listPosts.size()-1;
        if(lastPosition < 0)
            lastPosition = 0;

        // The pager already starts at 0, so it is moved only for a later page.
        if(lastPosition > 0)
            mPager.setCurrentItem(lastPosition);

        // No banner on tablets or for video channels. With a null channel the banner logic still
        // runs.
        if(!onTablet && (channel==null || !channel.isVideo()))
        {
            // si on est allé 20 fois sur les postes, lancer l'admob
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Counts launches in preferences. With counts 0 to 19 the count is raised by one and
            // no ad is shown. From the launch that reads 20 onward the count stays at 20 and a
            // banner is requested every time.
            long nbAd = prefs.getLong("press_nb_ads_req", 0L);
            // A negative stored count is treated as zero.
            if(nbAd < 0)
                nbAd = 0;
            if(nbAd < 20)
            {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putLong("press_nb_ads_req", nbAd+1);
                prefsEditor.apply();
            }
            else
            {
                // The Handler is bound to the main thread that runs onCreate. The request is
                // delayed 100ms and re-checks in requestAdMob whether the activity is still alive.
                Handler h = new Handler();
                h.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        requestAdMob();
                    }
                }, 100L);
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The AdView is resumed and paused with the activity, as the Mobile Ads SDK expects.
        if(adView != null)
            adView.resume();
    }

    @Override
    protected void onPause()
    {
        if(adView != null)
            adView.pause();
        super.onPause();
    }

    public void onClickClose(View v)
    {
        finish();
    }

    private void selectPostPage(final int newPos)
    {
        // Does nothing if the pager is not built yet or the page did not change. This also skips
        // the second call from the idle listener after a button has already updated lastPosition.
        if(mPager == null || newPos == lastPosition)
            return;
        // Captures the previous page now, because callers overwrite lastPosition right after this
        // returns and before the delayed task runs.
        final int ancienPos = lastPosition;
        mPager.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                Fragment frag;
                // prévenir les fragments du changement de page
                if(mPager != null && mPager.getAdapter() != null)
                {
                    // Shows the new fragment first. Either fragment may be missing, since pages
                    // are created and destroyed as the pager scrolls.
                    frag = ((PostPagerAdapter) mPager.getAdapter()).getRegisteredFragment(newPos);
                    if(frag != null)
                        ((PostFragment)frag).fragmentBecomeVisible();

                    // The old page is hidden only if its fragment is still attached to the
                    // activity.
                    frag = ((PostPagerAdapter) mPager.getAdapter()).getRegisteredFragment(ancienPos);
                    if(frag != null && frag.isAdded())
                        ((PostFragment)frag).fragmentBecomeHidden();
                }
            }
        }, 100);
    }

    @Override
    public void onClickLeftPost()
    {
        // In RTL, left means the next higher pager position. lastPosition is set here so the idle
        // listener's later selectPostPage call returns early.
        int pos = mPager.getCurrentItem();
        if(isRTL)
        {
            if(pos < mPager.getAdapter().getCount() - 1)
            {
                mPager.setCurrentItem(pos+1, true);
                selectPostPage(pos+1);
                lastPosition = pos+1;
            }
        }
        else
        {
            if(pos > 0)
            {
                mPager.setCurrentItem(pos-1, true);
                selectPostPage(pos-1);
                lastPosition = pos-1;
            }
        }
    }

    @Override
    public void onClickRightPost()
    {
        // Mirror of onClickLeftPost. Right moves to a lower position in RTL and to a higher one
        // otherwise, bounded by the pager range.
        int pos = mPager.getCurrentItem();
        if(isRTL)
        {
            if(pos > 0)
            {
                mPager.setCurrentItem(pos-1, true);
                selectPostPage(pos-1);
                lastPosition = pos-1;
            }
        }
        else
        {
            if(pos < mPager.getAdapter().getCount()-1)
            {
                mPager.setCurrentItem(pos+1, true);
                selectPostPage(pos+1);
                lastPosition = pos+1;
            }
        }
    }

    /**
     * Removes the post shown at the current pager index (mirrored to its list index in RTL).
     * Removing the last remaining post closes the activity.
     */
    @Override
    public void removeCurrentPost()
    {
        int pos = mPager.getCurrentItem();
        // Converts the pager position to a list index in RTL. For example, with 4 posts and pager
        // position 0, the last list item (index 3) is removed.
        listPosts.remove(isRTL ? listPosts.size() - 1 - pos : pos);
        if(listPosts.size() == 0)
            finish();
        else
        {
            // A new adapter is set because FragmentStatePagerAdapter does not rebuild existing
            // pages when the list shrinks.
            mPager.setAdapter(new PostPagerAdapter(getSupportFragmentManager()));
            // Keeps the position in range. For example, removing the last of 3 pages at position 2
            // leaves 2 posts, so the pager shows position 1.
            if(pos >= listPosts.size())
                pos = listPosts.size()-1;
            mPager.setCurrentItem(pos);
        }
    }

    /**
     * Builds a PostFragment per page and keeps weak references to the live fragments, keyed by
     * pager position, for selectPostPage.
     */
    private class PostPagerAdapter extends FragmentStatePagerAdapter
    {
        SparseArray<WeakReference<Fragment>> registeredFragments = new SparseArray<>();
        private PostPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public int getCount()
        {
            // The count is read from the live list, so removals show up only after the adapter is
            // reset.
            return listPosts.size();
        }

        @SuppressWarnings("unchecked")
        @Override
        public Fragment getItem(int position)
        {
            int realPos = position;
            // Maps the pager position to a list index. For example, with 4 posts in RTL, position
            // 0 shows list index 3.
            if(isRTL)
                realPos = getCount() - 1 - position;
            // The fragment receives the list index and the list size, not the pager position.
            return PostFragment.newInstance(listPosts.get(realPos), channel, realPos, listPosts.size(),showMore, fromSaved);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // Registered on every instantiate, including fragments the state adapter restores, so
            // the map tracks what is currently alive.
            registeredFragments.put(position, new WeakReference<>(fragment));
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // Unregistered before the superclass releases the fragment, so lookups never return a
            // page being destroyed.
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        /**
         * Returns null when the position is not registered or its fragment has been garbage
         * collected.
         */
        private Fragment getRegisteredFragment(int position)
        {
            if(registeredFragments.get(position) != null)
                return registeredFragments.get(position).get();
            else
                return null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        if(mPager != null)
        {
            // After a rotation or other configuration change, scrolls back to lastPosition once
            // layout has had 500ms to settle.
            mPager.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if(mPager != null)
                        mPager.setCurrentItem(lastPosition, true);
                }
            }, 500);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Lists of more than one post are written to a file with a fixed name, and only that name
        // goes in the bundle. A single post or a null list goes in the bundle directly.
        if(listPosts!=null && listPosts.size()>1)
        {
            model.saveSerializableToFile(listPosts, "listPostsPostActivity");
            outState.putString(STATE_FILE, "listPostsPostActivity");
        }
        else
            outState.putParcelableArrayList(STATE_LIST_POSTS, listPosts);
        // The country is stored only when present, matching the two restore paths in onCreate.
        if(channel != null && channel.getCountry() != null)
            outState.putString(STATE_COUNTRY, channel.getCountry());
        outState.putString(STATE_EDITOR, channel != null ? channel.getEditor() : null);
        outState.putString(STATE_CHANNEL, channel != null ? channel.getIdent() : null);
        outState.putBoolean(STATE_MORE,showMore);
        outState.putBoolean(STATE_SAVED,fromSaved);
        outState.putInt(STATE_LAST_POSITION, lastPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void finish()
    {
        super.finish();
        // Runs on every close, including empty-list and last-removal closes, and plays the
        // scale-back transition.
        overridePendingTransition(R.anim.activity_scale_back_in, R.anim.activity_scale_back_out);

        // The broadcast is limited to this app's package and carries the action that asks for an
        // interstitial.
        Intent i = new Intent();
        i.setAction("present_interstitial");
        i.setPackage(this.getPackageName());
        sendBroadcast(i);
    }

    @Override
    protected void onDestroy()
    {
        // Detaches the listener and removes the banner from its container before destroying it.
        // Errors from destroy are ignored so the activity still tears down.
        if(adView != null)
        {
            adView.setAdListener(null);
            LinearLayout admobLinear = (LinearLayout) findViewById(R.id.admob_linear);
            if(admobLinear != null)
                admobLinear.removeView(adView);
            try
            {
                adView.destroy();
            }
            catch(Throwable ignored){}
            adView = null;
            adViewDidLoad = false;
        }
        super.onDestroy();
    }

    private void requestAdMob()
    {
        // Because the request runs on a delay, it is skipped if the activity has started closing
        // in the meantime.
        if(isFinishing() || isDestroyedCompat())
            return;

        String bannerID =  model.getAdmobBannerID();
        // A null or empty banner ID means no banner is created.
        if(bannerID != null && bannerID.length() > 0)
        {
            adView = new AdView(this);
            adView.setAdUnitId(bannerID);

            // Anchored adaptive size, sized from the screen width in the current orientation.
            AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                    this,
                    getScreenWidthInPoints());
            adView.setAdSize(adSize);

            adView.setAdListener(new AdListener()
            {
                @Override
                public void onAdLoaded()
                {
                    LinearLayout admobLinear = (LinearLayout) findViewById(R.id.admob_linear);
                    // The container is revealed with a slide-in only the first time an ad loads,
                    // while it is still GONE.
                    if(admobLinear != null && admobLinear.getVisibility() == View.GONE)
                    {
                        admobLinear.setVisibility(View.VISIBLE);
                        admobLinear.startAnimation(AnimationUtils.loadAnimation(PostActivity.this, R.anim.admob_slide_in));
                    }
                    adViewDidLoad = true;
                }

                @Override
                public void onAdFailedToLoad(LoadAdError errorCode)
                {
                    super.onAdFailedToLoad(errorCode);
                }

                @Override
                public void onAdOpened()
                {
                    // Code to be executed when an ad opens an overlay that
                    // covers the screen.
                }
             });

            LinearLayout admobLinear = (LinearLayout) findViewById(R.id.admob_linear);
            // Without the container the AdView is dropped and no request is made.
            if(admobLinear != null)
            {
                admobLinear.addView(adView);
                Bundle extras = new Bundle();
                // Passes a background colour from resources to the AdMob adapter through the
                // network extras bundle.
                extras.putString("color_bg", getString(R.string.admob_background_color));

                AdRequest.Builder builder = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras);
                // Any error while building or loading the request is ignored, so the activity
                // keeps running without a banner.
                try
                {
                    AdRequest adRequest = builder.build();
                    adView.loadAd(adRequest);
                }
                catch(Throwable ignored)
                {
                }
            }
            else
                adView = null;
        }
    }
}
