/*
 * Tests the search screens on phone and tablet against the PressServer. openSearch creates
 * MainActivity once per test, waits for the Model to load, and follows the screen that
 * onClickSearch starts; search types a query and fires the IME search action. The tests cover the
 * short query alert, result lists and their paging behind the reward step, the last searches and
 * trends lists, results kept across recreation, the tablet's bloc layout and post overlay, and a
 * failed search kept as a chip that can be searched again once the server is back. Several checks
 * rest on counts in the server's data, such as 6 results for cricket and 31 for the.
 */
package com.torlano.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.torlano.library.model.Model;
import com.torlano.library.views.MainActivity;
import com.torlano.library.views.PostActivity;
import com.torlano.library.views.SearchActivity;
import com.torlano.library.views.SearchActivityTablet;
import com.torlano.stubs.PressServer;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

public class SearchTest extends PressTestBase {
    /**
     * Kept for the test's lifetime, so every openSearch in one test starts search from the same
     * MainActivity.
     */
    private MainActivity main;

    /** The search screen as MainActivity.onClickSearch starts it. */
    private <T extends Activity> T openSearch(Class<T> type) {
        if (main == null) main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> Model.getInstance().isLoaded());
        // Called with a null view, since no button is clicked.
        main.onClickSearch(null);
        return PostTest.started(main, type);
    }

    /** Types the query and presses the IME search action. */
    private static void search(Activity screen, String query) {
        TextView text = screen.findViewById(R.id.search_text);
        text.setText(query);
        // onEditorAction runs the field's action listener as if the keyboard's search key had been
        // pressed.
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** The post page of the pager whose header reads number ("3 / 6"). */
    private static View page(ViewGroup pager, String number) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The header must match exactly, so "3 / 6" and "3 / 31" differ; a ViewPager keeps
            // only pages near the current one as children, so a page further away gives null.
            if (((TextView) pager.getChildAt(i).findViewById(R.id.catName)).getText().toString().equals(number)) return pager.getChildAt(i);
        }
        return null;
    }

    /** The views of the tablet screen showing the text. */
    private static List<View> texts(ViewGroup group, String text) {
        List<View> found = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Only direct children are checked, not nested views.
            if (child instanceof TextView && ((TextView) child).getText().toString().equals(text)) found.add(child);
        }
        return found;
    }

    /** The trends the server gives (its 10 most searched queries). */
    private static List<String> top() {
        List<String> trends = server.trends();
        // At most the first 10; with fewer trends the whole list is compared.
        return trends.subList(0, Math.min(10, trends.size()));
    }

    /**
     * Lists one group's children in order, so a whole group can be compared with assertEquals.
     */
    private static List<Object> children(ExpandableListAdapter adapter, int group) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < adapter.getChildrenCount(group); i++) list.add(adapter.getChild(group, i));
        return list;
    }

    @Test
    public void phoneSearchRefusesShortQueriesListsResultsAndOpensThem() {
        SearchActivity search = openSearch(SearchActivity.class);
        ExpandableListView list = search.findViewById(R.id.list_view);
        // Two letters with spaces around them are refused with the length alert, and nothing is
        // added to the last searches.
        search(search, " cr ");
        assertEquals(app.getString(R.string.search_text_length_error_text), PostTest.alertMessage());
        assertEquals("nothing searched", 0, Model.getInstance().getLastSearches().size());

        search(search, "cricket");
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 1);
        // The single group holds the server's 6 results for cricket.
        assertEquals(6, list.getExpandableListAdapter().getChildrenCount(0));
        assertEquals("Search : \"cricket\"", ((TextView) search.findViewById(R.id.catName)).getText().toString());

        // Child 2, the third row, opens PostActivity on item 2, whose header reads "3 / 6"; the
        // right and left buttons then move one page each way.
        list.getExpandableListAdapter().getChildView(0, 2, false, null, list).findViewById(R.id.item_news).performClick();
        ViewPager pager = PostTest.started(search, PostActivity.class).findViewById(R.id.viewPager);
        assertEquals(2, pager.getCurrentItem());
        page(pager, "3 / 6").findViewById(R.id.rightButton).performClick();
        assertEquals(3, pager.getCurrentItem());
        // The wait lets the pager create the page for item 3 before its left button is looked up.
        waitFor(() -> page(pager, "4 / 6") != null);
        page(pager, "4 / 6").findViewById(R.id.leftButton).performClick();
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void lastSearchesAndTrendsAreListedSearchedAndCleared() {
        SearchActivity first = openSearch(SearchActivity.class);
        search(first, "budget");
        waitFor(() -> ((ExpandableListView) first.findViewById(R.id.list_view)).getExpandableListAdapter().getGroupCount() == 1);

        // Reopened with no query, the list shows group 0 as the last searches (here only budget)
        // and group 1 as the server's trends.
        ExpandableListView list = openSearch(SearchActivity.class).findViewById(R.id.list_view);
        ExpandableListAdapter keywords = list.getExpandableListAdapter();
        assertEquals(List.of("budget"), children(keywords, 0));
        assertEquals("the server's trends", top(), children(keywords, 1));
        // Clicks the first trend by its flat list position; it runs a search, yet the last
        // searches stay at one entry.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 1);
        assertTrue(list.getExpandableListAdapter().getChildrenCount(0) > 0);
        assertEquals("a trend is not kept", 1, Model.getInstance().getLastSearches().size());

        ExpandableListView again = openSearch(SearchActivity.class).findViewById(R.id.list_view);
        // The clear button in group 0's header empties both the shown group and the Model's last
        // searches.
        again.getExpandableListAdapter().getGroupView(0, true, null, again).findViewById(R.id.clear_button).performClick();
        assertEquals(0, again.getExpandableListAdapter().getChildrenCount(0));
        assertEquals(0, Model.getInstance().getLastSearches().size());
    }

    @Test
    public void searchResultsPageBehindTheRewardUntilTheEnd() {
        SearchActivity search = openSearch(SearchActivity.class);
        ExpandableListView list = search.findViewById(R.id.list_view);
        search(search, "the");
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 1);
        // The first page holds 20 results plus a more row at index 20.
        assertEquals("20 posts and the more row", 21, list.getExpandableListAdapter().getChildrenCount(0));

        list.getExpandableListAdapter().getChildView(0, 20, true, null, list).findViewById(R.id.more_button).performClick();
        // The more button starts another activity; returning RESULT_OK to the search screen lets
        // it load the rest, after which all 31 results show and the more row is gone.
        shadowOf(search).receiveResult(shadowOf(search).getNextStartedActivity(), Activity.RESULT_OK, null);
        waitFor(() -> list.getExpandableListAdapter().getChildrenCount(0) != 21);
        assertEquals("all 31 posts and no more row", 31, list.getExpandableListAdapter().getChildrenCount(0));
    }

    @Test
    public void resultsRecreatedPageOnWithTheirQueryAndKeepTheirEnd() {
        // saveReward is called before searching, and here the more button loads the rest with no
        // result step.
        loadedModel().saveReward();
        ActivityController<SearchActivity> screen = Robolectric.buildActivity(SearchActivity.class).setup();
        search(screen.get(), "the");
        waitFor(() -> ((ExpandableListView) screen.get().findViewById(R.id.list_view)).getExpandableListAdapter().getGroupCount() == 1);
        // After recreation the query and first page are back, with the more row still at index 20,
        // and it loads the remaining 11.
        ExpandableListView list = screen.recreate().get().findViewById(R.id.list_view);
        list.getExpandableListAdapter().getChildView(0, 20, true, null, list).findViewById(R.id.more_button).performClick();
        waitFor(() -> list.getExpandableListAdapter().getChildrenCount(0) != 21);
        assertEquals("all 31 posts and no more row", 31, list.getExpandableListAdapter().getChildrenCount(0));
        // A second recreation keeps all 31 results and doesn't bring back the more row.
        ExpandableListView again = screen.recreate().get().findViewById(R.id.list_view);
        assertEquals("still all 31 and no more row", 31, again.getExpandableListAdapter().getChildrenCount(0));
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletSearchShowsBlocsPagesAndOpensTheOverlay() {
        SearchActivityTablet search = openSearch(SearchActivityTablet.class);
        ViewGroup content = search.findViewById(R.id.news_content);
        // Two letters get the same length alert as on phone.
        search(search, "ab");
        assertEquals(app.getString(R.string.search_text_length_error_text), PostTest.alertMessage());
        search(search, "the");
        waitFor(() -> content.findViewById(R.id.more_button) != null);
        content.findViewById(R.id.more_button).performClick();
        shadowOf(search).receiveResult(shadowOf(search).getNextStartedActivity(), Activity.RESULT_OK, null);
        waitFor(() -> content.findViewById(R.id.more_button) == null);
        // 32 children: one bloc per post, 31 in all, plus one pub bloc.
        assertEquals("31 posts and the pub bloc", 32, content.getChildCount());

        content.findViewById(1000 + 2).performClick(); // the bloc of post 2 (BASE_ID + index)
        ViewPager pager = search.findViewById(R.id.postPager);
        assertEquals(View.VISIBLE, search.findViewById(R.id.view_post_layout).getVisibility());
        // The overlay opens on item 2, whose page header reads "3 / 31".
        assertEquals(2, pager.getCurrentItem());
        waitFor(() -> page(pager, "3 / 31") != null);
        page(pager, "3 / 31").findViewById(R.id.rightButton).performClick();
        assertEquals(3, pager.getCurrentItem());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletFailedSearchIsKeptThenSearchedFromItsChipAndCleared() throws Exception {
        SearchActivityTablet search = openSearch(SearchActivityTablet.class);
        ViewGroup content = search.findViewById(R.id.news_content);
        // The port is read before stopping, so the server can be started again on the same port.
        int port = URI.create(String.format(app.getString(R.string.ws_url), "in")).getPort();
        server.stop();
        // Nulled at once, so if the test fails before the restart, the next test's startPress
        // starts a new server.
        server = null;
        search(search, "relief");
        // Even without the server the query is kept and shown as one chip, and the search error
        // alert follows.
        waitFor(() -> texts(content, "relief").size() == 1);
        waitFor(() -> app.getString(R.string.search_error_text).equals(PostTest.alertMessage()));

        server = PressServer.start(port, new File("stubs/press-server/data"));
        // Clicking the chip runs the search again, now answered: the title changes and the 2
        // results are shown.
        texts(content, "relief").get(0).performClick();
        TextView title = search.findViewById(R.id.catName);
        waitFor(() -> title.getText().toString().equals("Search : \"relief\""));
        assertEquals("2 posts", 2, content.getChildCount());

        ViewGroup again = openSearch(SearchActivityTablet.class).findViewById(R.id.news_content);
        // History title, one chip, trends title, and one chip per trend; with 10 trends that is 13
        // children.
        assertEquals("history title, its chip, trends title and chips", 3 + top().size(), again.getChildCount());
        again.findViewById(R.id.clear_button).performClick();
        // Clearing removes the history title and its chip, leaving the trends title and one chip
        // per trend, 11 with 10 trends.
        assertEquals("trends title and chips", 1 + top().size(), again.getChildCount());
        assertEquals(0, Model.getInstance().getLastSearches().size());
    }
}
