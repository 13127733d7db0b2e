/*
 * Drives MainActivity under Robolectric to check the launcher against the stub press server.
 * startMain builds the activity and waits until the Model singleton has loaded and the ViewPager
 * holds all seven pages, and every test calls it first. On a first launch MainActivity starts
 * Welcome for a result, and closeWelcome finishes that screen and hands RESULT_OK back so the
 * channel picker follows: as an activity on phones, or as an in-place fragment under the tablet
 * qualifiers. The remaining tests use page, which finds a page by its "pos" argument, and started,
 * which pops the next started intent, to check swiping, Back, the side menu and the header
 * buttons.
 */
package com.torlano.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.torlano.library.model.Model;
import com.torlano.library.views.AboutActivity;
import com.torlano.library.views.MainActivity;
import com.torlano.library.views.SearchActivity;
import com.torlano.library.views.SearchActivityTablet;
import com.torlano.library.views.SelectChannelFragment;
import com.torlano.library.views.SelectEditorActivity;
import com.torlano.library.views.SetupActivity;
import com.torlano.library.views.WelcomeActivity;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

public class MainScreenTest extends PressTestBase {

    /**
     * Runs every task posted to the main looper that falls due within the given span, so delayed
     * UI work and animations take place.
     */
    static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The launcher as Android starts it, once its pages are there. */
    static MainActivity startMain() {
        // setup() takes the activity through create, start, resume and visible before the pager is
        // read.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.viewPager);
        // Both conditions are needed, because a loaded Model alone can return before the adapter
        // has all 7 pages.
        waitFor(() -> Model.getInstance().isLoaded() && pager.getAdapter().getCount() == 7);
        // The extra 200 ms lets the adapter's fragments attach their views, so page() can find
        // them.
        idle(200);
        return main;
    }

    /** The view of the page of the given index. */
    static View page(MainActivity main, int index) {
        // Fragments with null arguments are skipped, and a missing "pos" defaults to -1, so such a
        // fragment never matches an index of 0 or more.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment.getArguments() != null && fragment.getArguments().getInt("pos", -1) == index) return fragment.getView();
        }
        // Failing here, instead of returning null, stops the test at the lookup when the pager has
        // not created that page.
        throw new AssertionError("no page " + index);
    }

    /**
     * Each call pops one intent, so a second call returns the start after it, or null when nothing
     * else was started.
     */
    static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    private void closeWelcome(MainActivity main) {
        // This must be the request MainActivity queued on first launch, or the cast-free checks
        // below fail at once.
        ShadowActivity.IntentForResult welcome = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(WelcomeActivity.class.getName(), welcome.intent.getComponent().getClassName());
        assertEquals(999, welcome.requestCode);
        // Built from the exact intent MainActivity sent, so any extras it carries reach the
        // Welcome screen.
        Activity screen = Robolectric.buildActivity(WelcomeActivity.class, welcome.intent).setup().get();
        screen.findViewById(R.id.welcome_button).performClick();
        assertTrue(screen.isFinishing());
        // receiveResult looks up the request code for this intent and calls main's
        // onActivityResult with RESULT_OK.
        shadowOf(main).receiveResult(welcome.intent, Activity.RESULT_OK, null);
        // 600 ms lets the work that follows the result run, so the picker has been started or
        // shown.
        idle(600);
    }

    @Test
    public void firstLaunchShowsThePagesThenWelcomeThenTheChannelPicker() {
        MainActivity main = startMain();
        // The side menu has one entry per page, 7 in all.
        assertEquals(7, ((ListView) main.findViewById(R.id.menu_list)).getAdapter().getCount());
        assertEquals("National", ((TextView) page(main, 1).findViewById(R.id.catName)).getText().toString());
        closeWelcome(main);
        // After Welcome, the next start must be the editor picker, asked to force a selection
        // through shouldSelectOne.
        Intent picker = shadowOf(main).getNextStartedActivity();
        assertEquals(SelectEditorActivity.class.getName(), picker.getComponent().getClassName());
        assertTrue(picker.getBooleanExtra("shouldSelectOne", false));
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void firstLaunchOnTabletOpensThePickerOverThePages() {
        MainActivity main = startMain();
        assertEquals("National", ((TextView) page(main, 1).findViewById(R.id.catName)).getText().toString());
        closeWelcome(main);
        // Under the tablet qualifier no activity is started: the container becomes visible and
        // holds a SelectChannelFragment.
        assertEquals(View.VISIBLE, main.findViewById(R.id.select_channel_fragment).getVisibility());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.select_channel_fragment) instanceof SelectChannelFragment);
    }

    @Test
    public void laterLaunchShowsTheCachedPagesAtOnceWithoutWelcome() throws Exception {
        // The first run queues Welcome, which shows it was a first launch, and it leaves its cache
        // behind.
        assertEquals(999, shadowOf(startMain()).getNextStartedActivityForResult().requestCode);
        // Clearing the private static singleton makes the next MainActivity build a fresh Model,
        // as a restarted process would.
        Field instance = Model.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // With the server stopped, the 7 pages can only come from the cache written by the first
        // run.
        server.stop();
        server = null;
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // There is no wait here: the pages must be there straight after setup.
        assertEquals(7, ((ViewPager) again.findViewById(R.id.viewPager)).getAdapter().getCount());
        assertNull(shadowOf(again).getNextStartedActivityForResult());
    }

    @Test
    public void swipeThenBackReturnsToTheFirstPageThenFinishes() {
        MainActivity main = startMain();
        ViewPager pager = main.findViewById(R.id.viewPager);
        pager.beginFakeDrag();
        // A negative x drags leftward by 70% of the width, past the halfway point, so the pager
        // settles on the next page.
        pager.fakeDragBy(-pager.getWidth() * 0.7f);
        pager.endFakeDrag();
        // Three rounds of 400 ms give the settle animation time to reach page 1.
        for (int frame = 0; frame < 3; frame++) {
            idle(400);
            pager.computeScroll(); // the scroll step of the frames Robolectric doesn't draw
        }
        idle(500);
        assertEquals(1, pager.getCurrentItem());
        // The first Back from page 1 returns to page 0 and keeps the activity; only a second Back
        // on page 0 finishes it.
        main.onBackPressed();
        idle(500);
        assertEquals(0, pager.getCurrentItem());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void sideMenuAndHeaderButtonsMoveBetweenCategories() {
        MainActivity main = startMain();
        ViewPager pager = main.findViewById(R.id.viewPager);
        View menu = main.findViewById(R.id.menu_group);
        page(main, 0).findViewById(R.id.main_menu_button).performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        // Tapping the background hides the menu after an animation, hence the 1000 ms idle before
        // the GONE check.
        main.findViewById(R.id.menu_background).performClick();
        idle(1000);
        assertEquals(View.GONE, menu.getVisibility());

        page(main, 0).findViewById(R.id.main_menu_button).performClick();
        ((ListView) main.findViewById(R.id.menu_list)).performItemClick(null, 3, 3);
        idle(1000);
        assertEquals(3, pager.getCurrentItem());
        // The header arrows move one page at once, with no idle needed.
        page(main, 3).findViewById(R.id.rightButton).performClick();
        assertEquals(4, pager.getCurrentItem());
        page(main, 4).findViewById(R.id.leftButton).performClick();
        assertEquals(3, pager.getCurrentItem());
    }

    @Test
    public void menuEntriesOpenTheirScreens() {
        MainActivity main = startMain();
        // Pops the Welcome start-for-result queued on first launch.
        shadowOf(main).getNextStartedActivityForResult();
        // The two arrays run in parallel: the menu entry labelled entries[i] must start
        // screens[i].
        int[] entries = {R.string.main_search, R.string.main_settings, R.string.main_about, R.string.main_my_sources};
        Class<?>[] screens = {SearchActivity.class, SetupActivity.class, AboutActivity.class, SelectEditorActivity.class};
        for (int i = 0; i < entries.length; i++) {
            page(main, 0).findViewById(R.id.main_menu_button).performClick();
            // Entries are found by their shown text inside menu_layout, not by position.
            withText(main.findViewById(R.id.menu_layout), app.getString(entries[i])).performClick();
            idle(1000);
            assertEquals(screens[i].getName(), started(main));
        }
        // On the first page there is no page to the left, and the left header button starts the
        // editor picker instead.
        page(main, 0).findViewById(R.id.leftButton).performClick();
        assertEquals(SelectEditorActivity.class.getName(), started(main));
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletMenuSearchOpensTheTabletSearch() {
        MainActivity main = startMain();
        shadowOf(main).getNextStartedActivityForResult();
        page(main, 0).findViewById(R.id.main_menu_button).performClick();
        withText(main.findViewById(R.id.menu_layout), app.getString(R.string.main_search)).performClick();
        // Under the tablet qualifier the same Search entry starts the tablet search activity.
        assertEquals(SearchActivityTablet.class.getName(), started(main));
    }
}
