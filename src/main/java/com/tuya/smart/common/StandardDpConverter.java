/*
 * Translates control commands between standard dp codes and a device's own dp ids, looking up the
 * device's product schema through the device list and product managers. Outgoing, each standard
 * code picks a strategy from the product's function schema. The strategy rewrites it into the
 * device's own codes, and those codes are matched against the device's dp schema to get dp ids.
 * Incoming, dp ids reported by the device are matched to its codes, then to the product's status
 * schema, whose strategies rewrite them into standard codes. Every lookup is by device id, so the
 * device and its product must already be loaded for a conversion to yield data.
 */
package com.tuya.smart.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.tuya.sdk.device.standard.exception.ErrorCode;
import com.tuya.sdk.device.standard.exception.StandardProductControlException;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.device.bean.SchemaBean;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.sdk.bean.ProductBean;
import com.tuya.smart.sdk.bean.StandSchema;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandardDpConverter {

    // 1. 标准产品->dpIds（部分dpCode）
    // 2. 非标准产品->dpcode->符合规范的dpcode->dpIds （部分dpCode）
    // return: {"1":true,"2":false}
    public static String toDpIdJson(Map<String, Object> dpCodes, String devId) {

        // A product whose standard schema is not marked compatible is rejected with an exception
        // before any conversion. A product with no standard schema goes on.
        StandSchema standSchema = getStandSchema(devId);
        if (standSchema != null) {
            boolean productCompatibled = standSchema.isProductCompatibled();
            if (!productCompatibled) {
                throw new StandardProductControlException(ErrorCode.ERROR_CODE_PRODUCT_NOT_COMPATIBLE);
            }
        }

        Map<String, Object> dpIds = convertToDpIds(dpCodes, devId);

        // convertToDpIds can give null, which becomes an empty string rather than JSON text.
        return dpIds == null ? "" : JSONObject.toJSONString(dpIds);
    }

    // 1. 标准产品->dpIds（部分dpCode）
    // 2. 非标准产品->dpcode->符合规范的dpcode->dpIds （部分dpCode）
    public static Map<String, Object> convertToDpIds(Map<String, Object> dpCodes, String devId) {

        /*
         * nonStandardDpCodes -> (非标准dpcode->非标准dp值)
         */
        Map<String, Object> nonStandardDpCodes = new HashMap<>();

        // Unlike toDpIdJson, this path logs and returns null for an incompatible product instead
        // of throwing.
        StandSchema standSchema = getStandSchema(devId);

        if (standSchema != null && !standSchema.isProductCompatibled()) {
            L.e("standard", "The product is not yet compatible ");
            return null;
        }


        for (Map.Entry<String, Object> entry : dpCodes.entrySet()) {

            String standardCode = entry.getKey();
            DpStrategy iFunctionStrategy = StandardStrategySelector.selectStrategy(standardCode, devId); //单对单
            String strategyValue = "";
            if (standSchema != null) {
                List<StandSchema.FunctionSchemaListBean> functionSchemaListBeans = standSchema.getFunctionSchemaList();
                if (functionSchemaListBeans != null && functionSchemaListBeans.size() > 0) {
                    // The loop does not stop at a match, so if several entries share the standard
                    // code, the last one's strategy value is used. With no schema the value stays
                    // empty.
                    for (StandSchema.FunctionSchemaListBean functionSchemaListBean : functionSchemaListBeans) {
                        if (functionSchemaListBean.getStandardCode().equals(standardCode)) {
                            strategyValue = functionSchemaListBean.getStrategyValue();
                        }
                    }
                } else {
                    if (!standSchema.isProductCompatibled()) {
                        L.e("standard", "functionSchemaListBeans is empty!");
                    }
                }

            }
            // A code with no strategy is skipped without logging, so it is simply left out of the
            // command.
            if (iFunctionStrategy == null) {
                continue;
            }

            Map<String, Object> pieceStrategyCodes = iFunctionStrategy.convert(standardCode, entry.getValue(), strategyValue);
            // A null result stops the whole loop: codes not yet visited are dropped, while those
            // already converted are kept. Since HashMap order is unspecified, which codes survive
            // depends on iteration order.
            if (pieceStrategyCodes == null) {
                /*
                 * 批量指令只要有这一个存在则其他的均不展现
                 */
                break;
            }
            nonStandardDpCodes.putAll(pieceStrategyCodes);
        }

        // Throws when nothing was converted, for example when every code lacked a strategy or the
        // first one visited returned null.
        if (nonStandardDpCodes.size() == 0) {
            throw new StandardProductControlException(ErrorCode.ERROR_CODE_DPCODE_NO_MATCH_STRATEGY);
        }

        Map<String, Object> dpIds = mapNonStandardToDpIds(nonStandardDpCodes, devId);

        if (dpIds == null) {
            L.e("standard", "Non-standard product dpcode conversion to dpid operation failed");
        }
        return dpIds;
    }

    /*
     * nonStandardDpCodes -> (非标准dpcode->非标准dp值)
     */
    private static Map<String, Object> mapNonStandardToDpIds(Map<String, Object> nonStandardDpCodes, String devId) {
        // Each device code is compared against every schema bean, so one code yields several ids
        // if several beans carry it. A code that matches no bean adds nothing.
        Map<String, Object> dpIds = new HashMap<>();

        //注意遍历顺序
        for (Map.Entry<String, Object> entry : nonStandardDpCodes.entrySet()) {

            String dpCode = entry.getKey();

            Map<String, SchemaBean> schemaBeanMap = DeviceListManagerHolder.getInstance().getDpCodeSchemaMap(devId);  //schemaBeanMap (dpid,schemaBean)
            for (Map.Entry<String, SchemaBean> entrySchemaBean : schemaBeanMap.entrySet()) {
                if (entrySchemaBean.getValue().getCode().equals(dpCode)) { //匹配dpCode
                    dpIds.put(entrySchemaBean.getValue().getId(), entry.getValue()); //dpCode与dpIds配对
                }
            }
        }
        return dpIds;
    }

    /*
     * 非标准产品的透传数据执行效果
     */
    public static Map<String, Object> convertDpIdMapToStandard(Map<String, Object> dpIdMap, String devId) {
        // The map is serialized to JSON and parsed again, so its values pass through fastjson's
        // type mapping before conversion.
        String dpIdStr = JSONObject.toJSONString(dpIdMap);
        return convertDpIdJsonToStandard(dpIdStr, devId);
    }

    public static Map<String, Object> convertDpIdJsonToStandard(String dpIdStr, String devId) {
        String strategyVal = "";
        String strategyCode = "";

        // 1.获取非标准dp schemaMap
        Map<String, Object> nonStandDpCodes = new HashMap<>();
        // The text is expected to be a JSON object keyed by dp id, such as {"1":true}.
        Map<String, Object> dpIdMap = JSON.parseObject(dpIdStr, new TypeReference<HashMap<String, Object>>() {
        });
        Map<String, SchemaBean> schemaBeanMap = DeviceListManagerHolder.getInstance().getDpCodeSchemaMap(devId);

        // 2.获取非标准产品 statusSchemaList
        DeviceRespBean deviceRespBean = DeviceListManagerHolder.getInstance().getDev(devId);
        // An unknown device yields an empty map. When the product has no status schema, each
        // reported dp is logged and nothing is added.
        if (deviceRespBean != null) {
            String pid = deviceRespBean.getProductId();
            ProductBean productBean = ProductManager.getInstance().getProductBean(pid);
            StandSchema standSchema = productBean == null ? null : productBean.getsSchema();
            List<StandSchema.StatusSchemaListBean> statusSchemaListBeanList = standSchema == null ? null : standSchema.getStatusSchemaList();

            // 3.通过dpid遍历两个列表
            for (Map.Entry<String, SchemaBean> entrySchemaBean : schemaBeanMap.entrySet()) {
                // 非标准dp schema
                if (entrySchemaBean.getValue() != null && dpIdMap.containsKey(entrySchemaBean.getValue().getId())) {
                    String nonStandarddpCode = entrySchemaBean.getValue().getCode();
                    Object dpValue = dpIdMap.get(entrySchemaBean.getValue().getId());
                    if (statusSchemaListBeanList != null && statusSchemaListBeanList.size() > 0) {
                        int index = 0;
                        for (StandSchema.StatusSchemaListBean statusSchemaListBean : statusSchemaListBeanList) {
                            String dpCode = statusSchemaListBean.getDpCode();
                            strategyCode = statusSchemaListBean.getStrategyCode();
                            strategyVal = statusSchemaListBean.getStrategyValue();
                            // Every status schema entry is checked, so a device code listed more
                            // than once runs each entry's strategy, with later results overwriting
                            // earlier ones on shared keys.
                            if (dpCode.equals(nonStandarddpCode)) { //匹配上
                                /*
                                 * statusStrategy.convert 处理透传数据
                                 */
                                DpStrategy statusStrategy = StatusStrategySelector.selectStatusStrategy(strategyCode);
                                Map<String, Object> standardDpCodes = statusStrategy.convert(dpCode, dpValue, strategyVal);
                                if (standardDpCodes != null && standardDpCodes.size() > 0) {
                                    nonStandDpCodes.putAll(standardDpCodes);
                                }else{
                                    L.e("standard", "statusStrategy.convert result is Empty");
                                }
                            } 
                            index++;
                            // This logs after the last status entry only when the whole result is
                            // still empty, so once any earlier dp has converted, later unmatched
                            // codes are not logged.
                            if (index == statusSchemaListBeanList.size() && nonStandDpCodes.size() == 0){
                                L.e("standard", "dpCode : " + nonStandarddpCode + " do not match StandardCode");
                            }
                        }
                    } else {
                        L.e("standard", "statusSchemaListBeanList is Empty");
                    }
                }
            }
        }
        return nonStandDpCodes;
    }

    /**
     * Walks from the device to its product id, then the product bean and its standard schema; any
     * missing link yields null.
     */
    private static StandSchema getStandSchema(String devId) {
        DeviceRespBean deviceRespBean = DeviceListManagerHolder.getInstance().getDev(devId);
        StandSchema standSchema = null;
        if (deviceRespBean != null) {
            String pid = deviceRespBean.getProductId();
            ProductBean productBean = ProductManager.getInstance().getProductBean(pid);
            if (productBean != null) {
                standSchema = productBean.getsSchema();
            }
        }
        return standSchema;
    }
}
