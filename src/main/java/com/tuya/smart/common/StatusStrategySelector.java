/*
 * Picks a status strategy by strategy code alone, using the same mapper that serves function
 * strategies.
 */
package com.tuya.smart.common;

public class StatusStrategySelector {
    private static final String STRATEGY_TAG = "Standard-StatusStrategySelector";

    public static DpStrategy selectStatusStrategy(String strategyCode) {
        return FunctionStrategyMapper.getStrategy(strategyCode);
    }

}
