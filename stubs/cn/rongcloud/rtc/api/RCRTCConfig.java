// Stand-in for the RTC SDK's config (cn.rongcloud.rtc.api.RCRTCConfig): the codec choices that a
// call is made with.
package cn.rongcloud.rtc.api;

public class RCRTCConfig {

    public static class Builder {

        private boolean hardwareEncoder;
        private boolean hardwareDecoder;
        private boolean hardwareEncoderHighProfile;

        public static Builder create() {
            return new Builder();
        }

        public Builder enableHardwareEncoder(boolean enable) {
            hardwareEncoder = enable;
            return this;
        }

        public Builder enableHardwareDecoder(boolean enable) {
            hardwareDecoder = enable;
            return this;
        }

        public Builder enableHardwareEncoderHighProfile(boolean enable) {
            hardwareEncoderHighProfile = enable;
            return this;
        }
    }
}
