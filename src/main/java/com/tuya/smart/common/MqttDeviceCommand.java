/*
 * Builds an MQTT publish message for a device command. The data is serialized to JSON, wrapped
 * into a PublishBean, encrypted with the local key and signed, and the bean's JSON bytes go to the
 * callback.
 */
package com.tuya.smart.common;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.tuya.sdk.mqttprotocol.bean.PublishBean;

public class MqttDeviceCommand extends BaseDeviceCommand {
    MqttDeviceCommand(CommandBuilder commandBuilder) {
        super(commandBuilder);
    }

    @Override
    public void publish(final ControlCallback controlCallback) {
        // WriteMapNullValue keeps map entries with null values in the JSON instead of dropping
        // them.
        PublishBean pbean = MqttMessageFactory.createPublishBean(deviceId, timestamp, action, msgType, JSONObject.toJSONString(data, new SerializerFeature[]{SerializerFeature.WriteMapNullValue}));
        PublishBean publishBean = MqttMessageFactory.encryptPublishBean(pbean, localKey);
        // The sign is computed over the encrypted bean, so encryption has to come first.
        publishBean.setSign(PublishSigner.sign(publishBean, localKey));
        // With a null callback the signed bean is built and then discarded.
        if (controlCallback != null) {
            controlCallback.onPublish(JSONObject.toJSONString(publishBean).getBytes());
        }
    }
}
