/*
 * Builds mesh device log records and hands them to the EventPlugin for reporting, if one is
 * registered. Each public log method fills a MeshLogUploadDataBean with a type code (1 setup, 2
 * online, 3 offline, 4 delete, 5 sent dps, 6 received dps) and the device id. It then adds a
 * description or a dps map and calls upload, which wraps the record under a data key. The plugin
 * is given buildUploadData as a callback, which merges the rows it passes in into one record.
 */
package com.tuya.smart.common;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.tuya.sdk.blelib.utils.BluetoothUtils;
import com.tuya.smart.android.blemesh.bean.MeshLogUploadDataBean;
import com.tuya.smart.sdk.api.ITemporaryCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MeshLogReporter {

    /**
     * 发送事件
     *
     * @param eventId    事件id
     * @param publicMap  事件数据
     */
    public static void sendEvent(String eventId, Map<String, Object> publicMap) {
        // When no EventPlugin is registered, the event is dropped without any error.
        EventPlugin plugin = PluginManager.getPlugin(EventPlugin.class);//判断是否有该插件
        if (plugin != null) {
            plugin.sendEvent(eventId, publicMap);//调用事件插件上报事件
        }
    }

    /**
     * 记录mesh设备添加成功的日志
     *
     * @param devId  设备id
     */
    public static void logSetup(String devId) {
        MeshLogUploadDataBean bean = new MeshLogUploadDataBean();
        bean.setType(1);
        bean.setDevId(devId);
        upload(bean);
    }

    /**
     * 记录mesh设备删除的日志
     *
     * @param devId      设备id
     * @param isSuccess  删除是否成功
     * @param error      错误信息
     */
    public static void logDeleteResult(String devId, boolean isSuccess, String error) {
        MeshLogUploadDataBean bean = new MeshLogUploadDataBean();
        bean.setType(4);
        bean.setDevId(devId);
        // The description records only the outcome; the error text is appended only on failure, so
        // a null error reads as "null" in the message.
        if (isSuccess) {
            bean.setDes("delete success");
        } else {
            bean.setDes("delete failure,error:" + error);
        }
        upload(bean);
    }

    /**
     * 记录mesh设备在线状态的日志
     *
     * @param devId     设备id
     * @param isOnline  是否在线
     */
    public static void logOnlineState(String devId, boolean isOnline) {
        MeshLogUploadDataBean bean = new MeshLogUploadDataBean();
        // Only the offline record carries a description, which records whether Bluetooth was
        // enabled at logging time.
        if (isOnline) {
            bean.setType(2);
        } else {
            bean.setType(3);

            if (BluetoothUtils.isBluetoothEnabled()) {
                bean.setDes("bluetooth open");
            } else {
                bean.setDes("bluetooth close");
            }
        }
        bean.setDevId(devId);
        upload(bean);
    }

    /**
     * 记录发送/接收指令的日志
     *
     * @param devId   设备id
     * @param dps     数据点
     * @param isSend  是否是发送指令
     */
    public static void logDps(String devId, String dps, boolean isSend) {
        // Parsing into a LinkedHashMap keeps the dps keys in the order they appear in the JSON
        // string.
        LinkedHashMap<String, Object> map = JSONObject.parseObject(dps, new TypeReference<LinkedHashMap<String, Object>>() {
        });

        // A null or empty map produces no record, so a dps string such as "{}" uploads nothing.
        if (map != null && !map.isEmpty()) {
            MeshLogUploadDataBean bean = new MeshLogUploadDataBean();
            if (isSend) {
                bean.setType(5);
            } else {
                bean.setType(6);
            }
            bean.setDevId(devId);
            bean.setDps(map);

            upload(bean);
        }
    }

    /**
     * 上传数据
     *
     * @param bean  日志记录
     */
    private static void upload(MeshLogUploadDataBean bean) {
        // Each record is sent as a one-element list under "data". This is the same shape that
        // buildUploadData reads back from every row and then produces.
        List<MeshLogUploadDataBean> list = new ArrayList<>();
        list.add(bean);
        HashMap<String, Object> map = new HashMap<>();
        map.put("data", list);
        EventPlugin plugin = PluginManager.getPlugin(EventPlugin.class);

        if (plugin != null) {
            String eventId = "c0430632c2629824f8f6f5ed7db11287";
            // The same fixed string is passed as the event id and as the second argument. The
            // callback lets the plugin merge rows through buildUploadData.
            plugin.sendEvent(eventId, "c0430632c2629824f8f6f5ed7db11287", map, 10, new ITemporaryCallBack() {
                @Override
                public List<Map<String, Object>> onHandler(String eventId, String repeatKey, List<Map<String, Object>> rows) {
                    return buildUploadData(rows);
                }
            });
        }
    }

    /**
     * 构建上传数据
     *
     * @param rows    待合并的日志数据
     * @return 合并后的数据，没有记录时返回null
     */
    private static List<Map<String, Object>> buildUploadData(List<Map<String, Object>> rows) {
        List<MeshLogUploadDataBean> dataList = new ArrayList<>();
        // Example: rows holding data lists of sizes 1, 1 and 2 yield one map whose data list has 4
        // beans in row order. A row whose data value is not a list throws on the cast, is printed
        // and skipped.
        for (Map<String, Object> map : rows) {
            try {
                List<MeshLogUploadDataBean> data = (List<MeshLogUploadDataBean>) map.get("data");
                if (data != null) {
                    dataList.addAll(data);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // No rows, or rows without any data, give null rather than a map holding an empty list.
        if (!dataList.isEmpty()) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("data", dataList);
            List<Map<String, Object>> dataMapList = new ArrayList<>();
            dataMapList.add(map);
            return dataMapList;
        }
        return null;
    }
}
