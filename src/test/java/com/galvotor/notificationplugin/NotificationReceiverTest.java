/*
 * Robolectric tests for NotificationReceiver. Each test sends the same broadcast the game sends,
 * with the id, title and image name it wants. It then runs the main looper so the receiver handles
 * the broadcast, and reads back what the shadow NotificationManager holds under that id. The
 * context, manager and gameActivity fields are shared by the setup, the helper and the tests.
 */
package com.galvotor.notificationplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {

    /**
     * A fresh test instance is created per test method, so each test starts with its own field
     * values.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager manager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * The class name is used as given, under the test app's own package.
     */
    private final ComponentName gameActivity = new ComponentName(context.getPackageName(), "GameActivity");

    /** The game's own launch activity, which a tap on the notification opens. */
    @Before
    public void installGame() throws Exception {
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        // Registering the activity alone does not make it the package's launch target; the
        // MAIN/LAUNCHER filter added below does that, and the content-intent check in the first
        // test depends on it.
        packageManager.addActivityIfNotPresent(gameActivity);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(gameActivity, launcher);
    }

    /** Sends the broadcast as the game does and returns what was posted under the id. */
    private Notification post(int id, String title, String imageName) {
        // Only the id, title and image name vary between tests; the fixed extras are what the
        // first test's ticker and text checks expect.
        context.sendBroadcast(new Intent(context, NotificationReceiver.class)
                .putExtra("NOTIFICATION_ID", id)
                .putExtra("TICKER", "Lives refilled")
                .putExtra("CONTENT_TITLE", title)
                .putExtra("CONTENT_TEXT", "Come back and play")
                .putExtra("SOUND_PATH", "")
                .putExtra("BUNDLE", context.getPackageName())
                .putExtra("IMAGE_NAME", imageName));
        // sendBroadcast only queues delivery; idling the main looper runs the receiver now,
        // otherwise nothing would be posted yet.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when nothing was posted under the id, so a failing receiver surfaces as a
        // NullPointerException in the test.
        return shadowOf(manager).getNotification(id);
    }

    private Bitmap drawable(int id) {
        // Decodes the resource the same way each time, giving a reference bitmap to compare
        // against.
        return BitmapFactory.decodeResource(context.getResources(), id);
    }

    private static int centre(Bitmap bitmap) {
        // Samples one pixel at the middle, e.g. (48, 48) for a 96×96 bitmap, so images of
        // different sizes can still be compared.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void postsNotificationFromBroadcast() {
        Notification notification = post(7, "Full lives", "");

        assertEquals("skyscraper", notification.getChannelId());
        assertEquals("Reminders", manager.getNotificationChannel("skyscraper").getName());
        assertEquals("Lives refilled", notification.tickerText.toString());
        assertEquals("Full lives", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back and play", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.notification_icon, notification.getSmallIcon().getResId());
        // Android scales the large icon down; its colour tells the app icon from the others.
        Bitmap largeIcon = ((BitmapDrawable) notification.getLargeIcon().loadDrawable(context)).getBitmap();
        // Comparing the centre colour rather than calling sameAs tolerates the resizing.
        assertEquals(centre(drawable(R.drawable.app_icon)), centre(largeIcon));
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(gameActivity, shadowOf(notification.contentIntent).getSavedIntent().getComponent());
        // Android 12 and later refuse a PendingIntent that names no mutability flag.
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
    }

    @Test
    public void imageNameGivesBigPictureWithTextAsSummary() {
        Notification notification = post(8, "New level", "notification_icon");

        assertEquals(Notification.BigPictureStyle.class.getName(),
                notification.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("Come back and play", notification.extras.getString(Notification.EXTRA_SUMMARY_TEXT));
        Bitmap picture = notification.extras.getParcelable(Notification.EXTRA_PICTURE);
        // The picture is compared with sameAs, so it must match the decoded resource exactly.
        assertTrue(picture.sameAs(drawable(R.drawable.notification_icon)));
    }

    @Test
    public void secondPostWithSameIdReplacesFirst() {
        post(9, "First", "");
        Notification notification = post(9, "Second", "");

        // Only one notification remains, because a post that reuses an id replaces the earlier
        // one.
        assertEquals(1, shadowOf(manager).size());
        assertEquals("Second", notification.extras.getString(Notification.EXTRA_TITLE));
    }
}
