/*
 * Runs a foreground service whose worker is a HandlerThread driving a ServiceCallback; binding
 * clients get a Messenger that posts to that thread. The first start makes the service foreground
 * with a notification, and each URI passed to onUri replaces that notification under the same id.
 * A start with the stop action, sent by StopServiceActivity, leaves the foreground and stops the
 * service. shutdown cancels the notification and ends the worker once, whether it is reached from
 * onDestroy or from the thread's own exit.
 */
package com.zenbenor.kvconnect;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;

import com.zenbenor.receiver.R;

import app.auth.ReceiverHandler;

import app.kvreceiver.ui.NotificationBuilder;
import compat.NotificationBuilderCompat;

public class KvReceiverService extends Service {
    /**
     * One id shared by startForeground, the notify in onUri and the cancel in shutdown, so each
     * update replaces the same notification.
     */
    public static final int defaultId = 0x0000A771;

    public HandlerThread ht;
    public Messenger messenger;
    public ServiceCallback handler;
    /**
     * Guards shutdown so the handler is released and the thread quit at most once, since both
     * onDestroy and the end of the thread's run call it.
     */
    public boolean workerRunning = false;
    /**
     * Set before the first notification is built, which makes buildNotification add the stop text
     * and the tap action.
     */
    public boolean foregroundStarted = false;

    @Override
    public final IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public final void onRebind(Intent intent) { }

    @Override
    public final void onDestroy() {
        this.shutdown();
        super.onDestroy();
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // When the looper quits, run returns and shutdown runs on this thread as well; by then
        // workerRunning may be false, leaving only the notification cancel.
        ht = new HandlerThread("KvRHT", 0) {
            @Override
            public final void run() {
                super.run();
                KvReceiverService.this.shutdown();
            }
        };
        ht.start();
        this.workerRunning = true;
        // getLooper waits until the started thread has created its looper, so ht.start must come
        // before this line.
        handler = new ServiceCallback(this, ht.getLooper(), this);
        messenger = new Messenger(handler);
    }

    @Override
    public final void onTaskRemoved(Intent rootIntent) {
        // Schedule a restart of the service three seconds after the task is removed.
        Intent restartServiceIntent = new Intent(this, getClass());
        AlarmManager alarmService = (AlarmManager)getSystemService(ALARM_SERVICE);
        // FLAG_ONE_SHOT lets this pending intent fire only once, and an RTC alarm does not wake a
        // sleeping device, so the restart may wait until the device wakes.
        PendingIntent restartServicePendingIntent = PendingIntent.getService(this, 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
        alarmService.setExact(AlarmManager.RTC, System.currentTimeMillis() + 3000, restartServicePendingIntent);
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if (intent!=null && intent.getAction() != null && intent.getAction().equals("ACTION_STOP_SERVICE")) {
            if (this.foregroundStarted) {
                // Passing true also removes the ongoing notification.
                stopForeground(true);
            }
            stopSelf();
        } else {
            if (!this.foregroundStarted) {
                this.foregroundStarted = true;
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                // Notification channels exist only from API 26; the channel is created on the
                // first start and reused afterwards.
                if (Build.VERSION.SDK_INT >= 26) {
                    if (nm.getNotificationChannel("channel_kvreceiver")==null) {
                        NotificationChannel channel = new NotificationChannel("channel_kvreceiver", "Whatever", NotificationManager.IMPORTANCE_LOW);
                        channel.enableLights(true);
                        channel.setLightColor(Color.RED);
                        nm.createNotificationChannel(channel);
                    }
                }
                Notification notification = buildNotification(getResources().getString(R.string.msg_title_serviceStarted));

                startForeground(defaultId, notification);
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed; the restart
        // call brings a null intent, which takes the else branch.
        return START_STICKY;
    }

    public final Notification buildNotification(String title) {
        Intent stopSelfIntent = new Intent(getApplicationContext(), StopServiceActivity.class);
        stopSelfIntent.setAction("android.intent.action.MAIN");
        stopSelfIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent stopSelfPendingIntent = PendingIntent.getActivity(this, 0, stopSelfIntent, PendingIntent.FLAG_IMMUTABLE);

        // Before foregroundStarted is set, the content text is empty and tapping does nothing;
        // after that, it shows the stop message and opens StopServiceActivity.
        boolean action = this.foregroundStarted;

        NotificationBuilder nb = new NotificationBuilder(this);
        nb.contentTitle = NotificationBuilder.limitLength(title);
        String appName = getResources().getString(R.string.app_name);
        Notification notification = nb.notification;
        notification.tickerText = NotificationBuilder.limitLength(appName);
        notification.sound = null;
        notification.audioStreamType = Notification.STREAM_DEFAULT;
        notification.audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
        nb.contentText = NotificationBuilder.limitLength(action ? getResources().getString(R.string.msg_stopService) : "");
        notification.icon = android.R.drawable.stat_sys_download;
        if (action) {
            nb.contentIntent = stopSelfPendingIntent;
        }
        NotificationBuilderCompat compat = new NotificationBuilderCompat(nb);
        Notification.Builder builder = compat.builder;
        // Below API 24 the extras collected by the compat wrapper are attached to the builder
        // explicitly.
        if (Build.VERSION.SDK_INT < 24) {
            builder.setExtras(compat.extras);
        }
        return builder.build();
    }

    public final void shutdown() {
        NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelled on every call, even after the worker has already been shut down.
        mNM.cancel(defaultId);

        if (!this.workerRunning) {
            return;
        }
        this.workerRunning = false;
        try {
            // Any exception is swallowed, so onDestroy still reaches super.onDestroy.
            handler.release();
            ht.quit();
        } catch (Exception ignored) { }
    }

    public static final class ServiceCallback extends ReceiverHandler {

        public final KvReceiverService service;

        public ServiceCallback(KvReceiverService service, Looper l, KvReceiverService ctx) {
            super(l, ctx);
            this.service = service;
        }

        @Override
        public final void onUri(String uri) {
            // Shows the URI as the title of the service notification, which replaces the current
            // one because the id is the same.
            NotificationManager mNM = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
            mNM.notify(KvReceiverService.defaultId, service.buildNotification(uri));
        }

    }
}
