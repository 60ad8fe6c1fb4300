package com.zenbenor.kvconnect;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import app.auth.ReceiverHandler;

final public class ServiceCallback extends ReceiverHandler {

    public final KvReceiverService service;

    public ServiceCallback(KvReceiverService service, Looper l, KvReceiverService ctx) {
        super(l, ctx);
        this.service = service;
    }

    /**
     * Each URI replaces the service notification under the same id, with the URI as its title.
     */
    @Override
    public final void onUri(String uri) {
        NotificationManager mNM = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
        mNM.notify(KvReceiverService.defaultId, service.buildNotification(uri));
    }

}
