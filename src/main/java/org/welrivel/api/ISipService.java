/*
 * Lists the calls that AbtoPhone can make on the SIP service through its binder. Stub is a
 * local-only binder: it registers itself as its own interface, so asInterface gives back the
 * service object itself and each call runs directly on it, with no marshalling. Each method
 * declares RemoteException as the IInterface contract expects, even though a local call does not
 * cross processes.
 */
package org.welrivel.api;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * What the SIP service offers to AbtoPhone through its binder.
 */
public interface ISipService extends IInterface {

    /**
     * The service's binder. The service runs in the application's process, so the binder is
     * the service's own object.
     */
    abstract class Stub extends Binder implements ISipService {
        /**
         * The key under which the stub registers itself and under which asInterface looks it up;
         * both must use this same string.
         */
        private static final String DESCRIPTOR = "org.welrivel.api.ISipService";

        /**
         * attachInterface makes queryLocalInterface return this object for DESCRIPTOR, which is
         * what asInterface relies on.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. Otherwise queryLocalInterface returns the attached stub. For a
         * binder with no local interface under DESCRIPTOR it returns null, so the result is null
         * again rather than a proxy.
         */
        public static ISipService asInterface(IBinder binder) {
            return binder == null ? null : (ISipService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            // The stub is its own binder, so asBinder and asInterface lead back to the same
            // object.
            return this;
        }
    }

    boolean isCreated() throws RemoteException;

    void refreshVideoDevices() throws RemoteException;

    void addMessenger(Intent intent) throws RemoteException;

    SipCallSession[] getCalls() throws RemoteException;

    boolean setCurrentCall(int callId) throws RemoteException;

    void forceStopService() throws RemoteException;

    void stopForeground() throws RemoteException;

    int makeCall(String callee, long accountId) throws RemoteException;

    int makeCallWithOptions(String callee, long accountId, Bundle options) throws RemoteException;

    void hangup(int callId, int statusCode) throws RemoteException;

    void hold(int callId) throws RemoteException;

    void reinvite(int callId, boolean unhold) throws RemoteException;

    void sendDtmf(int callId, int keyCode) throws RemoteException;

    void sipStop() throws RemoteException;

    void sipStart() throws RemoteException;

    float confGetTxLevel(int port) throws RemoteException;

    float confGetRxLevel(int port) throws RemoteException;

    void confAdjustRxLevel(int port, float value) throws RemoteException;

    void confAdjustTxLevel(int port, float value) throws RemoteException;

    void setMicrophoneMute(boolean on) throws RemoteException;

    void startRecording(int callId, String path) throws RemoteException;

    void stopRecording(int callId) throws RemoteException;

    MediaState getCurrentMediaState() throws RemoteException;

    void setBluetoothOn(boolean on) throws RemoteException;

    void setSpeakerphoneOn(boolean on) throws RemoteException;

    void setSendingRtpAudio(int callId, boolean active) throws RemoteException;

    void setSendingRtpVideo(int callId, boolean active) throws RemoteException;

    void updateCallOptions(int callId, Bundle options) throws RemoteException;

    void playWaveFile(String path, int callId, int way) throws RemoteException;

    void stopWaveFile(int callId) throws RemoteException;

    void sendNotify(String body, String to, long accountId, String event) throws RemoteException;

    void sendMessage(String body, String to, long accountId) throws RemoteException;

    void addBuddy(String uri) throws RemoteException;

    void removeBuddy(String uri) throws RemoteException;

    void setPresence(int status, String note, long accountId) throws RemoteException;

    void addAllAccounts() throws RemoteException;

    void removeAccount(long accountId) throws RemoteException;

    void removeAllAccounts() throws RemoteException;

    SipProfileState getSipProfileState(long accountId) throws RemoteException;

    void createTransports() throws RemoteException;

    void callUpdate(int callId, boolean withVideo, boolean flag) throws RemoteException;

    boolean switchCameraToFront(int wndId, boolean toFront) throws RemoteException;

    void rotateCapturer(int callId, int rotation) throws RemoteException;

    void rotateVideo(int callId, boolean remote, int rotation) throws RemoteException;

    void answer(int callId, int statusCode, boolean withVideo) throws RemoteException;

    void xfer(int callId, String target) throws RemoteException;

    void xferReplace(int callId, int otherCallId, int options) throws RemoteException;

    void joinAllCallsToConf() throws RemoteException;

    void setVideoMuteOn(int callId, boolean mute) throws RemoteException;

    AbtoPhoneMediaQuality readCallMediaQuality(int callId, boolean video) throws RemoteException;

    void zrtpSASVerified(int callId) throws RemoteException;

    void zrtpSASRevoke(int callId) throws RemoteException;
}
