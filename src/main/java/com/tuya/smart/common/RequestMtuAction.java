/*
 * Asks the device at the given MAC to use the given MTU and reports the outcome through a
 * ResultCallback. Response code 0 yields the MTU the response carries, and any other code yields
 * failure code "15001".
 */
package com.tuya.smart.common;

import com.tuya.sdk.blelib.connect.response.BleMtuResponse;

public class RequestMtuAction extends MeshAction {
    private String mac;
    private int mtu;
    private ResultCallback callback;

    public RequestMtuAction(String mac, int mtu, ResultCallback callback) {
        this.mac = mac;
        this.mtu = mtu;
        this.callback = callback;
    }

    @Override
    public void execute() {
        send(mac, mtu, new BleMtuResponse() {
            @Override
            public void onResponse(int code, Integer mtu) {
                // Nothing is reported when no callback was given.
                if (callback != null) {
                    if (code == 0) {
                        // This mtu is the response's value, which hides the requested mtu field,
                        // so the device's granted size is what gets reported.
                        callback.onSuccess(mtu);
                    } else {
                        callback.onFailure("15001", "request mtu fail");
                    }
                }
            }
        });
    }

    public interface ResultCallback {
        void onSuccess(Integer mtu);

        void onFailure(String code, String msg);
    }
}
