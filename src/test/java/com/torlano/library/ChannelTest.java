/*
 * Robolectric tests of the channel screen's pager pages on phones and tablets. They cover
 * favourite and push toggles checked against the test server's subscriptions, opening a post,
 * paging with the arrow, the "more" row behind the reward down to the end of the channel, and
 * errors shown when the server is gone. Helper steps such as start, tap, next and alert come from
 * SelectChannelTest.
 */
package com.torlano.library;

import static com.torlano.library.SelectChannelTest.alert;
import static com.torlano.library.SelectChannelTest.device;
import static com.torlano.library.SelectChannelTest.find;
import static com.torlano.library.SelectChannelTest.next;
import static com.torlano.library.SelectChannelTest.sent;
import static com.torlano.library.SelectChannelTest.start;
import static com.torlano.library.SelectChannelTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.torlano.library.model.Model;
import com.torlano.library.model.PressChannel;
import com.torlano.library.views.ChannelActivity;
import com.torlano.library.views.PostActivity;
import com.torlano.library.views.RewardActivity;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

public class ChannelTest extends PressTestBase {

    /**
     * Fragments added by the pager have the tag "android:switcher:<pager id>:<position>". The
     * helper waits until the fragment at that position exists, then returns its view.
     */
    static View page(ChannelActivity screen, int position) {
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position) != null);
        return screen.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position).getView();
    }

    @Test
    public void channelPageTogglesFavouriteAndPushAndOpensAPost() throws Exception {
        Model model = loadedModel();
        // markets is channel 2, and the pager shows it at position 1.
        ChannelActivity screen = (ChannelActivity) start(new Intent(app, ChannelActivity.class).putExtra("editor", "herald").putExtra("channel", "markets"));
        View page = page(screen, 1);
        View post = find(page, "Gold prices climb ahead of the wedding season");
        PressChannel markets = model.getConfig().getChannelWithNum(2);
        SwipeRefreshLayout swipe = page.findViewById(R.id.swipe_refresh);
        // A pull to refresh must end, with the spinner stopped, before the toggles are tried.
        pull(swipe);
        waitFor(() -> !swipe.isRefreshing());

        ImageView favourite = page.findViewById(R.id.favorite_button), push = page.findViewById(R.id.push_button);
        favourite.performClick();
        assertTrue(markets.getIsFavori());
        assertEquals(R.drawable.circle_yes, shadowOf(favourite.getDrawable()).getCreatedFromResId());
        // Favouriting also subscribes this device to the channel's pushes on the server.
        waitFor(() -> server.subscriptions(device()).contains(2));
        push.performClick();
        // Turning push off sets noPush and removes the server subscription, while the channel
        // stays a favourite.
        assertTrue(markets.getNoPush());
        assertEquals(R.drawable.circle_no, shadowOf(push.getDrawable()).getCreatedFromResId());
        waitFor(() -> !server.subscriptions(device()).contains(2));

        tap(post);
        Intent read = next(screen, PostActivity.class);
        assertEquals("markets", read.getStringExtra("channel"));
        // The post list goes through a file, with the tapped post's position as an extra. At that
        // position is the post with id 29.
        assertEquals(29, model.readPostListFromFile(read.getStringExtra("file")).get(read.getIntExtra("pos", -1)).getId());
        // The right arrow moves the pager from position 1 to position 2.
        page.findViewById(R.id.rightButton).performClick();
        assertEquals(2, ((ViewPager) screen.findViewById(R.id.viewPager)).getCurrentItem());
        screen.onClickClose(null);
        // Closing the screen sends the broadcast that makes other pages reload their favourites.
        assertTrue(sent("favorites_updated"));
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void channelPageOnTabletTogglesFavouriteAndOpensThePostOverlay() throws Exception {
        Model model = loadedModel();
        // Without a channel extra the screen opens at position 0, which is channel 1.
        ChannelActivity screen = (ChannelActivity) start(new Intent(app, ChannelActivity.class).putExtra("editor", "herald"));
        View page = page(screen, 0);
        View post = find(page, "Union budget date fixed for February 1");
        ImageView favourite = page.findViewById(R.id.favorite_button);
        favourite.performClick();
        assertTrue(model.getConfig().getChannelWithNum(1).getIsFavori());
        waitFor(() -> server.subscriptions(device()).contains(1));

        tap(post);
        // On a tablet a post opens in an overlay on the same screen, not in a PostActivity.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.view_post_layout).getVisibility());
        ViewPager pager = screen.findViewById(R.id.postPager);
        assertEquals(8, pager.getAdapter().getCount());
        // The overlay's pager holds all 8 posts of the channel and starts at the tapped post,
        // which is item 1.
        assertEquals(1, pager.getCurrentItem());
    }

    /** When the posts reply comes before the delayed first build, that build replaces the reply's blocs. */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletChannelPageHoldsEachBlocOnce() throws Exception {
        loadedModel();
        View page = page((ChannelActivity) start(new Intent(app, ChannelActivity.class).putExtra("editor", "herald")), 0);
        waitFor(() -> withText(page, "Union budget date fixed for February 1") != null);
        // Gives the delayed first build time to run after the reply has already been drawn.
        MainScreenTest.idle(200);
        ViewGroup content = page.findViewById(R.id.news_content);
        Set<Integer> ids = new HashSet<>();
        // Set.add returns false for an id it already holds, so any bloc drawn twice fails this
        // check.
        for (int i = 0; i < content.getChildCount(); i++) assertTrue(ids.add(content.getChildAt(i).getId()));
        assertTrue(ids.size() >= 8);
    }

    /** A second visit shows the kept first page, and its "more" row, behind the reward. */
    private View keptPage(Model model) throws Exception {
        Intent intent = new Intent(app, ChannelActivity.class).putExtra("editor", "herald");
        start(intent);
        // The first start loads channel 1's 8 posts into the model, so the second start finds the
        // page already kept.
        waitFor(() -> model.getPostsOfChannel(model.getConfig().getChannelWithNum(1)).size() == 8);
        ChannelActivity screen = (ChannelActivity) start(intent);
        View page = page(screen, 0);
        find(page, app.getString(R.string.main_more)).performClick();
        next(screen, RewardActivity.class);
        // With the reward saved, the next click on "more" loads posts instead of asking for the
        // reward again.
        model.saveReward();
        return page;
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void moreStopsAtTheEndOfTheChannel() throws Exception {
        View page = keptPage(loadedModel());
        withText(page, app.getString(R.string.main_more)).performClick();
        // After the rest of the channel has loaded there is nothing more to load, so the "more"
        // row is gone.
        waitFor(() -> withText(page, app.getString(R.string.main_more)) == null);

        // Switches to a tablet configuration. A new start then uses the bloc layout, which has
        // news_content.
        RuntimeEnvironment.setQualifiers("sw800dp-w1280dp-h800dp-land");
        View tablet = page((ChannelActivity) start(new Intent(app, ChannelActivity.class).putExtra("editor", "herald")), 0);
        assertNotNull(tablet.findViewById(R.id.news_content));
        find(tablet, app.getString(R.string.main_more)).performClick();
        waitFor(() -> withText(tablet, app.getString(R.string.main_more)) == null);
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void failedLoadsShowTheirError() throws Exception {
        View page = keptPage(loadedModel());
        // With the server stopped, every request fails from here on.
        server.stop();
        server = null;
        View more = withText(page, app.getString(R.string.main_more));
        more.performClick();
        assertEquals(app.getString(R.string.search_error_text), alert());
        // After the error the "more" row stays visible, so the user can try again.
        assertEquals(View.VISIBLE, more.getVisibility());

        SwipeRefreshLayout swipe = page.findViewById(R.id.swipe_refresh);
        pull(swipe);
        // A failed refresh still stops the spinner.
        waitFor(() -> !swipe.isRefreshing());
    }
}
