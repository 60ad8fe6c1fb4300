package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;

import com.zenbenor.kvconnect.KvReceiverService;
import com.zenbenor.receiver.Device;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import portal.Portal;

/** Enrolment with the portal stand-in, from the service's start. */
@RunWith(RobolectricTestRunner.class)
public class AuthClientTest {
    private final Device device = new Device();

    @After
    public void stop() {
        device.stop();
    }

    @SuppressWarnings("unchecked")
    private static List<String> log(KvReceiverService service) {
        // Copied under the list's own lock, so iteration never races new lines.
        synchronized (service.handler.core.logBuffer.entries) {
            return new ArrayList<>(service.handler.core.logBuffer.entries);
        }
    }

    @Test
    public void approvedEnrolmentSavesBothSlotsAndConnects() throws Exception {
        try (Portal portal = new Portal()) {
            KvReceiverService service = device.enrol(portal);
            ReceiverHandler handler = service.handler;
            List<String> log = log(service);
            assertTrue(log.toString(), handler.core.sender.connected);
            String id = portal.devices().get(0);
            assertTrue(log.toString(), log.indexOf("Waiting for approval on the portal") >= 0);
            // indexOf compares first occurrences: waiting is logged first, then approval.
            assertTrue(log.toString(), log.indexOf("Device approved") > log.indexOf("Waiting for approval on the portal"));
            // lastIndexOf takes the latest "Connected", so a line logged before approval does not
            // satisfy the check.
            assertTrue(log.toString(), log.lastIndexOf("Connected") > log.indexOf("Device approved"));

            // Approval writes two profile slots, each with the same server, queue name and
            // exchange.
            assertEquals(2, ProfileStore.countSlots(service));
            for (int slot = 0; slot < 2; slot++) {
                ProfileStore profile = new ProfileStore(service, slot);
                assertEquals(Portal.SRV, profile.mqServer);
                assertEquals(Portal.qname(id), profile.qname);
                assertEquals(Portal.RPCEX, profile.rpcex);
                // The trust file is in the Bouncy Castle BKS format. Both stores open with the
                // profile's device value as password.
                KeyStore trust = KeyStore.getInstance("BKS");
                try (InputStream in = new FileInputStream(ProfileStore.certFile(service, slot, true))) {
                    trust.load(in, profile.device.toCharArray());
                }
                assertTrue(trust.isCertificateEntry("ca0"));
                KeyStore key = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(ProfileStore.certFile(service, slot, false))) {
                    key.load(in, profile.device.toCharArray());
                }
                // The first alias must hold a private key, not only a certificate.
                assertTrue(key.isKeyEntry(key.aliases().nextElement()));
            }
            Bundle out = new Bundle();
            handler.certificates.saveExtras(out);
            Bundle tca = out.getBundle("tca");
            // Keys in "tca" are "<slot>_<alias>", one CA entry for each slot.
            assertNotNull(tca.getByteArray("0_ca0"));
            assertNotNull(tca.getByteArray("1_ca0"));
        }
    }

    @Test
    public void unknownAndRefusedDevicesAreLoggedWithTheirMessages() throws Exception {
        try (Portal first = new Portal(); Portal second = new Portal()) {
            // Setting "uri" before the start makes the service enrol with the first portal.
            Device.app().getSharedPreferences("sp", Context.MODE_PRIVATE).edit().putString("uri", first.host()).commit();
            KvReceiverService service = device.startService("localhost");
            ReceiverHandler handler = service.handler;
            shadowOf(handler.getLooper()).idle();
            // The device has asked to enrol and is waiting for approval.
            assertEquals(1, first.devices().size());

            // Moved to another portal while waiting: that one does not know the device's id.
            Bundle config = new Bundle();
            config.putString("uri", second.host());
            // Changes the portal address while the enrolment request is still pending.
            handler.obtainMessage(4, config).sendToTarget();
            shadowOf(handler.getLooper()).idle();
            assertTrue(log(service).contains("The portal does not know this device"));
            // The pending enrolment is dropped once the portal reports that it does not know the
            // id.
            assertNull(handler.core.session.authRequest);

            // Enrols with the second portal. After the refusal, the retry logs the refusal
            // message.
            handler.sendEmptyMessage(1);
            shadowOf(handler.getLooper()).idle();
            second.refuse(second.devices().get(0));
            handler.sendEmptyMessage(1);
            shadowOf(handler.getLooper()).idle();
            assertTrue(log(service).contains("No rights to register this device"));
            // A refused device saves no profile slot.
            assertEquals(0, ProfileStore.countSlots(service));
        }
    }

    @Test
    public void aPortalWhoseCertificateNoSystemCaVouchesForIsNotEnrolledWith() throws Exception {
        try (Portal portal = new Portal()) {
            for (String key : new String[] { "trustStore", "trustStorePassword", "trustStoreType" }) {
                System.clearProperty("javax.net.ssl." + key); // the JDK's CAs only
            }
            Device.app().getSharedPreferences("sp", Context.MODE_PRIVATE).edit().putString("uri", portal.host()).commit();
            KvReceiverService service = device.startService("localhost");
            shadowOf(service.handler.getLooper()).idle();
            assertTrue(log(service).contains("Cannot connect to " + portal.host()));
            // The TLS failure happens before any enrolment request reaches the portal.
            assertTrue(portal.devices().isEmpty());
        }
    }
}
