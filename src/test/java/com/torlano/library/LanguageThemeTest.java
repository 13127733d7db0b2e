/*
 * Robolectric tests that the stored theme becomes AppCompat's night mode when the app starts, and
 * that a locale change rebuilds the model's categories and broadcasts the new language. Each test
 * clears AppCompat's record of earlier activities, so a mode change recreates nothing left over.
 */
package com.torlano.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import com.torlano.library.model.Model;
import com.torlano.library.model.PressCategory;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LanguageThemeTest extends PressTestBase {

    /**
     * Robolectric never destroys the activities of earlier tests and AppCompat keeps them registered,
     * so a night mode change would recreate them all: forget them first.
     */
    static void forgetEarlierActivities() throws Exception {
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
    }

    /** Back to the mode of a new install, with nothing to recreate, for the next test. */
    @After
    public void followTheSystemAgain() throws Exception {
        forgetEarlierActivities();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    @Test
    public void theStoredThemeIsAppliedAndANewLanguageRebuildsTheCategories() throws Exception {
        forgetEarlierActivities();
        // Stored theme 2 leads to MODE_NIGHT_YES when the app starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("pref_theme", 2).apply();
        app.onCreate(); // the next start of the app
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        Model model = loadedModel();
        ArrayList<PressCategory> before = model.categories;
        RuntimeEnvironment.setQualifiers("fr");
        // Robolectric does not tell the application about the qualifier change by itself, so the
        // test calls onConfigurationChanged directly.
        app.onConfigurationChanged(app.getResources().getConfiguration());
        assertEquals("fr", app.getString(R.string.current_language));
        // The categories are a new list with the same number of entries, not the old list changed
        // in place.
        assertNotSame(before, model.categories);
        assertEquals(before.size(), model.categories.size());
        boolean sent = false;
        // Looks through every broadcast sent so far for the language update.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) sent |= "app_language_updated".equals(intent.getAction());
        assertTrue(sent);
    }
}
