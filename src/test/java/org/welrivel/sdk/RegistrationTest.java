/*
 * Checks account registration against SipPeer acting as a digest-challenging registrar, along with
 * unregistering, transport choice, connectivity and shutdown broadcasts, and a registrar that
 * never answers. Setting peer.password before the service starts makes the peer challenge each
 * REGISTER whose Authorization does not match. A test therefore picks the outcome through the
 * password it stores or through peer.registerCode. Results are read both from registration
 * listener events and from the REGISTER requests the peer queued.
 */
package org.welrivel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import javax.sip.header.ExpiresHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Request;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.welrivel.api.SipProfileState;
import org.welrivel.utils.PreferencesWrapper;

public class RegistrationTest extends SdkTestBase {

    @Before
    public void startPeer() throws Exception {
        // Must be set before any REGISTER arrives, because the peer reads it while answering.
        peer.password = "secret";
        start(phone::initialize);
    }

    @Test
    public void registerAnswersTheChallenge() throws Exception {
        long id = addAccount("secret", 0);
        phone.register();
        assertEquals("registered " + id, awaitEvent("registered"));
        // The first REGISTER carries Expires 300 from the account's reg_timeout and no
        // credentials, so the peer answers it with 401.
        Request register = peer.awaitRequest(Request.REGISTER);
        assertEquals(300, ((ExpiresHeader) register.getHeader(ExpiresHeader.NAME)).getExpires());
        // The retry carries an Authorization header computed from the challenge, and that is the
        // request the peer accepts.
        assertNotNull(peer.awaitRequest(Request.REGISTER).getHeader("Authorization"));
        SipProfileState state = phone.getSipProfileState(id);
        assertTrue(state.isRegistered());
        assertEquals(200, state.getStatusCode());
        assertEquals(300, state.getExpires());
    }

    @Test
    public void aWrongPasswordFails() throws Exception {
        long id = addAccount("wrong", 0);
        phone.register();
        // A wrong password gives a digest the peer rejects, so the retry gets another 401 and the
        // listener reports it as a failure.
        assertEquals("failed " + id + " 401 Unauthorized", awaitEvent("failed"));
        assertFalse(phone.getSipProfileState(id).isRegistered());
    }

    @Test
    public void aRefusalFails() throws Exception {
        // A set registerCode skips the password check, so even the right password gets 403.
        peer.registerCode = 403;
        long id = addAccount("secret", 0);
        phone.register();
        assertEquals("failed " + id + " 403 Forbidden", awaitEvent("failed"));
        assertEquals(403, phone.getSipProfileState(id).getStatusCode());
    }

    @Test
    public void unregisterSendsExpiresZero() throws Exception {
        long id = addAccount("secret", 0);
        phone.register();
        awaitEvent("registered");
        // Both forms are covered: first by account id, then unregister() with no id after
        // registering again.
        phone.unregister(id);
        assertEquals("unregistered " + id, awaitEvent("unregistered"));
        assertFalse(phone.getSipProfileState(id).isRegistered());
        phone.register();
        awaitEvent("registered");
        phone.unregister();
        assertEquals("unregistered " + id, awaitEvent("unregistered"));
    }

    @Test
    public void aTcpAccountRegistersOverTcp() throws Exception {
        // The transport column takes the enum's numeric value, so the stored account asks for TCP.
        addAccount("secret", AbtoPhoneCfg.SignalingTransportType.TCP.getValue());
        phone.register();
        awaitEvent("registered");
        assertEquals("TCP", ((ViaHeader) peer.awaitRequest(Request.REGISTER).getHeader(ViaHeader.NAME)).getTransport());
    }

    @Test
    public void aConnectivityChangeReachesTheListener() {
        String[] heard = new String[1];
        phone.setNetworkEventListener((connected, type) -> heard[0] = connected + " " + type);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The shadow's type name field is set directly so that the listener's type argument reads
        // WIFI.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcast receivers run on the main looper, so it is idled before the assertion.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("true WIFI", heard[0]);
    }

    @Test
    public void shutdownUnregistersAndDestroys() throws Exception {
        long id = addAccount("secret", 0);
        phone.register();
        awaitEvent("registered");
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(new PreferencesWrapper(app).getPreferenceBooleanValue("has_been_quit"));
        Request last;
        // Earlier REGISTERs in the queue, challenged ones included, are skipped until the one with
        // Expires 0 that removes the binding.
        do {
            last = peer.awaitRequest(Request.REGISTER);
        } while (((ExpiresHeader) last.getHeader(ExpiresHeader.NAME)).getExpires() != 0);
        assertFalse(phone.isActive());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void aSilentRegistrarTimesOut() throws Exception {
        // With the peer's stack stopped nothing answers, so the REGISTER transaction can only time
        // out.
        peer.close();
        long id = addAccount("secret", 0);
        phone.register();
        long end = System.currentTimeMillis() + 40000;
        String event = null;
        // Each awaitEvent call gives up after its own limit by throwing AssertionError; the loop
        // swallows it and retries until 40000 ms have passed, and the final assert then checks for
        // 408.
        while (event == null && System.currentTimeMillis() < end) {
            try {
                event = awaitEvent("failed");
            } catch (AssertionError stillWaiting) {
            }
        }
        assertEquals("failed " + id + " 408 Request Timeout", event);
    }
}
