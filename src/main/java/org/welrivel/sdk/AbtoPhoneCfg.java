package org.welrivel.sdk;

import android.content.Context;

import org.welrivel.api.SipProfile;
import org.welrivel.db.DBProvider;
import org.welrivel.utils.PreferencesWrapper;

/**
 * The SDK's configuration: its settings and its stored accounts.
 */
public class AbtoPhoneCfg {
    private final Context context;
    private PreferencesWrapper prefs;

    public enum SignalingTransportType {
        UDP(0), TCP(1), TLS(2);

        private final int value;

        SignalingTransportType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * The type with the given value; UDP for an unknown value.
         */
        public static SignalingTransportType getTypeByValue(int value) {
            for (SignalingTransportType type : values()) {
                if (type.value == value) return type;
            }
            return UDP;
        }

        /**
         * The name as a URI's transport parameter has it: "udp", "tcp" or "tls".
         */
        @Override
        public String toString() {
            return name().toLowerCase();
        }
    }

    public AbtoPhoneCfg(Context context) {
        this.context = context;
        prefs = new PreferencesWrapper(context);
    }

    public PreferencesWrapper getConfigService() {
        if (prefs == null) prefs = new PreferencesWrapper(context);
        return prefs;
    }

    public boolean isVideoCallEnabled() {
        return getConfigService().getPreferenceBooleanValue("video_call_enabled");
    }

    /**
     * The stored account with that id, or null.
     */
    public SipProfile getAccount(long accountId) {
        return SipProfile.getProfileFromDbId(context, accountId, DBProvider.ACCOUNT_FULL_PROJECTION);
    }

    public void onDestroy() {
        prefs = null;
    }
}
