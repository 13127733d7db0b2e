/*
 * Sets up the shared ground for the app's Robolectric tests. Before each test it resets
 * GmsStaticState and clears Model's static instance, so the next Model.getInstance builds a new
 * Model. It also starts one PressServer on the port of R.string.ws_url, kept in a static field
 * across tests. Tests then drive the app through the helpers here: waiting on the main looper
 * until a condition holds, finding views by text, firing a pull to refresh, and planting or
 * expiring a cached config in documents and preferences, so the Model either keeps it or fetches
 * the server's.
 */
package com.torlano.library;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.preference.PreferenceManager;

import com.torlano.library.model.Model;
import com.torlano.library.tools.JSONDataTools;
import com.torlano.stubs.PressServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Every test starts as the app does on a new install: a new Application, no Model yet, and the
 * press service replacement listening at the address of R.string.ws_url.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PressTestBase {
    /**
     * Static, so one server serves every test of the run; a test that stops it must set this to
     * null so that startPress starts a new one.
     */
    protected static PressServer server;
    protected Application app;

    @Before
    public void startPress() throws Exception {
        GmsStaticState.reset();
        app = RuntimeEnvironment.getApplication();
        // Model keeps its singleton in a private static field named instance; setting it to null
        // by reflection means no Model state carries over from the previous test.
        Field instance = Model.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Started once and then reused; the port comes from the ws_url format with "in" filled in,
        // so the app's requests reach this server on the same port each time it is restarted.
        if (server == null) {
            int port = URI.create(String.format(app.getString(R.string.ws_url), "in")).getPort();
            server = PressServer.start(port, new File("stubs/press-server/data"));
        }
    }

    /** Runs the main looper until the condition holds (network replies come from other threads). */
    protected static void waitFor(BooleanSupplier condition) {
        // Fifteen second limit; each round idles the main looper first, so callbacks posted by
        // network threads have run before the condition is checked.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // Fails the test with "timed out" once the deadline has passed, instead of looping
            // forever.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // On interrupt the wait returns at once, without checking the condition again.
                return;
            }
        }
    }

    /** The Model as the first screen makes it, once its config has loaded. */
    protected Model loadedModel() {
        Model model = Model.getInstance(app);
        model.waitUntilLoaded();
        // waitFor keeps idling the main looper until isLoaded is true, so work the load posts to
        // the main thread has run before the Model is handed out.
        waitFor(model::isLoaded);
        return model;
    }

    /** The view showing this text (or with this content description), or null. */
    static View withText(View view, String text) {
        // A match is a TextView whose text equals the given text, or any view whose content
        // description equals it; a null description becomes the string "null" through the
        // concatenation. The search is depth first in child order and returns the first match.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) || text.contentEquals(view.getContentDescription() + "")) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** A pull to refresh: its end comes on an animation frame Robolectric doesn't draw, so the page's listener is called. */
    static void pull(View swipe) throws Exception {
        // mListener is SwipeRefreshLayout's private listener field; reading it reaches the page's
        // OnRefreshListener, which is then called after setRefreshing(true), as a finished pull
        // would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout) swipe).setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** An older config, as an earlier run cached it: the server's without the lines holding these texts. */
    protected void cacheOldConfig(String... dropped) throws Exception {
        // Only the first opening brace gets a status field, so {"app": ... becomes {"status":
        // "OK","app": ....
        String config = Files.readString(Path.of("stubs/press-server/data/config.json")).replaceFirst("\\{", "{\"status\": \"OK\",");
        // Each dropped text removes every whole line containing it; Pattern.quote keeps dots,
        // braces and quotes literal, and a line matches only if it ends in a newline.
        for (String line : dropped) config = config.replaceAll(".*" + Pattern.quote(line) + ".*\n", "");
        JSONDataTools.saveToDocuments(app, config, "config");
        // Stamped with the current time, the opposite of reloadConfig's 0, so the planted cache
        // counts as recent.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("press_config_time", System.currentTimeMillis()).commit();
    }

    /** The app back to the front once its config is old: the Model fetches the server's. */
    protected void reloadConfig(ActivityController<?> screen) {
        // Paused and stopped before the time is reset and started and resumed after it, so the
        // return to the front sees press_config_time at 0.
        screen.pause().stop();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("press_config_time", 0).commit();
        screen.start().resume();
    }
}
