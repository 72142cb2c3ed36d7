// Stand-in for the RTC SDK's config (cn.rongcloud.rtc.api.RCRTCConfig): the codec choices; the
// in-memory call has no codec, so they change nothing.
package cn.rongcloud.rtc.api;

public class RCRTCConfig {

    public static class Builder {

        public static Builder create() {
            return new Builder();
        }

        /**
         * Flags are ignored here; the SDK's builder stores them.
         */
        public Builder enableHardwareEncoder(boolean enable) {
            return this;
        }

        public Builder enableHardwareDecoder(boolean enable) {
            return this;
        }

        public Builder enableHardwareEncoderHighProfile(boolean enable) {
            return this;
        }
    }
}
