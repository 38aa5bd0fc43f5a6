package org.welrivel.sdk;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sip.*;
import javax.sip.address.Address;
import javax.sip.header.*;
import javax.sip.message.Request;
import javax.sip.message.Response;

import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.message.MessageFactoryImpl;

/**
 * A SIP peer on 127.0.0.1:5170 (UDP and TCP) for the tests: a registrar with digest
 * authentication and a user agent that answers or sends requests as a test sets it.
 */
public class SipPeer implements SipListener {
    public static final int PORT = 5170;
    /**
     * Fixed answer SDP with one PCMU audio stream on port 6000; respond adds an H264 video line
     * when the offer had video.
     */
    public static final String SDP = "v=0\r\no=peer 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
            + "m=audio 6000 RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\na=sendrecv\r\n";
    /**
     * Gives each new stack its own name; a new peer is made for every test.
     */
    private static int count;

    final AddressFactoryImpl addresses = new AddressFactoryImpl();
    final HeaderFactoryImpl headers = new HeaderFactoryImpl();
    final MessageFactoryImpl messages = new MessageFactoryImpl();
    private final SipStackImpl stack;
    final SipProvider provider;
    /** Every request and response received, in order. */
    final BlockingQueue<javax.sip.message.Message> received = new LinkedBlockingQueue<>();

    /** When set, REGISTER is challenged and this password expected. */
    volatile String password;
    /** When set, every REGISTER gets this final code. */
    volatile int registerCode;
    /** The responses that an INVITE gets, in order. */
    volatile int[] inviteCodes = {180, 200};
    /** The final code that other requests get. */
    volatile int otherCode = 200;
    /**
     * Server transaction of the last INVITE, which respond answers.
     */
    volatile ServerTransaction invite;
    /**
     * Dialog of the last INVITE, SUBSCRIBE or answered own INVITE; send uses it when inDialog is
     * true.
     */
    volatile Dialog dialog;

    public SipPeer() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("javax.sip.STACK_NAME", "peer-" + (++count));
        // NIST option that lets NOTIFYs matching no subscription of this stack reach
        // processRequest instead of being dropped.
        properties.setProperty("gov.nist.javax.sip.DELIVER_UNSOLICITED_NOTIFY", "true");
        stack = new SipStackImpl(properties);
        provider = stack.createSipProvider(stack.createListeningPoint("127.0.0.1", PORT, "udp"));
        // One provider serves both UDP and TCP on the port, so a TCP account can register too.
        provider.addListeningPoint(stack.createListeningPoint("127.0.0.1", PORT, "tcp"));
        provider.addSipListener(this);
        stack.start();
    }

    public void close() {
        stack.stop();
    }

    /** The next request of that method received, within 10 s. */
    public Request awaitRequest(String method) throws InterruptedException {
        return (Request) await(m -> m instanceof Request && ((Request) m).getMethod().equals(method));
    }

    /** The next response with that code received, within 10 s. */
    public Response awaitResponse(int code) throws InterruptedException {
        return (Response) await(m -> m instanceof Response && ((Response) m).getStatusCode() == code);
    }

    private javax.sip.message.Message await(java.util.function.Predicate<javax.sip.message.Message> wanted)
            throws InterruptedException {
        // The 10-second deadline covers the whole search; Math.max keeps each poll timeout at
        // least 1 ms.
        long end = System.currentTimeMillis() + 10000;
        javax.sip.message.Message m;
        while ((m = received.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null) {
            // Messages that do not match are taken off the queue and lost, so awaiting a request
            // skips everything received before it.
            if (wanted.test(m)) return m;
        }
        // Reached when a poll returns null because the deadline has passed.
        throw new AssertionError("nothing wanted received");
    }

    private static String md5(String text) throws Exception {
        // Hex of the MD5 digest padded to 32 digits, since BigInteger drops leading zeros.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes())));
    }

    @Override
    public void processRequest(RequestEvent event) {
        Request request = event.getRequest();
        try {
            // ACKs get no transaction or response, but the finally block still queues them.
            if (request.getMethod().equals(Request.ACK)) return;
            // Requests the stack has no transaction for get a new server transaction.
            ServerTransaction tx = event.getServerTransaction() != null ? event.getServerTransaction()
                    : provider.getNewServerTransaction(request);
            switch (request.getMethod()) {
                case Request.REGISTER:
                    AuthorizationHeader auth = (AuthorizationHeader) request.getHeader(AuthorizationHeader.NAME);
                    // A nonzero registerCode wins. Otherwise, with a password set, the digest is
                    // checked as MD5(MD5(user:test:password):nonce:MD5(REGISTER:uri)), with realm
                    // test and no qop, and a missing or wrong Authorization gives 401.
                    int code = registerCode;
                    if (code == 0 && password != null && (auth == null || !auth.getResponse().equals(md5(
                            md5(auth.getUsername() + ":test:" + password) + ":" + auth.getNonce() + ":"
                                    + md5("REGISTER:" + auth.getURI()))))) {
                        code = 401;
                    }
                    // Code 0 means accept with 200.
                    Response response = messages.createResponse(code == 0 ? 200 : code, request);
                    if (code == 401) {
                        // Each challenge gets a fresh nonce from nanoTime, and realm test matches
                        // the digest check above.
                        response.addHeader(headers.createWWWAuthenticateHeader(
                                "Digest realm=\"test\", nonce=\"" + System.nanoTime() + "\", algorithm=MD5"));
                    }
                    // A 200 echoes the requested Expires, so an unregister with Expires 0 gets 0
                    // back.
                    if (code == 0) response.addHeader(request.getHeader(ExpiresHeader.NAME));
                    tx.sendResponse(response);
                    break;
                case Request.INVITE:
                    invite = tx;
                    dialog = tx.getDialog();
                    // Sends each code of inviteCodes in turn through respond, by default 180 then
                    // 200.
                    for (int answer : inviteCodes) respond(answer);
                    break;
                case Request.CANCEL:
                    // CANCEL gets its own 200, then the pending INVITE gets 487.
                    tx.sendResponse(messages.createResponse(200, request));
                    respond(487);
                    break;
                case Request.SUBSCRIBE:
                    Response ok = messages.createResponse(200, request);
                    ((ToHeader) ok.getHeader(ToHeader.NAME)).setTag("peer");
                    ok.addHeader(headers.createContactHeader(addresses.createAddress("sip:peer@127.0.0.1:" + PORT)));
                    ok.addHeader(request.getHeader(ExpiresHeader.NAME));
                    tx.sendResponse(ok);
                    dialog = tx.getDialog();
                    break;
                default:
                    // Every other method, MESSAGE and NOTIFY included, gets otherCode.
                    tx.sendResponse(messages.createResponse(otherCode, request));
            }
        } catch (Exception e) {
            // Wrapped because SipListener methods declare no checked exceptions.
            throw new RuntimeException(e);
        } finally {
            // Queues the request even when answering it threw.
            received.add(request);
        }
    }

    /** Answers the last INVITE received. */
    public void respond(int code) throws Exception {
        Response response = messages.createResponse(code, invite.getRequest());
        ((ToHeader) response.getHeader(ToHeader.NAME)).setTag("peer");
        response.addHeader(headers.createContactHeader(addresses.createAddress("sip:peer@127.0.0.1:" + PORT)));
        // An INVITE without a body counts as an offer without video.
        String offer = new String(invite.getRequest().getRawContent() == null ? new byte[0] : invite.getRequest().getRawContent());
        String sdp = SDP + (offer.contains("m=video") ? "m=video 6002 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n" : "");
        // Only a 200 carries SDP; provisional and error responses have no body.
        if (code == 200) response.setContent(sdp, headers.createContentTypeHeader("application", "sdp"));
        invite.sendResponse(response);
    }

    @Override
    public void processResponse(ResponseEvent event) {
        Response response = event.getResponse();
        // Queued before the ACK step, so awaitResponse sees a response even when that step throws.
        received.add(response);
        try {
            CSeqHeader cseq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
            // Only a 200 to an INVITE needs an ACK from here; its dialog becomes the stored one
            // and the ACK uses the INVITE's CSeq number.
            if (response.getStatusCode() == 200 && cseq.getMethod().equals(Request.INVITE)) {
                dialog = event.getDialog();
                dialog.sendAck(dialog.createAck(cseq.getSeqNumber()));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Sends a request to the SDK: a new one (INVITE, MESSAGE, ...) or, with inDialog, in the call's dialog. */
    public ClientTransaction send(String method, String to, String contentType, String body, boolean inDialog,
                                  String... extraHeaders) throws Exception {
        Request request;
        if (inDialog) {
            // In-dialog requests take their headers from the stored dialog, which must be set by
            // then.
            request = dialog.createRequest(method);
        } else {
            // Out of dialog: a new Call-ID, From with display name Peer and a nanoTime tag, To
            // without a tag, CSeq 1, one UDP Via and Max-Forwards 70.
            Address from = addresses.createAddress("\"Peer\" <sip:peer@127.0.0.1:" + PORT + ">");
            Address toAddress = addresses.createAddress(to);
            List<ViaHeader> via = new ArrayList<>();
            via.add(headers.createViaHeader("127.0.0.1", PORT, "udp", null));
            request = messages.createRequest(toAddress.getURI(), method, provider.getNewCallId(),
                    headers.createCSeqHeader(1L, method), headers.createFromHeader(from, "p" + System.nanoTime()),
                    headers.createToHeader(toAddress, null), via, headers.createMaxForwardsHeader(70));
            request.addHeader(headers.createContactHeader(from));
        }
        for (String header : extraHeaders) {
            // Each extra header is "Name: value", split at the first ": ", for example "Event:
            // presence".
            String[] nameValue = header.split(": ", 2);
            request.addHeader(headers.createHeader(nameValue[0], nameValue[1]));
        }
        if (body != null) {
            // contentType must then be "type/subtype"; text/plain becomes text and plain.
            String[] type = contentType.split("/");
            request.setContent(body, headers.createContentTypeHeader(type[0], type[1]));
        }
        ClientTransaction tx = provider.getNewClientTransaction(request);
        // An in-dialog request is sent through the dialog so the dialog's own state applies to it.
        if (inDialog) dialog.sendRequest(tx);
        else tx.sendRequest();
        return tx;
    }

    @Override
    public void processTimeout(TimeoutEvent event) {
    }

    @Override
    public void processIOException(IOExceptionEvent event) {
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent event) {
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent event) {
    }
}
