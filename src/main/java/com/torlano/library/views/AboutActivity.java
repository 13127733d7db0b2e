/*
 * Fills the about layout with the app's name and version from the shared model. Closing runs
 * through finish, which adds the matching close animation.
 */
package com.torlano.library.views;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torlano.library.R;

/**
 * About screen opened from the side menu: shows the app name and its version.
 */
public final class AboutActivity extends ParentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout has to be set before the findViewById calls below, or they would find no
		// views.
		setContentView(R.layout.activity_about);

		((TextView)findViewById(R.id.about_name)).setText(model.getAppName());
		((TextView)findViewById(R.id.about_version)).setText("Version " + model.getAppVersion());
	}

	/**
	 * Methode déclenché par l'appui sur le bouton close
	 */
	public void onClickClose(View view) {
		// Goes through the overridden finish, so the close button also gets the animation.
		finish();
	}

	@Override
	public void finish() {
		// overridePendingTransition is called after super.finish, which is the order Android needs
		// for a closing transition.
		super.finish();
		// MainActivity opens this screen with the top-left open animation; it closes the same way.
		overridePendingTransition(0, getTopLeftCloseAnimationId());
	}
}
