/*
 * Implements the feedback interface by forwarding each call unchanged to a FeedbackDelegate built
 * once per instance.
 */
package com.tuya.smart.common;

import com.tuya.smart.android.base.TuyaSmartSdk;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.api.ITuyaFeedbackMag;
import com.tuya.smart.sdk.bean.feedback.FeedbackMsgBean;

import java.util.List;

public class TuyaFeedbackManager implements ITuyaFeedbackMag {

    private FeedbackDelegate delegate;

    /**
     * The delegate gets the SDK application, null, and the given id and type.
     */
    public TuyaFeedbackManager(String hdId, int hdType) {
        delegate = new FeedbackDelegate(TuyaSmartSdk.getApplication(), null, hdId, hdType);
    }

    @Override
    public void addMsg(String msg, String contact, ITuyaDataCallback<FeedbackMsgBean> callback) {
        delegate.addMsg(msg, contact, callback);
    }

    @Override
    public void getMsgList(ITuyaDataCallback<List<FeedbackMsgBean>> callback) {
        delegate.getMsgList(callback);
    }

}
