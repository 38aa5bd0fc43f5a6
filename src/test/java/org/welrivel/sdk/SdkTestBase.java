/*
 * Gives every SDK test a fresh SipPeer and the example application's SDK instance, with listeners
 * that log to events, plus helpers to store accounts, start the service and wait for events. JUnit
 * runs setUpSdk before each subclass's own @Before methods, so the peer and phone already exist
 * when those run. The SDK's host and port preferences are written before AbtoPhone.init. Every
 * listener appends one line whose first word names it, and awaitEvent finds and consumes lines by
 * that prefix.
 */
package org.welrivel.sdk;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.welrivel.api.SipProfile;
import org.welrivel.example.ExampleApp;
import org.welrivel.example.ExampleFlow;
import org.welrivel.service.ABTOSipService;
import org.welrivel.utils.PreferencesWrapper;

import static org.junit.Assert.assertTrue;

/**
 * Hosts the SDK as the example does; the SDK listens on 127.0.0.1:5160.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public abstract class SdkTestBase {
    protected static final int SDK_PORT = 5160;
    /**
     * The SDK's own address, used by the peer as the target of the requests it sends.
     */
    protected static final String SDK = "sip:alice@127.0.0.1:" + SDK_PORT;
    protected static final String PEER = "sip:peer@127.0.0.1:" + SipPeer.PORT;
    protected SipPeer peer;
    protected Application app;
    protected AbtoPhone phone;
    protected ServiceController<ABTOSipService> service;
    /** What the listeners heard, one line an event. */
    protected final List<String> events = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUpSdk() throws Exception {
        peer = new SipPeer();
        app = RuntimeEnvironment.getApplication();
        PreferencesWrapper settings = new PreferencesWrapper(app);
        settings.setPreferenceStringValue("sip_host", "127.0.0.1");
        settings.setPreferenceStringValue("sip_port", "" + SDK_PORT);
        ExampleFlow.setupStorage();
        phone = AbtoPhone.init(app);
        phone.setInitializeListener((state, message) -> events.add("init " + state + " " + message));
        phone.setRemoteAlertingListener((id, code, acc) -> events.add("alerting " + id + " " + code + " " + acc));
        // The cast fixes which listener interface the lambda implements; of the raw packet, only
        // whether it starts with INVITE is logged.
        phone.setIncomingCallListener((OnIncomingCallListener2) (id, contact, acc, packet) -> events.add(
                "incoming " + id + " " + contact + " " + acc + " " + packet.startsWith("INVITE")));
        phone.setCallConnectedListener((OnCallConnectedListener2) (id, contact, packet) -> events.add(
                "connected " + id + " " + contact + " " + packet.split("\r\n")[0]));
        phone.setCallDisconnectedListener((id, contact, code, message) ->
                events.add("disconnected " + id + " " + code + " " + message));
        phone.setCallErrorListener((contact, code, message) -> events.add("error " + contact + " " + code));
        phone.setCallLogAddedListener(id -> events.add("calllog " + id));
        phone.setRegistrationStateListener(new OnRegistrationListener() {
            public void onRegistered(long accId) {
                events.add("registered " + accId);
            }

            public void onUnRegistered(long accId) {
                events.add("unregistered " + accId);
            }

            public void onRegistrationFailed(long accId, int statusCode, String statusText) {
                events.add("failed " + accId + " " + statusCode + " " + statusText);
            }
        });
    }

    @After
    public void tearDownSdk() throws Exception {
        // Closing the peer frees port 5170 for the next test's SipPeer; the phone and service are
        // torn down only when start() created the service.
        peer.close();
        if (service != null) {
            phone.destroy();
            service.destroy();
        }
    }

    /** Stores an account at the peer as an app does and returns its id. */
    protected long addAccount(String password, int transport) {
        ContentValues row = new ContentValues();
        // acc_id and reg_uri point at the peer's port, so registration goes to SipPeer;
        // reg_timeout 300 is what appears as Expires in the REGISTER.
        row.put("acc_id", "sip:alice@127.0.0.1:" + SipPeer.PORT);
        row.put("reg_uri", "sip:127.0.0.1:" + SipPeer.PORT);
        row.put("username", "alice");
        row.put("password", password);
        row.put("transport", transport);
        row.put("reg_timeout", 300);
        // The id is the last path segment of the URI the resolver returns.
        return ContentUris.parseId(app.getContentResolver().insert(SipProfile.ACCOUNT_URI, row));
    }

    /** Hosts the service around the given initialize call and returns the initialize event. */
    protected String start(Runnable initialize) {
        service = ExampleFlow.host(initialize);
        // Waits for the initialize listener's line, such as "init SUCCESS Initialization success".
        return awaitEvent("init ");
    }

    /** Waits for an event line that starts with the prefix and returns it. */
    protected String awaitEvent(String prefix) {
        String[] found = new String[1];
        BooleanSupplier seen = () -> {
            // The scan holds the list's lock because listeners may append while it runs.
            synchronized (events) {
                for (String event : events) {
                    // The loop keeps overwriting, so when several lines match the last one is
                    // returned and the earlier ones stay in the list.
                    if (event.startsWith(prefix)) found[0] = event;
                }
            }
            return found[0] != null;
        };
        assertTrue("no event " + prefix + " in " + events, ExampleFlow.idleUntil(seen, 10000));
        // Removing the returned line makes a later call with the same prefix wait for a new event.
        events.remove(found[0]);
        return found[0];
    }
}
