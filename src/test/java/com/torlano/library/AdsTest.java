/*
 * Robolectric tests of ad placement and ad timing. They cover the reward screen that unlocks more
 * posts, the bottom banner and the user's consent status, the banner's place in the layout, and
 * the larger ad sizes on tablets. They also cover the count of post screens after which the post
 * banner shows, and the time gaps between interstitials. Each test starts from a loaded model from
 * PressTestBase and drives activities directly, handing their results back by hand.
 */
package com.torlano.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdView;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.torlano.library.model.Model;
import com.torlano.library.views.ChannelActivity;
import com.torlano.library.views.MainActivity;
import com.torlano.library.views.PostActivity;
import com.torlano.library.views.RewardActivity;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class AdsTest extends PressTestBase {

    /**
     * Searches the view tree depth first and returns the first AdView it finds, or null when there
     * is none.
     */
    private static AdView findAd(View view) {
        if (view instanceof AdView) return (AdView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AdView ad = findAd(((ViewGroup) view).getChildAt(i));
                if (ad != null) return ad;
            }
        }
        return null;
    }

    /**
     * Four favourites fill the first page of the list: 20 posts plus the "more" row. Going back
     * from the reward screen gives nothing, while earning the reward lets the list grow to every
     * post.
     */
    @Test
    public void theRewardUnlocksTheMoreRowAndBackCancels() {
        Model model = loadedModel();
        for (int num : new int[] {1, 2, 4, 5}) model.addChannelAsFavorite(model.getConfig().getChannelWithNum(num));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).getNextStartedActivity(); // the first launch's Welcome
        ExpandableListView list = main.findViewById(R.id.list_view);
        waitFor(() -> list.getExpandableListAdapter().getChildrenCount(0) == 21); // 20 posts of 23 and "more"
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Child 20 is the row after the 20 posts, the "more" row. Clicking its button starts the
        // reward screen.
        adapter.getChildView(0, 20, true, null, list).findViewById(R.id.more_button).performClick();
        Intent rewardIntent = shadowOf(main).getNextStartedActivity();

        // The same reward intent is used twice: first to check going back, then to check earning
        // the reward.
        RewardActivity back = Robolectric.buildActivity(RewardActivity.class, rewardIntent).setup().get();
        back.onClickBack(null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
        // Going back saves no reward.
        assertFalse(model.haveValidReward());

        RewardActivity reward = Robolectric.buildActivity(RewardActivity.class, rewardIntent).setup().get();
        View button = reward.findViewById(R.id.reward_button);
        // The reward button is hidden at first, so the test waits until it shows before clicking
        // it.
        waitFor(() -> button.getVisibility() == View.VISIBLE);
        button.performClick();
        assertTrue(model.haveValidReward());
        assertTrue(reward.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(reward).getResultCode());
        // Robolectric does not pass results back by itself, so the OK result is given to
        // MainActivity by hand. MainActivity then loads the remaining posts.
        shadowOf(main).receiveResult(rewardIntent, Activity.RESULT_OK, null);
        // 23 rows means all posts are listed and there is no "more" row, since nothing is left to
        // load.
        waitFor(() -> adapter.getChildrenCount(0) == 23);
        assertEquals(app.getString(R.string.reward_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bottomBannerLoadsAndConsentIsSettled() throws Exception {
        Field consent = UserMessagingPlatform.class.getDeclaredField("consentInformation");
        consent.setAccessible(true);
        consent.set(null, null); // not asked yet, as on a new install
        loadedModel();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the main looper for a second, so the queued banner and consent work can finish.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        LinearLayout banner = main.findViewById(R.id.admob_linear);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.getChildAt(0) instanceof AdView);
        assertEquals(ConsentInformation.ConsentStatus.NOT_REQUIRED, UserMessagingPlatform.getConsentInformation(main).getConsentStatus());
    }

    /** The list's last row, "more", scrolls clear of the banner; the side menu and the picker are drawn over it. */
    @Test
    public void theBannerLeavesTheListEndAndTheMenuUncovered() {
        Model model = loadedModel();
        for (int num : new int[] {1, 2, 4, 5}) model.addChannelAsFavorite(model.getConfig().getChannelWithNum(num));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExpandableListView list = main.findViewById(R.id.list_view);
        waitFor(() -> list.getExpandableListAdapter().getChildrenCount(0) == 21);
        while (list.canScrollList(1)) list.scrollListBy(1);
        View more = list.getChildAt(list.getChildCount() - 1);
        assertNotNull(more.findViewById(R.id.more_button));
        LinearLayout banner = main.findViewById(R.id.admob_linear);
        int[] moreAt = new int[2], bannerAt = new int[2];
        more.getLocationOnScreen(moreAt);
        banner.getLocationOnScreen(bannerAt);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The bottom edge of the "more" row must not go below the top edge of the banner.
        assertTrue(moreAt[1] + more.getHeight() <= bannerAt[1]);

        // Views added later to the same parent are drawn on top. A higher child index for the menu
        // and the picker than for the banner's container means they cover the banner.
        ViewGroup root = (ViewGroup) main.findViewById(R.id.menu_group).getParent();
        int bannerLayer = root.indexOfChild((View) banner.getParent());
        assertTrue(root.indexOfChild(main.findViewById(R.id.menu_group)) > bannerLayer);
        assertTrue(root.indexOfChild(main.findViewById(R.id.select_channel_fragment)) > bannerLayer);
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletBannerPubBlocsAndPostBanner() {
        Model model = loadedModel();
        ModelTest.Reply news = new ModelTest.Reply();
        // Loads category 1's posts into the cache first, so the page can show them as soon as it
        // opens.
        model.get_category_posts_api(model.categories.get(1), news);
        ModelTest.waitReply(news); // in the cache, and the posts segment last chosen:
        // Segment 2 opens the page on its posts. A stored count of 20 makes the post banner show
        // at once, by the count rule traced in postBannerAfterTwentyPosts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("segment-news", 2).putLong("press_nb_ads_req", 20).apply();
        DateUtils.getRelativeTimeSpanString(0, 1, DateUtils.MINUTE_IN_MILLIS); // ICU's first load takes seconds under Robolectric
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        LinearLayout banner = main.findViewById(R.id.admob_linear);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // On a tablet the bottom banner's ad is 90 dp tall. For example, a density of 2 gives 180
        // px.
        assertEquals(Math.round(90 * app.getResources().getDisplayMetrics().density), findAd(banner).getChildAt(0).getLayoutParams().height);
        View page = main.getSupportFragmentManager().getFragments().get(1).getView();
        waitFor(() -> findAd(page) != null);
        // The ad inside the page's blocs is 250 dp tall, which is 500 px at a density of 2.
        assertEquals(Math.round(250 * app.getResources().getDisplayMetrics().density), findAd(page).getChildAt(0).getLayoutParams().height);
        page.findViewById(1000).performClick(); // the first post, in the post pager
        LinearLayout postAds = main.findViewById(R.id.postAds);
        waitFor(() -> findAd(postAds) != null);
        assertEquals(View.VISIBLE, postAds.getVisibility());

        // A channel screen's list of posts on a tablet also gets an ad bloc. The test waits until
        // that bloc is attached to a parent.
        Intent channel = new Intent(app, ChannelActivity.class).putExtra("editor", "herald").putExtra("channel", "national");
        View posts = Robolectric.buildActivity(ChannelActivity.class, channel).setup().get().getSupportFragmentManager().getFragments().get(0).getView();
        waitFor(() -> findAd(posts) != null && findAd(posts).getParent() != null);
    }

    @Test
    public void postBannerAfterTwentyPosts() {
        // Stored count 19: the first post screen raises it to 20 and shows no banner. The next
        // screen starts at 20 and shows the banner.
        Model model = loadedModel();
        ModelTest.Reply reply = new ModelTest.Reply();
        model.get_channel_posts_api(model.getConfig().getChannelWithNum(1), reply);
        ModelTest.waitReply(reply);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putLong("press_nb_ads_req", 19).apply();
        Intent intent = new Intent(app, PostActivity.class).putExtra("listPosts", reply.posts)
                .putExtra("editor", "herald").putExtra("channel", "national");
        PostActivity first = Robolectric.buildActivity(PostActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, first.findViewById(R.id.admob_linear).getVisibility());
        assertEquals(20, prefs.getLong("press_nb_ads_req", 0));
        PostActivity twentyFirst = Robolectric.buildActivity(PostActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, twentyFirst.findViewById(R.id.admob_linear).getVisibility());
        assertTrue(findAd(twentyFirst.findViewById(R.id.admob_linear)) != null);
    }

    /** The gap rule: none on the first launch, one per hour, and none in the first 30 s of a start. */
    @Test
    public void interstitialShowsOnTheBroadcastOncePerHour() throws Exception {
        Model model = loadedModel();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Sends the interstitial request broadcast, then runs the looper for a second so the app
        // can act on it before the stored time is checked.
        Runnable present = () -> {
            app.sendBroadcast(new Intent("present_interstitial").setPackage(app.getPackageName()));
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        };
        present.run();
        // No time is stored on the first launch after install, so no interstitial was shown.
        assertEquals("first launch", 0, prefs.getLong("press_last_interstitial", 0));

        // The first-launch flag is a public field of the model, so it is cleared directly.
        model.firstLaunchAfterInstall = false;
        present.run();
        long first = prefs.getLong("press_last_interstitial", 0);
        assertTrue("the gap starts", first > 0);
        present.run();
        assertEquals("within the hour", first, prefs.getLong("press_last_interstitial", 0));

        // Moves the last interstitial two hours back, so the one-hour gap no longer blocks a new
        // one.
        long hoursAgo = System.currentTimeMillis() - 2 * 3600 * 1000;
        prefs.edit().putLong("press_last_interstitial", hoursAgo).apply();
        present.run(); // loads one
        present.run();
        // Still blocked: the app started less than 30 s ago, so the stored time does not change.
        assertEquals("within 30 s of the start", hoursAgo, prefs.getLong("press_last_interstitial", 0));
        // lastStart is private, so reflection moves it 31 s into the past, just beyond the 30 s
        // wait after a start.
        Field lastStart = Model.class.getDeclaredField("lastStart");
        lastStart.setAccessible(true);
        lastStart.set(model, System.currentTimeMillis() - 31000);
        present.run();
        assertTrue("shown", prefs.getLong("press_last_interstitial", 0) > hoursAgo);
    }
}
