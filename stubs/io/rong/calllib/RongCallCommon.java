// Stand-in for the call SDK's common types (io.rong.calllib.RongCallCommon).
package io.rong.calllib;

/**
 * Defines fewer disconnect reasons and error codes than the SDK's enums.
 */
public class RongCallCommon {

    public enum CallMediaType {
        AUDIO, VIDEO
    }

    public enum CallDisconnectedReason {
        HANGUP(1), REMOTE_HANGUP(2);

        private final int value;

        CallDisconnectedReason(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum CallErrorCode {
        NOT_CONNECTED, NO_SUCH_CALL
    }
}
