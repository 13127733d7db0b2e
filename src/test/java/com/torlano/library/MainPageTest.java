/*
 * Robolectric tests of the main screen's pages. On phones they check the expandable list's channel
 * rows, post rows and favourites; on tablets, the same content as blocs with ids 1000 and up for
 * posts. Paging stops at the "more" row behind the reward, and refreshes and broadcasts redraw the
 * pages. The last part tests ImageLoader against a local HTTP server that can stall, cut off or
 * refuse an image, and checks where RoundedImageView puts its rounded layer.
 */
package com.torlano.library;

import static com.torlano.library.MainScreenTest.page;
import static com.torlano.library.MainScreenTest.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;


import com.torlano.library.model.Model;
import com.torlano.library.model.PressConfig;
import com.torlano.library.tools.ImageLoader;
import com.torlano.library.tools.JSONDataTools;
import com.torlano.library.tools.RoundedImageView;
import com.torlano.library.views.MainActivity;
import com.torlano.library.views.PostActivity;
import com.torlano.library.views.RewardActivity;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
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
        // Only the first group's children are counted; the posts and favourites lists keep their
        // rows there.
        return list.getExpandableListAdapter().getChildrenCount(0);
    }

    /** A row as the list draws it. */
    static View row(ExpandableListView list, int group, int child) {
        return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
    }

    /** The National page's posts segment, past Welcome, with its first 20 posts and the "more" row. */
    static ExpandableListView postsList(MainActivity main) {
        // Removes the Welcome screen that the first start opens for a result, so later checks see
        // only the activities the test itself starts.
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
        // The channel segment lists one group per channel. The first group has no child rows until
        // the segment is chosen and its posts arrive.
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        assertEquals(0, list.getExpandableListAdapter().getChildrenCount(0));
        page(main, 1).findViewById(R.id.segment_channel).performClick();
        waitFor(() -> "Supreme Court hears plea on river water sharing".equals(title(row(list, 0, 0))));
        // Each group's first row is the newest post of that channel.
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
        // The reward is saved before the OK result is handed back, the same as the reward screen
        // would do.
        Model.getInstance().saveReward();
        shadowOf(main).receiveResult(reward.intent, Activity.RESULT_OK, null);
        waitFor(() -> rows(list) == 23);
        // The new posts are added after the first ones, so the first row stays the same.
        assertEquals("New metro line opens to the airport", title(row(list, 0, 0)));

        pull(page(main, 1).findViewById(R.id.swipe_refresh));
        // A refresh goes back to the first page: 20 posts and the "more" row.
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
        // The file holds only the 20 posts loaded so far, and the tapped post is at position 2.
        assertEquals(20, Model.getInstance().readPostListFromFile(post.getStringExtra("file")).size());

        row(list, 0, 2).findViewById(R.id.item_news).performLongClick();
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The long press starts a chooser, and the share intent it wraps is in EXTRA_INTENT.
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
    }

    @Test
    public void moreShowsTheErrorAndComesBackWhenTheServerIsUnreachable() throws Exception {
        MainActivity main = startMain();
        ExpandableListView list = postsList(main);
        // With the reward already saved, "more" loads at once and reaches the stopped server.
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
        // A failed load leaves the list as it was: 21 rows, and the button ready to try again.
        assertEquals(21, rows(list));
    }

    @Test
    public void favouritesPageShowsThePostsOfTheFavouriteChannelsAndRedraws() throws Exception {
        MainActivity main = startMain();
        ExpandableListView list = list(main, 0);
        // With no favourites the page shows its empty text.
        waitFor(() -> page(main, 0).findViewById(R.id.empty_text).getVisibility() == View.VISIBLE);
        Model model = Model.getInstance();
        PressConfig config = model.getConfig();
        model.addChannelAsFavorite(config.getChannelWithNum(1));
        model.addChannelAsFavorite(config.getChannelWithNum(3));
        app.sendBroadcast(new Intent("favorites_updated").setPackage(app.getPackageName()));
        // Channels 1 and 3 hold 12 posts together, fewer than 20, so there is no "more" row.
        waitFor(() -> rows(list) == 12); // the first page is the end: no "more" row
        assertEquals("Supreme Court hears plea on river water sharing", title(row(list, 0, 0)));
        assertEquals(View.GONE, page(main, 0).findViewById(R.id.empty_text).getVisibility());

        model.addChannelAsFavorite(config.getChannelWithNum(4));
        // A push for a favourite channel also redraws the page, and channel 4's posts bring the
        // count to 18.
        app.sendBroadcast(new Intent("push_received").putExtra("editor", "ledger").putExtra("channel", "city").setPackage(app.getPackageName()));
        waitFor(() -> rows(list) == 18);
        model.addChannelAsFavorite(config.getChannelWithNum(2));
        pull(page(main, 0).findViewById(R.id.swipe_refresh));
        // With channel 2 added there are more than 20 posts, so the refresh shows 20 plus "more".
        waitFor(() -> rows(list) == 21);
        model.saveReward();
        row(list, 0, 20).findViewById(R.id.more_button).performClick();
        waitFor(() -> rows(list) == 23);
    }

    @Test
    public void favouritePostOfAChannelNoLongerKnownIsListed() {
        // Caches a pushed post whose channel id 99 is in no channel of the config. The favourites
        // page must still list it.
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
        // Id 1020 is the 21st post bloc, which shows only after "more" has loaded.
        waitFor(() -> page.findViewById(1000 + 20) != null);

        app.sendBroadcast(new Intent("languages_updated").setPackage(app.getPackageName()));
        // The language broadcast redraws from the model, which holds only the first 20 posts, so
        // bloc 1020 is gone.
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
        // The config reloads while the posts segment is showing, so the channel blocs are not
        // rebuilt at that moment.
        reloadConfig(screen);
        waitFor(() -> Model.getInstance().getConfig().getChannelWithNum(1) != null);

        page.findViewById(R.id.segment_channel).performClick();
        // When the channels segment is chosen again, it must use the newer config and show its
        // channel.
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

        // Bloc ids count up from 1000, so 1002 is the third post.
        page.findViewById(1002).performLongClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
        page.findViewById(1002).performClick();
        // On a tablet, tapping a post opens the post overlay inside the main screen.
        assertEquals(View.VISIBLE, main.findViewById(R.id.view_post_layout).getVisibility());

        Model model = Model.getInstance();
        model.addChannelAsFavorite(model.getConfig().getChannelWithNum(1));
        app.sendBroadcast(new Intent("favorites_updated").setPackage(app.getPackageName()));
        // After channel 1 is favourited, the favourites page, position 0, shows its posts.
        waitFor(() -> withText(page(main, 0), "Cold wave grips north India; trains delayed by fog") != null);
    }

    // Images, as the pages load their banners and post images

    private HttpServer images;
    /**
     * Released by the tests to let a stalled /slow download finish. In the pool test it also holds
     * the pool's only thread busy.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Counts requests for /cut, so only the first one is cut off and the test can check that the
     * image was fetched again.
     */
    private int cutRequests;

    /** A JPEG in two halves: at /slow the second once the test releases it, at /cut none the first time; /missing is not found. */
    private String imageServer() throws IOException {
        BufferedImage picture = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        // Gives every pixel a colour from its index, so the JPEG is not uniform.
        for (int i = 0; i < 64 * 64; i++) picture.setRGB(i % 64, i / 64, i * 7919);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(picture, "jpg", jpeg);
        // Port 0 makes the system choose a free port, which is read back below to build the base
        // URL.
        images = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        images.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/missing")) {
                // A length of -1 sends the 404 with no body.
                ex.sendResponseHeaders(404, -1);
                return;
            }
            // Only the first /cut request counts as cut. The post-increment makes the second
            // request read 1, so it is served in full.
            boolean cut = path.equals("/cut") && cutRequests++ == 0;
            // A length of 0 sends the body chunked, so the client cannot know how many bytes are
            // still to come.
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(jpeg.toByteArray(), 0, jpeg.size() / 2);
            ex.getResponseBody().flush();
            // Throwing after the first half stops the response before the rest of the image
            // arrives.
            if (cut) throw new IOException("connection lost");
            // /slow holds the second half until the test opens the latch, for at most 5 seconds.
            if (path.equals("/slow")) try { release.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { }
            ex.getResponseBody().write(jpeg.toByteArray(), jpeg.size() / 2, jpeg.size() - jpeg.size() / 2);
            ex.close();
        });
        images.start();
        return "http://localhost:" + images.getAddress().getPort();
    }

    @After
    public void stopImages() {
        if (images != null) images.stop(0);
    }

    @Test
    public void viewsAskingForAnImageStillLoadingOrThatFailedGetItToo() throws Exception {
        String base = imageServer();
        loadedModel();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        ImageLoader loader = new ImageLoader(screen);
        ImageView a = new ImageView(screen), b = new ImageView(screen);
        List<Bitmap> got = new ArrayList<>();
        loader.DisplayImage(base + "/slow", a, false, got::add);
        Thread.sleep(300); // the first half of a's image is in
        // b asks for the same URL while a's download is half done. The assert below expects one
        // bitmap object given to both callbacks.
        loader.DisplayImage(base + "/slow", b, false, got::add);
        Thread.sleep(300);
        release.countDown();
        waitFor(() -> got.size() == 2);
        assertSame("one whole image for both", got.get(0), got.get(1));
        assertNotNull(b.getDrawable());

        loader.DisplayImage(base + "/missing", a, false, got::add);
        waitFor(() -> got.size() == 3);
        // A second request for an image that failed must also get its callback, not wait forever.
        loader.DisplayImage(base + "/missing", b, false, got::add);
        waitFor(() -> got.size() == 4);
    }

    @Test
    public void aDownloadCutOffIsNotKeptButFetchedAgain() throws Exception {
        String base = imageServer();
        loadedModel();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        List<Bitmap> got = new ArrayList<>();
        new ImageLoader(screen).DisplayImage(base + "/cut", new ImageView(screen), false, got::add);
        waitFor(() -> got.size() == 1);
        // A new loader fetches again. The server's count of 2 requests shows that the cut download
        // was not kept.
        new ImageLoader(screen).DisplayImage(base + "/cut", new ImageView(screen), false, got::add);
        waitFor(() -> got.size() == 2);
        assertEquals(2, cutRequests);
    }

    @Test
    public void aRecycledViewKeepsTheLastOfTwoCachedImages() throws Exception {
        // p1 and p3 come from the test web service, so both get into the cache first.
        String base = String.format(app.getString(R.string.ws_url), "in") + "images/";
        loadedModel();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        ImageLoader loader = new ImageLoader(screen);
        ImageView row = new ImageView(screen);
        List<Bitmap> got = new ArrayList<>();
        loader.DisplayImage(base + "p1.png", row, false, got::add);
        waitFor(() -> got.size() == 1);
        loader.DisplayImage(base + "p3.png", row, false, got::add);
        waitFor(() -> got.size() == 2);

        // the pool takes the newer of two cache hits first
        ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>() {
            @Override
            public boolean offer(Runnable task) {
                return offerFirst(task);
            }
        });
        Field executor = ImageLoader.class.getDeclaredField("executorService");
        executor.setAccessible(true);
        executor.set(loader, pool);
        // This task takes the pool's only thread, so both requests below wait in the queue until
        // the latch opens.
        pool.execute(() -> { try { release.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { } });
        loader.DisplayImage(base + "p1.png", row, false, null);
        loader.DisplayImage(base + "p3.png", row, false, got::add);
        release.countDown();
        pool.shutdown();
        pool.awaitTermination(5, TimeUnit.SECONDS);
        waitFor(() -> got.size() == 3);
        // p1's task runs last, yet the view keeps p3, the image asked for last. Its bitmap is the
        // third one delivered.
        assertSame(got.get(2), ((BitmapDrawable) row.getDrawable()).getBitmap());
    }

    @Test
    public void roundedImagesAreRoundedWhereThePaddingPutsThem() {
        RoundedImageView view = new RoundedImageView(Robolectric.buildActivity(Activity.class).setup().get());
        view.setCornerRadius(4);
        view.setPadding(10, 10, 10, 10);
        view.setImageBitmap(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
        view.layout(0, 0, 60, 60);
        // An array, so the anonymous Canvas can store the bounds it is given.
        RectF[] rounded = new RectF[1];
        view.draw(new Canvas(Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888)) {
            @Override
            public int saveLayer(RectF bounds, Paint paint, int saveFlags) {
                rounded[0] = new RectF(bounds);
                return super.saveLayer(bounds, paint, saveFlags);
            }
        });
        // Padding 10 in a 60×60 view puts the 40×40 image at 10 to 50 on each axis, and the layer
        // has to match that exactly.
        assertEquals("the rounded layer is where the image is drawn", new RectF(10, 10, 50, 50), rounded[0]);
    }
}
