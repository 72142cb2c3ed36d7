/*
 * Lazily created singleton strategy whose convert hands everything to DefaultStrategy unchanged,
 * so the algorithm strategy codes get the same "$" substitution.
 */
package com.tuya.smart.common;

import java.util.Map;

public class AlgorithmStrategy extends DefaultStrategy {

    private static volatile AlgorithmStrategy instance;

    public static DpStrategy getInstance() {
        if (instance == null) {
            // Locks DefaultStrategy.class, the same monitor DefaultStrategy uses for its own
            // singleton.
            synchronized (DefaultStrategy.class) {
                if (instance == null) {
                    instance = new AlgorithmStrategy();
                }
            }
        }
        return instance;
    }

    @Override
    public Map<String, Object> convert(String dpCode, Object o, String s) {
        return super.convert(dpCode, o, s);
    }
}
