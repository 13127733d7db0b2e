/*
 * Hosts a full-screen pager of posts over the activity, plus a bottom banner ad and an optional
 * banner inside the post overlay. presentPostPager opens the overlay, or swaps its content if it
 * is already open; the arrow buttons, swipes and removeCurrentPost move through it; and
 * onClickClosePostPager fades it out and clears it. lastPostPosition is shared by all of these and
 * holds a pager index, which is mirrored from the list index when isRTL is set. On tablets, the
 * open overlay's list, channel and flags survive recreation through onSaveInstanceState and
 * onRestoreInstanceState. The lifecycle callbacks pause, resume and destroy both AdViews.
 */
package com.torlano.library.views;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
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
import java.util.List;

/**
 * Subclasses call presentPostPager with a list of posts. The activity's layout must provide
 * view_post_layout, postPager, postAds, ad_text, admob_linear and loading_view, because the
 * lookups below dereference most of them without a null check.
 */
public class ActivityWithPostPager extends ParentActivity implements PostPagerInterface{

    private static final String STATE_FILE = "ActivityWithPostPager.file";
    private static final String STATE_LIST_POSTS = "ActivityWithPostPager.listPosts";
    private static final String STATE_CHANNEL = "ActivityWithPostPager.channelOfPosts";
    private static final String STATE_POSITION = "ActivityWithPostPager.lastPostPosition";
    private static final String STATE_MORE = "ActivityWithPostPager.showMore";
    private static final String STATE_SAVED = "ActivityWithPostPager.fromSavedPosts";

    /**
     * Shared with the current PostPagerAdapter by reference, so removing a post here also changes
     * what the adapter counts until it is replaced.
     */
    private ArrayList<PressPost> listPosts;
    private PressChannel        channelOfPosts;
    /**
     * Pager index of the page last shown. selectPostPage reads it as the previous page, so callers
     * update it only after that call.
     */
    private int                 lastPostPosition;
    private boolean             showMore;
    private boolean             fromSavedPosts;

    /**
     * Balances startLoading and stopLoading calls, so the loading view stays up until every
     * started load has stopped.
     */
    private int loadingCount = 0;

    // *****************************************************************************************************
    // ADMOB
    // *****************************************************************************************************
    private AdView adView;
    private boolean adViewDidLoad = false;
    private int     adViewHeight  = 0;

    private AdView adViewPost;
    private boolean adViewPostDidLoad = false;

    /**
     * Set for the 200 ms fade-out, so repeated close taps or back presses start only one close.
     */
    private boolean isClosingPostPager = false;

    // *****************************************************************************************************
    // LIFECYCLE
    // *****************************************************************************************************

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadingCount = 0;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Requests the banner only when none exists, the model is loaded and, for multi-country
        // apps, a country is chosen. The 100 ms delay lets the activity finish starting before the
        // AdView is built.
        if(adView == null && model.isLoaded() && (!model.app.isMultiCountry() || model.selectedCountry != null)){
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestAdMob();
                }
            }, 100);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwards the activity's pause and resume to each AdView that exists.
        if(adView != null) adView.resume();
        if(adViewPost != null) adViewPost.resume();
    }

    @Override
    protected void onPause() {
        if(adView != null) adView.pause();
        if(adViewPost != null) adViewPost.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Detaches the listener first, so a late load cannot touch views of an activity being
        // destroyed. It then takes the banner out of its container before destroying it.
        if(adView != null){
            adView.setAdListener(null);
            LinearLayout admobLinear = findViewById(R.id.admob_linear);
            if(admobLinear != null) admobLinear.removeView(adView);
            try{
                adView.destroy();
            }catch (Throwable ignored){}
            adView = null;
            adViewDidLoad = false;
            adViewHeight = 0;
        }

        removeAdViewPost();

        super.onDestroy();
    }

    // *****************************************************************************************************
    // STATE RECOVERY
    // *****************************************************************************************************
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only tablets keep the open overlay across recreation. A closed overlay or a missing list
        // is saved as null entries, which restore skips.
        if(onTablet) {
            final View postLayout = findViewById(R.id.view_post_layout);
            if(postLayout == null || postLayout.getVisibility() != View.VISIBLE || listPosts == null){
                outState.putString(STATE_FILE, null);
                outState.putParcelableArrayList(STATE_LIST_POSTS, null);
            }else if(listPosts != null) {
                // Lists of more than one post are written to a file and only the file name goes
                // into the Bundle. This keeps large lists out of the saved-state parcel. A single
                // post is parcelled directly.
                if(listPosts != null && listPosts.size() > 1){
                    model.saveSerializableToFile(listPosts, "listPostsActivityWithPostPager");
                    outState.putString(STATE_FILE, "listPostsActivityWithPostPager");
                }else {
                    outState.putParcelableArrayList(STATE_LIST_POSTS, listPosts);
                }
                outState.putParcelable(STATE_CHANNEL, channelOfPosts);
                outState.putInt(STATE_POSITION, lastPostPosition);
                outState.putBoolean(STATE_MORE, showMore);
                outState.putBoolean(STATE_SAVED, fromSavedPosts);
            }
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A non-null file name takes precedence over the parcelled list. The channel is passed
        // back to the model before the pager is rebuilt.
        if(onTablet && savedInstanceState != null) {
            if(savedInstanceState.getString(STATE_FILE) != null){
                listPosts = model.readPostListFromFile(savedInstanceState.getString(STATE_FILE));
            }else{
                listPosts = savedInstanceState.getParcelableArrayList(STATE_LIST_POSTS);
            }

            channelOfPosts = savedInstanceState.getParcelable(STATE_CHANNEL);
            model.updateEditorOfChannel(channelOfPosts);
            lastPostPosition = savedInstanceState.getInt(STATE_POSITION, 0);
            showMore = savedInstanceState.getBoolean(STATE_MORE, false);
            fromSavedPosts = savedInstanceState.getBoolean(STATE_SAVED, false);

            // The saved position is a pager index; presentPostPager takes a list index.
            if(listPosts != null) {
                // Example: with 5 posts and isRTL set, a saved pager index of 3 becomes list index
                // 1, which presentPostPager mirrors back to pager index 3.
                presentPostPager(listPosts, channelOfPosts, isRTL ? listPosts.size()-1 - lastPostPosition : lastPostPosition, showMore, fromSavedPosts);
            }
        }
    }

    @Override
    public void onBackPressed() {
        View postLayout = findViewById(R.id.view_post_layout);
        // Back first closes an open post overlay and only then falls through to the normal back
        // handling.
        if(postLayout != null && postLayout.getVisibility() == View.VISIBLE){
            onClickClosePostPager(null);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if(onTablet && findViewById(R.id.view_post_layout).getVisibility() == View.VISIBLE) {
            ViewPager pager = findViewById(R.id.postPager);
            ViewGroup.LayoutParams params = pager.getLayoutParams();
            // The pager height is the screen height in points minus 100, capped at 550 and scaled
            // by density. For example, 700 points gives 600, which is capped to 550 and becomes
            // 1100 px at density 2.
            int height = getScreenHeightInPoints() - 100;

            if (height > 550) height = 550;
            params.height = (int) (height * getScreenDensity());
        }

        // The banner size is chosen when the request is made, so a rotation that changes the size
        // that fits means a rebuild. The container is hidden first so that onAdLoaded makes it
        // visible again with the slide-in animation.
        if(onTablet && adView != null && adViewHeight != getAbdmobHeight()) {
            adView.setAdListener(null);
            LinearLayout admobLinear = findViewById(R.id.admob_linear);
            if (admobLinear != null) {
                admobLinear.setVisibility(View.GONE);
                admobLinear.removeView(adView);
            }
            try {
                adView.destroy();
            } catch (Throwable ignored) {
            }
            adView = null;
            adViewDidLoad = false;

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestAdMob();
                }
            }, 100);
        }
    }

    // *****************************************************************************************************
    // MANAGE LOADING
    // *****************************************************************************************************
    private void showLoading(){
        View view = findViewById(R.id.loading_view);
        if(view != null)
            view.setVisibility(View.VISIBLE);
    }

    private void hideLoading(){
        View view = findViewById(R.id.loading_view);
        if(view != null)
            view.setVisibility(View.GONE);
    }

    /**
     * startLoading always shows the view. stopLoading hides it only when the count falls to zero
     * or below. For example, start, start and stop leave it visible, and a second stop hides it.
     */
    public void startLoading(){
        loadingCount++;
        showLoading();
    }

    public void stopLoading(){
        loadingCount--;
        if(loadingCount <= 0) {
            hideLoading();
        }
    }


    // *****************************************************************************************************
    // POST PAGE FLOW
    // *****************************************************************************************************
    protected void presentPostPager(final ArrayList<PressPost> listPosts, final PressChannel channel, final int pos, boolean showMore, boolean fromSavedPosts){
        // State is stored before the layout check, so it is kept even when this layout has no
        // overlay.
        this.listPosts = listPosts;
        this.channelOfPosts = channel;
        this.lastPostPosition = pos;
        this.showMore = showMore;
        this.fromSavedPosts = fromSavedPosts;

        isClosingPostPager = false;

        final View view = findViewById(R.id.view_post_layout);

        if(view == null){
            return;
        }

        // The overlay is already open, so only its content is swapped. The adapter is detached and
        // the old PostFragments are removed before the new adapter is set 200 ms later.
        // commitAllowingStateLoss avoids an exception if this runs after state was saved. pos is
        // a list index, mirrored into a pager index in RTL as below, and used only when it is
        // inside the list.
        if(view.getVisibility() == View.VISIBLE){
            final int pagerPos = isRTL ? listPosts.size()-1 - pos : pos;
            lastPostPosition = pagerPos;
            final ViewPager pager = findViewById(R.id.postPager);
            pager.setAdapter(null);
            List<Fragment> activeFragments = getSupportFragmentManager().getFragments();
            if (activeFragments != null && activeFragments.size() > 0) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                for (Fragment fragment : activeFragments) {
                    if (fragment instanceof PostFragment) {
                        ft.remove(fragment);
                    }
                }
                ft.commitAllowingStateLoss();
            }

            pager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pager.setAdapter(new PostPagerAdapter(getSupportFragmentManager(), listPosts, channel, showMore, fromSavedPosts));

                    if(pos < listPosts.size())
                        pager.setCurrentItem(pagerPos);

                    pager.getAdapter().notifyDataSetChanged();
                }
            }, 200);
            return;
        }
        
        // From here on the overlay was hidden and is opened from scratch, so it gets a new adapter
        // and a new page listener. The listener is cleared again on close.
        view.setVisibility(View.VISIBLE);

        // Video channels never show the in-post banner and do not advance the counter.
        if(channel != null && channel.isVideo()){
            View ads = findViewById(R.id.postAds);
            ads.setVisibility(View.GONE);
        }else{
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ActivityWithPostPager.this);
            // press_nb_ads_req counts overlay openings in the default preferences and is reset to
            // 0 if it is negative. Each of the first 20 openings increments it and hides the ad
            // area. From then on, every opening requests a banner and the counter stops changing.
            long nbOfReq = prefs.getLong("press_nb_ads_req", 0);
            if(nbOfReq < 0){
                nbOfReq = 0;
            }
            // Start Ads at the 20th post
            if(nbOfReq >= 20){
                requestAdMobPost();
            }else{
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("press_nb_ads_req", nbOfReq + 1);
                editor.apply();

                View ads = findViewById(R.id.postAds);
                ads.setVisibility(View.GONE);
            }
        }

        final ViewPager pager = findViewById(R.id.postPager);
        pager.setAdapter(new PostPagerAdapter(getSupportFragmentManager(), listPosts, channel, showMore, fromSavedPosts));

        // The pages are separated by a 10 dp gap filled with page_margin_color.
        pager.setPageMargin((int) (getScreenDensity() * 10f));
        pager.setPageMarginDrawable(R.color.page_margin_color);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {
                // The post is acted on only when the scroll settles. selectPostPage runs before
                // lastPostPosition is updated, so it still knows which page to hide.
                if(i == ViewPager.SCROLL_STATE_IDLE){
                    int currentPosition = pager.getCurrentItem();
                    selectPostPage(pager, currentPosition);
                    lastPostPosition = currentPosition;
                }
            }
        });

        ViewGroup.LayoutParams params = pager.getLayoutParams();
        int height = getScreenHeightInPoints() - 100;
        if(height > 550) height = 550;
        params.height = (int) (height * getScreenDensity());

        // Converts the list index to a pager index and clamps it to the last page. Example: with 5
        // posts and isRTL set, pos 1 becomes 3. The pager already starts on page 0, so only
        // positive indices are applied.
        lastPostPosition = pos;

        if(isRTL){
            lastPostPosition = listPosts.size()-1 - lastPostPosition;
        }

        if(lastPostPosition >= listPosts.size()){
            lastPostPosition = listPosts.size() - 1;
        }

        if(lastPostPosition > 0)
            pager.setCurrentItem(lastPostPosition);

        // Fades the overlay in over 200 ms. onClickClosePostPager uses the matching fade-out.
        Animation animation = new AlphaAnimation(0, 1);
        animation.setDuration(200);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        view.startAnimation(animation);
    }

    public void onClickClosePostPager(View v){
        // Ignores taps while a fade-out is running. A hidden overlay is left untouched.
        if(isClosingPostPager) return;

        final View view_post_layout = findViewById(R.id.view_post_layout);
        if(view_post_layout.getVisibility() == View.VISIBLE){
            isClosingPostPager = true;
            Animation animation = new AlphaAnimation(1,0);
            animation.setDuration(200);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // When the fade ends, the overlay is hidden and its page listeners are
                    // cleared. Setting an adapter with a null list gives the pager zero pages, and
                    // the remaining PostFragments are removed. commitAllowingStateLoss avoids an
                    // exception if this runs after state was saved.
                    view_post_layout.setVisibility(View.GONE);
                    final ViewPager pager = findViewById(R.id.postPager);
                    pager.clearOnPageChangeListeners();
                    pager.setAdapter(new PostPagerAdapter(getSupportFragmentManager(), null, null, false, false));

                    List<Fragment> activeFragments = ActivityWithPostPager.this.getSupportFragmentManager().getFragments();
                    if (activeFragments != null && activeFragments.size() > 0) {
                        FragmentTransaction ft = ActivityWithPostPager.this.getSupportFragmentManager().beginTransaction();
                        for (Fragment fragment : activeFragments) {
                            if (fragment instanceof PostFragment) {
                                ft.remove(fragment);
                            }
                        }
                        ft.commitAllowingStateLoss();
                    }

                    removeAdViewPost();

                    listPosts = null;
                    channelOfPosts = null;

                    isClosingPostPager = false;

                    // Announces the close with a present_interstitial broadcast. setPackage limits
                    // delivery to receivers in this app.
                    Intent intent = new Intent();
                    intent.setAction("present_interstitial");
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            view_post_layout.startAnimation(animation);
        }
    }

    private void selectPostPage(final ViewPager pager, final int position){
        // Does nothing when the page did not change. After 100 ms, so the pager can settle, the
        // new page's fragment is told it became visible and the previous one is told it became
        // hidden. The previous one is told only if it is still added.
        if(pager != null && position != lastPostPosition){
            final int previousPos = lastPostPosition;
            pager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(pager == null || pager.getAdapter() == null){
                        return;
                    }

                    // Both lookups use pager positions, which are the keys the adapter registers
                    // fragments under. A page that was never instantiated, or whose fragment was
                    // collected, yields null and is skipped.
                    Fragment fragment = ((PostPagerAdapter)pager.getAdapter()).getRegisteredFragment(position);
                    if(fragment != null){
                        ((PostFragment)fragment).fragmentBecomeVisible();
                    }

                    fragment = ((PostPagerAdapter)pager.getAdapter()).getRegisteredFragment(previousPos);
                    if(fragment != null && fragment.isAdded()){
                        ((PostFragment)fragment).fragmentBecomeHidden();
                    }
                }
            }, 100);
        }
    }

    // *****************************************************************************************************
    // MANAGE NAVIGATION
    // *****************************************************************************************************
    @Override
    public void onClickLeftPost() {
        ViewPager pager = findViewById(R.id.postPager);
        int position = pager.getCurrentItem();
        // With isRTL set the pages are mirrored, so going left moves to a higher pager index.
        // Otherwise it moves to a lower one. At either end nothing happens.
        if(isRTL) {
            if (position < pager.getAdapter().getCount() - 1) {
                position++;
                pager.setCurrentItem(position, true);
                selectPostPage(pager, position);
                lastPostPosition = position;
            }
        }else if(position > 0){
            position--;
            pager.setCurrentItem(position, true);
            selectPostPage(pager, position);
            lastPostPosition = position;
        }
    }

    @Override
    public void onClickRightPost() {
        ViewPager pager = findViewById(R.id.postPager);
        int position = pager.getCurrentItem();
        // This is the mirror of onClickLeftPost: right moves to a lower pager index in RTL and to
        // a higher one otherwise, bounded by the page count.
        if(isRTL) {
            if (position > 0) {
                position--;
                pager.setCurrentItem(position, true);
                selectPostPage(pager, position);
                lastPostPosition = position;
            }
        }else if(position < pager.getAdapter().getCount() - 1){
            position++;
            pager.setCurrentItem(position, true);
            selectPostPage(pager, position);
            lastPostPosition = position;
        }
    }

    @Override
    public void removeCurrentPost() {
        // Removing the last post closes the overlay. Otherwise the adapter is rebuilt and the
        // position clamped. Example: with 3 posts, removing index 2 leaves 2 and selects index 1.
        // In RTL the pager index is mirrored back to the list index of the post shown.
        ViewPager pager = findViewById(R.id.postPager);
        final int position = pager.getCurrentItem();

        listPosts.remove(isRTL ? listPosts.size()-1 - position : position);

        if(listPosts.size() == 0){
            onClickClosePostPager(null);
        }else{
            // A new adapter is set, not just notified, so that pages built for the shifted indices
            // are not reused with the wrong post.
            pager.setAdapter(new PostPagerAdapter(getSupportFragmentManager(), listPosts, channelOfPosts, showMore, fromSavedPosts));
            pager.setCurrentItem(position >= listPosts.size() ? listPosts.size()-1 : position);
        }
    }

    // *****************************************************************************************************
    // MPU ADS
    // *****************************************************************************************************
    public int getAbdmobHeight(){
        // Must match the size rules in requestAdMob, because onConfigurationChanged compares this
        // value with the height recorded at request time. Tablets get LEADERBOARD height when the
        // screen is at least that banner's width and 700 points tall, and FULL_BANNER height
        // otherwise. Phones return a fixed 50.
        if(onTablet) {
            if(getScreenWidthInPoints() >= AdSize.LEADERBOARD.getWidth() && getScreenHeightInPoints() >= 700) {
                return AdSize.LEADERBOARD.getHeight();
            }else{
                return AdSize.FULL_BANNER.getHeight();
            }
        }else{
            return 50;
        }
    }

    private void requestAdMob(){
        // A null or empty mediation ID means no banner is created.
        if(isFinishing() || isDestroyedCompat()) return;
        String id = model.getAdmobMediationID();

        if(id != null && id.length() > 0){
            adView = new AdView(this);
            adView.setAdUnitId(id);

            if(onTablet) {
                if(getScreenWidthInPoints() >= AdSize.LEADERBOARD.getWidth() && getScreenHeightInPoints() >= 700) {
                    adView.setAdSize(AdSize.LEADERBOARD);
                }else{
                    adView.setAdSize(AdSize.FULL_BANNER);
                }
            }else{
                // Phones use an anchored adaptive banner sized to the current screen width.
                // Tablets use one of two fixed sizes.
                adView.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(ActivityWithPostPager.this, getScreenWidthInPoints()));
            }

            // Recorded so that a later configuration change can tell whether the banner must be
            // rebuilt.
            adViewHeight = getAbdmobHeight();

            adView.setAdListener(new AdListener() {
                public void onAdLoaded() {
                    LinearLayout admobLinear = findViewById(R.id.admob_linear);
                    // The slide-in runs only when the container is hidden, so later refreshes do
                    // not replay the animation.
                    if(admobLinear != null && admobLinear.getVisibility() == View.GONE) {
                        admobLinear.setVisibility(View.VISIBLE);

                        // SLIDE BOTTOM UP
                        Animation slideUp = AnimationUtils.loadAnimation(ActivityWithPostPager.this, R.anim.admob_slide_in);
                        admobLinear.startAnimation(slideUp);
                    }

                    adViewDidLoad = true;
                }

                public void onAdFailedToLoad(LoadAdError errorCode) {
                    super.onAdFailedToLoad(errorCode);
                }

                public void onAdImpression() {
                    super.onAdImpression();
                }

                public void onAdOpened() {
                    if(model.isFlurryAvailable) {
                    }
                }

                public void onAdClicked() {
                    super.onAdClicked();
                }
            });

            LinearLayout admobLinear = findViewById(R.id.admob_linear);
            // Without a container the AdView is dropped before any request is made.
            if(admobLinear == null){
                adView = null;
                return;
            }
            admobLinear.addView(adView);

            Bundle extras = new Bundle();
            // Passes the colour resource to the AdMob adapter as a network extra named color_bg.
            extras.putString("color_bg", getString(R.string.admob_background_color));

            AdRequest.Builder builder = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras);

            // Errors thrown while building or loading the request are swallowed, so a failed ad
            // never stops the activity.
            try{
                AdRequest request = builder.build();
                adView.loadAd(request);

            }catch (Throwable ignored){}

            admobLinear.requestLayout();
        }
    }

    private void requestAdMobPost(){
        String id = model.getAdmobBannerID();

        if(id != null && id.length() > 0){
            adViewPost = new AdView(this);
            adViewPost.setAdUnitId(id);

            // The in-post banner is always FULL_BANNER, whatever the device.
            adViewPost.setAdSize(AdSize.FULL_BANNER);

            adViewPost.setAdListener(new AdListener() {

                public void onAdOpened() {
                    if(model.isFlurryAvailable) {
                    }
                }

                public void onAdLoaded() {
                    LinearLayout ads_layout = findViewById(R.id.postAds);

                    if(ads_layout != null && ads_layout.getVisibility() == View.GONE){
                        ads_layout.setVisibility(View.VISIBLE);
                    }

                    // Only the first successful load hides the ad_text placeholder, attaches the
                    // view and tints the container. Later loads only make sure the container is
                    // visible.
                    if(adViewPostDidLoad) {

                    }else{
                        findViewById(R.id.ad_text).setVisibility(View.GONE);
                        ads_layout.addView(adViewPost);
                        ads_layout.setBackgroundColor(ContextCompat.getColor(ActivityWithPostPager.this, R.color.header_separator_color));
                        adViewPostDidLoad = true;
                    }
                }

                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                }
            });

            // ad_text stays visible while the request is pending.
            findViewById(R.id.ad_text).setVisibility(View.VISIBLE);

            Bundle extras = new Bundle();
            extras.putString("color_bg", getString(R.string.admob_background_color));

            AdRequest.Builder builder = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras);

            try{
                AdRequest request = builder.build();
                adViewPost.loadAd(request);
            }catch (Throwable ignored){}
        }
    }

    /**
     * Used both on overlay close and in onDestroy. The layout is restored only if the banner was
     * attached, which happens only after its first load: the white background and ad_text come
     * back. The AdView is then destroyed and the fields are reset so that the next opening can
     * request again.
     */
    private void removeAdViewPost(){
        if(adViewPost != null){
            adViewPost.setAdListener(null);
            if(adViewPostDidLoad) {
                LinearLayout ads_layout = findViewById(R.id.postAds);
                if (ads_layout != null) {
                    ads_layout.removeView(adViewPost);
                    ads_layout.setBackgroundColor(Color.WHITE);
                }
                findViewById(R.id.ad_text).setVisibility(View.VISIBLE);
            }
            try{
                adViewPost.destroy();
            }catch (Exception e){}
            adViewPost = null;
            adViewPostDidLoad = false;
        }
    }

    /**
     * FragmentStatePagerAdapter that creates a PostFragment per page. It also keeps weak
     * references to live page fragments, keyed by pager position, so that selectPostPage can reach
     * them without keeping them alive.
     */
    private class PostPagerAdapter extends FragmentStatePagerAdapter {

        ArrayList<PressPost> listPosts;
        PressChannel         channel;
        boolean              showMore;
        boolean              fromSavedPosts;

        SparseArray<WeakReference<Fragment>> registeredFragments = new SparseArray<>();

        private PostPagerAdapter(FragmentManager fm, ArrayList<PressPost> listPosts, PressChannel channel, boolean showMore, boolean fromSavedPosts) {
            super(fm);
            this.listPosts = listPosts;
            this.channel = channel;
            this.showMore = showMore;
            this.fromSavedPosts = fromSavedPosts;
        }

        @Override
        public int getCount() {
            // A null list gives zero pages. onClickClosePostPager relies on this to empty the
            // pager.
            return listPosts != null ? listPosts.size() : 0;
        }

        @Override
        public Fragment getItem(int position) {
            // Pager positions are mirrored to list indices under isRTL. The fragment receives the
            // list index and the total count. Example: with 4 posts, page 0 shows list index 3.
            if(isRTL){
                position = getCount()-1-position;
            }
            return PostFragment.newInstance(listPosts.get(position), channel, position, listPosts.size(), showMore, fromSavedPosts);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Records every fragment the pager attaches, including ones restored by the base
            // class. destroyItem drops the entry, so the map holds only pages that currently
            // exist.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, new WeakReference<>(fragment));
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        private Fragment getRegisteredFragment(int position) {
            if(registeredFragments.get(position) != null)
                return registeredFragments.get(position).get();

            return null;
        }
    }
}
