/*
 * Plugin that, at configure time, registers a GeoFenceClient built on the SDK's Application as the
 * GeoFenceController service; its other lifecycle hooks do nothing.
 */
package com.tuya.sdk.map;

import android.app.Application;

import com.tuya.smart.common.GeoFenceController;
import com.tuya.smart.common.GeoFenceClient;
import com.tuya.smart.common.PluginManager;
import com.tuya.smart.sdk.TuyaSdk;

public class GeoFencePlugin extends PluginManager.Plugin {

    @Override
    public void dependency() {


    }

    @Override
    public void configure() {
        registerService(GeoFenceController.class, new GeoFenceClient(TuyaSdk.getApplication()));
    }

    @Override
    public void initApplication(Application app) {

    }

    @Override
    public void execute() {

    }
}
