/*
 * Shows a prompt that sends the user to another app named in the config: it opens the app if
 * installed, and otherwise its store page. The message and icon come from the config. In forced
 * mode the background colour changes, cancel is hidden, and back goes to the home screen instead
 * of closing.
 */
package com.torlano.library.views;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlano.library.R;
import com.torlano.library.tools.ImageLoader;

public class RedirectActivity extends ParentActivity
{
    private ImageLoader imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_redirect);

        // On tablets the central panel gets a fixed width of 320dp.
        if(onTablet)
            findViewById(R.id.redirectCenter).getLayoutParams().width = (int) (320.0 * getScreenDensity());

        TextView textView = (TextView) findViewById(R.id.redirectText);
        String currentLang = getString(R.string.current_language);
        // The Arabic or French text is used only when the app language matches and that text is
        // non-empty. Everything else falls back to the English text.
        if("ar".equals(currentLang) && model.getConfig().redirect_text_ar != null && model.getConfig().redirect_text_ar.length() > 0)
            textView.setText(model.getConfig().redirect_text_ar);
        else if("fr".equals(currentLang) && model.getConfig().redirect_text_fr != null && model.getConfig().redirect_text_fr.length() > 0)
            textView.setText(model.getConfig().redirect_text_fr);
        else
            textView.setText(model.getConfig().redirect_text_en);

        final ImageView imageView = (ImageView) findViewById(R.id.redirectImage);
        if(imageLoader == null)
            imageLoader = new ImageLoader(this);
        // If the icon fails to load and the bitmap is null, the launcher icon is shown instead.
        imageLoader.DisplayImage(model.getConfig().redirect_icon, imageView, false, new ImageLoader.Completion()
        {
            @Override
            public void onComplete(Bitmap loadedBitmap)
            {
                if(loadedBitmap == null)
                    imageView.setImageResource(R.mipmap.ic_launcher);
            }
        });

        // The forced flag picks one of two fixed opaque background colours.
        findViewById(R.id.redirectBackground).setBackgroundColor(model.getConfig().redirect_force ? 0xFFFF0000 : 0xFFFF8000);

        final TextView mainButton = (TextView) findViewById(R.id.redirectButton);

        // The launch intent is null when the target package is not installed, so the button reads
        // Install instead of Open.
        final Intent launchIntent = getPackageManager().getLaunchIntentForPackage(model.getConfig().redirect_play);
        mainButton.setText(launchIntent == null ? R.string.install : R.string.open);

        mainButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(launchIntent != null)
                    myStartActivity(launchIntent);
                else
                {
                    Intent appStore = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+model.getConfig().redirect_play));
                    // myStartActivity reports whether the start worked. If the store-app scheme
                    // has no handler, the web store page is tried instead.
                    if(!myStartActivity(appStore))
                    {
                        appStore = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+model.getConfig().redirect_play));
                        myStartActivity(appStore);
                    }
                }
            }
        });

        TextView cancelButton = (TextView) findViewById(R.id.redirectCancel);
        // Forced mode hides cancel so the user cannot dismiss the prompt from the screen.
        cancelButton.setVisibility(model.getConfig().redirect_force ? View.GONE : View.VISIBLE);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        // In forced mode, back opens the home screen and leaves this activity in place.
        if(model.getConfig().redirect_force)
        {
            // If it's force update, Back key minimizes app
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(homeIntent);
        }
        else
            super.onBackPressed();
    }

    @Override
    public void finish()
    {
        super.finish();
        // No enter animation, and the screen slides down on exit.
        overridePendingTransition(0, R.anim.activity_out_down);
    }
}
