package compat;

import android.app.Notification;
import android.os.Build;
import android.os.Bundle;

import app.kvreceiver.ui.NotificationBuilder;

/**
 * Turns a NotificationBuilder into the platform builder, on the service's channel.
 */
public final class NotificationBuilderCompat {
    public final Notification.Builder builder;
    public final Bundle extras = new Bundle();

    @SuppressWarnings("deprecation")
    public NotificationBuilderCompat(NotificationBuilder nb) {
        Notification n = nb.notification;
        // API 26 and later require a channel id. A notification posted on a channel that was never
        // created is not shown.
        builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(nb.context, "channel_kvreceiver")
                : new Notification.Builder(nb.context);
        // Only these fields are copied from nb.notification; anything else set on it does not
        // reach the builder.
        builder.setWhen(n.when)
                .setSmallIcon(n.icon)
                .setTicker(n.tickerText)
                .setSound(n.sound, n.audioAttributes)
                .setContentTitle(nb.contentTitle)
                .setContentText(nb.contentText)
                .setContentIntent(nb.contentIntent);
    }
}
