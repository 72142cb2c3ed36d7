/*
 * Hands out device activators, either the shared one kept by ActivatorHolder or a new
 * DeviceActivator bound to the given context, token and listener.
 */
package com.tuya.smart.common;

import android.content.Context;

import com.tuya.smart.home.sdk.api.ITuyaDeviceActivator;

public class ActivatorFactory implements ActivatorProvider {
    @Override
    public ITuyaDeviceActivator getDeviceActivator() {
        return ActivatorHolder.getDeviceActivator();
    }

    @Override
    public Activator createActivator(Context context, String token, ActivatorListener listener) {
        return new DeviceActivator(context, token, listener);
    }

}
