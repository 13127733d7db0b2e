/*
 * Runs the app's main screen: a ViewPager with one fragment page per model category, a slide-in
 * side menu that lists the categories (plus a country row in multi-country mode), and the start-up
 * flows for welcome screens, app rating, ad consent, interstitial ads and notification routing.
 * The field lastPosition is the shared state: the page-change listener, menu taps, the arrow
 * buttons and back press all move the pager and then update it, and selectPage reads it as the
 * page being left, so it must be called before lastPosition changes. onCreate registers up to four
 * broadcast receivers, for "model_loaded", "country_updated" and "present_interstitial", and
 * onDestroy unregisters every one that is non-null. Page fragments are told when they become
 * visible or hidden through FragmentVisibilityInterface, always after a 100 ms delay.
 */
package com.torlano.library.views;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.torlano.library.R;
import com.torlano.library.model.G;
import com.torlano.library.model.PressCategory;
import com.torlano.library.model.PressChannel;
import com.torlano.library.model.PressCountry;
import com.torlano.library.model.PressPost;
import com.torlano.library.tools.ImageLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

/**
 * Relies on members it does not declare, such as model, onTablet, isRTL, getScreenDensity,
 * dialogAlert, presentPostPager, myStartActivity and isDestroyedCompat, so they come from
 * ActivityWithPostPager.
 */
public final class MainActivity extends ActivityWithPostPager {

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private final static int LOCATION_REQUEST = 1337;

    /**
     * Bundle key under which onSaveInstanceState stores lastPosition so a recreated activity
     * reopens on the same page.
     */
    private final static String STATE_LAST_POSITION = "menu_last_position";
    /**
     * Saved as true only on tablets while the select-channel overlay fragment exists;
     * onRestoreInstanceState then opens a fresh overlay instead of restoring the old fragment.
     */
    private final static String STATE_SELECT_CHANNEL = "state_main_select_channel";
    /**
     * Extra set on the relaunch intent after a country change; onCreate then opens the second
     * category page instead of the first.
     */
    private final static String EXTRA_DID_CHANGE_COUNTRY = "did_change_country";

    /**
     * Adapter index of the page treated as current, clamped in onCreate to the range 0 to
     * categories.size() - 1 (or 0 when there are no categories).
     */
    private int lastPosition = 0;
    /**
     * True only while the animated slide-out runs; hideMenu returns at once while it is set, so a
     * second tap cannot start another animation or run a second completion.
     */
    private boolean isHidingMenu = false;

    /**
     * Each receiver is created and registered at most once, guarded by a null check, and is
     * unregistered and nulled in onDestroy.
     */
    private BroadcastReceiver modelLoadedReceiver;
    private BroadcastReceiver modelLoadedForIntentReceiver;
    private BroadcastReceiver countryUpdatedReceiver;
    private BroadcastReceiver presentInterstitialReceiver;
    /**
     * Non-null only while the tablet select-channel overlay is attached; onBackPressed uses it to
     * decide whether back should close the overlay.
     */
    Fragment selectChannelFragment;

    /**
     * Set while the overlay's close animation runs so repeated close taps or back presses are
     * ignored until onAnimationEnd clears it.
     */
    private boolean isClosingSelectChannel = false;

    /**
     * Holds the last loaded interstitial; set by the load callback, and cleared when loading
     * fails, when the ad is shown, or in onDestroy.
     */
    private InterstitialAd interstitial;
    private ConsentInformation consentInformation;

    // WELCOME response constants
    private final static int WELCOME_RESULT_CODE = 999;
    /**
     * These request codes tell onActivityResult which welcome screen returned: WELCOME_RESULT_CODE
     * for the single-country first launch, the two step codes for the multi-country sequence.
     */
    private final static int WELCOME_STEP1_RESULT_CODE = 998;
    private final static int WELCOME_STEP2_RESULT_CODE = 997;

    /**
     * Set to true when the country chooser is opened after welcome step 1.
     */
    private boolean shouldShowWelcome2 = false;

    /**
     * Callback that hideMenu runs 50 ms after the slide-out animation ends, so the next screen or
     * page change starts only once the menu is gone.
     */
    private abstract class HideMenuCompletion {
        abstract void onCompletion();
    }

    /**
     * Set to null in onDestroy; every delayed runnable checks it for null before use because it
     * may run after the activity is destroyed.
     */
    private ViewPager mPager;

    /**
     * Builds the screen in a fixed order: pager and menu first, then receivers for late model
     * loading, then the start page, then welcome, redirect or rating flows on a fresh launch only,
     * then consent, then interstitial preload. Many steps check savedInstanceState so that a
     * configuration change does not replay launch-time flows.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Obtain the FirebaseAnalytics instance.
        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // AdMob
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        // Ad audio plays at 30% of the app volume.
        MobileAds.setAppVolume(0.3f);

        setContentView(R.layout.activity_main);

        // Tints the platform's overscroll glow and edge drawables with the header separator color.
        brandGlowEffect(this, ContextCompat.getColor(this, R.color.header_separator_color));

        mPager = findViewById(R.id.viewPager);
        // Local copy captured by the anonymous menu and model-loaded callbacks below.
        boolean isRTL = this.isRTL;

        // Initialize the FragmentPagerAdapter
        MainPagerAdapter pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        // The new adapter reports zero pages until setCategories gives it a list.
        mPager.setAdapter(pagerAdapter);

        // need to relaunch to set the categories on the activity launch
        if (model.isLoaded() || (model.categories != null && model.categories.size() > 0))
            ((MainPagerAdapter)mPager.getAdapter()).setCategories(model.categories);

        // set view pager margins
        mPager.setPageMargin((int) (10.0f * getScreenDensity()));
        // The gap set just above is 10 density-independent units, for example 20 px at density
        // 2.0, and this drawable fills it.
        mPager.setPageMarginDrawable(R.color.page_margin_color);

        // Only the idle scroll state is handled, so a swipe triggers selectPage once, after the
        // pager settles, rather than on every scroll step.
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    int position = mPager.getCurrentItem();
                    // selectPage must run before lastPosition is updated because it reads
                    // lastPosition as the page being hidden.
                    selectPage(position);
                    lastPosition = position;
                }
            }
        });

        // setup menu listeners
        final ListView listView = findViewById(R.id.menu_list);
        // The menu adapter copies the category list; in multi-country mode it also adds a country
        // row at index 1.
        listView.setAdapter(new MenuListAdapter(model.categories));

        // All menu actions run only after the menu has finished sliding out, through the
        // HideMenuCompletion callback.
        listView.setOnItemClickListener (new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {
                // act once the menu is hidden
                hideMenu(true, new HideMenuCompletion() {
                    @Override
                    void onCompletion() {
                        // Converts the tapped menu row into a pager index; for example, with a
                        // country row, row 0 gives page 0, row 1 opens the country chooser, and
                        // row 3 gives page 2.
                        int pageIndex = position;

                        // country
                        PressCountry country = ((MenuListAdapter)listView.getAdapter()).country;
                        if (country != null) {
                            // Row 1 is the country row whenever a country is shown, so it opens
                            // ChangeCountryActivity instead of a page.
                            if (position == 1) {
                                Intent i = new Intent(MainActivity.this, ChangeCountryActivity.class);
                                startActivity(i);
                                if (onTablet) {
                                    overridePendingTransition(R.anim.activity_top_left_open, R.anim.activity_no_mouve);
                                } else {
                                    overridePendingTransition(R.anim.activity_enter_up, R.anim.activity_no_mouve);
                                }
                                return;
                            }
                            else if (position > 1) {
                                // Rows after the country row are one past their category index, so
                                // one is subtracted.
                                pageIndex--;
                            }
                        }

                        if (isRTL) {
                            // In RTL layouts pages are mirrored; with 5 pages, index 1 becomes 5 -
                            // 1 - 1 = 3.
                            pageIndex = mPager.getAdapter().getCount() - 1 - pageIndex;
                        }

                        int currentPosition = mPager.getCurrentItem();
                        if (pageIndex != currentPosition) {
                            // Scrolling is animated only to a neighbouring page; for example, 2 to
                            // 3 slides, while 0 to 4 jumps straight there.
                            mPager.setCurrentItem(pageIndex, (pageIndex == currentPosition + 1 || pageIndex == currentPosition - 1));
                            selectPage(pageIndex);
                            lastPosition = pageIndex;
                        } else {
                            // scroll to top
                            Fragment fragment = ((MainPagerAdapter)mPager.getAdapter()).getRegisteredFragment(pageIndex);
                            // Tapping the row of the page already shown scrolls that page's list
                            // back to the top instead of changing pages.
                            if (fragment != null) {
                                if (fragment instanceof MainFragmentTablet) {
                                    ((MainFragmentTablet)fragment).smoothScrollTop();
                                } else if (fragment instanceof MainFragment) {
                                    ((MainFragment)fragment).smoothScrollTop();
                                }
                            }
                        }
                    }
                });
            }
        });

        // Notification extras are routed only on a fresh start that did not come from the
        // recent-apps list, so reopening from recents does not act on the same extras again.
        if (savedInstanceState == null && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0 && getIntent().getExtras() != null) {
            if (model.isLoaded()) {
                managePushForIntent(getIntent());
            } else {
                // model not loaded yet, so create a receiver that is called when the model is loaded
                if (modelLoadedForIntentReceiver == null) {
                    // When the model is still loading, routing waits for the "model_loaded"
                    // broadcast, because channel lookups need the loaded config.
                    modelLoadedForIntentReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            if (intent.getAction().equals("model_loaded")) {
                                managePushForIntent(getIntent());
                            }
                        }
                    };
                    IntentFilter intentFilter = new IntentFilter("model_loaded");
                    // Registered as not exported, so only broadcasts sent from within the app
                    // reach it.
                    ContextCompat.registerReceiver(this, modelLoadedForIntentReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
                }
            }
        }

        // When the model loads after onCreate, this receiver rebuilds the menu and pager with the
        // new categories.
        if (!model.isLoaded() && modelLoadedReceiver == null) {
            modelLoadedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals("model_loaded")) {
                        // set categories
                        MenuListAdapter adapter = ((MenuListAdapter) listView.getAdapter());
                        adapter.setCategories(model.categories);

                        // Remove all the tabs, set pager adapter again and refresh the tabs
                        ((MainPagerAdapter)mPager.getAdapter()).removeAllPages();
                        // The old fragments are removed first and a new adapter is set, so the
                        // pager does not reuse fragments cached by index for the old category
                        // list.
                        mPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));

                        // need to relaunch to set the categories on the activity launch
                        ((MainPagerAdapter)mPager.getAdapter()).setCategories(model.categories);

                        // go to the first category
                        lastPosition = isRTL ? (model.categories.size() - 1) : 0;
                        // Jumps without animation to the start page: the last index in RTL, index
                        // 0 otherwise.
                        mPager.setCurrentItem(lastPosition, false);
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter("model_loaded");
            ContextCompat.registerReceiver(this, modelLoadedReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        // multi country changed country
        if (model.app.isMultiCountry()) {
            if (countryUpdatedReceiver == null) {
                // The filter contains only "country_updated", so the "model_loaded" branches in
                // this callback are not reached through this registration.
                countryUpdatedReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (intent.getAction().equals("model_loaded") || intent.getAction().equals("country_updated")) {
                            if (model.app.isMultiCountry()) {
                                // After a country change, the whole screen is rebuilt by starting
                                // a new MainActivity flagged with EXTRA_DID_CHANGE_COUNTRY and
                                // finishing this one.
                                if (!intent.getAction().equals("model_loaded") && intent.getAction().equals("country_updated")) {
                                    Intent mainIntent = new Intent(MainActivity.this, MainActivity.class);
                                    mainIntent.putExtra(EXTRA_DID_CHANGE_COUNTRY, true);
                                    MainActivity.this.startActivity(mainIntent);
                                    finish();
                                }
                            }
                        }
                    }
                };
                IntentFilter intentFilter = new IntentFilter("country_updated");
                ContextCompat.registerReceiver(this, countryUpdatedReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
            }
        }

        // set last selected channel from last session
        if (savedInstanceState != null) {
            // On recreation the saved page is restored, defaulting to 0 if the key is absent.
            lastPosition = savedInstanceState.getInt(STATE_LAST_POSITION, 0);
        }
        else {
            // called from an other activity
            if (getIntent().getBooleanExtra(EXTRA_DID_CHANGE_COUNTRY, false) && model.welcomeStepMulti == 0) {
                // After a country change outside the welcome flow, the second category page opens:
                // index 1 in LTR, size - 2 in RTL (for example 4 with 6 categories). With a single
                // category, 1 is chosen and the clamp below lowers it to 0.
                lastPosition = isRTL ? (model.categories.size() > 1 ? model.categories.size() - 2 : 1) : 1;
            }
            else {
                // Otherwise the start page is the first category in reading order: the last index
                // for RTL.
                lastPosition = isRTL ? (model.categories.size() - 1) : 0;
            }
        }

        // maybe categories changed in another country and last position is greater than categoriesCount, set it to the latest
        if (lastPosition >= model.categories.size()) {
            // With zero categories this yields -1, which the next check turns into 0.
            lastPosition = model.categories.size() - 1;
        }

        if (lastPosition < 0) {
            lastPosition = 0;
        }

        // Index 0 is the pager's default, so only non-zero positions need an explicit jump.
        if (lastPosition > 0) {
            mPager.setCurrentItem(lastPosition, false);
        }

        // Welcome screens start only on a fresh launch; multi-country apps use welcomeStepMulti (1
        // or 2), other apps use firstLaunchAfterInstall.
        if (savedInstanceState == null) {
            if (model.app.isMultiCountry()) {
                if (model.welcomeStepMulti == 1) {
                    // WELCOME STEP 1
                    Intent i = new Intent(this, WelcomeActivity.class);
                    // The extras carry string resource ids, not the text itself.
                    i.putExtra("title", R.string.welcome_title_step_1);
                    i.putExtra("text", R.string.welcome_text_step_1);
                    i.putExtra("button", R.string.welcome_button);
                    startActivityForResult(i, WELCOME_STEP1_RESULT_CODE);
                }
                else if (model.welcomeStepMulti == 2) {
                    // WELCOME STEP 2
                    Intent i = new Intent(this, WelcomeActivity.class);
                    i.putExtra("title", R.string.welcome_title_step_2);
                    i.putExtra("text", R.string.welcome_text_step_2);
                    i.putExtra("button", R.string.welcome_button);
                    startActivityForResult(i, WELCOME_STEP2_RESULT_CODE);
                }
            }
            else {
                if (model.firstLaunchAfterInstall) {
                    // WELCOME
                    Intent i = new Intent(this, WelcomeActivity.class);
                    i.putExtra("title", R.string.welcome_title);
                    i.putExtra("text", R.string.welcome_text);
                    i.putExtra("button", R.string.welcome_button);
                    startActivityForResult(i, WELCOME_RESULT_CODE);
                }
            }
        }

        // Redirect or rating runs only on a fresh launch with no welcome flow pending, so they
        // never stack on top of a welcome screen.
        if (savedInstanceState == null && !model.firstLaunchAfterInstall && model.welcomeStepMulti == 0) {
            // A non-empty redirect_play config value shows RedirectActivity instead of the rating
            // prompt.
            if (model.getConfig().redirect_play != null && model.getConfig().redirect_play.length() > 0) {
                // new activity
                Intent i = new Intent(this, RedirectActivity.class);
                startActivity(i);
                overridePendingTransition(R.anim.activity_enter_up, R.anim.activity_no_mouve);
            } else {
                // rate
                if (savedInstanceState == null) {
                    rateTheApp();
                }
            }
        }

        // GDPR
        consentInformation = UserMessagingPlatform.getConsentInformation(this);

        // Consent info is requested only when consent is neither already obtained nor marked not
        // required.
        int consentStatus = consentInformation.getConsentStatus();
        if (consentStatus != ConsentInformation.ConsentStatus.OBTAINED && consentStatus != ConsentInformation.ConsentStatus.NOT_REQUIRED) {

            ConsentRequestParameters params = new ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(false)
            .build();

            // Both callbacks arrive asynchronously; a failed update is ignored and startup goes
            // on.
            consentInformation.requestConsentInfoUpdate(this, params,
                () -> {

                    // The consent form is loaded and shown only when the refreshed status is
                    // REQUIRED; load errors are ignored.
                    if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                        UserMessagingPlatform.loadConsentForm(
                            this,
                            consentForm -> {
                                consentForm.show(
                                    MainActivity.this,
                                    formError -> {
                                        // form closed
                                        if (formError == null) {
                                            consentInformation.canRequestAds();
                                        }
                                    });
                            },
                            formError -> {
                                // form not loaded
                            });
                    }
                },
                requestConsentError -> {
                    // Consent gathering failed.
                });
        }

        // An ad is preloaded at launch only if shouldPresentInterstitial allows one, which also
        // records the first timestamp on the very first call.
        if (shouldPresentInterstitial()) {
            requestInterstitial();
        }

        if (presentInterstitialReceiver == null) {
            presentInterstitialReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // On a "present_interstitial" broadcast the ad is shown 500 ms later rather
                    // than at once.
                    if (intent.getAction().equals("present_interstitial")) {
                        // delay
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                presentInterstitial();
                            }
                        }, 500);
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter("present_interstitial");
            ContextCompat.registerReceiver(this, presentInterstitialReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * Asks for coarse location only when the app manages location, on API 23 and up, and only if
     * not yet granted; the answer arrives in onRequestPermissionsResult.
     */
    public void requestLocationIfNotGranted(){
        if (model.app.isManagingLocation()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // dangerous permissions are granted by user on the phone AFTER installation
                if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{ Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_REQUEST);
                }
            }
        }
    }

    /**
     * Routes the extras of an intent delivered to a running instance; the intent is passed in
     * directly because getIntent() still returns the launching intent here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getExtras() != null) {
            managePushForIntent(intent);
        }
    }

    /**
     * Reads "country", "editor", "channel", "post", "title" and "text" extras. With editor and
     * channel ids it opens either one post or the channel; with neither it shows a title/text
     * alert. Unknown channels and incomplete alerts do nothing.
     */
    private void managePushForIntent (Intent theIntent) {
        if (theIntent != null) {
            Bundle b = theIntent.getExtras();
            if (b != null) {
                // get country id
                String countryID = b.getString("country");
                // get the editor id
                String editorID = b.getString("editor");
                // get channel id
                String channelID = b.getString("channel");

                // Both editor and channel ids are needed to route to content; if either is
                // missing, the alert branch is used instead.
                if (editorID != null && channelID != null) {
                    PressChannel channel = null;

                    // The country-qualified lookup is used only in multi-country mode with a
                    // non-empty country id.
                    if (model.app.isMultiCountry() && countryID != null && countryID.length() > 0) {
                        channel = model.getConfig().getChannelWithCode(countryID, editorID, channelID);
                    }
                    else {
                        channel = model.getConfig().getChannelWithCode(editorID, channelID);
                    }

                    // A channel not found in the config ends routing silently.
                    if (channel != null) {

                        // get post id
                        int postID = 0;
                        String postIDString = b.getString("post");
                        if (postIDString != null) {
                            try {
                                // A non-numeric post id such as "abc", or "0", leaves postID at 0,
                                // so the channel opens instead of a post.
                                postID = Integer.parseInt(postIDString);
                            } catch (NumberFormatException e) {
                                postID = 0;
                            }
                        }

                        if (postID != 0) {
                            // Builds a placeholder post holding only its id and channel number,
                            // wrapped in a one-element list so the post viewer opens at position
                            // 0.
                            final PressPost post = new PressPost();
                            post.setId(postID);
                            post.setChannelId(channel.getNum());

                            final ArrayList<PressPost> listPosts = new ArrayList<>();
                            listPosts.add(post);

                            if (onTablet) {
                                final PressChannel theChannel = channel;
                                // On tablets the post is shown in this activity's own post pager,
                                // posted to the UI thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        presentPostPager(listPosts, theChannel, 0, true, false);
                                    }
                                });
                            } else {
                                // On phones PostActivity is started with the same ids plus list,
                                // position and flags; the country extra is added only under the
                                // same multi-country condition as the lookup.
                                Intent i = new Intent(this, PostActivity.class);
                                i.putExtra("listPosts", listPosts);
                                if (model.app.isMultiCountry() && countryID != null && countryID.length() > 0) {
                                    i.putExtra("country", countryID);
                                }
                                i.putExtra("editor", editorID);
                                i.putExtra("channel", channelID);
                                i.putExtra("pos", 0);
                                i.putExtra("more", true);
                                i.putExtra("saved", false);
                                startActivity(i);
                                overridePendingTransition(R.anim.activity_scale_get_in, R.anim.activity_scale_get_out);
                            }
                        } else {
                            // Without a post id, the channel screen opens for the found channel.
                            Intent i = new Intent(this, ChannelActivity.class);
                            if (model.app.isMultiCountry() && countryID != null && countryID.length() > 0) {
                                i.putExtra("country", countryID);
                            }
                            i.putExtra("editor", editorID);
                            i.putExtra("channel", channelID);
                            startActivity(i);
                            overridePendingTransition(R.anim.activity_scale_get_in, R.anim.activity_scale_get_out);
                        }
                    }
                } else {
                    // Extras without channel routing are treated as a plain message; both title
                    // and text must be present.
                    String title = b.getString("title");
                    String message = b.getString("text");

                    if (title != null && message != null) {
                        dialogAlert(title, message);
                    }
                }
            }
        }
    }

    /**
     * Continues the welcome flow after each welcome screen returns RESULT_OK, always 500 ms later;
     * any other result ends the flow for that launch.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == WELCOME_RESULT_CODE) {
            // returned from welcome
            if (resultCode == RESULT_OK) {
                // The select-channel screen opens only if this is still the first launch after
                // install.
                if (model.firstLaunchAfterInstall) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // open select channel
                            openSelectChannel(true);
                        }
                    }, 500);
                }
            }
        }
        else if (requestCode == WELCOME_STEP1_RESULT_CODE) {
            // returned from welcome step 1
            if (resultCode == RESULT_OK) {
                // Setting step 2 makes a later onCreate with no saved state, such as the relaunch
                // after a country change, show welcome step 2.
                model.welcomeStepMulti = 2;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // open change country activity
                        Intent i = new Intent(MainActivity.this, ChangeCountryActivity.class);
                        startActivity(i);
                        if (onTablet) {
                            overridePendingTransition(R.anim.activity_top_left_open, R.anim.activity_no_mouve);
                        } else {
                            overridePendingTransition(R.anim.activity_enter_up, R.anim.activity_no_mouve);
                        }

                        shouldShowWelcome2 = true;
                    }
                }, 500);
            }
        }
        else if (requestCode == WELCOME_STEP2_RESULT_CODE) {
            // returned from welcome step 2
            if (resultCode == RESULT_OK) {
                // Step 0 ends the multi-country welcome and lets the select-channel overlay be
                // closed even with no favorites.
                model.welcomeStepMulti = 0;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // open select channel
                        openSelectChannel(false);
                    }
                }, 500);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putInt(STATE_LAST_POSITION, lastPosition);

        if (onTablet) {
            if (selectChannelFragment != null) {
                // Only a flag is saved, not the fragment; onRestoreInstanceState reopens the
                // overlay from it.
                savedInstanceState.putBoolean(STATE_SELECT_CHANNEL, true);
            }
        }

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

        if (onTablet) {
            if (state != null) {
                // The restored overlay always opens with shouldSelectOne false.
                if (state.getBoolean(STATE_SELECT_CHANNEL, false)) {
                    openSelectChannel(false);
                }
            }
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == LOCATION_REQUEST) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The current permission state is checked instead of grantResults; location
                // updates start only if coarse location is now granted.
                if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    model.startLocationUpdates();
                }
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mPager != null) {
            // Detaching the adapter and nulling the pager makes pending delayed runnables skip
            // their work.
            mPager.setAdapter(null);
            mPager = null;
        }
        if (interstitial != null) {
            interstitial = null;
        }
        if (modelLoadedReceiver != null) {
            // unregisterReceiver is called only for receivers this instance registered, since each
            // field is set only when it registers one.
            unregisterReceiver(modelLoadedReceiver);
            modelLoadedReceiver = null;
        }
        if (modelLoadedForIntentReceiver != null) {
            unregisterReceiver(modelLoadedForIntentReceiver);
            modelLoadedForIntentReceiver = null;
        }
        if (countryUpdatedReceiver != null) {
            unregisterReceiver(countryUpdatedReceiver);
            countryUpdatedReceiver = null;
        }
        if (presentInterstitialReceiver != null) {
            unregisterReceiver(presentInterstitialReceiver);
            presentInterstitialReceiver = null;
        }
        super.onDestroy();
    }

    private void showMenu() {
        isHidingMenu = false;
        View menuGroup = findViewById(R.id.menu_group);

        // The menu animates in only if it was fully hidden, so repeated taps do not restart the
        // slide-in.
        if (menuGroup.getVisibility() == View.GONE) {
            // show menu
            menuGroup.setVisibility(View.VISIBLE);
            findViewById(R.id.menu_background).setVisibility(View.VISIBLE);

            // slide in
            View anim = findViewById(R.id.menu_layout);
            Animation slideIn = AnimationUtils.loadAnimation(this, R.anim.menu_slide_in);
            anim.startAnimation(slideIn);
        }
    }

    private void hideMenu() {
        hideMenu(true, null);
    }

    /**
     * Hides the menu if visible. The completion runs only on the animated path, 50 ms after the
     * slide-out ends; when not animated, when already hiding, or when the menu is not visible, the
     * completion is never called.
     */
    private void hideMenu(boolean animated, final HideMenuCompletion completion) {
        if (isHidingMenu)
            return;

        final View menuGroup = findViewById(R.id.menu_group);
        if (menuGroup.getVisibility() == View.VISIBLE) {
            // The dimmed background disappears at once, before the slide-out.
            findViewById(R.id.menu_background).setVisibility(View.GONE);

            if (animated) {
                // Set before the animation starts so any hideMenu call during it returns early.
                isHidingMenu = true;

                // slide out and hide
                View anim = findViewById(R.id.menu_layout);
                Animation slideOut = AnimationUtils.loadAnimation(this, R.anim.menu_slide_out);

                slideOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        menuGroup.setVisibility(View.GONE);

                        ListView menuList = findViewById(R.id.menu_list);
                        // Resets the list to its first row so the next opening starts at the top.
                        menuList.setSelection(0);
                        menuList.setSelectionFromTop(0,0);

                        if (completion != null) {
                            // The completion is posted on the menu view, 50 ms after the group is
                            // gone.
                            menuGroup.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    completion.onCompletion();
                                }
                            }, 50);
                        }

                        // Cleared after the completion is posted, not after it runs.
                        isHidingMenu = false;
                    }
                });

                anim.startAnimation(slideOut);
            } else {
                // The non-animated path hides the menu with no delay and without a completion.
                menuGroup.setVisibility(View.GONE);

                ListView menuList = findViewById(R.id.menu_list);
                menuList.setSelection(0);
                menuList.setSelectionFromTop(0,0);

                isHidingMenu = false;
            }
        }
    }

    /**
     * Sets a gray window background, then after 100 ms tells the fragment at lastPosition that it
     * is visible, reading lastPosition when the runnable runs.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // gray background so that we see the bottom of the list when we open it
        getWindow().getDecorView().setBackgroundColor(ContextCompat.getColor(this, R.color.page_margin_color));

        // notify the current visible tab
        mPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The pager or its adapter may be gone if the activity is destroyed within the
                // delay.
                if (mPager != null && mPager.getAdapter() != null) {
                    Fragment fragment = ((MainPagerAdapter) mPager.getAdapter()).getRegisteredFragment(lastPosition);
                    if (fragment != null) {
                        ((FragmentVisibilityInterface) fragment).fragmentBecomeVisible();
                    }
                }
            }
        }, 100);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Finds the platform's "overscroll_glow" and "overscroll_edge" drawables by name; an id of 0
     * means the resource is absent and that step is skipped. SRC_IN replaces their color with
     * newColor.
     */
    private static void brandGlowEffect(Context context, int newColor) {
        //glow
        int glowDrawableId = context.getResources().getIdentifier("overscroll_glow", "drawable", "android");
        if (glowDrawableId != 0) {
            Drawable androidGlow = ContextCompat.getDrawable(context, glowDrawableId);
            if (androidGlow != null) {
                androidGlow.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
            }
        }
        //edge
        int edgeDrawableId = context.getResources().getIdentifier("overscroll_edge", "drawable", "android");
        if (edgeDrawableId != 0) {
            Drawable androidEdge = ContextCompat.getDrawable(context, edgeDrawableId);
            if (androidEdge != null) {
                androidEdge.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    public void onClickMenu(View view) {
        showMenu();
    }

    /**
     * Tablets and phones get different search activities, with the same opening animation.
     */
    public void onClickSearch(View view) {
        // start new activity
        Intent i;
        if (onTablet) {
            i = new Intent(this, SearchActivityTablet.class);
        } else {
            i = new Intent(this, SearchActivity.class);
        }
        startActivity(i);
        overridePendingTransition(R.anim.activity_top_right_open, R.anim.activity_no_mouve);
    }

    public void onClickAbout(View view) {
        // Opens About only after the menu finishes sliding out.
        hideMenu(true, new HideMenuCompletion() {
            @Override
            void onCompletion() {
                Intent i = new Intent(MainActivity.this, AboutActivity.class);
                startActivity(i);
                overridePendingTransition(R.anim.activity_top_left_open, R.anim.activity_no_mouve);
            }
        });
    }

    public void onClickSetup(View view) {
        hideMenu(true, new HideMenuCompletion() {
            @Override
            void onCompletion() {
                Intent i = new Intent(MainActivity.this, SetupActivity.class);
                startActivity(i);
                overridePendingTransition(R.anim.activity_top_left_open, R.anim.activity_no_mouve);
            }
        });
    }

    public void onClickFav(View view) {
        hideMenu(true, new HideMenuCompletion() {
            @Override
            void onCompletion() {
                openSelectChannel(true);
            }
        });
    }

    /**
     * Does nothing until the model is loaded. Tablets show SelectChannelFragment in an overlay
     * container; phones start SelectCountryActivity or SelectEditorActivity, passing
     * firstLaunchAfterInstall as shouldSelectOne instead of the argument.
     */
    public void openSelectChannel(boolean shouldSelectOne) {
        if (!model.isLoaded())
            return;

        if (onTablet) {
            findViewById(R.id.select_channel_fragment).setVisibility(View.VISIBLE);
            selectChannelFragment = SelectChannelFragment.newInstance(shouldSelectOne);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // The overlay is kept off the back stack; onBackPressed closes it through
            // onClickCloseSelectChannel instead.
            transaction.disallowAddToBackStack();
            transaction.add(R.id.select_channel_fragment, selectChannelFragment).commit();
            isClosingSelectChannel = false;
        } else {
            if (model.app.isMultiCountry()) {
                Intent i = new Intent(MainActivity.this, SelectCountryActivity.class);
                i.putExtra("shouldSelectOne", model.firstLaunchAfterInstall);
                startActivity(i);
                overridePendingTransition(R.anim.activity_top_left_open, R.anim.activity_no_mouve);
            }
            else
            {
                Intent i = new Intent(MainActivity.this, SelectEditorActivity.class);
                i.putExtra("shouldSelectOne", model.firstLaunchAfterInstall);
                startActivity(i);
                overridePendingTransition(R.anim.activity_top_left_open, R.anim.activity_no_mouve);
            }
        }
    }

    public void onClickCloseSelectChannel(View view) {
        if (isClosingSelectChannel)
            return;

        // only if there are favorite channels
        if ((!model.firstLaunchAfterInstall && model.welcomeStepMulti == 0) || model.getFavoriteChannels().size() != 0) {
            // Closing is allowed outside any welcome flow, or at any time once at least one
            // favorite channel exists; otherwise a warning asks the user to select one.
            isClosingSelectChannel = true;

            // close and remove fragment
            final View selectChannelLayout = findViewById(R.id.select_channel_layout_anim);

            // slide out and hide
            Animation slideOut = AnimationUtils.loadAnimation(this, R.anim.activity_top_left_close);
            slideOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    // The fragment is removed with state loss allowed because the animation can
                    // end after the activity state has been saved.
                    if (selectChannelFragment != null) {
                        getSupportFragmentManager()
                                .beginTransaction()
                                .remove(selectChannelFragment)
                                .commitAllowingStateLoss();

                        selectChannelFragment = null;
                    }

                    // The container is hidden and the closing flag cleared even if no fragment was
                    // attached.
                    findViewById(R.id.select_channel_fragment).setVisibility(View.GONE);
                    isClosingSelectChannel = false;
                    // Closing the overlay also ends the multi-country welcome sequence.
                    model.welcomeStepMulti = 0;
                }
            });

            selectChannelLayout.startAnimation(slideOut);
        } else {
            dialogAlert(R.string.warning, R.string.select_one);
        }
    }

    public void onClickClose(View view) {
        hideMenu();
    }

    /**
     * Tells the page at position that it is visible and the previous page (lastPosition at call
     * time) that it is hidden, 100 ms later. Calling it with the current lastPosition does
     * nothing.
     */
    private void selectPage(final int position) {
        final int previousPos = lastPosition;
        if (mPager != null && position != previousPos) {
            // visibility
            mPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The delay means the pager may be gone by now, so it is checked again.
                    if (mPager != null && mPager.getAdapter() != null) {
                        Fragment fragment = ((MainPagerAdapter) mPager.getAdapter()).getRegisteredFragment(position);
                        if (fragment != null) {
                            ((FragmentVisibilityInterface) fragment).fragmentBecomeVisible();
                        }

                        fragment = ((MainPagerAdapter) mPager.getAdapter()).getRegisteredFragment(previousPos);
                        // Only a fragment still attached is told it is hidden.
                        if (fragment != null && fragment.isAdded()) {
                            ((FragmentVisibilityInterface) fragment).fragmentBecomeHidden();
                        }
                    }
                }
            }, 100);
        }
    }

    /**
     * Moves one page in the left direction on screen: a lower index in LTR, a higher index in RTL,
     * and nothing at the edge.
     */
    public void onClickLeftButton(View view) {
        int position = mPager.getCurrentItem();

        if (isRTL) {
            if (position < mPager.getAdapter().getCount() - 1) {
                mPager.setCurrentItem(position + 1, true);
                selectPage(position + 1);
                lastPosition = position + 1;
            }
        } else {
            if (position > 0) {
                mPager.setCurrentItem(position - 1, true);
                selectPage(position - 1);
                lastPosition = position - 1;
            }
        }
    }

    /**
     * Mirror of onClickLeftButton: a higher index in LTR, a lower index in RTL.
     */
    public void onClickRightButton(View view) {
        int position = mPager.getCurrentItem();

        if (isRTL) {
            if (position > 0) {
                mPager.setCurrentItem(position - 1, true);
                selectPage(position - 1);
                lastPosition = position - 1;
            }
        } else {
            if (position < mPager.getAdapter().getCount() - 1) {
                mPager.setCurrentItem(position + 1, true);
                selectPage(position + 1);
                lastPosition = position + 1;
            }
        }
    }

    /**
     * Back is handled in priority order: an open post view, then the menu, then the select-channel
     * overlay, then a return to the start page; only when already on the start page does the
     * activity go back normally.
     */
    @Override
    public void onBackPressed() {
        // check if post view is displayed
        View menu = findViewById(R.id.menu_group);
        View postLayout = findViewById(R.id.view_post_layout);
        if (postLayout != null && postLayout.getVisibility() == View.VISIBLE) {
            super.onBackPressed();
        }
        else if (menu.getVisibility() == View.VISIBLE) {
            // Back hides the menu with animation but without a completion.
            hideMenu();
        } else if (selectChannelFragment != null) {
            // Uses the same rules as the close button, so back may show the warning instead of
            // closing.
            onClickCloseSelectChannel(null);
        } else {
            if (!isRTL && lastPosition != 0) {
                // Returns to page 0, animated only from page 1.
                mPager.setCurrentItem(0, (0 == lastPosition + 1 || 0 == lastPosition - 1));
                selectPage(0);
                lastPosition = 0;
                return;
            }
            // In RTL the start page is the last index, so back returns there before exiting.
            if (isRTL && lastPosition != mPager.getAdapter().getCount() - 1) {
                int last = mPager.getAdapter().getCount() - 1;
                mPager.setCurrentItem(last, (last == lastPosition + 1 || last == lastPosition - 1));
                selectPage(last);
                lastPosition = last;
                return;
            }
            super.onBackPressed();
        }
    }

    /**
     * After a configuration change the pager is moved back to lastPosition 100 ms later, without
     * animation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mPager != null) {
            // update current position
            mPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mPager != null) {
                        mPager.setCurrentItem(lastPosition, false);
                        mPager.computeScroll();
                    }
                }
            }, 100);

        }
    }

    /**
     * Menu rows are the categories with an optional country row at index 1; the country is taken
     * from model.selectedCountry only in multi-country mode.
     */
    private class MenuListAdapter extends BaseAdapter {

        private ArrayList<PressCategory> categories = null;
        private ImageLoader imageLoader = null;

        private PressCountry country;

        private MenuListAdapter(ArrayList<PressCategory> categories){
            // Keeps its own copy, so later changes to the passed list do not show until
            // setCategories is called.
            this.categories = categories != null ? new ArrayList<PressCategory>(categories) : null;
            this.country = model.app.isMultiCountry() ? model.selectedCountry : null;
        }

        @Override
        public int getCount() {
            // For example, 4 categories plus a country give 5 rows; a null list gives 0 or 1.
            return (categories != null ? categories.size() : 0) + (country != null ? 1 : 0);
        }

        @Override
        public Object getItem(int i) {
            if (categories != null && categories.size() > 0) {
                if (country != null) {
                    // With a country row: row 0 is category 0, row 1 returns null, row i > 1 is
                    // category i - 1; for example row 4 of 5 is category 3. Out-of-range rows
                    // return null.
                    if (i == 0)
                        return categories.get(0);
                    else if (i == 1)
                        return null;
                    else if (i > 1) {
                        int sub = i - 1;
                        if (sub < categories.size())
                            return categories.get(sub);
                    }
                }
                else if (i < categories.size())
                    return categories.get(i);
            }
            return null;
        }

        @Override
        public long getItemId(int i) {
            // Ids are row positions.
            return i;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Builds one of three row kinds in multi-country mode: the first and last rows (main
         * style) and the country row are always inflated fresh, while category rows reuse a
         * recycled view only if its tag is a ViewHolder. Single-country mode reuses any recycled
         * row.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View row = view;

            if (model.app.isMultiCountry()) {
                // The last row also uses the main style, so with a country row it shows the last
                // category without the bullet prefix.
                if (i == 0 || i == this.getCount() - 1) {
                    // main
                    row = getLayoutInflater().inflate(R.layout.item_menu_multi_main, viewGroup, false);

                    ViewHolderMain holder = new ViewHolderMain();
                    holder.textView = row.findViewById(R.id.menu_text);
                    if (!isRTL) {
                        holder.textView.setGravity(Gravity.LEFT);
                    }

                    row.setTag(holder);

                    PressCategory category = (PressCategory) getItem(i);
                    if (category != null) {
                        holder.textView.setText(category.getLocalName());
                    } else {
                        // "???" marks a row with no category, such as out-of-range rows.
                        holder.textView.setText("???");
                    }
                }
                else if (i == 1 && country != null) {
                    // country
                    row = getLayoutInflater().inflate(R.layout.item_menu_multi_country, viewGroup, false);

                    // The country row shows a flag image and the country's local name.
                    ViewHolderCountry holder = new ViewHolderCountry();
                    holder.flag = row.findViewById(R.id.menu_flag);
                    holder.textView = row.findViewById(R.id.menu_text);
                    if (!isRTL) {
                        holder.textView.setGravity(Gravity.LEFT);
                    }

                    row.setTag(holder);

                    // flag
                    boolean isRetina = getScreenDensity() > 1;
                    // Screens with density above 1 load the "@2x.png" variant; for example density
                    // 1.5 picks the country code followed by "@2x.png".
                    String fileName = (country.getCode()) + (isRetina ? "@2x.png" : ".png");

                    // icon
                    Bitmap bitmap = null;
                    InputStream icon = null;
                    try {
                        // read flag image from assets
                        icon = getAssets().open("countries/" + fileName);
                        // The flag is first read from the app's "countries/" assets; on failure
                        // the bitmap stays null and the web loader below is used.
                        bitmap = BitmapFactory.decodeStream(icon);
                        icon.close();
                        icon = null;

                    } catch (IOException e) {
                        bitmap = null;
                    } catch (Throwable t) {
                        // Any other error, such as running out of memory while decoding, requests
                        // garbage collection and leaves the bitmap null.
                        System.gc();
                    } finally {
                        // The stream is already null after a normal close, so only failure paths
                        // close it here.
                        if (icon != null) try { icon.close(); } catch (IOException ignored) {}
                    }

                    if (bitmap != null) {
                        holder.flag.setImageBitmap(bitmap);
                    } else {
                        // The image is cleared before the loader fetches the same file name from
                        // the flag folder URL.
                        holder.flag.setImageBitmap(null);

                        // load icon from web
                        if (imageLoader == null) {
                            imageLoader = new ImageLoader(MainActivity.this);
                        }

                        // The ImageLoader is created lazily on first use and then shared by later
                        // rows.
                        imageLoader.DisplayImage(model.getFlagFolderURL().concat(fileName), holder.flag, false, null);
                    }

                    // name
                    holder.textView.setText(country.getLocalName());
                }
                else {
                    // categories
                    ViewHolder holder;

                    // A recycled view is reused only if its tag is a ViewHolder; rows built by the
                    // other two kinds carry other holder types and are inflated again.
                    if (row == null || row.getTag() == null || !(row.getTag() instanceof ViewHolder)) {
                        row = getLayoutInflater().inflate(R.layout.item_menu_multi_sub, viewGroup, false);

                        holder = new ViewHolder();
                        holder.textView = row.findViewById(R.id.menu_text);
                        if (!isRTL) {
                            holder.textView.setGravity(Gravity.LEFT);
                        }

                        row.setTag(holder);
                    } else {
                        holder = (ViewHolder) row.getTag();
                    }

                    PressCategory category = (PressCategory) getItem(i);
                    if (category != null) {
                        // Category rows between the main rows get a bullet prefix.
                        holder.textView.setText("\u2022 " + category.getLocalName());
                    } else {
                        holder.textView.setText("???");
                    }
                }

            }
            else {

                ViewHolder holder;

                // Single-country rows all share one layout, so any recycled row can be reused.
                if (row == null) {
                    row = getLayoutInflater().inflate(R.layout.item_menu, viewGroup, false);

                    holder = new ViewHolder();
                    holder.textView = row.findViewById(R.id.menu_text);

                    if (!isRTL) {
                        holder.textView.setGravity(Gravity.LEFT);
                    }

                    row.setTag(holder);
                } else {
                    holder = (ViewHolder) row.getTag();
                }

                PressCategory category = (PressCategory) getItem(i);
                if (category != null) {
                    // Single-country mode shows the short title rather than the local name.
                    holder.textView.setText(category.getShortTitle());
                } else {
                    holder.textView.setText("???");
                }

            }

            return row;
        }

        private class ViewHolder {
            TextView textView;
        }

        private class ViewHolderMain {
            TextView textView;
        }

        private class ViewHolderCountry {
            ImageView flag;
            TextView textView;
        }

        public void setCategories(ArrayList<PressCategory> theCategories) {
            // Unlike the constructor this stores the passed list itself, not a copy, and re-reads
            // the selected country.
            this.categories = theCategories;
            this.country = model.app.isMultiCountry() ? model.selectedCountry : null;
            notifyDataSetChanged();
        }
    }

    /**
     * Gives one fragment per category, tablet or phone class by onTablet, and caches them by
     * position in registeredFragments so other code can reach a page's fragment.
     */
    private class MainPagerAdapter extends FragmentPagerAdapter {
        private SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();
        private ArrayList<PressCategory> categories = null;

        private MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return (categories != null) ? categories.size() : 0;
        }

        /**
         * Returns the cached fragment for a position if one exists; otherwise creates it with the
         * position as argument and caches it.
         */
        @Override
        public Fragment getItem(int i) {
            Fragment fragment = registeredFragments.get(i);
            if (fragment == null) {
                if (onTablet) {
                    fragment = MainFragmentTablet.newInstance(i);
                } else {
                    fragment = MainFragment.newInstance(i);
                }
                // Caching here is what lets getRegisteredFragment find the page later; positions
                // never created return null.
                registeredFragments.put(i, fragment);
            }
            return fragment;
        }

        private Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }

        /**
         * Removes every fragment of the current form factor's page class from the fragment
         * manager, then empties the cache and categories, leaving zero pages.
         */
        public void removeAllPages() {
            // Delete all fragments
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment != null && (onTablet ? fragment instanceof MainFragmentTablet : fragment instanceof MainFragment)){
                    // commitNow runs the removal at once, so the old fragments are gone before a
                    // new adapter is set.
                    getSupportFragmentManager().beginTransaction().remove(fragment).commitNowAllowingStateLoss();
                }
            }

            registeredFragments.clear();
            categories = null;
        }

        /**
         * Copies the list, so the page count changes only through this method;
         * notifyDataSetChanged makes the pager re-read the count.
         */
        public void setCategories(ArrayList<PressCategory> theCategories) {
            categories = theCategories != null ? new ArrayList<PressCategory>(theCategories) : null;
            notifyDataSetChanged();
        }
    }

    /**
     * Decides whether to show the rating prompt from stored preferences. A new app version resets
     * the counters; otherwise each call adds a use, and once the stored date has passed and uses
     * reach G.RATE_NB_USES the prompt is shown and true is returned. Nothing happens once the
     * prompt is marked done.
     */
    private boolean rateTheApp() {
        // check if rate_version return, if yes check if rate_done yes or no
        boolean showDialog = false;
        String appVersion = model.getAppVersion();
        String oldVersion;
        long now, nextDate;
        boolean done;
        int uses;
        now = new java.util.Date().getTime();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // With no stored version the default "xx" is compared, so a fresh install normally takes
        // the reset branch first.
        oldVersion = sp.getString("press_rate_version", "xx");
        done = sp.getBoolean("press_rate_done", false);
        nextDate = sp.getLong("press_rate_time", 0);
        uses = sp.getInt("press_rate_uses", 0);

        if (oldVersion.equals(appVersion)) {
            if (!done) {
                // The incremented count is saved only when the prompt is not shown.
                uses++;
                if (now >= nextDate && uses >= G.RATE_NB_USES) {
                    // rate date reached and app opened at least 30 times
                    showDialog = true;
                    showRateDialog();
                } else {
                    // update rate_uses
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putInt("press_rate_uses", uses);
                    editor.apply();
                }
            }
        } else {
            // app updated
            // set rate_version = actual, rate_done = NO, rate_uses = 1, rate_time = now + 15 days
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("press_rate_version", appVersion);
            editor.putBoolean("press_rate_done", false);
            editor.putInt("press_rate_uses", 1); // first time
            // The long literals make the multiplication run in long arithmetic, each day adding
            // 86,400,000 ms, so a large day count cannot overflow int.
            editor.putLong("press_rate_time", (now + (G.RATE_NB_DAYS * 24l * 60l * 60l * 1000l))); // 15 days after 24 hours * 60 minutes * 60 seconds * 1000
            editor.apply();
        }

        return showDialog;
    }

    /**
     * Returns when the activity is finishing or destroyed. From API 21 it uses the Play Core
     * rating flow, whose errors are swallowed with no fallback; older devices get a three-button
     * dialog that updates the rating preferences.
     */
    private void showRateDialog() {
        if (isFinishing() || isDestroyedCompat())
            return;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                final ReviewManager manager = ReviewManagerFactory.create(this);
                // The rating flow is requested first and launched only if the request succeeds
                // with a non-null info object; its outcome is not tracked.
                if (manager != null) {
                    Task<ReviewInfo> request = manager.requestReviewFlow();
                    request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                        @Override
                        public void onComplete(Task<ReviewInfo> task) {
                            if (task.isSuccessful()) {
                                // We can get the ReviewInfo object
                                ReviewInfo reviewInfo = task.getResult();
                                if (reviewInfo != null) {
                                    Task<Void> flow = manager.launchReviewFlow(MainActivity.this, reviewInfo);
                                    flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(Task<Void> task) {
                                            // The flow has finished. The API does not indicate whether the user
                                            // reviewed or not, or even whether the review dialog was shown. Thus, no
                                            // matter the result, we continue our app flow.
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            } catch (Throwable t) {
            }
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setCancelable(false);
            alert.setTitle(R.string.rate_title);
            // The message's "%@" placeholder is replaced with the app name.
            alert.setMessage(this.getString(R.string.rate_message).replace("%@", model.getAppName()));
            alert.setPositiveButton(R.string.rate_button_rate, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // go play store
                    Uri uri = Uri.parse("market://details?id=" + MainActivity.this.getApplicationContext().getPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    boolean ok = myStartActivity(intent);
                    // The second attempt's result is not checked; the prompt is marked done either
                    // way.
                    if (!ok) {
                        uri = Uri.parse("https://play.google.com/store/apps/details?id=" + MainActivity.this.getApplicationContext().getPackageName());
                        intent = new Intent(Intent.ACTION_VIEW, uri);
                        ok = myStartActivity(intent);
                    }

                    // set rate_done = YES
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    SharedPreferences.Editor editor = sp.edit();
                    // Marked done so rateTheApp stops counting until the app version changes.
                    editor.putBoolean("press_rate_done", true);
                    editor.apply();

                    dialog.cancel();
                }

            });
            alert.setNeutralButton(R.string.rate_button_later, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // set rate_time = now + 2 days
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    SharedPreferences.Editor editor = sp.edit();
                    // Delays the next prompt by G.RATE_LATER_HOURS hours, at 3,600,000 ms per
                    // hour, from now; the use counter is kept.
                    editor.putLong("press_rate_time", (new java.util.Date().getTime() + (G.RATE_LATER_HOURS * 60 * 60 * 1000))); // 2 days after 24 hours * 60 minutes * 60 seconds * 1000
                    editor.apply();

                    dialog.cancel();
                }
            });
            alert.setNegativeButton(R.string.rate_button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // set rate_done = YES
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    SharedPreferences.Editor editor = sp.edit();
                    // Declining also marks the prompt done, so it returns only after a version
                    // change resets it.
                    editor.putBoolean("press_rate_done", true);
                    editor.apply();

                    dialog.cancel();
                }
            });

            alert.show();
        }
    }


    //------------------------------------------------------------------------------------------------
    // Interstitial
    private static final String PREF_LAST_INTERSTITIAL = "press_last_interstitial";

    /**
     * Stores the current time in ms as the moment of the last interstitial.
     */
    private void setDateLastInterstitialNow() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(PREF_LAST_INTERSTITIAL, new Date().getTime());
        editor.apply();
    }

    /**
     * Never allows an ad on the first launch after install or update. With no stored time it
     * stores now and refuses, so the first ad waits at least an hour. Otherwise it allows one once
     * at least 3,600,000 ms have passed; for example a gap of 3,540,000 ms refuses.
     */
    private boolean shouldPresentInterstitial(){
        if (model.firstLaunchAfterInstall || model.firstLaunchAfterUpdate)
            return false;

        long lastTime = PreferenceManager.getDefaultSharedPreferences(this).getLong(PREF_LAST_INTERSTITIAL, 0);
        if (lastTime == 0) {
            // first launch except update
            setDateLastInterstitialNow();

            return false;
        }

        // The absolute value means a clock moved backwards still counts the size of the gap.
        long diff = Math.abs(new Date().getTime() - lastTime);
        return diff >= 60*60*1000;
    }

    private void requestInterstitial() {
        String interID = model.getAdmobInterstitialID();
        // A null or empty ad unit id skips loading entirely.
        if (interID != null && interID.length() > 0) {

            try {
                InterstitialAd.load(this,interID, new AdRequest.Builder().build(),
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                            // Only one ad is held; a new load replaces any earlier one.
                            interstitial = interstitialAd;
                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            // Loading errors, and any exception thrown by load itself, leave no ad
                            // to show.
                            interstitial = null;
                        }
                });

            } catch (Throwable t) {
            }
        }
    }

    /**
     * Shows the loaded ad if the time rule passes and more than 30,000 ms have passed since the
     * model's last start, then records the time. With no loaded ad it starts a load for a later
     * broadcast instead of showing anything.
     */
    private void presentInterstitial() {
        if (isFinishing() || isDestroyedCompat())
            return;

        // The model must be started before an ad may be shown.
        if (model == null || !model.isStarted())
            return;

        if (interstitial != null) {
            if (shouldPresentInterstitial()) {
                // Avoids showing an ad within 30 seconds of the model's last start.
                if (Math.abs(System.currentTimeMillis() - model.getLastStart()) > 30000) {
                    try {
                        interstitial.setFullScreenContentCallback(
                            new FullScreenContentCallback() {
                                // The ad is dropped once shown so it is never shown twice.
                                @Override
                                public void onAdShowedFullScreenContent() {
                                    // interstitial shown
                                    interstitial = null;
                                }

                                @Override
                                public void onAdDismissedFullScreenContent() {}

                                @Override
                                public void onAdFailedToShowFullScreenContent(AdError adError) {}
                        });

                        interstitial.show(MainActivity.this);
                        // The time is recorded right after show() is called, whether or not the ad
                        // later fails to appear.
                        setDateLastInterstitialNow();
                    }
                    catch (Throwable t) {
                    }
                }
            }

        }
        else
        {
            // A load is started only if the time rule would allow showing it.
            if (shouldPresentInterstitial()) {
                requestInterstitial();
            }
        }
    }
}
