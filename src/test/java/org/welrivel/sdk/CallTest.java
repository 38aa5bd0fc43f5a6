/*
 * Robolectric tests of placing, answering, refusing and ending calls against a SIP peer. Setup
 * initializes the phone and adds one account. Each test then drives the phone, waits for the
 * requests or responses the peer sees, and matches the event strings that awaitEvent returns by
 * prefix. The second word of a call event is the call id, and finished calls are checked through
 * the call-log rows they leave.
 */
package org.welrivel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.CallLog.Calls;

import javax.sip.ClientTransaction;
import javax.sip.message.Request;

import org.junit.Before;
import org.junit.Test;
import org.welrivel.utils.CallLog;
import org.welrivel.utils.PreferencesWrapper;

public class CallTest extends SdkTestBase {
    /**
     * Account id from setup; startCall takes it, and an incoming event names it just before its
     * closing true.
     */
    private long account;

    @Before
    public void startPeer() throws Exception {
        start(phone::initialize);
        account = addAccount("", 0);
    }

    /**
     * Returns the id of a call placed by the peer. It registers first, sends the INVITE with SDP,
     * and checks that the incoming event ends with the caller's name, URI, this account and true.
     * It then parses the event's second word, so "incoming 3 ..." gives 3.
     */
    private int incomingCall() throws Exception {
        phone.register();
        awaitEvent("registered");
        peer.send(Request.INVITE, SDK, "application/sdp", SipPeer.SDP, false);
        String incoming = awaitEvent("incoming");
        assertTrue(incoming, incoming.endsWith(" \"Peer\" <" + PEER + "> " + account + " true"));
        return Integer.parseInt(incoming.split(" ")[1]);
    }

    @Test
    public void aBareNumberIsCalledAtTheAccountsDomain() throws Exception {
        int callId = phone.startCall("100", account);
        Request invite = peer.awaitRequest(Request.INVITE);
        assertEquals("sip:100@127.0.0.1:" + SipPeer.PORT, invite.getRequestURI().toString());
        assertTrue(new String(invite.getRawContent()).contains("m=audio"));
        assertEquals("alerting " + callId + " 180 " + account, awaitEvent("alerting"));
        // The connected event carries the dialed URI followed by the status line of the final
        // response.
        assertEquals("connected " + callId + " sip:100@127.0.0.1:5170 SIP/2.0 200 OK", awaitEvent("connected"));
        assertTrue(phone.isActiveCall(callId));
        assertTrue(phone.setCurrentCall(callId));
        assertFalse(phone.isVideoCall(callId));
    }

    @Test
    public void withoutAccountAFullUriIsCalled() throws Exception {
        // With account -1 the full URI goes out unchanged as the request URI.
        int callId = phone.startCall(PEER, -1);
        assertEquals(PEER, peer.awaitRequest(Request.INVITE).getRequestURI().toString());
        assertTrue(awaitEvent("connected").startsWith("connected " + callId));
    }

    @Test
    public void aBadDestinationGivesCallError() throws Exception {
        // Each bad destination makes startCall return -1 and raises an error event of the
        // destination and 400; the empty destination leaves two spaces in the text.
        assertEquals(-1, phone.startCall("", account));
        assertEquals("error  400", awaitEvent("error"));
        assertEquals(-1, phone.startCall("sip:", -1));
        assertEquals("error sip: 400", awaitEvent("error"));
        assertEquals(-1, phone.startCall("100", -1));
        assertEquals("error 100 400", awaitEvent("error"));
    }

    @Test
    public void aVideoCallOffersVideoWhenEnabled() throws Exception {
        // Video calls fail with -1 until video_call_enabled is true in the shared settings; after
        // that the same call offers m=video.
        assertEquals(-1, phone.startVideoCall("100", account));
        new PreferencesWrapper(app).setPreferenceBooleanValue("video_call_enabled", true);
        int callId = phone.startVideoCall("100", account);
        assertTrue(new String(peer.awaitRequest(Request.INVITE).getRawContent()).contains("m=video"));
        awaitEvent("connected");
        assertTrue(phone.isVideoCall(callId));
    }

    @Test
    public void anIncomingCallIsAnsweredAndEndedByThePeer() throws Exception {
        int callId = incomingCall();
        // A call can be answered only until it is connected.
        assertTrue(phone.canAnswerCall(callId));
        phone.answerCall(callId, 200, false);
        peer.awaitResponse(200);
        assertTrue(awaitEvent("connected").startsWith("connected " + callId));
        assertFalse(phone.canAnswerCall(callId));
        peer.send(Request.BYE, null, null, null, true);
        assertEquals("disconnected " + callId + " 200 Normal call clearing", awaitEvent("disconnected"));
        assertFalse(phone.isActiveCall(callId));
        // The finished call leaves a call-log row of incoming type.
        assertEquals(Calls.INCOMING_TYPE, phone.getCallLog(1).get(0).type);
    }

    @Test
    public void rejectAnswersBusy() throws Exception {
        int callId = incomingCall();
        phone.rejectCall(callId);
        peer.awaitResponse(486);
        assertEquals("disconnected " + callId + " 486 Busy here", awaitEvent("disconnected"));
    }

    @Test
    public void hangingUpAnUnansweredCallDeclines() throws Exception {
        int callId = incomingCall();
        // Hanging up before answering declines with 603, and the call is logged as missed.
        phone.hangUp(callId);
        peer.awaitResponse(603);
        awaitEvent("disconnected " + callId + " 603");
        assertEquals(Calls.MISSED_TYPE, phone.getCallLog(1).get(0).type);
    }

    @Test
    public void thePeersCancelEndsTheIncomingCall() throws Exception {
        phone.register();
        awaitEvent("registered");
        // The INVITE's client transaction is kept so that the CANCEL can be built from it; the
        // call then ends with 487.
        ClientTransaction invite = peer.send(Request.INVITE, SDK, "application/sdp", SipPeer.SDP, false);
        String incoming = awaitEvent("incoming");
        peer.provider.getNewClientTransaction(invite.createCancel()).sendRequest();
        assertEquals("disconnected " + incoming.split(" ")[1] + " 487 Request Terminated", awaitEvent("disconnected"));
    }

    @Test
    public void hangUpSendsByeAndLogsTheCall() throws Exception {
        int callId = phone.startCall("100", account);
        awaitEvent("connected");
        phone.hangUp(callId);
        peer.awaitRequest(Request.BYE);
        // The calllog event's second word is the new row's id, which is used to read the row back.
        long logId = Long.parseLong(awaitEvent("calllog").split(" ")[1]);
        assertEquals("disconnected " + callId + " 200 Normal call clearing", awaitEvent("disconnected"));
        CallLog log = phone.getCallLogById(logId);
        assertTrue(log.isLocalHangup);
        assertEquals("sip:100@127.0.0.1:5170", log.number);
        assertEquals(Calls.OUTGOING_TYPE, log.type);
        // The row stores the account by its SIP URI, not by its numeric id.
        assertEquals("sip:alice@127.0.0.1:5170", log.accountId);
        assertEquals(200, log.statusCode);
        assertFalse(phone.isActiveCall(callId));
        assertFalse(phone.setCurrentCall(callId));
    }

    @Test
    public void hangingUpARingingCallCancels() throws Exception {
        // With 180 as the peer's only answer the call stays ringing, so hanging up sends a CANCEL
        // and the call ends with 487.
        peer.inviteCodes = new int[]{180};
        int callId = phone.startCall("100", account);
        awaitEvent("alerting");
        phone.hangUp(callId);
        peer.awaitRequest(Request.CANCEL);
        assertEquals("disconnected " + callId + " 487 Request Terminated", awaitEvent("disconnected"));
    }

    @Test
    public void aRefusedCallEndsWithItsCode() throws Exception {
        // A final 486 ends the call with that code, and the first row returned from the call log
        // holds 486.
        peer.inviteCodes = new int[]{486};
        int callId = phone.startCall("100", account);
        assertEquals("disconnected " + callId + " 486 Busy here", awaitEvent("disconnected"));
        assertEquals(486, phone.getCallLog(5).get(0).statusCode);
    }
}
