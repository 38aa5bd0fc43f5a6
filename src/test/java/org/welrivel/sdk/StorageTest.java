/*
 * Checks the SDK's stored data and URI helpers without any SIP traffic. Accounts, call logs and
 * messages are inserted through the content resolver and read back through phone methods, and
 * SipUri parsing is checked on sample strings. The insert helpers write raw column values, so each
 * test sets up exactly the rows its queries should or should not find.
 */
package org.welrivel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.welrivel.api.SipManager;
import org.welrivel.api.SipMessage;
import org.welrivel.api.SipUri;
import org.welrivel.utils.CallLog;

public class StorageTest extends SdkTestBase {
    /**
     * Matches the acc_id that addAccount stores, so call logs carrying it belong to the current
     * account.
     */
    private static final String ALICE = "sip:alice@127.0.0.1:" + SipPeer.PORT;

    private long insert(Uri uri, Object... columns) {
        ContentValues row = new ContentValues();
        // columns alternate name and value, for example ("number", "sip:1@h"); every value is
        // stored in its string form.
        for (int i = 0; i < columns.length; i += 2) row.put((String) columns[i], String.valueOf(columns[i + 1]));
        return ContentUris.parseId(app.getContentResolver().insert(uri, row));
    }

    private long message(String sender, String receiver, String body, int read) {
        // full_sender adds the display name X, and contact is the receiver without angle brackets,
        // so <sip:bob@h> gives sip:bob@h; the nanoTime date grows with each insert.
        return insert(SipMessage.MESSAGE_URI, "sender", sender, "full_sender", "\"X\" " + sender, "receiver", receiver,
                "contact", receiver.replaceAll("[<>]", ""), "body", body, "date", System.nanoTime(), "read", read);
    }

    private static List<String> bodies(List<SipMessage> messages) {
        return messages.stream().map(SipMessage::getBody).collect(Collectors.toList());
    }

    @Test
    public void accountsAreFoundInOrder() {
        // With no account stored, the current id is -1.
        assertEquals(-1, phone.getCurrentAccountId());
        long first = addAccount("", 0);
        long second = addAccount("", 1);
        // The first stored account is the current one, and both ids come back in insertion order.
        assertEquals(first, phone.getCurrentAccountId());
        assertEquals(Arrays.asList(first, second), phone.getCurrentMultiAccountId());
        assertEquals(1, phone.getConfig().getAccount(second).transport);
        // The domain is host and port, taken from the stored addresses.
        assertEquals("127.0.0.1:" + SipPeer.PORT, phone.getConfig().getAccount(second).getSipDomain());
        assertNull(phone.getConfig().getAccount(999));
    }

    @Test
    public void callLogsOfTheCurrentAccountNewestFirst() {
        assertTrue(phone.getCallLog(5).isEmpty());
        addAccount("", 0);
        for (int date = 1; date <= 3; date++) {
            // Dates 1 to 3 belong to the current account; the bob row below, dated 9, is newest
            // but belongs to another account.
            insert(SipManager.CALLLOG_URI, "account_id", ALICE, "number", "sip:" + date + "@h", "date", date);
        }
        long other = insert(SipManager.CALLLOG_URI, "account_id", "sip:bob@h", "number", "sip:9@h", "date", 9);
        List<CallLog> logs = phone.getCallLog(2);
        // getCallLog(2) keeps only the current account's rows, newest date first, cut to two:
        // sip:3 then sip:2.
        assertEquals(Arrays.asList("sip:3@h", "sip:2@h"), logs.stream().map(l -> l.number).collect(Collectors.toList()));
        // Lookup by id finds rows of any account.
        assertEquals("sip:9@h", phone.getCallLogById(other).number);
        assertNull(phone.getCallLogById(999));
        phone.removeCallLog(logs.get(0).id);
        assertNull(phone.getCallLogById(logs.get(0).id));
        // One of the three current-account logs was removed, leaving 2 even with a limit of 5.
        assertEquals(2, phone.getCallLog(5).size());
        phone.removeAllCallLogs();
        // removeAllCallLogs also clears the other account's row.
        assertNull(phone.getCallLogById(other));
    }

    @Test
    public void messagesMatchSenderAndContact() {
        message("<sip:bob@h>", "<sip:alice@h>", "from bob", 0);
        message("<sip:alice@h>", "<sip:bob@h>", "to bob", 1);
        message("<sip:carol@h>", "<sip:alice@h>", "from carol", 0);
        message("<sip:alice@h>", "<sip:carol@h>", "to carol", 1);
        // One address matches messages in either direction with bob; two addresses match that pair
        // and give the same result.
        assertEquals(Arrays.asList("from bob", "to bob"), bodies(phone.getAllMessages("<sip:bob@h>")));
        assertEquals(Arrays.asList("from bob", "to bob"), bodies(phone.getAllMessages("<sip:alice@h>", "<sip:bob@h>")));
        // Unread lookup by receiver returns the two read=0 messages sent to alice, in insertion
        // order.
        assertEquals(Arrays.asList("from bob", "from carol"), bodies(phone.getUnreadedMessages("<sip:alice@h>")));
        // A bare name without the URI finds nothing.
        assertTrue(phone.getUnreadedMessages("alice").isEmpty());
    }

    @Test
    public void aMessageIsReadFoundAndRemovedById() {
        long id = message("<sip:bob@h>", "<sip:alice@h>", "hi", 0);
        SipMessage message = phone.getMessage(id);
        assertEquals("hi", message.getBody());
        phone.setMessageRead(message, true);
        assertTrue(phone.getMessage(id).isRead());
        assertTrue(phone.getUnreadedMessages("<sip:alice@h>").isEmpty());
        // The unknown id -1 removes nothing.
        phone.removeMessage(-1);
        assertEquals("hi", phone.getMessage(id).getBody());
        phone.removeMessage(id);
        assertNull(phone.getMessage(id));
    }

    @Test
    public void sipUriPartsAreExtracted() {
        // A display-name form gives user 100, display name Desk and domain host.
        assertEquals("100", phone.sipUriUsername("\"Desk\" <sip:100@host>"));
        assertEquals("Desk", phone.sipUriDisplayName("\"Desk\" <sip:100@host>"));
        assertEquals("host", phone.sipUriDomain("\"Desk\" <sip:100@host>"));
        assertEquals("bob", phone.sipUriUsername("<sips:bob@example.org>"));
        assertEquals("", phone.sipUriDisplayName("<sips:bob@example.org>"));
        // The port stays in the domain; the parameter after the semicolon is left out.
        assertEquals("host:5080", phone.sipUriDomain("sip:100@host:5080;transport=tcp"));
        // A plain number is taken as the username, with an empty domain.
        assertEquals("100", phone.sipUriUsername("100"));
        assertEquals("", phone.sipUriDomain("100"));
    }

    @Test
    public void aContactIsRebuiltFromItsParts() {
        SipUri.ParsedSipContactInfos parts = SipUri.parseSipContact("sip:100@host:5080;transport=tcp");
        assertEquals("sip", parts.scheme);
        assertEquals("tcp", parts.transport);
        assertEquals("sip:100@host:5080;transport=tcp", parts.toString(false));
        parts = SipUri.parseSipContact("200");
        // A bare number parses with empty scheme, domain and transport.
        assertEquals("", parts.scheme + parts.domain + parts.transport);
        parts.scheme = SipUri.parseSipUri("sips:registrar").scheme;
        parts.domain = "example.org";
        // toString(false) rebuilds scheme, user and domain, leaving out the empty transport.
        assertEquals("sips:200@example.org", parts.toString(false));
        // The display name is dropped from the rebuilt contact.
        assertEquals("sip:registrar", SipUri.parseSipContact("\"R\" <sip:registrar>").toString(false));
    }
}
