/*
 * Singleton that brokers push notifications: it forwards device registration and push-status
 * requests to a request helper, and it relays beans arriving over MQTT to callbacks the app sets.
 * The constructor looks up the home device plugin and, when it is present, registers this object
 * for four bean types; onDestroy undoes that and clears the singleton. Each listener slot holds
 * one callback, so a later register call replaces the earlier one. setPushStatus and getPushStatus
 * key requests by the phone's device id, and both status setters refresh the cached marketing flag
 * after a successful update.
 */
package com.tuya.smart.common;

import android.text.TextUtils;

import com.tuya.smart.android.base.utils.PreferencesUtil;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.PhoneUtil;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.TuyaSmartNetWork;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.android.push.bean.PushAlarmBean;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.api.ITuyaGetBeanCallback;
import com.tuya.smart.sdk.api.ITuyaPush;
import com.tuya.smart.sdk.bean.push.MQCompensationBean;
import com.tuya.smart.sdk.bean.push.PushStatusBean;
import com.tuya.smart.sdk.bean.push.PushType;
import com.tuya.smart.sdk.bean.push.TuyaPushBean;

public class PushManager implements PushApi, ITuyaPush {

    private static final String TAG = PushManager.class.getSimpleName();

    /**
     * Type value sent to queryMarketingStatus; marketing status is queried with this number rather
     * than through a PushType.
     */
    private static final int MARKETING_TYPE_PUSH = 4;

    /**
     * Null when the plugin is unavailable; the constructor then registers no listeners and
     * onDestroy skips unregistering.
     */
    private HomeDeviceService mqttService;

    private PushRequestHelper pushHelper;

    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed manager.
     */
    private static volatile ITuyaPush instance;

    /**
     * Changing this key makes getMarketingStatusFromCache fall back to false until the next
     * successful marketing query.
     */
    private static final String MARKETING_STATUS_KEY = "key_markting_status";

    /**
     * These three slots are set by the register methods and read in onResult; while a slot is
     * null, beans of its type are dropped there.
     */
    private ITuyaGetBeanCallback<MQCompensationBean> mqCompensationCallback;

    private ITuyaGetBeanCallback<PushAlarmBean> pushAlarmCallback;

    private ITuyaDataCallback<TuyaPushBean> tuyaPushCallback;


    /**
     * Private, so instances come only from getInstance; each bean class is registered with this
     * object as listener, which routes those MQTT beans into onResult.
     */
    private PushManager() {
        mqttService = PluginManager.getPlugin(HomeDeviceService.class);
        pushHelper = new PushRequestHelper();
        if (mqttService != null) {
            L.d(TAG, "TuyaPush service");
            mqttService.getMqttService().registerDeviceMqttListener(PushCompensationBean.class, this);
            mqttService.getMqttService().registerDeviceMqttListener(MqttDeviceBean.class, this);
            mqttService.getMqttService().registerDeviceMqttListener(TuyaPushBean.class, this);
            mqttService.getMqttService().registerDeviceMqttListener(PushAlarmBean.class, this);
        }
    }

    @Override
    public void registerDevice(String alias, String provider, IResultCallback callback) {
        if (TextUtils.isEmpty(alias)) {
            callback.onError("PUSH_ID_ERROR", "push id is empty!");
        } else if (TextUtils.isEmpty(provider)) {
            callback.onError("PUSH_PROVIDER_ERROR", "push provider is empty!");
        } else if ("GCM".equals(provider.toUpperCase())) {
            callback.onError("PUSH_PROVIDER_ERROR", "gcm is deprecated!");
        } else {
            pushHelper.registerDevice(alias, provider, callback);
        }
    }

    public static ITuyaPush getInstance() {
        // The outer check skips locking once the instance exists; the inner check stops two
        // threads that both saw null from each building a manager.
        if (null == instance) {
            synchronized (PushManager.class) {
                if (null == instance) {
                    instance = new PushManager();
                }
            }
        }

        return instance;
    }

    /**
     * Unregisters the same four bean types the constructor registered, then clears the singleton.
     * The next getInstance builds a fresh manager, so listeners must be registered again.
     */
    @Override
    public void onDestroy() {
        pushHelper.onDestroy();
        if (mqttService != null) {
            L.d(TAG, "TuyaPush service");
            mqttService.getMqttService().unRegisterDeviceMqttListener(PushCompensationBean.class, this);
            mqttService.getMqttService().unRegisterDeviceMqttListener(MqttDeviceBean.class, this);
            mqttService.getMqttService().unRegisterDeviceMqttListener(TuyaPushBean.class, this);
            mqttService.getMqttService().unRegisterDeviceMqttListener(PushAlarmBean.class, this);
        }

        instance = null;
    }

    @Override
    public void registerMQPushListener(ITuyaGetBeanCallback<MQCompensationBean> callback) {
        this.mqCompensationCallback = callback;
    }

    @Override
    public void registerPushAlarmListener(ITuyaGetBeanCallback<PushAlarmBean> callback) {
        this.pushAlarmCallback = callback;
    }

    @Override
    public void registerTuyaPushListener(String topic, ITuyaDataCallback<TuyaPushBean> callback) {
        // The callback is stored before the plugin lookup, so it is kept even when the plugin is
        // missing or the subscription fails.
        this.tuyaPushCallback = callback;
        PushTopicService pushService = PluginManager.getPlugin(PushTopicService.class);

        if (pushService != null) {
            // The subscription outcome is only logged; the caller's callback is not told whether
            // the topic subscription succeeded.
            pushService.getTopicApi().subscribe(topic, new IResultCallback() {
                @Override
                public void onError(String code, String error) {
                    L.i(TAG, "registerTuyaPushListener code: " + code + " " + error);
                }

                @Override
                public void onSuccess() {
                    L.i(TAG, "registerTuyaPushListener success ");
                }
            });
        }
    }

    @Override
    public void setPushStatus(boolean status, final ITuyaDataCallback<Boolean> callback) {
        String uceId = PhoneUtil.getDeviceID(TuyaSmartNetWork.getAppContext());

        // The flag is sent as 1 for true and 0 for false. On success the caller's callback runs
        // first, then getMarketingStatus refreshes the cached marketing flag; on failure the cache
        // is left unchanged.
        pushHelper.updatePushStatus(uceId, status ? 1 : 0, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, Boolean aBoolean, String s) {
                // A null callback makes the call fire-and-forget; otherwise it gets the error code
                // and message from the response.
                if (callback != null)
                    callback.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, Boolean aBoolean, String s) {
                if (callback != null)
                    callback.onSuccess(aBoolean);
                // The preference is written inside getMarketingStatus before this callback runs.
                getMarketingStatus(new ITuyaDataCallback() {
                    @Override
                    public void onSuccess(Object o) {
                        handleMarketing((Boolean) o);
                    }

                    @Override
                    public void onError(String s, String s1) {

                    }

                    protected void handleMarketing(Boolean bizResult) {
                    }
                });
            }
        });
    }

    @Override
    public void getPushStatus(final ITuyaResultCallback<PushStatusBean> callback) {
        String uceId = PhoneUtil.getDeviceID(TuyaSmartNetWork.getAppContext());
        // The server's bean is passed through unchanged to a non-null callback.
        pushHelper.queryPushStatus(uceId, new Business.ResultListener<PushStatusBean>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, PushStatusBean pushStatusBean, String s) {
                if (callback != null)
                    callback.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, PushStatusBean pushStatusBean, String s) {
                if (callback != null) {
                    callback.onSuccess(pushStatusBean);
                }
            }
        });
    }

    @Override
    public void getPushStatusByType(PushType type, final ITuyaDataCallback<Boolean> callback) {
        // type is dereferenced for its value, so it must be non-null.
        pushHelper.queryPushStatusByType(type.getValue(), new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, Boolean aBoolean, String s) {
                if (callback != null)
                    callback.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, Boolean aBoolean, String s) {
                if (callback != null) {
                    callback.onSuccess(aBoolean);
                }
            }
        });
    }

    @Override
    public void setPushStatusByType(PushType type, boolean isOpen, final ITuyaDataCallback<Boolean> callback) {
        // The helper receives the negation of isOpen, so isOpen true is sent as false. After a
        // successful update the marketing cache is refreshed the same way as in setPushStatus.
        pushHelper.updatePushStatusByType(type.getValue(), !isOpen, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, Boolean aBoolean, String s) {
                if (callback != null)
                    callback.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, Boolean aBoolean, String s) {
                if (callback != null)
                    callback.onSuccess(aBoolean);
                getMarketingStatus(new ITuyaDataCallback() {
                    @Override
                    public void onSuccess(Object o) {
                        handleMarketing((Boolean) o);
                    }

                    @Override
                    public void onError(String s, String s1) {

                    }

                    protected void handleMarketing(Boolean bizResult) {
                    }
                });
            }
        });
    }

    @Override
    public boolean getMarketingStatusFromCache() {
        // Returns false when no marketing query has succeeded yet.
        return PreferencesUtil.getBoolean(MARKETING_STATUS_KEY, false);
    }

    @Override
    public void getMarketingStatus(ITuyaDataCallback<Boolean> callback) {
        // Queries type MARKETING_TYPE_PUSH (4). The outcome goes to the log, the preference cache,
        // which callers read through getMarketingStatusFromCache, and the callback.
        pushHelper.queryMarketingStatus(MARKETING_TYPE_PUSH, new Business.ResultListener<Boolean>() {

            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                L.i("TuyaPush", "getMarktingStatus failure: " + bizResponse.getErrorMsg());
                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                L.i("TuyaPush", "getMarktingStatus onSuccess: " + bizResult);
                // The cache holds the negation of the server value. For example, a server result
                // of true is stored as false. The callback gets the same value as the cache.
                PreferencesUtil.set(MARKETING_STATUS_KEY, !bizResult);
                if (callback != null) {
                    callback.onSuccess(!bizResult);
                }
            }
        });
    }

    @Override
    public void onResult(Object bean) {
        if (mqCompensationCallback != null && bean instanceof PushCompensationBean) {
            // The compensation bean is copied field by field, type, link and timestamp, into the
            // public bean type the listener expects.
            String type = ((PushCompensationBean) bean).getType();
            String link = ((PushCompensationBean) bean).getLink();
            long ts = ((PushCompensationBean) bean).getTimeStamp();
            MQCompensationBean mqBean = new MQCompensationBean(type, link, ts);
            mqCompensationCallback.onResult(mqBean);
        }

        if (pushAlarmCallback != null && bean instanceof PushAlarmBean) {
            pushAlarmCallback.onResult((PushAlarmBean) bean);
        }

        if (tuyaPushCallback != null && bean instanceof TuyaPushBean) {
            // This listener is a data callback, so beans are delivered through onSuccess rather
            // than onResult.
            tuyaPushCallback.onSuccess((TuyaPushBean) bean);
        }
    }
}
