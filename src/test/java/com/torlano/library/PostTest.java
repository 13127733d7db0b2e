/*
 * Tests the post screen reached from a tapped push, against the stub press server. openPush builds
 * MainActivity with editor, channel and post extras. On phones that starts PostActivity, which
 * fetches the post and gives its HTML to a WebView; on tablets the post opens in an overlay inside
 * MainActivity. The helpers read back what happened: started skips unrelated starts and builds the
 * wanted activity, html returns the WebView's last loaded data, and alertMessage reads the latest
 * dialog. The tests cover bookmark, share, full view, more, the video overlay and a failed fetch
 * that recovers on retry.
 */
package com.torlano.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.torlano.library.model.Model;
import com.torlano.library.views.ChannelActivity;
import com.torlano.library.views.MainActivity;
import com.torlano.library.views.PostActivity;
import com.torlano.stubs.PressServer;

import java.io.File;
import java.net.URI;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PostTest extends PressTestBase {

    /** MainActivity opened by a tapped push of a post (only its id and channel, as managePushForIntent builds it). */
    MainActivity openPush(String channel, String post) {
        // The post id travels as a string, next to the editor code "herald" and the channel code.
        Intent push = new Intent(app, MainActivity.class)
                .putExtra("editor", "herald").putExtra("channel", channel).putExtra("post", post);
        return Robolectric.buildActivity(MainActivity.class, push).setup().get();
    }

    /** The started activity of the given class (others, like the first-launch Welcome, are skipped), built. */
    static <T extends Activity> T started(Activity from, Class<T> type) {
        // The one-element array lets the lambda keep the polled intent; every poll pops one, so
        // non-matching starts such as Welcome are thrown away.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null && next[0].getComponent().getClassName().equals(type.getName()));
        // Built from the captured intent, so its extras reach the target activity.
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    /** What the post's WebView was given, null before. */
    static String html(View page) {
        WebView web = page.findViewById(R.id.webView);
        // Reports only the latest loadDataWithBaseURL call, and null until the first one.
        return shadowOf(web).getLastLoadDataWithBaseURL() == null ? null : shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /** The message of the last dialog shown. */
    static String alertMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void pushedPostIsFetchedShownSavedSharedAndOpened() {
        PostActivity post = started(openPush("national", "38"), PostActivity.class);
        View page = post.findViewById(R.id.viewPager);
        // The post is fetched asynchronously, so the test waits for HTML to reach the WebView.
        waitFor(() -> html(page) != null);
        assertTrue(html(page).contains("Supreme Court hears plea on river water sharing"));
        // Template placeholders are HTML comments; apart from the align one, left unfilled for
        // non-Arabic text, none may remain.
        assertFalse("every placeholder replaced (align only for Arabic)", html(page).replace("<!--align-->", "").contains("<!--"));

        // The first tap saves post 38 and shows the post_saved_first dialog; the second removes it
        // and shows the post_removed toast.
        page.findViewById(R.id.bookmarkButton).performClick();
        assertEquals(38, Model.getInstance().getSavedPosts().get(0).getId());
        assertEquals(app.getString(R.string.post_saved_first), alertMessage());
        page.findViewById(R.id.bookmarkButton).performClick();
        assertEquals(0, Model.getInstance().getSavedPosts().size());
        assertEquals(app.getString(R.string.post_removed), ShadowToast.getTextOfLatestToast());

        page.findViewById(R.id.share_button).performClick();
        // Sharing goes through a chooser, so the ACTION_SEND intent is nested in EXTRA_INTENT.
        Intent share = shadowOf(post).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The link combines the editor, channel and post id of the push.
        assertEquals("https://example.com/herald/national/38", share.getStringExtra(Intent.EXTRA_TEXT));
        page.findViewById(R.id.full_button).performClick();
        assertEquals("https://example.com/herald/national/38", shadowOf(post).getNextStartedActivity().getDataString());
        // more opens ChannelActivity for the post's channel code.
        page.findViewById(R.id.more_button).performClick();
        Intent channel = shadowOf(post).getNextStartedActivity();
        assertEquals(ChannelActivity.class.getName(), channel.getComponent().getClassName());
        assertEquals("national", channel.getStringExtra("channel"));
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletOverlayShowsThePushedVideo() {
        // Under the tablet qualifier the "tv" post 37 opens in view_post_layout inside
        // MainActivity, not in PostActivity.
        MainActivity main = openPush("tv", "37");
        View pager = main.findViewById(R.id.postPager);
        // Three waits in one: overlay visible, page created, HTML loaded.
        waitFor(() -> main.findViewById(R.id.view_post_layout).getVisibility() == View.VISIBLE && pager.findViewById(R.id.webView) != null && html(pager) != null);
        assertTrue(html(pager).contains("https://www.youtube.com/embed/Cd1Ef3Gh5Ij"));
        assertTrue(html(pager).contains("Video: year in review"));
        assertFalse("every placeholder replaced", html(pager).contains("<!--"));
        // For a video post the full button is labelled open_youtube.
        assertEquals(app.getString(R.string.open_youtube), ((TextView) pager.findViewById(R.id.full_button)).getText().toString());
    }

    @Test
    public void failedPostFetchShowsTheErrorThenRetryLoadsIt() throws Exception {
        // Loading the Model first means that, once the server is stopped, only the post fetch
        // fails.
        loadedModel();
        // The port is read from ws_url formatted with "in", so a new server can start on the same
        // address.
        int port = URI.create(String.format(app.getString(R.string.ws_url), "in")).getPort();
        server.stop();
        server = null;
        PostActivity post = started(openPush("national", "33"), PostActivity.class);
        View retry = post.findViewById(R.id.retryButton);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        // The error dialog appears and the WebView never receives data.
        assertEquals(app.getString(R.string.error_loading_post_text), alertMessage());
        assertEquals(null, html(post.findViewById(R.id.viewPager)));

        // Restarting on the same port with the stub data lets the retry fetch succeed, after which
        // the retry button is hidden.
        server = PressServer.start(port, new File("stubs/press-server/data"));
        retry.performClick();
        waitFor(() -> html(post.findViewById(R.id.viewPager)) != null);
        assertEquals(View.GONE, retry.getVisibility());
    }
}
