/*
 * Robolectric tests of requests sent and received inside an established call. Setup enables video,
 * starts the phone, adds an account and registers listeners that each append a "kind id value"
 * string to events. It then connects one outgoing call and waits for the peer to see its ACK. The
 * tests check hold, DTMF, UPDATE, video, transfer, Replaces and conference by the bodies and
 * headers the peer receives and by the events raised.
 */
package org.welrivel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.sip.header.CallIdHeader;
import javax.sip.message.Request;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.welrivel.utils.PreferencesWrapper;

public class InCallTest extends SdkTestBase {
    private long account;
    private int callId;

    @Before
    public void startCall() throws Exception {
        // Set before start, because startVideoCall returns -1 while this setting is off.
        new PreferencesWrapper(app).setPreferenceBooleanValue("video_call_enabled", true);
        start(phone::initialize);
        account = addAccount("", 0);
        phone.setOnCallHeldListener((id, state) -> events.add("held " + id + " " + state));
        phone.setToneReceivedListener((id, tone) -> events.add("tone " + id + " " + tone));
        phone.setSipMessageEventListener((id, message) -> events.add("update " + id + " " + message));
        phone.setCallTransferListener(new OnCallTransferListener() {
            public void onCallTransferState(int id, int statusCode, String statusText) {
                events.add("transfer " + id + " " + statusCode + " " + statusText);
            }

            public void onCallTransferRequest(int id, String target) {
                events.add("refer " + id + " " + target);
            }
        });
        callId = phone.startCall("100", account);
        awaitEvent("connected");
        // Waiting for the ACK lets the peer's dialog be confirmed before the tests send in-dialog
        // requests through it.
        peer.awaitRequest(Request.ACK);
    }

    private String body(Request request) {
        return new String(request.getRawContent());
    }

    @Test
    public void holdAndRetrieve() throws Exception {
        // Each holdRetriveCall toggles the hold state: the first re-INVITE offers sendonly and
        // reports LOCAL_HOLD, and the second offers sendrecv and reports ACTIVE.
        phone.holdRetriveCall(callId);
        assertTrue(body(peer.awaitRequest(Request.INVITE)).contains("a=sendonly"));
        assertEquals("held " + callId + " LOCAL_HOLD", awaitEvent("held"));
        phone.holdRetriveCall(callId);
        assertTrue(body(peer.awaitRequest(Request.INVITE)).contains("a=sendrecv"));
        assertEquals("held " + callId + " ACTIVE", awaitEvent("held"));
        // A peer re-INVITE that offers sendonly is reported as REMOTE_HOLD, and reinvite then
        // offers sendrecv again.
        peer.send(Request.INVITE, null, "application/sdp", SipPeer.SDP.replace("sendrecv", "sendonly"), true);
        assertEquals("held " + callId + " REMOTE_HOLD", awaitEvent("held"));
        phone.reinvite(callId);
        assertTrue(body(peer.awaitRequest(Request.INVITE)).contains("a=sendrecv"));
    }

    @Test
    public void tonesGoAndComeAsInfo() throws Exception {
        // A lowercase tone goes out upper-cased, and the INFO after 'E' carries '#', so 'E' is
        // expected to send no INFO at all.
        phone.sendTone(callId, 'a');
        assertTrue(body(peer.awaitRequest(Request.INFO)).startsWith("Signal=A"));
        phone.sendTone(callId, 'E');
        phone.sendTone(callId, '#');
        assertTrue(body(peer.awaitRequest(Request.INFO)).startsWith("Signal=#"));
        peer.send(Request.INFO, null, "application/dtmf-relay", "Signal=5\r\nDuration=100\r\n", true);
        assertEquals("tone " + callId + " 5", awaitEvent("tone"));
    }

    @Test
    public void updatesGoAndCome() throws Exception {
        phone.callUpdate(callId, false, true);
        assertTrue(body(peer.awaitRequest(Request.UPDATE)).contains("a=sendrecv"));
        // A text body in an incoming UPDATE is handed to the SIP message listener as it is.
        peer.send(Request.UPDATE, null, "text/plain", "news", true);
        assertEquals("update " + callId + " news", awaitEvent("update"));
    }

    @Test
    public void videoIsAddedAndDropped() throws Exception {
        int video = phone.startVideoCall("101", account);
        awaitEvent("connected " + video);
        assertTrue(body(peer.awaitRequest(Request.INVITE)).contains("m=video"));
        assertTrue(phone.isVideoCall(video));
        // Turning video off re-INVITEs without m=video; isVideoCall turns false only later, so it
        // is polled for up to 5000 ms.
        phone.setSendingVideo(video, false);
        assertFalse(body(peer.awaitRequest(Request.INVITE)).contains("m=video"));
        assertTrue(org.welrivel.example.ExampleFlow.idleUntil(() -> !phone.isVideoCall(video), 5000));
    }

    @Test
    public void callXferRefersAndHearsTheOutcome() throws Exception {
        // A bare target gets the account's host and port. The Refer-To header text is split at ":
        // " and trimmed, which leaves the bracketed URI.
        phone.callXfer(callId, "200");
        assertEquals("<sip:200@127.0.0.1:" + SipPeer.PORT + ">",
                peer.awaitRequest(Request.REFER).getHeader("Refer-To").toString().split(": ")[1].trim());
        // A NOTIFY whose sipfrag carries 200 OK and ends the subscription raises a transfer event
        // with that code and reason.
        peer.send(Request.NOTIFY, null, "message/sipfrag", "SIP/2.0 200 OK\r\n", true, "Event: refer",
                "Subscription-State: terminated");
        assertEquals("transfer " + callId + " 200 OK", awaitEvent("transfer"));
    }

    @Test
    public void aReferIsCarriedOut() throws Exception {
        // An incoming REFER is reported with the target URI without brackets. The phone then
        // invites that target and reports 200 OK in a NOTIFY sipfrag.
        peer.send(Request.REFER, null, null, null, true, "Refer-To: <sip:300@127.0.0.1:" + SipPeer.PORT + ">");
        assertEquals("refer " + callId + " sip:300@127.0.0.1:" + SipPeer.PORT, awaitEvent("refer"));
        assertEquals("sip:300@127.0.0.1:" + SipPeer.PORT, peer.awaitRequest(Request.INVITE).getRequestURI().toString());
        assertTrue(body(peer.awaitRequest(Request.NOTIFY)).startsWith("SIP/2.0 200 OK"));
    }

    @Test
    public void attendedTransferReplacesTheOtherCall() throws Exception {
        int other = phone.startCall("102", account);
        awaitEvent("connected");
        String otherCallId = ((CallIdHeader) peer.awaitRequest(Request.INVITE).getHeader(CallIdHeader.NAME)).getCallId();
        phone.attendedTransferCall(callId, other);
        String referTo = peer.awaitRequest(Request.REFER).getHeader("Refer-To").toString();
        // The Refer-To URI carries the second call's Call-ID as Replaces with @ escaped, so
        // abc@host would appear as abc%40host.
        assertTrue(referTo, referTo.contains("Replaces=" + otherCallId.replace("@", "%40")));
    }

    @Test
    public void anInviteWithReplacesTakesTheCallsPlace() throws Exception {
        // Replaces names the existing dialog by the peer dialog's Call-ID, its remote tag as
        // to-tag, and the literal peer as from-tag.
        String replaces = peer.dialog.getCallId().getCallId() + ";to-tag=" + peer.dialog.getRemoteTag()
                + ";from-tag=peer";
        peer.send(Request.INVITE, "sip:alice@127.0.0.1:" + SDK_PORT, "application/sdp", SipPeer.SDP, false,
                "Replaces: " + replaces);
        // The replacing call takes the next id, callId + 1, and connects; the old call is then
        // ended with a BYE to the peer.
        assertTrue(awaitEvent("connected").startsWith("connected " + (callId + 1)));
        assertEquals("disconnected " + callId + " 200 Normal call clearing", awaitEvent("disconnected"));
        peer.awaitRequest(Request.BYE);
    }

    @Test
    public void joinAllCallsToConfConnectsTheCallsBothWays() throws Exception {
        int other = phone.startCall("102", account);
        awaitEvent("connected " + other);
        phone.joinAllCallsToConf();
        // Port lines are picked out of the captured pjsua log and sorted, so the check does not
        // depend on the order they were logged in.
        assertEquals("[port 1 transmitting to port 2, port 2 transmitting to port 1]", ShadowLog.getLogsForTag("pjsua")
                .stream().map(log -> log.msg).filter(msg -> msg.startsWith("port")).sorted().toList().toString());
    }
}
