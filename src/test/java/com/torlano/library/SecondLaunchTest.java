/*
 * Tests starts that come after the first one. launch writes the installed versionName into
 * press_version before the Model is built, so the Model reports no first launch after install. One
 * test restarts the PressServer on a copy of its data whose config gains a forced redirect, then
 * follows MainActivity into RedirectActivity. Another sets an optional redirect on the loaded
 * config directly and registers a launchable package, so the screen offers to open it. The last
 * test drives the rate counters through preferences across several MainActivity starts.
 */
package com.torlano.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.torlano.library.model.Model;
import com.torlano.library.model.PressConfig;
import com.torlano.library.views.MainActivity;
import com.torlano.library.views.RedirectActivity;
import com.torlano.stubs.PressServer;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts that are not the first launch after install: the Model's version preference is already set. */
public class SecondLaunchTest extends PressTestBase {
    /**
     * Holds the copied server data; JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set only by launch, so tests that read it must call launch first.
     */
    private SharedPreferences prefs;

    private MainActivity launch() throws Exception {
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // apply writes to disk later, but the value is visible at once through the same
        // preferences, so the Model built next sees it.
        prefs.edit().putString("press_version", app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName).apply();
        Model model = loadedModel();
        assertFalse(model.firstLaunchAfterInstall);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The press service replacement again, on its port, with a redirect in the config. */
    private void serveARedirect() throws Exception {
        String base = String.format(app.getString(R.string.ws_url), "in");
        Path from = new File("stubs/press-server/data").toPath();
        File data = tmp.newFolder();
        // Files.walk visits each folder before its contents, so folders are created before any
        // file is copied into them, and the original data stays untouched.
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path to = data.toPath().resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(to);
                else Files.copy(file, to);
            }
        }
        Path config = new File(data, "config.json").toPath();
        // Inserts a redirect object at the start of the app object: the package, an icon served by
        // this same server, force true, and English and French texts. It takes effect only if the
        // config contains "app": { written exactly like this.
        Files.writeString(config, Files.readString(config).replace("\"app\": {", "\"app\": {\"redirect\": {\"play\": \"com.example.newpress\", "
                + "\"icon\": \"" + base + "images/p1.png\", \"force\": true, \"text\": {\"en\": \"Get the new app\", \"fr\": \"Prenez la nouvelle\"}}, "));
        server.stop();
        // The old server is stopped and a new one started on the same port with the edited data.
        server = PressServer.start(URI.create(base).getPort(), data);
    }

    @Test
    public void aForcedRedirectInTheConfigOpensOnTheNextStart() throws Exception {
        serveARedirect();
        try {
            MainActivity main = launch();
            // The first activity MainActivity starts must be the redirect screen.
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(RedirectActivity.class.getName(), intent.getComponent().getClassName());
            RedirectActivity redirect = Robolectric.buildActivity(RedirectActivity.class, intent).setup().get();
            assertEquals("Get the new app", ((TextView) redirect.findViewById(R.id.redirectText)).getText().toString());
            ImageView icon = redirect.findViewById(R.id.redirectImage);
            waitFor(() -> icon.getDrawable() != null);
            // The image must come from the config's icon, not from the launcher icon.
            assertNotEquals("the config's icon", R.mipmap.ic_launcher, shadowOf(icon.getDrawable()).getCreatedFromResId());
            // A forced redirect hides the cancel button.
            assertEquals(View.GONE, redirect.findViewById(R.id.redirectCancel).getVisibility());
            TextView button = redirect.findViewById(R.id.redirectButton);
            assertEquals(app.getString(R.string.install), button.getText().toString());
            button.performClick();
            assertEquals("market://details?id=com.example.newpress", shadowOf(redirect).getNextStartedActivity().getDataString());
            // Back on a forced redirect starts the home screen and leaves the redirect open
            // instead of finishing it.
            redirect.onBackPressed();
            assertTrue(shadowOf(redirect).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
            assertFalse(redirect.isFinishing());
        } finally {
            // Stopped and nulled even on failure, so the next test's startPress serves the normal
            // data again.
            server.stop();
            server = null;
        }
    }

    @Test
    public void anOptionalRedirectOpensTheInstalledAppInTheUsersLanguage() throws Exception {
        PressConfig config = loadedModel().getConfig();
        // Set on the loaded config object itself with no force flag, so the redirect is optional
        // and no server change is needed.
        config.redirect_play = "com.example.newpress";
        config.redirect_text_en = "Get the new app";
        config.redirect_text_fr = "Prenez la nouvelle";
        ComponentName other = new ComponentName("com.example.newpress", "com.example.newpress.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(other);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // An activity with a MAIN and LAUNCHER filter makes the package look installed and
        // launchable, which turns the button into open.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(other, launcher);
        // French qualifiers make the screen pick the French text.
        RuntimeEnvironment.setQualifiers("fr");

        RedirectActivity redirect = Robolectric.buildActivity(RedirectActivity.class).setup().get();
        assertEquals("Prenez la nouvelle", ((TextView) redirect.findViewById(R.id.redirectText)).getText().toString());
        TextView button = redirect.findViewById(R.id.redirectButton);
        assertEquals(app.getString(R.string.open), button.getText().toString());
        button.performClick();
        assertEquals(other, shadowOf(redirect).getNextStartedActivity().getComponent());
        redirect.findViewById(R.id.redirectCancel).performClick();
        // Without force, cancel finishes the screen.
        assertTrue(redirect.isFinishing());
    }

    @Test
    public void rateCountersMoveOnEachStartAndThePromptWaitsForDaysAndUses() throws Exception {
        launch();
        String version = prefs.getString("press_version", null);
        // The first launch sets press_rate_version to the current version, press_rate_uses to 1,
        // and press_rate_time to about fifteen days ahead.
        assertEquals(version, prefs.getString("press_rate_version", null));
        assertEquals(1, prefs.getInt("press_rate_uses", 0));
        // 15 days is 15 * 24 * 3600 * 1000 = 1,296,000,000 ms; the check allows a minute of
        // difference.
        long in15Days = System.currentTimeMillis() + 15L * 24 * 3600 * 1000;
        assertTrue(Math.abs(prefs.getLong("press_rate_time", 0) - in15Days) < 60000);

        // While press_rate_time is still ahead, each start adds one use, even past 40: 40 becomes
        // 41.
        prefs.edit().putInt("press_rate_uses", 40).apply();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("before the days", 41, prefs.getInt("press_rate_uses", 0));

        // Once the time has passed, 28 still counts up to 29; the next start then runs the review
        // flow and leaves 29 as it is.
        prefs.edit().putLong("press_rate_time", System.currentTimeMillis() - 1000).putInt("press_rate_uses", 28).apply();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("before the uses", 29, prefs.getInt("press_rate_uses", 0));
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("the review flow runs instead of counting", 29, prefs.getInt("press_rate_uses", 0));

        // A stored rate version unlike the current one starts the counters again: the version is
        // rewritten, uses go back to 1 and done is cleared.
        prefs.edit().putString("press_rate_version", "1.0").putBoolean("press_rate_done", true).apply();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("a new version starts again", version, prefs.getString("press_rate_version", null));
        assertEquals(1, prefs.getInt("press_rate_uses", 0));
        assertFalse(prefs.getBoolean("press_rate_done", true));
    }
}
