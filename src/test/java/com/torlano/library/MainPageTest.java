package com.torlano.library;

import static com.torlano.library.MainScreenTest.page;
import static com.torlano.library.MainScreenTest.startMain;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;


import com.torlano.library.model.Model;
import com.torlano.library.model.PressConfig;
import com.torlano.library.tools.JSONDataTools;
import com.torlano.library.views.MainActivity;
import com.torlano.library.views.PostActivity;
import com.torlano.library.views.RewardActivity;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class MainPageTest extends PressTestBase {

    static ExpandableListView list(MainActivity main, int index) {
        return page(main, index).findViewById(R.id.list_view);
    }

    static int rows(ExpandableListView list) {
        return list.getExpandableListAdapter().getChildrenCount(0);
    }

    /** A row as the list draws it. */
    static View row(ExpandableListView list, int group, int child) {
        return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
    }

    /** The National page's posts segment, past Welcome, with its first 20 posts and the "more" row. */
    static ExpandableListView postsList(MainActivity main) {
        shadowOf(main).getNextStartedActivityForResult();
        page(main, 1).findViewById(R.id.segment_post).performClick();
        ExpandableListView list = list(main, 1);
        waitFor(() -> rows(list) == 21);
        return list;
    }

    static String title(View row) {
        return ((TextView) row.findViewById(R.id.item_news_title)).getText().toString();
    }

    @Test
    public void channelRowsShowTheLastPostOfTheirChannel() {
        MainActivity main = startMain();
        ExpandableListView list = list(main, 1);
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        assertEquals(0, list.getExpandableListAdapter().getChildrenCount(0));
        page(main, 1).findViewById(R.id.segment_channel).performClick();
        waitFor(() -> "Supreme Court hears plea on river water sharing".equals(title(row(list, 0, 0))));
        assertEquals("New metro line opens to the airport", title(row(list, 1, 0)));
    }

    @Test
    public void postsSegmentPagesBehindTheRewardUntilTheEndAndRefreshes() throws Exception {
        MainActivity main = startMain();
        ExpandableListView list = postsList(main);
        assertEquals("New metro line opens to the airport", title(row(list, 0, 0)));

        row(list, 0, 20).findViewById(R.id.more_button).performClick();
        ShadowActivity.IntentForResult reward = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(RewardActivity.class.getName(), reward.intent.getComponent().getClassName());
        Model.getInstance().saveReward();
        shadowOf(main).receiveResult(reward.intent, Activity.RESULT_OK, null);
        waitFor(() -> rows(list) == 23);
        assertEquals("New metro line opens to the airport", title(row(list, 0, 0)));

        pull(page(main, 1).findViewById(R.id.swipe_refresh));
        waitFor(() -> rows(list) == 21);
    }

    @Test
    public void postRowOpensThePostAndALongPressSharesIt() {
        MainActivity main = startMain();
        ExpandableListView list = postsList(main);
        row(list, 0, 2).findViewById(R.id.item_news).performClick();
        Intent post = shadowOf(main).getNextStartedActivity();
        assertEquals(PostActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(2, post.getIntExtra("pos", -1));
        assertEquals(20, Model.getInstance().readPostListFromFile(post.getStringExtra("file")).size());

        row(list, 0, 2).findViewById(R.id.item_news).performLongClick();
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
    }

    @Test
    public void moreShowsTheErrorAndComesBackWhenTheServerIsUnreachable() throws Exception {
        MainActivity main = startMain();
        ExpandableListView list = postsList(main);
        Model.getInstance().saveReward();
        server.stop();
        server = null;
        View more = row(list, 0, 20);
        more.findViewById(R.id.more_button).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.search_error_text), message.getText().toString());
        assertEquals(View.VISIBLE, more.findViewById(R.id.more_button).getVisibility());
        assertEquals(View.GONE, more.findViewById(R.id.loading_progress).getVisibility());
        assertEquals(21, rows(list));
    }

    @Test
    public void favouritesPageShowsThePostsOfTheFavouriteChannelsAndRedraws() throws Exception {
        MainActivity main = startMain();
        ExpandableListView list = list(main, 0);
        waitFor(() -> page(main, 0).findViewById(R.id.empty_text).getVisibility() == View.VISIBLE);
        Model model = Model.getInstance();
        PressConfig config = model.getConfig();
        model.addChannelAsFavorite(config.getChannelWithNum(1));
        model.addChannelAsFavorite(config.getChannelWithNum(3));
        app.sendBroadcast(new Intent("favorites_updated").setPackage(app.getPackageName()));
        waitFor(() -> rows(list) == 12); // the first page is the end: no "more" row
        assertEquals("Supreme Court hears plea on river water sharing", title(row(list, 0, 0)));
        assertEquals(View.GONE, page(main, 0).findViewById(R.id.empty_text).getVisibility());

        model.addChannelAsFavorite(config.getChannelWithNum(4));
        app.sendBroadcast(new Intent("push_received").putExtra("editor", "ledger").putExtra("channel", "city").setPackage(app.getPackageName()));
        waitFor(() -> rows(list) == 18);
        model.addChannelAsFavorite(config.getChannelWithNum(2));
        pull(page(main, 0).findViewById(R.id.swipe_refresh));
        waitFor(() -> rows(list) == 21);
        model.saveReward();
        row(list, 0, 20).findViewById(R.id.more_button).performClick();
        waitFor(() -> rows(list) == 23);
    }

    @Test
    public void favouritePostOfAChannelNoLongerKnownIsListed() {
        JSONDataTools.saveToCache(app, "[{\"id\": 99, \"title\": \"From a closed channel\", \"date\": \"2026-11-11 07:22:13\", \"desc\": \"\", \"link\": \"\", \"img\": \"p1.png\", \"w\": 100, \"h\": 80, \"channel_id\": 99}]", "posts_pushed.json");
        MainActivity main = startMain();
        waitFor(() -> withText(list(main, 0), "From a closed channel") != null);
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletPostsSegmentRedrawsItsBlocsOnALanguageChange() {
        MainActivity main = startMain();
        View page = page(main, 1);
        page.findViewById(R.id.segment_post).performClick();
        waitFor(() -> page.findViewById(2002) != null);
        Model.getInstance().saveReward();
        page.findViewById(R.id.more_button).performClick();
        waitFor(() -> page.findViewById(1000 + 20) != null);

        app.sendBroadcast(new Intent("languages_updated").setPackage(app.getPackageName()));
        waitFor(() -> page.findViewById(1000 + 20) == null); // the model's first page again
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletChannelsSegmentTakesTheConfigThatCameDuringThePosts() throws Exception {
        cacheOldConfig("{\"id\": 1,");
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> Model.getInstance().isLoaded());
        View page = page(screen.get(), 1);
        page.findViewById(R.id.segment_post).performClick();
        reloadConfig(screen);
        waitFor(() -> Model.getInstance().getConfig().getChannelWithNum(1) != null);

        page.findViewById(R.id.segment_channel).performClick();
        waitFor(() -> withText(page, "Herald National") != null);
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletPagesShowChannelsPostsAndFavouritesAsBlocs() {
        MainActivity main = startMain();
        shadowOf(main).getNextStartedActivityForResult();
        View page = page(main, 1);
        waitFor(() -> withText(page, "Supreme Court hears plea on river water sharing") != null);
        page.findViewById(R.id.segment_post).performClick();
        waitFor(() -> page.findViewById(2002) != null); // the "more" bloc after the post blocs 1000, 1001...
        assertEquals("New metro line opens to the airport", title(page.findViewById(1000)));
        page.findViewById(R.id.more_button).performClick();
        assertEquals(RewardActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

        page.findViewById(1002).performLongClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
        page.findViewById(1002).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.view_post_layout).getVisibility());

        Model model = Model.getInstance();
        model.addChannelAsFavorite(model.getConfig().getChannelWithNum(1));
        app.sendBroadcast(new Intent("favorites_updated").setPackage(app.getPackageName()));
        waitFor(() -> withText(page(main, 0), "Cold wave grips north India; trains delayed by fog") != null);
    }
}
