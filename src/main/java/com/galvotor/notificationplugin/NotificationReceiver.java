/*
 * Turns a broadcast's extras into a posted notification: the title, text, ticker, image name and
 * sound flag come from the intent, and tapping the notification launches the package named in the
 * BUNDLE extra. It chooses between a big-picture layout built from drawables and a plain one
 * showing the app icon, then picks sound or silence. On Android O and later it registers the
 * channel before posting under the intent's id.
 */
package com.galvotor.notificationplugin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class NotificationReceiver extends BroadcastReceiver {

    private final static String CHANNEL_ID = "skyscraper";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Without this extra the id is 0. Notifications posted under the same id replace each
        // other.
        int id = intent.getIntExtra("NOTIFICATION_ID", 0);
        String ticker = intent.getStringExtra("TICKER");
        String title = intent.getStringExtra("CONTENT_TITLE");
        String text = intent.getStringExtra("CONTENT_TEXT");
        String soundPath = intent.getStringExtra("SOUND_PATH");
        String packageName = intent.getStringExtra("BUNDLE");
        String imageName = intent.getStringExtra("IMAGE_NAME");

        // The notification's id as request code with FLAG_CANCEL_CURRENT cancels only the intent of
        // an earlier notification with the same id, and creates a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                id,
                context.getPackageManager().getLaunchIntentForPackage(packageName),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        PackageManager pm = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            // Only the app icon in the plain layout uses this lookup. If it fails, the receiver
            // returns before anything is posted.
            applicationInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }


        // The small icon is the drawable named notification_icon. getIdentifier returns 0 when no
        // such resource exists.
        int littleIconResourceId = context.getResources().getIdentifier("notification_icon","drawable", context.getPackageName());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        builder.setContentIntent(pendingIntent);
        builder.setTicker(ticker);
        builder.setSmallIcon(littleIconResourceId);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setWhen(System.currentTimeMillis());
        // A non-empty image name selects the expanded layout. The picture and the large icon are
        // two drawables that share a name, for example castle and castle_s.
        if (!imageName.isEmpty()) {
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
            builder.setStyle(bigPictureStyle);
            bigPictureStyle.setBigContentTitle(title);
            bigPictureStyle.setSummaryText(text);

            int iconId = context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
            bigPictureStyle.bigPicture(BitmapFactory.decodeResource(context.getResources(), iconId));

            int largeIconId = context.getResources().getIdentifier(imageName + "_s", "drawable", context.getPackageName());
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIconId));
        } else {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), applicationInfo.icon));
        }
        // Only emptiness matters here. Any non-empty SOUND_PATH plays the app's raw resource named
        // notification, and both branches keep the default lights and vibration.
        if(soundPath.equals("")){
            builder.setSound(null);
            builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
        }else{
            builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/notification"));
            builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
        }
        builder.setAutoCancel(true);


        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (isOreoOrLater()) {
            // Creating a channel whose id already exists does not create a second one, so
            // repeating this on every broadcast is harmless.
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        notificationManager.notify(id, builder.build());

    }

    private boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
