/*
 * Exercises text messages, NOTIFY handling and presence between the SDK and a SipPeer, with each
 * listener turning its callback into an event line that awaitEvent picks up by prefix. Before each
 * test the SDK registers one account, and since peer.password stays unset the registrar accepts it
 * without a challenge. Each test drives one side and checks the other: requests the SDK sends are
 * read from the peer's queue, and requests the peer sends show up as listener events.
 */
package org.welrivel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.sip.header.EventHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.message.Request;

import org.junit.Before;
import org.junit.Test;
import org.welrivel.api.SipManager;

public class MessagingTest extends SdkTestBase {
    private long account;

    @Before
    public void startPeer() throws Exception {
        start(phone::initialize);
        // An empty password is enough here because this peer issues no digest challenge.
        account = addAccount("", 0);
        phone.register();
        awaitEvent("registered");
        // Each line starts with its own word so awaitEvent can tell the listeners apart, for
        // example "status hello 200".
        phone.setTextMessageStatusListener(m -> events.add("status " + m.getBody() + " " + m.getStatus()));
        phone.setInMessageListener((message, from, acc) -> events.add("message " + message + " " + from + " " + acc));
        phone.setMwiEventListener((acc, mime, message) -> events.add("mwi " + acc + " " + mime + " " + message));
        phone.setNotifyEventListener(message -> events.add("notify " + message));
        phone.setPresenceListener((uri, status, note) -> events.add("presence " + uri + " " + status + " " + note));
    }

    @Test
    public void aSentMessageGetsItsFinalStatus() throws Exception {
        phone.sendTextMessage(account, "hello", "100");
        assertEquals("hello", new String(peer.awaitRequest(Request.MESSAGE).getRawContent()));
        assertEquals("status hello 200", awaitEvent("status"));
        // Makes the peer answer the next MESSAGE with 486 instead of 200, and the status listener
        // reports that final code.
        peer.otherCode = 486;
        phone.sendTextMessage(account, "again", "100");
        assertEquals("status again 486", awaitEvent("status"));
        // Both sends are stored whatever their outcome, under the destination "100" completed with
        // the account's host and port.
        assertEquals(2, phone.getAllMessages("<sip:100@127.0.0.1:" + SipPeer.PORT + ">").size());
    }

    @Test
    public void aReceivedMessageIsStoredUnread() throws Exception {
        peer.send(Request.MESSAGE, SDK, "text/plain", "hi", false);
        // The sender arrives as the peer's full From value, display name included, followed by the
        // receiving account's id.
        assertEquals("message hi \"Peer\" <" + PEER + "> " + account, awaitEvent("message"));
        // The three lookups, with angle brackets, as a bare URI and under another display name,
        // all find the same unread message.
        assertEquals("hi", phone.getUnreadedMessages("<" + SDK + ">").get(0).getBody());
        assertEquals("hi", phone.getUnreadedMessages(SDK).get(0).getBody());
        assertEquals("hi", phone.getUnreadedMessages("\"Alice\" <" + SDK + ">").get(0).getBody());
        assertFalse(phone.getAllMessages("<" + PEER + ">").isEmpty());
    }

    @Test
    public void sendRequestNotifySendsADialogEvent() throws Exception {
        phone.sendRequestNotify(account, "100", "state");
        Request notify = peer.awaitRequest(Request.NOTIFY);
        // The SDK's NOTIFY uses the dialog event package and carries the given text as its body.
        assertEquals("dialog", ((EventHeader) notify.getHeader(EventHeader.NAME)).getEventType());
        assertEquals("state", new String(notify.getRawContent()));
    }

    @Test
    public void receivedNotifiesReachTheirListeners() throws Exception {
        // A message-summary NOTIFY goes to the MWI listener together with the account id and the
        // MIME type.
        peer.send(Request.NOTIFY, SDK, "application/simple-message-summary", "Messages-Waiting: yes", false,
                "Event: message-summary", "Subscription-State: active");
        assertEquals("mwi " + account + " application/simple-message-summary Messages-Waiting: yes", awaitEvent("mwi"));
        // Any other event package, here dialog, goes to the generic notify listener with only the
        // body.
        peer.send(Request.NOTIFY, SDK, "text/plain", "other", false, "Event: dialog", "Subscription-State: active");
        assertEquals("notify other", awaitEvent("notify"));
    }

    @Test
    public void presenceSetHereIsReadBackByABuddy() throws Exception {
        // the peer subscribes to this side and keeps the PIDF it is NOTIFYed with
        peer.send(Request.SUBSCRIBE, SDK, null, null, false, "Event: presence", "Expires: 60");
        // The first NOTIFY answers the subscription itself and is skipped; the one after
        // setPresence carries the new PIDF.
        peer.awaitRequest(Request.NOTIFY);
        phone.setPresence(account, SipManager.PresenceStatus.BUSY, "in a <meeting>");
        String pidf = new String(peer.awaitRequest(Request.NOTIFY).getRawContent());
        // this side subscribes to the peer, which NOTIFYs it that same document
        phone.addBuddy(PEER);
        // The SDK's SUBSCRIBE replaces peer.dialog, so the in-dialog NOTIFY below travels in this
        // second subscription, not in the first.
        Request subscribe = peer.awaitRequest(Request.SUBSCRIBE);
        assertEquals("presence", ((EventHeader) subscribe.getHeader(EventHeader.NAME)).getEventType());
        peer.send(Request.NOTIFY, null, "application/pidf+xml", pidf, true, "Event: presence",
                "Subscription-State: active");
        // The angle brackets in the note survive the round trip through the PIDF body.
        assertEquals("presence " + PEER + " BUSY in a <meeting>", awaitEvent("presence"));
        phone.removeBuddy(PEER);
        // Removing the buddy ends the subscription with a SUBSCRIBE whose Expires is 0.
        assertEquals(0, ((ExpiresHeader) peer.awaitRequest(Request.SUBSCRIBE).getHeader(ExpiresHeader.NAME)).getExpires());
    }
}
