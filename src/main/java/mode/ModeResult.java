package mode;

import com.rabbitmq.client.LongString;
import com.rabbitmq.client.SaslMechanism;
import com.rabbitmq.client.impl.ExternalMechanism;
import com.rabbitmq.client.impl.PlainMechanism;

/** Adapts {@link SaslMechanism}: kind 2 is the client's PLAIN mechanism, 1 its EXTERNAL one. */
public final class ModeResult implements SaslMechanism {
    private final SaslMechanism mechanism;

    public ModeResult(int kind) {
        mechanism = kind == 2 ? new PlainMechanism() : new ExternalMechanism();
    }

    @Override
    public String getName() {
        return mechanism.getName();
    }

    @Override
    public LongString handleChallenge(LongString challenge, String username, String password) {
        return mechanism.handleChallenge(challenge, username, password);
    }
}
