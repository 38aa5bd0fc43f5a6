package org.welrivel.api;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits SIP contacts such as "\"Desk\" <sip:100@host:5080;transport=tcp>" into their parts.
 */
public class SipUri {
    // scheme, user@, host[:port], parameters
    private static final Pattern URI = Pattern.compile("^(?:(sips?|tel):)?(?:([^@;]*)@)?([^;?]*)(.*)$");
    private static final Pattern TRANSPORT = Pattern.compile(";transport=([^;?]*)", Pattern.CASE_INSENSITIVE);

    /**
     * The parts of a contact; a missing part is "".
     */
    public static class ParsedSipContactInfos {
        public String displayName = "";
        public String userName = "";
        public String scheme = "";
        public String domain = "";
        public String transport = "";

        /**
         * Rebuilds the URI from the parts that are set, within angle brackets after the display
         * name when that is asked for and present.
         */
        public String toString(boolean includeDisplayName) {
            StringBuilder uri = new StringBuilder();
            if (!scheme.isEmpty()) uri.append(scheme).append(':');
            uri.append(userName);
            if (!userName.isEmpty() && !domain.isEmpty()) uri.append('@');
            uri.append(domain);
            if (!transport.isEmpty()) uri.append(";transport=").append(transport);
            if (includeDisplayName && !displayName.isEmpty()) {
                return "\"" + displayName + "\" <" + uri + ">";
            }
            return uri.toString();
        }

        @Override
        public String toString() {
            return toString(true);
        }
    }

    public static ParsedSipContactInfos parseSipContact(String contact) {
        ParsedSipContactInfos infos = new ParsedSipContactInfos();
        String uri = contact == null ? "" : contact.trim();
        int lt = uri.indexOf('<');
        if (lt >= 0) {
            infos.displayName = uri.substring(0, lt).replace("\"", "").trim();
            int gt = uri.indexOf('>', lt);
            uri = uri.substring(lt + 1, gt < 0 ? uri.length() : gt).trim();
        }
        Matcher m = URI.matcher(uri);
        if (m.matches()) {
            infos.scheme = m.group(1) == null ? "" : m.group(1);
            if (m.group(2) != null) {
                infos.userName = m.group(2);
                infos.domain = m.group(3);
            } else if (infos.scheme.isEmpty()) {
                // a bare number or user
                infos.userName = m.group(3);
            } else {
                infos.domain = m.group(3);
            }
            Matcher t = TRANSPORT.matcher(m.group(4));
            if (t.find()) infos.transport = t.group(1);
        }
        return infos;
    }

    public static ParsedSipContactInfos parseSipUri(String uri) {
        return parseSipContact(uri);
    }

    /**
     * The user part of a contact: "100" for "\"Desk\" <sip:100@host>".
     */
    public static String getSipNumberSimpleContact(String contact) {
        return parseSipContact(contact).userName;
    }

    /**
     * The display name of a contact: "Desk" for "\"Desk\" <sip:100@host>", "" when it has none.
     */
    public static String getDisplayedSimpleContact(String contact) {
        return parseSipContact(contact).displayName;
    }
}
