/*
 * Drives the SDK end to end inside Robolectric. It writes the host and port settings, registers
 * storage, builds the phone and hosts its service by hand. It then stores and registers an
 * account, places one call, hangs it up and prints the call log. Each stage waits in idleUntil on
 * a volatile flag that one of the listeners sets, so the stages run in order but also move on
 * after a timeout. setupStorage runs before AbtoPhone.init, and host wraps the initialize call so
 * that the service binder is in place when initialize runs.
 */
package org.welrivel.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.welrivel.api.SipManager;
import org.welrivel.api.SipProfile;
import org.welrivel.api.SipUri;
import org.welrivel.db.DBProvider;
import org.welrivel.sdk.AbtoPhone;
import org.welrivel.sdk.OnRegistrationListener;
import org.welrivel.service.ABTOSipService;
import org.welrivel.utils.CallLog;
import org.welrivel.utils.PreferencesWrapper;

/**
 * The example: one app flow under Robolectric against a SIP peer on loopback, such as
 * "sipp -sn uas". Settings come from system properties: example.port (this side's SIP port),
 * example.account, example.password and example.destination.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleFlow {

    /**
     * Does what the manifest's provider entry does on a phone: registers the DBProvider.
     */
    public static void setupStorage() {
        // Sets the authority first, because AUTHORITY is null until then and the provider would be
        // registered under a null name.
        SipManager.initializeSipManagerAuthority(RuntimeEnvironment.getApplication());
        // Robolectric builds a DBProvider, runs its onCreate and registers it with the content
        // resolver under the authority.
        Robolectric.setupContentProvider(DBProvider.class, SipManager.AUTHORITY);
    }

    /**
     * Does what Android does on a phone for the service: creates it, runs the given initialize
     * call, starts the service with the intent that call sent and binds it.
     */
    public static ServiceController<ABTOSipService> host(Runnable initialize) {
        Application app = RuntimeEnvironment.getApplication();
        // The service is created before anything binds to it, so its binder exists for the next
        // step.
        ServiceController<ABTOSipService> service = Robolectric.buildService(ABTOSipService.class).create();
        // From here on, a bindService for ABTOSipService in this app gets this service's binder.
        // It is set before initialize runs, so a bind made by initialize finds it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ABTOSipService.class),
                service.get().onBind(null));
        initialize.run();
        // Replays the start intent that initialize queued and delivers it to the service with
        // flags 0 and start id 1.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        return service;
    }

    /**
     * Runs the main looper, where the listeners run, until done or the time is out.
     */
    public static boolean idleUntil(BooleanSupplier done, long timeoutMs) {
        // The deadline is wall-clock time, so slow idling counts toward the timeout.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Each pass first runs all pending main-looper work, then checks the condition. With a
            // timeout of 0 there is still one full pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            // The condition is checked before the deadline, so work that finishes in the last pass
            // still counts as done.
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a timeout would.
                return false;
            }
        }
    }

    /**
     * Each flag is set by a listener and polled by the waits in run. volatile makes a write on any
     * thread visible to the polling thread.
     */
    private volatile boolean initialized, registered, connected, ended;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferencesWrapper settings = new PreferencesWrapper(app);
        settings.setPreferenceStringValue("sip_host", "127.0.0.1");
        // The port defaults to 5062 when example.port is not set.
        settings.setPreferenceStringValue("sip_port", System.getProperty("example.port", "5062"));
        setupStorage();

        AbtoPhone phone = AbtoPhone.init(app);
        phone.setInitializeListener((state, message) -> {
            System.out.println("initialize: " + state + " " + message);
            initialized = true;
        });
        phone.setRegistrationStateListener(new OnRegistrationListener() {
            public void onRegistered(long accId) {
                System.out.println("registered: account " + accId);
                registered = true;
            }

            public void onUnRegistered(long accId) {
                System.out.println("unregistered: account " + accId);
            }

            public void onRegistrationFailed(long accId, int statusCode, String statusText) {
                System.out.println("registration failed: account " + accId + " " + statusCode + " " + statusText);
                // A failed registration sets the same flag, so the wait ends at once and the flow
                // goes on to the call either way.
                registered = true;
            }
        });
        phone.setRemoteAlertingListener((callId, statusCode, accId) ->
                System.out.println("remote alerting: call " + callId + " " + statusCode));
        phone.setCallConnectedListener((callId, remoteContact) -> {
            System.out.println("connected: call " + callId + " with " + remoteContact);
            connected = true;
        });
        phone.setCallDisconnectedListener((callId, remoteContact, statusCode, message) -> {
            System.out.println("disconnected: call " + callId + " " + statusCode + " " + message);
            ended = true;
        });
        phone.setCallErrorListener((remoteContact, statusCode, message) -> {
            System.out.println("call error: " + remoteContact + " " + statusCode + " " + message);
            ended = true;
        });

        host(phone::initialize);
        // The result is not checked; the isActive test below decides whether to go on.
        idleUntil(() -> initialized, 5000);
        // When the phone is not active after the wait, the test returns here and passes without
        // registering or calling.
        if (!phone.isActive()) return;

        // The account given on the command line, stored as an app stores one, then registered.
        String account = System.getProperty("example.account", "sip:alice@127.0.0.1:5060");
        ContentValues row = new ContentValues();
        row.put("acc_id", account);
        row.put("reg_uri", "sip:" + SipUri.parseSipContact(account).domain);
        row.put("username", SipUri.getSipNumberSimpleContact(account));
        row.put("password", System.getProperty("example.password", ""));
        // The row goes straight into the accounts table through the resolver, before register is
        // called.
        app.getContentResolver().insert(SipProfile.ACCOUNT_URI, row);
        phone.register();
        idleUntil(() -> registered, 5000);

        // Defaults to the destination "service" on the current account; the returned id is used
        // later for hangUp.
        int callId = phone.startCall(System.getProperty("example.destination", "service"), phone.getCurrentAccountId());
        // Either outcome ends the wait, so a refused call does not cost the full 10 s.
        idleUntil(() -> ended || connected, 10000);
        // Keeps a connected call up for one second; this also runs when the call has already
        // ended.
        Thread.sleep(1000);
        // hangUp is called whether or not the call connected.
        phone.hangUp(callId);
        idleUntil(() -> ended, 10000);

        for (CallLog log : phone.getCallLog(10)) {
            System.out.println("call log: " + log.number + " " + log.duration + " s, status " + log.statusCode
                    + " " + log.statusText + (log.isLocalHangup ? ", hung up here" : ""));
        }
        // Runs after the call log is read, so the log is printed before the phone is torn down.
        phone.destroy();
    }
}
