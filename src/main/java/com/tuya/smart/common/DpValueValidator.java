/*
 * Checks proposed data point values against the device's schema before they are used.
 * checkDataValid looks up the whole schema map for a device through ModuleBusiness and walks a map
 * of data point id to value, failing as soon as one entry breaks its rule. checkValueValid applies
 * the same per-type rules to one value and a schema the caller already holds, but rejects types it
 * does not know. Both return only true or false and keep no state.
 */
package com.tuya.smart.common;

import android.text.TextUtils;

import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.smart.android.common.utils.HexUtil;
import com.tuya.smart.android.device.bean.BitmapSchemaBean;
import com.tuya.smart.android.device.bean.EnumSchemaBean;
import com.tuya.smart.android.device.bean.SchemaBean;
import com.tuya.smart.android.device.bean.StringSchemaBean;
import com.tuya.smart.android.device.bean.ValueSchemaBean;
import com.tuya.smart.android.device.enums.DataTypeEnum;
import com.tuya.smart.android.device.enums.ModeEnum;
import com.tuya.smart.home.sdk.utils.SchemaMapper;

import java.util.Map;

public class DpValueValidator {
    public static boolean checkDataValid(String devId, Map<String, Object> dps) {
        // A device with no schema fails outright, even for an empty dps map.
        Map<String, SchemaBean> schemas = ModuleBusiness.INSTANCE.getSchema(devId);
        if (schemas == null) {
            return false;
        }
        for (Map.Entry<String, Object> objectEntry : dps.entrySet()) {
            Object value = objectEntry.getValue();
            SchemaBean schemaBean = schemas.get(objectEntry.getKey());
            // Ids absent from the schema are skipped rather than rejected, so a map holding only
            // unknown ids passes.
            if (schemaBean == null) {
                continue;
            }
            // One read-only data point anywhere in the map fails the whole map.
            if (TextUtils.equals(schemaBean.getMode(), ModeEnum.RO.getType())) {
                return false;
            }
            if (schemaBean.getType().equals(DataTypeEnum.OBJ.getType())) {
                String type = schemaBean.getSchemaType();
                if (TextUtils.equals(type, "bool")) {
                    if (!(value instanceof Boolean)) {
                        return false;
                    }
                } else if (TextUtils.equals(type, "enum")) {
                    String setValue = String.valueOf(value);
                    EnumSchemaBean enumSchemaBean = SchemaMapper.toEnumSchema(schemaBean.getProperty());
                    // Enum values are compared by their string form, so the Integer 1 matches a
                    // range entry "1".
                    if (enumSchemaBean == null || enumSchemaBean.getRange() == null || !enumSchemaBean.getRange().contains(setValue)) {
                        return false;
                    }

                } else if (TextUtils.equals(type, "string")) {
                    String string = String.valueOf(value);
                    StringSchemaBean stringSchemaBean = SchemaMapper.toStringSchema(schemaBean.getProperty());
                    // Length is counted in UTF-16 chars and must not exceed maxlen; a length equal
                    // to maxlen passes.
                    if (string.length() > stringSchemaBean.getMaxlen()) {
                        return false;
                    }
                } else if (TextUtils.equals(type, "value")) {
                    // The cast unboxes an Integer; a value of another boxed type throws
                    // ClassCastException instead of returning false.
                    int intValue = (int) value;
                    ValueSchemaBean valueSchemaBean = SchemaMapper.toValueSchema(schemaBean.getProperty());

                    // Both bounds are inclusive: with min 0 and max 100, both 0 and 100 pass but
                    // 101 fails.
                    if (intValue < valueSchemaBean.getMin() || intValue > valueSchemaBean.getMax()) {
                        return false;
                    }
                } else if (TextUtils.equals(type, "bitmap")) {
                    BitmapSchemaBean bitmapSchemaBean = SchemaMapper.toBitmapSchema(schemaBean.getProperty());
                    int intValue = (int) value;
                    // A bitmap with maxlen bits accepts 0 up to 2^maxlen - 1; for maxlen 3 that is
                    // 0 to 7.
                    if (intValue < 0 || intValue >= (1 << bitmapSchemaBean.getMaxlen())) {
                        return false;
                    }
                }
            } else if (schemaBean.getType().equals(DataTypeEnum.RAW.getType())) {
                // Raw values must be a hex string with an even number of characters, i.e. whole
                // bytes; "0A1" fails on length.
                if (!HexUtil.checkHexString(String.valueOf(value)) || String.valueOf(value).length() % 2 == 1) {
                    return false;
                }
            } else {
                // Any other type only needs a non-empty string form.
                String string = String.valueOf(value);
                if (TextUtils.isEmpty(string)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean checkValueValid(SchemaBean schemaBean, String dpId, Object value) {
        // A null schema, an empty id or a null value fails before any type check.
        if (schemaBean == null || TextUtils.isEmpty(dpId) || value == null) {
            return false;
        }
        // Here the rejected mode is WR, whereas checkDataValid rejects RO.
        if (TextUtils.equals(schemaBean.getMode(), ModeEnum.WR.getType())) {
            return false;
        }
        if (TextUtils.equals(schemaBean.getType(), DataTypeEnum.OBJ.getType())) {
            String type = schemaBean.getSchemaType();
            if (TextUtils.equals(type, "bool")) {
                if (!(value instanceof Boolean)) {
                    return false;
                }
            } else if (TextUtils.equals(type, "enum")) {
                String setValue = String.valueOf(value);
                EnumSchemaBean enumSchemaBean = SchemaMapper.toEnumSchema(schemaBean.getProperty());
                if (enumSchemaBean == null || enumSchemaBean.getRange() == null || !enumSchemaBean.getRange().contains(setValue)) {
                    return false;
                }

            } else if (TextUtils.equals(type, "string")) {
                String string = String.valueOf(value);
                StringSchemaBean stringSchemaBean = SchemaMapper.toStringSchema(schemaBean.getProperty());
                if (string.length() > stringSchemaBean.getMaxlen()) {
                    return false;
                }
            } else if (TextUtils.equals(type, "value")) {
                int intValue = (int) value;
                ValueSchemaBean valueSchemaBean = SchemaMapper.toValueSchema(schemaBean.getProperty());

                if (intValue < valueSchemaBean.getMin() || intValue > valueSchemaBean.getMax()) {
                    return false;
                }
            } else if (TextUtils.equals(type, "bitmap")) {
                BitmapSchemaBean bitmapSchemaBean = SchemaMapper.toBitmapSchema(schemaBean.getProperty());
                int intValue = (int) value;
                if (intValue < 0 || intValue >= (1 << bitmapSchemaBean.getMaxlen())) {
                    return false;
                }
            } else {
                // Unlike checkDataValid, an object schema type outside the five known ones fails
                // here.
                return false;
            }
        } else if (TextUtils.equals(DataTypeEnum.RAW.getType(), schemaBean.getType())) {
            if (!HexUtil.checkHexString(String.valueOf(value)) || String.valueOf(value).length() % 2 == 1) {
                return false;
            }
        } else {
            // Besides object and raw, only the file type is accepted, and it needs a non-empty
            // string form.
            if (TextUtils.equals(schemaBean.getType(), DataTypeEnum.FILE.getType())) {
                String string = String.valueOf(value);
                if (TextUtils.isEmpty(string)) {
                    return false;
                }

            } else {
                return false;
            }

        }
        return true;
    }
}
