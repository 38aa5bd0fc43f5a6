package org.welrivel.sdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.welrivel.api.AbtoPhoneMediaQuality;
import org.welrivel.api.ISipService;
import org.welrivel.api.SipCallSession;
import org.welrivel.api.SipManager;
import org.welrivel.api.SipMessage;
import org.welrivel.api.SipProfile;
import org.welrivel.api.SipProfileState;
import org.welrivel.api.SipUri;
import org.welrivel.db.DBProvider;
import org.welrivel.jni.pjsua;
import org.welrivel.service.ABTOSipService;
import org.welrivel.utils.CallLog;
import org.welrivel.utils.Compatibility;
import org.welrivel.utils.Log;
import org.welrivel.utils.PreferencesWrapper;

/**
 * USE THIS CLASS AS ENTRY POINT FOR USING ABTO VOIP SDK!!!
 */
@SuppressWarnings("SpellCheckingInspection")
public class AbtoPhone {

    private static final String THIS_FILE = "AbtoPhone";
    private static final boolean debug = true;

    // Fields for intent extra data
    public static final String LOCAL_WND_ID = "localWndId";
    public static final String REMOTE_WND_ID = "remoteWndId";
    public static final String ACTION_SHUT_DOWN = "org.welrivel.action.ACTION_SHUT_DOWN";
    public static final String ACTION_REFRESH_CAPTURE = "org.welrivel.action.ACTION_REFRESH_CAPTURE";

    public static final String ACTION_ABTO_CALL_EVENT = "welrivel.intent.VOIP.call";

    /**
     * Accepts an optional quoted display name, optional angle brackets and a sip, sips or tel
     * address of the form user@host. Group 1 is the display name (may be empty), group 2 the
     * scheme, group 3 the user part and group 4 the host. Example: "\"Desk\" <sip:100@host>" gives
     * "Desk", "sip", "100" and "host".
     */
    public static final String DESTINATION_PATTERN = "^(?:\")?([^<\"]*)(?:\")?[ ]*(?:<)?(sip(?:s)?|tel):([^@]+)@([^>]+)(?:>)?$";

    /**
     * Incoming call Event type
     */
    public static final int INCOMING = 0;
    /**
     * Call is connected Event type
     */
    public static final int CONFIRMED = 1;
    /**
     * Call is disconnected Event type
     */
    public static final int DISCONNECTED = 2;
    /**
     * Call media (hold) state Event type
     */
    public static final int ON_MEDIA_STATE = 3;
    /**
     * Account is registered Event type
     */
    public static final int ON_REGISTERED = 4;
    /**
     * Account is unregistered Event type
     */
    public static final int ON_UNREGISTERED = 5;
    /**
     * Account registration failed Event type
     */
    public static final int ON_REGISTRATION_FAILED = 6;
    /**
     * Incoming message Event type
     */
    public static final int ON_PAGER = 7;
    /**
     * Stack initiailzed Event type
     */
    public static final int ON_INITIALIZE = 8;
    /**
     * Stack restarted Event type
     */
    public static final int ON_SIP_RESTARTED = 9;
    /**
     * Network event Event type
     */
    public static final int ON_NETWORK_EVENT = 10;
    /**
     * WAV file playing finished Event type
     */
    public static final int ON_PLAY_FINISHED = 11;
    /**
     * Remote call alerting Event type
     */
    public static final int ON_REMOTE_ALLERTING = 12;
    /**
     * Call has error Event type
     */
    public static final int ON_CALL_ERROR = 13;
    /**
     * Message sent to set call id Event type
     */
    public static final int SET_CALL_ID = 15;
    /**
     * Tone received Event type
     */
    public static final int ON_DTMF_RECEIVED = 14;
    /**
     * Remote presence state receibed Event type
     */
    public static final int ON_BUDDY_STATE = 16;
    /**
     * Message sent status received Event type
     */
    public static final int ON_PAGER_STATUS = 17;
    /**
     * Call transfer status received message type
     */
    public static final int ON_CALL_TRANSFER_STATUS = 18;
    /**
     * ZRTP security shown message type
     */
    public static final int ON_ZRTP_SHOW_SAS = 19;
    /**
     * MWI message received event type
     */
    public static final int ON_MWI_INFO = 20;
    /**
     * ZRTP error message received event type
     */
    public static final int ON_ZRTP_ERROR = 21;
    /**
     * ZRTP status message received event type
     */
    public static final int ON_ZRTP_SECURE_STATE = 22;
    /**
     * Sip Notify message received event type
     */
    public static final int ON_SIP_NOTIFY_EVENT = 23;
    /**
     * Call transfer request received message type
     */
    public static final int ON_CALL_TRANSFER_REQUEST = 24;
    /**
     * Sip UPDATE message received event type
     */
    public static final int ON_SIP_MSG_UPDATE_EVENT = 25;
    /**
     * Video preview resolution changed
     */
    public static final int ON_VIDEO_FMT_CHANGED = 26;

    // Extra data fields
    public static final String CALL_ID = "call_id";
    public static final String REMOTE_CONTACT = "remote_contact";
    public static final String CODE = "code";
    public static final String EXPIRES = "status_text";
    public static final String ACCOUNT_ID = "acc_id";
    public static final String MESSAGE = "message";
    public static final String MIME = "mime";
    public static final String STATUS_TEXT = "status_text";
    public static final String STATUS_CODE = "status_code";
    public static final String HOLD_STATUS = "is_held";
    public static final String NETWORK_TYPE = "network_type";
    public static final String NETWORK_CONNECTED = "is_connected";
    public static final String DTMF_TONE = "tone_digit";
    public static final String CALL_LOG_ID = "call_log_id";
    public static final String ZRTP_SAS_KEY = "zrtp_sas";
    public static final String ZRTP_SAS_VERIFIED_KEY = "zrtp_sasi_verified";
    public static final String ZRTP_ERROR_CODE_KEY = "zrtp_error_code";
    public static final String ZRTP_ERROR_SUBCODE_KEY = "zrtp_error_subcode";
    public static final String ZRTP_SECURE_STATE_KEY = "zrtp_secure_state";
    public static final String SIP_PACKET = "sipPacket";
    public static final String IS_INCOMING = "isIncoming";
    public static final String HAS_VIDEO = "hasVideo";
    public static final String FMT_WIDTH = "fmt_width";
    public static final String FMT_HEIGHT = "fmt_height";
    public static final String IS_SECURE = "is_secure";


    /**
     * The call id the methods here return on failure and refuse as input.
     */
    public static final int INVALID_CALL_ID = -1;

    public static final String ABTO_SERVICE_MARKER = "STARTED_BY_SDK_SERVICE";
    public static final String CHANEL_SERVICE_ID = "abto_phone_service";
    /**
     * Static, so the channel is created once per process even with several instances.
     */
    private static NotificationChannel channelCall;

    public static final String ACTION_CALL_LOG_ADDED = "org.welrivel.calllog.ACTION_CALL_LOG_ADDED";

    /**
     * One executor thread per process, shared by all AbtoPhoneExecutor instances.
     */
    private static HandlerThread executorThread;

    private ViewGroup capturerParent, rendererParent;
    private SurfaceView capturer, renderer;
    private WeakReference<View> capturerView, rendererView;

    // video views and window ids per call id
    private SparseArray<CallVideoViews> videoViews = new SparseArray<CallVideoViews>();
    // windows created by this class, keyed by window id
    private SparseArray<CallVideoWindowIds> videoWindowIds = new SparseArray<CallVideoWindowIds>();
    /**
     * Static, so getContext returns the context of the most recent init call for every instance.
     */
    private static Context mContext;
    private ISipService mService = null;

    private OnInitializeListener mInitializeListener = null;
    private OnIncomingCallListener mIncomingCallListener = null;
    private OnCallConnectedListener mCallConnectedListener = null;
    private OnCallDisconnectedListener mCallDisconnectedListener = null;
    private OnCallHeldListener mOnCallHeldListener = null;
    private OnRegistrationListener mRegistrationListener = null;
    private OnTextMessageListener mInMessageListener = null;
    private OnTextMessageStatusListener mTextMessageStatusListener = null;
    private OnNetworkEventListener mNetworkEventListener = null;
    private OnPlayFinishedListener mPlayFinishedListener = null;
    private OnRemoteAlertingListener mRemoteAlertingListener = null;
    private OnCallErrorListener mCallErrorListener = null;
    private OnToneReceivedListener mToneReceivedListener = null;
    private OnCallLogAddedListener mCallLogAddedListener = null;
    private OnPresenceListener mPresenceListener = null;
    private OnCallTransferListener mCallTransferListener = null;
    private OnZRTPEventListener mZrtpEventListener = null;
    private OnMwiEventListener mMwiEventListener = null;
    private OnNotifyEventListener mNotifyEventListener = null;
    private OnSipMessageEventListener mSipMsgEventListener = null;
    private OnVideoEventListener mVideoEventListener = null;

    private AbtoPhoneCfg mCfg = null;

    private boolean isRecording = false;
    private boolean isLocalHangUp = false;

    /**
     * Set from the result of bindService; guards unbindService in destroy.
     */
    private boolean mBound = false;

    private boolean isVideoMute = false;

    /**
     * Native function pointers for media processing; 0 means none. They are kept so ON_INITIALIZE
     * can apply them once the stack is up.
     */
    private long protect_callback = 0;
    private long unprotect_callback = 0;
    private long record_callback = 0;
    private long playback_callback = 0;

    /**
     * Local toggle used by holdRetriveCall. It is true after that method last sent a hold and
     * false after it last sent a re-invite. Holds started by the remote side do not change it.
     */
    private SparseBooleanArray callHoldStatus = new SparseBooleanArray();
    /**
     * True while the last state reported to OnCallHeldListener for the call was a hold; see
     * ON_MEDIA_STATE. Both arrays are cleared per call on DISCONNECTED.
     */
    private SparseBooleanArray processedCallHoldStatus = new SparseBooleanArray();

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Evaluated before mService is assigned. It is true unless a service is still held
            // from an earlier connection, so the local initialize event below is sent once per
            // connection.
            boolean connectedNow = mService == null;
            mService = ISipService.Stub.asInterface(service);
            // The messenger is handed to the service on every connection, so events keep reaching
            // mHandler after a reconnect.
            setServiceMessenger();
            if (connectedNow) {
                try {
                    // When the stack was already created before this binding, a SUCCESS initialize
                    // event is queued locally. The initialize listener still fires, and
                    // ON_INITIALIZE applies the stored native callbacks.
                    if (mService.isCreated()) {
                        mService.refreshVideoDevices();
                        notifyStackInitialized();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            Log.d(THIS_FILE, "service connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            Log.d(THIS_FILE, "service disconnected");
        }
    };

    /**
     * Handler for events sent by the Sip Service
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // mHandler was built with the no-argument Handler constructor, so it is bound to the
            // Looper of the thread that called init. Every listener below runs on that thread, and
            // a thread without a Looper makes construction throw. Each case reads its extras from
            // msg.getData() under the keys declared above.
            switch (msg.what) {
                case INCOMING:
                    String remoteContact = msg.getData().getString(REMOTE_CONTACT);
                    long accountId = msg.getData().getLong(ACCOUNT_ID);
                    int callId = msg.getData().getInt(CALL_ID);

                    Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Event: Incoming call %d from [%s] notify %b",
                            callId, remoteContact, (mIncomingCallListener != null)));
                    if (mIncomingCallListener != null) {
                        if (mIncomingCallListener instanceof OnIncomingCallListener2) {
                            ((OnIncomingCallListener2) mIncomingCallListener)
                                    .OnIncomingCall(callId, remoteContact, accountId, msg.getData().getString(SIP_PACKET));
                        } else {
                            mIncomingCallListener.OnIncomingCall(callId, remoteContact, accountId);
                        }
                    }
                    break;
                case CONFIRMED:
                    callId = msg.getData().getInt(CALL_ID);
                    remoteContact = msg.getData().getString(REMOTE_CONTACT);
                    Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Event: Connect call %d from [%s] notify %b",
                            callId, remoteContact, (mCallConnectedListener != null)));

                    // Any runnable already kept for this call in demoRunnable is replaced by a new
                    // HangUpRunnable. The old one is removed from demoTask so it cannot run for
                    // this call.
                    if (callId != INVALID_CALL_ID) {
                        Runnable hangUpRunnable = new HangUpRunnable(AbtoPhone.this, callId, demoRunnable);

                        Runnable previousRunnable = demoRunnable.get(callId);
                        demoRunnable.put(callId, hangUpRunnable);

                        if (previousRunnable != null) {
                            demoTask.removeCallbacks(previousRunnable);
                        }
                    }

                    if (mCallConnectedListener != null) {
                        if (mCallConnectedListener instanceof OnCallConnectedListener2) {
                            ((OnCallConnectedListener2) mCallConnectedListener)
                                    .onCallConnected(callId, remoteContact, msg.getData().getString(SIP_PACKET));
                        } else {
                            mCallConnectedListener.onCallConnected(callId, remoteContact);
                        }
                    }

                    break;
                case DISCONNECTED:
                    int callLogId = msg.getData().getInt(CALL_LOG_ID);
                    callId = msg.getData().getInt(CALL_ID);
                    int statusCode = msg.getData().getInt(CODE);
                    Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Event: Disconnect call %d with status %d notify %b",
                            callId, statusCode, (mCallDisconnectedListener != null)));
                    // Window teardown happens before the disconnect listener runs. With the memory
                    // renderer only the local preview is stopped. Otherwise both windows are
                    // detached from their views and the call is dropped from each window's call
                    // list.
                    CallVideoViews callViews = videoViews.get(callId);
                    if (callViews != null) {
                        if (mCfg.getConfigService().getPreferenceBooleanValue("useMemoryVideoRenderer")) {
                            ABTOSipService.startVideoPreview(callViews.localWindowId, false, null);
                        } else {
                            resetWindowInternal(callViews.localWindowId, callId, true);
                            resetWindowInternal(callViews.remoteWindowId, callId, true);
                        }
                        videoViews.remove(callId);
                    }
                    if (mCallDisconnectedListener != null) {
                        String statusMessage = msg.getData().getString(MESSAGE);
                        remoteContact = msg.getData().getString(REMOTE_CONTACT);
                        if (mCallDisconnectedListener instanceof OnCallDisconnectedListener2) {
                            ((OnCallDisconnectedListener2) mCallDisconnectedListener)
                                    .onCallDisconnected(callId, remoteContact, statusCode, statusMessage, msg.getData().getString(SIP_PACKET));
                        } else {
                            mCallDisconnectedListener.onCallDisconnected(callId, remoteContact, statusCode, statusMessage);
                        }
                    }
                    // The per-call bookkeeping below runs only while the service still lists this
                    // call id.
                    boolean isExists = false;
                    try {
                        SipCallSession[] lstSessions = mService.getCalls();
                        for (SipCallSession s : lstSessions) {
                            if (s.getCallId() == callId) {
                                isExists = true;
                                break;
                            }
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    if (isExists) {
                        // isLocalHangUp is one flag shared by all calls. hangUp sets it. The first
                        // disconnect handled here for a listed call writes is_local_hangup into
                        // that call's log row, selected by the CALL_LOG_ID extra, and then clears
                        // the flag.
                        if (isLocalHangUp) {
                            ContentValues cv = new ContentValues();
                            cv.put("is_local_hangup", isLocalHangUp ? 1 : 0);

                            SipProfile.initializeSipManagerAuthority(mContext.getApplicationContext());

                            ((AbtoApplicationInterface) AbtoPhone.getContext().getApplicationContext()).getContentProvider().update(
                                    SipManager.CALLLOG_URI, cv, "_id=?",
                                    new String[]{"" + callLogId});
                            isLocalHangUp = false;
                        }
                        callHoldStatus.delete(callId);
                        processedCallHoldStatus.delete(callId);

                        Runnable removed = demoRunnable.get(callId);
                        if (removed != null) {
                            demoRunnable.remove(callId);
                            demoTask.removeCallbacks(removed);
                        }
                    }
                    break;
                case ON_MEDIA_STATE:
                    int holdState = msg.getData().getInt(HOLD_STATUS);
                    int localWndId = msg.getData().getInt(LOCAL_WND_ID);
                    int remoteWndId = msg.getData().getInt(REMOTE_WND_ID);

                    callId = msg.getData().getInt(CALL_ID);

                    // Read before this event updates it. It is true only if a hold was already
                    // reported to the listener for this call. That lets a later non-hold state be
                    // reported once, while media updates on a call that was never held stay
                    // silent.
                    boolean wasHeld = processedCallHoldStatus.get(callId, false);
                    Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Event: Hold state for call %d with status %s [%b] notify %b",
                            callId, OnCallHeldListener.HoldState.getByValue(holdState).toString(), wasHeld, mOnCallHeldListener != null));

                    callViews = videoViews.get(callId);

                    boolean useMemoryRenderer = mCfg.getConfigService().getPreferenceBooleanValue("useMemoryVideoRenderer");

                    // The first media-state event for a call creates its entry with the window ids
                    // sent by the service. Later events either just overwrite the ids (memory
                    // renderer) or detach a replaced window from its view before taking the new
                    // id.
                    if (callViews == null) {
                        callViews = new CallVideoViews();
                        callViews.localWindowId = localWndId;
                        callViews.remoteWindowId = remoteWndId;
                        videoViews.put(callId, callViews);
                    } else {
                        if (useMemoryRenderer) {
                            callViews.localWindowId = localWndId;
                            callViews.remoteWindowId = remoteWndId;
                        } else {
                            if (localWndId != callViews.localWindowId) {
                                resetWindowInternal(callViews.localWindowId, callId, true);
                                callViews.localWindowId = localWndId;
                            }

                            if (remoteWndId != callViews.remoteWindowId) {
                                resetWindowInternal(callViews.remoteWindowId, callId, true);
                                callViews.remoteWindowId = remoteWndId;
                            }
                        }
                    }

                    // A window id below 0 means the call has no local window. A window entry can
                    // be shared by several calls, and the call id is added to it only once. A new
                    // entry starts with the capturer view remembered by setVideoWindows before the
                    // window id was known.
                    if (localWndId >= 0) {
                        CallVideoWindowIds videoWindows = videoWindowIds.get(localWndId);
                        if (videoWindows == null) {
                            videoWindows = createWindowInternal(localWndId, true);
                            videoWindows.view = callViews.capturerView;
                            videoWindows.callIds.add(callId);
                        } else if (!videoWindows.callIds.contains(callId)) {
                            videoWindows.callIds.add(callId);
                        }

                        // With the memory renderer the preview is started without a surface.
                        // Otherwise only a SurfaceView is attached at this point.
                        if (useMemoryRenderer) {
                            ABTOSipService.startVideoPreview(callViews.localWindowId, true, null);
                        } else if (videoWindows.view.get() instanceof SurfaceView) {
                            setWindowInternal(localWndId, (SurfaceView) videoWindows.view.get(), true);
                        }
                    }

                    if (remoteWndId >= 0) {
                        CallVideoWindowIds videoWindows = videoWindowIds.get(remoteWndId);

                        if (videoWindows == null) {
                            videoWindows = createWindowInternal(remoteWndId, false);
                            videoWindows.view = callViews.rendererView;
                            videoWindows.callIds.add(callId);
                        } else if (!videoWindows.callIds.contains(callId)) {
                            videoWindows.callIds.add(callId);
                        }

                        // With the memory renderer nothing is attached for the remote window.
                        if (!useMemoryRenderer && videoWindows.view.get() instanceof SurfaceView) {
                            setWindowInternal(remoteWndId, (SurfaceView) videoWindows.view.get(), false);
                        }
                    }

                    // Every LOCAL_HOLD or REMOTE_HOLD event is reported, repeats included. Any
                    // other state is reported only when the previous report was a hold, and the
                    // flag is then cleared, so a retrieve is reported exactly once.
                    if (holdState == OnCallHeldListener.HoldState.LOCAL_HOLD.getValue()
                            || holdState == OnCallHeldListener.HoldState.REMOTE_HOLD.getValue()) {
                        processedCallHoldStatus.put(callId, true);
                        if (mOnCallHeldListener != null) {
                            mOnCallHeldListener.onCallHeld(callId,
                                    OnCallHeldListener.HoldState.getByValue(holdState));
                        }
                    } else if (wasHeld) {
                        processedCallHoldStatus.put(callId, false);

                        if (mOnCallHeldListener != null) {
                            mOnCallHeldListener.onCallHeld(callId,
                                    OnCallHeldListener.HoldState.getByValue(holdState));
                        }
                    }
                    break;
                case ON_REGISTERED:
                    accountId = msg.getData().getLong(ACCOUNT_ID);
                    Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Event: Registered acc %d notify %b",
                            accountId, mRegistrationListener != null));

                    if (mRegistrationListener != null) {
                        mRegistrationListener.onRegistered(accountId);
                    }
                    break;
                case ON_UNREGISTERED:
                    accountId = msg.getData().getLong(ACCOUNT_ID);
                    Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Event: Unregistered acc %d notify %b",
                            accountId, mRegistrationListener != null));

                    if (mRegistrationListener != null) {
                        mRegistrationListener.onUnRegistered(accountId);
                    }
                    break;
                case ON_REGISTRATION_FAILED:
                    accountId = msg.getData().getLong(ACCOUNT_ID);
                    Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Event: Register failed acc %d notify %b",
                            accountId, mRegistrationListener != null));

                    if (mRegistrationListener != null) {
                        int status = msg.getData().getInt(STATUS_CODE);
                        String statusText = msg.getData().getString(STATUS_TEXT);
                        mRegistrationListener.onRegistrationFailed(accountId, status, statusText);
                    }
                    break;
                case ON_PAGER:
                    String message = msg.getData().getString(MESSAGE);
                    String from = msg.getData().getString(REMOTE_CONTACT);
                    // ACCOUNT_ID is read as a String here, while other events read it as a long.
                    // Bundle.getString gives null if the sender stored the value as a number.
                    String accountIdText = msg.getData().getString(ACCOUNT_ID);

                    Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Event: Text message received from [%s]: [%s] notify %b",
                            from, message, mInMessageListener != null));

                    if (mInMessageListener != null) {
                        mInMessageListener.onTextMessageReceived(message, from, accountIdText);
                    }
                    break;
                case ON_INITIALIZE:
                    OnInitializeListener.InitializeState initializeState =
                            OnInitializeListener.InitializeState.valueOf(msg.getData().getInt("init_state"));
                    message = msg.getData().getString(MESSAGE);

                    Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Event: Initialize state [%s]: [%s] notify %b",
                            initializeState != null ? String.valueOf(initializeState.getValue()) : "null",
                            message, mInitializeListener != null));


                    if (mInitializeListener != null && initializeState != null) {
                        mInitializeListener.onInitializeState(initializeState, message);
                    }
                    // Native callbacks are applied after every successful initialization as well
                    // as by their setters, so a value set before the stack exists still takes
                    // effect. Zero means not set, so record and playback are skipped when zero.
                    // Protection is applied when either of its two pointers is non-zero.
                    if (initializeState == OnInitializeListener.InitializeState.SUCCESS && AbtoPhone.this.isCreated()) {
                        if (protect_callback != 0 || unprotect_callback != 0) {
                            pjsua.set_media_protection_callback(protect_callback, unprotect_callback);
                        }
                        if (record_callback != 0) {
                            pjsua.set_media_record_processing(record_callback);
                        }
                        if (playback_callback != 0) {
                            pjsua.set_media_playback_processing(playback_callback);
                        }
                    }
                    break;
                case ON_NETWORK_EVENT:
                    String networkType = msg.getData().getString(NETWORK_TYPE);
                    boolean connected = msg.getData().getBoolean(NETWORK_CONNECTED);
                    Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Event: Network [%s] %s notify %b",
                            networkType, connected ? "conntected" : "disconnected",
                            mNetworkEventListener != null));

                    if (mNetworkEventListener != null) {
                        mNetworkEventListener.onNetworkStateChanged(connected, networkType);
                    }
                    break;
                case ON_PLAY_FINISHED:
                    Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Event: Play file finished notify %b",
                            mPlayFinishedListener != null));

                    if (mPlayFinishedListener != null) {
                        mPlayFinishedListener.onPlayFinished();
                    }
                    break;
                case ON_REMOTE_ALLERTING:
                    accountId = msg.getData().getLong(ACCOUNT_ID);
                    statusCode = msg.getData().getInt(STATUS_CODE);
                    callId = msg.getData().getInt(CALL_ID);

                    // An account id of -1 is replaced by the first stored account. It stays -1
                    // when no account is stored.
                    if (accountId == -1) {
                        accountId = AbtoPhone.this.getCurrentAccountId();
                    }

                    Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Event: Remote alerting call %d status %d notify %b",
                            callId, statusCode,
                            mRemoteAlertingListener != null));

                    if (mRemoteAlertingListener != null) {
                        mRemoteAlertingListener.onRemoteAlerting(callId, statusCode, accountId);
                    }
                    break;
                case ON_CALL_ERROR:
                    if (mCallErrorListener != null) {
                        remoteContact = msg.getData().getString(REMOTE_CONTACT);
                        String reason = msg.getData().getString(MESSAGE);
                        statusCode = msg.getData().getInt(CODE);

                        mCallErrorListener.onCallError(remoteContact, statusCode, reason);
                    }
                    break;
                case ON_DTMF_RECEIVED:
                    int tone = msg.getData().getInt(DTMF_TONE);
                    callId = msg.getData().getInt(CALL_ID);

                    Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Event: Received DTMF call %d tone %d notify %b",
                            callId, tone,
                            mToneReceivedListener != null));

                    if (mToneReceivedListener != null) {
                        // The tone arrives as an int character code and is passed on as a char.
                        mToneReceivedListener.onToneReceived(callId, (char) tone);
                    }
                    break;
                case SET_CALL_ID:
                    // Only logged; no listener is notified for this event.
                    callId = msg.getData().getInt(CALL_ID, INVALID_CALL_ID);
                    Log.d(THIS_FILE, "Event: Set call " + callId);
                    break;
                case ON_BUDDY_STATE:
                    remoteContact = msg.getData().getString(REMOTE_CONTACT);
                    statusCode = msg.getData().getInt(STATUS_CODE);
                    String messageText = msg.getData().getString(STATUS_TEXT);

                    Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Event: Presence uri [%s] state %d note [%s] notify %b",
                            remoteContact, statusCode, messageText,
                            mPresenceListener != null));

                    if (mPresenceListener != null) {
                        // STATUS_CODE is used as an ordinal into PresenceStatus, matching
                        // setPresence, which sends state.ordinal(). The enum order must therefore
                        // stay as it is. A value outside the enum range throws
                        // ArrayIndexOutOfBoundsException here.
                        mPresenceListener.onPresenceChanged(remoteContact,
                                SipManager.PresenceStatus.values()[statusCode], messageText);
                    }
                    break;
                case ON_PAGER_STATUS:
                    Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Event: Message status notify %b",
                            mTextMessageStatusListener != null));
                    if (mTextMessageStatusListener != null) {
                        // For this event the MESSAGE key carries a long message row id, not text,
                        // and -1 suppresses the callback. The listener receives null if the row
                        // cannot be read.
                        long messageId = msg.getData().getLong(MESSAGE);
                        if (messageId != -1) {
                            SipMessage sipMessage = getMessage(messageId);
                            mTextMessageStatusListener.onTextMessageStatus(sipMessage);
                        }
                    }
                    break;
                case ON_CALL_TRANSFER_STATUS:
                    callId = msg.getData().getInt(CALL_ID);
                    statusCode = msg.getData().getInt(STATUS_CODE);
                    messageText = msg.getData().getString(STATUS_TEXT);

                    Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Event: Transfer call %d status %d text [%s] notify %b",
                            callId, statusCode, messageText,
                            mCallTransferListener != null));

                    if (mCallTransferListener != null) {
                        mCallTransferListener.onCallTransferState(callId, statusCode, messageText);
                    }
                    break;
                case ON_ZRTP_SHOW_SAS:
                    boolean verified;
                    callId = msg.getData().getInt(CALL_ID);
                    String sas = msg.getData().getString(ZRTP_SAS_KEY);
                    verified = msg.getData().getInt(ZRTP_SAS_VERIFIED_KEY) != 0;

                    Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Event: ZRTP call %d SAS [%s] verified %b notify %b",
                            callId, sas, verified,
                            mZrtpEventListener != null));

                    if (mZrtpEventListener != null) {
                        mZrtpEventListener.onZrtpSas(callId, sas, verified);
                    }
                    break;
                case ON_MWI_INFO:
                    accountId = msg.getData().getLong(ACCOUNT_ID);
                    message = msg.getData().getString(MESSAGE);
                    String mimeType = msg.getData().getString(MIME);

                    Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Event: MWI acc %d text [%s] mime [%s] notify %b",
                            accountId, message, mimeType,
                            mMwiEventListener != null));

                    if (mMwiEventListener != null) {
                        mMwiEventListener.onMwiInfo(accountId, mimeType, message);
                    }
                    break;
                case ON_ZRTP_ERROR:
                    callId = msg.getData().getInt(CALL_ID);
                    int errorCode = msg.getData().getInt(ZRTP_ERROR_CODE_KEY);
                    int errorSubcode = msg.getData().getInt(ZRTP_ERROR_SUBCODE_KEY);

                    Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Event: ZRTP call %d error %d subcode %d notify %b",
                            callId, errorCode, errorSubcode,
                            mZrtpEventListener != null));

                    if (mZrtpEventListener != null) {
                        mZrtpEventListener.onZrtpError(callId, errorCode, errorSubcode);
                    }
                    break;
                case ON_ZRTP_SECURE_STATE:
                    callId = msg.getData().getInt(CALL_ID);
                    verified = msg.getData().getBoolean(ZRTP_SECURE_STATE_KEY);

                    Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Event: ZRTP call %d secured %b notify %b",
                            callId, verified,
                            mZrtpEventListener != null));

                    if (mZrtpEventListener != null) {
                        mZrtpEventListener.onZrtpSecureState(callId, verified);
                    }
                    break;
                case ON_SIP_NOTIFY_EVENT:
                    accountId = msg.getData().getLong(ACCOUNT_ID);
                    message = msg.getData().getString(MESSAGE);

                    Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Event: SIP NOTIFY acc %d body [%s] notify %b",
                            accountId, message,
                            mNotifyEventListener != null));

                    if (mNotifyEventListener != null) {
                        mNotifyEventListener.onReceivedSipNotifyMsg(message);
                    }
                    break;
                case ON_CALL_TRANSFER_REQUEST:
                    callId = msg.getData().getInt(CALL_ID);
                    remoteContact = msg.getData().getString(REMOTE_CONTACT);

                    Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Event: Transfer call %d request from [%s] notify %b",
                            callId, remoteContact,
                            mCallTransferListener != null));

                    if (mCallTransferListener != null) {
                        mCallTransferListener.onCallTransferRequest(callId, remoteContact);
                    }
                    break;
                case ON_SIP_MSG_UPDATE_EVENT:
                    accountId = msg.getData().getLong(ACCOUNT_ID);
                    callId = msg.getData().getInt(CALL_ID);
                    message = msg.getData().getString(MESSAGE);

                    Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Event: SIP UPDATE call %d body [%s] notify %b",
                            callId, message,
                            mSipMsgEventListener != null));

                    if (mSipMsgEventListener != null) {
                        mSipMsgEventListener.onReceivedSipUpdateMsg(callId, message);
                    }
                    break;
                case ON_VIDEO_FMT_CHANGED:
                    // For this event the CALL_ID key carries the id passed to
                    // onRenderResolutionChanged as the renderer id.
                    int rendererId = msg.getData().getInt(CALL_ID);
                    int width = msg.getData().getInt(FMT_WIDTH);
                    int height = msg.getData().getInt(FMT_HEIGHT);
                    Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Event: Video resolution call %d changed to %dx%d notify %b",
                            rendererId, width, height,
                            mVideoEventListener != null));
                    if (mVideoEventListener != null) {
                        mVideoEventListener.onRenderResolutionChanged(rendererId, width, height);
                    }
                    break;
                default:
                    Log.w(THIS_FILE, "Unknown event type");
            }
        }
    };

    /**
     * Handed to the service by setServiceMessenger. Service events and the locally queued
     * initialize event both reach mHandler through it.
     */
    private final Messenger mMessenger = new Messenger(mHandler);

    /**
     * demoTask is bound to the Looper of the creating thread. demoRunnable maps a call id to the
     * HangUpRunnable kept for it, so CONFIRMED and DISCONNECTED can cancel it.
     */
    private Handler demoTask = new Handler();
    private SparseArray<Runnable> demoRunnable = new SparseArray<>();

    /**
     * Static, with explicit references, so a queued runnable does not implicitly hold the outer
     * instance. run() removes its own map entry before hanging up, then drops both references, so
     * a second run would fail on the cleared fields.
     */
    private static class HangUpRunnable implements Runnable {
        private int callId;
        private AbtoPhone phone;
        private SparseArray<Runnable> demoRunnable;

        public HangUpRunnable(AbtoPhone phone, int callId, SparseArray<Runnable> demoRunnable) {
            this.callId = callId;
            this.phone = phone;
            this.demoRunnable = demoRunnable;
        }

        @Override
        public void run() {
            demoRunnable.remove(callId);
            demoRunnable = null;
            try {
                phone.hangUp(callId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            phone = null;
        }
    }

    /**
     * Runs tasks one at a time on the shared "SipService.Executor" thread; every instance posts to
     * that same thread. A Throwable from a task is logged and swallowed, so the thread keeps
     * serving later tasks.
     */
    public static class AbtoPhoneExecutor extends Handler {
        AbtoPhoneExecutor() {
            super(AbtoPhone.createLooper());
        }

        private void executeInternal(Runnable task) {
            try {
                task.run();
            } catch (Throwable e) {
                Log.e(THIS_FILE, "run task: " + task, e);
            }
        }

        public void execute(Runnable task) {
            // The task travels as msg.obj. The what value is ignored by handleMessage.
            Message.obtain(this, 0 /* don't care */, task).sendToTarget();
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages whose obj is not a Runnable are logged and dropped.
            if (msg.obj instanceof Runnable) {
                executeInternal((Runnable) msg.obj);
            } else {
                Log.w(THIS_FILE, "can't handle msg: " + msg);
            }
        }
    }

    private AbtoPhoneExecutor mExecutor;

    //********************************Constructors********************************//

    private AbtoPhone(Context context) {
        mContext = context;
        mCfg = new AbtoPhoneCfg(context);
    }

    //**********************************************************************
    //*******************************Service********************************
    //**********************************************************************

    private void bindToService(boolean startSip, boolean startSticky) {
        // The startSip and SERVICE_START_STICKY extras are read by the service. The action also
        // lets the intent match a service declared by action.
        Intent intent = new Intent(mContext, ABTOSipService.class);
        intent.putExtra("startSip", startSip);
        intent.putExtra("SERVICE_START_STICKY", startSticky);
        //for service binding by action
        intent.setAction("org.welrivel.service.ABTOSipService");
        // mBound is true only when bindService accepted the binding; destroy unbinds only in that
        // case.
        mBound = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    private boolean isCreated() {
        boolean result = false;
        try {
            Log.d(THIS_FILE, "Service " + ((mService != null) ? "not" : "is") + " null");
            // False when no service is bound or the remote call fails.
            result = mService != null && mService.isCreated();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    private boolean isNetworkOnline() {
        try {
            // Only mobile and Wi-Fi connections count. Any other transport, a missing
            // ConnectivityManager or an exception gives false.
            ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mobileInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobileInfo != null && mobileInfo.getState() == NetworkInfo.State.CONNECTED) {
                return true;
            }
            NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return wifiInfo != null && wifiInfo.getState() == NetworkInfo.State.CONNECTED;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Starts the executor thread on first use and reuses it afterwards. HandlerThread.getLooper
     * blocks until the thread has prepared its Looper, so the returned looper is ready.
     */
    private static Looper createLooper() {
        if (executorThread == null) {
            Log.d(THIS_FILE, "Creating new handler thread");
            executorThread = new HandlerThread("SipService.Executor");
            executorThread.start();
        }
        return executorThread.getLooper();
    }

    /**
     * Builds an ON_INITIALIZE SUCCESS event and queues it through mMessenger. It is handled on
     * mHandler's thread after the current call returns, by the same path as service events.
     */
    private void notifyStackInitialized() {
        Bundle data = new Bundle();
        data.putInt("init_state", OnInitializeListener.InitializeState.SUCCESS.getValue());
        data.putString(MESSAGE, "Initialization success");
        Message msg = Message.obtain();
        msg.what = ON_INITIALIZE;
        msg.getData().putAll(data);

        try {
            mMessenger.send(Message.obtain(msg));
        } catch (RemoteException ex) {
            Log.w(getClass().getName(), "Exception sending message", ex);
        } catch (RuntimeException ex) {
            Log.w(getClass().getName(), "Exception Message.obtain", ex);
        }
    }

    /**
     * Gives the service this instance's messenger inside an intent extra; does nothing while
     * unbound.
     */
    private void setServiceMessenger() {
        if (mService == null) return;
        Intent msgIntent = new Intent("org.welrivel.action.SET_MESSENGER");
        msgIntent.putExtra("EXTRA_MESSENGER", mMessenger);
        try {
            mService.addMessenger(msgIntent);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public boolean setCurrentCall(int callId) throws RemoteException {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: setCurrentCall call %d", callId));
        // False when no service is bound.
        return mService != null ? mService.setCurrentCall(callId) : false;
    }

    //**********************************************************************
    //*******************************Methods********************************
    //**********************************************************************

    /**
     * Returns the Context passed to {@link #init(Context)}.
     */
    public static Context getContext() {
        return mContext;
    }

    /**
     * Entry point; the constructor is private. Each call creates a new phone and registers another
     * call-log receiver and shutdown receiver on the given context. Those receivers keep that
     * phone reachable while they stay registered.
     */
    public static AbtoPhone init(Context context) {
        Log.init(context);
        AbtoPhone phone = new AbtoPhone(context);
        CallLogReceiver callLogReceiver = new CallLogReceiver(phone);

        IntentFilter callLogFilter = new IntentFilter(ACTION_CALL_LOG_ADDED);
        // mContext is the static field the constructor just set, so this is the context passed in.
        mContext.registerReceiver(callLogReceiver, callLogFilter);

        IntentFilter shutdownFilter = new IntentFilter(Intent.ACTION_SHUTDOWN);
        // Registered together with ACTION_SHUTDOWN, so ShutdownReceiver handles either action.
        shutdownFilter.addAction(ShutdownReceiver.ACTION_QUICKBOOT_POWEROFF);
        ShutdownReceiver shutdownReceiver = new ShutdownReceiver(phone);
        mContext.registerReceiver(shutdownReceiver, shutdownFilter);

        return phone;
    }

    /**
     * This method is used to get Executor instance for this session.
     */
    public AbtoPhoneExecutor getExecutor() {
        // Created lazily. Every executor posts to the single process-wide executor thread.
        if (mExecutor == null) {
            mExecutor = new AbtoPhoneExecutor();
        }
        return mExecutor;
    }

    /**
     * This method is used to start foreground notification and Sip Service by it.<br>
     * For closing the Sip Service and notification you should call {@link #stopForeground()}.
     *
     * @param notification Notification representation for bring service in foreground mode.
     */
    public void initializeForeground(Notification notification) {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: initialize foreground %s", notification));
        // An already created stack is not started again. Video devices are refreshed, a SUCCESS
        // initialize event is queued, and the notification argument is not used.
        if (mService != null) {
            if (mConnection == null) {
                bindToService(false, true);
            } else {
                try {
                    if (mService.isCreated()) {
                        Log.d(THIS_FILE, "already initialized, refresh video list");
                        mService.refreshVideoDevices();
                        notifyStackInitialized();
                        return;
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        // Without a notification one is built here. Name and icon come from the application info
        // and are overridden by the manifest meta-data keys AbtoVoipForegroundIcon,
        // AbtoVoipForegroundTitle and AbtoVoipForegroundActivity when present.
        if (notification == null) {
            String name = "";
            int icon = 0;

            try {
                ApplicationInfo info = AbtoNotificationApplication.getApp().getApplicationContext()
                        .getApplicationInfo();
                if (info != null) {
                    // ApplicationInfo.name is the Application class name and is null when the app
                    // declares none; the fallback title below covers that case.
                    name = info.name;
                    icon = info.icon;
                }
            } catch (Exception e) {
                // keep the default name and icon
            }
            // Title
            if (name == null) name = "ABTO VoIP SDK";
            Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Create Foreground Notification [%s]", name));
            // Created once per process. From API 26 a notification must name an existing channel,
            // and CHANEL_SERVICE_ID links the builder below to this one.
            if (Compatibility.isCompatible(Build.VERSION_CODES.O) && channelCall == null) {
                channelCall = new NotificationChannel(CHANEL_SERVICE_ID, name,
                        NotificationManager.IMPORTANCE_HIGH);
                channelCall.setDescription(name);
                NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null) {
                    manager.createNotificationChannel(channelCall);
                }
            }
            Notification.Builder notificationBuilder;

            String contentTitle = null;
            String contentAction = null;
            try {
                Bundle aiBundle = mContext.getPackageManager()
                        .getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
                if (aiBundle != null) {
                    icon = aiBundle.getInt("AbtoVoipForegroundIcon", icon);
                    contentTitle = aiBundle.getString("AbtoVoipForegroundTitle", null);
                    contentAction = aiBundle.getString("AbtoVoipForegroundActivity", null);
                }
            } catch (PackageManager.NameNotFoundException e) {
                // no meta data, keep defaults
            }

            if (Compatibility.isCompatible(Build.VERSION_CODES.O)) {
                notificationBuilder = new Notification.Builder(mContext, CHANEL_SERVICE_ID);
            } else {
                //noinspection deprecation
                notificationBuilder = new Notification.Builder(mContext);
            }
            notificationBuilder.setAutoCancel(false);
            notificationBuilder.setOngoing(true);
            notificationBuilder.setOnlyAlertOnce(true);
            notificationBuilder.setSmallIcon(icon);

            // Title
            if (contentTitle != null) {
                notificationBuilder.setContentTitle(contentTitle);
            }

            // The activity named in meta-data is opened from the notification. NEW_TASK is
            // required because the start comes from outside an activity, and CLEAR_TOP reuses an
            // instance already on the stack.
            if (contentAction != null) {
                Intent intent = new Intent();
                intent.setClassName(mContext, contentAction);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent pendingIntent = PendingIntent
                        .getActivity(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                notificationBuilder.setContentIntent(pendingIntent);
            }

            // build() exists from API 16; older releases use getNotification().
            if (Compatibility.isCompatible(Build.VERSION_CODES.JELLY_BEAN)) {
                notification = notificationBuilder.build();
            } else {
                //noinspection deprecation
                notification = notificationBuilder.getNotification();
            }
        }

        Log.d(THIS_FILE, "Start ABTO Service");
        Intent intent = new Intent(mContext, ABTOSipService.class);
        intent.putExtra("startSip", true);
        intent.putExtra("SERVICE_START_STICKY", true);
        //for service binding by action
        intent.setAction("org.welrivel.service.ABTOSipService");
        //set notification for service
        intent.putExtra("SERVICE_START_FOREGROUND", notification);
        // From API 26 a service started while the app is in the background must go through
        // startForegroundService, and it then has to call startForeground within the system time
        // limit. The notification travels in the SERVICE_START_FOREGROUND extra.
        if (Compatibility.isCompatible(Build.VERSION_CODES.O)) {
            mContext.startForegroundService(intent);
        } else {
            mContext.startService(intent);
        }
        mBound = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        // Cleared on every start. ShutdownReceiver sets it to true before killing the process.
        new PreferencesWrapper(mContext).setPreferenceBooleanValue("has_been_quit", false);
    }

    /**
     * This method is used to start Sip Service. First launch this sip service.<br>
     * For closing the Sip Service you should call {@link #destroy()}.
     */
    public void initialize() {
        initialize(false);
    }

    /**
     * This method is used to start Sip Service. First launch this sip service.<br>
     * For closing the Sip Service you should call {@link #destroy()}.
     *
     * @param startSticky Boolean flag which indicates if service is sticky or not.
     *                    In clear case flag means that service start itself after closing application.
     */
    public void initialize(boolean startSticky) {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: initialize sticky %b", startSticky));

        // Same early return as initializeForeground when the stack already exists.
        if (mService != null) {
            if (mConnection == null) {
                bindToService(false, true);
            } else {
                try {
                    if (mService.isCreated()) {
                        Log.d(THIS_FILE, "already initialized, refresh video list");
                        mService.refreshVideoDevices();
                        notifyStackInitialized();
                        return;
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        Log.d(THIS_FILE, "Start ABTO Service");
        Intent intent = new Intent(mContext, ABTOSipService.class);
        intent.putExtra("startSip", true);
        intent.putExtra("SERVICE_START_STICKY", startSticky);
        //for service binding by action
        intent.setAction("org.welrivel.service.ABTOSipService");
        mContext.startService(intent);
        mBound = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        // Cleared on every start, as in initializeForeground.
        new PreferencesWrapper(mContext).setPreferenceBooleanValue("has_been_quit", false);
    }

    /**
     * This method is used to stop Sip Service.
     */
    public void destroy() throws RemoteException {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: destroy"));
        // Stops the service first, then unbinds only if the binding succeeded, so repeated calls
        // do not unbind twice. mCfg.onDestroy runs every time.
        if (mService != null) mService.forceStopService();

        if (mBound) {
            mContext.unbindService(mConnection);
            mBound = false;
        }
        mCfg.onDestroy();
    }

    /**
     * This method is used to stop closing and foreground notification and close Sip Service.
     */
    public void stopForeground() throws RemoteException {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: stopForeground"));
        mService.stopForeground();
    }

    /**
     * This method indicates if instance of Sip Service existed.
     *
     * @return Boolean flag which indicates is Sip Service instance existed or not.
     */
    public boolean isActive() {
        return isCreated();
    }

    /**
     * This method is used for call to destination phone number via default Sip account.
     *
     * @param phoneNumber Destination phone number for call.
     * @param accountId   Account identifier for call start.
     * @return Integer value represent initialized call id.
     */
    public int startCall(String phoneNumber, long accountId) throws RemoteException {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: startCall [%s]", phoneNumber));
        // -1 when no service is bound.
        return mService != null ? mService.makeCall(phoneNumber, accountId) : INVALID_CALL_ID;
    }

    /**
     * This method is used for call to destination phone number via default Sip account and enable video call feature.
     *
     * @param phoneNumber Destination phone number for call.
     * @param accountId   Account identifier for call start.
     * @return Integer value represent initialized call id.
     */
    public int startVideoCall(String phoneNumber, long accountId) throws RemoteException {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: startVideoCall [%s]", phoneNumber));
        // -1 when no service is bound or video calls are disabled in the config. Otherwise the
        // call is requested with the opt_call_video option set.
        if (mService != null && getConfig().isVideoCallEnabled()) {
            Bundle b = new Bundle();
            b.putBoolean("opt_call_video", true);
            return mService.makeCallWithOptions(phoneNumber, accountId, b);
        }
        return INVALID_CALL_ID;
    }

    /**
     * This method is used for correct closing call.
     *
     * @param callId Call identifier which should being hang up.
     */
    public void hangUp(int callId) throws RemoteException {
        // Status code 0 is passed to the service for a plain hang-up.
        hangUp(callId, 0);
    }

    /**
     * This method is used for correct closing call.
     *
     * @param callId     Call identifier which should being hang up.
     * @param statusCode Sip status code which should being applied for custom behaviour for hang up call.
     */
    public void hangUp(int callId, int statusCode) throws RemoteException {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: hangUp call %d with status %d", callId, statusCode));
        // Does nothing for call id -1 or with no service. Recording, playback, speakerphone and
        // microphone mute are reset before the hang-up request, so the next call starts from those
        // defaults.
        if (mService != null && callId != INVALID_CALL_ID) {
            stopRecording(callId);
            stopPlayback(callId);
            setSpeakerphoneOn(false);
            setMicrophoneMute(false);

            mService.hangup(callId, statusCode);
            // Set after the request. DISCONNECTED reads it to mark the call log row as a local
            // hang-up and then clears it.
            isLocalHangUp = true;
        }
    }

    /**
     * This method holds or retrives according to it state for call with call id
     * <p>
     * call id Call identifier which should being hold or retrieve.
     */
    public void holdRetriveCall(int callId) throws RemoteException {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: holdRetriveCall call %d", callId));
        if (mService != null && callId != INVALID_CALL_ID && isActiveCall(callId)) {
            // An unknown call reads as false, so the first call to this method holds and the next
            // one retrieves with a re-invite. The toggle reflects only calls made through this
            // method.
            boolean hold = !callHoldStatus.get(callId, false);
            callHoldStatus.put(callId, hold);

            if (hold) {
                mService.hold(callId);
            } else {
                mService.reinvite(callId, true);
            }
        }
    }

    /**
     * This method is used for send binary tone for indicate exsisting Tone Fraquency (DTMF).
     *
     * @param callId Call identifier which tone to.
     * @param tone   Int digit of tone which represents type of tone.
     */
    public void sendTone(int callId, int tone) throws RemoteException {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: sendTone to call %d with code %d", callId, tone));
        if (mService != null && callId != INVALID_CALL_ID && isActiveCall(callId)) {
            // Int codes go to the service unchanged; the char overload maps characters onto them.
            mService.sendDtmf(callId, tone);
        }
    }

    /**
     * This method is used for send binary tone for indicate exsisting tone Fraquency (DTMF).<br>
     * Valid chars are any digit in [0:9], '#', '*', letters [A:D] and F
     *
     * @param callId Call identifier which tone to.
     * @param tone   Char digit of tone which represents type of tone.
     */
    public void sendTone(int callId, char tone) throws RemoteException {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: sendTone to call %d with char %c", callId, tone));
        // Upper-casing lets 'a' to 'd' and 'f' through. Any other character, such as 'E' or a
        // space, matches no case and sends nothing. Example: 'a' becomes 'A' and is sent as code
        // 29.
        tone = Character.toUpperCase(tone);

        switch (tone) {
            case '0':
                sendTone(callId, KeyEvent.KEYCODE_0);
                break;
            case '1':
                sendTone(callId, KeyEvent.KEYCODE_1);
                break;
            case '2':
                sendTone(callId, KeyEvent.KEYCODE_2);
                break;
            case '3':
                sendTone(callId, KeyEvent.KEYCODE_3);
                break;
            case '4':
                sendTone(callId, KeyEvent.KEYCODE_4);
                break;
            case '5':
                sendTone(callId, KeyEvent.KEYCODE_5);
                break;
            case '6':
                sendTone(callId, KeyEvent.KEYCODE_6);
                break;
            case '7':
                sendTone(callId, KeyEvent.KEYCODE_7);
                break;
            case '8':
                sendTone(callId, KeyEvent.KEYCODE_8);
                break;
            case '9':
                sendTone(callId, KeyEvent.KEYCODE_9);
                break;
            case '*':
                sendTone(callId, KeyEvent.KEYCODE_STAR);
                break;
            case '#':
                sendTone(callId, KeyEvent.KEYCODE_POUND);
                break;
            case 'A':
                sendTone(callId, KeyEvent.KEYCODE_A);
                break;
            case 'B':
                sendTone(callId, KeyEvent.KEYCODE_B);
                break;
            case 'C':
                sendTone(callId, KeyEvent.KEYCODE_C);
                break;
            case 'D':
                sendTone(callId, KeyEvent.KEYCODE_D);
                break;
            case 'F':
                sendTone(callId, KeyEvent.KEYCODE_F);
                break;
        }
    }

    /**
     * This method restarts the Sip stack.
     */
    public void restartSip() {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: restartSip"));
        if (mService != null) {
            try {
                // Stop and start run back to back on the calling thread. A RemoteException is only
                // printed.
                mService.sipStop();
                mService.sipStart();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Getter for current speaker (transmit) level of the audio interface.
     *
     * @return Float gain value
     */
    public float getSpeakerLevel() throws RemoteException {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: getSpeakerLevel"));
        // Reads port 0, the same port the level setters adjust.
        return mService.confGetTxLevel(0);
    }

    /**
     * Getter for current microphone (receive) level of the audio interface.
     *
     * @return Float gain value
     */
    public float getMicrophoneLevel() throws RemoteException {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: getMicrophoneLevel"));
        return mService.confGetRxLevel(0);
    }

    /**
     * This method changes microphone level which represent gain for audio interface (pjsua level).
     *
     * @param value Float microphone gain value
     */
    public void setMicrophoneLevel(float value) throws RemoteException {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: setMicrophoneLevel %f", value));
        if (mService != null) {
            mService.confAdjustRxLevel(0, value);
            //store microphone value for correct work with save/restore state
            if (isBluetoothConnected()) {
                mCfg.getConfigService().setPreferenceFloatValue("snd_bt_mic_level", value);
            } else {
                mCfg.getConfigService().setPreferenceFloatValue("snd_mic_level", value);
            }
        }
    }

    /**
     * This method sets microphone mute state.<br>
     * In mute state there is no socket data for microphone incoming sound.
     *
     * @param isMute Boolean flag which indicates microphone mute:<br>
     *               true - mute status<br>
     *               false - to enable microphone device.<br>
     */
    public void setMicrophoneMute(boolean isMute) throws RemoteException {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: setMicrophoneMute %b", isMute));
        if (mService != null) {
            mService.setMicrophoneMute(isMute);
        }
    }

    /**
     * This method starts recording of the call to the given file.
     *
     * @param callId   this parameter is a call id to record
     * @param filePath path of the record file
     */
    @SuppressWarnings("unused")
    public void startRecording(int callId, String filePath) throws RemoteException {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: startRecording of calll %d to path %s", callId, filePath));
        if (mService != null && callId != INVALID_CALL_ID && isActiveCall(callId)) {
            mService.startRecording(callId, filePath);
        }
    }

    /**
     * This method stops recording.
     *
     * @param callId this parameter is a call id to record
     */
    @SuppressWarnings("unused")
    public void stopRecording(int callId) throws RemoteException {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: stopRecording of calll %d", callId));
        if (mService != null && callId != INVALID_CALL_ID && isActiveCall(callId)) {
            mService.stopRecording(callId);
        }
    }

    /**
     * This method sends a re-INVITE for an active call.
     *
     * @param callId Call identifier which should be re-invited.
     */
    public void reinvite(int callId) {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: reinvite call %d", callId));
        if (mService != null && callId != INVALID_CALL_ID) {
            try {
                if (isActiveCall(callId)) {
                    mService.reinvite(callId, true);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This method is used for retrive current connected bluetooth state.
     *
     * @return Boolean value indicating the connection of the bluetooth. When set to true it indicates that bluetooth is connected.
     */
    public boolean isBluetoothConnected() throws RemoteException {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: isBluetoothConnected"));
        // False when no service is bound.
        return mService != null ? mService.getCurrentMediaState().isBluetoothScoOn : false;
    }

    /**
     * This method indicates that one of the call is connected via bluetooth.
     *
     * @param isAudioBluetooth Paramter inidicates the connection of bluetooth. When parameter is set to true call will be done
     *                         using Bluetooth headset.
     */
    public void setBluetoothOn(boolean isAudioBluetooth) throws RemoteException {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: setBluetoothOn %b", isAudioBluetooth));
        if (mService != null) {
            mService.setBluetoothOn(isAudioBluetooth);
        }
    }

    /**
     * This method is used to switch current treading to loudspeaker.
     *
     * @param isSpeakerphone Boolean parameter which indicate loudspeaker state: this constant indicates that speaker is turned off(false) or turned on(true).
     */
    public void setSpeakerphoneOn(boolean isSpeakerphone) throws RemoteException {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: setSpeakerphoneOn %b", isSpeakerphone));
        if (mService != null) {
            mService.setSpeakerphoneOn(isSpeakerphone);
        }
    }

    /**
     * This method is used for change speaker (transmit) level.<br>
     * In case, see {@link #getSpeakerLevel() getSpeakerLevel} method for details.
     *
     * @param level Float speaker gain level
     */
    public void setSpeakerLevel(float level) throws RemoteException {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: setSpeakerLevel %f", level));
        if (mService != null) {
            mService.confAdjustTxLevel(0, level);
            //store speaker value for correct work with save/restore state
            if (isBluetoothConnected()) {
                mCfg.getConfigService().setPreferenceFloatValue("snd_bt_speaker_level", level);
            } else {
                mCfg.getConfigService().setPreferenceFloatValue("snd_speaker_level", level);
            }
        }
    }

    /**
     * This method enables or disables sending of the audio rtp stream of a call.
     *
     * @param callId Call identifier.
     * @param active Boolean flag which indicates sending status of audio stream:<br>
     *               true - enable status for audio stream sending<br>
     *               false - disable status for audio stream sending.<br>
     */
    public void setSendingRtpAudio(int callId, boolean active) throws RemoteException {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: setSendingRtpAudio call %d to %b", callId, active));
        if (mService != null && callId != INVALID_CALL_ID && isActiveCall(callId)) {
            mService.setSendingRtpAudio(callId, active);
        }
    }

    /**
     * This method enables or disables sending of the video rtp stream of a video call.<br>
     * See also {@link #setSendingVideo(int, boolean) setSendingVideo}.
     *
     * @param callId    Call identifier which connected via Sip protocol.
     * @param videoSend Boolean flag which indicates sending status of video stream:<br>
     *                  true - enable status for video stream sending<br>
     *                  false - disable status for video stream sending.<br>
     */
    public void setSendingRtpVideo(int callId, boolean videoSend) throws RemoteException {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: setSendingRtpVideo call %d to %b", callId, videoSend));
        if (mService != null && callId != INVALID_CALL_ID && isActiveCall(callId) && isVideoCall(callId)) {
            mService.setSendingRtpVideo(callId, videoSend);
        }
    }

    /**
     * This method updates the video option of an active video call.<br>
     * See also {@link #setSendingRtpVideo(int, boolean) setSendingRtpVideo}.
     *
     * @param callId  Call identifier which connected via Sip protocol.
     * @param doVideo Boolean flag which indicates sending status of video stream:<br>
     *                true - enable status for video stream sending<br>
     *                false - disable status for video stream sending.<br>
     */
    public void setSendingVideo(int callId, boolean doVideo) {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: setSendingVideo call %d to %b", callId, doVideo));
        if (mService != null && getConfig().isVideoCallEnabled()) {
            if (callId != INVALID_CALL_ID && isActiveCall(callId) && isVideoCall(callId)) {
                Bundle b = new Bundle();
                b.putBoolean("opt_call_video", doVideo);
                if (callId != INVALID_CALL_ID) {
                    try {
                        mService.updateCallOptions(callId, b);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * This method plays a wav file locally, to the remote side or both.
     *
     * @param callId Call identifier which received audio stream will being played.
     * @param toPath String variable which indicates absolute path to wav file (like: "my_folder/my_file.wav")
     * @param way    {@link PlayFileWay} variant contant
     */
    public void playFile(int callId, String toPath, PlayFileWay way) throws RemoteException {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: playFile to calll %d name %s", callId, toPath));
        if (mService != null) {
            // LOCAL playback is allowed with no active call, even with call id -1. REMOTE and BOTH
            // need an active call.
            if (way == PlayFileWay.LOCAL || (callId != INVALID_CALL_ID && isActiveCall(callId))) {
                mService.playWaveFile(toPath, callId, way.getValue());
            }
        }
    }

    /**
     * This method indicates current state of active call connection.
     *
     * @param callId Call identifier which active connected.
     * @return true in case call with this id exists and has not ended, false otherwise
     */
    public boolean isActiveCall(int callId) {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: isActiveCall call %d", callId));
        if (mService == null) return false;

        try {
            SipCallSession[] lst = mService.getCalls();
            for (SipCallSession s : lst) {
                // Sessions that have ended do not count, even while the service still lists them.
                if (!s.isAfterEnded() && s.getCallId() == callId) {
                    return true;
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * This method is used as stopper for playing.
     *
     * @param callId Call identifier which received audio stream will being stop playing.
     */
    public void stopPlayback(int callId) throws RemoteException {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: stopPlayback to calll %d", callId));
        if (mService != null && callId != INVALID_CALL_ID && isActiveCall(callId)) {
            mService.stopWaveFile(callId);
        }
    }

    /**
     * This method is used to extract caller id from Sip uri format.
     *
     * @param caller Caller identifier in Sip uri format.
     * @return String uri format without uri scheme and domain.
     */
    public String sipUriUsername(String caller) {
        return SipUri.getSipNumberSimpleContact(caller);
    }

    /**
     * This method is used to extract caller name from Sip uri format.
     *
     * @param caller Caller identifier in Sip uri format.
     * @return String uri format without uri scheme, number and domain.
     */
    public String sipUriDisplayName(String caller) {
        return SipUri.getDisplayedSimpleContact(caller);
    }

    /**
     * This method is used to extract caller domain from Sip uri format.
     *
     * @param caller Caller identifier in Sip uri format.
     * @return String uri format without uri scheme, name and number.
     */
    public String sipUriDomain(String caller) {
        String domain = SipUri.parseSipContact(caller).domain;
        // Never returns null; a contact without a domain yields "".
        if (domain == null) domain = "";
        return domain;
    }

    /**
     * This method sends a Sip NOTIFY request.
     *
     * @param accountId Account identifier used for sending.
     * @param toNumber  Destination of the request.
     * @param message   Body of the request.
     */
    public void sendRequestNotify(long accountId, String toNumber, String message) throws RemoteException {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: sendRequestNotify to [%s] with body [%s]", toNumber, message));
        if (mService != null) {
            mService.sendNotify(message, toNumber, accountId, "dialog");
        }
    }

    /**
     * This method sends a text message.
     *
     * @param accountId Account identifier used for sending.
     * @param message   Message body.
     * @param to        Destination of the message.
     */
    public void sendTextMessage(long accountId, String message, String to) throws RemoteException {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: sendTextMessage to [%s] with body [%s]", to, message));
        if (mService != null) {
            mService.sendMessage(message, to, accountId);
        }
    }

    /**
     * This method adds a buddy for presence subscription.
     *
     * @param buddyUri Buddy address in Sip uri format.
     */
    public void addBuddy(String buddyUri) {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: addBuddy [%s]", buddyUri));
        if (mService != null) {
            try {
                mService.addBuddy(buddyUri);
            } catch (RemoteException e) {
                Log.e(THIS_FILE, e.getMessage());
            }
        }
    }

    /**
     * This method removes a buddy.
     *
     * @param buddyUri Buddy address in Sip uri format.
     */
    public void removeBuddy(String buddyUri) {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: removeBuddy [%s]", buddyUri));
        if (mService != null) {
            try {
                mService.removeBuddy(buddyUri);
            } catch (RemoteException e) {
                Log.e(THIS_FILE, e.getMessage());
            }
        }
    }

    /**
     * This method sets own presence state of an account.
     *
     * @param accountId Account identifier.
     * @param state     Presence status.
     * @param note      Presence note.
     */
    public void setPresence(long accountId, SipManager.PresenceStatus state, String note) {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: setPresence for %d to [%s]", accountId, note));
        if (mService != null) {
            try {
                // Sent as an ordinal; ON_BUDDY_STATE maps it back with values()[n].
                mService.setPresence(state.ordinal(), note, accountId);
            } catch (RemoteException e) {
                Log.e(THIS_FILE, e.getMessage());
            }
        }
    }

    /**
     * This method registers all accounts.
     */
    public void register() throws RemoteException {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: register"));
        if (mService != null) {
            mService.addAllAccounts();
        }
    }

    /**
     * This method unregisters the given account.
     *
     * @param accountId Account identifier.
     */
    public void unregister(long accountId) throws RemoteException {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: unregister for %d", accountId));
        if (mService != null) {
            mService.removeAccount(accountId);
        }
    }

    /**
     * This method unregisters all accounts.
     */
    public void unregister() throws RemoteException {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: unregister"));
        if (mService != null) {
            mService.removeAllAccounts();
        }
    }

    /**
     * This method returns the registration state of an account.
     *
     * @param accountId Account identifier.
     */
    public SipProfileState getSipProfileState(long accountId) throws RemoteException {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: getSipProfileState acc %d", accountId));
        return mService == null ? null : mService.getSipProfileState(accountId);
    }

    /**
     * This method remove all internal values stored in SQL Provider.
     */
    public void removeAllCallLogs() {
        // A null selection deletes every row of the call log table.
        SipManager.initializeSipManagerAuthority(mContext.getApplicationContext());
        ((AbtoApplicationInterface) mContext.getApplicationContext()).getContentProvider().delete(
                SipManager.CALLLOG_URI, null, null);
    }

    /**
     * This method remove a call log from provider.
     *
     * @param callLogId Call log id to remove
     */
    public void removeCallLog(long callLogId) {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: getCallLogById with id %d", callLogId));
        SipManager.initializeSipManagerAuthority(mContext.getApplicationContext());
        ((AbtoApplicationInterface) mContext.getApplicationContext())
                .getContentProvider()
                .delete(ContentUris.withAppendedId(SipManager.CALLLOG_ID_URI_BASE,
                        callLogId), null, null);
    }

    /**
     * This method returns AbtoPhone configuration object and its instance.
     *
     * @return AbtoPhoneCfg instance.
     */
    public AbtoPhoneCfg getConfig() {
        return mCfg;
    }

    /**
     * This method returns call log values from provider with id.
     *
     * @param callLogId Specified id for call log to retrieve
     * @return CallLog record represented in CallLog class instance.
     */
    public CallLog getCallLogById(long callLogId) {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: getCallLogById with id %d", callLogId));
        // DB Manager for get values from CallLog table
        SipManager.initializeSipManagerAuthority(mContext.getApplicationContext());
        Cursor c = ((AbtoApplicationInterface) mContext.getApplicationContext()).getContentProvider().query(
                ContentUris.withAppendedId(SipManager.CALLLOG_ID_URI_BASE, callLogId),
                null, null, null, null);
        ContentValues args = new ContentValues();
        CallLog callLog = null;
        if (c != null) {
            try {
                // Returns null when the row is absent or reading fails. The cursor is closed in
                // every case.
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    DatabaseUtils.cursorRowToContentValues(c, args);
                    callLog = new CallLog(args);
                }
            } catch (Exception e) {
                Log.e(THIS_FILE,
                        "Something went wrong while retrieving the call log", e);
            } finally {
                c.close();
            }
        }
        return callLog;
    }

    /**
     * This method returns call logs of the current account represented as CallLog value objects.
     *
     * @param limitCallLogs Limit for query constraint
     * @return List of CallLog value objects represented current values from AbtoPhone CallLog table
     */
    @SuppressWarnings("unused")
    public List<CallLog> getCallLog(int limitCallLogs) {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: getCallLog with limit %d", limitCallLogs));
        List<CallLog> callLogs = new LinkedList<CallLog>();
        ContentValues args = new ContentValues();

        // With no stored account an empty list is returned without querying.
        long accountId = getCurrentAccountId();
        if (accountId == -1) return callLogs;

        SipProfile account = SipProfile.getProfileFromDbId(mContext, accountId, DBProvider.ACCOUNT_FULL_PROJECTION);

        SipMessage.initializeSipManagerAuthority(mContext.getApplicationContext());
        AbtoApplicationInterface app = (AbtoApplicationInterface) mContext.getApplicationContext();

        // The limit travels as the query_limit URI parameter for the provider to apply.
        Uri logUri = SipManager.CALLLOG_URI.buildUpon().appendQueryParameter("query_limit",
                String.valueOf(limitCallLogs)
        ).build();

        // Only rows of the first stored account are returned, matched on its acc_id.
        Cursor c = app.getContentProvider().query(logUri, null, "account_id LIKE ?",
                new String[]{account.acc_id}, null);
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    do {
                        DatabaseUtils.cursorRowToContentValues(c, args);
                        CallLog callLog = new CallLog(args);
                        callLogs.add(callLog);
                    } while (c.moveToNext());
                }
            } catch (Exception e) {
                Log.e("getCallLog", "Error on getting recent calls", e);
            } finally {
                c.close();
            }

        }
        return callLogs;
    }

    /**
     * This method give access to check that call is video type or just audio.
     *
     * @param callId Call identifier which connected via Sip protocol.
     * @return boolean indicator for that call is with video stream or just audio.
     */
    public boolean isVideoCall(int callId) {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: isVideoCall call %d", callId));
        try {
            // False whenever video calls are disabled in the config, even if the session carries
            // video.
            if (getConfig().isVideoCallEnabled()) {
                SipCallSession[] lst = mService.getCalls();
                if (lst != null && lst.length != 0) {
                    for (SipCallSession s : lst) {
                        if (s.getCallId() == callId) {
                            return s.mediaHasVideo();
                        }
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * This method returns the id of the first stored account.
     *
     * @return long account id, or -1 if there is no account
     */
    public long getCurrentAccountId() {
        // The first row the provider returns is treated as the current account. Returns -1 when
        // there is none or reading fails.
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: getCurrentAccountId"));
        SipProfile.initializeSipManagerAuthority(mContext.getApplicationContext());
        AbtoApplicationInterface app = (AbtoApplicationInterface) mContext.getApplicationContext();
        Cursor c = app.getContentProvider().query(SipProfile.ACCOUNT_URI, DBProvider.ACCOUNT_FULL_PROJECTION, null, null, null);
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    SipProfile profile = new SipProfile(c);
                    return profile.id;
                }
            } catch (Exception e) {
                Log.e("Login Screen", "Error on looping over sip profiles", e);
            } finally {
                c.close();
            }
        }
        return -1;
    }


    /**
     * All account ids in provider order; an empty list when there are none or reading fails.
     */
    public List<Long> getCurrentMultiAccountId() {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: getCurrentMultiAccountId"));
        List<Long> lst = new ArrayList<>();
        SipProfile.initializeSipManagerAuthority(mContext.getApplicationContext());
        AbtoApplicationInterface app = (AbtoApplicationInterface) mContext.getApplicationContext();
        Cursor c = app.getContentProvider().query(SipProfile.ACCOUNT_URI, DBProvider.ACCOUNT_FULL_PROJECTION, null, null, null);

        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    do {
                        SipProfile profile = new SipProfile(c);
                        lst.add(profile.id);
                    } while (c.moveToNext());
                }
            } catch (Exception e) {
                Log.e("Login Screen", "Error on looping over sip profiles", e);
            } finally {
                c.close();
            }
        }
        return lst;
    }


    /**
     * This method returns the SDK version.
     */
    public String version() {
        return "20200728";
    }

    /**
     * This method creates the Sip transports.
     */
    void startTransport() throws RemoteException {
        mService.createTransports();
    }

    /**
     * This method sends an update for an active call.
     */
    public void callUpdate(int callId, boolean withVideo, boolean flag) throws RemoteException {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: callUpdate call %d with video %b", callId, withVideo));
        if (mService != null && callId != INVALID_CALL_ID && isActiveCall(callId)) {
            mService.callUpdate(callId, withVideo, flag);
        }
    }


    /**
     * This method is used for receiving all messages only from opposite user to current user.<br>
     *
     * @param contact Address of current user in Sip uri format.
     * @return List of Sip message objects.
     * @see AbtoPhone#getAllMessages(String, String)
     */
    public List<SipMessage> getAllMessages(String contact) {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: getAllMessages with limit [%s]", contact));
        List<SipMessage> messages = new LinkedList<SipMessage>();

        final String where = "sender LIKE ? OR full_sender LIKE ? OR contact LIKE ?";

        // The third argument drops the first and last characters and expects a contact in angle
        // brackets. For example, "<sip:100@host>" is matched against the contact column as
        // "sip:100@host". A contact shorter than two characters throws
        // StringIndexOutOfBoundsException.
        String[] selectArgs = {
                contact,
                contact,
                contact.substring(1, contact.length() - 1)
        };
        SipMessage.initializeSipManagerAuthority(mContext.getApplicationContext());

        AbtoApplicationInterface app = (AbtoApplicationInterface) mContext.getApplicationContext();

        Cursor c = app.getContentProvider().query(SipMessage.MESSAGE_URI, null, where, selectArgs, null);
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    do {
                        messages.add(new SipMessage(c));
                    } while (c.moveToNext());
                }
            } catch (Exception e) {
                Log.e("Login Screen", "Error on getting messages", e);
            } finally {
                c.close();
            }
        }
        return messages;
    }

    /**
     * This method is used for receiving all messages between current user and opposite.
     *
     * @param from    Address of current user in Sip uri format.
     * @param contact Address of destination user which is 'companion' for message communication in Sip uri format.
     * @return List of Sip message objects.
     */
    public List<SipMessage> getAllMessages(String from, String contact) {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: getAllMessages from [%s] to [%s]", from, contact));
        List<SipMessage> messages = new LinkedList<SipMessage>();

        // Matches both directions: messages from "from" to "contact" and from "contact" to "from".
        // The contact column is compared with the bracket-stripped address, so both arguments are
        // expected in angle-bracket form, as in the one-argument overload.
        final String where =
                "( (sender LIKE ? OR full_sender LIKE ?) AND contact LIKE ? )"
                        + " OR "
                        + "( (sender LIKE ? OR full_sender LIKE ?) AND contact LIKE ? )";

        String[] selectArgs = {
                from,
                from,
                contact.substring(1, contact.length() - 1),
                contact,
                contact,
                from.substring(1, from.length() - 1)
        };
        SipMessage.initializeSipManagerAuthority(mContext.getApplicationContext());
        AbtoApplicationInterface app = (AbtoApplicationInterface) mContext.getApplicationContext();

        Cursor c = app.getContentProvider().query(SipMessage.MESSAGE_URI, null, where, selectArgs, null);
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    do {
                        messages.add(new SipMessage(c));
                    } while (c.moveToNext());
                }
            } catch (Exception e) {
                Log.e("Login Screen", "Error on getting messages", e);
            } finally {
                c.close();
            }
        }
        return messages;
    }

    /**
     * This method is used for receiving all unreaded messages from opposite user to current user.<br>
     *
     * @param contact Address of extracted users in Sip uri format.
     * @return List of Sip message objects.
     */
    public List<SipMessage> getUnreadedMessages(String contact) {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: getUnreadedMessages to [%s]", contact));
        List<SipMessage> messages = new LinkedList<SipMessage>();

        // A contact that does not match DESTINATION_PATTERN gives an empty list without querying.
        Matcher matcher = Pattern.compile(DESTINATION_PATTERN).matcher(contact);
        if (matcher.matches()) {
            final String where = "contact LIKE ? AND read=0";

            // The URI alone (scheme:user@host), as the contact column holds it, with or without
            // angle brackets and display name in the given contact.
            String[] selectArgs = {
                    matcher.group(2) + ":" + matcher.group(3) + "@" + matcher.group(4)
            };

            SipMessage.initializeSipManagerAuthority(mContext.getApplicationContext());
            AbtoApplicationInterface app = (AbtoApplicationInterface) mContext.getApplicationContext();

            Cursor c = app.getContentProvider().query(SipMessage.MESSAGE_URI, null, where, selectArgs, null);
            if (c != null) {
                try {
                    if (c.getCount() > 0) {
                        Log.d(THIS_FILE + ".getUnreadMessages", "found " + c.getCount() + " unread messages");
                        c.moveToFirst();
                        do {
                            messages.add(new SipMessage(c));
                        } while (c.moveToNext());
                    }
                } catch (Exception e) {
                    Log.e(THIS_FILE, "Error on getting messages", e);
                } finally {
                    c.close();
                }
            }
        }
        return messages;
    }

    /**
     * This method sets the read state in DB for a Sip message.
     * <p>
     * message  Message which should change state to readed/unreaded.
     */
    public void setMessageRead(SipMessage message, boolean isRead) {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: setMessageRead with body [%s] to read %b", message, isRead));
        if (message != null) {
            final ContentValues values = new ContentValues();
            values.put("read", isRead ? 1 : 0);

            // Rows are selected by sender, receiver and date, not by id, so every stored message
            // sharing all three values is updated. A null message is ignored.
            String where = String.format("%1$s=? AND %2$s=? AND %3$s=?",
                    "full_sender", "receiver", "date");
            String[] selectionArgs = {
                    message.getFullFrom(), message.getTo(), "" + message.getDate()
            };

            SipMessage.initializeSipManagerAuthority(mContext.getApplicationContext());
            AbtoApplicationInterface app = (AbtoApplicationInterface) mContext.getApplicationContext();

            app.getContentProvider().update(SipMessage.MESSAGE_URI, values, where,
                    selectionArgs);
        }
    }

    /**
     * This method returns a stored Sip message by id.
     * <p>
     * messageId  Message id.
     */
    public SipMessage getMessage(long messageId) {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: getMessage by id %d", messageId));
        SipMessage.initializeSipManagerAuthority(mContext.getApplicationContext());
        AbtoApplicationInterface abtoApplication = (AbtoApplicationInterface) mContext.getApplicationContext();

        Cursor c = abtoApplication.getContentProvider().query(ContentUris.withAppendedId(SipMessage.MESSAGE_ID_URI_BASE, messageId), null,
                null, null, null);
        if (c != null) {
            try {
                // Null when no row exists or reading fails. The cursor is closed either way.
                if (c.getCount() <= 0) {
                    return null;
                }
                c.moveToFirst();
                return new SipMessage(c);
            } catch (Exception e) {
                Log.e("Login Screen", "Error on looping over sip profiles", e);
            } finally {
                c.close();
            }
        }
        return null;
    }

    /**
     * This method removes a stored Sip message by id.
     * <p>
     * messageId  Message id.
     */
    public void removeMessage(long messageId) {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: removeMessage by id %d", messageId));
        // Negative ids are ignored.
        if (messageId > -1) {
            SipMessage.initializeSipManagerAuthority(mContext.getApplicationContext());
            AbtoApplicationInterface abtoApplication = (AbtoApplicationInterface) mContext.getApplicationContext();

            abtoApplication.getContentProvider().delete(ContentUris.withAppendedId(
                    SipMessage.MESSAGE_URI, messageId), null, null);
        }
    }

    /**
     * This method is used for retrieving video frame size from active call.<br>
     * Use getRawVideoFrame method after this method.
     *
     * @param callId      The identifier of call which image belongs to.
     * @param isIncoming  The boolean flag which indicate image is from camera or decoded stream.
     * @return Rect area of image size, empty when there is no service or call.
     **/
    public synchronized Rect getRawVideoFrameSize(int callId, boolean isIncoming) {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: getRawVideoFrameSize call %d is capturer", callId, isIncoming));
        // An empty Rect, not null, signals no service or call id -1, so callers should check its
        // size before calling getRawVideoFrame.
        if (mService != null) {
            if (callId != INVALID_CALL_ID) {
                return ABTOSipService.getRawVideoFrameSize(callId, isIncoming);
            }
            return new Rect();
        }
        return new Rect();
    }

    /**
     * This method is used for retrieving video frame from active call.<br>
     * Before using this method please use method getRawVideoFrameSize.
     *
     * @param callId      The identifier of call which image belongs to.
     * @param isIncoming  The boolean flag which indicate image is from camera or decoded stream.
     * @param size        The size of image which extracted from getRawVideoFrameSize method.<br>
     * @param format      The image format value.
     * @return Rect variable, empty when there is no service or call.
     **/
    public synchronized Rect getRawVideoFrame(int callId, boolean isIncoming, long size, int format) {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: getRawVideoFrame call %d is capturer", callId, isIncoming));
        if (mService != null) {
            if (callId != INVALID_CALL_ID) {
                return ABTOSipService.getRawVideoFrame(callId, isIncoming, size, format);
            }
            return new Rect();
        }
        return new Rect();
    }

    /**
     * This method is for switch between front and back camera.
     *
     * @param callId  The identifier of call which camera view belongs to.
     * @param toFront The boolean value for camera switch operation.
     **/
    public void switchCameraToFront(int callId, boolean toFront) throws RemoteException {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: switchCameraToFront call %d to front %b", callId, toFront));
        CallVideoViews views = videoViews.get(callId);
        // The camera is addressed through the call's local window id. This does nothing until a
        // media-state event has given the call a window id of 0 or more.
        if (views != null && views.localWindowId >= 0) {
            boolean result = mService.switchCameraToFront(views.localWindowId, toFront);
            Log.d(THIS_FILE, result ? "camera switched" : "switch error");
        }
    }

    /**
     * This method for rotate camera capturer.
     *
     * @param callId The identifier of call which camera view belongs to.
     * @param rotate The enum value for camera rotate operation:<br>
     *               Values [0;90;-90;180]
     **/
    public void rotateCapturer(int callId, Rotation rotate) throws RemoteException {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: rotateCapturer call %d to %s", callId, rotate.toString()));
        if (mService != null) {
            if (callId != INVALID_CALL_ID && isActiveCall(callId)) {
                mService.rotateCapturer(callId, rotate.getValue());
            }
        }
    }

    /**
     * This method for rotate local video stream.
     *
     * @param callId The identifier of call which camera view belongs to.
     * @param rotate The enum value for camera rotate operation:<br>
     *               Values [0;90;-90;180]
     **/
    public void rotateLocalVideo(int callId, Rotation rotate) throws RemoteException {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: rotateLocalVideo call %d to %s", callId, rotate.toString()));
        if (mService != null) {
            if (callId != INVALID_CALL_ID && isActiveCall(callId)) {
                mService.rotateVideo(callId, false, rotate.getValue());
            }
        }
    }

    /**
     * This method for rotate decoded video stream from remote side.
     *
     * @param callId The identifier of call which camera view belongs to.
     * @param rotate The enum value for camera rotate operation:<br>
     *               Values [0;90;-90;180]
     **/
    public void rotateRemoteVideo(int callId, Rotation rotate) throws RemoteException {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: rotateRemoteVideo call %d to %s", callId, rotate.toString()));
        if (mService != null) {
            if (callId != INVALID_CALL_ID && isActiveCall(callId)) {
                mService.rotateVideo(callId, true, rotate.getValue());
            }
        }
    }

    /**
     * This method checks whether the call is in a state which can be answered.
     *
     * @return true if the call is incoming or early
     */
    public boolean canAnswerCall(int callId) {
        // False when the call is unknown or the remote call fails.
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: canAnswerCall call %d", callId));
        try {
            SipCallSession[] calls = mService.getCalls();
            for (SipCallSession call : calls) {
                if (call.getCallId() == callId) {
                    int currentCallState = call.getCallState();

                    return currentCallState == SipCallSession.STATE_INCOMING
                            || currentCallState == SipCallSession.STATE_EARLY;
                }
            }
        } catch (RemoteException e) {
            Log.e(THIS_FILE, e.getMessage());
        }
        return false;
    }

    /**
     * This method answers incoming call with status
     *
     * @param callId     Call identifier which should answer.
     * @param statusCode Sip status code which should being applied for custom behaviour for answer call.
     * @param withVideo  Whether to accept call with video (if remote party offered video)
     */
    public void answerCall(int callId, int statusCode, boolean withVideo) throws RemoteException {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: answerCall call %d with status %d and video %b", callId, statusCode, withVideo));
        if (mService != null) {
            if (callId != INVALID_CALL_ID && canAnswerCall(callId)) {
                // Video is accepted only when it is requested and video calls are enabled in the
                // config.
                mService.answer(callId, statusCode, withVideo && getConfig().isVideoCallEnabled());
            }
        }
    }

    /**
     * This method rejects incoming call
     *
     * @param callId Call identifier which should reject.
     */
    public void rejectCall(int callId) throws RemoteException {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: rejectCall call %d", callId));
        if (mService != null) {
            // Any active call qualifies here, not only an unanswered one.
            if (callId != INVALID_CALL_ID && isActiveCall(callId)) {
                // 486 Busy Here
                mService.hangup(callId, 486);
            }
        }
    }

    /**
     * This method transfers an active call to the given destination.
     * Missing scheme, domain and transport are taken from the current account.
     *
     * @param callId      Call identifier which should being transferred.
     * @param destination destination of the transfer
     */
    public void callXfer(int callId, String destination) {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: callXfer call %d to [%s]", callId, destination));
        if (mService == null) return;

        // Empty parts of the destination are filled from the current account. The scheme comes
        // from its registration URI and the domain from its SIP domain. The transport is added
        // only when the account does not use UDP, so UDP leaves it unset. A RemoteException is
        // logged and nothing is retried.
        if (callId != INVALID_CALL_ID && isActiveCall(callId)) {
            try {
                SipUri.ParsedSipContactInfos infos = SipUri.parseSipContact(destination);
                SipProfile account = mCfg.getAccount(getCurrentAccountId());

                if (infos.scheme.equals("")) {
                    infos.scheme = SipUri.parseSipUri(account.reg_uri).scheme;
                }

                if (infos.domain.equals("")) {
                    infos.domain = account.getSipDomain();
                }

                if (infos.transport.equals("") &&
                        account.transport != AbtoPhoneCfg.SignalingTransportType.UDP.getValue()) {
                    infos.transport = AbtoPhoneCfg.SignalingTransportType.getTypeByValue(account.transport).toString();
                }

                Log.e(THIS_FILE, infos.toString(false));

                mService.xfer(callId, infos.toString(false));
                return;

            } catch (RemoteException e) {
                Log.e(THIS_FILE, e.getMessage());
            }
        }
    }

    /**
     * This method performs an attended transfer: the call fromCallId is replaced by toCallId.
     *
     * @param fromCallId Call identifier which should being transferred.
     * @param toCallId   Call identifier which replaces it.
     */

    public void attendedTransferCall(int fromCallId, int toCallId) throws RemoteException {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: attendedTransferCall call %d to %d", fromCallId, toCallId));
        if (mService != null) {
            // Both calls must be active, otherwise nothing is sent.
            if (fromCallId != INVALID_CALL_ID && isActiveCall(fromCallId)
                    && toCallId != INVALID_CALL_ID && isActiveCall(toCallId)) {
                mService.xferReplace(fromCallId, toCallId, 0);
            }
        }
    }

    /**
     * This method joins all calls into a conference.
     */
    public void joinAllCallsToConf() throws RemoteException {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: joinAllCallsToConf"));
        if (mService != null) mService.joinAllCallsToConf();
    }

    /**
     * This method is used to start/stop sending video stream from local video device.<br>
     *
     * @param callId The identifier of call which camera view belongs to.
     * @param isMute If true - video stream closes and user not able to see local user image by video stream.:<br>
     */
    public void muteLocalVideo(int callId, boolean isMute) throws RemoteException {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: muteLocalVideo call %d to %b", callId, isMute));
        if (mService != null) {
            if (callId != INVALID_CALL_ID && isActiveCall(callId) && isVideoCall(callId)) {
                // Stored only when the mute request is actually sent to the service.
                isVideoMute = isMute;
                mService.setVideoMuteOn(callId, isMute);
            }
        }
    }

    /**
     * This method returns the media quality of a call.
     *
     * @param callId Call identifier.
     * @param option Flag passed to the service.
     */
    public AbtoPhoneMediaQuality readCallMediaQuality(int callId, boolean option) throws RemoteException {
        return mService.readCallMediaQuality(callId, option);
    }

    /**
     * This method marks the ZRTP SAS of a call as verified or revoked.
     *
     * @param callId  Call identifier.
     * @param isValid true to verify, false to revoke.
     */
    public void setCallSasValidity(int callId, boolean isValid) throws RemoteException {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: setCallSasValidity call %d to %b", callId, isValid));
        if (mService != null && callId != INVALID_CALL_ID && isActiveCall(callId)) {
            if (isValid) {
                mService.zrtpSASVerified(callId);
            } else {
                mService.zrtpSASRevoke(callId);
            }
        }
    }

    /**
     * This method used for refresh video view of a call.
     *
     * @param callId The identifier of call which camera view belongs to.
     */
    public synchronized void refreshVideoView(int callId) {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: refreshVideoView call %d", callId));
        if (mService != null && getConfig().isVideoCallEnabled()) {
        }
    }

    /**
     * This method used for update views which can contains video from call which view contains on em.
     *
     * @param callId           Call identifier.
     * @param previewSurface   SurfaceView for capturing windows which will being viewed current user camera.
     * @param displayedSurface SurfaceView for decoded windows which will being represent get remote user camera.
     */
    public void setVideoWindows(int callId, SurfaceView previewSurface, SurfaceView displayedSurface) {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: setVideoWindows[Surface] call %d with capturer [%s] and renderer [%s]", callId, previewSurface, displayedSurface));
        // Ignored unless a service is bound, video is enabled and the call is active. If the call
        // already has a window id, the given view is compared with that window's current view;
        // otherwise it is compared with the view remembered for the call. Only a changed view is
        // detached and replaced, so repeating the same views does nothing.
        if (mService != null && getConfig().isVideoCallEnabled()) {
            if (isActiveCall(callId)) {
                CallVideoViews views = videoViews.get(callId);

                boolean rendererDifferent = false;
                boolean capturerDifferent = false;

                if (views != null) {
                    if (views.localWindowId >= 0) {
                        CallVideoWindowIds ids = videoWindowIds.get(views.localWindowId);
                        capturerDifferent = (ids == null) || (ids.view.get() != previewSurface);
                    } else {
                        capturerDifferent = views.capturerView.get() != previewSurface;
                    }

                    if (views.remoteWindowId >= 0) {
                        CallVideoWindowIds ids = videoWindowIds.get(views.remoteWindowId);
                        rendererDifferent = (ids == null) || (ids.view.get() != displayedSurface);
                    } else {
                        rendererDifferent = views.rendererView.get() != displayedSurface;
                    }
                } else {
                    views = new CallVideoViews();
                    videoViews.put(callId, views);
                    // A first call for this call id creates its entry with window ids -1. Reset
                    // and set then return at once, so the views are only remembered here and are
                    // attached when ON_MEDIA_STATE reports the window ids.
                    capturerDifferent = true;
                    rendererDifferent = true;
                }

                if (capturerDifferent) {
                    // detachCall false keeps the call on the window while its view is swapped.
                    resetWindowInternal(views.localWindowId, callId, false);
                    // Held weakly so a destroyed activity's views can still be collected. A
                    // cleared reference compares as different on the next call.
                    views.capturerView = new WeakReference<View>(previewSurface);
                    setWindowInternal(views.localWindowId, previewSurface, true);
                }

                if (rendererDifferent) {
                    resetWindowInternal(views.remoteWindowId, callId, false);
                    views.rendererView = new WeakReference<View>(displayedSurface);
                    setWindowInternal(views.remoteWindowId, displayedSurface, false);
                }
            }
        }
    }

    /**
     * Same logic as the SurfaceView overload, for TextureView.
     */
    public void setVideoWindows(int callId, TextureView previewTexture, TextureView displayedTexture) {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: setVideoWindows[Texture] call %d with capturer [%s] and renderer [%s]", callId, previewTexture, displayedTexture));
        if (mService != null && getConfig().isVideoCallEnabled()) {
            if (isActiveCall(callId)) {
                CallVideoViews views = videoViews.get(callId);

                boolean rendererDifferent = false;
                boolean capturerDifferent = false;

                if (views != null) {
                    if (views.localWindowId >= 0) {
                        CallVideoWindowIds ids = videoWindowIds.get(views.localWindowId);
                        capturerDifferent = ids == null || ids.view.get() != previewTexture;
                    } else {
                        capturerDifferent = views.capturerView.get() != previewTexture;
                    }

                    if (views.remoteWindowId >= 0) {
                        CallVideoWindowIds ids = videoWindowIds.get(views.remoteWindowId);
                        rendererDifferent = ids == null || ids.view.get() != displayedTexture;
                    } else {
                        rendererDifferent = views.rendererView.get() != displayedTexture;
                    }
                } else {
                    views = new CallVideoViews();
                    videoViews.put(callId, views);
                    capturerDifferent = true;
                    rendererDifferent = true;
                }

                if (capturerDifferent) {
                    resetWindowInternal(views.localWindowId, callId, false);
                    views.capturerView = new WeakReference<View>(previewTexture);
                    setWindowInternal(views.localWindowId, previewTexture, true);
                }

                if (rendererDifferent) {
                    resetWindowInternal(views.remoteWindowId, callId, false);
                    views.rendererView = new WeakReference<View>(displayedTexture);
                    setWindowInternal(views.remoteWindowId, displayedTexture, false);
                }
            }
        }
    }

    /**
     * Per-call video state. The window ids stay -1 until ON_MEDIA_STATE reports them, and the
     * views are those the app passed to setVideoWindows.
     */
    private class CallVideoViews {
        public WeakReference<View> capturerView = new WeakReference<View>(null);
        public WeakReference<View> rendererView = new WeakReference<View>(null);

        public int localWindowId = -1;
        public int remoteWindowId = -1;
    }

    public enum Rotation {
        ROTATION_0(0),
        ROTATION_90(90),
        ROTATION_180(180),
        /**
         * ROTATION_270 sends -90, since a quarter turn the other way gives the same orientation as
         * 270.
         */
        ROTATION_270(-90);

        private int val;

        Rotation(int val) {
            this.val = val;
        }

        public int getValue() {
            return val;
        }
    }

    public enum PlayFileWay {
        LOCAL(2),
        REMOTE(1),
        /**
         * BOTH is 3, which equals REMOTE (1) | LOCAL (2). The value is passed to the service as
         * is.
         */
        BOTH(3);

        private int value;

        PlayFileWay(int val) {
            this.value = val;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * One entry per native window id. callIds lists every call using the window, and the entry is
     * dropped when the last one is detached. It carries both a SurfaceHolder callback and a
     * TextureView listener, so either kind of view can be attached.
     */
    private class CallVideoWindowIds {
        public boolean isCapturer = false;

        public ArrayList<Integer> callIds = new ArrayList<Integer>();
        public WeakReference<View> view = new WeakReference<View>(null);

        public SurfaceHolder.Callback surfaceCallback;
        public TextureView.SurfaceTextureListener textureListener;
    }

    /**
     * Registers the entry under wndId, replacing any earlier one. Capturer windows start and stop
     * the camera preview on the surface; renderer windows set and clear the native output surface.
     */
    private CallVideoWindowIds createWindowInternal(final int wndId, final boolean isCapturer) {
        final CallVideoWindowIds videoIds = new CallVideoWindowIds();

        videoIds.surfaceCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(final SurfaceHolder holder) {
                if (isCapturer) {
                    ABTOSipService.startVideoPreview(wndId, true, holder.getSurface());
                } else {
                    ABTOSipService.setVideoWindow(wndId, holder.getSurface());
                }
            }

            @Override
            public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
                Log.e(getClass().toString(), "holder surfaceChanged: " + width + "x" + height);
            }

            @Override
            public void surfaceDestroyed(final SurfaceHolder holder) {
                if (isCapturer) {
                    ABTOSipService.startVideoPreview(wndId, false, null);
                } else {
                    ABTOSipService.setVideoWindow(wndId, null);
                }
            }
        };

        videoIds.textureListener = new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(final SurfaceTexture surface, final int width, final int height) {
                if (isCapturer) {
                    ABTOSipService.startVideoPreview(wndId, true, new Surface(surface));
                } else {
                    ABTOSipService.setVideoWindow(wndId, new Surface(surface));
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(final SurfaceTexture surface, final int width, final int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(final SurfaceTexture surface) {
                if (isCapturer) {
                    ABTOSipService.startVideoPreview(wndId, false, null);
                } else {
                    ABTOSipService.setVideoWindow(wndId, null);
                }
                // Returning false tells the TextureView not to release the SurfaceTexture itself.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(final SurfaceTexture surface) {
            }
        };

        videoWindowIds.put(wndId, videoIds);

        return videoIds;
    }

    private void setWindowInternal(final int wndId, final SurfaceView view, final boolean isCapturer) {
        if (wndId < 0) return;

        CallVideoWindowIds videoIds = videoWindowIds.get(wndId);
        if (videoIds == null) return;

        videoIds.view = new WeakReference<View>(view);

        Surface s = null;

        if (view != null) {
            s = view.getHolder().getSurface();
            // addCallback only reports later surface changes, so an already valid surface is
            // reported at once below. Otherwise the native window is cleared until the surface
            // appears. The null holder is accepted because surfaceDestroyed does not read it.
            view.getHolder().addCallback(videoIds.surfaceCallback);
        }

        if (s != null && s.isValid()) {
            videoIds.surfaceCallback.surfaceCreated(view.getHolder());
        } else {
            videoIds.surfaceCallback.surfaceDestroyed(null);
        }
    }

    private void setWindowInternal(final int wndId, final TextureView view, final boolean isCapturer) {
        if (wndId < 0) return;

        CallVideoWindowIds videoIds = videoWindowIds.get(wndId);
        if (videoIds == null) return;

        videoIds.view = new WeakReference<View>(view);

        if (view != null) {
            // A TextureView keeps one listener, so this replaces whatever was set before.
            view.setSurfaceTextureListener(videoIds.textureListener);
        }

        // The listener does not use the size, so 0x0 is passed. Without an available texture the
        // native window is cleared until one appears.
        if (view != null && view.isAvailable() && view.getSurfaceTexture() != null) {
            videoIds.textureListener.onSurfaceTextureAvailable(view.getSurfaceTexture(), 0, 0);
        } else {
            videoIds.textureListener.onSurfaceTextureDestroyed(null);
        }
    }

    /**
     * Detaches the current view from native window wndId. It stops the preview or clears the
     * render target, unhooks the listener from the old view and drops the weak view reference.
     * With detachCall false the call stays on the window, so a new view can be set right after.
     * With detachCall true the given call id is taken off the window. Negative or unknown window
     * ids are ignored.
     */
    private void resetWindowInternal(final int wndId, final int callId, final boolean detachCall) {
        if (wndId < 0) return;

        CallVideoWindowIds videoIds = videoWindowIds.get(wndId);
        if (videoIds == null) return;

        final View view = videoIds.view.get();

        if (view != null) {
            if (view instanceof SurfaceView) {
                videoIds.surfaceCallback.surfaceDestroyed(null);
                ((SurfaceView) view).getHolder().removeCallback(videoIds.surfaceCallback);
            } else if (view instanceof TextureView) {
                videoIds.textureListener.onSurfaceTextureDestroyed(null);
                ((TextureView) view).setSurfaceTextureListener(null);
            }
        }

        videoIds.view = new WeakReference<View>(null);

        if (detachCall) {
            // Boxing to Integer makes this ArrayList.remove(Object), which removes the matching
            // call id. Passing the plain int would pick remove(int) and drop whatever sits at that
            // index. For callIds [4, 7] and call 7, remove(new Integer(7)) leaves [4], while
            // remove(7) would throw IndexOutOfBoundsException.
            videoIds.callIds.remove(new Integer(callId));

            // The window entry lives only while at least one call still uses it. Once the last
            // call is detached the window id is forgotten, and the next media-state event for that
            // id builds a fresh entry with new callbacks.
            if (videoIds.callIds.size() == 0) {
                videoWindowIds.remove(wndId);
            }
        }
    }

    /**
     * This method is used for set listener for media events
     * Used for get information about video render resolution changes
     * <p>
     * listener Instance of listener which implement {@link OnVideoEventListener} interface.
     */
    public void setVideoEventListener(OnVideoEventListener listener) {
        mVideoEventListener = listener;
    }

    /**
     * This method is used for set listener for messages event.<br>
     * Message event fires when contact send message to current user.
     *
     * @param listener Instance of listener which implement {@link OnTextMessageListener} interface.
     * @see OnTextMessageListener
     */
    public void setInMessageListener(OnTextMessageListener listener) {
        mInMessageListener = listener;
    }

    /**
     * This method is used for set listener for initialize stack event.<br>
     * Initialize event fires when Sip Service and Sip stack was initialized.
     *
     * @param listener Instance of listener which implement {@link OnInitializeListener} interface.
     * @see OnInitializeListener
     */
    public void setInitializeListener(OnInitializeListener listener) {
        mInitializeListener = listener;
    }

    /**
     * This method is used for set listener for incoming call event.<br>
     * Incoming call event fires when a call to current user arrives.
     *
     * @param listener Instance of listener which implement {@link OnIncomingCallListener} interface.
     * @see OnIncomingCallListener
     */
    public void setIncomingCallListener(OnIncomingCallListener listener) {
        mIncomingCallListener = listener;
    }

    /**
     * This method is used for set listener for call connected event.<br>
     * Call connected event fires when a call gets connected.
     *
     * @param listener Instance of listener which implement {@link OnCallConnectedListener} interface.
     * @see OnCallConnectedListener
     */
    public void setCallConnectedListener(OnCallConnectedListener listener) {
        mCallConnectedListener = listener;
    }

    /**
     * This method is used for set listener for call disconnected event.<br>
     * Call disconnected event fires when a call gets disconnected.
     *
     * @param listener Instance of listener which implement {@link OnCallDisconnectedListener} interface.
     * @see OnCallDisconnectedListener
     */
    public void setCallDisconnectedListener(OnCallDisconnectedListener listener) {
        mCallDisconnectedListener = listener;
    }

    /**
     * This method is used for set listener for call hold or retrive event.<br>
     * Call hold or retrive event fires when hold state of a call changes.
     *
     * @param listener Instance of listener which implement {@link OnCallHeldListener} interface.
     * @see OnCallHeldListener
     */
    public void setOnCallHeldListener(OnCallHeldListener listener) {
        mOnCallHeldListener = listener;
    }

    /**
     * This method is used for set listener for registration event.<br>
     * Registration event fires when an account gets registered, unregistered or registration fails.
     *
     * @param listener Instance of listener which implement {@link OnRegistrationListener} interface.
     * @see OnRegistrationListener
     */
    public void setRegistrationStateListener(OnRegistrationListener listener) {
        mRegistrationListener = listener;
    }

    /**
     * This method is used for set listener for network event.<br>
     * Network event fires when application receive changes of network status.
     *
     * @param listener Instance of listener which implement {@link OnNetworkEventListener} interface.
     * @see OnNetworkEventListener
     */
    public void setNetworkEventListener(OnNetworkEventListener listener) {
        mNetworkEventListener = listener;
    }

    /**
     * This method is used for set listener for play WAV file finished event.<br>
     * Playback event fires in case playback WAV file stopped.
     *
     * @param listener Instance of listener which implement {@link OnPlayFinishedListener} interface.
     * @see OnPlayFinishedListener
     */
    public void setPlayFinishedListener(OnPlayFinishedListener listener) {
        mPlayFinishedListener = listener;
    }

    /**
     * This method is used for set listener for remote call remote alerting event.<br>
     * Remote alerting event fires when call make from current user to remote side.
     *
     * @param listener Instance of listener which implement {@link OnRemoteAlertingListener} interface.
     * @see OnRemoteAlertingListener
     */
    public void setRemoteAlertingListener(OnRemoteAlertingListener listener) {
        mRemoteAlertingListener = listener;
    }

    /**
     * This method is used for set listener for call error event.<br>
     *
     * @param listener Instance of listener which implement {@link OnCallErrorListener} interface.
     * @see OnCallErrorListener
     */
    public void setCallErrorListener(OnCallErrorListener listener) {
        mCallErrorListener = listener;
    }

    /**
     * This method is used for set listener for received DTMF tones.
     *
     * @param listener Instance of listener which implement {@link OnToneReceivedListener} interface.
     * @see OnToneReceivedListener
     */
    public void setToneReceivedListener(OnToneReceivedListener listener) {
        mToneReceivedListener = listener;
    }

    /**
     * This method is used for set listener for CallLog insert event.<br>
     * Application will receive id for call log and can use it.
     *
     * @param listener Instance of listener which implement {@link OnCallLogAddedListener} interface.
     * @see OnCallLogAddedListener
     */
    public void setCallLogAddedListener(OnCallLogAddedListener listener) {
        mCallLogAddedListener = listener;
    }

    /**
     * This method is used for set listener for extract remote presence event.<br>
     *
     * @param listener Instance of listener which implement {@link OnPresenceListener} interface.
     * @see OnPresenceListener
     */
    public void setPresenceListener(OnPresenceListener listener) {
        mPresenceListener = listener;
    }

    /**
     * This method is used for set listener for extract remote message send result event.<br>
     * Event fires in case of {@link #sendTextMessage(long, String, String) sendTextMessage} method call.
     *
     * @param listener Instance of listener which implement {@link OnTextMessageStatusListener} interface.
     * @see OnTextMessageStatusListener
     */
    public void setTextMessageStatusListener(OnTextMessageStatusListener listener) {
        mTextMessageStatusListener = listener;
    }

    /**
     * This method is used for set listener for extract remote call transfer event.<br>
     * Event fires in case of {@link #callXfer(int, String) callXfer} method call or transfer request.
     *
     * @param listener Instance of listener which implement {@link OnCallTransferListener} interface.
     * @see OnCallTransferListener
     */
    public void setCallTransferListener(OnCallTransferListener listener) {
        mCallTransferListener = listener;
    }

    /**
     * This method is used for set listener for extract ZRTP information.<br>
     *
     * @param listener Instance of listener which implement {@link OnZRTPEventListener} interface.
     * @see OnZRTPEventListener
     */
    public void setZrtpEventListener(OnZRTPEventListener listener) {
        mZrtpEventListener = listener;
    }

    /**
     * This method is used for set listener for extract MWI event.<br>
     *
     * @param listener Instance of listener which implement {@link OnMwiEventListener} interface.
     * @see OnMwiEventListener
     */
    public void setMwiEventListener(OnMwiEventListener listener) {
        mMwiEventListener = listener;
    }

    /**
     * This method is used for set listener for extract SIP NOTIFY event.<br>
     *
     * @param listener Instance of listener which implement {@link OnNotifyEventListener} interface.
     * @see OnNotifyEventListener
     */
    public void setNotifyEventListener(OnNotifyEventListener listener) {
        mNotifyEventListener = listener;
    }

    /**
     * This method is used for set listener for extract SIP UPDATE message event.<br>
     *
     * @param listener Instance of listener which implement {@link OnSipMessageEventListener} interface.
     * @see OnSipMessageEventListener
     */
    public void setSipMessageEventListener(OnSipMessageEventListener listener) {
        mSipMsgEventListener = listener;
    }

    /**
     * This method is used for set audio playback processing.<br>
     * Sets a native callback called by PJMEDIA playback flow.
     *
     * @param listener - pointer to the native callback.
     */
    public void setPlaybackProcessing(long listener) {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: setPlaybackProcessing to 0x%X", listener));
        // Kept and applied now if the stack exists, and again after each successful
        // initialization. 0 means none and is then skipped.
        playback_callback = listener;

        if (isCreated()) {
            pjsua.set_media_playback_processing(playback_callback);
        }
    }

    /**
     * This method is used for set audio record processing.<br>
     * Sets a native callback called by PJMEDIA record flow.
     *
     * @param listener - pointer to the native callback.
     */
    public void setRecordProcessing(long listener) {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: setRecordProcessing to 0x%X", listener));
        // Kept and applied now if the stack exists, and again after each successful
        // initialization. 0 means none and is then skipped.
        record_callback = listener;
        if (isCreated()) {
            pjsua.set_media_record_processing(record_callback);
        }
    }

    /**
     * This method is used for set callback functions for media encoding and
     * decoding.<br>
     * The callbacks are applied now if the stack is created, and again after initialization.
     *
     * @param protect_callback   Pointer to protection callback function
     * @param unprotect_callback Pointer to unprotection callback function
     */
    public void setMediaProtectionCallback(long protect_callback, long unprotect_callback) {
        Log.d(THIS_FILE, String.format(Locale.ENGLISH, "Method: setMediaProtectionCallback to 0x%X and 0x%X", protect_callback, unprotect_callback));
        // Both pointers are kept and applied now if the stack exists, and again after each
        // successful initialization, unless both are 0.
        this.protect_callback = protect_callback;
        this.unprotect_callback = unprotect_callback;

        if (isCreated()) {
            pjsua.set_media_protection_callback(this.protect_callback, this.unprotect_callback);
        }
    }

    /**
     * Receiver for call log added broadcasts, forwards them to the call log added listener.
     */
    private static class CallLogReceiver extends BroadcastReceiver {
        private AbtoPhone phone;

        public CallLogReceiver(AbtoPhone phone) {
            this.phone = phone;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The id is -1 when the broadcast has no CALL_LOG_ID extra. Without a listener the
            // broadcast is ignored.
            if (intent.getAction().equalsIgnoreCase(ACTION_CALL_LOG_ADDED)) {
                if (phone.mCallLogAddedListener != null) {
                    long id = intent.getLongExtra(CALL_LOG_ID, -1);
                    phone.mCallLogAddedListener.onCallLogAdded(id);
                }
            }
        }
    }

    private static class ShutdownReceiver extends BroadcastReceiver {
        public static final String ACTION_QUICKBOOT_POWEROFF = "android.intent.action.QUICKBOOT_POWEROFF";
        private AbtoPhone phone;

        public ShutdownReceiver(AbtoPhone phone) {
            this.phone = phone;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase(Intent.ACTION_SHUTDOWN) || action.equalsIgnoreCase(ACTION_QUICKBOOT_POWEROFF)) {
                try {
                    Log.d("Shutdown", "Device Shutdown");

                    // Set before teardown; initialize and initializeForeground reset it to false.
                    new PreferencesWrapper(context).setPreferenceBooleanValue("has_been_quit", true);

                    // Unregistration is attempted only when a current account exists and mobile or
                    // Wi-Fi is connected. The service is then stopped and this process killed.
                    if (phone.getConfig().getAccount(phone.getCurrentAccountId()) != null) {
                        if (phone.isNetworkOnline())
                            phone.unregister();
                    }

                    phone.destroy();
                    android.os.Process.killProcess(android.os.Process.myPid());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
