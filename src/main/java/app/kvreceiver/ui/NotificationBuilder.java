package app.kvreceiver.ui;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * The texts and intent of a notification; NotificationBuilderCompat builds it.
 */
public class NotificationBuilder {
    public final Context context;
    public final Notification notification = new Notification();
    public CharSequence contentTitle;
    public CharSequence contentText;
    public PendingIntent contentIntent;

    public NotificationBuilder(Context context) {
        this.context = context;
        // The notification time defaults to creation time, in wall-clock milliseconds.
        notification.when = System.currentTimeMillis();
    }

    /** Cuts text to 5 KiB characters; null stays null. */
    public static CharSequence limitLength(CharSequence text) {
        // 5120 is 5 × 1024, counted in UTF-16 units; shorter text is returned as it is.
        return (text != null && text.length() > 5120) ? text.subSequence(0, 5120) : text;
    }
}
