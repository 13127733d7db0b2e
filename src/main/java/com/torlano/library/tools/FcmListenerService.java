/*
 * Turns Firebase Cloud Messaging data messages that carry non-empty text into system notifications
 * that open MainActivity with the message fields as extras. When the app is in the foreground and
 * pushes are enabled, it also broadcasts those fields inside the app under the "push_received"
 * action. Messages with both a channel and an editor are dropped when the user's pushControl
 * setting is off. On Android O and later, onCreate removes the old channel and creates or renames
 * the news channel, which owns the sound. Before O, the sound is set on each notification, and the
 * ids of the last maxPush notifications are kept in shared preferences so that each new one
 * cancels the oldest. New tokens are passed to Model; preferences is set in onCreate and read by
 * every later call.
 */
package com.torlano.library.tools;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.torlano.library.R;
import com.torlano.library.model.G;
import com.torlano.library.model.Model;
import com.torlano.library.views.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Random;

public class FcmListenerService extends FirebaseMessagingService {
    /**
     * Keys shared by the incoming data map, the in-app broadcast extras and the MainActivity
     * intent extras, so each field keeps one name from end to end.
     */
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_TEXT = "text";
    private static final String EXTRA_CHANNEL = "channel";
    private static final String EXTRA_EDITOR = "editor";
    private static final String EXTRA_COUNTRY = "country";
    private static final String EXTRA_POST = "post";
    private static final String EXTRA_IMAGE = "image";
    private static final String EXTRA_SOUND = "sound";

    /**
     * Set in onCreate; onMessageReceived reads it without a null check.
     */
    private SharedPreferences preferences = null;

    /**
     * Id of an earlier channel, deleted in onCreate whenever it still exists.
     */
    private static final String oldChannelId = "presse_push";
    /**
     * Channel that every notification posts to on O and later; the O builder in onMessageReceived
     * repeats this literal, so both must change together.
     */
    private static final String channelId = "presse_push_news";

    /**
     * Static, so the two-second sound throttle spans every instance of this service in the same
     * process.
     */
    private static long lastSoundTime = 0;
    /**
     * Number of notification ids remembered before O, stored under the preference keys "push0" to
     * "push9".
     */
    private int maxPush = 10;
    /**
     * Oldest id first; position i mirrors preference key "push" + i. It is built only before O.
     */
    private ArrayList < Integer > listPush;

    public FcmListenerService() { }
    public void onCreate() {
        super.onCreate();
        preferences = PreferenceManager.getDefaultSharedPreferences ( getApplicationContext() );
        // On O and later, sound, vibration and lock-screen visibility belong to the channel and
        // are set only when it is created, so an existing channel just gets its name refreshed.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            NotificationManager notificationManager = ( NotificationManager ) getSystemService ( Context.NOTIFICATION_SERVICE );
            if ( notificationManager == null ) return;
            if ( notificationManager.getNotificationChannel ( oldChannelId ) != null ) {
                try { notificationManager.deleteNotificationChannel ( oldChannelId ); }
                catch ( Exception e ) { }
            }
            NotificationChannel mChannel = notificationManager.getNotificationChannel ( channelId );
            if ( mChannel == null ) {
                mChannel = new NotificationChannel ( channelId, getString ( R.string.channel_name_news ), NotificationManager.IMPORTANCE_DEFAULT );
                mChannel.enableVibration ( false );
                mChannel.setLockscreenVisibility ( Notification.VISIBILITY_PUBLIC );
                // getSoundFromName maps "news" to the raw resource claves in this package; it is
                // the sound for every notification on this channel.
                mChannel.setSound ( getSoundFromName ( FcmListenerService.this, "news" ), new AudioAttributes.Builder().setContentType ( AudioAttributes.CONTENT_TYPE_SONIFICATION).setLegacyStreamType ( AudioManager.STREAM_NOTIFICATION ).setUsage ( AudioAttributes.USAGE_NOTIFICATION ).build() );
                mChannel.setShowBadge ( true );
                notificationManager.createNotificationChannel ( mChannel );
            }
            else {
                String name = getString ( R.string.channel_name_news );
                // Renames only when the localized name differs, for example after a language
                // change; calling createNotificationChannel with an existing id updates its name
                // and description.
                if ( name != null && ! name.contentEquals ( mChannel.getName() ) ) {
                    mChannel.setName ( name );
                    mChannel.setDescription ( "" );
                    notificationManager.createNotificationChannel ( mChannel );
                }
            }
        }
        // Loads the remembered ids up front so that addNewPushId can shift them; on O and later,
        // listPush stays null.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.O ) initListPush();
    }

    @Override
    public void onNewToken( String token ) {
        super.onNewToken ( token );
        // Null or empty tokens are ignored, and nothing is sent when Model.getInstance returns
        // null.
        if ( token != null && ! token.equals ( "" ) ) {
            Model model = Model.getInstance();
            if ( model != null ) model.update_token_api ( token );
        }
    }

    /**
     * Missing keys read as 0, so on a fresh install the list holds maxPush zeros.
     */
    private void initListPush() {
        listPush = new ArrayList < Integer >();
        for ( int i = 0; i < maxPush; i++ ) {
            int id = preferences.getInt ( "push" + i, 0 );
            listPush.add ( id );
        }
    }

    // Keeps the ids of the last maxPush notifications, cancelling the oldest one
    private void addNewPushId ( int id, NotificationManager mNotificationManager ) {
        // Covers a list that was never loaded, so the shifting below always has maxPush entries.
        if ( listPush == null ) initListPush();
        // Cancels the oldest remembered notification before dropping it, so at most maxPush of
        // them stay on screen; for example, the eleventh post cancels the first.
        if ( mNotificationManager != null ) mNotificationManager.cancel ( listPush.get ( 0 ) );
        if ( preferences != null ) {
            SharedPreferences.Editor editor = preferences.edit();
            // Shifts the stored ids down one key (push1 to push0, …, push9 to push8), then writes
            // the new id to push9, matching the list after remove(0) and add(id).
            for ( int i = 0; i < maxPush - 1; i++ ) editor.putInt ( "push" + i, listPush.get ( i + 1 ) );
            editor.putInt ( "push" + ( maxPush - 1 ), id );
            editor.apply();
            // The in-memory list changes only when preferences exist, so the list and the stored
            // keys stay in step.
            listPush.remove ( 0 );
            listPush.add ( id );
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived ( message );
        // Every field comes from the data payload; a missing key gives null.
        Map<String, String> data = message.getData();
        String title = data.get ( EXTRA_TITLE );
        String text = data.get ( EXTRA_TEXT );
        String soundName = data.get ( EXTRA_SOUND );
        String channel = data.get ( EXTRA_CHANNEL );
        String editor = data.get ( EXTRA_EDITOR );
        String country = data.get ( EXTRA_COUNTRY );
        String post = data.get ( EXTRA_POST );
        String imageUrl = data.get ( EXTRA_IMAGE );

        // User settings, each defaulting to true when unset.
        boolean pushControl = preferences.getBoolean ( "pushControl", true );
        boolean soundControl = preferences.getBoolean ( "soundControl", true );
        boolean pressImageControl = preferences.getBoolean ( "press_with_image",true );

        // Messages without text are dropped completely: no broadcast and no notification.
        if ( text != null && text.length() > 0 ) {
            Model model = Model.getInstance();
            // setPackage keeps the broadcast inside this app; it is sent in addition to the
            // notification below, not instead of it.
            if ( model != null && model.isAppInForeground() && pushControl ) {
                Intent intent = new Intent();
                intent.setAction ( "push_received" );
                intent.setPackage ( getPackageName() );
                intent.putExtra ( EXTRA_TITLE, title );
                intent.putExtra ( EXTRA_TEXT, text );
                if ( channel != null ) intent.putExtra ( EXTRA_CHANNEL, channel );
                if ( editor != null ) intent.putExtra ( EXTRA_EDITOR, editor );
                if ( country != null ) intent.putExtra ( EXTRA_COUNTRY, country );
                if ( post != null ) intent.putExtra ( EXTRA_POST, post );
                sendBroadcast ( intent );
            }
            // Only messages with both a non-empty channel and a non-empty editor obey pushControl;
            // for example, channel "x" with editor "" is still shown when pushControl is off.
            boolean hasChannelAndEditor = ( channel != null && ! channel.equals ( "" ) && editor != null && ! editor.equals ( "" ) );
            if ( ! hasChannelAndEditor || pushControl ) {
                if ( ( title == null ) || ( title.length() == 0 ) ) title = getApplicationContext().getString ( R.string.app_name );
                Uri notifySound = null;
                // The sound is chosen per message only before O; on O and later notifySound stays
                // null and the channel's sound plays.
                if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.O ) {
                    if ( hasChannelAndEditor ) {
                        if ( soundControl && soundName != null && ! soundName.equals ( "" ) ) {
                            Date date = new Date();
                            long time = date.getTime();
                            // Throttles sounds for channel-and-editor messages: a message within
                            // 2000 ms of the last sounded one is silent (for example, at 1000 and
                            // 2500 ms the second is silent). Math.abs also covers a clock set
                            // backwards.
                            if ( Math.abs ( time - lastSoundTime ) > 2000 ) {
                                lastSoundTime = time;
                                notifySound = getSoundFromName ( FcmListenerService.this, soundName );
                            }
                        }
                    }
                    else {
                        // Messages without a channel and editor play their named sound regardless
                        // of soundControl, and without throttling.
                        if ( soundName != null && ! soundName.equals ( "" ) ) notifySound = getSoundFromName ( FcmListenerService.this, soundName );
                    }
                }
                Intent intent = new Intent ( FcmListenerService.this, MainActivity.class );
                intent.putExtra ( EXTRA_TITLE, title );
                intent.putExtra ( EXTRA_TEXT, text );
                if ( channel != null ) intent.putExtra ( EXTRA_CHANNEL, channel );
                if ( editor != null ) intent.putExtra ( EXTRA_EDITOR, editor );
                if ( country != null ) intent.putExtra ( EXTRA_COUNTRY, country );
                if ( post != null ) intent.putExtra ( EXTRA_POST, post );
                // CLEAR_TOP with SINGLE_TOP lets a MainActivity already at the top receive the
                // intent through onNewIntent instead of being recreated.
                intent.setFlags ( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
                // The small icon is looked up by the drawable name "notification" in this package.
                int iconId = getApplicationContext().getResources().getIdentifier ( "notification", "drawable", getApplicationContext().getPackageName() );
                NotificationCompat.Builder builder;
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                    builder = new NotificationCompat.Builder ( FcmListenerService.this, "presse_push_news" )
                        .setSmallIcon ( iconId )
                                                          .setWhen ( System.currentTimeMillis() )
                                                          .setContentTitle ( title )
                                                          .setContentText ( text );
                    String packageName = getApplicationContext().getPackageName();
                    // The accent colour is applied only for these two app ids or package names,
                    // and only on O and later.
                    if ( ( model != null && ( model.app.getAppId() == G.SAHAFA || model.app.getAppId() == G.MY_PRESS ) ) || "com.torlano.sahafa".equals ( packageName ) || "com.torlano.mypress".equals ( packageName ) ) builder.setColor ( ContextCompat.getColor ( this, R.color.nav_bar_color ) );
                }
                else builder = new NotificationCompat.Builder ( FcmListenerService.this )
                                      .setSmallIcon ( iconId )
                                      .setWhen ( System.currentTimeMillis() )
                                      .setContentTitle ( title )
                                      .setContentText ( text );
                // Any failure while downloading or decoding leaves the notification without a
                // picture or large icon instead of stopping it from being posted.
                try {
                    Bitmap bitmapImg = null;
                    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                        String packageName = getApplicationContext().getPackageName();
                        // A big picture needs O or later, an app that manages notification images
                        // (or one of the two packages), a non-empty image URL and the
                        // press_with_image setting on. The download blocks this call until it ends
                        // or times out.
                        if ( ( ( model != null && model.app.isManagingNotificationImage() ) || "com.torlano.sahafa".equals ( packageName ) || "com.torlano.mypress".equals ( packageName ) ) && imageUrl != null && imageUrl.length() > 0 &&  pressImageControl) {
                            bitmapImg = downloadBitmap ( imageUrl );
                            // bigLargeIcon(null) hides the large icon while the notification is
                            // expanded, so only the picture shows.
                            if ( bitmapImg != null ) builder.setStyle ( ( new NotificationCompat.BigPictureStyle() ).bigPicture ( bitmapImg ).bigLargeIcon ( null ) );
                        }
                    }
                    // Without a downloaded picture, the drawable named "icon" becomes the large
                    // icon.
                    if ( bitmapImg == null ) {
                        int imgLargeIconResId =  getApplicationContext().getResources().getIdentifier ( "icon", "drawable",  getApplicationContext().getPackageName() );
                        bitmapImg = BitmapFactory.decodeResource ( getResources(), imgLargeIconResId );
                    }
                    if ( bitmapImg != null ) builder.setLargeIcon ( bitmapImg );
                }
                catch ( Throwable ignored ) {}
                // The random number is both the notification id and the PendingIntent request
                // code; distinct request codes keep each notification's PendingIntent and extras
                // from replacing another's.
                Random r = new Random();
                int tirage = r.nextInt ( Integer.MAX_VALUE );
                PendingIntent pendingIntent = PendingIntent.getActivity ( FcmListenerService.this, tirage, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0 );
                builder.setContentIntent ( pendingIntent );
                // Before O, a null notifySound leaves the notification without a sound of its own.
                if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.O ) builder.setSound ( notifySound, AudioManager.STREAM_NOTIFICATION );
                builder.setAutoCancel ( true );
                NotificationManager mNotificationManager = ( NotificationManager ) getSystemService ( Context.NOTIFICATION_SERVICE );
                if ( mNotificationManager != null ) {
                    mNotificationManager.notify ( tirage, builder.build() );
                    // The id is recorded only after posting, so the cancel inside addNewPushId
                    // never hits the notification just shown.
                    if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.O ) addNewPushId ( tirage, mNotificationManager );
                }
            }
        }
    }

    /**
     * Maps only "news" to the raw resource claves and "default" to the system notification sound;
     * any other name gives null.
     */
    private Uri getSoundFromName ( Context context, String soundName ) {
        Uri notifySound = null;
        if ( soundName != null && soundName.length() > 0 ) {
            if ( "news".equals ( soundName ) ) notifySound = Uri.parse ( "android.resource://" + context.getPackageName() + "/raw/claves" );
            else if ( "default".equals ( soundName ) ) notifySound = RingtoneManager.getDefaultUri ( RingtoneManager.TYPE_NOTIFICATION );
        }
        return notifySound;
    }

    /**
     * Returns the decoded image, or null if anything fails. The encoding keeps the listed URL
     * characters and percent-escapes the rest; for example, a space becomes %20.
     */
    private Bitmap downloadBitmap ( String url ) {
        try {
            Bitmap bitmap;
            InputStream inputStream = null;
            url = Uri.encode ( url, ":/%?=&#+@;-_" );
            int redirectCount = 0;
            while ( true ) {
                URL currentUrl = new URL ( url );
                HttpURLConnection httpConnection = (HttpURLConnection) currentUrl.openConnection();
                httpConnection.setConnectTimeout ( G.CONNECT_TIMEOUT );
                httpConnection.setReadTimeout ( G.READ_TIMEOUT );
                // HttpURLConnection follows redirects only within the same protocol, so a 301 or
                // 302 to another protocol returns here and is followed by the loop.
                httpConnection.setInstanceFollowRedirects ( true );
                httpConnection.setRequestProperty ( "Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8" );
                httpConnection.setRequestProperty ( "Accept-Charset", "ISO-8859-1,UTF-8;q=0.7,*;q=0.7" );
                httpConnection.setRequestProperty ( "User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:19.0) Gecko/20100101 Firefox/19.0" );
                int response = httpConnection.getResponseCode();
                if ( response == HttpURLConnection.HTTP_MOVED_PERM || response == HttpURLConnection.HTTP_MOVED_TEMP ) {
                    String location = httpConnection.getHeaderField ( "Location" );
                    // Resolves the Location header against the current URL, so relative redirects
                    // work.
                    URL next = new URL ( currentUrl, location );
                    url = next.toExternalForm();
                    // after too many redirects, the last response is read as is
                    if ( ++redirectCount <= 10 ) { httpConnection.disconnect(); continue; }
                }
                try {
                    inputStream = httpConnection.getInputStream();
                    // decodeStream returns null when the body is not a decodable image.
                    bitmap = BitmapFactory.decodeStream ( inputStream, null, null );
                } finally { httpConnection.disconnect(); }
                try { inputStream.close();
                }
                catch ( IOException ignored ) { }
                return bitmap;
            }
        }
        catch ( Throwable ignored ) { }
        return null;
    }
}
