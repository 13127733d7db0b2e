/*
 * Fragment counterpart of ParentActivity: it reads the same Model, tablet flag and RTL rule in
 * onCreate, and tracks isStarted across onStart/onStop. Screen-metric helpers read the host
 * activity's display metrics and keep the last ones seen for use after detaching. Keyboard and
 * alert helpers pass the call to the host, which must be a ParentActivity for the cast in
 * getParentActivity to succeed.
 */
package com.torlano.library.views;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.torlano.library.R;
import com.torlano.library.model.Model;

public class ParentFragment extends Fragment {

	// ************************************************************************************
	// PROPERTIES
	// ************************************************************************************

	protected Model model;
	/**
	 * Read from the sw600dp boolean resource in onCreate.
	 */
	protected boolean onTablet;
	protected boolean isStarted;
    protected boolean isRTL = false;

	// ************************************************************************************
	// FRAGMENT LIFE CYCLE
	// ************************************************************************************

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Takes the Model from the host activity, which is attached by the time onCreate runs.
		this.model = Model.getInstance(getActivity());
		this.onTablet = getResources().getBoolean(R.bool.sw600dp);
		// Same rule as ParentActivity: true only for Arabic in an app that supports RTL.
		this.isRTL = model.app.isSupportingRTL() && "ar".equals(getString(R.string.current_language));
	}

	// ************************************************************************************
	// METHODS
	// ************************************************************************************

    private DisplayMetrics lastDisplayMetrics = null;

    /**
     * Возвращает метрики текущего экрана.
     *
     * @return Метрики экрана.
     */
    public DisplayMetrics getDisplayMetrics() {

        // getActivity() is null while the fragment is detached. Then the metrics from the last
        // call with an activity are returned, or null if there was never one; the helpers below
        // read fields from the result without a null check.
        FragmentActivity activity = getActivity();

        if (activity != null) {

            lastDisplayMetrics = activity.getResources().getDisplayMetrics();
        }

        return lastDisplayMetrics;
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

    public int getScreenWidthInPoints() {

        DisplayMetrics metrics = this.getDisplayMetrics();
        // Pixels divided by density, truncated. 1080 pixels at density 2.75 gives 392.7, which
        // becomes 392 points.
        return (int) (metrics.widthPixels / metrics.density);
    }

    public int getScreenHeightInPoints() {

        DisplayMetrics metrics = this.getDisplayMetrics();
        return (int) (metrics.heightPixels / metrics.density);
    }

    public int getSmallestWidthInPoints() {

        DisplayMetrics metrics = this.getDisplayMetrics();
        // The smaller side is used, so the value does not change with orientation.
        int smallestWidth = Math.min(metrics.widthPixels, metrics.heightPixels);

        return (int) (smallestWidth / metrics.density);
    }

	public void showKeyboard() {

		ParentActivity parentActivity = getParentActivity();

		// Does nothing when the fragment has no host activity.
		if (parentActivity != null) {

			parentActivity.showKeyboard();
		}
	}

	public void hideKeyboard() {

		ParentActivity parentActivity = getParentActivity();

		if (parentActivity != null) {

			parentActivity.hideKeyboard();
		}
	}

	public ParentActivity getParentActivity() {

		// Casts the host to ParentActivity; a host of another type throws ClassCastException, and
		// a detached fragment gets null.
		return (ParentActivity) getActivity();
	}

    // ************************************************************************************
    // COMPATIBILITY
    // ************************************************************************************

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onStart() {

        super.onStart();

        this.isStarted = true;
    }

    @Override
    public void onStop() {

        super.onStop();

        this.isStarted = false;
    }

    public void dialogAlert(String title, String message) {

        // isAdded() keeps a detached fragment from reaching its host; ParentActivity's own checks
        // for finishing or destroyed still apply after that.
        if (isAdded()) {
            ParentActivity parentActivity = (ParentActivity) getActivity();

            if (parentActivity != null) {
                parentActivity.dialogAlert(title, message);
            }
        }
    }

    public void dialogAlert(int titleResource, int messageResource) {

        if (isAdded()) {
            // The isAdded() check comes before getString, which needs an attached context to
            // resolve the resources.
            dialogAlert(getString(titleResource), getString(messageResource));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Adds the same fixed entry as ParentActivity before the superclass saves the fragment's
        // state.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");

        super.onSaveInstanceState(outState);
    }

    protected void dismissDialogSafely(ProgressDialog dialog) {

        // Ignores a null dialog, one that is not showing, and any exception dismiss throws.
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
            }
        }
    }
}
