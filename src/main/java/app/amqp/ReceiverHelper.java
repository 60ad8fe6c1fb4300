/*
 * Sync preferences for the given context that also keep a reference to the receiver core.
 */
package app.amqp;

import android.content.Context;

import app.auth.SyncPreferences;

public final class ReceiverHelper extends SyncPreferences {

    public final ReceiverCore core;

    public ReceiverHelper(ReceiverCore core, Context ctx) {
        super(ctx);
        this.core = core;
    }

}
