/*
 * Runs the app once and asserts nothing, leaving screenshots and printed texts to look at. The
 * tablet qualifiers must be set before any activity is built. Native graphics mode makes draw
 * produce real pixels. Only the main screen and the first activity it starts are captured.
 */
package com.torlano.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torlano.library.model.Model;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: the press service replacement, then the app as Android starts it (the
 * Application of the manifest, then the activity of the launcher intent). Waits until the model
 * has loaded, saves a screenshot of each screen on top under target/ and prints its texts.
 * Phone by default; -Dtablet=true starts it on a tablet.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends PressTestBase {

    @Test
    public void start() throws Exception {
        boolean tablet = Boolean.getBoolean("tablet");
        if (tablet) RuntimeEnvironment.setQualifiers("sw800dp-w1280dp-h800dp-land");
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity main = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        // The model singleton may not exist yet when the activity comes back, so it is checked for
        // null before isLoaded.
        waitFor(() -> Model.getInstance() != null && Model.getInstance().isLoaded());
        waitFor(() -> true);
        // A real half-second sleep between the waits gives work on other threads time to finish
        // before the capture.
        Thread.sleep(500);
        waitFor(() -> true);
        show(main, tablet ? "tablet-main" : "phone-main");
        // Only the first queued intent is built; null means main started nothing.
        Intent next = shadowOf(main).getNextStartedActivity();
        if (next != null) {
            Activity started = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            waitFor(() -> true);
            show(started, (tablet ? "tablet-" : "phone-") + started.getClass().getSimpleName());
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects zero sizes, so a view that has not been measured still gets
        // a 1 by 1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and target/ must already exist there.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + activity.getClass().getSimpleName() + " (target/" + name + ".png)");
        printTexts(root);
    }

    private static void printTexts(View view) {
        // A view that is invisible or gone is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
