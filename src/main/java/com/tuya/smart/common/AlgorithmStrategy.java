package com.tuya.smart.common;

import java.util.Map;

public class AlgorithmStrategy extends DefaultStrategy {

    private static volatile AlgorithmStrategy instance2;

    /**
     * Uses lazy double-checked creation, locking on the same class object as
     * DefaultStrategy.getInstance.
     */
    public static DpStrategy getInstance2() {
        if (instance2 == null) {
            synchronized (DefaultStrategy.class) {
                if (instance2 == null) {
                    instance2 = new AlgorithmStrategy();
                }
            }
        }
        return instance2;
    }

    @Override
    public Map<String, Object> convert(String dpCode, Object o, String s) {
        return super.convert(dpCode, o, s);
    }
}
