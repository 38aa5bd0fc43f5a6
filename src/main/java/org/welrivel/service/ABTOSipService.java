/*
 * Runs a SIP user agent as an Android service. JAIN-SIP carries the signalling over UDP and TCP
 * listening points that share one host and port, and media work goes to pjsua calls, which receive
 * both SDPs of each call. SipServiceBinder is both the binder that AbtoPhone calls and the stack's
 * SipListener, and every stateful method on it is synchronized, so app commands and incoming
 * responses, requests and timeouts are serialised on one lock. Results go back as Message events
 * that send builds for every Messenger added through addMessenger, and call log and message rows
 * are written through the application's ContentProvider. sipStart must succeed before accounts,
 * calls, messages or presence work, and sipStop unregisters accounts, stops the stack and destroys
 * the media engine.
 */
package org.welrivel.service;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.Surface;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.EventHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ReferToHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import gov.nist.javax.sip.SipStackExt;
import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.message.MessageFactoryImpl;
import gov.nist.javax.sip.clientauthutils.AccountManager;
import gov.nist.javax.sip.clientauthutils.AuthenticationHelper;
import gov.nist.javax.sip.clientauthutils.UserCredentials;

import org.welrivel.api.AbtoPhoneMediaQuality;
import org.welrivel.api.ISipService;
import org.welrivel.api.MediaState;
import org.welrivel.api.SipCallSession;
import org.welrivel.api.SipManager;
import org.welrivel.api.SipMessage;
import org.welrivel.api.SipProfile;
import org.welrivel.api.SipProfileState;
import org.welrivel.api.SipUri;
import org.welrivel.db.DBProvider;
import org.welrivel.jni.pjsua;
import org.welrivel.sdk.AbtoApplicationInterface;
import org.welrivel.sdk.AbtoPhone;
import org.welrivel.sdk.AbtoPhoneCfg;
import org.welrivel.sdk.OnInitializeListener.InitializeState;
import org.welrivel.utils.Log;
import org.welrivel.utils.PreferencesWrapper;

/**
 * The SDK's SIP user agent. SIP signalling goes through JAIN-SIP on the sip_host:sip_port
 * settings; its events reach every Messenger that AbtoPhone handed in.
 */
public class ABTOSipService extends Service {
    private static final String THIS_FILE = "ABTOSipService";
    /**
     * Counts the stacks created in this process, so each stack gets its own STACK_NAME: the first
     * is welrivel-1, and a restart after sipStop makes welrivel-2.
     */
    private static int stackCount;

    /**
     * A copy-on-write list, so send can drop a dead Messenger while it iterates, and the binder,
     * the SIP stack thread and the network receiver can all read the list without holding the
     * binder's lock.
     */
    private final List<Messenger> messengers = new CopyOnWriteArrayList<>();
    /**
     * One binder serves the service's whole life, so onBind, onStartCommand and onDestroy all
     * drive the same stack and the same state.
     */
    private final SipServiceBinder binder = new SipServiceBinder();
    private PreferencesWrapper prefs;
    /**
     * Created in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver networkReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = new PreferencesWrapper(this);
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The broadcast's extras are ignored and the current active network is queried
                // instead; with no active network the type is an empty string and connected is
                // false.
                NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                send(AbtoPhone.ON_NETWORK_EVENT, AbtoPhone.NETWORK_TYPE, info == null ? "" : info.getTypeName(),
                        AbtoPhone.NETWORK_CONNECTED, info != null && info.isConnected());
            }
        };
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            // A sticky restart: the stack comes back unless the user quit.
            if (prefs.getPreferenceBooleanValue("has_been_quit")) {
                stopSelf();
                // START_NOT_STICKY keeps the system from restarting the service again after the
                // user has quit.
                return START_NOT_STICKY;
            }
            // sipStart returns at once when a stack already exists, so repeated starts do nothing.
            binder.sipStart();
            return START_STICKY;
        }
        // An optional notification makes the service run in the foreground, with notification id
        // 1.
        Notification notification = intent.getParcelableExtra("SERVICE_START_FOREGROUND");
        if (notification != null) {
            startForeground(1, notification);
        }
        // The stack starts here only when the starter asks for it; otherwise it waits for sipStart
        // or createTransports through the binder.
        if (intent.getBooleanExtra("startSip", false)) {
            binder.sipStart();
        }
        // The starter decides whether the system restarts the service after killing it; such a
        // restart comes back with a null intent and is handled by the branch above.
        return intent.getBooleanExtra("SERVICE_START_STICKY", false) ? START_STICKY : START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Stops the SIP stack and the media engine before the network receiver is removed; sipStop
        // first sends an Expires 0 REGISTER for each registered account.
        binder.sipStop();
        unregisterReceiver(networkReceiver);
        super.onDestroy();
    }

    /**
     * These video helpers are static, so they can be called without a service instance or the
     * binder.
     */
    public static void startVideoPreview(int wndId, boolean start, Surface surface) {
        pjsua.vid_preview_start(wndId, start, surface);
    }

    public static void setVideoWindow(int wndId, Surface surface) {
        pjsua.vid_win_set_surface(wndId, surface);
    }

    public static Rect getRawVideoFrameSize(int callId, boolean incoming) {
        return pjsua.call_get_vid_frame_size(callId, incoming);
    }

    public static Rect getRawVideoFrame(int callId, boolean incoming, long size, int format) {
        return pjsua.call_get_vid_frame(callId, incoming);
    }

    private AudioManager audio() {
        return (AudioManager) getSystemService(AUDIO_SERVICE);
    }

    /**
     * Sends an event to every kept Messenger: the what value, then key and value pairs.
     */
    private void send(int what, Object... extras) {
        // The message is built once as a template, and each Messenger gets its own copy from
        // Message.obtain(msg), because a single Message object can't be queued twice.
        Message msg = Message.obtain(null, what);
        msg.setData(bundle(extras));
        for (Messenger messenger : messengers) {
            try {
                messenger.send(Message.obtain(msg));
            } catch (RemoteException e) {
                // A RemoteException means the receiving side is gone, so that Messenger gets no
                // further events; the copy-on-write list allows removing it in the middle of the
                // loop.
                messengers.remove(messenger);
            }
        }
    }

    /**
     * Builds a Bundle from alternating key and value arguments. Keys must be Strings, or the cast
     * throws, and the count must be even, or indexing past the end throws. Integer, Long and
     * Boolean values keep their types; any other value is stored as its toString, and null as a
     * null string. For example, ("a", 1, "b", 2L, "c", true, "d", null) gives int 1, long 2,
     * boolean true and a null string.
     */
    private static Bundle bundle(Object... extras) {
        Bundle data = new Bundle();
        for (int i = 0; i < extras.length; i += 2) {
            String key = (String) extras[i];
            Object value = extras[i + 1];
            if (value instanceof Integer) data.putInt(key, (Integer) value);
            else if (value instanceof Long) data.putLong(key, (Long) value);
            else if (value instanceof Boolean) data.putBoolean(key, (Boolean) value);
            else data.putString(key, value == null ? null : value.toString());
        }
        return data;
    }

    /**
     * Sets SipManager's authority from the application context on every call, then uses the
     * ContentProvider the application exposes; the cast fails if the application does not
     * implement AbtoApplicationInterface.
     */
    private ContentProvider db() {
        SipManager.initializeSipManagerAuthority(getApplicationContext());
        return ((AbtoApplicationInterface) getApplicationContext()).getContentProvider();
    }

    /**
     * The first IPv4 address of an interface that is up and not loopback, else 127.0.0.1.
     */
    private static String localAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Down and loopback interfaces are skipped; within the others, only IPv4 addresses
                // are taken.
                if (!nif.isUp() || nif.isLoopback()) continue;
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address) return address.getHostAddress();
                }
            }
        } catch (Exception e) {
            Log.w(THIS_FILE, "no network interface", e);
        }
        // Reached when no such address exists or when enumeration throws; a stack bound to
        // loopback can only be reached from this device.
        return "127.0.0.1";
    }

    /**
     * Per-account REGISTER state, kept in registrations under the profile id. Every REGISTER for
     * an account reuses callId, and cseq grows with each send, so responses and timeouts are
     * matched back to the account by Call-ID. code, text, expires and registered are the values
     * getSipProfileState reports.
     */
    private static class Registration {
        SipProfile profile;
        String callId;
        long cseq = 1;
        int code;
        String text = "";
        int expires;
        boolean registered;
    }

    /**
     * One call's signalling state, added to the SipCallSession fields the app reads (callId,
     * callState, mediaHasVideo). callId is the number the app sees, while callIdHeader is the SIP
     * Call-ID that callOf matches incoming messages against. Outgoing calls fill inviteTx;
     * incoming calls fill serverTx and toTag, and every response on the INVITE reuses toTag so all
     * of them belong to one dialog.
     */
    private static class Call extends SipCallSession {
        SipProfile account;
        /**
         * Stays -1 when the call has no account, the same value profileOf treats as no account.
         */
        long accountId = -1;
        String remoteContact;
        String callIdHeader;
        String transport;
        boolean incoming;
        Request invite;
        ClientTransaction inviteTx;
        ServerTransaction serverTx;
        Dialog dialog;
        String toTag;
        /**
         * The creation time, logged as the call's date.
         */
        long start = System.currentTimeMillis();
        /**
         * Zero until the call is confirmed; endCall uses a positive value to tell answered calls
         * from missed ones and to compute the duration.
         */
        long connectTime;
        /**
         * The SDP o= version, increased by one with each SDP this side sends.
         */
        int sdpVersion;
        /**
         * Set by reinvite. A later 2xx to the INVITE then reports hold state 1, and a 2xx with SDP
         * to an UPDATE clears it.
         */
        boolean localHold;
        /** The last SDP this side sent and the last one the peer sent. */
        String localSdp, remoteSdp;
        /** The call whose REFER this call carries out; told of the outcome by NOTIFY. */
        Call referredBy;
    }

    /**
     * The binder AbtoPhone calls and the JAIN-SIP listener; both sides hold its lock.
     */
    private class SipServiceBinder extends ISipService.Stub implements SipListener, AccountManager {
        /**
         * Non-null only between a successful sipStart and sipStop; operations that send anything
         * check it or rely on callers that do.
         */
        private SipStack stack;
        private SipProvider provider;
        private AddressFactory addressFactory;
        private HeaderFactory headerFactory;
        private MessageFactory messageFactory;
        private AuthenticationHelper authHelper;
        /**
         * The address put into every Via, Contact and SDP; sipStart takes it from sip_host, or
         * from localAddress when sip_host is empty, and takes the port from sip_port.
         */
        private String host;
        private int port;
        /** The failed start, told to each Messenger that comes after it. */
        private Bundle initFailure;
        private final Map<Long, Registration> registrations = new HashMap<>();
        /**
         * Keeps insertion order, so getCalls lists calls from oldest to newest.
         */
        private final Map<Integer, Call> calls = new LinkedHashMap<>();
        /**
         * The next call id the app will see; it keeps growing for the binder's whole life and
         * sipStop does not reset it.
         */
        private int nextCallId;
        /** The accounts that other requests go out from, and the rows of sent messages, by Call-ID. */
        private final Map<String, SipProfile> requestAccounts = new HashMap<>();
        private final Map<String, Long> sentMessages = new HashMap<>();
        /** Presence: our subscriptions by buddy URI, the dialogs of those who subscribed to us. */
        private final Map<String, Dialog> buddies = new HashMap<>();
        private final List<Dialog> subscribers = new ArrayList<>();
        /**
         * An ordinal into SipManager.PresenceStatus, as setPresence receives it and notifyPresence
         * reads it.
         */
        private int presenceStatus = SipManager.PresenceStatus.ONLINE.ordinal();
        private String presenceNote = "";
        /** The recorder and the player of each call, by call id (-1 for a player without a call). */
        private final Map<Integer, Integer> recorders = new HashMap<>();
        private final Map<Integer, Integer> players = new HashMap<>();

        @Override
        public synchronized boolean isCreated() {
            return stack != null;
        }

        @Override
        public void refreshVideoDevices() {
            pjsua.vid_dev_refresh();
        }

        @Override
        public void addMessenger(Intent intent) {
            Messenger messenger = intent.getParcelableExtra("EXTRA_MESSENGER");
            // A null Messenger, or one already added, is ignored, so binding again does not
            // produce duplicate events.
            if (messenger == null || messengers.contains(messenger)) return;
            messengers.add(messenger);
            // Read once into a local variable, so the Bundle that is sent is the same one that was
            // tested. A late Messenger therefore learns of a start that failed before it arrived;
            // a successful start is not replayed.
            Bundle failure = initFailure;
            if (failure != null) {
                Message msg = Message.obtain(null, AbtoPhone.ON_INITIALIZE);
                msg.setData(failure);
                try {
                    messenger.send(msg);
                } catch (RemoteException e) {
                    messengers.remove(messenger);
                }
            }
        }

        @Override
        public synchronized void sipStart() {
            // When a stack is already running, a repeat start does nothing, so onStartCommand,
            // createTransports and sticky restarts can all call this method.
            if (stack != null) return;
            String hostSetting = prefs.getPreferenceStringValue("sip_host", "");
            // With an empty sip_host the stack binds to the first non-loopback IPv4 address, and
            // that same host is used in Via, Contact and SDP.
            host = hostSetting.isEmpty() ? localAddress() : hostSetting;
            SipStack newStack = null;
            try {
                // A non-numeric sip_port throws and takes the failure path; the failure message
                // then shows the port left from before, which is 0 before any start.
                port = Integer.parseInt(prefs.getPreferenceStringValue("sip_port", "5060"));
                Properties properties = new Properties();
                properties.setProperty("javax.sip.STACK_NAME", "welrivel-" + (++stackCount));
                // Lets NOTIFYs that belong to no subscription reach processRequest, such as
                // message-summary and refer NOTIFYs.
                properties.setProperty("gov.nist.javax.sip.DELIVER_UNSOLICITED_NOTIFY", "true");
                // one thread reads the UDP messages, so a 180 sent before the 200 isn't overtaken by it
                properties.setProperty("gov.nist.javax.sip.THREAD_POOL_SIZE", "1");
                // made directly: SipFactory looks the classes up through the thread's class loader
                newStack = new SipStackImpl(properties);
                // UDP and TCP share one host and port. The provider is created on UDP and then
                // given TCP, so one provider and this one listener serve both transports.
                ListeningPoint udp = newStack.createListeningPoint(host, port, ListeningPoint.UDP);
                ListeningPoint tcp = newStack.createListeningPoint(host, port, ListeningPoint.TCP);
                provider = newStack.createSipProvider(udp);
                provider.addListeningPoint(tcp);
                provider.addSipListener(this);
                newStack.start();
                addressFactory = new AddressFactoryImpl();
                headerFactory = new HeaderFactoryImpl();
                messageFactory = new MessageFactoryImpl();
                // Digest challenges are answered with the credentials that getCredentials finds by
                // Call-ID.
                authHelper = ((SipStackExt) newStack).getAuthenticationHelper(this, headerFactory);
            } catch (Exception e) {
                Log.e(THIS_FILE, "SIP stack can't start", e);
                // Stops a stack that was created before the failure happened.
                if (newStack != null) newStack.stop();
                // Kept so that Messengers which bind later get the failure through addMessenger;
                // Messengers already present get it right away from the send below.
                initFailure = bundle("init_state", InitializeState.FAIL.getValue(), AbtoPhone.MESSAGE,
                        "SIP stack can't start on " + host + ":" + port + ": " + e.getMessage());
                send(AbtoPhone.ON_INITIALIZE, "init_state", InitializeState.FAIL.getValue(),
                        AbtoPhone.MESSAGE, initFailure.getString(AbtoPhone.MESSAGE));
                return;
            }
            // stack is assigned only after every step has succeeded, so isCreated and the stack
            // checks stay false after a failed start.
            stack = newStack;
            initFailure = null;
            // The sound levels come from the Bluetooth or the normal pair of preferences,
            // depending on whether SCO is on at start; when a preference is unset the level is 1.
            boolean bluetooth = audio().isBluetoothScoOn();
            pjsua.conf_adjust_tx_level(pjsua.SOUND_PORT,
                    prefs.getPreferenceFloatValue(bluetooth ? "snd_bt_speaker_level" : "snd_speaker_level", 1f));
            pjsua.conf_adjust_rx_level(pjsua.SOUND_PORT,
                    prefs.getPreferenceFloatValue(bluetooth ? "snd_bt_mic_level" : "snd_mic_level", 1f));
            pjsua.vid_dev_refresh();
            // SUCCESS goes out before any account registers, so listeners see initialization
            // before any registration events.
            send(AbtoPhone.ON_INITIALIZE, "init_state", InitializeState.SUCCESS.getValue(),
                    AbtoPhone.MESSAGE, "Initialization success");
            // Sends a REGISTER for each stored account.
            addAllAccounts();
        }

        @Override
        public synchronized void sipStop() {
            if (stack == null) return;
            // Must run while the provider and stack still exist, because register uses them to
            // send the Expires 0 REGISTERs.
            removeAllAccounts();
            stack.stop();
            // calls and registrations are not cleared, so a later sipStart reuses each account's
            // Call-ID and CSeq count.
            stack = null;
            provider = null;
            // Forgets the recorder and player ids; the media engine is destroyed next.
            recorders.clear();
            players.clear();
            pjsua.destroy();
        }

        @Override
        public void forceStopService() {
            sipStop();
            stopSelf();
        }

        @Override
        public void stopForeground() {
            // Leaves the foreground and removes the notification, then stops the stack and the
            // service as forceStopService does.
            ABTOSipService.this.stopForeground(STOP_FOREGROUND_REMOVE);
            forceStopService();
        }

        @Override
        public void createTransports() {
            // The UDP and TCP listening points come with the stack; an account chooses one.
            sipStart();
        }

        // ************************* Registration *************************

        @Override
        public synchronized void addAllAccounts() {
            // Without a stack there is no provider to send a REGISTER.
            if (stack == null) return;
            // Reads every column of every account row; each row becomes a SipProfile.
            Cursor c = db().query(SipProfile.ACCOUNT_URI, DBProvider.ACCOUNT_FULL_PROJECTION, null, null, null);
            if (c == null) return;
            try {
                while (c.moveToNext()) {
                    SipProfile profile = new SipProfile(c);
                    // Uses the profile's own timeout as the Expires value; a timeout of 0 would
                    // send an unregister instead.
                    register(profile, profile.reg_timeout);
                }
            } finally {
                c.close();
            }
        }

        @Override
        public synchronized void removeAccount(long accountId) {
            Registration reg = registrations.get(accountId);
            // Unregistering is a REGISTER with Expires 0 on the same Call-ID. The entry stays in
            // registrations, and its 2xx sets registered to false and sends ON_UNREGISTERED. An
            // unknown id or a stopped stack does nothing.
            if (reg != null && stack != null) register(reg.profile, 0);
        }

        @Override
        public synchronized void removeAllAccounts() {
            // Iterates over a copy of the keys; only accounts that are currently registered get an
            // unregister.
            for (Long accountId : new ArrayList<>(registrations.keySet())) {
                if (registrations.get(accountId).registered) removeAccount(accountId);
            }
        }

        @Override
        public synchronized SipProfileState getSipProfileState(long accountId) {
            Registration reg = registrations.get(accountId);
            // An account that was never registered reports code 0, empty text, expiry 0 and not
            // registered.
            if (reg == null) return new SipProfileState(accountId, 0, "", 0, false);
            return new SipProfileState(accountId, reg.code, reg.text, reg.expires, reg.registered);
        }

        /**
         * Sends one REGISTER for the profile with the given Expires, where 0 unregisters. The
         * result arrives later through registrationResponse or processTimeout, matched by the
         * account's fixed Call-ID. Callers hold the lock and need a started stack, because
         * provider and the factories are used.
         */
        private void register(SipProfile profile, int expires) {
            Registration reg = registrations.get(profile.id);
            if (reg == null) {
                reg = new Registration();
                // Created once per account and reused by every later REGISTER, which is how
                // responses and timeouts find their account.
                reg.callId = provider.getNewCallId().getCallId();
                registrations.put(profile.id, reg);
            }
            // Replaced on every call, so a changed profile takes effect in this REGISTER and in
            // getCredentials.
            reg.profile = profile;
            try {
                String transport = transport(profile);
                SipURI requestUri = (SipURI) addressFactory.createURI(profile.reg_uri);
                // Only a transport other than UDP is written into the request URI as a transport
                // parameter.
                if (!ListeningPoint.UDP.equalsIgnoreCase(transport)) requestUri.setTransportParam(transport);
                // The account's address is used as both From and To, because a REGISTER names the
                // registered address in both.
                Address aor = addressFactory.createAddress(profile.acc_id);
                Request request = newRequest(Request.REGISTER, requestUri, aor, aor,
                        headerFactory.createCallIdHeader(reg.callId), reg.cseq++, transport);
                request.addHeader(contact(profile, transport));
                request.addHeader(headerFactory.createExpiresHeader(expires));
                provider.getNewClientTransaction(request).sendRequest();
            } catch (Exception e) {
                Log.e(THIS_FILE, "REGISTER not sent", e);
                // Any failure to build or send the request is reported as 503 with the exception's
                // message, and the account is marked unregistered.
                registrationFailed(profile.id, reg, 503, "Service Unavailable: " + e.getMessage());
            }
        }

        /**
         * Records the failure so getSipProfileState reports it, then tells the app the code and
         * text.
         */
        private void registrationFailed(long accountId, Registration reg, int code, String text) {
            reg.code = code;
            reg.text = text;
            reg.registered = false;
            send(AbtoPhone.ON_REGISTRATION_FAILED, AbtoPhone.ACCOUNT_ID, accountId,
                    AbtoPhone.STATUS_CODE, code, AbtoPhone.STATUS_TEXT, text);
        }

        /**
         * Finds the account whose REGISTER Call-ID matches the response. Provisional responses
         * below 200 are ignored, and 300 or above counts as a failure. For a 2xx, the Expires that
         * was sent decides the outcome: 0 means the account is now unregistered; otherwise it is
         * registered, with the server's Expires if the server sent one, else the requested value.
         * Example: asked 3600, granted 1800 gives expires 1800 and ON_REGISTERED; asked 0 gives
         * expires 0 and ON_UNREGISTERED.
         */
        private void registrationResponse(Response response, Request request) {
            for (Map.Entry<Long, Registration> entry : registrations.entrySet()) {
                Registration reg = entry.getValue();
                if (!reg.callId.equals(callId(response))) continue;
                int code = response.getStatusCode();
                if (code < 200) return;
                if (code >= 300) {
                    registrationFailed(entry.getKey(), reg, code, response.getReasonPhrase());
                    return;
                }
                int asked = ((ExpiresHeader) request.getHeader(ExpiresHeader.NAME)).getExpires();
                ExpiresHeader granted = (ExpiresHeader) response.getHeader(ExpiresHeader.NAME);
                reg.code = code;
                reg.text = response.getReasonPhrase();
                reg.expires = asked == 0 ? 0 : granted != null ? granted.getExpires() : asked;
                reg.registered = asked != 0;
                send(asked == 0 ? AbtoPhone.ON_UNREGISTERED : AbtoPhone.ON_REGISTERED,
                        AbtoPhone.ACCOUNT_ID, entry.getKey());
                return;
            }
        }

        // ************************* Requests *************************

        private String transport(SipProfile profile) {
            // Maps the profile's transport number through AbtoPhoneCfg.SignalingTransportType,
            // using value 0 for a null profile; the string form goes into Via headers and
            // transport parameters.
            return AbtoPhoneCfg.SignalingTransportType.getTypeByValue(profile == null ? 0 : profile.transport).toString();
        }

        /**
         * The Call-ID value that registrations, calls, sent messages and credentials are all
         * matched by.
         */
        private String callId(javax.sip.message.Message message) {
            return ((CallIdHeader) message.getHeader(CallIdHeader.NAME)).getCallId();
        }

        /**
         * The Contact URI is user@host:port, built from this stack's own host and port; the user
         * part comes from the account's address, and there is none when the profile is null. A
         * transport other than UDP adds a transport parameter.
         */
        private ContactHeader contact(SipProfile profile, String transport) throws ParseException {
            SipURI uri = addressFactory.createSipURI(
                    profile == null ? null : ((SipURI) addressFactory.createURI(profile.acc_id)).getUser(), host);
            uri.setPort(port);
            if (!ListeningPoint.UDP.equalsIgnoreCase(transport)) uri.setTransportParam(transport);
            return headerFactory.createContactHeader(addressFactory.createAddress(uri));
        }

        /**
         * Builds the base request: one Via for this host, port and transport, a From tag taken
         * from the nanosecond clock in hex, a To with no tag, and Max-Forwards 70. Callers add
         * Contact, Expires and bodies.
         */
        private Request newRequest(String method, URI requestUri, Address from, Address to, CallIdHeader callId,
                                   long cseq, String transport) throws Exception {
            List<ViaHeader> via = new ArrayList<>();
            via.add(headerFactory.createViaHeader(host, port, transport, null));
            Request request = messageFactory.createRequest(requestUri, method, callId,
                    headerFactory.createCSeqHeader(cseq, method),
                    headerFactory.createFromHeader(from, Long.toHexString(System.nanoTime())),
                    headerFactory.createToHeader(to, null), via, headerFactory.createMaxForwardsHeader(70));
            return request;
        }

        /**
         * -1 gives null without reading the database; any other id loads all columns from the
         * accounts table on every call.
         */
        private SipProfile profileOf(long accountId) {
            return accountId == -1 ? null : SipProfile.getProfileFromDbId(ABTOSipService.this, accountId,
                    DBProvider.ACCOUNT_FULL_PROJECTION);
        }

        /**
         * Reached from handleChallenge inside processResponse, which already holds the binder
         * lock. The account is looked up by the request's Call-ID in registrations, then in calls,
         * then in out-of-dialog requests, and a later match overrides an earlier one. With no
         * match, the user name and password are empty. The realm from the challenge is handed back
         * as the domain.
         */
        @Override
        public UserCredentials getCredentials(ClientTransaction challenged, String realm) {
            String callId = callId(challenged.getRequest());
            SipProfile found = null;
            for (Registration reg : registrations.values()) {
                if (reg.callId.equals(callId)) found = reg.profile;
            }
            for (Call call : calls.values()) {
                if (call.callIdHeader.equals(callId)) found = call.account;
            }
            if (requestAccounts.containsKey(callId)) found = requestAccounts.get(callId);
            final SipProfile profile = found;
            return new UserCredentials() {
                public String getUserName() { return profile == null ? "" : profile.username; }

                public String getPassword() { return profile == null ? "" : profile.password; }

                public String getSipDomain() { return realm; }
            };
        }

        // ************************* Calls *************************

        @Override
        public synchronized SipCallSession[] getCalls() {
            // Ended calls are still listed until newCall prunes them.
            return calls.values().toArray(new SipCallSession[0]);
        }

        @Override
        public synchronized boolean setCurrentCall(int callId) {
            Call call = calls.get(callId);
            // An unknown or ended call is refused with false; otherwise only the app is told, and
            // no SIP is sent.
            if (call == null || call.isAfterEnded()) return false;
            send(AbtoPhone.SET_CALL_ID, AbtoPhone.CALL_ID, callId);
            return true;
        }

        private Call newCall(boolean incoming) {
            // Ended sessions stay listed until the next call starts.
            calls.values().removeIf(SipCallSession::isAfterEnded);
            Call call = new Call();
            // Ids start at 0 and are never reused while the binder lives, even after ended calls
            // are pruned.
            call.callId = nextCallId++;
            call.incoming = incoming;
            calls.put(call.callId, call);
            return call;
        }

        /**
         * Matches on the SIP Call-ID and skips ended calls, so a late message for a finished call
         * finds nothing.
         */
        private Call callOf(javax.sip.message.Message message) {
            String callId = callId(message);
            for (Call call : calls.values()) {
                if (call.callIdHeader.equals(callId) && !call.isAfterEnded()) return call;
            }
            return null;
        }

        @Override
        public int makeCall(String callee, long accountId) {
            return makeCallWithOptions(callee, accountId, new Bundle());
        }

        @Override
        public synchronized int makeCallWithOptions(String callee, long accountId, Bundle options) {
            // The only option read is opt_call_video.
            return placeCall(callee, accountId, options.getBoolean("opt_call_video", false), null);
        }

        /**
         * Sends the INVITE, with the extra header when one is given, and returns the call id or -1.
         */
        private int placeCall(String callee, long accountId, boolean video, javax.sip.header.Header extra) {
            // A -1 accountId gives a null account; destination then fails for a bare number, which
            // needs the account's domain, and the failure is reported as 400 below.
            SipProfile account = profileOf(accountId);
            try {
                if (stack == null) throw new IllegalStateException("SIP stack not started");
                Address to = destination(callee, account);
                // A transport parameter written in the callee's URI takes precedence over the
                // account's transport.
                String uriTransport = ((SipURI) to.getURI()).getTransportParam();
                String transport = uriTransport != null ? uriTransport.toLowerCase() : transport(account);
                Request invite = outOfDialog(Request.INVITE, to, account, transport);
                // The call is created only after the INVITE has been built, so a bad destination
                // adds no session; newCall also prunes ended calls here.
                Call call = newCall(false);
                call.account = account;
                call.accountId = accountId;
                call.transport = transport;
                call.remoteContact = to.toString();
                call.mediaHasVideo = video;
                call.callIdHeader = callId(invite);
                if (extra != null) invite.addHeader(extra);
                // The SDP is built after newCall because its media port and o= id come from the
                // call id.
                setSdp(invite, call, false);
                call.callState = SipCallSession.STATE_CALLING;
                call.invite = invite;
                // The dialog is taken from the client transaction before sending, so ACK and
                // in-dialog requests have one; processResponse may replace it with the dialog from
                // the response.
                call.inviteTx = provider.getNewClientTransaction(invite);
                call.dialog = call.inviteTx.getDialog();
                call.inviteTx.sendRequest();
                return call.callId;
            } catch (Exception e) {
                Log.e(THIS_FILE, "call not placed", e);
                send(AbtoPhone.ON_CALL_ERROR, AbtoPhone.REMOTE_CONTACT, callee, AbtoPhone.MESSAGE,
                        String.valueOf(e.getMessage()), AbtoPhone.CODE, e instanceof ParseException ? 400 : 503);
                return -1;
            }
        }

        /**
         * A full SIP URI as given; a bare number or user at the account's domain.
         */
        private Address destination(String callee, SipProfile account) throws ParseException {
            String destination = callee == null ? "" : callee.trim();
            try {
                if (destination.isEmpty()) throw new ParseException("empty", 0);
                // The case-insensitive pattern accepts an optional quoted display name and an
                // optional < before sip: or sips:. Anything else is treated as a user part, so
                // 1001 with account domain d becomes sip:1001@d.
                if (!destination.matches("(?is)^(\"[^\"]*\"\\s*)?<?sips?:.*")) {
                    destination = "sip:" + destination + "@" + account.getSipDomain();
                }
                Address to = addressFactory.createAddress(destination);
                // A URI with an empty host is rejected too, and a non-SIP URI fails the cast.
                if (((SipURI) to.getURI()).getHost().isEmpty()) throw new ParseException(destination, 0);
                return to;
            } catch (Exception e) {
                // Every failure, including a null account, becomes one ParseException naming the
                // destination.
                throw new ParseException("Bad destination [" + destination + "]", 0);
            }
        }

        /**
         * Puts this side's SDP offer or answer in the message: audio, video too when the call has it.
         */
        private void setSdp(javax.sip.message.Message message, Call call, boolean hold) throws ParseException {
            // Each call gets a block of four ports from 40000: audio uses the base and video uses
            // the base plus two. Call id 3 gives audio 40012 and video 40014; the ports repeat
            // every 5000 calls, so id 5003 uses 40012 again.
            int mediaPort = 40000 + 4 * (call.callId % 5000);
            // The o= session id is 1000 plus the call id, and the version grows with each SDP
            // sent, so a new offer is seen as changed. Payloads 0, 8 and 101 are mapped by the
            // rtpmap lines, and hold turns each stream's direction into sendonly.
            String sdp = "v=0\r\no=- " + (1000 + call.callId) + " " + (call.sdpVersion++) + " IN IP4 " + host
                    + "\r\ns=-\r\nc=IN IP4 " + host + "\r\nt=0 0\r\n"
                    + "m=audio " + mediaPort + " RTP/AVP 0 8 101\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:8 PCMA/8000\r\n"
                    + "a=rtpmap:101 telephone-event/8000\r\na=" + (hold ? "sendonly" : "sendrecv") + "\r\n";
            if (call.mediaHasVideo) {
                sdp += "m=video " + (mediaPort + 2) + " RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na="
                        + (hold ? "sendonly" : "sendrecv") + "\r\n";
            }
            // Kept so that mediaState can hand both SDPs to the media engine.
            call.localSdp = sdp;
            message.setContent(sdp, headerFactory.createContentTypeHeader("application", "sdp"));
        }

        /**
         * Hands the negotiated session to the media engine and tells its windows; a render window's
         * format is known from then on.
         */
        private void mediaState(Call call, int holdState) {
            // remoteSdp must already hold the peer's latest offer or answer.
            pjsua.call_set_media(call.callId, call.localSdp, call.remoteSdp);
            // A negative window id means there is no remote video window, and then no format event
            // is sent.
            int remoteWindow = pjsua.call_get_vid_win(call.callId, true);
            send(AbtoPhone.ON_MEDIA_STATE, AbtoPhone.HOLD_STATUS, holdState,
                    AbtoPhone.LOCAL_WND_ID, pjsua.call_get_vid_win(call.callId, false),
                    AbtoPhone.REMOTE_WND_ID, remoteWindow, AbtoPhone.CALL_ID, call.callId);
            if (remoteWindow >= 0) {
                Rect format = pjsua.call_get_vid_frame_size(call.callId, true);
                // In this event, the CALL_ID field carries the remote window id rather than the
                // call id.
                send(AbtoPhone.ON_VIDEO_FMT_CHANGED, AbtoPhone.CALL_ID, remoteWindow,
                        AbtoPhone.FMT_WIDTH, format.width(), AbtoPhone.FMT_HEIGHT, format.height());
            }
        }

        /**
         * Reports the call's current ZRTP SAS and its verified flag as 1 or 0; zrtpSASVerified and
         * zrtpSASRevoke call it again after changing the flag.
         */
        private void showSas(int callId) {
            send(AbtoPhone.ON_ZRTP_SHOW_SAS, AbtoPhone.CALL_ID, callId, AbtoPhone.ZRTP_SAS_KEY,
                    pjsua.zrtp_get_sas(callId), AbtoPhone.ZRTP_SAS_VERIFIED_KEY, pjsua.zrtp_is_verified(callId) ? 1 : 0);
        }

        /**
         * Runs when an outgoing call gets its first 2xx or an incoming call gets its ACK. It sets
         * the connect time that endCall turns into a duration, sends CONFIRMED with the packet,
         * starts the media and reports ZRTP, with the secure state true when the engine has a
         * non-empty SAS.
         */
        private void confirmed(Call call, javax.sip.message.Message packet) {
            call.callState = SipCallSession.STATE_CONFIRMED;
            call.connectTime = System.currentTimeMillis();
            send(AbtoPhone.CONFIRMED, AbtoPhone.CALL_ID, call.callId, AbtoPhone.REMOTE_CONTACT, call.remoteContact,
                    AbtoPhone.SIP_PACKET, packet.toString());
            mediaState(call, 0);
            showSas(call.callId);
            send(AbtoPhone.ON_ZRTP_SECURE_STATE, AbtoPhone.CALL_ID, call.callId,
                    AbtoPhone.ZRTP_SECURE_STATE_KEY, !pjsua.zrtp_get_sas(call.callId).isEmpty());
        }

        /**
         * Ends the call: writes its call log row, tells the app of the row, then of the end.
         */
        private void endCall(Call call, int code, String reason, javax.sip.message.Message packet) {
            // An ended call returns at once, so the BYE, CANCEL, timeout and hangup paths can each
            // call this without writing a second log row.
            if (call.isAfterEnded()) return;
            boolean connected = call.connectTime > 0;
            call.callState = SipCallSession.STATE_DISCONNECTED;
            // Recording and playback for the call are stopped before its media is.
            stopRecording(call.callId);
            stopWaveFile(call.callId);
            pjsua.call_media_stop(call.callId);
            ContentValues row = new ContentValues();
            row.put("account_id", call.account == null ? "" : call.account.acc_id);
            row.put("number", call.remoteContact);
            row.put("date", call.start);
            // Whole seconds from connect until now; a call that was never confirmed gets 0.
            // Example: connected 65 400 ms ago gives 65.
            row.put("duration", connected ? (System.currentTimeMillis() - call.connectTime) / 1000 : 0);
            // Outgoing calls are logged as outgoing whatever the result; incoming calls are logged
            // as incoming only when they were confirmed, and as missed otherwise.
            row.put("type", !call.incoming ? android.provider.CallLog.Calls.OUTGOING_TYPE
                    : connected ? android.provider.CallLog.Calls.INCOMING_TYPE : android.provider.CallLog.Calls.MISSED_TYPE);
            row.put("status_code", code);
            row.put("status_text", reason);
            Uri inserted = db().insert(SipManager.CALLLOG_URI, row);
            // -1 when the provider returned no row.
            long logId = inserted == null ? -1 : ContentUris.parseId(inserted);
            // The broadcast is limited to this app's package and carries the id as a long; the
            // Messenger event below carries it cast to int.
            sendBroadcast(new Intent(AbtoPhone.ACTION_CALL_LOG_ADDED).setPackage(getPackageName())
                    .putExtra(AbtoPhone.CALL_LOG_ID, logId));
            send(AbtoPhone.DISCONNECTED, AbtoPhone.CALL_LOG_ID, (int) logId, AbtoPhone.CALL_ID, call.callId,
                    AbtoPhone.CODE, code, AbtoPhone.MESSAGE, reason, AbtoPhone.REMOTE_CONTACT, call.remoteContact,
                    AbtoPhone.SIP_PACKET, packet == null ? "" : packet.toString());
        }

        /**
         * Builds a response to the request. For a call that has a to-tag, which means an incoming
         * call, that tag is set, so 180, 200 and final rejections all belong to one dialog. With a
         * null call, the To header stays as the request had it.
         */
        private Response response(int code, Request request, Call call) throws Exception {
            Response response = messageFactory.createResponse(code, request);
            if (call != null && call.toTag != null) {
                ((ToHeader) response.getHeader(ToHeader.NAME)).setTag(call.toTag);
            }
            return response;
        }

        @Override
        public synchronized void answer(int callId, int statusCode, boolean withVideo) {
            Call call = calls.get(callId);
            // Only an incoming call that is not past STATE_EARLY in SipCallSession's ordering can
            // be answered, so a second answer after the 200 is ignored.
            if (call == null || !call.incoming || call.callState > SipCallSession.STATE_EARLY) return;
            try {
                // A status of 300 or more rejects the call instead, through hangup with that code.
                if (statusCode >= 300) {
                    hangup(callId, statusCode);
                    return;
                }
                // Video stays on only when the offer had it and the caller also asks for it.
                call.mediaHasVideo = withVideo && call.mediaHasVideo;
                Response ok = response(Response.OK, call.invite, call);
                ok.addHeader(contact(call.account, call.transport));
                setSdp(ok, call, false);
                call.serverTx.sendResponse(ok);
                // The call stays CONNECTING until the ACK arrives, and then processRequest calls
                // confirmed.
                call.callState = SipCallSession.STATE_CONNECTING;
            } catch (Exception e) {
                Log.e(THIS_FILE, "answer failed", e);
            }
        }

        @Override
        public synchronized void hangup(int callId, int statusCode) {
            Call call = calls.get(callId);
            if (call == null || call.isAfterEnded()) return;
            try {
                // From CONNECTING onwards there is a dialog to end with BYE; the call ends locally
                // right away, without waiting for the BYE's response.
                if (call.callState >= SipCallSession.STATE_CONNECTING) {
                    Request bye = call.dialog.createRequest(Request.BYE);
                    call.dialog.sendRequest(provider.getNewClientTransaction(bye));
                    endCall(call, Response.OK, "Normal call clearing", bye);
                } else if (call.incoming) {
                    // An unanswered incoming call is rejected with the given code, where 0 means
                    // 603 Decline.
                    int code = statusCode == 0 ? Response.DECLINE : statusCode;
                    Response response = response(code, call.invite, call);
                    call.serverTx.sendResponse(response);
                    endCall(call, code, response.getReasonPhrase(), response);
                } else {
                    // the 487 that answers the INVITE ends the call
                    provider.getNewClientTransaction(call.inviteTx.createCancel()).sendRequest();
                }
            } catch (Exception e) {
                Log.e(THIS_FILE, "hangup failed", e);
                // If any step throws, the call is still marked as ended, with 487.
                endCall(call, Response.REQUEST_TERMINATED, "Request Terminated", null);
            }
        }

        /**
         * Handles every response. The order matters: digest challenges are handled first, then
         * REGISTER, then MESSAGE statuses, then UPDATE answers, then INVITE responses, and each of
         * the first three returns when it applies.
         */
        @Override
        public synchronized void processResponse(ResponseEvent event) {
            Response response = event.getResponse();
            ClientTransaction tx = event.getClientTransaction();
            String method = ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getMethod();
            int code = response.getStatusCode();
            try {
                // A 401 or 407 is answered only once. If a request that already carries
                // Authorization or Proxy-Authorization is challenged again, it falls through and
                // is treated as a final failure, for example as registrationFailed for a REGISTER.
                if ((code == Response.UNAUTHORIZED || code == Response.PROXY_AUTHENTICATION_REQUIRED) && tx != null
                        && tx.getRequest().getHeader("Authorization") == null
                        && tx.getRequest().getHeader("Proxy-Authorization") == null) {
                    ClientTransaction retry = authHelper.handleChallenge(response, tx, provider, 5);
                    Call call = callOf(response);
                    // For an INVITE, the call moves to the new transaction, dialog and request, so
                    // a later CANCEL or ACK uses the authenticated ones.
                    if (call != null && Request.INVITE.equals(method)) {
                        call.inviteTx = retry;
                        call.dialog = retry.getDialog();
                        call.invite = retry.getRequest();
                    }
                    retry.sendRequest();
                    return;
                }
            } catch (Exception e) {
                Log.e(THIS_FILE, "challenge not answered", e);
            }
            // A REGISTER response only updates its registration; one that arrives without its
            // client transaction is dropped.
            if (Request.REGISTER.equals(method)) {
                if (tx != null) registrationResponse(response, tx.getRequest());
                return;
            }
            // Only a final response settles a sent message, and its row id leaves sentMessages so
            // that later duplicates are ignored.
            if (Request.MESSAGE.equals(method) && code >= 200 && sentMessages.containsKey(callId(response))) {
                messageStatus(sentMessages.remove(callId(response)), code);
                return;
            }
            Call call = callOf(response);
            // A 2xx with SDP to an UPDATE carries the peer's answer, and the media restarts with
            // it, not held.
            if (call != null && Request.UPDATE.equals(method) && code >= 200 && code < 300
                    && response.getRawContent() != null) {
                call.localHold = false;
                call.remoteSdp = body(response);
                mediaState(call, 0);
            }
            // Beyond this point only INVITE responses, initial or re-INVITE, on a live call are
            // handled.
            if (call == null || !Request.INVITE.equals(method)) return;
            try {
                // For a call that was placed because of a received REFER, the first final response
                // is reported once to the transferor by NOTIFY.
                if (code >= 200 && call.referredBy != null) {
                    notifyRefer(call.referredBy, code, response.getReasonPhrase());
                    call.referredBy = null;
                }
                if (code < 200) {
                    // The first provisional response above 100, such as 180 or 183, moves the call
                    // to EARLY and raises remote alerting; 100 Trying and any later provisional
                    // response raise nothing.
                    if (code > 100 && call.callState < SipCallSession.STATE_EARLY) {
                        call.callState = SipCallSession.STATE_EARLY;
                        send(AbtoPhone.ON_REMOTE_ALLERTING, AbtoPhone.ACCOUNT_ID, call.accountId,
                                AbtoPhone.STATUS_CODE, code, AbtoPhone.CALL_ID, call.callId);
                    }
                } else if (code < 300) {
                    // The response's dialog is preferred, and the stored dialog is used when the
                    // event has none.
                    Dialog dialog = event.getDialog() != null ? event.getDialog() : call.dialog;
                    // The ACK uses the CSeq number of this 2xx, so an ACK for a re-INVITE matches
                    // that re-INVITE.
                    dialog.sendAck(dialog.createAck(((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getSeqNumber()));
                    call.dialog = dialog;
                    call.remoteSdp = body(response);
                    call.mediaHasVideo = call.mediaHasVideo && call.remoteSdp.contains("m=video");
                    // The first 2xx confirms the call; a 2xx to a later re-INVITE only renews the
                    // media, with hold state 1 when this side has put the call on hold.
                    if (call.callState != SipCallSession.STATE_CONFIRMED) {
                        confirmed(call, response);
                    } else {
                        mediaState(call, call.localHold ? 1 : 0);
                    }
                } else if (call.callState != SipCallSession.STATE_CONFIRMED) {
                    endCall(call, code, response.getReasonPhrase(), response);
                }
            } catch (Exception e) {
                Log.e(THIS_FILE, "response not handled", e);
            }
        }

        /**
         * Dispatches received requests. ACK is handled first because it gets no response; every
         * other request uses the event's server transaction or a new one. Most methods are
         * answered 200 before they are acted on, and methods not listed get 501.
         */
        @Override
        public synchronized void processRequest(RequestEvent event) {
            Request request = event.getRequest();
            String method = request.getMethod();
            try {
                if (Request.ACK.equals(method)) {
                    Call call = callOf(request);
                    // An ACK confirms an answered incoming call only while it is CONNECTING; an
                    // ACK for a re-INVITE answer finds the call CONFIRMED and does nothing.
                    if (call != null && call.callState == SipCallSession.STATE_CONNECTING) confirmed(call, request);
                    return;
                }
                ServerTransaction tx = event.getServerTransaction() != null ? event.getServerTransaction()
                        : provider.getNewServerTransaction(request);
                Call call = callOf(request);
                switch (method) {
                    case Request.INVITE:
                        // An INVITE with an unknown Call-ID, or one whose call has ended, starts a
                        // new incoming call; an INVITE on a live call is a re-INVITE.
                        if (call == null) incomingCall(request, tx);
                        else offerReceived(call, request, tx);
                        break;
                    case Request.UPDATE:
                        offerReceived(call, request, tx);
                        break;
                    case Request.INFO:
                        tx.sendResponse(response(Response.OK, request, null));
                        // Takes the first non-space character after Signal= as the tone and sends
                        // its character code; a body of Signal= # gives '#'.
                        Matcher signal = Pattern.compile("Signal=\\s*(\\S)").matcher(body(request));
                        if (call != null && signal.find()) {
                            send(AbtoPhone.ON_DTMF_RECEIVED, AbtoPhone.DTMF_TONE, (int) signal.group(1).charAt(0),
                                    AbtoPhone.CALL_ID, call.callId);
                        }
                        break;
                    case Request.REFER:
                        referReceived(call, request, tx);
                        break;
                    case Request.BYE:
                        tx.sendResponse(response(Response.OK, request, null));
                        // A BYE for an unknown call is still answered 200.
                        if (call != null) endCall(call, Response.OK, "Normal call clearing", request);
                        break;
                    case Request.CANCEL:
                        tx.sendResponse(response(Response.OK, request, null));
                        // A CANCEL ends only a call that has not been answered yet: the pending
                        // INVITE gets 487, then the call ends as 487. A CANCEL that comes after
                        // answering only gets its 200.
                        if (call != null && call.callState < SipCallSession.STATE_CONNECTING) {
                            call.serverTx.sendResponse(response(Response.REQUEST_TERMINATED, call.invite, call));
                            endCall(call, Response.REQUEST_TERMINATED, "Request Terminated", request);
                        }
                        break;
                    case Request.OPTIONS:
                        tx.sendResponse(response(Response.OK, request, null));
                        break;
                    case Request.MESSAGE:
                        tx.sendResponse(response(Response.OK, request, null));
                        messageReceived(request);
                        break;
                    case Request.NOTIFY:
                        tx.sendResponse(response(Response.OK, request, null));
                        // The call is looked up by Call-ID, so a refer NOTIFY inside a call's
                        // dialog finds that call.
                        notifyReceived(request, call);
                        break;
                    case Request.SUBSCRIBE:
                        subscribeReceived(request, tx);
                        break;
                    default:
                        tx.sendResponse(response(Response.NOT_IMPLEMENTED, request, null));
                }
            } catch (Exception e) {
                Log.e(THIS_FILE, method + " not handled", e);
            }
        }

        /**
         * The registered account whose user the request is addressed to, or null.
         */
        private SipProfile accountFor(Request request) throws ParseException {
            String user = ((SipURI) request.getRequestURI()).getUser();
            for (Registration reg : registrations.values()) {
                // Compares only the user part of the Request-URI with each account's address, and
                // the first match wins. A URI without a user matches nothing, and only accounts
                // this binder has sent a REGISTER for are searched.
                if (user != null && user.equals(((SipURI) addressFactory.createURI(reg.profile.acc_id)).getUser())) {
                    return reg.profile;
                }
            }
            return null;
        }

        /**
         * Builds an incoming call from a new INVITE and sends 180 Ringing at once with a fresh
         * to-tag. Then it either tells the app with INCOMING, or, when a Replaces header names a
         * confirmed call, answers the new call and hangs up the named one.
         */
        private void incomingCall(Request invite, ServerTransaction tx) throws Exception {
            Call call = newCall(true);
            call.invite = invite;
            call.serverTx = tx;
            call.dialog = tx.getDialog();
            call.callIdHeader = callId(invite);
            // One to-tag per call, which response() reuses for the 180, the 200 and any rejection.
            call.toTag = Long.toHexString(System.nanoTime());
            call.remoteContact = ((FromHeader) invite.getHeader(FromHeader.NAME)).getAddress().toString();
            // The transport from the top Via is reused for every Contact header on this call.
            call.transport = ((ViaHeader) invite.getHeader(ViaHeader.NAME)).getTransport().toLowerCase();
            call.remoteSdp = body(invite);
            // The call counts as video when the offer has a video line; answer may switch that
            // off.
            call.mediaHasVideo = call.remoteSdp.contains("m=video");
            // May be null when no account's user matches; the call then has account id -1, and its
            // Contacts have no user part.
            call.account = accountFor(invite);
            call.accountId = call.account == null ? -1 : call.account.id;
            Response ringing = response(Response.RINGING, invite, call);
            ringing.addHeader(contact(call.account, call.transport));
            tx.sendResponse(ringing);
            call.callState = SipCallSession.STATE_INCOMING;
            javax.sip.header.Header replaces = invite.getHeader("Replaces");
            if (replaces != null) {
                // takes the place of the confirmed call it names: answered at once, the other ended
                String replacedId = replaces.toString().replaceFirst("(?i)^Replaces:\\s*", "").split(";")[0].trim();
                for (Call replaced : new ArrayList<>(calls.values())) {
                    if (replaced.callIdHeader.equals(replacedId) && replaced.callState == SipCallSession.STATE_CONFIRMED) {
                        // answer and hangup re-enter the binder's lock, which Java's reentrant
                        // monitors allow.
                        answer(call.callId, Response.OK, call.mediaHasVideo);
                        hangup(replaced.callId, 0);
                        return;
                    }
                }
            }
            send(AbtoPhone.INCOMING, AbtoPhone.REMOTE_CONTACT, call.remoteContact, AbtoPhone.ACCOUNT_ID, call.accountId,
                    AbtoPhone.CALL_ID, call.callId, AbtoPhone.SIP_PACKET, invite.toString());
        }

        @Override
        public synchronized void processTimeout(TimeoutEvent event) {
            // Server transaction timeouts are ignored.
            if (event.isServerTransaction()) return;
            Request request = event.getClientTransaction().getRequest();
            if (Request.REGISTER.equals(request.getMethod())) {
                for (Map.Entry<Long, Registration> entry : registrations.entrySet()) {
                    if (entry.getValue().callId.equals(callId(request))) {
                        // A REGISTER that gets no answer marks its account as failed with 408.
                        registrationFailed(entry.getKey(), entry.getValue(), Response.REQUEST_TIMEOUT, "Request Timeout");
                    }
                }
            } else if (Request.INVITE.equals(request.getMethod())) {
                Call call = callOf(request);
                // An unanswered INVITE ends the call as 408.
                if (call != null) endCall(call, Response.REQUEST_TIMEOUT, "Request Timeout", null);
            } else if (sentMessages.containsKey(callId(request))) {
                messageStatus(sentMessages.remove(callId(request)), Response.REQUEST_TIMEOUT);
            }
        }

        /**
         * I/O errors, ended transactions and ended dialogs are not acted on.
         */
        @Override
        public void processIOException(IOExceptionEvent event) {
        }

        @Override
        public void processTransactionTerminated(TransactionTerminatedEvent event) {
        }

        @Override
        public void processDialogTerminated(DialogTerminatedEvent event) {
        }

        // ************************* In-call signalling *************************

        /**
         * Sends a request in the call's dialog, with this side's SDP when sdp is set.
         */
        private void sendInDialog(Call call, String method, boolean sdp, boolean hold) throws Exception {
            Request request = call.dialog.createRequest(method);
            // Each in-dialog request carries this side's Contact.
            request.addHeader(contact(call.account, call.transport));
            if (sdp) setSdp(request, call, hold);
            call.dialog.sendRequest(provider.getNewClientTransaction(request));
        }

        /**
         * Only a confirmed call accepts hold, re-INVITE, UPDATE, DTMF and transfer; anything else
         * gives null, and the caller returns.
         */
        private Call confirmedCall(int callId) {
            Call call = calls.get(callId);
            return call != null && call.callState == SipCallSession.STATE_CONFIRMED ? call : null;
        }

        /**
         * Hold is a re-INVITE with unhold false; taking the call off hold is reinvite with true.
         */
        @Override
        public synchronized void hold(int callId) {
            reinvite(callId, false);
        }

        /**
         * Re-INVITEs the call: with unhold its media flows both ways, else it is held (sendonly).
         */
        @Override
        public synchronized void reinvite(int callId, boolean unhold) {
            Call call = confirmedCall(callId);
            if (call == null) return;
            try {
                // localHold is set before sending, so the 2xx's media event shows hold state 1; it
                // stays set if sending fails.
                call.localHold = !unhold;
                sendInDialog(call, Request.INVITE, true, !unhold);
            } catch (Exception e) {
                Log.e(THIS_FILE, "re-INVITE not sent", e);
            }
        }

        @Override
        public synchronized void updateCallOptions(int callId, Bundle options) {
            Call call = confirmedCall(callId);
            if (call == null) return;
            // Only opt_call_video is read, and when it is absent the current setting is kept; the
            // re-INVITE keeps the current hold state.
            call.mediaHasVideo = options.getBoolean("opt_call_video", call.mediaHasVideo);
            reinvite(callId, !call.localHold);
        }

        @Override
        public synchronized void callUpdate(int callId, boolean withVideo, boolean flag) {
            Call call = confirmedCall(callId);
            if (call == null) return;
            try {
                call.mediaHasVideo = withVideo;
                // flag decides whether the UPDATE carries SDP, and video is set either way; any
                // SDP sent is not held.
                sendInDialog(call, Request.UPDATE, flag, false);
            } catch (Exception e) {
                Log.e(THIS_FILE, "UPDATE not sent", e);
            }
        }

        /**
         * Answers a re-INVITE or UPDATE; an SDP offer is answered and ends in a media state event.
         */
        private void offerReceived(Call call, Request request, ServerTransaction tx) throws Exception {
            if (call == null) {
                // A re-INVITE or UPDATE that belongs to no live call gets 481.
                tx.sendResponse(response(Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST, request, null));
                return;
            }
            String offer = body(request);
            Response ok = response(Response.OK, request, null);
            ok.addHeader(contact(call.account, call.transport));
            // Without SDP, the 200 carries none and the media is left untouched.
            if (!offer.isEmpty()) {
                call.remoteSdp = offer;
                // Video follows the offer here, whatever was chosen before.
                call.mediaHasVideo = offer.contains("m=video");
                setSdp(ok, call, false);
            }
            tx.sendResponse(ok);
            if (Request.UPDATE.equals(request.getMethod())) {
                send(AbtoPhone.ON_SIP_MSG_UPDATE_EVENT, AbtoPhone.ACCOUNT_ID, call.accountId,
                        AbtoPhone.CALL_ID, call.callId, AbtoPhone.MESSAGE, offer);
            }
            if (!offer.isEmpty()) {
                // Hold state 2 when the peer offers sendonly or inactive, otherwise 0, which also
                // serves as taking the call off hold.
                mediaState(call, offer.contains("a=sendonly") || offer.contains("a=inactive") ? 2 : 0);
            }
        }

        @Override
        public synchronized void sendDtmf(int callId, int keyCode) {
            Call call = confirmedCall(callId);
            String keys = "0123456789*#__________ABCD_F";
            // keyCode minus 7 indexes the keys string: 7 to 16 give 0 to 9, 17 gives *, 18 gives
            // #, 29 to 32 give A to D, and 34 gives F. Codes below 7 or above 34, or codes that
            // land on '_', send nothing.
            if (call == null || keyCode < 7 || keyCode > 34 || keys.charAt(keyCode - 7) == '_') return;
            try {
                Request info = call.dialog.createRequest(Request.INFO);
                // Sent as an INFO with a dtmf-relay body, the form that processRequest parses when
                // it receives one; Duration is always 160.
                info.setContent("Signal=" + keys.charAt(keyCode - 7) + "\r\nDuration=160\r\n",
                        headerFactory.createContentTypeHeader("application", "dtmf-relay"));
                call.dialog.sendRequest(provider.getNewClientTransaction(info));
            } catch (Exception e) {
                Log.e(THIS_FILE, "INFO not sent", e);
            }
        }

        /**
         * Blind transfer: sends a REFER with the target as Refer-To in the call's dialog, and
         * progress comes back as refer NOTIFYs that notifyReceived handles. A target that does not
         * parse as an address sends nothing.
         */
        @Override
        public synchronized void xfer(int callId, String target) {
            Call call = confirmedCall(callId);
            if (call == null) return;
            try {
                Request refer = call.dialog.createRequest(Request.REFER);
                refer.addHeader(headerFactory.createReferToHeader(addressFactory.createAddress(target)));
                refer.addHeader(contact(call.account, call.transport));
                call.dialog.sendRequest(provider.getNewClientTransaction(refer));
            } catch (Exception e) {
                Log.e(THIS_FILE, "REFER not sent", e);
            }
        }

        /**
         * REFERs the call to the other call's remote party, replacing that other call.
         */
        @Override
        public synchronized void xferReplace(int callId, int otherCallId, int options) {
            Call other = confirmedCall(otherCallId);
            if (other == null) return;
            // The other call's Call-ID and tags are URL-encoded into the Refer-To URI. Call-ID c@h
            // with remote tag r and local tag l becomes c%40h%3Bto-tag%3Dr%3Bfrom-tag%3Dl, which
            // referReceived decodes on the far side.
            String replaces = other.callIdHeader + ";to-tag=" + other.dialog.getRemoteTag() + ";from-tag="
                    + other.dialog.getLocalTag();
            xfer(callId, "<" + other.dialog.getRemoteTarget().getURI() + "?Replaces="
                    + replaces.replace("@", "%40").replace(";", "%3B").replace("=", "%3D") + ">");
        }

        /**
         * Accepts a REFER with 202, cuts everything from ? off the target, and reports the request
         * to the app. It then places a new call from the same account, with a decoded Replaces
         * header when the Refer-To had one. The new call keeps a link to this call so its outcome
         * is NOTIFYed; if placing fails at once, a 503 NOTIFY goes out instead.
         */
        private void referReceived(Call call, Request refer, ServerTransaction tx) throws Exception {
            ReferToHeader referTo = (ReferToHeader) refer.getHeader(ReferToHeader.NAME);
            if (call == null || referTo == null) {
                tx.sendResponse(response(Response.BAD_REQUEST, refer, null));
                return;
            }
            tx.sendResponse(response(Response.ACCEPTED, refer, null));
            String target = referTo.getAddress().getURI().toString();
            // 10 is the length of ?Replaces=, and everything after it is URL-decoded, so
            // ?Replaces=c%40h%3Bto-tag%3Dr gives c@h;to-tag=r.
            String replaces = target.contains("?Replaces=") ? java.net.URLDecoder.decode(
                    target.substring(target.indexOf("?Replaces=") + 10), "UTF-8") : null;
            if (target.contains("?")) target = target.substring(0, target.indexOf('?'));
            send(AbtoPhone.ON_CALL_TRANSFER_REQUEST, AbtoPhone.CALL_ID, call.callId, AbtoPhone.REMOTE_CONTACT, target);
            // placeCall returns -1 on failure, and calls.get(-1) then gives null.
            Call next = calls.get(placeCall(target, call.accountId, false,
                    replaces == null ? null : headerFactory.createHeader("Replaces", replaces)));
            if (next == null) {
                notifyRefer(call, Response.SERVICE_UNAVAILABLE, "Service Unavailable");
            } else {
                next.referredBy = call;
            }
        }

        /**
         * Tells the transferor how the transferred call went: NOTIFY with a sipfrag.
         */
        private void notifyRefer(Call call, int code, String reason) {
            try {
                Request notify = call.dialog.createRequest(Request.NOTIFY);
                notify.addHeader(headerFactory.createEventHeader("refer"));
                // A final code ends the refer subscription as terminated, while a provisional code
                // keeps it active; the body is a single status line such as SIP/2.0 200 OK.
                notify.addHeader(headerFactory.createSubscriptionStateHeader(code >= 200 ? "terminated" : "active"));
                notify.setContent("SIP/2.0 " + code + " " + reason + "\r\n",
                        headerFactory.createContentTypeHeader("message", "sipfrag"));
                call.dialog.sendRequest(provider.getNewClientTransaction(notify));
            } catch (Exception e) {
                Log.e(THIS_FILE, "transfer NOTIFY not sent", e);
            }
        }

        /**
         * Joins every confirmed call to the others in the media engine's conference.
         */
        @Override
        public synchronized void joinAllCallsToConf() {
            // Each pair of calls is connected in both orders, a to b and b to a, so audio flows
            // both ways; calls that are not confirmed are left out.
            for (Call a : calls.values()) {
                for (Call b : calls.values()) {
                    if (a != b && a.callState == SipCallSession.STATE_CONFIRMED
                            && b.callState == SipCallSession.STATE_CONFIRMED) {
                        pjsua.conf_connect(pjsua.call_get_conf_port(a.callId), pjsua.call_get_conf_port(b.callId));
                    }
                }
            }
        }

        // ************************* Messages and presence *************************

        /**
         * A request outside any dialog, with a new Call-ID, from the account or else this side's contact.
         */
        private Request outOfDialog(String method, Address to, SipProfile account, String transport) throws Exception {
            Address from = account != null ? addressFactory.createAddress(account.acc_id)
                    : contact(null, transport).getAddress();
            // Each such request gets a fresh Call-ID from the provider, and CSeq starts at 1.
            Request request = newRequest(method, to.getURI(), from, to, provider.getNewCallId(), 1, transport);
            request.addHeader(contact(account, transport));
            return request;
        }

        /**
         * Sends a request outside any dialog, from the account or else this side's contact.
         */
        private ClientTransaction sendRequest(String method, String to, SipProfile account, String contentType,
                                              String body, javax.sip.header.Header... extraHeaders) throws Exception {
            if (stack == null) throw new IllegalStateException("SIP stack not started");
            Request request = outOfDialog(method, destination(to, account), account, transport(account));
            for (javax.sip.header.Header header : extraHeaders) request.addHeader(header);
            if (body != null) {
                // contentType must be type/subtype. It is split only when there is a body, so a
                // request without a body, such as SUBSCRIBE, may pass null.
                String[] type = contentType.split("/");
                request.setContent(body, headerFactory.createContentTypeHeader(type[0], type[1]));
            }
            // The account is recorded by Call-ID so that getCredentials can answer a challenge to
            // this request.
            requestAccounts.put(callId(request), account);
            ClientTransaction tx = provider.getNewClientTransaction(request);
            tx.sendRequest();
            return tx;
        }

        /**
         * An empty string for a message without content; the bytes are decoded with the platform's
         * default charset.
         */
        private String body(javax.sip.message.Message message) {
            return message.getRawContent() == null ? "" : new String(message.getRawContent());
        }

        /**
         * Stores the message as sent, then sends the MESSAGE. Its Call-ID maps to the row, so
         * processResponse or processTimeout can write the final status later; a failure to send
         * writes 503 at once.
         */
        @Override
        public synchronized void sendMessage(String body, String to, long accountId) {
            SipProfile account = profileOf(accountId);
            // Without an account, the sender is this side's own host and port.
            String from = account != null ? account.acc_id : "sip:" + host + ":" + port;
            ContentValues row = new ContentValues();
            row.put("sender", "<" + SipUri.parseSipContact(from).toString(false) + ">");
            row.put("full_sender", from);
            row.put("receiver", to);
            try {
                // contact is the destination's full URI when it parses, and otherwise the text as
                // given.
                row.put("contact", destination(to, account).getURI().toString());
            } catch (ParseException e) {
                row.put("contact", to);
            }
            row.put("body", body);
            row.put("mime_type", "text/plain");
            row.put("date", System.currentTimeMillis());
            row.put("read", 1);
            row.put("type", SipMessage.MESSAGE_TYPE_SENT);
            long rowId = ContentUris.parseId(db().insert(SipMessage.MESSAGE_URI, row));
            try {
                sentMessages.put(callId(sendRequest(Request.MESSAGE, to, account, "text/plain", body).getRequest()), rowId);
            } catch (Exception e) {
                Log.e(THIS_FILE, "MESSAGE not sent", e);
                messageStatus(rowId, Response.SERVICE_UNAVAILABLE);
            }
        }

        /**
         * Writes the SIP status code to the message row and sends the app the row id, as a long,
         * in the MESSAGE field.
         */
        private void messageStatus(long rowId, int code) {
            ContentValues status = new ContentValues();
            status.put("status", code);
            db().update(ContentUris.withAppendedId(SipMessage.MESSAGE_URI, rowId), status, null, null);
            send(AbtoPhone.ON_PAGER_STATUS, AbtoPhone.MESSAGE, rowId);
        }

        /**
         * Stores an incoming MESSAGE as an unread inbox row, with its MIME type taken from
         * Content-Type or text/plain, then sends ON_PAGER with the body, the sender and the
         * matched account id as a string, or -1 when none matches.
         */
        private void messageReceived(Request request) throws ParseException {
            Address from = ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress();
            Address to = ((ToHeader) request.getHeader(ToHeader.NAME)).getAddress();
            ContentTypeHeader type = (ContentTypeHeader) request.getHeader(ContentTypeHeader.NAME);
            ContentValues row = new ContentValues();
            row.put("sender", "<" + from.getURI() + ">");
            row.put("full_sender", from.toString());
            row.put("receiver", to.toString());
            row.put("contact", to.getURI().toString());
            row.put("body", body(request));
            row.put("mime_type", type == null ? "text/plain" : type.getContentType() + "/" + type.getContentSubType());
            row.put("date", System.currentTimeMillis());
            row.put("read", 0);
            row.put("type", SipMessage.MESSAGE_TYPE_INBOX);
            db().insert(SipMessage.MESSAGE_URI, row);
            SipProfile account = accountFor(request);
            send(AbtoPhone.ON_PAGER, AbtoPhone.MESSAGE, body(request), AbtoPhone.REMOTE_CONTACT, from.toString(),
                    AbtoPhone.ACCOUNT_ID, String.valueOf(account == null ? -1 : account.id));
        }

        /**
         * Dispatches a NOTIFY by its Event type: message-summary goes to MWI, refer on a known
         * call goes to transfer status, presence goes to buddy state, and anything else goes to
         * the generic NOTIFY event.
         */
        private void notifyReceived(Request request, Call call) throws ParseException {
            EventHeader event = (EventHeader) request.getHeader(EventHeader.NAME);
            String type = event == null ? "" : event.getEventType();
            SipProfile account = accountFor(request);
            long accountId = account == null ? -1 : account.id;
            ContentTypeHeader mime = (ContentTypeHeader) request.getHeader(ContentTypeHeader.NAME);
            if (type.equals("message-summary")) {
                send(AbtoPhone.ON_MWI_INFO, AbtoPhone.ACCOUNT_ID, accountId, AbtoPhone.MESSAGE, body(request),
                        AbtoPhone.MIME, mime == null ? "" : mime.getContentType() + "/" + mime.getContentSubType());
            } else if (type.equals("refer") && call != null) {
                // Reads the code and text from a sipfrag status line, so SIP/2.0 180 Ringing gives
                // 180 and Ringing; only the first line found counts.
                Matcher status = Pattern.compile("SIP/2.0 (\\d+) ?([^\\r\\n]*)").matcher(body(request));
                if (status.find()) {
                    send(AbtoPhone.ON_CALL_TRANSFER_STATUS, AbtoPhone.CALL_ID, call.callId, AbtoPhone.STATUS_CODE,
                            Integer.parseInt(status.group(1)), AbtoPhone.STATUS_TEXT, status.group(2));
                }
            } else if (type.equals("presence")) {
                String pidf = body(request);
                // A closed basic status means offline, and anything else online. An <rpid:name
                // element whose name matches a PresenceStatus in lower case overrides that, and
                // the last match in enum order wins.
                int status = pidf.contains(">closed<") ? SipManager.PresenceStatus.OFFLINE.ordinal()
                        : SipManager.PresenceStatus.ONLINE.ordinal();
                for (SipManager.PresenceStatus activity : SipManager.PresenceStatus.values()) {
                    if (pidf.contains("<rpid:" + activity.name().toLowerCase())) status = activity.ordinal();
                }
                // The note comes from the first <note> element, with &lt;, &gt; and &amp;
                // unescaped, the three escapes that notifyPresence writes; &amp; goes last so
                // &amp;lt; comes out as &lt;.
                Matcher note = Pattern.compile("<note>(.*?)</note>", Pattern.DOTALL).matcher(pidf);
                send(AbtoPhone.ON_BUDDY_STATE, AbtoPhone.REMOTE_CONTACT,
                        ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI().toString(),
                        AbtoPhone.STATUS_CODE, status, AbtoPhone.STATUS_TEXT, note.find() ? note.group(1)
                                .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") : "");
            } else {
                send(AbtoPhone.ON_SIP_NOTIFY_EVENT, AbtoPhone.ACCOUNT_ID, accountId, AbtoPhone.MESSAGE, body(request));
            }
        }

        /**
         * Sends a NOTIFY outside any dialog with the given Event and an active subscription state;
         * failures are only logged.
         */
        @Override
        public synchronized void sendNotify(String body, String to, long accountId, String event) {
            try {
                sendRequest(Request.NOTIFY, to, profileOf(accountId), "text/plain", body,
                        headerFactory.createEventHeader(event), headerFactory.createSubscriptionStateHeader("active"));
            } catch (Exception e) {
                Log.e(THIS_FILE, "NOTIFY not sent", e);
            }
        }

        /**
         * Subscribes to the URI's presence for 3600 seconds from whichever account the
         * registrations map yields first, or from no account, and keeps the subscription dialog
         * under the URI; adding the same URI again replaces the stored dialog.
         */
        @Override
        public synchronized void addBuddy(String uri) {
            SipProfile account = registrations.isEmpty() ? null : registrations.values().iterator().next().profile;
            try {
                buddies.put(uri, sendRequest(Request.SUBSCRIBE, uri, account, null, null,
                        headerFactory.createEventHeader("presence"), headerFactory.createExpiresHeader(3600),
                        headerFactory.createAcceptHeader("application", "pidf+xml")).getDialog());
            } catch (Exception e) {
                Log.e(THIS_FILE, "SUBSCRIBE not sent", e);
            }
        }

        /**
         * Ends the subscription with an Expires 0 SUBSCRIBE in its dialog; an unknown URI does
         * nothing.
         */
        @Override
        public synchronized void removeBuddy(String uri) {
            Dialog dialog = buddies.remove(uri);
            if (dialog == null) return;
            try {
                Request unsubscribe = dialog.createRequest(Request.SUBSCRIBE);
                unsubscribe.addHeader(headerFactory.createEventHeader("presence"));
                unsubscribe.addHeader(headerFactory.createExpiresHeader(0));
                dialog.sendRequest(provider.getNewClientTransaction(unsubscribe));
            } catch (Exception e) {
                Log.e(THIS_FILE, "SUBSCRIBE not ended", e);
            }
        }

        /**
         * Stores the status and note, then NOTIFYs every current subscriber; status must be a
         * valid PresenceStatus ordinal, because notifyPresence indexes values() with it.
         */
        @Override
        public synchronized void setPresence(int status, String note, long accountId) {
            presenceStatus = status;
            presenceNote = note == null ? "" : note;
            for (Dialog subscriber : subscribers) notifyPresence(subscriber, "active");
        }

        /**
         * Accepts only presence SUBSCRIBEs and answers any other event with 489. The 200 gets a
         * to-tag if it has none, this side's Contact, and the Expires that was asked for, or 3600
         * when none was. The dialog is kept as a subscriber unless Expires was 0, and it gets an
         * immediate NOTIFY: active, or terminated for an unsubscribe. A refresh removes the dialog
         * and adds it back, so it is listed only once.
         */
        private void subscribeReceived(Request request, ServerTransaction tx) throws Exception {
            EventHeader event = (EventHeader) request.getHeader(EventHeader.NAME);
            if (event == null || !event.getEventType().equals("presence")) {
                tx.sendResponse(response(Response.BAD_EVENT, request, null));
                return;
            }
            ExpiresHeader expires = (ExpiresHeader) request.getHeader(ExpiresHeader.NAME);
            Response ok = messageFactory.createResponse(Response.OK, request);
            if (((ToHeader) ok.getHeader(ToHeader.NAME)).getTag() == null) {
                ((ToHeader) ok.getHeader(ToHeader.NAME)).setTag(Long.toHexString(System.nanoTime()));
            }
            ok.addHeader(contact(accountFor(request), ((ViaHeader) request.getHeader(ViaHeader.NAME)).getTransport()));
            ok.addHeader(headerFactory.createExpiresHeader(expires == null ? 3600 : expires.getExpires()));
            tx.sendResponse(ok);
            Dialog dialog = tx.getDialog();
            subscribers.remove(dialog);
            boolean ended = expires != null && expires.getExpires() == 0;
            if (!ended) subscribers.add(dialog);
            notifyPresence(dialog, ended ? "terminated" : "active");
        }

        /**
         * NOTIFYs a subscriber of this side's presence as a PIDF document.
         */
        private void notifyPresence(Dialog dialog, String state) {
            // OFFLINE gives a closed basic status and anything else open; statuses other than
            // ONLINE and OFFLINE also add an rpid activity named after the status in lower case.
            // The note's &, < and > are escaped, & first so the other two escapes are not escaped
            // again.
            SipManager.PresenceStatus status = SipManager.PresenceStatus.values()[presenceStatus];
            String activity = status == SipManager.PresenceStatus.ONLINE || status == SipManager.PresenceStatus.OFFLINE
                    ? "" : "<rpid:activities><rpid:" + status.name().toLowerCase() + "/></rpid:activities>\n";
            String pidf = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<presence xmlns=\"urn:ietf:params:xml:ns:pidf\""
                    + " xmlns:rpid=\"urn:ietf:params:xml:ns:pidf:rpid\" entity=\"" + dialog.getLocalParty().getURI() + "\">\n"
                    + "<tuple id=\"sdk\"><status><basic>" + (status == SipManager.PresenceStatus.OFFLINE ? "closed" : "open")
                    + "</basic></status></tuple>\n" + activity + "<note>"
                    + presenceNote.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</note>\n</presence>\n";
            try {
                Request notify = dialog.createRequest(Request.NOTIFY);
                notify.addHeader(headerFactory.createEventHeader("presence"));
                notify.addHeader(headerFactory.createSubscriptionStateHeader(state));
                notify.setContent(pidf, headerFactory.createContentTypeHeader("application", "pidf+xml"));
                dialog.sendRequest(provider.getNewClientTransaction(notify));
            } catch (Exception e) {
                Log.e(THIS_FILE, "presence NOTIFY not sent", e);
            }
        }

        // ************************* Media *************************

        @Override
        public float confGetTxLevel(int port) {
            // Port numbers are media-engine conference ports, such as pjsua.SOUND_PORT, which
            // sipStart adjusts.
            return pjsua.conf_get_tx_level(port);
        }

        @Override
        public float confGetRxLevel(int port) {
            return pjsua.conf_get_rx_level(port);
        }

        @Override
        public void confAdjustRxLevel(int port, float value) {
            pjsua.conf_adjust_rx_level(port, value);
        }

        @Override
        public void confAdjustTxLevel(int port, float value) {
            pjsua.conf_adjust_tx_level(port, value);
        }

        @Override
        public void setMicrophoneMute(boolean on) {
            // Mutes through the platform AudioManager rather than the media engine.
            audio().setMicrophoneMute(on);
        }

        /**
         * Only a live call can be recorded. Any earlier recording of that call is finished first,
         * so there is one recorder per call, and its id is kept for stopRecording and endCall.
         */
        @Override
        public synchronized void startRecording(int callId, String path) {
            Call call = calls.get(callId);
            if (call == null || call.isAfterEnded()) return;
            stopRecording(callId);
            try {
                recorders.put(callId, pjsua.recorder_create(path));
            } catch (IOException e) {
                Log.e(THIS_FILE, "can't record to " + path, e);
            }
        }

        /**
         * Does nothing when the call has no recorder; the entry is removed even if destroy throws.
         */
        @Override
        public synchronized void stopRecording(int callId) {
            Integer recorder = recorders.remove(callId);
            try {
                if (recorder != null) pjsua.recorder_destroy(recorder);
            } catch (IOException e) {
                Log.e(THIS_FILE, "recording not finished", e);
            }
        }

        @Override
        public MediaState getCurrentMediaState() {
            AudioManager audio = audio();
            MediaState state = new MediaState();
            state.isBluetoothScoOn = audio.isBluetoothScoOn();
            state.isSpeakerphoneOn = audio.isSpeakerphoneOn();
            state.isMicrophoneMute = audio.isMicrophoneMute();
            return state;
        }

        @Override
        public void setBluetoothOn(boolean on) {
            AudioManager audio = audio();
            if (on) audio.startBluetoothSco();
            else audio.stopBluetoothSco();
            audio.setBluetoothScoOn(on);
        }

        @Override
        public void setSpeakerphoneOn(boolean on) {
            audio().setSpeakerphoneOn(on);
        }

        @Override
        public void setSendingRtpAudio(int callId, boolean active) {
            // The boolean after the call id picks the stream: false for audio, true for video.
            pjsua.call_set_sending(callId, false, active);
        }

        @Override
        public void setSendingRtpVideo(int callId, boolean active) {
            pjsua.call_set_sending(callId, true, active);
        }

        /**
         * Plays the file; the app hears of its end. A missing or bad file is logged.
         */
        @Override
        public synchronized void playWaveFile(String path, int callId, int way) {
            // Starting a new file for the same call id stops the previous one first.
            stopWaveFile(callId);
            try {
                // The end-of-file callback takes the binder's lock, since a lambda's this is the
                // binder, to drop the player entry, and then sends ON_PLAY_FINISHED; call id -1
                // plays outside any call.
                players.put(callId, pjsua.player_create(path, () -> {
                    synchronized (this) {
                        players.remove(callId);
                    }
                    send(AbtoPhone.ON_PLAY_FINISHED);
                }));
            } catch (IOException e) {
                Log.e(THIS_FILE, "can't play " + path, e);
            }
        }

        @Override
        public synchronized void stopWaveFile(int callId) {
            Integer player = players.remove(callId);
            if (player != null) pjsua.player_destroy(player);
        }

        @Override
        public boolean switchCameraToFront(int wndId, boolean toFront) {
            return pjsua.vid_dev_set_front(wndId, toFront);
        }

        @Override
        public void rotateCapturer(int callId, int rotation) {
            pjsua.vid_capturer_rotate(rotation);
        }

        @Override
        public void rotateVideo(int callId, boolean remote, int rotation) {
            pjsua.call_vid_rotate(callId, remote, rotation);
        }

        @Override
        public void setVideoMuteOn(int callId, boolean mute) {
            pjsua.call_set_vid_mute(callId, mute);
        }

        @Override
        public AbtoPhoneMediaQuality readCallMediaQuality(int callId, boolean video) {
            return pjsua.call_get_stream_info(callId, video);
        }

        /**
         * Stores the verified flag in the engine and reports the SAS again, so the app sees the
         * new flag; zrtpSASRevoke does the same with false.
         */
        @Override
        public void zrtpSASVerified(int callId) {
            pjsua.zrtp_set_verified(callId, true);
            showSas(callId);
        }

        @Override
        public void zrtpSASRevoke(int callId) {
            pjsua.zrtp_set_verified(callId, false);
            showSas(callId);
        }
    }
}
