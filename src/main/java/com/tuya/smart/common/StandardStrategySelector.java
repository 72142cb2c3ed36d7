/*
 * Finds the strategy for a standard dp code by searching the function schema of the device's
 * product and passing the first matching entry's strategy code to FunctionStrategyMapper.
 */
package com.tuya.smart.common;

import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.sdk.bean.ProductBean;
import com.tuya.smart.sdk.bean.StandSchema;

import java.util.List;

public class StandardStrategySelector {
    private static final String STRATEGY_TAG = "Standard-StrategySelector";

    public static DpStrategy selectStrategy(String dpCode, String devId) {

        DpStrategy strategy = null;

        // An unknown device returns null with no log. A known device with no schema or no matching
        // code logs and returns null.
        DeviceRespBean deviceRespBean = DeviceListManagerHolder.getInstance().getDev(devId);
        if (deviceRespBean != null) {
            String pid = deviceRespBean.getProductId();
            ProductBean productBean = ProductManager.getInstance().getProductBean(pid);
            StandSchema standSchema = productBean == null ? null : productBean.getsSchema();
            if (standSchema != null) {
                List<StandSchema.FunctionSchemaListBean> functionSchemaListBeans = standSchema.getFunctionSchemaList();
                if (functionSchemaListBeans != null && functionSchemaListBeans.size() > 0) {
                    for (StandSchema.FunctionSchemaListBean functionSchemaListBean : functionSchemaListBeans) {
                        String standardCode = functionSchemaListBean.getStandardCode();
                        /*
                         * 根据标准dpCode找到对应的dpCode策略，返回其策略
                         */
                        if (standardCode.equals(dpCode)) {
                            String strategyCode = functionSchemaListBean.getStrategyCode();
                            return FunctionStrategyMapper.getStrategy(strategyCode);
                        }
                    }
                } else {
                    L.e(STRATEGY_TAG,"FunctionSchemaListBean is empty");
                }
            }
            L.e(STRATEGY_TAG,"No strategy found!");
        }
        // strategy is never assigned, so reaching this line always gives null.
        return strategy;
    }

}
