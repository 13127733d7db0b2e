/*
 * Shows the settings screen and keeps its controls in step with stored preferences and the model.
 * onCreate loads saved push, sound, image and theme choices into the widgets and shows only the
 * cells the device and app support. onResume checks Google Play Services each time the screen
 * appears and switches between the push cells and the two error cells, remembering the result for
 * finish. The click handlers write preferences or change the model's selected languages as the
 * user acts. finish then broadcasts a language change and refreshes the push token before closing
 * with an animation.
 */
package com.torlano.library.views;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.torlano.library.R;

import java.text.NumberFormat;

public class SetupActivity extends ParentActivity {
	
	/** code de requête du dialogue de résolution des Play Services */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/** last code error issue by GCM */
	private int lastResultCode;
	
	/**
	 * Result of the latest checkPlayServices run in onResume; finish reads it to decide whether to
	 * refresh the push token.
	 */
	private boolean playServiceAvailable;

	/** indique si un changement au niveau des languages a été effectuer */
	private boolean languagesModified = false;

	/**
	 * Spinner index of the chosen theme: 0 follows the system, 1 forces light, 2 forces dark,
	 * matching the branches in the spinner listener.
	 */
	private int selectedTheme = 0;
	private boolean finish_without_anim = false;
	/**
	 * Default shared preferences, assigned in onCreate before any click handler or the theme
	 * listener can write through it.
	 */
	private SharedPreferences preferences;

	
	/*
	 * ================================================================================================
	 * Lifecycle
	 * ================================================================================================
	 */
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
		/* s'assure que le modèle est chargé */
		if (!model.isLoaded())
			model.waitUntilLoaded();
		
		// On tablets the layout is inflated into a fixed square of 500 density-independent pixels
		// per side instead of filling the screen.
		if (onTablet) {
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams((int)(getScreenDensity() * 500), (int)(getScreenDensity() * 500));
			setContentView(getLayoutInflater().inflate(R.layout.activity_setup, null), params);
		} else {
			setContentView(R.layout.activity_setup);
		}
		
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		boolean pushActive = preferences.getBoolean("pushControl", true);
		boolean soundActive = preferences.getBoolean("soundControl", true);
		boolean imageActive = preferences.getBoolean("press_with_image", true);
		
		((CheckBox)findViewById(R.id.pushControl)).setChecked(pushActive);
		((CheckBox)findViewById(R.id.soundControl)).setChecked(soundActive);
		((CheckBox)findViewById(R.id.imageControl)).setChecked(imageActive);
		
		// When push is off, the sound and image rows are greyed out and disabled right away, so
		// the screen opens in the same state onClickPush would leave.
		if (!pushActive) {
			deactivateSound();
			deactivateImage();
		}
		
		if (!isRTL) {
			((TextView)findViewById(R.id.push_intro)).setGravity(Gravity.LEFT);
			((TextView)findViewById(R.id.languages_intro)).setGravity(Gravity.LEFT);
			((TextView)findViewById(R.id.pushParamText1)).setGravity(Gravity.LEFT);
			((TextView)findViewById(R.id.pushParamText2)).setGravity(Gravity.LEFT);
			((TextView)findViewById(R.id.soundParamText1)).setGravity(Gravity.LEFT);
			((TextView)findViewById(R.id.soundParamText2)).setGravity(Gravity.LEFT);
			((TextView)findViewById(R.id.imageParamText2)).setGravity(Gravity.LEFT);
		}
		
		// From Android O on, per-app sound is handled in the system notification settings, so the
		// sound checkbox is swapped for the cell that opens those settings.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			findViewById(R.id.soundParamCell).setVisibility(View.GONE);
			findViewById(R.id.setupParamCell).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.soundParamCell).setVisibility(View.VISIBLE);
			findViewById(R.id.setupParamCell).setVisibility(View.GONE);
		}
		
		if  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && model.app.isManagingNotificationImage()) {
			findViewById(R.id.imageParamCell).setVisibility(View.VISIBLE);
			
		} else {
			findViewById(R.id.imageParamCell).setVisibility(View.GONE);
		}
		
		// Both Play Services error cells start hidden; checkPlayServices in onResume decides
		// which, if either, to show.
		findViewById(R.id.gcmParamCell).setVisibility(View.GONE);
		findViewById(R.id.gcmParamCell2).setVisibility(View.GONE);
		
		if (model.app.isManagingLanguages()) {
			String appLanguages = model.app.getLanguages();
			String userLanguages = model.getSelectedLanguages();
			// contains is a plain substring test on the app's language string, so each code just
			// has to appear somewhere in it.
			if (appLanguages.contains("fr")) {
				TextView textName = (TextView)findViewById(R.id.name_fr);
				CheckBox control = (CheckBox)findViewById(R.id.frControl);
				TextView textStatus = (TextView)findViewById(R.id.frText);
				// The checkbox starts checked only if the user's selected-language string also
				// contains the code.
				control.setChecked(userLanguages.contains("fr"));
				textStatus.setText(subtitleForLanguage("fr"));
				if (!isRTL) {
					textName.setGravity(Gravity.LEFT);
					textStatus.setGravity(Gravity.LEFT);
				}
			} else {
				findViewById(R.id.frCell).setVisibility(View.GONE);	
			}
			if (appLanguages.contains("ar")) {
				TextView textName = (TextView)findViewById(R.id.name_ar);
				CheckBox control = (CheckBox)findViewById(R.id.arControl);
				TextView textStatus = (TextView)findViewById(R.id.arText);
				control.setChecked(userLanguages.contains("ar"));
				textStatus.setText(subtitleForLanguage("ar"));
				if (!isRTL) {
					textName.setGravity(Gravity.LEFT);
					textStatus.setGravity(Gravity.LEFT);
				}
			} else {
				findViewById(R.id.arCell).setVisibility(View.GONE);				
			}
			if (appLanguages.contains("en")) {
				TextView textName = (TextView)findViewById(R.id.name_en);
				CheckBox control = (CheckBox)findViewById(R.id.enControl);
				TextView textStatus = (TextView)findViewById(R.id.enText);
				control.setChecked(userLanguages.contains("en"));
				textStatus.setText(subtitleForLanguage("en"));
				if (!isRTL) {
					textName.setGravity(Gravity.LEFT);
					textStatus.setGravity(Gravity.LEFT);
				}
			} else {
				findViewById(R.id.enCell).setVisibility(View.GONE);				
			}
			
		} else {
			findViewById(R.id.languages_intro).setVisibility(View.GONE);
			findViewById(R.id.frCell).setVisibility(View.GONE);
			findViewById(R.id.arCell).setVisibility(View.GONE);
			findViewById(R.id.enCell).setVisibility(View.GONE);
		}

		// The theme picker needs both app support for night mode and Android Q or later; otherwise
		// its intro and cell are hidden.
		if (model.app.isSupportingNightMode() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			
			findViewById(R.id.setup_theme_intro).setVisibility(View.VISIBLE);
			findViewById(R.id.setup_theme_cell).setVisibility(View.VISIBLE);
			
			selectedTheme = preferences.getInt("pref_theme", 0);
			// Stored values above 2 are clamped to 2 so the spinner selection stays within its
			// three entries.
			if (selectedTheme > 2) selectedTheme = 2;
			
			Spinner spinner = (Spinner)findViewById(R.id.setup_theme_spinner);
			ArrayAdapter themes_adapter = ArrayAdapter.createFromResource(this, R.array.setup_themes, android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(themes_adapter);
			spinner.setSelection(selectedTheme);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View v, int newSelectedTheme, long id) {
					// The spinner fires onItemSelected for the initial setSelection too; this
					// check skips that call, so nothing is rewritten until the user picks a
					// different entry.
					if (newSelectedTheme != selectedTheme) {
						if (newSelectedTheme >= 0 && newSelectedTheme <= 2) {
							selectedTheme = newSelectedTheme;
							// The choice is saved before the night mode is applied, so it is
							// already stored when AppCompat recreates activities for the new mode.
							preferences.edit().putInt("pref_theme", selectedTheme).apply();
							if      (selectedTheme == 0) AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
							else if (selectedTheme == 1) AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
							else if (selectedTheme == 2) AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);

						}
					}
					
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		} else {
			findViewById(R.id.setup_theme_intro).setVisibility(View.GONE);
			findViewById(R.id.setup_theme_cell).setVisibility(View.GONE);
		}
	}
	
	private String number2string(int number) {
        // Numbers are formatted with the default locale's NumberFormat only for right-to-left
        // layouts in apps using Arabic digits; otherwise plain decimal digits are used.
        if (isRTL && model.app.isUsingArabicNumbers()) {
            return NumberFormat.getInstance().format(number);
        } else {
        	return ""+number;
        }
	}
	
	/*
	 * ================================================================================================
	 * calcule le sous titre associé à une langue sélecitonnée.
	 * @param appLanguage(String): la langue sélectionné
	 * @return (String): le soustitre correspondant à la langue cible.
	 * ================================================================================================
	 */
	private String subtitleForLanguage(String appLanguage) {
		
		// Builds "channels - editors", each part picked by count: 0, 1 and 2 use their own
		// strings, 3 to 10 use the number plus the _10 string, and any other value uses the number
		// plus the _11 string. For example 5 channels and 12 editors give number2string(5) + " " +
		// setup_channel_10 + " - " + number2string(12) + " " + setup_editor_11.
		int nbChannels = model.getNbChannelWithLanguage(appLanguage);
		int nbEditors  = model.getNbEditorWithLanguage(appLanguage);
		
		String result = "";
		if (nbChannels == 0) result += getString(R.string.setup_channel_0);
		else if (nbChannels == 1) result += getString(R.string.setup_channel_1);
		else if (nbChannels == 2) result += getString(R.string.setup_channel_2);
		else if (nbChannels >= 3 && nbChannels <= 10) result += number2string(nbChannels) + " " + getString(R.string.setup_channel_10);
		else result += number2string(nbChannels) + " " + getString(R.string.setup_channel_11);
		
		result += " - ";
		if (nbEditors == 0) result += getString(R.string.setup_editor_0);
		else if (nbEditors == 1) result += getString(R.string.setup_editor_1);
		else if (nbEditors == 2) result += getString(R.string.setup_editor_2);
		else if (nbEditors >= 3 && nbEditors <= 10) result += number2string(nbEditors) + " " + getString(R.string.setup_editor_10);
		else result += number2string(nbEditors) + " " + getString(R.string.setup_editor_11);
		
		return result;
	}
	
	@Override
	protected void onResume() {
		// The check runs on every resume, so returning from the device settings or the Play
		// Services dialog refreshes the push cells.
		super.onResume();

		/* lorsque l'activité est affichée, il faut s'assurer que l'ANDROID permet les notifications PUSH */
		/* si elles sont non disponibles, il faut les activier a partir des paramètres de l'appareil */
		playServiceAvailable = checkPlayServices();
	}
	
	/**
	 * Vérifie si GCM est disponible
	 * si non il faut le réactiver dans l'appareil
	 */
    private boolean checkPlayServices() {
    	
        View push = findViewById(R.id.pushParamCell);
        View sound = findViewById(R.id.soundParamCell);
        View image = findViewById(R.id.imageParamCell);
        View setup = findViewById(R.id.setupParamCell);
        View gcm1 = findViewById(R.id.gcmParamCell);
        View gcm2 = findViewById(R.id.gcmParamCell2);
    	
        // On SUCCESS the push cells are shown with the same version rules as onCreate and both
        // error cells are hidden. On any other code all push cells are hidden and gcmParamCell is
        // shown if the error is user-resolvable, otherwise gcmParamCell2.
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
        if (resultCode == ConnectionResult.SUCCESS) {
			push.setVisibility(View.VISIBLE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				sound.setVisibility(View.GONE);
				setup.setVisibility(View.VISIBLE);
			} else {
				sound.setVisibility(View.VISIBLE);
				setup.setVisibility(View.GONE);
			}
			if  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && model.app.isManagingNotificationImage()) {
				image.setVisibility(View.VISIBLE);
			} else {
				image.setVisibility(View.GONE);
			}
			gcm1.setVisibility(View.GONE);
			gcm2.setVisibility(View.GONE);
            return true;
        } else {
			push.setVisibility(View.GONE);
			sound.setVisibility(View.GONE);
			image.setVisibility(View.GONE);
			setup.setVisibility(View.GONE);
            if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode) ) {
                // Kept so installPlayServices can build the matching resolution dialog.
                lastResultCode = resultCode;
				gcm1.setVisibility(View.VISIBLE);
				gcm2.setVisibility(View.GONE);
            } else {
				gcm1.setVisibility(View.GONE);
				gcm2.setVisibility(View.VISIBLE);
            }
            return false;
        }
    }
	
    /**
     * Lorsque l'utilisateur appuie sur le bouton, il faut tenter de trouver une solution du problème GCM
     */
	public void installPlayServices(View view) {
		// getErrorDialog can return null, for example when the code has no resolution, so the
		// dialog is only shown when one is returned.
		Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(this, lastResultCode, PLAY_SERVICES_RESOLUTION_REQUEST);
		if (dialog != null) {
			dialog.show();
		}
	}
	
	/**
	 * Lorsque l'utilisateur active les notification push
	 * Il faut aussi gérer le sous catégorie son
	 */
	public void onClickPush(View view) {
		// The new state is saved at once, and the sound and image rows are enabled or greyed to
		// match, without changing their own checked values.
		boolean state = ((CheckBox)view).isChecked();
		preferences.edit().putBoolean("pushControl", state).apply();
		if (state) {
			activateSound();
			activateImage();
		} else {
			deactivateSound();
			deactivateImage();
		}
	}
	
	private void activateSound() {
		
		CheckBox control = (CheckBox)findViewById(R.id.soundControl);
		TextView textName = (TextView)findViewById(R.id.soundParamText1);
		TextView textDetail = (TextView)findViewById(R.id.soundParamText2);
		// Re-enables the sound checkbox and restores normal text colours, undoing deactivateSound.
		control.setEnabled(true);
		textName.setTextColor(Color.BLACK);
		textDetail.setTextColor(0xFF666666);
	}
	
	private void deactivateSound() {
		
		CheckBox control = (CheckBox)findViewById(R.id.soundControl);
		TextView textName = (TextView)findViewById(R.id.soundParamText1);
		TextView textDetail = (TextView)findViewById(R.id.soundParamText2);
		// The checkbox keeps its checked value; only its enabled state and the light grey text
		// mark it as inactive.
		control.setEnabled(false);
		textName.setTextColor(0xFFCCCCCC);
		textDetail.setTextColor(0xFFCCCCCC);
	}
	
	public void onClickSound(View view) {
		boolean state = ((CheckBox)view).isChecked();
		// Saves the new checkbox state straight to the soundControl preference.
		preferences.edit().putBoolean("soundControl", state).apply();
	}

	private void activateImage() {
		
		CheckBox control = (CheckBox)findViewById(R.id.imageControl);
		TextView textName = (TextView)findViewById(R.id.imageParamText1);
		TextView textDetail = (TextView)findViewById(R.id.imageParamText2);
		// Re-enables the image checkbox and restores normal text colours, undoing deactivateImage.
		control.setEnabled(true);
		textName.setTextColor(Color.BLACK);
		textDetail.setTextColor(0xFF666666);
	}
	
	private void deactivateImage() {
		
		CheckBox control = (CheckBox)findViewById(R.id.imageControl);
		TextView textName = (TextView)findViewById(R.id.imageParamText1);
		TextView textDetail = (TextView)findViewById(R.id.imageParamText2);
		// As with sound, only the enabled state and colours change; the stored image preference is
		// left as it is.
		control.setEnabled(false);
		textName.setTextColor(0xFFCCCCCC);
		textDetail.setTextColor(0xFFCCCCCC);
	}
	
	public void onClickImage(View view) {
		boolean state = ((CheckBox)view).isChecked();
		// Saves the checkbox state under the press_with_image key read in onCreate.
		preferences.edit().putBoolean("press_with_image", state).apply();
	}
	
	public void onClickFR(View view) {
		CheckBox control = (CheckBox)view;
		if (control.isChecked()) {
			model.selectLanguage("fr");
			languagesModified = true;
		} else {
			// Deselecting is allowed only while the selected-language string is longer than 2
			// characters. When it holds just "fr" (length 2), the box is re-checked and an alert
			// is shown, so at least one language stays selected.
			if (model.getSelectedLanguages().length() > 2) {
				model.deselectLanguage("fr");
				languagesModified = true;
			} else {
				control.setChecked(true);
				dialogAlert(R.string.desole, R.string.msg_lng_restrict);
			}
		}
	}
	
	public void onClickAR(View view) {
		CheckBox control = (CheckBox)view;
		if (control.isChecked()) {
			model.selectLanguage("ar");
			languagesModified = true;
		} else {
			// Same rule as onClickFR: the last remaining language cannot be unchecked.
			if (model.getSelectedLanguages().length() > 2) {
				model.deselectLanguage("ar");
				languagesModified = true;
			} else {
				control.setChecked(true);
				dialogAlert(R.string.desole, R.string.msg_lng_restrict);
			}
		}
	}
	
	public void onClickEN(View view) {
		CheckBox control = (CheckBox)view;
		if (control.isChecked()) {
			model.selectLanguage("en");
			languagesModified = true;
		} else {
			// Same rule as onClickFR, applied to "en".
			if (model.getSelectedLanguages().length() > 2) {
				model.deselectLanguage("en");
				languagesModified = true;
			} else {
				control.setChecked(true);
				dialogAlert(R.string.desole, R.string.msg_lng_restrict);
			}
		}
	}
	
	/**
	 * Methode déclenché par l'appui sur le bouton close
	 */
	public void onClickClose(View view) {
		// Goes through the overridden finish, so the language broadcast and token refresh also run
		// when closing with this button.
		finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Methode appelle automatiquement quand l'activité se ferme
	 */
	@Override
	public void finish() {
		/* s'il y a eut un changement au niveau des languages il faut le signaler au reste de l'application */
		if (languagesModified) {
			/* envoie une notification dans l'application */
			Intent intent = new Intent();
			// setPackage limits delivery of the broadcast to receivers in this app's own package.
			intent.setAction("languages_updated");
			intent.setPackage(getPackageName());
			sendBroadcast(intent);
		}
		if (playServiceAvailable) {
			// Token refresh is asked for only if Play Services were available at the last resume.
			model.update_token_api();
		}
		super.finish();
		// The exit animation is set after super.finish so it replaces the default closing
		// transition.
		if (finish_without_anim) {
			overridePendingTransition(0, R.anim.activity_no_mouve);
		} else {
			overridePendingTransition(0, R.anim.activity_top_left_close);
		}
	}

	public void clickSetupButton(View v) {
		goToPushSettingPage(this);
	}

	private void goToPushSettingPage(Context ctx) {

		// Each Android version gets its own way to open the app's notification settings. O and
		// later use the official package extra, Lollipop to N pass the package and uid as plain
		// extras, and older versions fall back to the app details page.
		Intent intent = new Intent();

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			intent.putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());

		} else if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			intent.putExtra("app_package", ctx.getPackageName());
			intent.putExtra("app_uid", ctx.getApplicationInfo().uid);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		} else {
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setData(Uri.parse("package:" + ctx.getPackageName()));
		}
		// myStartActivity comes from ParentActivity; its behaviour beyond starting the intent is
		// not shown here.
		myStartActivity(intent);
	}
	public void clickFeedbackButton(View v) {
		Intent intent = new Intent(this, FeedbackActivity.class);
		startActivity(intent);
		// The fade-in animation is applied to the feedback screen opening, with no exit animation
		// for this one.
		overridePendingTransition(R.anim.activity_fade_in, 0);
	}
	
}
