/*
 * A request that answers an earlier frame: setSn builds a frame that carries both the new sequence
 * number and ackSn, encrypts it with the key, security flag and IV, then splits the result into
 * frames. WriteWorkerThread calls setSn just before reading the frames, so this work happens when
 * the request is sent, not when it is built. Builder copies its values and the response callback
 * into the request.
 */
package com.tuya.smart.common;

import com.tuya.sdk.ble.core.sender.XRequest;

public class X2Request extends XRequest {

    /**
     * The sequence number being acknowledged, passed into the frame next to the request's own sn.
     */
    private int ackSn;
    private int code;
    private int inputLength;
    private byte[] input;
    private byte[] secretKey;
    private int securityFlag;
    private byte[] iv;

    /**
     * Order matters: the plain frame is built first, then encrypted, then split, so splitFrames
     * receives the encrypted bytes and their length.
     */
    @Override
    public void setSn(int sn) {
        super.setSn(sn);

        byte[] command = PacketUtils.buildFrame(sn, ackSn, code, input, inputLength);

        // When no IV was given, one from PacketUtils.randomIv is stored in the field and used for
        // this encryption and any later setSn call.
        if (iv == null) {
            iv = PacketUtils.randomIv();
        }
        command = PacketUtils.encrypt(secretKey, securityFlag, iv, command);

        // The split length is taken from the encrypted array, which may differ from inputLength.
        byte[][] frames = FrameSplitter.splitFrames(2, command, command.length);
        setFrames(frames);
    }

    @Override
    public String toString() {
        return "X2Request@" + hashCode() + "{" +
                "ack_sn=" + ackSn +
                ", code=" + code +
                ", code=" + CommandCode.getCommandName(code) +
                ", securityFlag=" + securityFlag +
                '}';
    }

    public static class Builder {
        private int ackSn;
        private int code;
        private byte[] input;
        private int inputLength;
        private byte[] secretKey;
        private int securityFlag;
        private CommandCallback response;

        private SnGenerator snGenerator;
        private byte[] iv;

        public Builder setAckSn(int ack_sn) {
            this.ackSn = ack_sn;
            return this;
        }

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
         * The builder's snGenerator is not copied; the sequence number comes only from setSn.
         */
        public X2Request build() {
            X2Request x2Command = new X2Request();
            x2Command.ackSn = this.ackSn;
            x2Command.code = this.code;
            x2Command.input = this.input;
            x2Command.inputLength = this.inputLength;
            x2Command.secretKey = this.secretKey;
            x2Command.securityFlag = this.securityFlag;
            x2Command.iv = this.iv;
            x2Command.setResponse(this.response);
            return x2Command;
        }


    }
}
