/*
 * Implements the gateway activator interface as a plain factory: each call constructs a new
 * GwSearcher, DevActivator or SubDevActivator, passing the given builder unchanged to the
 * activator constructors.
 */
package com.tuya.smart.common;

import com.tuya.smart.home.sdk.api.ITuyaGwActivator;
import com.tuya.smart.home.sdk.api.ITuyaGwSearcher;
import com.tuya.smart.home.sdk.builder.TuyaGwActivatorBuilder;
import com.tuya.smart.home.sdk.builder.TuyaGwSubDevActivatorBuilder;
import com.tuya.smart.sdk.api.ITuyaActivator;

public class GwActivatorFactory implements ITuyaGwActivator {
    @Override
    public ITuyaGwSearcher newSearcher() {
        return new GwSearcher();
    }

    @Override
    public ITuyaActivator newDevActivator(TuyaGwActivatorBuilder builder) {
        return new DevActivator(builder);
    }

    @Override
    public ITuyaActivator newSubDevActivator(TuyaGwSubDevActivatorBuilder mBuilder) {
        // Sub-device pairing takes the sub-device builder type, separate from the gateway builder
        // above.
        return new SubDevActivator(mBuilder);
    }
}
