/*
 * Pairs a client's Messenger with its type; ClientRegistry treats type 2 as an active client.
 */
package receiver.client;

import android.os.Messenger;

public final class ClientEntry {
  public final Messenger messenger;
  public final int clientType;

  public ClientEntry(Messenger messenger, int clientType) {
    this.messenger = messenger;
    this.clientType = clientType;
  }
}
