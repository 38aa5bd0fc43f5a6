/*
 * Callback for SIP stack start-up progress, given as a state and a message. Each state carries an
 * int value, which the service sends as init_state and valueOf(int) maps back to a state.
 */
package org.welrivel.sdk;

public interface OnInitializeListener {
    void onInitializeState(InitializeState state, String message);

    enum InitializeState {
        START(0), INFO(1), WARNING(2), SUCCESS(3), FAIL(4);

        private final int value;

        InitializeState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * The state with the given value, or null for an unknown value.
         */
        public static InitializeState valueOf(int value) {
            // A linear search over the five states.
            for (InitializeState state : values()) {
                if (state.value == value) return state;
            }
            return null;
        }
    }
}
