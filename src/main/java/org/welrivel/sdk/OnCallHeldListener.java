package org.welrivel.sdk;

public interface OnCallHeldListener {
    void onCallHeld(int callId, HoldState state);

    enum HoldState {
        ACTIVE(0), LOCAL_HOLD(1), REMOTE_HOLD(2);

        private final int value;

        HoldState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * The state with the given value; any value that is not a hold is ACTIVE.
         */
        public static HoldState getByValue(int value) {
            for (HoldState state : values()) {
                if (state.value == value) return state;
            }
            return ACTIVE;
        }
    }
}
