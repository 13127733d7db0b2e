/*
 * Tests the saved posts page. savedPage fetches Herald National's posts from the PressServer,
 * saves the first two through the Model, and opens MainActivity on the last pager page. The tests
 * open a saved post, as a separate PostActivity on phone and in the overlay on tablet, and remove
 * posts through the bookmark button and its confirm dialog. They check that the Model's saved list
 * and the page shrink in step. The helpers for finding, tapping and following screens come from
 * SelectChannelTest.
 */
package com.torlano.library;

import static com.torlano.library.SelectChannelTest.alert;
import static com.torlano.library.SelectChannelTest.find;
import static com.torlano.library.SelectChannelTest.next;
import static com.torlano.library.SelectChannelTest.start;
import static com.torlano.library.SelectChannelTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.torlano.library.model.Model;
import com.torlano.library.model.PressChannel;
import com.torlano.library.views.MainActivity;
import com.torlano.library.views.PostActivity;
import com.torlano.library.views.PostFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

public class SavedPostsTest extends PressTestBase {

    /**
     * Titles of the two saved posts as the page shows them; they must match the server's data for
     * that channel.
     */
    private static final String FIRST = "Supreme Court hears plea on river water sharing", SECOND = "Union budget date fixed for February 1";

    /** The saved page of the main screen, with two saved posts of Herald National. */
    private MainActivity savedPage() {
        Model model = loadedModel();
        PressChannel national = model.getConfig().getChannelWithNum(1);
        ModelTest.Reply reply = new ModelTest.Reply();
        model.get_channel_posts_api(national, reply);
        // reply.posts is read only after waitReply has seen the callback, so indexes 0 and 1
        // exist.
        ModelTest.waitReply(reply);
        // Saved in reverse order, post 1 and then post 0; both titles are then expected on the
        // page.
        model.addSavedPosts(reply.posts.get(1), national);
        model.addSavedPosts(reply.posts.get(0), national);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.viewPager);
        // The saved page is the pager's last item, at index categories.size() - 1.
        pager.setCurrentItem(model.categories.size() - 1);
        return main;
    }

    /** Taps the bookmark of the post on screen and confirms its removal. */
    private static void removeShownPost(FragmentActivity activity) {
        // Only the PostFragment with a visible menu is the page on screen; the pager keeps
        // neighbouring fragments too, and their buttons must not be clicked.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PostFragment && fragment.isMenuVisible()) fragment.getView().findViewById(R.id.bookmarkButton).performClick();
        }
        assertEquals(activity.getString(R.string.post_ask_remove), alert());
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for the dialog to close means the removal has been handled before the caller
        // checks counts.
        waitFor(() -> !alert.isShowing());
    }

    @Test
    public void savedPageListsOpensAndRemovesSavedPosts() throws Exception {
        MainActivity main = savedPage();
        find(main.findViewById(R.id.viewPager), FIRST);
        tap(find(main.findViewById(R.id.viewPager), SECOND));
        Intent intent = next(main, PostActivity.class);
        assertTrue(intent.getBooleanExtra("saved", false));
        PostActivity post = (PostActivity) start(intent);

        removeShownPost(post);
        // With one post left the activity stays open; removing the last one finishes it.
        assertFalse(post.isFinishing());
        assertEquals(1, Model.getInstance().getSavedPosts().size());
        // Each removal must also take the title off MainActivity's saved page, which updates
        // later, hence the wait.
        waitFor(() -> withText(main.findViewById(R.id.viewPager), SECOND) == null);
        removeShownPost(post);
        assertTrue(post.isFinishing());
        assertEquals(0, Model.getInstance().getSavedPosts().size());
        waitFor(() -> withText(main.findViewById(R.id.viewPager), FIRST) == null);
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void savedPageOnTabletOpensAndRemovesInTheOverlay() throws Exception {
        MainActivity main = savedPage();
        tap(find(main.findViewById(R.id.viewPager), SECOND));
        ViewPager overlay = main.findViewById(R.id.postPager);
        // The overlay pager is filled later; tapping SECOND opens it on index 1 of the two saved
        // posts.
        waitFor(() -> overlay.getAdapter() != null && overlay.getAdapter().getCount() == 2);
        assertEquals(1, overlay.getCurrentItem());

        removeShownPost(main);
        assertEquals(1, Model.getInstance().getSavedPosts().size());
        waitFor(() -> withText(main.findViewById(R.id.viewPager), SECOND) == null);
        // The overlay's adapter drops the removed post too, leaving one page.
        assertEquals(1, overlay.getAdapter().getCount());
    }
}
