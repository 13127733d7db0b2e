/*
 * Drives the editor and channel pickers under Robolectric against the test press server. On a
 * phone, MainActivity starts SelectEditorActivity, whose editor row starts SelectChannelActivity;
 * on a tablet the picker is a view inside MainActivity instead. Each favourite tap is checked
 * three ways: the circle drawable, the flag in the model's config, and the channel numbers the
 * server lists for this device's press_device id. Closing must broadcast did_change_selection and
 * favorites_updated. While a favourite is required and none is chosen, closing is refused with the
 * select_one alert.
 */
package com.torlano.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.torlano.library.model.Model;
import com.torlano.library.views.MainActivity;
import com.torlano.library.views.SelectChannelActivity;
import com.torlano.library.views.SelectEditorActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

public class SelectChannelTest extends PressTestBase {

    /**
     * Builds whichever activity the intent names, looked up by class name, and runs setup so it
     * comes back created, started and resumed; a class that is not an Activity fails in
     * asSubclass.
     */
    static Activity start(Intent intent) throws Exception {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** The next started activity of the given class (others, like the Welcome screen, are skipped). */
    static Intent next(Activity from, Class<?> cls) {
        Intent intent;
        // Each pass takes the intent off the shadow's queue, so skipped intents are gone for later
        // calls. Running out of intents before a match fails the assertion, naming the class.
        do {
            intent = shadowOf(from).getNextStartedActivity();
            assertNotNull("no " + cls.getSimpleName() + " started", intent);
        } while (!cls.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** Waits until the view showing this text is on screen under root. */
    static View find(View root, String text) {
        // later always returns false, so it never ends the wait itself. It only moves the main
        // looper 100 ms each time the text is missing, which gives delayed views time to be built.
        waitFor(() -> withText(root, text) != null || later());
        return withText(root, text);
    }

    static View find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    /** The message of the alert on screen. */
    static String alert() {
        // Reads only the most recent dialog, through the standard message id; a dialog without
        // that TextView fails here with a NullPointerException.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Lets 100 ms pass (screens build some views after a delay). */
    static boolean later() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Returns false so it can sit after || in a wait condition without ending it.
        return false;
    }

    /** Taps the view, or the first of its parents that takes taps. */
    static void tap(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        // Reached once the climb meets a view with a click listener, so a tap on a row's text
        // lands on the row. If no ancestor has a listener, the climb throws.
        view.performClick();
    }

    static boolean sent(String action) {
        waitFor(() -> true);
        // Every broadcast the application has sent so far counts, not only those since the
        // previous call, so a match may come from an earlier step.
        for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(broadcast.getAction())) return true;
        }
        return false;
    }

    static String device() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("press_device", null);
    }

    @Test
    public void choosesAFavouriteChannelOnPhone() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> Model.getInstance().isLoaded());
        main.openSelectChannel(true);
        Activity editors = start(next(main, SelectEditorActivity.class));
        tap(find(editors, "Indian Herald"));
        Activity channels = start(next(editors, SelectChannelActivity.class));

        // The favourite button sits in the row that is the parent of the channel's title view, so
        // it is found from there.
        ImageView favourite = ((View) find(channels, "Herald Markets").getParent()).findViewById(R.id.favorite_button);
        assertEquals(R.drawable.circle_empty, shadowOf(favourite.getDrawable()).getCreatedFromResId());
        favourite.performClick();
        assertEquals(R.drawable.circle_yes, shadowOf(favourite.getDrawable()).getCreatedFromResId());
        // These checks rely on Herald Markets being channel 2 and Herald TV channel 3 in the
        // served config.
        assertTrue(Model.getInstance().getConfig().getChannelWithNum(2).getIsFavori());
        ((View) find(channels, "Herald TV").getParent()).findViewById(R.id.favorite_button).performClick();
        waitFor(() -> server.subscriptions(device()).contains(2) && server.subscriptions(device()).contains(3));
        // A second tap on the same button takes channel 2 back out: the circle is empty, the flag
        // is cleared, and 2 leaves the server list.
        favourite.performClick();
        assertEquals(R.drawable.circle_empty, shadowOf(favourite.getDrawable()).getCreatedFromResId());
        assertFalse(Model.getInstance().getConfig().getChannelWithNum(2).getIsFavori());
        waitFor(() -> !server.subscriptions(device()).contains(2));

        ((SelectChannelActivity) channels).onClickClose(null);
        assertTrue(sent("did_change_selection"));
        ((SelectEditorActivity) editors).onClickClose(null);
        assertTrue(editors.isFinishing());
        assertTrue(sent("favorites_updated"));
    }

    @Test
    public void aChangeMadeBeforeARecreationIsStillBroadcastOnClose() throws Exception {
        loadedModel();
        Intent intent = new Intent(app, SelectChannelActivity.class).putExtra(SelectChannelActivity.EXTRA_EDITOR, "herald");
        ActivityController<SelectChannelActivity> screen = Robolectric.buildActivity(SelectChannelActivity.class, intent).setup();
        ((View) find(screen.get(), "Herald Markets").getParent()).findViewById(R.id.favorite_button).performClick();
        // recreate destroys this instance and builds a new one, as on rotation. The favourite
        // change must outlive the first instance for the new one's close to broadcast it.
        screen.recreate().get().onClickClose(null);
        assertTrue(sent("did_change_selection"));
    }

    @Test
    public void closingAsksForAtLeastOneFavouriteWhenRequired() throws Exception {
        loadedModel();
        Intent intent = new Intent(app, SelectEditorActivity.class).putExtra(SelectEditorActivity.EXTRA_SHOULD_SELECT_ONE, true);
        SelectEditorActivity required = (SelectEditorActivity) start(intent);
        // With EXTRA_SHOULD_SELECT_ONE true and no favourite chosen, close is refused: the screen
        // stays and the select_one alert shows.
        required.onClickClose(null);
        assertFalse(required.isFinishing());
        assertEquals(app.getString(R.string.select_one), alert());

        // putExtra changes the same intent, so the second screen gets the same extras except the
        // flag, which is now false, and it closes freely.
        SelectEditorActivity free = (SelectEditorActivity) start(intent.putExtra(SelectEditorActivity.EXTRA_SHOULD_SELECT_ONE, false));
        free.onClickClose(null);
        assertTrue(free.isFinishing());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void choosesAFavouriteChannelOnTablet() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> Model.getInstance().isLoaded());
        main.openSelectChannel(true);
        View picker = main.findViewById(R.id.select_channel_fragment);
        // After openSelectChannel(true) with no favourite yet, closing the tablet picker is
        // refused with the same select_one alert.
        main.onClickCloseSelectChannel(null);
        assertEquals(app.getString(R.string.select_one), alert());

        tap(find(picker, "Sportline"));
        ImageView favourite = ((View) find(picker, "Sportline Games").getParent()).findViewById(R.id.favorite_button);
        favourite.performClick();
        assertEquals(R.drawable.circle_yes, shadowOf(favourite.getDrawable()).getCreatedFromResId());
        waitFor(() -> server.subscriptions(device()).contains(7));

        main.onClickCloseSelectChannel(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, picker.getVisibility());
        assertTrue(sent("favorites_updated"));
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletPickerTakesANewConfigWithMoreCategories() throws Exception {
        // With the config that cacheOldConfig leaves, the picker shows a single group with no
        // title. After reloadConfig the same picker view must list Business, so it has to take the
        // new config without being reopened.
        cacheOldConfig("{\"ident\": \"business\"", "{\"ident\": \"sports\"", "{\"ident\": \"tech\"");
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> Model.getInstance().isLoaded());
        screen.get().openSelectChannel(true);
        View picker = screen.get().findViewById(R.id.select_channel_fragment);
        find(picker, "Indian Herald");
        assertNull("one group, without its title", withText(picker, "National"));

        reloadConfig(screen);
        assertNotNull(find(picker, "Business"));
    }
}
