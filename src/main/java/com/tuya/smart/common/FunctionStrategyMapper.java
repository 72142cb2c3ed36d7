/*
 * Picks the conversion strategy singleton for a strategy code: "default" and "enum" get their own
 * strategies, and eight algorithm codes share AlgorithmStrategy.
 */
package com.tuya.smart.common;

import com.tuya.smart.android.common.utils.L;

public class FunctionStrategyMapper {
    private final static String TAG = "Standard-StrategyMapping";

    public static DpStrategy getStrategy(String strategyCode) {

        L.d(TAG, "strategyCode: " + strategyCode);
        DpStrategy functionStrategy = null;
        switch (strategyCode) {
            case "default":
                functionStrategy = DefaultStrategy.getInstance();
                break;
            case "enum":
                functionStrategy = EnumStrategy.getInstance();
                break;
            case "dj_v2_scene_alg":
            case "dj_v2_contr_alg":
            case "dj_v1_hsv_alg":
            case "dj_v1_scene_alg":
            case "cz_timer1_alg":
            case "cz_timer2_alg":
            case "dj_v2_color_alg":
            case "dj_v2_music_alg":
                functionStrategy = AlgorithmStrategy.getInstance();
                break;
            default:
                // An unmatched code is only logged, so the caller gets null and must check for it;
                // a null code throws NullPointerException from the string switch.
                L.e(TAG, strategyCode + " have no match strategy !");
                break;
        }
        return functionStrategy;
    }

}
