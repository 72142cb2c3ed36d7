/*
 * Builds the byte packages sent to a BLE device from a JSON command string of dp id to value.
 * buildDpBatch parses the string in order and validates it with DpValueValidator. It then looks up
 * each id in the device schema and picks an encoder and a type code by schema type: raw 0, bool 1,
 * value 2, string 3, enum 4. These are the same codes BleDpReporter reads back. The three lists in
 * DpBatch are parallel, so index i in each list describes the same dp. If the JSON does not parse,
 * validation fails or the device is unknown, every list in the batch is left null.
 */
package com.tuya.smart.common;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.tuya.sdk.ble.core.bean.EnumSchemaExBean;
import com.tuya.sdk.ble.core.bean.RequestPackage;
import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.smart.android.common.utils.HexUtil;
import com.tuya.smart.android.device.bean.SchemaBean;
import com.tuya.smart.android.device.enums.DataTypeEnum;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DpPackageBuilder {

    public static DpBatch buildDpBatch(int version, String devId, String dpdata) {

        MeshLogReporter.logDps(devId,dpdata,true);

        DpBatch batch = new DpBatch();
        // A LinkedHashMap keeps the dps in the order given in the JSON, and the packages follow
        // that order.
        LinkedHashMap<String, Object> dataLinkedMap = JSONObject.parseObject(dpdata,
                new TypeReference<LinkedHashMap<String, Object>>() {
                });
        if (dataLinkedMap != null && DpValueValidator.checkDataValid(devId,dataLinkedMap)) {
            DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(devId);
            if (deviceBean != null) {
                List<Integer> dpIds = new ArrayList<>();
                List<Integer> dpTypes = new ArrayList<>();
                List<RequestPackage> dpValues = new ArrayList<>();
                Iterator<Map.Entry<String, Object>> it = dataLinkedMap.entrySet().iterator();
                Map<String, SchemaBean> schemas = deviceBean.getSchemaMap();
                while (it.hasNext()) {
                    Map.Entry<String, Object> dp = it.next();
                    String dpId = dp.getKey();
                    Object dpValue = dp.getValue();
                    SchemaBean bean = schemas.get(dpId);
                    // Ids missing from the schema are skipped. No entry is added to any list for
                    // them.
                    if (bean != null) {
                        dpIds.add(Integer.valueOf(dpId));
                        if (TextUtils.equals(bean.getType(), DataTypeEnum.OBJ.getType())) {
                            switch (bean.getSchemaType()) {
                                case "value":
                                    //值类型
                                    dpTypes.add(Integer.valueOf(2));
                                    dpValues.add(valuePackage(version, dpValue));
                                    break;
                                case "bool":
                                    //bool类型
                                    dpTypes.add(Integer.valueOf(1));
                                    dpValues.add(boolPackage(dpValue));
                                    break;
                                case "enum":
                                    //enum类型
                                    dpValues.add(enumPackage(bean, dpValue));
                                    dpTypes.add(Integer.valueOf(4));
                                    break;
                                case "string":
                                    //string
                                    dpValues.add(stringPackage(dpValue));
                                    dpTypes.add(Integer.valueOf(3));
                                    break;
                            }
                        } else if (TextUtils.equals(bean.getType(), DataTypeEnum.RAW.getType())) {
                            //raw
                            dpTypes.add(Integer.valueOf(0));
                            dpValues.add(hexPackage(dpValue));
                        }
                        // A dp of another type adds no type or value, so its id is taken back to
                        // keep the three lists in step.
                        if (dpTypes.size() < dpIds.size()) {
                            dpIds.remove(dpIds.size() - 1);
                        }
                    }
                }
                batch.dpIds = dpIds;
                batch.dpTypes = dpTypes;
                batch.dpValues = dpValues;
            }
        }
        return batch;

    }

    /**
     * Hands the value's string form to HexUtil to be turned into the raw payload bytes.
     */
    private static RequestPackage hexPackage(Object dpValue) {
        return new RequestPackage(HexUtil.hexStringToBytes(String.valueOf(dpValue)));
    }

    /**
     * Version 0 devices use the V0 integer layout and other versions use the default one. The cast
     * needs the parsed value to be an Integer.
     */
    private static RequestPackage valuePackage(int version, Object dpValue) {
        RequestPackage requestPackage;
        byte[] valueByte;
        if (version == 0) {
            valueByte = IntBytesUtil.intToBytesV0((int) dpValue);
        } else {
            valueByte = IntBytesUtil.intToBytes((int) dpValue);
        }
        requestPackage = new RequestPackage(valueByte);
        return requestPackage;
    }

    /**
     * The payload is the UTF-8 bytes of the value's string form, as produced by ByteStringUtil.
     */
    private static RequestPackage stringPackage(Object dpValue) {
        RequestPackage requestPackage;
        byte[] asc = ByteStringUtil.toUtf8Bytes(String.valueOf(dpValue));
        requestPackage = new RequestPackage(asc);
        return requestPackage;
    }

    /**
     * The payload is one byte: 1 for true and 0 for false. The value must be a Boolean.
     */
    private static RequestPackage boolPackage(Object dpValue) {
        RequestPackage requestPackage;
        requestPackage = new RequestPackage(1);
        requestPackage.getData()[0] = (byte) ((boolean) dpValue ? 1 : 0);
        return requestPackage;
    }

    /**
     * Sends the value's position in the schema range instead of the value itself. With range
     * ["low","mid","high"], "mid" becomes index 1 and is sent as the byte 1.
     */
    private static RequestPackage enumPackage(SchemaBean bean, Object dpValue) {
        RequestPackage requestPackage;
        EnumSchemaExBean enumSchemaBean = JSONObject.parseObject(bean.getProperty(), EnumSchemaExBean.class);
        int value = 0;
        List<Object> rangList = new ArrayList<>();
        // The range is copied into a List of Object so that indexOf can compare it directly with
        // the untyped dp value.
        rangList.addAll(enumSchemaBean.getRange());
        // A value that is not in the range gives -1, which is stored as the byte 0xFF.
        value = rangList.indexOf(dpValue);
        requestPackage = new RequestPackage(1);
        requestPackage.getData()[0] = (byte) value;
        return requestPackage;
    }


    /**
     * Holds the result of buildDpBatch. Its fields stay null when the input was rejected before
     * encoding.
     */
    public static class DpBatch {
        public List<Integer> dpIds;
        public List<Integer> dpTypes;
        public List<RequestPackage> dpValues;
    }
}
