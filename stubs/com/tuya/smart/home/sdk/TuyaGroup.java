// Stand-in for the home SDK (com.tuya.smart.home.sdk.TuyaGroup): one group of devices.
package com.tuya.smart.home.sdk;

import com.alibaba.fastjson.JSON;
import com.tuya.smart.cloud.Answer;
import com.tuya.smart.cloud.TuyaCloud;
import com.tuya.smart.sdk.api.IResultCallback;
import java.util.List;

public class TuyaGroup {

    private final TuyaCloud cloud = TuyaCloud.get();
    private final long groupId;

    public TuyaGroup(long groupId) {
        this.groupId = groupId;
    }

    public void updateDeviceList(List<String> devIds, IResultCallback callback) {
        Answer.with(() -> cloud.setGroupDevices(groupId, devIds), callback);
    }

    public void renameGroup(String name, IResultCallback callback) {
        Answer.with(() -> cloud.group(groupId).setName(name), callback);
    }

    public void dismissGroup(IResultCallback callback) {
        Answer.with(() -> cloud.dismissGroup(groupId), callback);
    }

    /** Sends the dps (a JSON object) to every device of the group. */
    public void publishDps(String dps, IResultCallback callback) {
        Answer.with(() -> {
            for (String devId : cloud.group(groupId).getDevIds()) {
                cloud.publishDps(devId, JSON.parseObject(dps));
            }
        }, callback);
    }
}
