/*
 * Builds and posts one notification that opens MainActivity when tapped. The caller supplies the
 * title. The body text is either a fixed zero-count string or a plural resource filled with
 * goodsCount. On Android O and later, a default-importance channel is created and set on the
 * builder before building, since notifications there need a channel. The notification is posted
 * under notificationId, so a later call with the same id replaces it.
 */
package com.rv150.bestbefore;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;

import com.rv150.bestbefore.activity.MainActivity;

import java.util.Objects;

public class NotificationHelper {

    public void showNotification(@NonNull Context context, int notificationId,
                                 int goodsCount, @NonNull String title) {
        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        Notification.Builder builder = new Notification.Builder(context);

        Resources res = context.getResources();
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        String text;
        // For goodsCount 3 the plural form matching three is chosen and 3 fills its placeholder; 0
        // skips the plurals and uses its own string.
        if (goodsCount == 0)
            text = res.getString(R.string.notification_goods_zero_text);
        else
            text = context.getResources().getQuantityString(R.plurals.notification_goods_text,
                    goodsCount, goodsCount);

        builder.setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.ic_notification))
                .setTicker(res.getString(R.string.notification_title))
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(text)
                .setSound(sound);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Throws a NullPointerException right away if the service is missing, before any channel
        // or notify call.
        Objects.requireNonNull(notificationManager, "Notification manager is null??!!");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "my_channel_01";
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel",
                    NotificationManager.IMPORTANCE_DEFAULT);

            // Creating a channel with an id that already exists adds no duplicate, so doing this
            // on every call is allowed.
            notificationManager.createNotificationChannel(channel);
            builder.setChannelId(channelId);
        }

        // Before Jelly Bean build() does not exist, so the older getNotification() is used.
        Notification notification = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ?
                builder.build() : builder.getNotification();

        notificationManager.notify(notificationId, notification);
    }
}
