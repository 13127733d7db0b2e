/*
 * Tests the push path end to end. A message is handed to FcmListenerService as Firebase would hand
 * it, and the notifications it posts are read back from the shadow NotificationManager. A tap is
 * replayed by starting MainActivity with the notification's saved content intent. The tests then
 * follow which screen MainActivity starts (a post, a channel or a dialog) and check content served
 * by the PressServer. Token delivery is checked against the server's token map, keyed by the
 * device id kept in preferences.
 */
package com.torlano.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;
import com.torlano.library.model.Model;
import com.torlano.library.model.PressPost;
import com.torlano.library.tools.FcmListenerService;
import com.torlano.library.views.ChannelActivity;
import com.torlano.library.views.MainActivity;
import com.torlano.library.views.PostActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

public class PushTest extends PressTestBase {
    /**
     * Message data for post 1 of the national channel; the tests expect its tap to open post 1,
     * whose page contains "Northeast monsoon".
     */
    private static final Map<String, String> POST_1 = Map.of("title", "Rain", "text", "Heavy rain in Chennai",
            "editor", "herald", "channel", "national", "post", "1");

    /** Hands the service a message as Firebase does and returns the notifications it posted. */
    private List<Notification> receive(Map<String, String> data) {
        // Cleared first, so the returned list holds only what this message posted and not
        // notifications from an earlier call in the same test.
        app.getSystemService(NotificationManager.class).cancelAll();
        FcmListenerService service = Robolectric.setupService(FcmListenerService.class);
        service.onMessageReceived(new RemoteMessage.Builder("x").setData(data).build());
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** Starts MainActivity with the notification's tap intent, as Android does on a tap. */
    private MainActivity tap(Notification notification) {
        // getSavedIntent gives the intent the content PendingIntent wraps, and setup runs create,
        // start and resume as a real launch would.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
    }

    /** Waits until the activity has started the given screen and returns its intent. */
    private static Intent started(Activity activity, Class<?> screen) {
        // A list is used because the lambda can't assign a local; started intents for other
        // classes are taken off the queue and dropped while waiting.
        List<Intent> found = new ArrayList<>();
        waitFor(() -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(screen.getName())) found.add(next);
            return !found.isEmpty();
        });
        return found.get(0);
    }

    @Test
    public void messageNotifiesAndItsTapOpensThePost() {
        List<Notification> notes = receive(POST_1);
        assertEquals(1, notes.size());
        assertEquals("presse_push_news", notes.get(0).getChannelId());
        // With no app screen running, the service must not send a push_received broadcast.
        assertTrue("no app running", shadowOf(app).getBroadcastIntents().stream().noneMatch(i -> "push_received".equals(i.getAction())));

        Intent started = started(tap(notes.get(0)), PostActivity.class);
        ArrayList<PressPost> posts = started.getParcelableArrayListExtra("listPosts");
        assertEquals(1, posts.size());
        assertEquals(1, posts.get(0).getId());
        // Built from the same started intent, so PostActivity gets the same listPosts extra; its
        // WebView content arrives later, hence the wait.
        WebView web = Robolectric.buildActivity(PostActivity.class, started).setup().get().findViewById(R.id.webView);
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Northeast monsoon"));
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void pushToTheRunningAppRefreshesFavouritesAndItsTapOpensTheOverlay() {
        // The tablet qualifiers give MainActivity a post overlay (view_post_layout), so the tap
        // opens the post there instead of starting PostActivity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Model model = loadedModel();
        waitFor(() -> model.getPushedPosts() != null);
        // The current list object is kept, so the next wait detects a new list by identity once
        // the Model has replaced it after the message, whatever its contents.
        ArrayList<PressPost> shown = model.getPushedPosts();
        List<Notification> notes = receive(POST_1);
        waitFor(() -> model.getPushedPosts() != shown);

        // newIntent delivers the tap to the running activity instead of building a second one.
        controller.newIntent(shadowOf(notes.get(0).contentIntent).getSavedIntent());
        View overlay = controller.get().findViewById(R.id.view_post_layout);
        waitFor(() -> overlay.getVisibility() == View.VISIBLE && overlay.findViewById(R.id.webView) != null);
        WebView web = overlay.findViewById(R.id.webView);
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Northeast monsoon"));
    }

    @Test
    public void channelOrPlainMessageOpensTheChannelOrADialogAndPushOffDropsChannelMessages() {
        loadedModel();
        // Data with a channel but no title or post id; its tap is expected to start
        // ChannelActivity with the channel name as an extra.
        List<Notification> notes = receive(Map.of("text", "New channel", "editor", "herald", "channel", "national"));
        Intent channel = started(tap(notes.get(0)), ChannelActivity.class);
        assertEquals("national", channel.getStringExtra("channel"));

        // With pushControl false, a message with a channel posts nothing, while a plain one
        // without a channel still posts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pushControl", false).apply();
        assertEquals(0, receive(Map.of("title", "Rain", "text", "Heavy rain", "editor", "herald", "channel", "national")).size());
        notes = receive(Map.of("title", "Hello", "text", "Welcome to the app"));
        assertEquals("a plain message still shows", 1, notes.size());
        // Tapping a plain message shows its text in a dialog rather than starting another screen.
        tap(notes.get(0));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Welcome to the app", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void newTokenReachesTheServer() {
        loadedModel();
        Robolectric.setupService(FcmListenerService.class).onNewToken("tok-1");
        // The device id is read after onNewToken; the wait then polls the server's token map until
        // that device maps to tok-1, because the upload finishes off the main thread.
        String device = PreferenceManager.getDefaultSharedPreferences(app).getString("press_device", null);
        waitFor(() -> "tok-1".equals(server.tokens().get(device)));
    }
}
