/*
 * Base activity that applies the app's language and layout direction, locks phones to portrait,
 * and keeps the shared Model informed of the lifecycle. onCreate, onStart, onStop and onDestroy
 * each hand this activity to the Model, and isStarted follows the start/stop pair. The RTL rule
 * (the app supports RTL and current_language is "ar") is checked in onCreate and again in
 * onConfigurationChanged, which puts the locale back to English when the system turns RTL without
 * that support. The rest are helpers for subclasses: screen metrics and unit conversion, keyboard
 * control, guarded alert dialogs, activity launching, and picking transition animations by layout
 * direction.
 */
package com.torlano.library.views;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.torlano.library.R;
import com.torlano.library.app.PressApplication;
import com.torlano.library.model.Model;

import java.util.Locale;

public class ParentActivity extends AppCompatActivity {

    // ************************************************************************************
    // PROPERTIES
    // ************************************************************************************

    protected Model model;
    /**
     * True when the sw600dp boolean resource is set; onCreate reads it to decide whether to lock
     * the orientation.
     */
    protected boolean onTablet = false;
    /**
     * Set in onStart and cleared in onStop, so subclasses can tell whether the activity is
     * currently visible.
     */
    protected boolean isStarted = false;
    protected boolean isRTL = false;

    /**
     * Set at the start of onDestroy.
     */
    private boolean isDestroyed = false;

    // ************************************************************************************
    // ACTIVITY LIFE CYCLE
    // ************************************************************************************

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Gets the Model before anything else reads model.app, which the RTL checks below need.
        this.model = Model.getInstance(this);
        this.model.onCreateActivity(this);
        onTablet = getResources().getBoolean(R.bool.sw600dp);
        // Only Arabic in an app that supports RTL counts as RTL; any other language, or Arabic
        // without RTL support, stays LTR.
        this.isRTL = model.app.isSupportingRTL() && "ar".equals(getString(R.string.current_language));

        // При необходимости переключаем язык приложение...
        Configuration configuration = getResources().getConfiguration();
        // This is the Arabic case without RTL support, so the locale is replaced rather than only
        // the layout direction.
        if (!model.app.isSupportingRTL() && "ar".equals(getString(R.string.current_language)))
        {
            // В случае, когда приложение не поддерживает RTL, но его язык RTL (например, арабский),
            // мы форсим английский...
            configuration.setLocale(new Locale("en"));
        }
        else
        {
            // В остальных случаях, обеспечиваем правильное направление верстки...
            configuration.setLayoutDirection(new Locale(this.isRTL ? "ar" : "en"));
        }
        // Writes the changed configuration back into this activity's resources, so views inflated
        // afterwards use it.
        getResources().updateConfiguration(configuration, null);

        // todo: Разобраться с вертикальной ориентацией в RewardActivity и FeedbackActivity
        // В случае, если приложение работает на планше или RewardActivity и FeedbackActivity,
        // запущенных на версии Андроида, равной 8.0 (код 26), то мы позволяем поворот
        // осей экрана...
        if (!onTablet && (!(getClass() == RewardActivity.class || getClass() == FeedbackActivity.class) || android.os.Build.VERSION.SDK_INT != android.os.Build.VERSION_CODES.O)) {
            // Phones are locked to portrait. The only exception is a class exactly RewardActivity
            // or FeedbackActivity running on API 26; a subclass of either is still locked, since
            // getClass() is compared by identity.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.model.onStartActivity(this);
        this.isStarted = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.model.onStopActivity(this);
        this.isStarted = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        isDestroyed = true;

        super.onDestroy();
        // The Model is told after the framework teardown, so it receives the activity in its
        // destroyed state.
        this.model.onDestroyActivity(this);
    }

    /**
     * Reads the framework's Activity.isDestroyed(), not the private field set in onDestroy.
     */
    public boolean isDestroyedCompat() {

        return isDestroyed();
    }

    // ************************************************************************************
    // METHODS
    // ************************************************************************************

    /**
     * Return density-dependent pixels from absolute points.
     *
     * @param points The points to convert.
     * @return Pixels.
     */
    public int pointsToPixels(int points) {

        // Multiplies by density and truncates. With density 1.5, 5 points gives 7.5, which becomes
        // 7 pixels.
        return (int) (points * getScreenDensity());
    }

    /**
     * Return absolute points from density-dependent pixels.
     *
     * @param pixels The number of pixels to convert.
     * @return The absolute value of given pixels.
     */
    public int pixelsToPoints(int pixels) {

        // Divides by density and truncates toward zero. With density 1.5, 7 pixels gives 4.67,
        // which becomes 4 points.
        return (int) (pixels / getScreenDensity());
    }

    /**
     * Возвращает метрики текущего экрана.
     *
     * @return Метрики экрана.
     */
    public DisplayMetrics getDisplayMetrics() {

        return this.getResources().getDisplayMetrics();
    }

    /**
     * Возвращает плотность экрана.
     *
     * @return Плотность экрана.
     */
    public float getScreenDensity() {

        return this.getDisplayMetrics().density;
    }

    /**
     * Возвращает ширину экрана в пикселях.
     *
     * @return Ширина экрана в пикселях.
     */
    public int getScreenWidthInPixels() {

        return this.getDisplayMetrics().widthPixels;
    }

    /**
     * Возвращает высоту экрана в пикселях.
     *
     * @return Высота экрана в пикселях.
     */
    public int getScreenHeightInPixels() {

        return this.getDisplayMetrics().heightPixels;
    }

    public int getSmallestWidthInPixels() {

        DisplayMetrics metrics = this.getDisplayMetrics();

        // Taking the smaller side makes the result the same in portrait and landscape.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    public int getScreenWidthInPoints() {

        DisplayMetrics metrics = this.getDisplayMetrics();

        return (int) (metrics.widthPixels / metrics.density);
    }

    public int getScreenHeightInPoints() {

        DisplayMetrics metrics = this.getDisplayMetrics();

        return (int) (metrics.heightPixels / metrics.density);
    }

    public int getSmallestWidthInPoints() {

        DisplayMetrics metrics = this.getDisplayMetrics();
        int smallestWidth = Math.min(metrics.widthPixels, metrics.heightPixels);

        // Same minimum as getSmallestWidthInPixels, converted to points. A 1080x1920 screen at
        // density 3.0 gives 360.
        return (int) (smallestWidth / metrics.density);
    }

    public void showKeyboard() {

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        if (imm != null) {
            // toggleSoftInput flips the keyboard's state, so calling this while the keyboard is
            // already up can hide it.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    public void hideKeyboard() {

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        if (imm != null) {
            // Uses the decor view's window token, so no particular focused view is needed.
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
        }
    }

    public void showKeyboard(EditText editText) {

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        if (imm != null) {
            // SHOW_IMPLICIT is only a request; the editText normally needs focus for the keyboard
            // to appear.
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public void hideKeyboard(EditText editText) {

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    public void dialogAlert(String title, String message) {

        // Skips the dialog while the activity is finishing or destroyed, when showing a window on
        // it would fail.
        if (!isFinishing() && !isDestroyedCompat()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(title);
            alertDialogBuilder.setMessage(message);
            alertDialogBuilder.setCancelable(true);
            // A null listener means OK just closes the dialog.
            alertDialogBuilder.setPositiveButton(R.string.ok, null);
            AlertDialog dialog = alertDialogBuilder.create();
            dialog.show();
        }
    }

    public void dialogAlert(int titleResource, int messageResource) {
        dialogAlert(getString(titleResource), getString(messageResource));
    }

    // ************************************************************************************
    // COMPATIBILITY
    // ************************************************************************************

    /**
     * Обработчик изменения конфигурации.
     *
     * @param configuration Новая конфигурация.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {

        // Если в меню Android-смартфона пользователь переключил язык интерфейса на RTL-шный,
        // а наше приложение нет (или но лишь частично) поддержривает RTL, то меняем раскладку назад
        // на LTR (в данном случае случае - английский)...
        if (
            configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL &&
            !(this.model.app.isSupportingRTL() && "ar".equals(getString(R.string.current_language)))
        ) {

            // new Handler() binds to the calling thread's looper, which here is the main thread.
            Handler handler = new Handler();
            // Resets the locale to English 100 ms later, after the framework has applied the new
            // RTL configuration. The superclass call below runs first, with the RTL configuration
            // unchanged.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    Configuration configuration = getResources().getConfiguration();
                    configuration.setLocale(new Locale("en"));
                    getResources().updateConfiguration(configuration, null);
                }

            }, 100);
        }

        super.onConfigurationChanged(configuration);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Puts a fixed entry into the bundle before the superclass saves its state, so the saved
        // bundle always holds at least this pair.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");

        super.onSaveInstanceState(outState);
    }

    protected void dismissDialogSafely(ProgressDialog dialog) {

        // Does nothing for a null dialog or one not showing, and ignores any exception dismiss
        // throws.
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
            }
        }
    }


    //
    // Анимации, учитывающие RTL и поддержку RTL
    //
    // ************************************************************************************

    protected boolean myStartActivity(Intent intent) {

        // Returns false instead of throwing when the launch fails, for example with
        // ActivityNotFoundException when nothing handles the intent.
        try {
            startActivity(intent);
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * When the configuration's layout direction differs from the system's (e.g. the system is RTL
     * but the locale was forced to English), the mirrored right-side animation is chosen.
     */
    protected int getTopLeftOpenAnimationId() {

        return
            ((PressApplication)getApplication()).getSystemLayoutDirection() !=
            getResources().getConfiguration().getLayoutDirection() ?
                R.anim.activity_top_right_open :
                R.anim.activity_top_left_open;
    }

    /**
     * Uses the same direction comparison as getTopLeftOpenAnimationId, so the open and close
     * animations always mirror together.
     */
    protected int getTopLeftCloseAnimationId() {

        return
            ((PressApplication)getApplication()).getSystemLayoutDirection() !=
            getResources().getConfiguration().getLayoutDirection() ?
                R.anim.activity_top_right_close :
                R.anim.activity_top_left_close;
    }

    /**
     * Returned as is, whatever the layout direction.
     */
    protected int getTopRightOpenAnimationId() {

        return R.anim.activity_top_right_open;
    }

    protected int getTopRightCloseAnimationId() {

        return R.anim.activity_top_right_close;
    }

}
