package app.download;

import java.util.Arrays;
import java.util.HashSet;

import mode.ModeResolver;
import mode.ModeResult;

public final class StorageMode implements ModeResolver {
  public static final StorageMode plain = new StorageMode("PLAIN");
  public static final StorageMode external = new StorageMode("EXTERNAL");

  public final String name;

  public StorageMode(String name) {
    this.name = name;
  }

  public ModeResult resolve(String[] inputs) {
    // Duplicate inputs collapse in the set; only membership of this mode's name matters.
    HashSet<String> set = new HashSet<>(Arrays.asList(inputs));
    if (set.contains(this.name)) {
      // PLAIN gives 2 and EXTERNAL gives 1; a mode with another name always gives null.
      if (this.name.equals("PLAIN")) return new ModeResult(2);
      if (this.name.equals("EXTERNAL")) return new ModeResult(1);
    }
    return null;
  }
}
