/*
 * Holds an encrypted auth key set by the caller and returns it only for flag 1; any other flag, or
 * a key never set, gives null.
 */
package com.tuya.smart.common;

public class AuthKeyHolder extends FlagPackageBase {
    private byte[] encryptedAuthKey;

    public void setEncryptedAuthKey(byte[] encryptedAuthKey) {
        this.encryptedAuthKey = encryptedAuthKey;
    }

    @Override
    byte[] getKey(int flag) {
        byte[] res = null;
        if (flag == 1 && encryptedAuthKey != null) {
            res = encryptedAuthKey;
        }
        return res;
    }
}
