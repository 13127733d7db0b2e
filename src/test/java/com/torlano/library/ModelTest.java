/*
 * Checks the Model singleton against the stub press server: the config and its file cache,
 * category paging, favourites with their push subscription, saved posts, search history and a
 * failed config load. The API calls answer asynchronously through a ListPosts_Callback. Reply
 * records what it received, and waitReply polls until that callback has run. newModel clears the
 * private static singleton, so a fresh Model must read back whatever the previous one wrote to
 * storage, as after a restart.
 */
package com.torlano.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.preference.PreferenceManager;

import com.torlano.library.model.Model;
import com.torlano.library.model.PressCategory;
import com.torlano.library.model.PressChannel;
import com.torlano.library.model.PressPost;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ModelTest extends PressTestBase {

    /** What a ListPosts_Callback received. */
    static class Reply implements Model.ListPosts_Callback {
        boolean done, success, noMore;
        ArrayList<PressPost> posts;

        @Override
        public void onCompleted(boolean success, ArrayList<PressPost> posts, boolean noMorePosts) {
            this.done = true;
            this.success = success;
            this.posts = posts;
            this.noMore = noMorePosts;
        }
    }

    /**
     * Returns the same Reply, so the wait and its checks read as one step.
     */
    static Reply waitReply(Reply reply) {
        waitFor(() -> reply.done);
        return reply;
    }

    private static List<String> codes(Model model) {
        List<String> codes = new ArrayList<>();
        // Keeps the order of model.categories, so lists of codes can be compared directly.
        for (PressCategory category : model.categories) codes.add(category.getCode());
        return codes;
    }

    /**
     * The old instance is no longer returned by getInstance, so callers must fetch the singleton
     * again after this.
     */
    private Model newModel() throws Exception {
        Field instance = Model.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return Model.getInstance(app);
    }

    @Test
    public void configLoadsFromServerThenFromItsFileCache() throws Exception {
        Model model = loadedModel();
        // The stub config has 8 channels, and the categories run from favoris through the feeds to
        // saved.
        assertEquals(8, model.getConfig().getChannels().size());
        assertEquals(Arrays.asList("favoris", "news", "business", "sports", "tech", "video", "saved"), codes(model));
        // True for the Model that fetched from the server, false for the one that found the cache.
        assertTrue(model.firstLaunchAfterInstall);

        Model again = newModel();
        // isLoaded is checked straight after construction with no wait, so the config must come
        // from the file cache.
        assertTrue("loaded from the file cache at once", again.isLoaded());
        assertEquals(8, again.getConfig().getChannels().size());
        assertFalse(again.firstLaunchAfterInstall);
    }

    @Test
    public void categoryPostsPageUntilTheEnd() {
        Model model = loadedModel();
        // Index 1 is "news"; index 0 is favoris.
        PressCategory news = model.categories.get(1);
        // A reload is due before the first fetch and no longer due after it.
        assertTrue(model.shouldReloadPostsOfCategory(news));
        Reply first = new Reply();
        model.get_category_posts_api(news, first);
        waitReply(first);
        assertTrue(first.success);
        assertEquals(20, first.posts.size());
        assertFalse(first.noMore);
        assertEquals(first.posts.size(), model.getPostsOfCategory(news).size());
        assertFalse(model.shouldReloadPostsOfCategory(news));

        Reply more = new Reply();
        // The last id of the first page is the cursor and 20 is the count; the stub returns only
        // older posts and marks the end with noMore.
        model.get_more_category_posts_api(news, first.posts.get(19).getId(), 20, more);
        waitReply(more);
        assertTrue(more.noMore);
        for (PressPost post : more.posts) assertTrue(post.getId() < first.posts.get(19).getId());
    }

    @Test
    public void favouriteChangesTheChannelAndItsPushSubscription() throws Exception {
        Model model = loadedModel();
        PressChannel channel = model.getConfig().getChannelWithNum(6);
        // The device id read from the default preferences under "press_device" is the key the stub
        // server uses for subscriptions.
        String device = PreferenceManager.getDefaultSharedPreferences(app).getString("press_device", null);

        model.add_channel_push_api(channel);
        model.addChannelAsFavorite(channel);
        assertTrue(channel.getIsFavori());
        assertEquals(1, model.getFavoriteChannels().size());
        // The subscription reaches the server asynchronously, so the test polls until channel 6 is
        // listed.
        waitFor(() -> server.subscriptions(device).contains(6));

        model.setNoPushForChannel(channel, true);
        // A fresh Model reading noPush back shows the flag is written to the favourites file.
        assertTrue("kept in the favourites file", newModel().getFavoriteChannels().get(0).getNoPush());

        // newModel replaced the singleton, so both the model and the channel are fetched again;
        // the old channel object belongs to the old instance.
        model = Model.getInstance();
        channel = model.getConfig().getChannelWithNum(6);
        model.remove_channel_push_api(channel);
        model.removeChannelAsFavorite(channel);
        assertFalse(channel.getIsFavori());
        assertEquals(0, model.getFavoriteChannels().size());
        // Removing the subscription is asynchronous as well.
        waitFor(() -> !server.subscriptions(device).contains(6));
    }

    @Test
    public void savedPostsAreKeptAndRemoved() throws Exception {
        Model model = loadedModel();
        PressPost post = new PressPost();
        post.setId(12);
        post.setTitle("Saved");
        post.setContent("<p>Saved</p>");
        post.setLink("https://example.com/saved");
        post.setDateStr("2026-12-10 10:00:00");
        // Saving under channel 4 writes to storage, so the next fresh Model can find the post and
        // its channel id.
        model.addSavedPosts(post, model.getConfig().getChannelWithNum(4));

        Model again = newModel();
        assertTrue(again.isPostSaved(post));
        assertEquals(4, again.getSavedPosts().get(0).getChannelId());
        again.removeSavedPost(post);
        // A third Model no longer finds the post, so the removal is written to storage too.
        assertFalse(newModel().isPostSaved(post));
    }

    @Test
    public void searchIsKeptInTheLastSearchesUntilCleared() {
        Model model = loadedModel();
        Reply reply = new Reply();
        // false marks a typed search: it is recorded in both the last searches and the keywords,
        // and the stub returns 6 posts.
        model.search_posts_api("cricket", false, reply);
        waitReply(reply);
        assertEquals(6, reply.posts.size());
        assertEquals("cricket", model.getLastSearches().get(0));
        assertTrue(model.getLastKeywords().contains("cricket"));

        Reply trend = new Reply();
        // true marks a trend search, which the last searches leave out, so they stay at 1.
        model.search_posts_api("monsoon", true, trend);
        waitReply(trend);
        assertEquals("a trend is not a typed search", 1, model.getLastSearches().size());

        model.clearLastSearches();
        assertEquals(0, model.getLastSearches().size());
    }

    @Test
    public void failedConfigLoadEndsTheWaitWithAnEmptyConfig() throws Exception {
        // Stopping the server before the first getInstance makes the config load fail.
        // waitUntilLoaded still returns, leaving an empty config, only the fixed favoris and saved
        // categories, and no posts.
        server.stop();
        server = null;
        Model model = Model.getInstance(app);
        model.waitUntilLoaded();
        assertFalse(model.isLoaded());
        assertEquals(0, model.getConfig().getChannels().size());
        assertEquals(Arrays.asList("favoris", "saved"), codes(model));
        assertNull(model.getPostsOfCategory(model.categories.get(0)));
    }
}
