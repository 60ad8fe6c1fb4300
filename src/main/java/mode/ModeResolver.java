package mode;

import com.rabbitmq.client.SaslConfig;
import com.rabbitmq.client.SaslMechanism;

/** Adapts {@link SaslConfig}: picks a mechanism from those the broker offers, or null. */
public interface ModeResolver extends SaslConfig {
    ModeResult resolve(String[] mechanisms);

    @Override
    default SaslMechanism getSaslMechanism(String[] mechanisms) {
        return resolve(mechanisms);
    }
}
