/*
 * The two Object fields hold different things depending on the constructor used. The client
 * methods read clients as an ArrayList of ClientEntry. The certificate methods need the service
 * constructor, which reads extras as a Bundle and clients as a Context. The message and unregister
 * methods are synchronized on the instance, and hasActiveClient locks the same monitor.
 */
package receiver.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import app.auth.ProfileStore;

import com.zenbenor.kvconnect.KvReceiverService;
import com.zenbenor.receiver.R;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

public final class ClientRegistry {
  public final Object clients;   // ArrayList<ClientEntry>
  public final Object extras;

  /**
   * Kind 2 gives a set and a string list; any other kind gives a list and null extras.
   */
  public ClientRegistry(int kind) {
    if (kind == 2) {
      this.clients = new HashSet<ClientEntry>();
      this.extras = new LinkedList<String>();
    } else {
      clients = new ArrayList<ClientEntry>();
      extras = null;
    }
  }

  public boolean hasActiveClient() {
    synchronized (this) {
      final ArrayList<ClientEntry> list = (ArrayList<ClientEntry>) clients;
      final int size = list.size();
      // Returns at the first type-2 entry, so an empty list gives false.
      for (int j = size - 1; j >= 0; j--) {
        if (2 == list.get(j).clientType) return true;
      }
      return false;
    }
  }

  /** Sends the message to every client of the given type (-1 for all); drops dead clients. */
  public synchronized int sendToClients(Message message, int filter) {
    int sent = 0;
    final ArrayList<ClientEntry> list = (ArrayList<ClientEntry>) clients;
    // Walks backwards so removing index j does not shift entries not yet visited.
    for (int j = list.size() - 1; j >= 0; --j) {
      try {
        ClientEntry entry = list.get(j);
        if (filter != -1 && filter != entry.clientType) continue;
        // Message.obtain copies the message so each recipient gets its own instance.
        entry.messenger.send(Message.obtain(message));
        ++sent;
      } catch (RemoteException e) {
        list.remove(j);
      } catch (Exception ignore) {
      }
    }
    // Example: types 1, 2 and 2 with filter 2 give 2 when both sends succeed.
    return sent;
  }

  /** Removes the client with the given messenger; returns its type, or -2 if not found. */
  public synchronized int unregister(Messenger messenger) {
    int result = -2;
    for (Iterator<ClientEntry> it = ((ArrayList<ClientEntry>) clients).iterator();
         it.hasNext(); ) {
      ClientEntry entry = it.next();
      // Only the first match is removed, so a messenger registered twice keeps its other entry.
      if (entry.messenger.equals(messenger)) {
        result = entry.clientType;
        it.remove();
        break;
      }
    }
    return result;
  }

  /** Construct and populate from service. */
  public ClientRegistry(KvReceiverService service) {
    // Both fields are set before loadCertificates, which reads them as Bundle and Context.
    this.extras = new Bundle();
    this.clients = service;
    loadCertificates();
  }

  /**
   * Keeps the token in extras and the customer in clients, as plain strings.
   */
  public ClientRegistry(String token, String customer) {
    this.extras = token;
    this.clients = customer;
  }

  /** Puts the certificate bundle into outBundle when it is not empty. */
  public synchronized void saveExtras(Bundle outBundle) {
    Bundle b = (Bundle) extras;
    // An empty bundle leaves outBundle without a "tca" entry.
    if (b.size() != 0) {
      outBundle.putBundle("tca", b);
    }
  }

  /** Reads the X.509 certificates of up to 10 stored key stores into the bundle. */
  public synchronized void loadCertificates() {
    final Bundle dest = (Bundle) extras;
    // Cleared first so certificates from stores that have gone do not linger.
    dest.clear();
    final Context ctx = (Context) clients;

    // Stores are indexed 0 to 9, and a gap hides every later index.
    for (int n = 0; n < 10; ++n) {
      try {
        final File certFile = ProfileStore.certFile(ctx, n, true);
        if (!certFile.isFile()) break;   // stop at the first missing store

        final SharedPreferences prefs =
                ctx.getSharedPreferences("p0", Context.MODE_PRIVATE);

        // Each store is read as a BKS key store.
        final KeyStore ks = KeyStore.getInstance("BKS");
        final FileInputStream fin = new FileInputStream(certFile);
        try {
          // All stores share the "p0" preferences, keyed by the pref_device string plus the index;
          // a missing entry gives an empty password.
          final char[] password =
                  prefs.getString(ctx.getString(R.string.pref_device) + n, "")
                          .toCharArray();
          ks.load(fin, password);
        } finally {
          fin.close();
        }

        final Enumeration<String> aliases = ks.aliases();
        while (aliases.hasMoreElements()) {
          String alias = aliases.nextElement();
          Certificate cert = ks.getCertificate(alias);
          if (cert instanceof X509Certificate) {
            int year = ((X509Certificate) cert).getNotAfter().getYear();
            // Keys join index and alias, e.g. "2_server" for alias server in store 2.
            dest.putByteArray(Integer.toString(n) + "_" + alias, cert.getEncoded());
          }
        }
      } catch (Exception ignore) {
      }
    }
  }

}
