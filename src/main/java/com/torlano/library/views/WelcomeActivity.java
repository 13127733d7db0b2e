/*
 * Shows a welcome screen whose title, text and button label come from string resource ids passed
 * as intent int extras. Closing always reports RESULT_OK to the caller before playing a scale-back
 * animation.
 */
package com.torlano.library.views;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torlano.library.R;

public final class WelcomeActivity extends ParentActivity {

	/**
	 * The extras carry string resource ids, not text, since onCreate reads them with getIntExtra
	 * and passes them to setText.
	 */
	public static final String EXTRA_TITLE  = "title";
	public static final String EXTRA_TEXT   = "text";
	public static final String EXTRA_BUTTON = "button";
	
	/*
	 * ================================================================================================
	 * Lifecycle
	 * ================================================================================================
	 */
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		
		// Tablets get the same fixed 500 by 500 density-independent pixel window as the settings
		// screen.
		if (onTablet) {
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams((int)(getScreenDensity() * 500), (int)(getScreenDensity() * 500));
			setContentView(getLayoutInflater().inflate(R.layout.activity_welcome, null), params);
		} else {
			setContentView(R.layout.activity_welcome);
		}
		
		((TextView)findViewById(R.id.welcome_title)).setText(getIntent().getIntExtra(EXTRA_TITLE, 0));
		((TextView)findViewById(R.id.welcome_text)).setText(getIntent().getIntExtra(EXTRA_TEXT, 0));
		((TextView)findViewById(R.id.welcome_button)).setText(getIntent().getIntExtra(EXTRA_BUTTON, 0));
		
	}
	
	/**
	 * Methode déclenché par l'appui sur le bouton close
	 */
	public void closeActivity(View view) {
		finish();
	}	
    
	@Override
	public void finish() {
		
		// The result is set before super.finish so the caller receives RESULT_OK on every close
		// that goes through finish.
		setResult(RESULT_OK);
		super.finish();
		overridePendingTransition(R.anim.activity_scale_back_in, R.anim.activity_scale_back_out);
	}
	
}
