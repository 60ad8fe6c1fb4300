package app.download;

import java.util.Arrays;
import java.util.HashSet;

import com.rabbitmq.client.SaslConfig;
import com.rabbitmq.client.SaslMechanism;
import com.rabbitmq.client.impl.ExternalMechanism;
import com.rabbitmq.client.impl.PlainMechanism;

public final class StorageMode implements SaslConfig {
  public static final StorageMode plain = new StorageMode("PLAIN");
  public static final StorageMode external = new StorageMode("EXTERNAL");

  public final String name;

  public StorageMode(String name) {
    this.name = name;
  }

  public SaslMechanism getSaslMechanism(String[] inputs) {
    // Duplicate inputs collapse in the set; only membership of this mode's name matters.
    HashSet<String> set = new HashSet<>(Arrays.asList(inputs));
    if (set.contains(this.name)) {
      // PLAIN and EXTERNAL give the client's mechanism of that name; a mode with another name
      // always gives null.
      if (this.name.equals("PLAIN")) return new PlainMechanism();
      if (this.name.equals("EXTERNAL")) return new ExternalMechanism();
    }
    return null;
  }
}
