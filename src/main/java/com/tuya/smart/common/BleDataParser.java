/*
 * Decodes a framed BLE payload into a DataParseBean. The frame is a header AA BB CC DD, a 4-byte
 * little-endian description length, a block of type-length-value description items, then
 * fixed-layout data records. parseDescribe and parseAll decode the description the same way.
 * parseDescribe accepts only a frame with no bytes after the description, while parseAll goes on
 * to cut the remainder into records using the data-point layout the description built. parseValues
 * runs the same record decoding over a bare byte array, with the layout and time data-point id
 * passed in, so the layout need not travel in the same frame. Each decoded record becomes a
 * BatchDps holding a JSON map of dpId to value and an epoch-seconds timestamp.
 */
package com.tuya.smart.common;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.tuya.sdk.ble.core.bean.DataParseBean;
import com.tuya.smart.android.common.utils.HexUtil;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every method is static and keeps no state between calls; diagnostics go to the channel log for
 * the given address.
 */
public class BleDataParser {

    /**
     * Returns a bean filled from the description block, or null when the frame is 8 bytes or
     * shorter, lacks the header, has a non-positive or short length, or carries any bytes after
     * the description. A malformed item inside the block does not return null: the underflow is
     * logged and the fields read so far are kept.
     */
    public static DataParseBean parseDescribe(String address, byte[] data) {
        DataParseBean dataParseBean = null;
        // At least 9 bytes are needed so the 4 header bytes and 4 length bytes can be read and at
        // least one description byte follows.
        if (data.length > 8) {
            dataParseBean = new DataParseBean();

            boolean isHeader = toUnsigned(data[0]) == 0xAA && toUnsigned(data[1]) == 0xBB
                    && toUnsigned(data[2]) == 0xCC && toUnsigned(data[3]) == 0xDD;

            if (!isHeader) return null;

            // Bytes 4 to 7 form a little-endian length, so 0x10 0x00 0x00 0x00 gives 16. A top
            // byte of 0x80 or more makes the int negative, which the next check rejects.
            int desLength = toUnsigned(data[4]) | (toUnsigned(data[5]) << 8) | (toUnsigned(data[6]) << 16) | (toUnsigned(data[7]) << 24);
            if (desLength <= 0) return null;

            byte[] value = ByteArrayCrcUtil.copyOfLength(data, 8, desLength);
            // Rejects the frame unless exactly desLength description bytes were obtained from
            // offset 8.
            if (value.length != desLength) return null;
            ByteBuffer byteBuffer = ByteBuffer.wrap(value);
            try {
                // Each item is a type byte, a length byte (0 to 255), then that many value bytes.
                // The value is consumed before the type is examined, so an unrecognised type is
                // skipped and the loop stays aligned. An item longer than the bytes left throws
                // BufferUnderflowException, caught below.
                while (byteBuffer.remaining() > 0) {
                    int typeFlag = byteBuffer.get() & 0xFF;
                    int itemLength = byteBuffer.get() & 0xFF;
                    byte[] itemValue = new byte[itemLength];
                    byteBuffer.get(itemValue);
                    if (typeFlag == 0) {
                        dataParseBean.pid = ByteStringUtil.toUtf8String(itemValue);
                    } else if (typeFlag == 1) {
                        // Type 1 packs one layout entry per 3 bytes: dpId, value type, value
                        // length. The loop stops when fewer than 3 bytes remain, so a 7-byte item
                        // yields two entries and drops the last byte.
                        List<DataParseBean.DpDesBean> list = new ArrayList<>(itemValue.length / 3);
                        int i = 0;
                        while (i + 2 < itemValue.length) {
                            DataParseBean.DpDesBean dpDesBean = new DataParseBean.DpDesBean();
                            dpDesBean.dpId = itemValue[i] & 0xFF;
                            dpDesBean.type = itemValue[i + 1] & 0xFF;
                            dpDesBean.length = itemValue[i + 2] & 0xFF;
                            list.add(dpDesBean);
                            i = i + 3;
                        }
                        dataParseBean.updateDpDesBean(list);
                    } else if (typeFlag == 2) {
                        // Type 2 names the data point that carries the record timestamp; only the
                        // first value byte is used.
                        dataParseBean.timeDpId = itemValue[0] & 0xFF;
                    } else if (typeFlag == 3) {
                        dataParseBean.uuid = ByteStringUtil.toUtf8String(itemValue);
                    } else if (typeFlag == 4) {
                        dataParseBean.otaDes = ByteStringUtil.toUtf8String(itemValue);
                    } else if (typeFlag == 5) {
                        // Type 5 holds filter entries of dpId, length, then that many bytes, each
                        // entry sized by its own length byte. Record decoding later skips any
                        // field whose bytes equal the filterValue on its layout entry.
                        List<DataParseBean.DpDesBean> list = new ArrayList<>();
                        ByteBuffer descBuffer = ByteBuffer.wrap(itemValue);
                        while (descBuffer.remaining() > 0) {
                            DataParseBean.DpDesBean dpDesBean = new DataParseBean.DpDesBean();
                            dpDesBean.dpId = descBuffer.get() & 0xFF;
                            dpDesBean.length = descBuffer.get() & 0xFF;
                            byte[] filterValue = new byte[dpDesBean.length];
                            descBuffer.get(filterValue);
                            dpDesBean.filterValue = filterValue;
                            list.add(dpDesBean);
                        }
                        dataParseBean.updateDpDesBeanFilter(list);
                    }
                }
            } catch (BufferUnderflowException e) {
                e.printStackTrace();
                logParse(address, "[parse1][ERROR] parse describe exception " + e.getMessage());
            }

            logParse(address, "[parse1][des] pid = " + dataParseBean.pid);
            logParse(address, "[parse1][des] timeDpId = " + dataParseBean.timeDpId);
            logParse(address, "[parse1][des] uuid = " + dataParseBean.uuid);
            logParse(address, "[parse1][des] otaDes = " + dataParseBean.otaDes);
            logParse(address, "[parse1][des] dpDesList \n" + dataParseBean.dpDesList);

            // Everything past the 8-byte prefix and the description counts as record data.
            byte[] dataBytes = ByteArrayCrcUtil.copySubrange(data, 8 + desLength, data.length);
            logParse(address, "[parse1][data] data.length  " + dataBytes.length);

            // A frame that also carries records yields null here.
            if (dataBytes.length > 0) {
                dataParseBean = null;
            }
        }
        return dataParseBean;
    }

    /**
     * Decodes the description exactly as parseDescribe does, then splits the remaining bytes into
     * records. Null comes back for the same framing failures and for any zero-length layout entry.
     * Otherwise the bean is returned, with batchDps set only when record decoding ended without
     * underflow.
     */
    public static DataParseBean parseAll(String address, byte[] data) {
        DataParseBean dataParseBean = null;
        if (data.length > 8) {
            dataParseBean = new DataParseBean();

            boolean isHeader = toUnsigned(data[0]) == 0xAA && toUnsigned(data[1]) == 0xBB
                    && toUnsigned(data[2]) == 0xCC && toUnsigned(data[3]) == 0xDD;

            if (!isHeader) return dataParseBean = null;

            int desLength = toUnsigned(data[4]) | (toUnsigned(data[5]) << 8) | (toUnsigned(data[6]) << 16) | (toUnsigned(data[7]) << 24);
            if (desLength <= 0) return dataParseBean = null;

            byte[] value = ByteArrayCrcUtil.copyOfLength(data, 8, desLength);
            if (value.length != desLength) return dataParseBean = null;

            ByteBuffer byteBuffer = ByteBuffer.wrap(value);
            try {
                while (byteBuffer.remaining() > 0) {
                    int typeFlag = byteBuffer.get() & 0xFF;
                    int itemLength = byteBuffer.get() & 0xFF;
                    byte[] itemValue = new byte[itemLength];
                    byteBuffer.get(itemValue);
                    if (typeFlag == 0) {
                        dataParseBean.pid = ByteStringUtil.toUtf8String(itemValue);
                    } else if (typeFlag == 1) {
                        List<DataParseBean.DpDesBean> list = new ArrayList<>(itemValue.length / 3);
                        int i = 0;
                        while (i + 2 < itemValue.length) {
                            DataParseBean.DpDesBean dpDesBean = new DataParseBean.DpDesBean();
                            dpDesBean.dpId = itemValue[i] & 0xFF;
                            dpDesBean.type = itemValue[i + 1] & 0xFF;
                            dpDesBean.length = itemValue[i + 2] & 0xFF;
                            list.add(dpDesBean);
                            i = i + 3;
                        }
                        dataParseBean.updateDpDesBean(list);
                    } else if (typeFlag == 2) {
                        dataParseBean.timeDpId = itemValue[0] & 0xFF;
                    } else if (typeFlag == 3) {
                        dataParseBean.uuid = ByteStringUtil.toUtf8String(itemValue);
                    } else if (typeFlag == 4) {
                        dataParseBean.otaDes = ByteStringUtil.toUtf8String(itemValue);
                    } else if (typeFlag == 5) {
                        List<DataParseBean.DpDesBean> list = new ArrayList<>();
                        ByteBuffer descBuffer = ByteBuffer.wrap(itemValue);
                        while (descBuffer.remaining() > 0) {
                            DataParseBean.DpDesBean dpDesBean = new DataParseBean.DpDesBean();
                            dpDesBean.dpId = descBuffer.get() & 0xFF;
                            dpDesBean.length = descBuffer.get() & 0xFF;
                            byte[] filterValue = new byte[dpDesBean.length];
                            descBuffer.get(filterValue);
                            dpDesBean.filterValue = filterValue;
                            list.add(dpDesBean);
                        }
                        dataParseBean.updateDpDesBeanFilter(list);
                    }
                }
            } catch (BufferUnderflowException e) {
                e.printStackTrace();
                logParse(address, "[parse][ERROR] parse describe exception " + e.getMessage());
            }

            logParse(address, "[parse][des] pid = " + dataParseBean.pid);
            logParse(address, "[parse][des] timeDpId = " + dataParseBean.timeDpId);
            logParse(address, "[parse][des] uuid = " + dataParseBean.uuid);
            logParse(address, "[parse][des] otaDes = " + dataParseBean.otaDes);
            logParse(address, "[parse][des] dpDesList \n" + dataParseBean.dpDesList);

            byte[] dataOnly = ByteArrayCrcUtil.copySubrange(data, 8 + desLength, data.length);
            logParse(address, "[parse][data] data.length  " + dataOnly.length);
            try {
                ByteBuffer dataBuffer = ByteBuffer.wrap(dataOnly);

                List<DataParseBean.DpDesBean> desBeans = dataParseBean.dpDesList;
                // Without a layout the record bytes cannot be split, so the bean is returned with
                // its description only.
                if (desBeans == null || desBeans.size() == 0) return dataParseBean;
                int size = desBeans.size();
                List<DataParseBean.BatchDps> batchDpsList = new ArrayList<>();
                StringBuilder sb = new StringBuilder();
                // Each pass decodes one record, with every layout entry consuming its length in
                // list order. With entries of lengths 1, 4 and 4 a record is 9 bytes, so 27 bytes
                // give three records, while 30 bytes give three and then underflow on the fourth.
                while (dataBuffer.remaining() > 0) {
                    DataParseBean.BatchDps batchDps = new DataParseBean.BatchDps();
                    Map<String, Object> map = new HashMap<>();
                    for (int i = 0; i < size; i ++) {
                        // A zero-length entry consumes nothing, so a layout made only of such
                        // entries would never drain the buffer; the whole parse is abandoned
                        // instead.
                        if (desBeans.get(i).length == 0) return dataParseBean = null;
                        byte[] itemBytes = new byte[desBeans.get(i).length];
                        dataBuffer.get(itemBytes);
                        int dpId = desBeans.get(i).dpId;
                        int type = desBeans.get(i).type;

                        // The bytes are already consumed, so skipping here keeps later fields
                        // aligned while leaving the filtered field out of the record.
                        if (desBeans.get(i).filterValue != null && Arrays.equals(itemBytes, desBeans.get(i).filterValue)) continue;

                        // The timestamp field is checked before the type, so it never lands in the
                        // map, whatever type it declares.
                        if (dataParseBean.timeDpId == dpId) {
                            batchDps.setDpsTime(decodeTime(itemBytes));
                        } else if (type == 0) {
                            map.put(String.valueOf(dpId), HexUtil.bytesToHexString(itemBytes));
                        } else if (type == 1) {
                            map.put(String.valueOf(dpId), itemBytes[0] == 0 ? false : true);
                        } else if (type == 2) {
                            map.put(String.valueOf(dpId), ByteValueDecoder.decodeValue(itemBytes));
                        } else if (type == 3) {
                            map.put(String.valueOf(dpId), ByteStringUtil.toUtf8String(itemBytes));
                        } else if (type == 4) {
                            map.put(String.valueOf(dpId), HexUtil.bytesToHexString(itemBytes));
                        } else if (type == 7) {
                            // getChar reads two bytes as an unsigned 16-bit value, so 0x01 0x2C
                            // gives the char with code 300.
                            map.put(String.valueOf(dpId), ByteBuffer.wrap(itemBytes).getChar());
                        } else if (type == 8) {
                            map.put(String.valueOf(dpId), ByteArrayCrcUtil.byteToUnsignedInt(itemBytes[0]));
                        } else if (type == 9) {
                            // Type 9 is signed, so 0xFF 0xFE gives -2; type 10 passes the same
                            // short through shortToUnsignedInt instead.
                            map.put(String.valueOf(dpId), ByteBuffer.wrap(itemBytes).getShort());
                        } else if (type == 10) {
                            map.put(String.valueOf(dpId), ByteArrayCrcUtil.shortToUnsignedInt(ByteBuffer.wrap(itemBytes).getShort()));
                        }
                    }
                    // A record with no mapped fields serialises as {} and is dropped even when it
                    // carried a timestamp, so an all-filtered record produces no BatchDps.
                    String dps = JSON.toJSONString(map);
                    if (!TextUtils.equals(dps, "{}")) {
                        // A record without a decoded timestamp is stamped with the current epoch
                        // seconds.
                        if (TextUtils.isEmpty(batchDps.getDpsTime())) {
                            batchDps.setDpsTime(String.valueOf(System.currentTimeMillis() / 1000));
                            logParse(address, "[parse][data] fill time= " + String.valueOf(System.currentTimeMillis() / 1000));
                        }
                        batchDps.setDps(dps);
                        batchDpsList.add(batchDps);
                    }
                    // Dropped {} records are still logged, so the log shows every record read.
                    sb.append("[parse][data] dps = " + dps + "\n");
                }
                // Reached only after every record decoded. An underflow in the loop jumps past
                // this line, so no partial record list is kept on the bean.
                dataParseBean.batchDps = batchDpsList;
                logParse(address, sb.toString());
            } catch (BufferUnderflowException e) {
                e.printStackTrace();
                logParse(address, "[parse][ERROR] parse data exception " + e.getMessage());
            }
        }
        return dataParseBean;
    }

    /**
     * Runs parseAll's record decoding over data that holds records only, using the caller's layout
     * and timestamp dpId. Returns the record list, which is empty if every record mapped to {}.
     * Returns null when data is 8 bytes or shorter, desBeans is null or empty, any entry has
     * length 0, or the bytes end partway through a record.
     */
    public static List<DataParseBean.BatchDps> parseValues(String address, byte[] data, int timeDpId, List<DataParseBean.DpDesBean> desBeans) {
        // The 8-byte minimum applies here too although there is no header, so data of 8 bytes or
        // fewer is never decoded.
        if (data.length > 8) {

            logParse(address, "[parse1][data] data.length  " + data.length);
            try {
                ByteBuffer dataBuffer = ByteBuffer.wrap(data);
                if (desBeans == null || desBeans.size() == 0) return null;
                int size = desBeans.size();
                List<DataParseBean.BatchDps> batchDpsList = new ArrayList<>();
                StringBuilder sb = new StringBuilder();
                while (dataBuffer.remaining() > 0) {
                    DataParseBean.BatchDps batchDps = new DataParseBean.BatchDps();
                    Map<String, Object> map = new HashMap<>();
                    for (int i = 0; i < size; i ++) {
                        if (desBeans.get(i).length == 0) return null;
                        byte[] itemBytes = new byte[desBeans.get(i).length];
                        dataBuffer.get(itemBytes);
                        int dpId = desBeans.get(i).dpId;
                        int type = desBeans.get(i).type;

                        if (desBeans.get(i).filterValue != null && Arrays.equals(itemBytes, desBeans.get(i).filterValue)) continue;
                        if (timeDpId == dpId) {
                            batchDps.setDpsTime(decodeTime(itemBytes));
                        } else if (type == 0) {
                            map.put(String.valueOf(dpId), HexUtil.bytesToHexString(itemBytes));
                        } else if (type == 1) {
                            map.put(String.valueOf(dpId), itemBytes[0] == 0 ? false : true);
                        } else if (type == 2) {
                            map.put(String.valueOf(dpId), ByteValueDecoder.decodeValue(itemBytes));
                        } else if (type == 3) {
                            map.put(String.valueOf(dpId), ByteStringUtil.toUtf8String(itemBytes));
                        } else if (type == 4) {
                            map.put(String.valueOf(dpId), HexUtil.bytesToHexString(itemBytes));
                        } else if (type == 7) {
                            map.put(String.valueOf(dpId), ByteBuffer.wrap(itemBytes).getChar());
                        } else if (type == 8) {
                            map.put(String.valueOf(dpId), ByteArrayCrcUtil.byteToUnsignedInt(itemBytes[0]));
                        } else if (type == 9) {
                            map.put(String.valueOf(dpId), ByteBuffer.wrap(itemBytes).getShort());
                        } else if (type == 10) {
                            map.put(String.valueOf(dpId), ByteArrayCrcUtil.shortToUnsignedInt(ByteBuffer.wrap(itemBytes).getShort()));
                        }
                    }
                    String dps = JSON.toJSONString(map);
                    if (!TextUtils.equals(dps, "{}")) {
                        if (TextUtils.isEmpty(batchDps.getDpsTime())) {
                            batchDps.setDpsTime(String.valueOf(System.currentTimeMillis() / 1000));
                            logParse(address, "[parse1][data] fill time= " + String.valueOf(System.currentTimeMillis() / 1000));
                        }
                        batchDps.setDps(dps);
                        batchDpsList.add(batchDps);
                    }
                    sb.append("[parse1][data] dps = " + dps + "\n");
                }
                logParse(address, sb.toString());
                return batchDpsList;
            } catch (BufferUnderflowException e) {
                e.printStackTrace();
                logParse(address, "[parse1][ERROR] parse data exception " + e.getMessage());
            }
        }
        return null;
    }

    // 字节n 转无符号 int
    private static int toUnsigned(byte n) {
        return n & 0xFF;
    }

    /**
     * Unpacks a 4-byte little-endian packed local time. Read as one 32-bit word, bits 31-26 hold
     * years since 2018, 25-22 the month, 21-17 the day, 16-12 the hour, 11-6 the minute and 5-0
     * the second. Bytes 45 A3 DE 08 form 0x08DEA345, which decodes to 2020-03-15 10:13:05. Any
     * other length returns the current epoch seconds.
     */
    private static String decodeTime(byte[] values) {
        String timeString = String.valueOf(System.currentTimeMillis() / 1000);
        int year, month, day, hour, minute, second;
        if (values.length == 4) {
            year = ((values[3] >> 2) & 0x3F) + 2018;
            // Every shift is masked, so the sign extension of negative Java bytes is cut back to
            // the intended bits: 0xDE shifted right by 6 is -1, and masking with 0x03 leaves the
            // month's low bits as 3.
            month = ((values[3] & 0x03) << 2) | ((values[2] >> 6) & 0x03);
            day = (values[2] >> 1) & 0x1F;
            hour = ((values[2] & 0x01) << 4) | ((values[1] >> 4) & 0x0F);
            minute = ((values[1] & 0x0F) << 2) | ((values[0] >> 6) & 0x03);
            second = values[0] & 0x3F;
            // Calendar.getInstance() uses the default time zone, so the fields are read as local
            // time. Calendar is lenient by default, so a month or day of 0 rolls back into the
            // previous period instead of throwing.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, year);
            // Calendar months are zero-based, hence month - 1.
            calendar.set(Calendar.MONTH, month - 1);
            calendar.set(Calendar.DATE, day);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, second);
            // Zeroing milliseconds keeps the result on whole seconds.
            calendar.set(Calendar.MILLISECOND, 0);
            timeString = String.valueOf(calendar.getTimeInMillis() / 1000);
        }
        return timeString;
    }

    private static void logParse(String address, String log) {
        BleLogger.INSTANCE.logChannel(address, log);
    }

}
