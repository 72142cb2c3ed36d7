// Stand-in for the home SDK's cloud: an error answer of the in-memory cloud, with its code.
package com.tuya.smart.cloud;

public class CloudException extends RuntimeException {

    private final String code;

    public CloudException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
