/*
 * Covers SetupActivity and the screens reached from it under Robolectric, checked against the test
 * press server. Push and image toggles are stored in the default SharedPreferences, and closing
 * Setup sends the push token for the press_device id. Whether the push rows or the Play services
 * install row show depends on Play services being available. For that reason installPlayServices
 * must run before the activity is built in the tests that need the push rows. Each test ends in
 * followTheSystemAgain, which puts back the process-wide night mode that the theme test changes.
 */
package com.torlano.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import com.torlano.library.model.Model;
import com.torlano.library.views.AboutActivity;
import com.torlano.library.views.ChangeCountryActivity;
import com.torlano.library.views.FeedbackActivity;
import com.torlano.library.views.MainActivity;
import com.torlano.library.views.RedirectActivity;
import com.torlano.library.views.RewardActivity;
import com.torlano.library.views.SelectCountryActivity;
import com.torlano.library.views.SetupActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The Setup screen and the screens around it: Feedback, About, the country screens, the tablet popups. */
public class SetupTest extends PressTestBase {

    /**
     * Installs Google Play services and the Play Store signed with the first certificate that the
     * real GoogleApiAvailability trusts (its obfuscated list, found by type), so that it answers SUCCESS.
     */
    private void installPlayServices() throws Exception {
        Class<?> certificate = Class.forName("com.google.android.gms.common.zzj");
        Object first = null;
        // The scan keeps element 0 of the static array field of the certificate type in zzm. If
        // several fields match, the last one wins. If none matches, first stays null and the
        // invoke below fails.
        for (Field f : Class.forName("com.google.android.gms.common.zzm").getDeclaredFields()) {
            if (f.getType().isArray() && f.getType().getComponentType() == certificate) {
                f.setAccessible(true);
                first = ((Object[]) f.get(null))[0];
            }
        }
        for (Method m : certificate.getDeclaredMethods()) {
            // Any instance method of the certificate type that takes nothing and returns bytes is
            // used as the signature's source. Every such method installs both packages again with
            // its own bytes.
            if (m.getReturnType() == byte[].class && m.getParameterCount() == 0 && !Modifier.isStatic(m.getModifiers())) {
                m.setAccessible(true);
                // The Play Store and Play services packages are both installed, each under its own
                // name with the same signature.
                for (String name : new String[] {"com.android.vending", "com.google.android.gms"}) {
                    PackageInfo info = new PackageInfo();
                    info.packageName = name;
                    // The largest versionCode, so no minimum version that GoogleApiAvailability
                    // asks for is out of reach.
                    info.versionCode = Integer.MAX_VALUE;
                    info.signatures = new Signature[] {new Signature((byte[]) m.invoke(first))};
                    info.applicationInfo = new ApplicationInfo();
                    info.applicationInfo.packageName = name;
                    // Enabled, since a disabled Play services package is reported as unavailable
                    // rather than SUCCESS.
                    info.applicationInfo.enabled = true;
                    shadowOf(app.getPackageManager()).installPackage(info);
                }
            }
        }
    }

    @After
    public void followTheSystemAgain() throws Exception {
        // Runs after every test, failed or not. The default night mode is static for the whole
        // process, so the MODE_NIGHT_YES set in notificationSettingsAndTheme would otherwise carry
        // into later tests.
        LanguageThemeTest.forgetEarlierActivities();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    private <T extends Activity> T next(Activity from, Class<T> type) {
        // Unlike SelectChannelTest.next, this takes only the very next started activity. Another
        // class fails the assertion, and no started activity at all fails with a
        // NullPointerException.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The matched activity is built and set up, so callers get it already resumed.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void togglesAreStoredAndTheTokenIsSentOnClose() throws Exception {
        installPlayServices();
        loadedModel();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        // With Play services present, the push rows show and the install row is hidden; the en row
        // stays hidden as well.
        assertEquals(View.VISIBLE, setup.findViewById(R.id.pushParamCell).getVisibility());
        assertEquals(View.GONE, setup.findViewById(R.id.gcmParamCell).getVisibility());
        assertEquals("this App manages no language", View.GONE, setup.findViewById(R.id.enCell).getVisibility());

        CheckBox push = setup.findViewById(R.id.pushControl);
        assertTrue(push.isChecked());
        // Unchecking push stores false under pushControl at once and disables the sound and image
        // controls.
        push.performClick();
        assertFalse(prefs.getBoolean("pushControl", true));
        assertFalse(setup.findViewById(R.id.soundControl).isEnabled());
        assertFalse(setup.findViewById(R.id.imageControl).isEnabled());
        // Checking push again enables them, so the image toggle can be clicked and store false
        // under press_with_image.
        push.performClick();
        assertTrue(setup.findViewById(R.id.imageControl).isEnabled());
        setup.findViewById(R.id.imageControl).performClick();
        assertFalse(prefs.getBoolean("press_with_image", true));

        // The device id is read before close because the server's token map is keyed by it.
        String device = prefs.getString("press_device", null);
        setup.onClickClose(null);
        assertTrue(setup.isFinishing());
        waitFor(() -> server.tokens().containsKey(device));
    }

    @Test
    public void notificationSettingsAndTheme() throws Exception {
        installPlayServices();
        loadedModel();
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        ((ViewGroup) setup.findViewById(R.id.setupParamCell)).getChildAt(0).performClick();
        Intent settings = shadowOf(setup).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        Spinner theme = setup.findViewById(R.id.setup_theme_spinner);
        assertEquals(3, theme.getCount());
        LanguageThemeTest.forgetEarlierActivities();
        // Item 2 of the three maps to pref_theme 2 and night mode YES. The looper is idled for a
        // second because the spinner reports a selection through a posted message.
        theme.setSelection(2);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt("pref_theme", 0));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void withoutPlayServicesTheInstallRowShows() {
        loadedModel();
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        // Without installPlayServices the rows swap: push is hidden and the install row shows, and
        // its second child opens the Play services error dialog.
        assertEquals(View.GONE, setup.findViewById(R.id.pushParamCell).getVisibility());
        assertEquals(View.VISIBLE, setup.findViewById(R.id.gcmParamCell).getVisibility());
        ((ViewGroup) setup.findViewById(R.id.gcmParamCell)).getChildAt(1).performClick();
        assertTrue("the Play services error dialog", ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void feedbackIsSentFromTheSetupScreen() {
        loadedModel();
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        setup.clickFeedbackButton(null);
        FeedbackActivity feedback = next(setup, FeedbackActivity.class);
        ((EditText) feedback.findViewById(R.id.feedback_email)).setText("reader@example.com");
        ((EditText) feedback.findViewById(R.id.feedback_message)).setText("Setup feedback");
        feedback.findViewById(R.id.feedback_send).performClick();
        // Sending is awaited through the screen finishing, after which the toast and the server's
        // record must both be present.
        waitFor(feedback::isFinishing);
        assertEquals(app.getString(R.string.feedback_toast_message), ShadowToast.getTextOfLatestToast());
        // The server keeps each feedback as email then message, with the newest last.
        String[] last = server.feedbacks().get(server.feedbacks().size() - 1);
        assertEquals("reader@example.com", last[0]);
        assertEquals("Setup feedback", last[1]);
    }

    @Test
    public void emptyFeedbackSendsNothingAndAFailedSendShowsTheError() {
        loadedModel();
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        int sent = server.feedbacks().size();
        // With no message typed, send does nothing: no feedback reaches the server, and the screen
        // stays open even after a second of looper time.
        feedback.findViewById(R.id.feedback_send).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(sent, server.feedbacks().size());
        assertFalse(feedback.isFinishing());

        // With the server stopped, a send that has a message fails, which must surface as a dialog
        // while the screen stays open.
        server.stop();
        server = null;
        ((EditText) feedback.findViewById(R.id.feedback_message)).setText("Lost");
        feedback.findViewById(R.id.feedback_send).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertFalse(feedback.isFinishing());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void onATabletThePopupsFloatAtTheirFixedWidths() {
        Model model = loadedModel();
        // Expected widths are dp values scaled by density and truncated by the int cast. For
        // example, at density 1.5, 500 dp gives 750 px and 320 dp gives 480.
        float density = app.getResources().getDisplayMetrics().density;
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        // On a tablet Setup opens as a floating window whose content view is 500 dp wide.
        assertTrue(setup.getWindow().isFloating());
        View content = ((ViewGroup) setup.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals((int) (500 * density), content.getLayoutParams().width);
        setup.clickFeedbackButton(null);
        FeedbackActivity feedback = next(setup, FeedbackActivity.class);
        assertEquals((int) (400 * density), feedback.findViewById(R.id.rounded_view).getLayoutParams().width);
        RewardActivity reward = Robolectric.buildActivity(RewardActivity.class).setup().get();
        assertEquals((int) (500 * density), reward.findViewById(R.id.rounded_view).getLayoutParams().width);
        model.getConfig().redirect_play = "com.example.newpress";
        RedirectActivity redirect = Robolectric.buildActivity(RedirectActivity.class).setup().get();
        assertEquals((int) (320 * density), redirect.findViewById(R.id.redirectCenter).getLayoutParams().width);
    }

    @Test
    public void aboutOpensFromTheSideMenu() {
        loadedModel();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).getNextStartedActivity(); // the first launch's Welcome
        // The side menu is opened before About is chosen from it. About is looked for only after
        // the looper has run 2 seconds.
        main.onClickMenu(null);
        main.onClickAbout(null);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        AboutActivity about = next(main, AboutActivity.class);
        assertEquals(app.getString(R.string.app_name), ((TextView) about.findViewById(R.id.about_name)).getText().toString());
        assertEquals("Version 3.6.49", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
    }

    @Test
    public void countryScreensOpenWithTheConfigsEmptyList() {
        loadedModel();
        ChangeCountryActivity change = Robolectric.buildActivity(ChangeCountryActivity.class).setup().get();
        // The loaded config lists no countries, so both screens start with empty lists, and
        // SelectCountry still closes.
        assertEquals(0, ((AdapterView<?>) change.findViewById(R.id.list_view)).getCount());
        SelectCountryActivity select = Robolectric.buildActivity(SelectCountryActivity.class).setup().get();
        assertEquals(0, ((AdapterView<?>) select.findViewById(R.id.list_view)).getCount());
        select.onClickClose(null);
        assertTrue(select.isFinishing());
    }
}
