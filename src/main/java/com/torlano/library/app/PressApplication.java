/*
 * Application subclass that records the app language and layout direction at start, applies the
 * stored theme choice as the default night mode on Android 10 and later, and on each configuration
 * change compares the language again, refreshing categories and broadcasting within the package
 * when it differs.
 */
package com.torlano.library.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;
import androidx.preference.PreferenceManager;

import com.torlano.library.R;
import com.torlano.library.model.G;
import com.torlano.library.model.Model;

public class PressApplication extends MultiDexApplication {
    private String appLanguage;
    private int systemLayoutDirection;

    @Override
    public void onCreate() {
        super.onCreate();

        appLanguage = getString(R.string.current_language);
        systemLayoutDirection = getApplicationContext().getResources().getConfiguration().getLayoutDirection();

        // To update stored theme
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int nightMode;
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // The stored value picks the mode: 0 or no value follows the system, 1 forces light, 2
            // forces dark; e.g. a stored 2 gives MODE_NIGHT_YES.
            int theme = sp.getInt(G.PREF_THEME, 0);
            switch (theme) {
                case 0:
                    nightMode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
                    break;
                case 1:
                    nightMode = AppCompatDelegate.MODE_NIGHT_NO;
                    break;
                case 2:
                    nightMode = AppCompatDelegate.MODE_NIGHT_YES;
                    break;
                default:
                    // Unknown stored value: keep the current night mode
                    return;
            }

            AppCompatDelegate.setDefaultNightMode(nightMode);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The resource resolves against the new locale, so a string that differs from the cached
        // one means the language was switched.
        String currentLg = getString(R.string.current_language);
        if (!currentLg.equals(appLanguage)) {
            appLanguage = currentLg;

            // Language has changed, we update menu
            Model.getInstance(this).updateCategories();

            Intent i = new Intent();
            i.setAction(G.BROADCAST_APP_LANGUAGE_UPDATED);
            // Limiting the broadcast to this package keeps it from reaching other apps.
            i.setPackage(getPackageName());
            sendBroadcast(i);
        }

        int currentLayout = getApplicationContext().getResources().getConfiguration().getLayoutDirection();
        // Kept in step with the configuration so getSystemLayoutDirection reports the latest
        // direction.
        if (currentLayout != systemLayoutDirection) {
            systemLayoutDirection = currentLayout;
        }
    }

    public String getAppLanguage() {
        return appLanguage;
    }

    public int getSystemLayoutDirection() {
        return systemLayoutDirection;
    }
}
