/*
 * A command request whose frames are rebuilt by PacketUtils.buildCommand from the stored code,
 * payload, length, key, IV and security flag each time setSn assigns a sequence number.
 * WriteWorkerThread calls setSn right before reading the frames, so the frames always carry the
 * current sequence number. Instances are created only through Builder, which copies its values and
 * the callback into the request.
 */
package com.tuya.smart.common;

import com.tuya.sdk.ble.core.sender.XRequest;

public class X1Request extends XRequest {
    private int code;
    private byte[] input;
    private byte[] secretKey;
    private int inputLength;
    private int securityFlag;
    private byte[] iv;

    /**
     * The frames depend on sn, so they are rebuilt on every call; any frames set earlier are
     * replaced.
     */
    @Override
    public void setSn(int sn) {
        super.setSn(sn);

        byte[][] raw = PacketUtils.buildCommand(securityFlag, secretKey, iv, sn, code, input, inputLength);
        setFrames(raw);
    }

    @Override
    public String toString() {
        return "X1Request@" + hashCode() + "{" +
                "code=" + code +
                ", code=" + CommandCode.getCommandName(code) +
                ", securityFlag=" + securityFlag +
                ", input=" + ByteFormatter.toHexString(input) +
                '}';
    }

    /**
     * Any value left unset stays at the Java default (0 or null) and is passed to buildCommand
     * unchanged.
     */
    public static class Builder {
        private int code;
        private byte[] input;
        private byte[] secretKey;
        private int inputLength;
        private int securityFlag;
        private CommandCallback response;
        private byte[] iv;


        public Builder setCode(int code) {
            this.code = code;
            return this;
        }

        public Builder setInput(byte[] input) {
            this.input = input;
            return this;
        }

        public Builder setInputLength(int inputLength) {
            this.inputLength = inputLength;
            return this;
        }

        public Builder setSecretKey(byte[] secretKey) {
            this.secretKey = secretKey;
            return this;
        }

        public Builder setSecurityFlag(int securityFlag) {
            this.securityFlag = securityFlag;
            return this;
        }

        public Builder setIv(byte[] iv) {
            this.iv = iv;
            return this;
        }

        public Builder setResponse(CommandCallback xResponse) {
            this.response = xResponse;
            return this;
        }

        /**
         * A new request is built on each call and holds the same array references as the builder,
         * so the input, key and IV arrays are shared with it.
         */
        public X1Request build() {
            X1Request x1Command = new X1Request();
            x1Command.code = this.code;
            x1Command.input = this.input;
            x1Command.secretKey = this.secretKey;
            x1Command.inputLength = this.inputLength;
            x1Command.securityFlag = this.securityFlag;
            x1Command.iv = this.iv;
            x1Command.setResponse(this.response);
            return x1Command;
        }

    }
}
