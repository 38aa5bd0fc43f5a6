/*
 * Holds one call's id, state and video flag, with the state codes that the call-state field takes.
 */
package org.welrivel.api;

/**
 * The state of one call as the service lists it.
 */
public class SipCallSession {
    public static final int STATE_NULL = 0, STATE_CALLING = 1, STATE_INCOMING = 2, STATE_EARLY = 3,
            STATE_CONNECTING = 4, STATE_CONFIRMED = 5, STATE_DISCONNECTED = 6;

    /**
     * Starts at -1 until a call id is assigned.
     */
    public int callId = -1;
    /**
     * volatile so that a state change written on one thread is seen by readers on others.
     */
    public volatile int callState = STATE_NULL;
    public volatile boolean mediaHasVideo;

    public int getCallId() { return callId; }

    public int getCallState() { return callState; }

    /**
     * Only STATE_DISCONNECTED (6) counts as ended; every earlier state returns false.
     */
    public boolean isAfterEnded() { return callState == STATE_DISCONNECTED; }

    public boolean mediaHasVideo() { return mediaHasVideo; }
}
