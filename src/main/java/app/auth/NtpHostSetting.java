package app.auth;

import com.zenbenor.kvconnect.KvReceiverService;

import app.ntp.TrueTimeClock;

/**
 * The service's NTP clock; its callback handler is the service handler, and update hands the
 * server time offset on to the system clock.
 */
public final class NtpHostSetting extends TrueTimeClock {
    public final ReceiverHandler callbackHandler;

    public NtpHostSetting(KvReceiverService context, ReceiverHandler handler) {
        super(context);
        // Time offsets are handed on to the system client through this handler.
        callbackHandler = handler;
    }

    public final void update(long offset) {
        // systemClient is created by the handler's setup task after this clock; while it is null,
        // an offset is not applied.
        SystemClient client = callbackHandler.systemClient;
        if (client != null) {
            client.setSystemTime(offset);
        }
    }
}
