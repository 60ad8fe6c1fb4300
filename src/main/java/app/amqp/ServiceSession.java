/*
 * An AuthClient built from the context, SSL helper and preferences, sending its log output,
 * whether a string resource id or plain text, to the receiver core.
 */
package app.amqp;

import android.content.Context;

import app.auth.AuthClient;
import app.auth.SslHelper;

@SuppressWarnings("WeakerAccess")
public final class ServiceSession extends AuthClient {
    public final ReceiverCore controller;

    public ServiceSession(ReceiverCore core, Context context, SslHelper sslHelper, ReceiverHelper prefs) {
        super(context, sslHelper, prefs);
        controller = core;
    }

    @Override
    public final void logResId(int stringResId) {

        controller.logResource(stringResId);
    }

    @Override
    public final void logMessage(String text) {
        controller.log(text);
    }
}
