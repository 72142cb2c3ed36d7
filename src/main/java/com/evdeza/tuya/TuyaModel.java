/*
 * Exposes Tuya home SDK features to JavaScript: jsmethod_ methods read parameters from their
 * UZModuleContext, call the SDK and answer through resultSuccess or resultError as a JsonResult.
 * Most calls first pass checkLogin, which needs the static isInit and isLogin flags set by
 * jsmethod_init and a successful uid login. Scenes are built in two steps: the create* methods
 * cache SDK conditions and tasks in cacheMap under the ids of the models they return, and newScene
 * or updateScene resolve those ids. Pairing keeps the running activator and the waiting context in
 * static fields for the stop helpers. SDK listener events are forwarded to stored listener
 * contexts.
 */
package com.evdeza.tuya;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evdeza.utils.AESUtil;
import com.facebook.soloader.SoLoader;
import com.tuya.sdk.blelib.utils.StringUtils;
import com.tuya.smart.android.ble.ITuyaBleOperator;
import com.tuya.smart.android.ble.api.ITuyaBleConfigListener;
import com.tuya.smart.android.ble.api.ScanDeviceBean;
import com.tuya.smart.android.ble.api.ScanType;
import com.tuya.smart.android.ble.api.TyBleScanResponse;
import com.tuya.smart.android.hardware.bean.HgwBean;
import com.tuya.smart.android.user.api.ILogoutCallback;
import com.tuya.smart.android.user.api.IReNickNameCallback;
import com.tuya.smart.android.user.api.IUidLoginCallback;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.api.IGwSearchListener;
import com.tuya.smart.home.sdk.api.ITuyaHome;
import com.tuya.smart.home.sdk.api.ITuyaHomeChangeListener;
import com.tuya.smart.home.sdk.bean.DashBoardBean;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.bean.MemberBean;
import com.tuya.smart.home.sdk.bean.MemberWrapperBean;
import com.tuya.smart.home.sdk.bean.RoomBean;
import com.tuya.smart.home.sdk.bean.WeatherBean;
import com.tuya.smart.home.sdk.bean.scene.PlaceFacadeBean;
import com.tuya.smart.home.sdk.bean.scene.PreCondition;
import com.tuya.smart.home.sdk.bean.scene.PreConditionExpr;
import com.tuya.smart.home.sdk.bean.scene.SceneBean;
import com.tuya.smart.home.sdk.bean.scene.SceneCondition;
import com.tuya.smart.home.sdk.bean.scene.SceneTask;
import com.tuya.smart.home.sdk.bean.scene.condition.rule.BoolRule;
import com.tuya.smart.home.sdk.bean.scene.condition.rule.EnumRule;
import com.tuya.smart.home.sdk.bean.scene.condition.rule.Rule;
import com.tuya.smart.home.sdk.bean.scene.condition.rule.TimerRule;
import com.tuya.smart.home.sdk.bean.scene.condition.rule.ValueRule;
import com.tuya.smart.home.sdk.bean.scene.dev.TaskListBean;
import com.tuya.smart.home.sdk.builder.ActivatorBuilder;
import com.tuya.smart.home.sdk.builder.TuyaGwActivatorBuilder;
import com.tuya.smart.home.sdk.builder.TuyaGwSubDevActivatorBuilder;
import com.tuya.smart.home.sdk.callback.IGetHomeWetherCallBack;
import com.tuya.smart.home.sdk.callback.IIGetHomeWetherSketchCallBack;
import com.tuya.smart.home.sdk.callback.ITuyaGetHomeListCallback;
import com.tuya.smart.home.sdk.callback.ITuyaGetMemberListCallback;
import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.home.sdk.callback.ITuyaRoomResultCallback;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.api.IDeviceListener;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ISmartUpdateListener;
import com.tuya.smart.sdk.api.ITuyaActivator;
import com.tuya.smart.sdk.api.ITuyaActivatorGetToken;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.api.ITuyaDevice;
import com.tuya.smart.sdk.api.ITuyaSmartActivatorListener;
import com.tuya.smart.sdk.bean.CloudZigbeeGroupCreateBean;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.GroupBean;
import com.tuya.smart.sdk.bean.GroupDeviceBean;
import com.tuya.smart.sdk.enums.ActivatorModelEnum;
import com.tuya.smart.sdk.enums.TempUnitEnum;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Implements the SDK's home-change, device and smart-update listener interfaces so the module
 * itself can be registered in jsmethod_getHomeDetail, jsmethod_sendDeviceCommand and
 * jsmethod_deviceRemove. The callbacks at the end of the class turn those events into replies on
 * homeContext or sceneContext.
 */
public class TuyaModel extends UZModule implements ITuyaHomeChangeListener ,
        IDeviceListener , ISmartUpdateListener {




    /**
     * The web view goes straight to UZModule. Every field the class declares is static, so login
     * state, the scene cache, listener contexts and activators are shared by all instances of the
     * module.
     */
    public TuyaModel(UZWebView webView) {
        super(webView);
    }


    /**
     * Answers success with an empty payload without touching the SDK or the session flags, so it
     * works before jsmethod_init and before login.
     */
    public void jsmethod_testSdk(final UZModuleContext context){
        try {
            resultSuccess(context , "");
        }catch (Exception ex){
            resultError(context , ex);
        }

    }

    /**
     * 初始化
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_init(final UZModuleContext context){
        // appkey and appSecret fall back to fixed default strings when absent. The application
        // context is fetched because every initialiser called by initAll takes an Application.
        try {
            String key = context.optString("appkey" , "YOUR_APP_KEY");
            String secret = context.optString("appSecret" , "YOUR_APP_SECRET");

            Application application = (Application)context().getApplicationContext();
            // A null application context fails with code 1 and skips initAll, so isInit stays
            // false and later checkLogin calls keep refusing with the init message.
            if(application == null){
                context.success(JsonResult.fail(1 , "无效Application").toString(), true, true);
            }else{
                initAll(application , key , secret);
                resultSuccess(context , "key:" + key + ", secret:" + secret);
            }

        }catch (Exception ex){
            resultError(context , ex);
        }
    }

    /**
     * 初始化涂鸦SDK
     * @param application
     * @param key
     * @param secret
     */
    private void initAll(Application application , String key , String secret){
        // Initialises the core SDK, the home SDK and the native library loader with the same
        // application and credentials, then turns SDK debug output on. isInit is set last, so if
        // any step throws, the flag stays false and jsmethod_init reports the exception through
        // resultError with code 99999.
        TuyaSdk.init(application, key, secret);
        TuyaHomeSdk.init(application , key , secret);
        SoLoader.init(application , false);
        TuyaHomeSdk.setDebugMode(true);
        isInit = true;
    }

    /**
     * 动态设置是否打开调试模式
     */
    public void jsmethod_setDebugMode(final UZModuleContext context){
        try {
            // debugMode defaults to false, so calling this without the parameter switches the
            // debug output that initAll turned on back off.
            boolean isDebug = context.optBoolean("debugMode" , false);
            TuyaHomeSdk.setDebugMode(isDebug);
        }catch (Exception e){
            resultError(context , e);
        }
    }

    //region 用户类

    public static boolean isLogin = false;
    /**
     * isInit is written only by initAll and, like isLogin on the line above, is static and shared.
     * checkLogin tests isInit first and isLogin second. isLogin becomes true on a successful uid
     * login and false on a failed login or a successful logout.
     */
    public static boolean isInit = false;
    /**
     * The user from the last successful login. jsmethod_reRickName reloads it from the SDK and
     * logout sets it to null. jsmethod_getUser answers from this field without contacting the SDK.
     */
    public static User me = null;

    /**
     * Maps the id of a TuyaCacheDateModel sent to JavaScript to the SceneCondition or SceneTask it
     * stands for. The create*Condition and create*Task methods add entries, newScene and
     * updateScene read them, and the map is cleared after newScene succeeds and when cacheScene
     * finds its scene. Because it is a plain HashMap, a second put under the same id replaces the
     * first entry.
     */
    public static Map<String , Object> cacheMap = new HashMap<>();

    /**
     * uid登录
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_loginOrRegisterWithUid(final UZModuleContext context){
        // countryCode, uid and passwd are all required. The first empty one is reported by name
        // through emptyError, and the call ends before the SDK is reached.
        String countryCode = context.optString("countryCode" , "");
        if(countryCode.isEmpty()){
            emptyError(context , "countryCode");
            return;
        }

        String uid = context.optString("uid" , "");
        if(uid.isEmpty()){
            emptyError(context , "uid");
            return;
        }

        String passwd = context.optString("passwd" , "");
        if(passwd.isEmpty()){
            emptyError(context , "passwd");
            return;
        }

        try{
            // The static session state is set before the reply goes out, so the JavaScript success
            // handler can call checkLogin-guarded methods at once.
            TuyaHomeSdk.getUserInstance().loginOrRegisterWithUid(countryCode, uid, passwd, false, new IUidLoginCallback() {
                @Override
                public void onSuccess(User user, long homeId) {
                    isLogin = true;
                    me = user;
                    resultSuccess(context , user);
                }

                @Override
                public void onError(String code, String error) {
                    // A failed attempt clears isLogin even if an earlier login had succeeded.
                    // Every checkLogin-guarded call is then refused until a login succeeds again.
                    // me keeps its previous value.
                    isLogin = false;
                    resultError(context, error);
                }
            });
        }catch (Exception e){
            resultError(context , e);
        }

    }

    /**
     * 获取用户信息
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_getUser(final UZModuleContext context){
        // Answers from the cached me field instead of querying the SDK. A null me is reported as
        // an error with code 1.
        if(!checkLogin(context))return;
        if(me == null){
            resultError(context , "无效用户资料");
        }else{
            resultSuccess(context , me);
        }
    }

    /**
     * 设置单位(摄氏度或者华氏度)
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_setTempUnit(final UZModuleContext context){
        if(!checkLogin(context)) return;

        // unit 1, which is also the default, selects Celsius. Any other number, for example 2,
        // selects Fahrenheit.
        Integer unit = context.optInt("unit" , 1);

        try{
            TuyaHomeSdk.getUserInstance().setTempUnit(unit==1 ?  TempUnitEnum.Celsius : TempUnitEnum.Fahrenheit, new IResultCallback() {
                @Override
                public void onError(String code, String error) {
                    resultError(context , error);
                }

                @Override
                public void onSuccess() {
                    resultSuccess(context  , "");
                }
            });
        }catch (Exception e){
            resultError(context , e);
        }
    }

    /**
     * 修改用户昵称
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_reRickName(final UZModuleContext context){
        if(!checkLogin(context)) return;
        String name = context.optString("name" , "");
        if(name.isEmpty()){
            resultError(context , "name不能为空");
        }else{
            try{
                // me is reloaded from the SDK's current user before the rename request is sent,
                // not in the success callback. The success reply carries an empty payload.
                me = TuyaHomeSdk.getUserInstance().getUser();
                TuyaHomeSdk.getUserInstance().updateNickName(name, new IReNickNameCallback() {
                    @Override
                    public void onSuccess() {
                        resultSuccess(context , "");
                    }

                    @Override
                    public void onError(String code, String error) {
                        resultError(context , error);
                    }
                });
            }catch (Exception e){
                resultError(context ,e);
            }
        }
    }

    /**
     * 修改用户所在时区
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_updateTimeZone(final UZModuleContext context){
        if(!checkLogin(context)) return;
        // An empty timezoneId is refused with its own message instead of emptyError. Both use code
        // 1.
        String timezoneId = context.optString("timezoneId" , "");
        if(timezoneId.isEmpty()){
            resultError(context , "timezoneId不能为空");
        }else{
            try {
                TuyaHomeSdk.getUserInstance().updateTimeZone(timezoneId, new IResultCallback() {
                    @Override
                    public void onError(String code, String error) {
                        resultError(context , error);
                    }

                    @Override
                    public void onSuccess() {
                        resultSuccess(context , "");
                    }
                });
            }catch (Exception e){
                resultError(context , e);
            }
        }
    }

    /**
     * 设置经纬度
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_setLatAndLong(final UZModuleContext context){
        if(!checkLogin(context)) return;

        // lat and lng are passed to the SDK as strings and default to "0". setLatAndLong takes no
        // callback, so success is answered as soon as it returns.
        String lat = context.optString("lat" , "0");
        String lng = context.optString("lng" , "0");
        try{
            TuyaSdk.setLatAndLong(lat,lng);
            resultSuccess(context , "");
        }catch (Exception ex){
            resultError(context , ex);
        }
    }

    /**
     * 登出
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_logout(final UZModuleContext context){
        if(!checkLogin(context)) return;

        try {
            // On success isLogin and me are cleared, so checkLogin refuses further calls until the
            // next login. isInit stays true, so jsmethod_init need not run again.
            TuyaHomeSdk.getUserInstance().logout(new ILogoutCallback() {
                @Override
                public void onSuccess() {
                    isLogin = false;
                    me = null;
                    resultSuccess(context , "");
                }

                @Override
                public void onError(String code, String error) {
                    resultError(context , error);
                }
            });
        }catch (Exception e){
            resultError(context, e);
        }
    }

    /**
     * 注销账号
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_cancelAccount(final UZModuleContext context){
        if(!checkLogin(context)) return;
        try{
            TuyaHomeSdk.getUserInstance().cancelAccount(new IResultCallback() {
                @Override
                public void onSuccess() {
                    resultSuccess(context , "");
                }

                @Override
                public void onError(String code, String error) {
                    resultError(context , error);
                }
            });
        }catch (Exception e){
            resultError(context, e);
        }
    }


    //endregion

    //region 家庭管理

    /**
     * 获取家庭列表
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_queryHomeList(final UZModuleContext context){
        if(!checkLogin(context)) return;

        try {
            // The SDK answers asynchronously, and its callback replies on the captured context.
            // The surrounding catch handles only exceptions thrown while the request is being
            // issued, not failures the SDK reports later. The other SDK-calling methods follow the
            // same pattern.
            TuyaHomeSdk.getHomeManagerInstance().queryHomeList(new ITuyaGetHomeListCallback() {
                @Override
                public void onSuccess(List<HomeBean> homeBeans) {
                    resultSuccess(context , homeBeans);
                }

                @Override
                public void onError(String errorCode, String error) {
                    resultError(context, error);
                }
                });
        }catch (Exception e){
            resultError(context , e);
        }

    }

    /**
     * 创建家庭
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_createHome(final UZModuleContext context){
        if(!checkLogin(context)) return;

        String name = context.optString("name" , "");
        if(name.isEmpty()){
            emptyError(context , "name");
            return;
        }

        // geoName defaults to an empty string, and lat and lon default to 0 when absent.
        String geoName = context.optString("geoName" , "");
        double lat = context.optDouble("lat" , 0);
        double lon = context.optDouble("lon" , 0);
        String rooms = context.optString("rooms" , "");

        // rooms is a comma-separated list of room names, so "Kitchen,Bedroom" becomes two rooms. A
        // missing or empty rooms value still yields one entry, because splitting "" on a comma
        // returns an array holding a single empty string.
        String[] roomArray = rooms.split(",");

        List<String> roomList = new ArrayList<>();
        for (String roomName: roomArray
             ) {
            roomList.add(roomName);
        }

        try {
            // createHome takes longitude before latitude, so lon is passed ahead of lat.
            // updateHome below uses the same order.
            TuyaHomeSdk.getHomeManagerInstance().createHome(name, lon, lat, geoName,  roomList, new ITuyaHomeResultCallback() {
                @Override
                public void onSuccess(HomeBean bean) {
                    resultSuccess(context , bean);
                }

                @Override
                public void onError(String errorCode, String errorMsg) {
                    resultError(context, errorMsg);
                }
            });
        }catch (Exception e){
            resultError(context, e);
        }
    }

    /**
     * 获取家庭详细资料
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_getHomeDetail(final UZModuleContext context){
        if(!checkLogin(context)) return;

       // homeId defaults to -1, so a missing value fails the < 0 test. 0 itself passes here,
       // unlike the methods further down that test homeId <= 0.
       Long homeId = context.optLong("homeId" , -1);
        if(homeId<0) {
            context.success(JsonResult.fail(1 , "无效HomeId").toString(), true, true);
            return;
        }

        TuyaHomeSdk.newHomeInstance(homeId).getHomeDetail(new ITuyaHomeResultCallback() {
                @Override
                public void onSuccess(HomeBean bean) {
                    // The SDK HomeBean is converted into an EasyTuyaHomeBean before answering.
                    // After the reply, this instance is registered for home changes and scene
                    // updates. Calling getHomeDetail is therefore what turns on the events
                    // forwarded to homeContext and sceneContext.
                    EasyTuyaHomeBean entity = fixHomeBean(bean);
                    resultSuccess(context , entity);

                    //注册设备变化
                    TuyaHomeSdk.getHomeManagerInstance().unRegisterTuyaHomeChangeListener(TuyaModel.this);
                    // The unregister just before this line means a repeated getHomeDetail call
                    // ends with this instance registered again rather than added a second time.
                    TuyaHomeSdk.getHomeManagerInstance().registerTuyaHomeChangeListener(TuyaModel.this);

                    //注册场景
                    TuyaHomeSdk.getSceneManagerInstance().unRegisterSmartUpdateListener(TuyaModel.this);
                    // Same unregister-then-register order for scene updates. These arrive in
                    // onSmartUpdateListener and onCollectionsUpdateListener.
                    TuyaHomeSdk.getSceneManagerInstance().registerSmartUpdateListener(TuyaModel.this);
                }

                @Override
                public void onError(String errorCode, String errorMsg) {
                    resultError(context , errorMsg);
                }
        });
    }

    /**
     * Copies the SDK bean through EasyTuyaHomeBean.loadFromBean. The reply to JavaScript is
     * serialised from that copy, not from the SDK bean.
     */
    private EasyTuyaHomeBean fixHomeBean(HomeBean bean){
        EasyTuyaHomeBean entity = new EasyTuyaHomeBean();
        entity.loadFromBean(bean);
        return entity;
    }

    /**
     * 更新家庭信息
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_updateHome(final UZModuleContext context){
        if(!checkLogin(context)) return;
        // Needs homeId >= 0 and a non-empty name. lat and lon default to 0 and geoName to an empty
        // string, as in jsmethod_createHome.
        Long homeId = context.optLong("homeId" , -1);
        if(homeId<0) {
            emptyError(context , "homeId");
            return;
        }
        String name = context.optString("name" , "");
        if(name.isEmpty()){
            emptyError(context , "name");
            return;
        }

        double lat = context.optDouble("lat" , 0);
        double lon = context.optDouble("lon" , 0);

        String geoName = context.optString("geoName" , "");

        try {
            // Longitude goes before latitude here too, matching createHome.
            TuyaHomeSdk.newHomeInstance(homeId).updateHome(name, lon, lat, geoName, new IResultCallback() {
                @Override
                public void onError(String code, String error) {
                    resultError(context , error);
                }

                @Override
                public void onSuccess() {
                    resultSuccess(context , "");
                }
            });
        }catch (Exception e){
            resultError(context, e);
        }
    }

    /**
     * 解散家庭
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_dismissHome(final UZModuleContext context){
        if(!checkLogin(context)) return;
        Long homeId = context.optLong("homeId" , -1);
        if(homeId<0) {
            emptyError(context , "homeId");
            return;
        }

        try {
            // The home is dismissed through a fresh ITuyaHome built from the id. The reply carries
            // an empty payload.
            TuyaHomeSdk.newHomeInstance(homeId).dismissHome(new IResultCallback() {
                @Override
                public void onError(String code, String error) {
                    resultError(context , error);
                }

                @Override
                public void onSuccess() {
                    resultSuccess(context , "");
                }
            });
        }catch (Exception e){
            resultError(context, e);
        }
    }

    //endregion

    //region 房间类

    /**
     * 添加房间
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_addRoom(final UZModuleContext context){
        if(!checkLogin(context)) return;
        // optLong with a default of -1 makes a missing id and a negative id the same case. Both
        // are reported through emptyError with the key name.
        Long homeId = context.optLong("homeId" , -1);
        if(homeId<0) {
            emptyError(context , "homeId");
            return;
        }
        String name = context.optString("name" , "");
        if(name.isEmpty()){
            emptyError(context , "name");
            return;
        }

        try{
            // The SDK answers with the new RoomBean, which is passed back to JavaScript as the
            // result data.
            TuyaHomeSdk.newHomeInstance(homeId).addRoom(name, new ITuyaRoomResultCallback() {
                @Override
                public void onSuccess(RoomBean bean) {
                    resultSuccess(context  ,bean);
                }

                @Override
                public void onError(String code, String error) {
                    resultError(context  , error);
                }
            });

        }catch (Exception ex){
            resultError(context, ex);
        }
    }

    /**
     * 删除户间
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_removeRoom(final UZModuleContext context){
        if(!checkLogin(context)) return;
        Long homeId = context.optLong("homeId" , -1);
        if(homeId<0) {
            emptyError(context , "homeId");
            return;
        }

        // roomId, like homeId, may be 0 here because both tests use < 0.
        Long roomId = context.optLong("roomId" , -1);
        if(roomId<0) {
            emptyError(context , "roomId");
            return;
        }

        try{
            TuyaHomeSdk.newHomeInstance(homeId).removeRoom(roomId, new IResultCallback() {
                @Override
                public void onSuccess() {
                    resultSuccess(context  , "");
                }

                @Override
                public void onError(String code, String error) {
                    resultError(context  , error);
                }
            });
        }catch (Exception ex){
            resultError(context , ex);
        }
    }

    /**
     * 房间排序
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_sortRoom(final UZModuleContext context){
        if(!checkLogin(context)) return;
        Long homeId = context.optLong("homeId" , -1);
        if(homeId<0) {
            emptyError(context , "homeId");
            return;
        }

        // idList is read as an array of room ids in the wanted order. A missing or empty array is
        // refused before the SDK call, and the list is passed on exactly as optArray returned it.
        List<Long> list = context.optArray("idList");
        if(list==null || list.isEmpty()){
            emptyError(context , "idList");
            return;
        }

        try{
            TuyaHomeSdk.newHomeInstance(homeId).sortRoom(list, new IResultCallback() {
                @Override
                public void onSuccess() {
                    resultSuccess(context , "");
                }

                @Override
                public void onError(String code, String error) {
                    resultError(context , error);
                }
            });
        }catch (Exception ex){
            resultError(context, ex);
        }
    }

    //endregion

    //region 成员类

    /**
     * 添加家庭成员
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_addMember(final UZModuleContext context){
        if(!checkLogin(context)) return;
        Long homeId = context.optLong("homeId" , -1);
        if(homeId<0) {
            emptyError(context , "homeId");
            return;
        }

        String nickName = context.optString("nickName" , "");
        if(nickName.isEmpty()){
            emptyError(context , "nickName");
            return;
        }

        String account = context.optString("account" , "");
        if(account.isEmpty()){
            emptyError(context , "account");
            return;
        }

        // countryCode defaults to "86", so the empty check fails only when an empty string is
        // passed on purpose.
        String countryCode = context.optString("countryCode" , "86");
        if(countryCode.isEmpty()){
            emptyError(context , "countryCode");
            return;
        }

        // role defaults to 0 and autoAccept to true. All six values go into a single
        // MemberWrapperBean built before the SDK call.
        int role = context.optInt("role" , 0);

        boolean autoAccept = context.optBoolean("autoAccept" , true);

        try{
            MemberWrapperBean.Builder builder = new MemberWrapperBean.Builder();
            builder.setAccount(account);
            builder.setAutoAccept(autoAccept);
            builder.setRole(role);
            builder.setCountryCode(countryCode);
            builder.setNickName(nickName);
            builder.setHomeId(homeId);
            MemberWrapperBean bean = builder.build();

            TuyaHomeSdk.getMemberInstance().addMember(bean, new ITuyaDataCallback<MemberBean>() {
                @Override
                public void onSuccess(MemberBean result) {
                    resultSuccess(context , result);
                }

                @Override
                public void onError(String errorCode, String errorMessage) {
                    resultError(context , errorMessage);
                }
            });

        }catch (Exception ex){
            resultError(context, ex);
        }
    }


    /**
     * 删除家庭成员
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_removeMember(final UZModuleContext context){
        if(!checkLogin(context)) return;
        // memberId defaults to 0 and must be positive, so a missing id and an explicit 0 are both
        // refused.
        long memberId = context.optLong("memberId" , 0);
        if(memberId<=0){
            emptyError(context , "memberId");
            return;
        }
        try{
            TuyaHomeSdk.getMemberInstance().removeMember(memberId, new IResultCallback() {
                @Override
                public void onError(String code, String error) {
                    resultError(context , error);
                }

                @Override
                public void onSuccess() {
                    resultSuccess(context , "");
                }
            });
        }catch (Exception ex){
            resultError(context ,ex);
        }
    }

    /**
     * 查询家庭成员
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_queryMemberList(final UZModuleContext context){
        if(!checkLogin(context)) return;
        // This method reads the home id from the key mHomeId, not homeId as the other methods do.
        // It also reports mHomeId by that name when the key is missing.
        Long homeId = context.optLong("mHomeId" , -1);
        if(homeId<0) {
            emptyError(context , "mHomeId");
            return;
        }

        try{

            TuyaHomeSdk.getMemberInstance().queryMemberList(homeId, new ITuyaGetMemberListCallback() {
                @Override
                public void onSuccess(List<MemberBean> memberBeans) {
                    // Each SDK MemberBean is copied into a TuyaMemberBean through
                    // loadFromMemberBean. A null list from the SDK becomes an empty list and a
                    // success reply, not an error.
                    List<TuyaMemberBean> list = new ArrayList<>();
                    if(memberBeans!=null){
                        for (MemberBean bean : memberBeans
                             ) {
                            TuyaMemberBean tuyaMemberBean = new TuyaMemberBean();
                            tuyaMemberBean.loadFromMemberBean(bean);
                            list.add(tuyaMemberBean);
                        }
                    }

                    resultSuccess(context  , list);
                }

                @Override
                public void onError(String errorCode, String error) {
                    resultError(context, error);
                }
            });
        }catch (Exception ex){
            resultError(context , ex);
        }
    }

    /**
     * 接受或拒绝入群邀请
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_processInvitation(final UZModuleContext context){
        if(!checkLogin(context)) return;

        Long homeId = context.optLong("homeId" , -1);
        if(homeId<0) {
            emptyError(context , "homeId");
            return;
        }
        // action defaults to true when the parameter is absent.
        boolean action = context.optBoolean("action" , true);

        try{
            TuyaHomeSdk.getMemberInstance().processInvitation(homeId, action, new IResultCallback() {
                @Override
                public void onError(String code, String error) {
                    resultError(context , error);
                }

                @Override
                public void onSuccess() {
                    resultSuccess(context , "");
                }
            });
        }catch (Exception ex){
            resultError(context , ex);
        }
    }

    //endregion

    //region 新房间

    /**
     * 修改房间
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_updateRoom(final UZModuleContext context){
        if(!checkLogin(context)) return;
        Long homeId = context.optLong("homeId" , -1);
        // From this method on, most id checks use <= 0, so 0 is refused as well as a missing
        // value.
        if(homeId<=0) {
            emptyError(context , "homeId");
            return;
        }
        Long roomId = context.optLong("roomId" , -1);
        if(roomId<=0){
            emptyError(context , "roomId");
            return;
        }

        String name = context.optString("name" , "");
        if(name.isEmpty()){
            emptyError(context , "name");
            return;
        }

        try {
            // The room instance is built from roomId alone, and the rename reply carries an empty
            // payload.
            TuyaHomeSdk.newRoomInstance(roomId).updateRoom(name, new IResultCallback() {
                @Override
                public void onError(String code, String error) {
                    resultError(context , error);
                }

                @Override
                public void onSuccess() {
                    resultSuccess(context , "");
                }
            });
        }catch (Exception e){
            resultError(context , e);
        }
    }

    /**
     * 修改家庭成员
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_updateMember(final UZModuleContext context){
        if(!checkLogin(context)) return;

        long memberId = context.optLong("memberId" , 0);
        if(memberId<=0) {
            emptyError(context, "memberId");
            return;
        }

        String name = context.optString("name" , "");
        if(name.isEmpty()){
            emptyError(context , "name");
            return;
        }

        int role = context.optInt("role" , 0);

        try{
            MemberWrapperBean.Builder builder = new MemberWrapperBean.Builder();
            builder.setMemberId(memberId);
            builder.setNickName(name);
            builder.setRole(role);
            MemberWrapperBean bean = builder.build();

            TuyaHomeSdk.getMemberInstance().updateMember(bean, new IResultCallback() {
                @Override
                public void onError(String code, String error) {
                    resultError(context , error);
                }

                @Override
                public void onSuccess() {
                    resultSuccess(context  ,"");
                }
            });

        }catch (Exception ex){
            resultError(context , ex);
        }
    }

    /**
     * 添加设备
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_addDevice(final UZModuleContext context){
        if(!checkLogin(context)) return;

        Long homeId = context.optLong("homeId" , -1);
        if(homeId<=0) {
            emptyError(context , "homeId");
            return;
        }

        Long roomId = context.optLong("roomId" , -1);
        if(roomId<=0){
            emptyError(context , "roomId");
            return;
        }

        String deviceId = context.optString("deviceId" , "");
        if(deviceId.isEmpty()){
            emptyError(context , "deviceId");
            return;
        }

        try{
            // Adds the device to the room given by roomId. jsmethod_removeDevice below runs the
            // same three checks and calls removeDevice on the room instance instead.
            TuyaHomeSdk.newRoomInstance(roomId).addDevice(deviceId, new IResultCallback() {
                @Override
                public void onError(String code, String error) {
                    resultError(context , error);
                }

                @Override
                public void onSuccess() {
                    resultSuccess(context  , "");
                }
            });
        }catch (Exception e){
            resultError(context , e);
        }
    }


    /**
     * 删除设备
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_removeDevice(final UZModuleContext context){
        if(!checkLogin(context)) return;

        Long homeId = context.optLong("homeId" , -1);
        if(homeId<=0) {
            emptyError(context , "homeId");
            return;
        }

        Long roomId = context.optLong("roomId" , -1);
        if(roomId<=0){
            emptyError(context , "roomId");
            return;
        }

        String deviceId = context.optString("deviceId" , "");
        if(deviceId.isEmpty()){
            emptyError(context , "deviceId");
            return;
        }

        try{
            TuyaHomeSdk.newRoomInstance(roomId).removeDevice(deviceId, new IResultCallback() {
                @Override
                public void onError(String code, String error) {
                    resultError(context , error);
                }

                @Override
                public void onSuccess() {
                    resultSuccess(context  , "");
                }
            });
        }catch (Exception e){
            resultError(context , e);
        }
    }

    /**
     * 添加群组
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_addGroup(final UZModuleContext context){
        if(!checkLogin(context)) return;

        Long homeId = context.optLong("homeId" , -1);
        if(homeId<=0) {
            emptyError(context , "homeId");
            return;
        }

        Long roomId = context.optLong("roomId" , -1);
        if(roomId<=0){
            emptyError(context , "roomId");
            return;
        }

        Long groupId = context.optLong("groupId" , -1);
        // groupId is tested with < 0, so 0 passes, while homeId and roomId above must be positive.
        if(groupId<0){
            emptyError(context , "groupId");
            return;
        }

        try{
            TuyaHomeSdk.newRoomInstance(roomId).addGroup(groupId, new IResultCallback() {
                @Override
                public void onError(String code, String error) {
                    resultError(context , error);
                }

                @Override
                public void onSuccess() {
                    resultSuccess(context , "");
                }
            });

        }catch (Exception e){
            resultError(context , e);
        }
    }

    /**
     * 删除群组
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_removeGroup(final UZModuleContext context){
        if(!checkLogin(context)) return;

        Long homeId = context.optLong("homeId" , -1);
        if(homeId<=0) {
            emptyError(context , "homeId");
            return;
        }

        Long roomId = context.optLong("roomId" , -1);
        if(roomId<=0){
            emptyError(context , "roomId");
            return;
        }

        Long groupId = context.optLong("groupId" , -1);
        if(groupId<0){
            emptyError(context , "groupId");
            return;
        }

        try{
            TuyaHomeSdk.newRoomInstance(roomId).removeGroup(groupId, new IResultCallback() {
                @Override
                public void onError(String code, String error) {
                    resultError(context , error);
                }

                @Override
                public void onSuccess() {
                    resultSuccess(context , "");
                }
            });

        }catch (Exception e){
            resultError(context , e);
        }

    }

    //endregion

    //region 新设备

    /**
     * 获取家庭天气概况
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_getHomeWeatherSketch(final UZModuleContext context){
        if(!checkLogin(context)) return;
        Long homeId = context.optLong("homeId" , -1);
        if(homeId<=0) {
            emptyError(context , "homeId");
            return;
        }

        try {
            // Weather needs coordinates, so the home detail is fetched first and its lon and lat
            // feed the sketch request.
            final ITuyaHome homeModel = TuyaHomeSdk.newHomeInstance(homeId);

            homeModel.getHomeDetail(new ITuyaHomeResultCallback() {
                @Override
                public void onSuccess(HomeBean bean) {
                    homeModel.getHomeWeatherSketch(bean.getLon(), bean.getLat(), new IIGetHomeWetherSketchCallBack() {
                        @Override
                        public void onSuccess(WeatherBean result) {
                            resultSuccess(context , result);
                        }

                        @Override
                        public void onFailure(String errorCode, String errorMsg) {
                            // Both failure paths put the SDK code and message into one text, sent
                            // with code 1, for example "errorCode:abc errorMsg:xyz".
                            resultError(context, "errorCode:" + errorCode + " errorMsg:" + errorMsg);
                        }
                    });
                }

                @Override
                public void onError(String errorCode, String errorMsg) {
                    resultError(context, "errorCode:" + errorCode + " errorMsg:" + errorMsg);
                }
            });
        }catch (Exception e){
            resultError(context, e);
        }
    }

    /**
     * 获取家庭天气信息
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_getHomeWeatherDetail(final UZModuleContext context){
        if(!checkLogin(context)) return;
        Long homeId = context.optLong("homeId" , -1);
        if(homeId<=0) {
            emptyError(context , "homeId");
            return;
        }

        // limit and tempUnit both default to 1. tempUnit reaches the SDK inside a units map under
        // the key "tempUnit", not as a separate argument.
        int limit = context.optInt("limit" , 1);
        int tempUnit = context.optInt("tempUnit" , 1);

        try{
            final Map<String, Object> units = new HashMap<>();
            units.put("tempUnit", tempUnit);
            TuyaHomeSdk.newHomeInstance(homeId).getHomeWeatherDetail(limit, units, new IGetHomeWetherCallBack() {
                @Override
                public void onSuccess(ArrayList<DashBoardBean> result) {
                    resultSuccess(context ,result);
                }

                @Override
                public void onFailure(String errorCode, String errorMsg) {
                    resultError(context , errorMsg);
                }
            });
        }catch (Exception e){
            resultError(context , e);
        }
    }

    /**
     * 获取可以添加到群组里的设备列表
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_queryDeviceListToAddGroup(final UZModuleContext context){
        if(!checkLogin(context)) return;
        final Long homeId = context.optLong("homeId" , -1);
        if(homeId<=0) {
            emptyError(context , "homeId");
            return;
        }

        // Unlike jsmethod_addGroup, this method needs a positive groupId. productId is also
        // required.
        Long groupId = context.optLong("groupId" , -1);
        if(groupId<=0){
            emptyError(context, "groupId");
            return;
        }

        String productId = context.optString("productId" , "");
        if(productId.isEmpty()){
            emptyError(context, "productId");
            return;
        }
        try{
           TuyaHomeSdk.newHomeInstance(homeId).queryDeviceListToAddGroup(groupId, productId, new ITuyaResultCallback<List<GroupDeviceBean>>() {
               @Override
               public void onSuccess(List<GroupDeviceBean> result) {
                   resultSuccess(context  ,result);
               }

               @Override
               public void onError(String errorCode, String errorMessage) {
                   resultError(context , errorMessage);
               }
           });

        }catch (Exception e){
            resultError(context , e);
        }
    }

    /**
     * 创建群组
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_createNewGroup(final UZModuleContext context){
        if(!checkLogin(context)) return;
        Long homeId = context.optLong("homeId" , -1);
        if(homeId<=0) {
            emptyError(context , "homeId");
            return;
        }

        String productId = context.optString("productId" , "");
        if(productId.isEmpty()){
            emptyError(context , "productId");
            return;
        }

        String name = context.optString("name" , "");
        if(name.isEmpty()){
            emptyError(context, "name");
            return;
        }

        // selectDeviceIds must be a non-empty array of device ids. It is passed to createGroup
        // with productId and name, and the reply data is the new group id as a Long.
        List<String> selectDeviceIds = context.optArray("selectDeviceIds");
        if(selectDeviceIds==null||selectDeviceIds.isEmpty()){
            emptyError(context , "selectDeviceIds");
            return;
        }

        try{
            TuyaHomeSdk.newHomeInstance(homeId).createGroup(productId, name, selectDeviceIds, new ITuyaResultCallback<Long>() {
                @Override
                public void onSuccess(Long result) {
                    resultSuccess(context , result);
                }

                @Override
                public void onError(String errorCode,String errorMessage) {
                    resultError(context , errorMessage);
                }
            });
        }catch (Exception e){
            resultError(context , e);
        }

    }

    /**
     * 更新群组设备列表
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_updateDeviceList(final UZModuleContext context){
        if(!checkLogin(context)) return;
        // The device id array is passed whole to updateDeviceList on the group instance built from
        // groupId. groupId may be 0 because the test is < 0.
        List<String> deviceIds = context.optArray("deviceIds");
        if(deviceIds==null || deviceIds.isEmpty()){
            emptyError(context , "deviceIds");
            return;
        }

        Long groupId = context.optLong("groupId" , -1);
        if(groupId<0){
            emptyError(context , "groupId");
            return;
        }

        try{
            TuyaHomeSdk.newGroupInstance(groupId).updateDeviceList(deviceIds, new IResultCallback() {
                @Override
                public void onError(String code, String error) {
                    resultError(context , error);
                }

                @Override
                public void onSuccess() {
                    resultSuccess(context , "");
                }
            });
        }catch (Exception e){
            resultError(context  , e);
        }
    }

    /**
     * 获取可以添加到群组里的ZigBee设备列表
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_queryZigbeeDeviceListToAddGroup(final UZModuleContext context){
        if(!checkLogin(context)) return;
        Long homeId = context.optLong("homeId" , -1);
        if(homeId<=0) {
            emptyError(context , "homeId");
            return;
        }

        Long groupId = context.optLong("groupId" , -1);
        if(groupId<=0){
            emptyError(context , "groupId");
            return;
        }

        String productId = context.optString("productId" , "");
        if(productId.isEmpty()){
            emptyError(context , "productId");
            return;
        }

        String meshId = "";
        try{
            TuyaHomeSdk.newHomeInstance(homeId).queryZigbeeDeviceListToAddGroup(groupId, productId, meshId, new ITuyaResultCallback<List<GroupDeviceBean>>() {
                @Override
                public void onSuccess(List<GroupDeviceBean> result) {
                    resultSuccess(context  ,result);
                }

                @Override
                public void onError(String errorCode, String errorMessage) {
                    resultError(context , errorMessage);
                }
            });
        }catch (Exception e){
            resultError(context , e);
        }
    }

    //endregion

    //region 新场景

    /**
     * 获取城市列表
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_getCityList(final UZModuleContext context){
        if(!checkLogin(context)) return;
        // The country code is the fixed value "cn", so the city list depends on no parameter. The
        // login check still applies.
        String countryCode = "cn";

        TuyaHomeSdk.getSceneManagerInstance().getCityListByCountryCode(countryCode, new ITuyaResultCallback<List<PlaceFacadeBean>>() {
            @Override
            public void onSuccess(List<PlaceFacadeBean> result) {
                resultSuccess(context  ,result);
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                resultError(context  ,errorMessage);
            }
        });
    }

    /**
     * 创建ZigBee群组
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_createZigbeeGroup(final UZModuleContext context){
        if(!checkLogin(context)) return;
        Long homeId = context.optLong("homeId" , -1);
        if(homeId<=0) {
            emptyError(context , "homeId");
            return;
        }

        String productId = context.optString("productId" , "");
        if(productId.isEmpty()){
            emptyError(context , "productId");
            return;
        }

        String name = context.optString("name" , "");
        if(name.isEmpty()){
            emptyError(context, "name");
            return;
        }

        String meshId = context.optString("meshId" , "");
        if(meshId.isEmpty()){
            emptyError(context, "meshId");
            return;
        }

        List<String> selectDeviceIds = context.optArray("selectDeviceIds");
        if(selectDeviceIds==null||selectDeviceIds.isEmpty()){
            emptyError(context , "selectDeviceIds");
            return;
        }

        try{
            // createZigbeeGroup receives productId, meshId and name, and the SDK's
            // CloudZigbeeGroupCreateBean is answered as the result data.
            TuyaHomeSdk.newHomeInstance(homeId).createZigbeeGroup(productId, meshId, name, new ITuyaResultCallback<CloudZigbeeGroupCreateBean>() {
                @Override
                public void onSuccess(CloudZigbeeGroupCreateBean result) {
                    resultSuccess(context, result);
                }

                @Override
                public void onError(String errorCode, String errorMessage) {
                    resultError(context , errorMessage);
                }
            });
        }catch (Exception e){
            resultError(context , e);
        }

    }

    /**
     *  更改组名
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_renameGroup(final UZModuleContext context){
        if(!checkLogin(context)) return;

        Long groupId = context.optLong("groupId" , -1);
        if(groupId<=0){
            emptyError(context , "groupId");
            return;
        }

        String titleName = context.optString("titleName" , "");
        if(titleName.isEmpty()){
            emptyError(context , "titleName");
            return;
        }

        try{
            // titleName becomes the group's new name through the group instance. A positive
            // groupId is required here, unlike the < 0 check in jsmethod_publishDps.
            TuyaHomeSdk.newGroupInstance(groupId).renameGroup(titleName, new IResultCallback() {
                @Override
                public void onError(String code, String error) {
                    resultError(context , error);
                }

                @Override
                public void onSuccess() {
                    resultSuccess(context , "");
                }
            });
        }catch (Exception e){
            resultError(context  , e);
        }
    }

    /**
     * 解散群组
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_dismissGroup(final UZModuleContext context){
        if(!checkLogin(context)) return;

        Long groupId = context.optLong("groupId" , -1);
        if(groupId<=0){
            emptyError(context , "groupId");
            return;
        }
        try {
            TuyaHomeSdk.newGroupInstance(groupId).dismissGroup(new IResultCallback() {
                @Override
                public void onError(String code, String error) {
                    resultError(context , error);
                }

                @Override
                public void onSuccess() {
                    resultSuccess(context, "");
                }
            });
        }catch (Exception e){
            resultError(context , e);
        }
    }

    /**
     * 群组下发指令
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_publishDps(final UZModuleContext context){
        if(!checkLogin(context)) return;

        Long groupId = context.optLong("groupId" , -1);
        if(groupId<0){
            emptyError(context , "groupId");
            return;
        }

        // dps is read with optString without a default and forwarded unchanged to the group's
        // publishDps. As in jsmethod_sendDeviceCommand, it is a JSON object of dp ids to values,
        // such as {"1":true}.
        String dps = context.optString("dps");
        if(dps.isEmpty()){
            emptyError(context , "dps");
            return;
        }

        try{
           TuyaHomeSdk.newGroupInstance(groupId).publishDps(dps, new IResultCallback() {
               @Override
               public void onError(String code, String error) {
                   resultError(context , error);
               }

               @Override
               public void onSuccess() {
                    resultSuccess(context , "");
               }
           });
        }catch (Exception ex){
            resultError(context, ex);
        }
    }

    /**
     * 获取群组信息
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_getGroupBean(final UZModuleContext context){
        if(!checkLogin(context)) return;

        Long groupId = context.optLong("groupId" , -1);
        if(groupId<0) {
            emptyError(context, "groupId");
            return;
        }

        try{
            // The group is read from TuyaHomeSdk.getDataInstance(), which returns synchronously,
            // so no callback is involved. A null bean is reported as an error.
            GroupBean bean = TuyaHomeSdk.getDataInstance().getGroupBean(groupId);
            if(bean==null){
                resultError(context , "无效群组信息");
            }else {
                resultSuccess(context  , bean);
            }
        }catch (Exception ex){
            resultError(context , ex);
        }
    }

    /**
     * 获取群组内设备列表
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_getGroupDeviceList(final UZModuleContext context){
        if(!checkLogin(context)) return;

        Long groupId = context.optLong("groupId" , -1);
        if(groupId<0) {
            emptyError(context, "groupId");
            return;
        }

        try{
            // Read synchronously like jsmethod_getGroupBean. A null list is an error, but an empty
            // list is answered as success.
            List<DeviceBean> list = TuyaHomeSdk.getDataInstance().getGroupDeviceList(groupId);
            if(list==null ){
                resultError(context , "无效群组信息");
            }else{
               resultSuccess(context , list);
            }
        }catch (Exception ex){
            resultError(context , ex);
        }
    }

    //endregion


    //region 场景操作类

    /**
     * 获取场景列表
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_getSceneList(final UZModuleContext context){
        if(!checkLogin(context)) return;

        Long homeId = context.optLong("homeId" , -1);
        if(homeId<=0) {
            emptyError(context , "homeId");
            return;
        }

        try{
            // Returns every scene of the home without filtering. jsmethod_getOneKeyScene and
            // jsmethod_getAutomationScene split this same list with isAuto.
            TuyaHomeSdk.getSceneManagerInstance().getSceneList(homeId, new ITuyaResultCallback<List<SceneBean>>() {
                @Override
                public void onSuccess(List<SceneBean> result) {
                    resultSuccess(context , result);
                }

                @Override
                public void onError(String errorCode, String errorMessage) {
                    resultError(context  ,errorMessage);
                }
            });
        }catch (Exception ex){
            resultError(context , ex);
        }
    }

    /**
     * 设备排序
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_sortDevInHome(final UZModuleContext context){
        resultError(context , "此方法未实现");
    }

    /**
     * 房间移动设备或群组
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_moveDevGroupListFromRoom(final UZModuleContext context){
        resultError(context , "此方法未实现");
    }

    /**
     * 获取房间
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_getRome(final UZModuleContext context){
        if(!checkLogin(context)) return;

        Long homeId = context.optLong("homeId" , -1);
        if(homeId<=0) {
            emptyError(context , "homeId");
            return;
        }

        Long roomId = context.optLong("roomId" , -1);
        if(roomId<=0){
            emptyError(context , "roomId");
            return;
        }

        try{
            // Synchronous lookup of the room by roomId through the data instance. A null bean is
            // answered with an error.
            RoomBean bean = TuyaHomeSdk.getDataInstance().getRoomBean(roomId);
            if(bean==null){
                resultError(context , "无效房间对象");
            }else {
                resultSuccess(context, bean);
            }
        }catch (Exception e){
            resultError(context , e);
        }
    }

    /**
     * 删除场景
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_deleteScene(final UZModuleContext context){
        if(!checkLogin(context)) return;

        Long homeId = context.optLong("homeId" , -1);
        if(homeId<=0) {
            emptyError(context , "homeId");
            return;
        }

        String sceneId = context.optString("sceneId" , "");
        if(sceneId.isEmpty()){
            emptyError(context , "sceneId");
            return;
        }
        try {
            // The scene is deleted through a scene instance built from sceneId, and the reply
            // carries an empty payload.
            TuyaHomeSdk.newSceneInstance(sceneId).deleteScene(new IResultCallback() {
                @Override
                public void onError(String code, String error) {
                    resultError(context , error);
                }

                @Override
                public void onSuccess() {
                    resultSuccess(context , "");
                }
            });
        }catch (Exception e){
            resultError(context , e);
        }
    }

    /**
     * 发送设备指令
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_sendDeviceCommand(final UZModuleContext context){
        if(!checkLogin(context)) return;

        Long homeId = context.optLong("homeId" , -1);
        if(homeId<=0) {
            emptyError(context , "homeId");
            return;
        }

        String devId = context.optString("devId" , "");
        if(devId.isEmpty()){
            emptyError(context, "devId");
            return;
        }

        // dp is the dp id. value is read with opt, so it keeps whatever JSON type the caller sent.
        // A blank dp or a null value is refused.
        String dp = context.optString("dp" , "");
        Object value = context.opt("value");

        if(StringUtils.isBlank(dp)){
            emptyError(context , "dp");
            return;
        }

        if(value==null){
            emptyError(context , "value");
            return;
        }

        // The pair becomes a one-entry map that fastjson serialises, so dp "1" with value true is
        // published as {"1":true} and value 50 as {"1":50}.
        Map<String , Object> map = new HashMap<>();
        map.put(dp , value);

        String json = JSON.toJSONString(map);

        try{
            ITuyaDevice device = TuyaHomeSdk.newDeviceInstance(devId);
            // Registering this module as the device listener makes later onRemoved and
            // onDevInfoUpdate events reach homeContext.
            device.registerDeviceListener(this);
            device.publishDps(json , new IResultCallback() {
                @Override
                public void onError(String code, String error) {
                    resultError(context, error);
                }

                @Override
                public void onSuccess() {
                    resultSuccess(context, "");
                }
            });
        }catch (Exception e){
            resultError(context, e);
        }
    }

    /**
     * 一键执行场景列表
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_getOneKeyScene(final UZModuleContext context){
        if(!checkLogin(context)) return;

        Long homeId = context.optLong("homeId" , -1);
        if(homeId<=0) {
            emptyError(context , "homeId");
            return;
        }
        try{
            TuyaHomeSdk.getSceneManagerInstance().getSceneList(homeId, new ITuyaResultCallback<List<SceneBean>>() {
                @Override
                public void onSuccess(List<SceneBean> result) {
                    // Keeps the scenes for which isAuto is false: a non-null scene with no
                    // conditions, or one with a condition whose condType equals 99.
                    // jsmethod_getAutomationScene keeps the complement of the same list.
                    List<SceneBean> items = new ArrayList<>();
                    for (SceneBean bean : result
                         ) {
                        if(!isAuto(bean)){
                            items.add(bean);
                        }
                    }
                    resultSuccess(context , items);
                }

                @Override
                public void onError(String errorCode, String errorMessage) {
                    resultError(context , errorMessage);
                }
            });
        }catch (Exception e){
            resultError(context, e);
        }
    }

    /**
     * 自动化场景列表
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_getAutomationScene(final UZModuleContext context){
        if(!checkLogin(context)) return;

        Long homeId = context.optLong("homeId" , -1);
        if(homeId<=0) {
            emptyError(context , "homeId");
            return;
        }

        try{
            TuyaHomeSdk.getSceneManagerInstance().getSceneList(homeId, new ITuyaResultCallback<List<SceneBean>>() {
                @Override
                public void onSuccess(List<SceneBean> result) {
                    List<SceneBean> items = new ArrayList<>();
                    for (SceneBean bean : result
                    ) {
                        // The complement of jsmethod_getOneKeyScene. A scene with at least one
                        // condition and no condType-99 condition is kept here.
                        if(isAuto(bean)){
                            items.add(bean);
                        }
                    }
                    resultSuccess(context  , items);
                }

                @Override
                public void onError(String errorCode, String errorMessage) {
                    resultError(context , errorMessage);
                }
            });
        }catch (Exception ex){
            resultError(context , ex);
        }
    }

    /**
     * 场景影响设备数量
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_getDeviceCount(final UZModuleContext context){
        if(!checkLogin(context)) return;
        final Long homeId = context.optLong("homeId" , -1);
        if(homeId<=0) {
            emptyError(context , "homeId");
            return;
        }

        String sceneId = context.optString("sceneId" , "");
        if(sceneId.isEmpty()){
            emptyError(context , "sceneId");
            return;
        }
        final String f_sceneId = sceneId;
        try{
            TuyaHomeSdk.newHomeInstance(homeId).getHomeDetail(new ITuyaHomeResultCallback() {
                @Override
                public void onSuccess(final HomeBean homeBean) {
                    // The home detail supplies both the home id for the scene query and the device
                    // list that the scene's actions are compared against.
                    TuyaHomeSdk.getSceneManagerInstance().getSceneList(homeBean.getHomeId(), new ITuyaResultCallback<List<SceneBean>>() {
                        @Override
                        public void onSuccess(List<SceneBean> result) {
                            for (SceneBean bean : result
                                 ) {
                                if(bean.getId().equals(f_sceneId)){
                                    List<String> idList = new ArrayList<>();
                                    List<DeviceBean> deviceBeanList = homeBean.getDeviceList();
                                    // Counts distinct action entity ids that belong to a device of
                                    // this home. For example, actions on device A, device A again
                                    // and a delay task count as 1: the second A is already in
                                    // idList, and the delay's entity id matches no device.
                                    for (SceneTask task : bean.getActions()
                                         ) {
                                        //通过设备ID判断
                                        for (DeviceBean deviceBean : deviceBeanList) {
                                            if(deviceBean.getDevId().equals(task.getEntityId())){
                                                if(idList.indexOf(task.getEntityId())<0){
                                                   idList.add(task.getEntityId());
                                                }
                                            }
                                        }
                                    }
                                    resultSuccess(context , idList.size());
                                    return;
                                }
                            }
                            // Reached only when no scene in the list has the requested id. The
                            // count is then 0, not an error.
                            resultSuccess(context , 0);
                        }

                        @Override
                        public void onError(String errorCode, String errorMessage) {
                            resultError(context , errorMessage);
                        }
                    });
                }

                @Override
                public void onError(String errorCode, String errorMsg) {
                    resultError(context  , errorMsg);
                }
            });
        }catch (Exception e){
            resultError(context , e);
        }

    }

    /**
     * 启用禁用场景
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_enableScene(final UZModuleContext context){
        if(!checkLogin(context)) return;
        Long homeId = context.optLong("homeId" , -1);
        if(homeId<=0) {
            emptyError(context , "homeId");
            return;
        }

        String sceneId = context.optString("sceneId" , "");
        if(sceneId.isEmpty()){
            emptyError(context , "sceneId");
            return;
        }

        // enable defaults to false, so a call without it disables the scene. sceneId goes both to
        // newSceneInstance and to the enable or disable call.
        boolean enable = context.optBoolean("enable" , false);
        try {
            if(enable){
                TuyaHomeSdk.newSceneInstance(sceneId).enableScene(sceneId, new IResultCallback() {
                    @Override
                    public void onError(String code, String error) {
                        resultError(context , error);

                    }

                    @Override
                    public void onSuccess() {
                        resultSuccess(context  ,"");
                    }
                });
            }else{
                TuyaHomeSdk.newSceneInstance(sceneId).disableScene(sceneId, new IResultCallback() {
                    @Override
                    public void onError(String code, String error) {
                        resultError(context , error);

                    }

                    @Override
                    public void onSuccess() {
                        resultSuccess(context  ,"");
                    }
                });
            }
        }catch (Exception e){
            resultError(context  , e);
        }
    }

    /**
     * 执行场景
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_executeScene(final UZModuleContext context){
        if(!checkLogin(context)) return;
        Long homeId = context.optLong("homeId" , -1);
        if(homeId<=0) {
            emptyError(context , "homeId");
            return;
        }

        String sceneId = context.optString("sceneId" , "");
        if(sceneId.isEmpty()){
            emptyError(context , "sceneId");
            return;
        }

        try {
            // Runs the scene once through a scene instance built from sceneId. homeId only has to
            // pass its check.
            TuyaHomeSdk.newSceneInstance(sceneId).executeScene(new IResultCallback() {
                @Override
                public void onError(String code, String error) {
                    resultError(context , error);
                }

                @Override
                public void onSuccess() {
                    resultSuccess(context , "");
                }
            });
        }catch (Exception ex){
            resultError(context, ex);
        }
    }

    //endregion

    //region 设备操作

    /**
     * 删除设备
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_deviceRemove(final UZModuleContext context){
        if(!checkLogin(context)) return;
        Long homeId = context.optLong("homeId" , -1);
        if(homeId<=0) {
            emptyError(context , "homeId");
            return;
        }

        String devId = context.optString("devId" , "");
        if(devId.isEmpty()){
            emptyError(context , "devId");
            return;
        }

        try {
            // The listener is registered before removal, so the SDK's onRemoved callback can
            // forward the event to homeContext.
            ITuyaDevice device = TuyaHomeSdk.newDeviceInstance(devId);
            device.registerDeviceListener(this);
            device.removeDevice(new IResultCallback() {
                @Override
                public void onError(String code, String error) {
                    resultError(context , error);
                }

                @Override
                public void onSuccess() {
                    resultSuccess(context , "");
                }
            });
        }catch (Exception e){
            resultError(context, e);
        }
    }

    //endregion

    //region 回调设置

    public static UZModuleContext homeContext , sceneContext , deviceContext , activatorContext;

    /**
     * 设置家庭监听回调
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_homeListener(final UZModuleContext context){
        // Stores the context without replying to it. The home and device callbacks at the end of
        // the class answer it with an event name each time and keep it open for the next event.
        homeContext = context;
    }

    /**
     * 设置场景监听回调
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_sceneListener(final UZModuleContext context){
        // Stores the context used by onSmartUpdateListener and onCollectionsUpdateListener. Those
        // callbacks answer it without closing it.
        sceneContext = context;
    }

    /**
     * 设置配网监听
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_activatorListener(final UZModuleContext context){
        // This stores deviceContext, the context that receives activated devices from the Wi-Fi,
        // gateway and BLE pairing paths. activatorContext is a separate field set by the start
        // methods.
        deviceContext = context;
    }

    /**
     * 移除配网监听
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_removeActivatorListener(final UZModuleContext context){
        // deviceContext is cleared first, so no further activation results are delivered to it.
        // Both pairing kinds are then stopped, and a start call waiting in activatorContext is
        // answered with success by those helpers before this call gets its own reply.
        deviceContext = null;
        stopActivator();
        stopBleActivator();
        resultSuccess(context , "");
    }
    //endregion

    //region 配网

    /**
     * 设备操作
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_devControl(final UZModuleContext context){
        if(!checkLogin(context)) return;
        String devId = context.optString("devId","");
        String dp = context.optString("dp" , "");
        if(StringUtils.isBlank(devId)){
            emptyError(context , "devId");
            return;
        }

        if(StringUtils.isBlank(dp)){
            emptyError(context , "dp");
            return;
        }

        // The current dp values come from the SDK's data instance, not from the device, so the
        // toggle below works from the last known state.
        DeviceBean deviceBean = TuyaHomeSdk.getDataInstance().getDeviceBean(devId);
        if(deviceBean == null){
            context.success(JsonResult.fail(1 , "无效设备ID").toString(), true, true);
            return;
        }

        Map<String , Object> devMap = deviceBean.getDps();

       //存放dp
       List<String> devKetList =  new ArrayList<String>(devMap.keySet());
       //存放dp值
       List<Object> devValueList =  new ArrayList<Object>(devMap.values());

        // value stays "" when dp is not among the device's dps.
        String value = "";
        // The key and value lists come from the same unchanged map, and Java iterates keySet and
        // values of one map in matching order. Index i in both lists therefore refers to the same
        // dp.
        for (int i =0; i<devKetList.size(); i++){
            if(devKetList.get(i).equals(dp)){
                value = devValueList.get(i).toString();
                break;
            }
        }
        // Only a dp whose cached value prints as "true" or "false" is toggled. For any other
        // value, including a dp that was not found, the method returns here without publishing.
        if(!value.equals("false") && !value.equals("true")){
            return;
        }
        boolean sValue;
        // The cached value is inverted: with dps {"1": false} and dp "1", sValue is true and
        // {"1":true} is published.
        if(value.equals("false")){
            sValue = true;
        }else{
            sValue = false;
        }

        Map<String , Object> map = new HashMap<>();
        map.put(dp , sValue);

        String json = JSON.toJSONString(map);

        // The command goes through a fresh device instance. No device listener is registered on
        // this path.
        ITuyaDevice mDevice = TuyaHomeSdk.newDeviceInstance(devId);
        mDevice.publishDps(json, new IResultCallback() {
            @Override
            public void onError(String code, String error) {
                resultError(context , error);
            }

            @Override
            public void onSuccess() {
                resultSuccess(context , "");
            }
        });
    }

    /**
     * 开始WIFI配网
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_startWifiActivator(final UZModuleContext context){
        if(!checkLogin(context)) return;
        final Long homeId = context.optLong("homeId" , -1);
        if(homeId<=0) {
            emptyError(context , "homeId");
            return;
        }

        // The activator builders take an Activity as their Android context. A null activity()
        // fails with code 1 before any pairing state changes.
        final Activity activity = activity();
        if(activity == null){
            context.success(JsonResult.fail(1 , "无效的activity参数").toString(), true, true);
            return;
        }

        final String ssid = context.optString("ssid" , "");
        if(StringUtils.isBlank(ssid)){
            emptyError(context , "ssid");
            return;
        }

        // password may be empty. Only ssid is checked.
        final String password = context.optString("password" , "");

        final String devId = context.optString("devId" , "");
        // A non-empty devId switches to sub-device pairing under that gateway device. This branch
        // needs no activation token.
        if(!TextUtils.isEmpty(devId)){//子设备配网部分
            stopActivator();

            TuyaGwSubDevActivatorBuilder builder = new TuyaGwSubDevActivatorBuilder()
                    .setDevId(devId)
                    .setTimeOut(60)
                    .setListener(new ITuyaSmartActivatorListener() {
                        @Override
                        public void onError(String errorCode, String errorMsg) {
                            // Sub-device errors are answered at once on the calling context with
                            // the SDK code and message.
                            resultError(context , errorCode , errorMsg);
                        }

                        @Override
                        public void onActiveSuccess(DeviceBean devResp) {
                            // A successful sub-device activation is not sent to deviceContext. The
                            // calling context is instead kept in activatorContext and receives its
                            // success reply when stopActivator later ends the sub-device
                            // activator.
                            activatorContext = context;
                        }

                        @Override
                        public void onStep(String step, Object data) {

                        }
                    });
            // Kept in its own static field, separate from mTuyaActivator, so stopActivator stops
            // and destroys it independently of the Wi-Fi and gateway activators.
            mGwSubDevTuyaActivator = TuyaHomeSdk.getActivatorInstance().newGwSubDevActivator(builder);
            mGwSubDevTuyaActivator.start();
            return;
        }

        //普通设备配网部分
        // As in the sub-device path, a running activator is cleared first.
        stopActivator();
        // The activation token is requested per home. activatorContext is set and the activator is
        // built and started only after the token arrives, so a token failure answers the call
        // directly.
        TuyaHomeSdk.getActivatorInstance().getActivatorToken(homeId, new ITuyaActivatorGetToken() {
            @Override
            public void onSuccess(final String token) {

                activatorContext = context;

                // The builder is stored in the static builder field before startActivator receives
                // it. Pairing uses the TY_EZ model with a timeout value of 60.
                builder = new ActivatorBuilder()
                        .setSsid(ssid)
                        .setContext(activity)
                        .setPassword(password)
                        .setActivatorModel(ActivatorModelEnum.TY_EZ )
                        .setToken(token)
                        .setTimeOut(60)
                        .setListener(new ITuyaSmartActivatorListener() {
                            @Override
                            public void onError(String errorCode, String errorMsg) {
                                // The call ends here, so a later stopActivator does not answer it.
                                if(activatorContext == context) activatorContext = null;
                                resultError(context , errorCode , errorMsg);
                            }

                            @Override
                            public void onActiveSuccess(DeviceBean devResp) {
                                // Activated devices go to deviceContext with the last argument
                                // false, the form used for contexts answered more than once, so
                                // one listener can receive several devices. If the bean or
                                // deviceContext is null, the result is only logged.
                                if(devResp ==null || deviceContext==null){
                                    Log.e("getActivatorInstance" , "onActiveSuccess error object null");
                                }else{
                                    deviceContext.success(JsonResult.success(devResp).toString(), true, false);
                                }
                            }

                            @Override
                            public void onStep(String step, Object data) {
                                Log.i("getActivatorInstance" , "onStep: " + step);
                            }
                        });

                startActivator(builder);
            }

            @Override
            public void onFailure(String errorCode,String errorMsg) {
                // activatorContext has not been set yet on this path, so a later stop does not
                // answer this call again.
                resultError(context , errorCode , errorMsg);
            }
        });
    }

    /**
     * 开始ZigBee配网
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_startZigbeeActivator(final UZModuleContext context){
        if(!checkLogin(context)) return;
        final Long homeId = context.optLong("homeId" , -1);
        if(homeId<=0) {
            emptyError(context , "homeId");
            return;
        }

        final Activity activity = activity();
        if(activity == null){
            context.success(JsonResult.fail(1 , "无效的activity参数").toString(), true, true);
            return;
        }

        // After the checks above, the calling context is answered only on a token or activation
        // failure. Successes go to deviceContext, and activatorContext is not set on this path, so
        // a stop does not answer this call.
        TuyaHomeSdk.getActivatorInstance().newTuyaGwActivator().newSearcher()
                .registerGwSearchListener(new IGwSearchListener() {
            @Override
            public void onDevFind(final HgwBean gw) {
              // Each gateway the searcher reports fetches its own token for the home and starts a
              // gateway activator stored in mTuyaActivator, the same field the Wi-Fi path uses.
              TuyaHomeSdk.getActivatorInstance().getActivatorToken(homeId, new ITuyaActivatorGetToken() {
                  @Override
                  public void onSuccess(String token) {
                      TuyaGwActivatorBuilder builder = new TuyaGwActivatorBuilder()
                              .setToken(token)
                              .setContext(activity)
                              .setHgwBean(gw)
                              .setTimeOut(60)
                              .setListener(new ITuyaSmartActivatorListener() {
                                  @Override
                                  public void onError(String errorCode, String errorMsg) {
                                      // stopActivator runs before the error reply. The gateway
                                      // activator is destroyed first, and a context then held in
                                      // activatorContext receives its success reply ahead of this
                                      // error.
                                      stopActivator();
                                      resultError(context , errorCode ,errorMsg);
                                  }

                                  @Override
                                  public void onActiveSuccess(DeviceBean devResp) {
                                      if(devResp !=null && deviceContext!=null){
                                          resultSuccess(deviceContext , devResp , false);
                                      }
                                  }

                                  @Override
                                  public void onStep(String step, Object data) {
                                      Log.i("getGwActivatorInstance" , "onStep: " + step);
                                  }
                              });

                      // startGwActivator overwrites mTuyaActivator, so a Wi-Fi activator started
                      // earlier is no longer reachable through that field.
                      startGwActivator(builder);

                  }

                  @Override
                  public void onFailure(String errorCode,String errorMsg) {
                      resultError(context , errorCode ,  errorMsg);
                  }
              });
            }

        });
    }

    /**
     * 停止配网
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_stopActivator(final UZModuleContext context){
        // Stops the Wi-Fi, gateway and sub-device activators and the BLE scan. Whichever stop
        // first finds a pending activatorContext answers it, then this call is answered with
        // success. deviceContext is kept, unlike in jsmethod_removeActivatorListener.
        stopActivator();
        stopBleActivator();
        resultSuccess(context , "");
    }


    /**
     * 开始蓝牙配网
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_startBleActivator(final UZModuleContext context){
        if(!checkLogin(context)) return;
        final Long homeId = context.optLong("homeId" , -1);
        if(homeId<=0) {
            emptyError(context , "homeId");
            return;
        }
        final Activity activity = activity();
        if(activity == null){
            context.success(JsonResult.fail(1 , "无效的activity参数").toString(), true, true);
            return;
        }

        final String ssid = context.optString("ssid","");
        final String password = context.optString("password","");
        // The scan runs with 60*1000, that is 60000, as its timeout argument and ScanType.SINGLE.
        // Pairing starts inside the scan callback for the devices the scan reports.
        TuyaHomeSdk.getBleOperator().startLeScan(60*1000, ScanType.SINGLE, new TyBleScanResponse() {
            @Override
            public void onResult(final ScanDeviceBean bean) {

                // Results without a bean or without a config type are ignored. The config type
                // decides between plain BLE pairing and dual-mode pairing that also carries Wi-Fi
                // data.
                if(bean==null || bean.getConfigType()==null) return;
                boolean isBle = true;

                // A device reporting "config_type_wifi" needs ssid. When ssid is blank, the
                // calling context gets an error and this scan result is dropped. The scan itself
                // is not stopped.
                if(bean.getConfigType().equals("config_type_wifi")){
                    if(StringUtils.isBlank(ssid)){
                        resultError(context , "双模设备必须要输入WIFI资料才可以配网");
                        return;
                    }

                    //双模设备需要携带WIFI资料配网
                    isBle = false;
                }

                if(isBle){
                    // Plain BLE pairing passes null instead of a parameter map, since no Wi-Fi
                    // data is sent.
                    TuyaHomeSdk.getBleManager().startBleConfig(homeId, bean.getUuid()
                            , null, new ITuyaBleConfigListener() {
                                @Override
                                public void onSuccess(DeviceBean bean) {
                                    if(bean !=null && deviceContext!=null){
                                        resultSuccess(deviceContext , bean , false);
                                    }
                                }

                                @Override
                                public void onFail(String code, String msg, Object handle) {
                                    // stopBleActivator runs before the error reply, so whatever
                                    // context is then held in activatorContext receives its
                                    // success reply first.
                                    stopBleActivator();
                                    resultError(context , code , msg);
                                }
                            });
                    // Set right after startBleConfig is issued, so stopBleActivator answers this
                    // call when pairing is ended from JavaScript.
                    activatorContext = context;
                }else{
                    //配网流程与wifi一致
                    TuyaHomeSdk.getActivatorInstance().getActivatorToken(homeId, new ITuyaActivatorGetToken() {
                        @Override
                        public void onSuccess(String token) {
                            // Dual-mode pairing follows the Wi-Fi flow. A token for the home is
                            // fetched, then ssid, password and token go to startBleConfig in a map
                            // under exactly those three keys.
                            Map<String, Object> param = new HashMap<>();
                            param.put("ssid", ssid);
                            param.put("password", password);
                            param.put("token", token);
                            TuyaHomeSdk.getBleManager().startBleConfig(homeId, bean.getUuid()
                                    , param, new ITuyaBleConfigListener() {
                                        @Override
                                        public void onSuccess(DeviceBean bean) {
                                            if(bean !=null && deviceContext!=null){
                                                resultSuccess(deviceContext , bean  , false);
                                            }
                                        }

                                        @Override
                                        public void onFail(String code, String msg, Object handle) {
                                            stopBleActivator();
                                            resultError(context ,code ,msg);
                                        }
                                    });
                        }

                        @Override
                        public void onFailure(String errorCode,String errorMsg) {
                            resultError(context  ,errorCode ,errorMsg);
                        }
                    });
                   // In the dual-mode branch activatorContext is set as soon as the token request
                   // is issued, before the token arrives.
                   activatorContext = context;
                }





            }
        });
    }

    //endregion

    //region 其他方法

    /**
     * 解密密码
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_getPassword(final UZModuleContext context){
        // Blank input is answered unchanged. Other text is passed through AESUtil.decrypt and the
        // result answered. This method needs neither init nor login.
        String passwd = context.optString("passwd" , "");
        if(!StringUtils.isBlank(passwd)) passwd = AESUtil.decrypt(passwd);
        resultSuccess(context , passwd);
    }

    /**
     * Holds the last ActivatorBuilder built by the Wi-Fi path. startActivator receives the builder
     * through a parameter of the same name, which shadows this field inside it.
     */
    private static ActivatorBuilder builder;

    /**
     * Shared by the Wi-Fi and gateway paths, so starting one replaces the reference held for the
     * other. mGwSubDevTuyaActivator below is written only by sub-device pairing.
     */
    private static ITuyaActivator mTuyaActivator;
    private static ITuyaActivator mGwSubDevTuyaActivator;

    /**
     * Creates a multi-mode activator from the builder, keeps it in mTuyaActivator so stopActivator
     * can reach it, and starts it.
     */
    private void startActivator(ActivatorBuilder builder) {
        mTuyaActivator = TuyaHomeSdk.getActivatorInstance().newMultiActivator(builder);
        mTuyaActivator.start();
    }

    /**
     * Same as startActivator but creates a gateway activator. It writes the same mTuyaActivator
     * field.
     */
    private void startGwActivator(TuyaGwActivatorBuilder builder) {
        mTuyaActivator = TuyaHomeSdk.getActivatorInstance().newGwActivator(builder);
        mTuyaActivator.start();
    }

    /**
     * Stops and destroys whichever activators are set and nulls their fields. activatorContext is
     * answered with success at most once, because the first block that finds it clears it. With no
     * activator set, activatorContext is left untouched.
     */
    private void stopActivator() {
        if (mTuyaActivator != null) {
            mTuyaActivator.stop();
            mTuyaActivator.onDestroy();
            mTuyaActivator = null;

            if(activatorContext!=null){
                resultSuccess(activatorContext , "");
                activatorContext = null;
            }
        }

        if(mGwSubDevTuyaActivator != null){
            mGwSubDevTuyaActivator.stop();
            mGwSubDevTuyaActivator.onDestroy();
            mGwSubDevTuyaActivator = null;

            if(activatorContext!=null){
                resultSuccess(activatorContext , "");
                activatorContext = null;
            }
        }
    }

    /**
     * Stops the BLE scan and, if an activatorContext is pending, answers it with success and
     * clears it. If the SDK returns no BLE operator, nothing happens.
     */
    private void stopBleActivator(){
        ITuyaBleOperator operator = TuyaHomeSdk.getBleOperator();

        if(operator != null){
            operator.stopLeScan();
            if(activatorContext!=null){
                resultSuccess(activatorContext , "");
                activatorContext = null;
            }
        }
    }

    /**
     * 获取设备可添加的控制指令
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_getDeviceCommandList(final UZModuleContext context){
        if(!checkLogin(context)) return;
        final Activity activity = activity();
        if(activity == null){
            context.success(JsonResult.fail(1 , "无效的activity参数").toString(), true, true);
            return;
        }else {
            String devId = context.optString("devId" , "");
            if(StringUtils.isBlank(devId)){
                emptyError(context , "devId");
                return;
            }

            // Fetches the dp operations a device offers for scene conditions, then rewrites each
            // TaskListBean's tasks map before answering.
            TuyaHomeSdk.getSceneManagerInstance().getDeviceConditionOperationList(devId, new ITuyaResultCallback<List<TaskListBean>>() {
                @Override
                public void onSuccess(List<TaskListBean> result) {
                    for (TaskListBean bean: result
                    ) {
                        // Boolean keys become the strings "true" and "false". Other keys and all
                        // values are copied unchanged, and the LinkedHashMap keeps the original
                        // order, so {true: "On", false: "Off"} becomes {"true": "On", "false":
                        // "Off"}.
                        LinkedHashMap<Object, String> map = new LinkedHashMap<>();
                        LinkedHashMap<Object, String> tasks = bean.getTasks();
                        for (Object key : tasks.keySet()) {
                            String value = tasks.get(key);
                            if(key instanceof Boolean){
                                map.put(((Boolean)key)?"true":"false" , value);
                            }else{
                                map.put(key , value);
                            }

                        }
                        // tasks is a public field of the SDK bean and is replaced in place, so the
                        // list answered below is the same list the SDK returned.
                        bean.tasks = map;
                    }
                    resultSuccess(context , result);
                }

                @Override
                public void onError(String errorCode, String errorMessage) {
                    resultError(context , errorCode , errorMessage);
                }
            });
        }
    }

    //endregion

    //region 新场景

    /**
     * 创建天气条件
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_createWeatherCondition(final UZModuleContext context){
        if(!checkLogin(context)) return;
        Long homeId = context.optLong("homeId" , -1);
        // Weather conditions only need homeId to be non-negative, so 0 passes.
        if(homeId<0) {
            context.success(JsonResult.fail(1 , "无效HomeId").toString(), true, true);
            return;
        }

        String type = context.optString("type" , "");
        if(StringUtils.isBlank(type)){
            emptyError(context , "type");
            return;
        }

        String value = context.optString("value" , "");
        if(StringUtils.isBlank(value)){
            emptyError(context,"value");
            return;
        }

        String valueName = context.optString("valueName" , "");
        if(StringUtils.isBlank(valueName)){
            emptyError(context , "valueName");
            return;
        }

        String userData = context.optString("userData" , "");

        // For types that TuyaSdkCommon.isTemp accepts, value must pass TuyaSdkCommon.isInteger
        // because it later goes through Integer.valueOf. Other types use value as an enum key.
        if(TuyaSdkCommon.isTemp(type) && !TuyaSdkCommon.isInteger(value)){
            resultError(context , "气温需要是数字!");
            return;
        }

        // symbol defaults to "==" and is used only when building temperature rules.
        String symbol = context.optString("symbol" , "==");

        // The condition needs a place, so the home's coordinates are resolved to a city. Either
        // failure is answered with a fixed message instead of the SDK's text.
        TuyaHomeSdk.newHomeInstance(homeId).getHomeDetail(new ITuyaHomeResultCallback() {
            @Override
            public void onSuccess(HomeBean bean) {
                TuyaHomeSdk.getSceneManagerInstance().getCityByLatLng(String.valueOf(bean.getLon()), String.valueOf(bean.getLat()), new ITuyaResultCallback<PlaceFacadeBean>() {
                    @Override
                    public void onSuccess(PlaceFacadeBean placeFacadeBean) {
                        if(placeFacadeBean==null || placeFacadeBean.getCity()==null){
                            resultError(context , "无效城市资料");
                        }else{
                            SceneCondition condition;
                            String title ,subTitle;
                            // subTitle is province directly followed by city, with no separator. A
                            // temperature title is the weather name, the symbol text, the value
                            // and °C, so value 25 gives a title ending in "25°C". Other types use
                            // the weather name and valueName.
                            subTitle = placeFacadeBean.getProvince() + placeFacadeBean.getCity();
                            Rule rule;
                            if(TuyaSdkCommon.isTemp(type)){
                                title = TuyaSdkCommon.getWeatherName(type) + " " + TuyaSdkCommon.getSymbol(symbol) + " " + value + "°C";
                                rule = ValueRule.newInstance(type, symbol, Integer.valueOf(value));
                            }else{
                                title = TuyaSdkCommon.getWeatherName(type) + " " + valueName;
                                rule = EnumRule.newInstance(type,value);
                            }

                            // The condition goes into cacheMap under the new model's id. The
                            // model, type 0 for a condition and entity type "3", is what
                            // JavaScript keeps and later passes back in newScene's or
                            // updateScene's condition list.
                            condition = SceneCondition.createWeatherCondition(placeFacadeBean, type, rule);

                            TuyaCacheDateModel model = new TuyaCacheDateModel();
                            model.setSubTitle(subTitle);
                            model.setTitle(title);
                            model.setType(0);
                            model.setUserData(userData);
                            model.setEntityType("3");
                            cacheMap.put(model.getId() , condition);

                            resultSuccess(context , model);
                        }

                    }

                    @Override
                    public void onError(String errorCode, String errorMessage) {
                        resultError(context , "无效城市资料");
                    }
                });
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                resultError(context , "无效家庭资料");
            }
        });
    }

    /**
     * 创建定时条件
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_createTimeCondition(final UZModuleContext context){
        if(!checkLogin(context)) return;
        String week = context.optString("week" , "");
        if(StringUtils.isBlank(week)){
            emptyError(context,"week");
            return;
        }

        // week is a comma list of day flags, turned into a seven-character loops string. Entries
        // equal to "1" give "1", anything else gives "0", and missing positions are padded with
        // "0". So "1,0,1" becomes "1010000", and entries past the seventh are ignored.
        String[] weeks = week.split(",");
        String loops = "";

        for(int i =0; i<7;i++){
            if(i<weeks.length){
                if(weeks[i].equals("1")){
                    loops+="1";
                }else{
                    loops +="0";
                }
            }else {
                loops+="0";
            }
        }

        String time = context.optString("time" , "");
        if(StringUtils.isBlank(time)){
            emptyError(context,"time");
            return;
        }

        String userData = context.optString("userData" , "");

        SceneCondition condition;
        // The timer rule takes a fixed time zone id, the loops string built above and time. The
        // title and subtitle come from time and from TuyaSdkCommon.getWeekName applied to the raw
        // week entries.
        TimerRule rule = TimerRule.newInstance("Asia/Shanghai", loops, time, "20201130");
        String title = "定时 " + time;
        String subTitle = TuyaSdkCommon.getWeekName(weeks);
        condition = SceneCondition.createTimerCondition(subTitle,title,"timer",rule);

        // The returned model has type 0 for a condition and entity type "6". The SceneCondition
        // itself is stored in cacheMap under the model's id.
        TuyaCacheDateModel model = new TuyaCacheDateModel();
        model.setTitle(title);
        model.setSubTitle(subTitle);
        model.setType(0);
        model.setEntityType("6");
        model.setUserData(userData);

        cacheMap.put(model.getId() ,condition);
        resultSuccess(context , model);
    }

    /**
     * 创建设备条件
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_createDeviceCondition(final UZModuleContext context){
        if(!checkLogin(context)) return;
        // homeId only needs to be non-negative. value decides the rule kind below, while valueName
        // is display text used as the subtitle.
        Long homeId = context.optLong("homeId" , -1);
        if(homeId<0) {
            context.success(JsonResult.fail(1 , "无效HomeId").toString(), true, true);
            return;
        }

        String devId = context.optString("devId" , "");
        if(StringUtils.isBlank(devId)){
            emptyError(context , "devId");
            return;
        }

        String dp = context.optString("dp" , "");
        if(StringUtils.isBlank(dp)){
            emptyError(context , "dp");
            return;
        }

        String value = context.optString("value" ,"");

        if(StringUtils.isBlank(value)){
            emptyError(context , "value");
            return;
        }

        String valueName = context.optString("valueName" ,"");
        if(StringUtils.isBlank(valueName)){
            emptyError(context , "valueName");
            return;
        }

        final String userData = context.optString("userData" , "");

        String symbol = context.optString("symbol" , "==");

        // The device is looked up in the home's device list so its name and icon can fill the
        // returned model.
        TuyaHomeSdk.newHomeInstance(homeId).getHomeDetail(new ITuyaHomeResultCallback() {
            @Override
            public void onError(String errorCode, String errorMsg) {
                resultError(context , errorCode ,errorMsg);
            }

            @Override
            public void onSuccess(HomeBean bean) {
               if(bean==null || bean.getDeviceList()==null || bean.getDeviceList().isEmpty()){
                   resultError(context , "没有找到任何设备资料");
               }else{
                   // nothing stays true when no device in the home has devId. That case is then
                   // reported as an error.
                   boolean nothing = true;
                   for (DeviceBean deviceBean:bean.getDeviceList()
                        ) {
                       if(deviceBean.getDevId().equals(devId)){
                           nothing = false;
                           String title,subTitle;
                           title = deviceBean.getName();
                           subTitle = valueName;

                           SceneCondition condition;
                           Rule rule;
                           // "true" and "false" build a BoolRule, an integer string a ValueRule, and
                           // any other value, such as an enum dp's, an EnumRule.
                           if("true".equals(value) || "false".equals(value)){
                                rule = BoolRule.newInstance(dp,"true".equals(value));
                            }else if(TuyaSdkCommon.isInteger(value)){
                                rule = ValueRule.newInstance(dp, symbol, Integer.valueOf(value));
                           }else {
                                rule = EnumRule.newInstance(dp, value);
                           }
                           condition = SceneCondition.createDevCondition(deviceBean, dp, rule);
                           // entitySubIds is dp with every "dp" text removed, so both "dp1" and
                           // "1" give "1".
                           condition.setEntitySubIds(dp.replace("dp" , ""));

                           // Type 0 marks a condition and entity type "1" a device. The
                           // SceneCondition is stored in cacheMap under the model's id.
                           TuyaCacheDateModel model = new TuyaCacheDateModel();
                           model.setType(0);
                           model.setSubTitle(subTitle);
                           model.setTitle(title);
                           model.setIconUrl(deviceBean.getIconUrl());
                           model.setUserData(userData);
                           model.setEntityType("1");

                           cacheMap.put(model.getId() , condition);
                           resultSuccess(context , model);
                       }
                   }

                   if(nothing){
                       resultError(context , "没有找到任何设备资料");
                   }
               }
            }
        });

    }

    /**
     * 创建设备任务
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_createDeviceTask(final UZModuleContext context){
        if(!checkLogin(context)) return;

        Long homeId = context.optLong("homeId" , -1);
        if(homeId<0) {
            context.success(JsonResult.fail(1 , "无效HomeId").toString(), true, true);
            return;
        }

        String devId = context.optString("devId" , "");
        if(StringUtils.isBlank(devId)){
            emptyError(context , "devId");
            return;
        }

        String dp = context.optString("dp" , "");
        if(StringUtils.isBlank(dp)){
            emptyError(context , "dp");
            return;
        }

        // value is read with opt, so it keeps its JSON type. Only a null value is refused.
        final Object value = context.opt("value");
        if(value==null){
            emptyError(context , "value");
            return;
        }

        String valueName = context.optString("valueName" ,"");
        if(StringUtils.isBlank(valueName)){
            emptyError(context , "valueName");
            return;
        }

        Map<String , Object> map = new HashMap<>();
        map.put(dp , value);

        final String userData = context.optString("userData" , "");

        TuyaHomeSdk.newHomeInstance(homeId).getHomeDetail(new ITuyaHomeResultCallback() {
            @Override
            public void onError(String errorCode, String errorMsg) {
                resultError(context ,errorCode ,errorMsg);
            }

            @Override
            public void onSuccess(HomeBean bean) {
                if(bean==null || bean.getDeviceList()==null || bean.getDeviceList().isEmpty()){
                    resultError(context , "没有找到任何设备资料");
                }else{
                    boolean nothing = true;
                    for (DeviceBean deviceBean:bean.getDeviceList()
                    ) {
                        if(deviceBean.getDevId().equals(devId)){
                            nothing = false;
                            String title,subTitle;
                            title = deviceBean.getName();
                            subTitle = valueName;

                            Map<String,Object> map =  new HashMap<>();

                            // A string "true" or "false" becomes a Boolean. Any other value,
                            // including an actual Boolean, goes in unchanged, since a Boolean
                            // never equals a String. So "true" becomes true, while 50 stays 50.
                            if(value.equals("true") || value.equals("false"))
                                map.put(dp , value.equals("true"));
                            else
                                map.put(dp,value);

                            // createDpTask returns the SceneTask synchronously from devId and the
                            // one-entry map. It is cached with a model of type 1, which marks a
                            // task.
                            SceneTask task = TuyaHomeSdk.getSceneManagerInstance().createDpTask(
                                    devId, map);

                            TuyaCacheDateModel model = new TuyaCacheDateModel();
                            model.setTitle(title);
                            model.setSubTitle(subTitle);
                            model.setType(1);
                            model.setIconUrl(deviceBean.getIconUrl());
                            model.setEntityType("1");
                            model.setUserData(userData);
                            cacheMap.put(model.getId() , task);

                            resultSuccess(context , model);
                        }
                    }

                    if(nothing){
                        resultError(context , "没有找到任何设备资料");
                    }
                }
            }
        });

    }

    /**
     * 创建延时任务
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_createDelayTask(final UZModuleContext context){
        if(!checkLogin(context)) return;

        // minute defaults to 0 and second to 1, so a call with neither gives a delay of 0 minutes
        // and 1 second. TuyaSdkCommon.formatShowTimeName renders the pair for the subtitle.
        int minute = context.optInt("minute" , 0);
        int second = context.optInt("second",1);
        String userData = context.optString("userData","");

        String time = TuyaSdkCommon.formatShowTimeName(minute,second);

        TuyaCacheDateModel model = new TuyaCacheDateModel();
        model.setType(1);
        model.setTitle("延时");
        model.setSubTitle(time);
        model.setUserData(userData);
        model.setEntityType("6");
        // The delay task is cached like a device task. newScene and updateScene refuse a task list
        // whose last resolved task has entity id "delay".
        SceneTask task = TuyaHomeSdk.getSceneManagerInstance().createDelayTask(minute,second);
        cacheMap.put(model.getId(),task);
        resultSuccess(context , model);
    }

    /**
     * 创建场景
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_newScene(final UZModuleContext context){
        if(!checkLogin(context)) return;

       Long homeId = context.optLong("homeId" , -1);
        if(homeId<0) {
            context.success(JsonResult.fail(1 , "无效HomeId").toString(), true, true);
            return;
        }

        // condition may be empty: splitting "" gives one empty id, which finds nothing in
        // cacheMap, so the scene gets no conditions. task is required and split the same way.
        String condition = context.optString("condition", "");
        String[] conditionIdList = condition.split(",");

        String task = context.optString("task", "");
        if(StringUtils.isBlank(task)){
            emptyError(context ,"task");
            return;
        }

        String[] taskIdList = task.split(",");

        String name = context.optString("name" ,"");
        if(StringUtils.isBlank(name)){
            emptyError(context , "name");
            return;
        }

        String color = context.optString("color" ,"");
        if(StringUtils.isBlank(color)){
            emptyError(context , "color");
            return;
        }

        // matchType defaults to 1 and is passed unchanged to createScene.
        int matchType = context.optInt("matchType" , 1);

        // Ids are resolved only against cacheMap. Ids that are missing, or that point to the other
        // kind of object, are skipped without an error. List order follows the order of the ids
        // given.
        final ArrayList<SceneCondition> conditions = new ArrayList<>();
        Object object;
        for (String id: conditionIdList
             ) {
            object = TuyaModel.cacheMap.get(id);
            if(object!=null &&object instanceof SceneCondition){
                object = (SceneCondition)object;
                conditions.add((SceneCondition) object);
            }
        }

        final ArrayList<SceneTask> tasks = new ArrayList<>();

        SceneTask lastTask = null;
        for(String id : taskIdList){
            object = TuyaModel.cacheMap.get(id);
            if(object!=null && object instanceof SceneTask) {
                tasks.add((SceneTask) object);
                lastTask = (SceneTask)object;
            }
        }

        // The check uses the last task that resolved, not the last id in the string.
        if(lastTask!=null && "delay".equals(lastTask.getEntityId())){
            resultError(context , "最后一个任务不能是延时");
            return;
        }

        List<PreCondition> preConditions = new ArrayList<>();
        String loop = context.optString("loop","1111111");
        int cityId = context.optInt("cityId",0);
        String cityName = context.optString("cityName" , "");
        // A precondition is added only when cityId is non-zero. It is a timeCheck over the whole
        // day on the days in loop, which defaults to "1111111", using the JVM's default time zone
        // id.
        if (cityId != 0) {
            PreCondition preCondition = new PreCondition();
            PreConditionExpr expr = new PreConditionExpr();
            expr.setCityName(cityName);
            expr.setCityId(String.valueOf(cityId));
            expr.setLoops(loop);
            expr.setTimeInterval("allDay");
            preCondition.setCondType("timeCheck");
            expr.setTimeZoneId(TimeZone.getDefault().getID());
            preCondition.setExpr(expr);
            preConditions.add(preCondition);
        }

        TuyaHomeSdk.getSceneManagerInstance().createScene(homeId
                , name
                , true
                , ""
                , color
                , ""
                , conditions
                , tasks
                , preConditions
                , matchType
                , new ITuyaResultCallback<SceneBean>() {
            @Override
            public void onSuccess(SceneBean result) {
                // cacheMap is cleared after creation, which drops every cached condition and task,
                // including ones this scene did not use. A scene with conditions is then enabled,
                // and the created SceneBean is answered whether enabling succeeds or fails.
                cacheMap.clear();
                final SceneBean entity = result;
                if(conditions.size()>0){
                    TuyaHomeSdk.newSceneInstance(result.getId()).enableScene(result.getId(), new IResultCallback() {
                        @Override
                        public void onError(String code, String error) {
                            resultSuccess(context  , entity);
                        }

                        @Override
                        public void onSuccess() {
                            resultSuccess(context  , entity);
                        }
                    });
                }else{
                    resultSuccess(context , result);
                }
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                resultError(context , errorCode , errorMessage);
            }
        });

    }

    /**
     * 缓存场景资料
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_cacheScene(final UZModuleContext context){
        if(!checkLogin(context)) return;

        Long homeId = context.optLong("homeId" , -1);
        if(homeId<0) {
            context.success(JsonResult.fail(1 , "无效HomeId").toString(), true, true);
            return;
        }

        // Builds an editable view of an existing scene: the scene bean plus display models for its
        // conditions and tasks, whose ids are the scene's own condition and action ids.
        final String sceneId = context.optString("sceneId" , "");
        if(StringUtils.isBlank(sceneId)){
            emptyError(context , "sceneId");
            return;
        }

        TuyaHomeSdk.newHomeInstance(homeId).getHomeDetail(new ITuyaHomeResultCallback() {
            @Override
            public void onSuccess(HomeBean bean) {
                bean.getDeviceList();
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                resultError(context , "无效家放资料");
            }
        });

        TuyaHomeSdk.newHomeInstance(homeId).getHomeDetail(new ITuyaHomeResultCallback() {
            @Override
            public void onSuccess(HomeBean bean) {
                // deviceList is what toDataModel uses to tell device entries from the other
                // entries of the scene.
                List<DeviceBean> deviceList = bean.getDeviceList();

                TuyaHomeSdk.getSceneManagerInstance().getSceneList(homeId, new ITuyaResultCallback<List<SceneBean>>() {
                    @Override
                    public void onSuccess(List<SceneBean> result) {
                        if(!result.isEmpty()){
                            for (SceneBean bean: result
                                 ) {
                                if(bean.getId().equals(sceneId)){
                                    //清空缓存
                                    cacheMap.clear();

                                    // The cache is cleared before building the reply, so create*
                                    // results made earlier are dropped. The models returned here
                                    // are not put into cacheMap, and updateScene resolves their
                                    // ids against the scene's existing conditions and actions
                                    // instead.
                                    Map<String , Object> map = new HashMap<>();
                                    // The reply map holds "scene" with the SceneBean, "condition"
                                    // with the condition models and "task" with the task models,
                                    // each list in the scene's order.
                                    map.put("scene" , bean);

                                    List<TuyaCacheDateModel> conditionList = new ArrayList<>();
                                    if(bean.getConditions()!=null){
                                        for (SceneCondition condition: bean.getConditions()
                                             ) {
                                            TuyaCacheDateModel model = toDataModel(condition , deviceList);
                                            conditionList.add(model);
                                        }
                                    }
                                    map.put("condition" , conditionList);

                                    List<TuyaCacheDateModel> taskList = new ArrayList<>();
                                    if(bean.getActions()!=null){
                                        for (SceneTask task: bean.getActions()
                                             ) {
                                            TuyaCacheDateModel model = toDataModel(task , deviceList);
                                            taskList.add(model);
                                        }
                                    }
                                    map.put("task" , taskList);

                                    resultSuccess(context ,map);
                                    return;
                                }
                            }

                            // Reached when the list is non-empty but holds no scene with sceneId.
                            resultError(context , "找不到场景信息");

                        }else{
                            resultError(context , "找不到场景信息");
                        }
                    }

                    @Override
                    public void onError(String errorCode, String errorMessage) {
                        resultError(context , errorMessage);
                    }
                });
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                resultError(context  ,"无效家放资料");
            }
        });
    }

    /**
     * 更新场景
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_updateScene(final UZModuleContext context){
        if(!checkLogin(context)) return;

        Long homeId = context.optLong("homeId" , -1);
        if(homeId<0) {
            context.success(JsonResult.fail(1 , "无效HomeId").toString(), true, true);
            return;
        }

        final String sceneId = context.optString("sceneId" , "");
        if(StringUtils.isBlank(sceneId)){
            emptyError(context , "sceneId");
            return;
        }

        String condition = context.optString("condition","");
        // condition and task are comma lists that may mix two kinds of id: ids from create* calls,
        // found in cacheMap, and ids of the scene's existing conditions or actions, as returned by
        // cacheScene.
        final String[] conditionIdList = condition.split(",");
        String task = context.optString("task" , "");
        if(StringUtils.isBlank(task)){
            emptyError(context , "task");
            return;
        }

        String[] taskIdList = task.split(",");

        String name = context.optString("name" ,"");
        if(StringUtils.isBlank(name)){
            emptyError(context , "name");
            return;
        }

        String color = context.optString("color","");
        if(StringUtils.isBlank(color)){
            emptyError(context , "color");
            return;
        }

        // matchType defaults to 1, as in newScene.
        final int matchType = context.optInt("matchType" , 1);

        TuyaHomeSdk.newHomeInstance(homeId).getHomeDetail(new ITuyaHomeResultCallback() {
            @Override
            public void onSuccess(HomeBean bean) {
               // The home detail request must succeed before the scene list is queried. Its
               // failure is answered with the SDK code and message.
               TuyaHomeSdk.getSceneManagerInstance().getSceneList(homeId, new ITuyaResultCallback<List<SceneBean>>() {
                   @Override
                   public void onSuccess(List<SceneBean> result) {
                       if(!result.isEmpty()){
                           boolean isOK = false;
                           for (SceneBean bean: result
                                ) {
                               if(bean.getId().equals(sceneId)){
                                   isOK = true;

                                   final ArrayList<SceneCondition> conditions = new ArrayList<>();
                                   Object object;

                                   for (String id: conditionIdList
                                   ) {
                                       // Empty ids, such as the single "" from splitting an empty
                                       // condition string, are skipped.
                                       if(id==null || id.isEmpty()) continue;

                                       // cacheMap is tried first, then the scene's current
                                       // conditions. An id found in neither is dropped silently.
                                       // For "c1,old7", where c1 came from
                                       // jsmethod_createTimeCondition and old7 from cacheScene,
                                       // the new list is the cached timer condition followed by
                                       // the existing condition old7.
                                       object = TuyaModel.cacheMap.get(id);
                                       if(object!=null &&object instanceof SceneCondition){
                                           conditions.add((SceneCondition) object);
                                       }else if(bean.getConditions()!=null){
                                           for (SceneCondition entity : bean.getConditions()
                                                ) {
                                               if(entity.getId().equals(id)){
                                                   conditions.add(entity);
                                                   break;
                                               }
                                           }
                                       }
                                   }

                                   final ArrayList<SceneTask> tasks = new ArrayList<>();

                                   SceneTask lastTask = null;
                                   for(String id : taskIdList){
                                       if(id==null || id.isEmpty()) continue;

                                       object = TuyaModel.cacheMap.get(id);
                                       if(object!=null && object instanceof SceneTask) {
                                           tasks.add((SceneTask) object);
                                           lastTask = (SceneTask)object;
                                       }else if(bean.getActions()!=null){
                                           // Tasks resolve the same way. lastTask tracks the last
                                           // task resolved from either source.
                                           for (SceneTask taks : bean.getActions()
                                                ) {
                                               if(taks.getId().equals(id)){
                                                  tasks.add(taks);
                                                  lastTask = taks;
                                                  break;
                                               }
                                           }
                                       }
                                   }


                                   // Same rule as in newScene: a scene whose last resolved task is
                                   // a delay is refused before anything is modified.
                                   if(lastTask!=null && "delay".equals(lastTask.getEntityId())){
                                       resultError(context , "最后一个任务不能是延时");
                                       return;
                                   }

                                   // The fetched SceneBean is changed in place and sent whole to
                                   // modifyScene, so fields not set here are sent with the values
                                   // the scene list returned.
                                   bean.setActions(tasks);
                                   bean.setConditions(conditions);
                                   bean.setName(name);
                                   bean.setDisplayColor(color);
                                   bean.setMatchType(matchType);

                                   TuyaHomeSdk.newSceneInstance(sceneId).modifyScene(bean, new ITuyaResultCallback<SceneBean>() {
                                       @Override
                                       public void onSuccess(SceneBean result) {
                                           resultSuccess(context , result);
                                       }

                                       @Override
                                       public void onError(String errorCode, String errorMessage) {
                                           resultError(context , errorMessage);
                                       }
                                   });

                                   // Stops at the first scene with a matching id. isOK records
                                   // that one was found, so the not-found reply below is skipped.
                                   break;
                               }
                           }

                           if(!isOK){
                               resultError(context , "找不到场景信息");
                           }
                       }else{
                           resultError(context , "找不到场景信息");
                       }
                   }

                   @Override
                   public void onError(String errorCode, String errorMessage) {
                       resultError(context , errorMessage);
                   }
               });
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                resultError(context , errorCode  ,errorMsg);
            }
        });
    }

    //endregion

    /**
     * 更改设备名称
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_renameDevice(final UZModuleContext context){
        if(!checkLogin(context)) return;
        String devId = context.optString("devId" ,"");
        if(StringUtils.isBlank(devId)){
            emptyError(context , "devId");
            return;
        }

        String deviceName = context.optString("name" , "");
        if(StringUtils.isBlank(deviceName)){
            emptyError(context , "name");
            return;
        }

        // Renames through a fresh device instance built from devId. No device listener is
        // registered here.
        TuyaHomeSdk.newDeviceInstance(devId).renameDevice(deviceName, new IResultCallback() {
            @Override
            public void onError(String code, String error) {
                resultError(context , error);
            }

            @Override
            public void onSuccess() {
                resultSuccess(context  ,"");
            }
        });
    }

    /**
     * 设置全局配网界面
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_startDeviceActiveAction(final UZModuleContext context){
        final Activity activity = activity();
        if(activity == null){
            context.success(JsonResult.fail(1 , "无效的activity参数").toString(), true, true);
            return;
        }

        Long homeId = context.optLong("homeId" , -1);
        if(homeId<0) {
            context.success(JsonResult.fail(1 , "无效HomeId").toString(), true, true);
            return;
        }

        resultError(context ,"配网界面未实现");
    }

    /**
     * 添加场景
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_addScene(final UZModuleContext context){
        if(!checkLogin(context)) return;
         Long homeId = context.optLong("homeId", 0);
        if (homeId <= 0) {
            context.success(JsonResult.fail(1 , "无效HOMEID").toString(), true, true);
            return;
        }
        Activity activity = activity();
        if (activity == null) {
            context.success(JsonResult.fail(1 , "无效Activity").toString(), true, true);
            return;
        }

        resultError(context ,"添加场景未实现");
    }

    /**
     * 编辑场景
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_editScene(final UZModuleContext context){
        if(!checkLogin(context)) return;
        Long homeId = context.optLong("homeId" ,-1);
        if(homeId<=0){
            emptyError(context , "homeId");
            return;
        }

        String sceneId = context.optString("sceneId" , "");
        if(sceneId.isEmpty()){
            emptyError(context , "sceneId");
            return;
        }

        Activity activity = activity();
        if (activity == null) {
            context.success(JsonResult.fail(1 , "无效Activity").toString(), true, true);
            return;
        }

        resultError(context ,"编辑场景未实现");
    }

    /**
     * 跳转设备面板
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_gotoPanelViewControllerWithDevice(final UZModuleContext context){
        if(!checkLogin(context)) return;
        Long homeId = context.optLong("homeId" , -1);
        if(homeId<=0){
            emptyError(context , "homeId");
            return;
        }

        String devId = context.optString("devId" , "");
        if (devId.isEmpty()) {
            context.success(JsonResult.fail(1 , "无效设备ID").toString(), true, true);
            return;
        }

        resultError(context ,  "面板界面未实现");
    }

    /**
     * 清除面板缓存(直接返回成功)
     * @param context
     * @param JS方法回调
     */
    public void jsmethod_clearPanelCache(final UZModuleContext context){
        if(!checkLogin(context)) return;
        resultSuccess(context ,"");
    }

    //region 工具类

    private void resultError(final UZModuleContext context , Exception e){
        // Prints the stack trace and answers with code 99999 and the exception's message, which
        // can be null. As in the other one-shot helpers, the last argument is true, while listener
        // replies pass false.
        e.printStackTrace();
        context.success(JsonResult.fail(99999 , e.getMessage()).toString() , true , true);
    }

    private void resultError(final UZModuleContext context , String msg){
        // Plain failures use code 1 with the given text as the message.
        context.success(JsonResult.fail(1 , msg).toString() , true , true);
    }

    private void resultError(final UZModuleContext context , String code , String msg){
        // The SDK's string code becomes the numeric result code when it parses, otherwise 1. For
        // code "1004" and msg "timeout" the reply is fail(1004, "code:1004  msg:timeout"). A
        // non-numeric code such as "abc" gives code 1 with the same kind of text.
        int value = 1;
        StringBuilder sb = new StringBuilder();
        sb.append("code:").append(code).append("  ");
        sb.append("msg:").append(msg);
        try {
            value = Integer.valueOf(code);
        }catch (Exception e){
            value = 1;
        }
        context.success(JsonResult.fail(value , sb.toString()).toString(), true, true);
    }

    private void resultSuccess(final UZModuleContext context , Object data){
        // One-shot success reply that wraps data in JsonResult.success.
        context.success(JsonResult.success(data).toString(), true, true);
    }

    private void resultSuccess(final UZModuleContext context , Object data , boolean disconnect){
        // Success reply whose last argument the caller chooses. The activation callbacks pass
        // false so deviceContext stays usable for further devices.
        context.success(JsonResult.success(data).toString(), true, disconnect);
    }

    private void emptyError(final UZModuleContext context , String filed){
        // Code 1 with the field name, here the parameter filed, followed by a fixed
        // must-not-be-empty text.
        context.success(JsonResult.fail(1 , filed + "不能为空").toString() , true , true);
    }

    private boolean checkLogin(final UZModuleContext context){
        // Init is checked before login, so a caller that has done neither gets the init message. A
        // false return means the context has already been answered, so callers just return.
        if(!isInit){
            resultError(context ,"还没有执行init方法");
            return false;
        }

        if(!isLogin){
            resultError(context ,"你还没有登录!");
            return false;
        }

        return true;
    }

    /**
     * A non-null scene with no conditions is not automation, and neither is one with any condition
     * whose condType equals 99. Every other non-null scene is automation. A null bean also counts
     * as automation.
     */
    private boolean isAuto(SceneBean bean) {
        if (bean != null) {
            if(bean.getConditions()==null || bean.getConditions().isEmpty()){
                return false;
            }

            for (SceneCondition condition : bean.getConditions()
                    ) {
                Integer flag = 99;
                if (flag.equals(condition.getCondType())) return false;
            }
            return true;
        }

        return true;
    }

    /**
     * Turns a scene action into a task display model of type 1 whose id is the action's id, so
     * updateScene can match it back. An action whose entity id names no device in the list is
     * treated as a delay.
     */
    private TuyaCacheDateModel toDataModel(SceneTask task ,List<DeviceBean> deviceBeanList){
        TuyaCacheDateModel model = new TuyaCacheDateModel();
        model.setId(task.getId());
        model.setType(1);

        DeviceBean bean = findDevice(task.getEntityId() , deviceBeanList);
        //延时
        if(bean == null){
            model.setTitle("延时");
            // Delay actions keep minutes and seconds as strings in their executor properties. They
            // are parsed with Integer.valueOf, so "2" and "30" give the subtitle from
            // formatShowTimeName(2, 30).
            String min = (String) task.getExecutorProperty().get("minutes");
            String second = (String) task.getExecutorProperty().get("seconds");
            model.setSubTitle(TuyaSdkCommon.formatShowTimeName(Integer.valueOf(min) , Integer.valueOf(second)));
            model.setEntityType("6");
        }else{
            model.setTitle(bean.getName());
            model.setIconUrl(bean.getIconUrl());
            // Only the first entry of getActionDisplayNew is used. Its strings are joined with a
            // space after each, so ["Switch", "On"] becomes "Switch On " with a trailing space.
            for (String key:task.getActionDisplayNew().keySet()
                 ) {
                List<String> list = (List<String>) task.getActionDisplayNew().get(key);
                StringBuilder sb = new StringBuilder();
                for (String text : list
                ) {
                    sb.append(text).append(" ");
                }
                model.setSubTitle(sb.toString());
                break;
            }

            model.setEntityType("1");
        }

        return model;
    }

    /**
     * Turns a scene condition into a display model of type 0 keyed by the condition id. Both
     * branches copy entityType from the condition as text.
     */
    private TuyaCacheDateModel toDataModel(SceneCondition condition , List<DeviceBean> deviceBeanList){
        TuyaCacheDateModel model = new TuyaCacheDateModel();
        model.setId(condition.getId());
        model.setIconUrl("");
        model.setType(0);

        if("timer".equals(condition.getEntityId())){
            // Timer conditions read time and loops from the first expression object. Each
            // character of loops becomes one array entry, so "1010000" gives seven flags for
            // getWeekName.
            JSONObject object = (JSONObject) condition.getExpr().get(0);
            String time = (String)object.get("time");
            model.setTitle("定时:" + time);
            String loops = (String)object.get("loops");

            char[] letters = loops.toCharArray();

            List<String> list = new ArrayList<>();
            for (char value : letters ) {
                 list.add(String.valueOf(value));
            }
            String[] weeks = list.toArray(new String[list.size()]);
            String week = TuyaSdkCommon.getWeekName(weeks);
            model.setSubTitle(week);

            model.setEntityType(String.valueOf(condition.getEntityType()));
        }else{
            // When the entity is a device in the list, the entity name is the title, the
            // expression text the subtitle, and the device icon is set. Otherwise the two texts
            // are swapped and the icon stays empty.
            DeviceBean bean = findDevice(condition.getEntityId(),deviceBeanList);
            if(bean == null){
                model.setTitle(condition.getExprDisplay());
                model.setSubTitle(condition.getEntityName());
            }else{
                model.setTitle(condition.getEntityName());
                model.setSubTitle(condition.getExprDisplay());
                model.setIconUrl(bean.getIconUrl());
            }
            model.setEntityType(String.valueOf(condition.getEntityType()));
        }
        return model;
    }

    /**
     * Linear search by devId that returns null when nothing matches. deviceBeanList must not be
     * null, since the loop reads it directly.
     */
    private DeviceBean findDevice(String id , List<DeviceBean> deviceBeanList){
        for (DeviceBean bean: deviceBeanList
             ) {
            if(bean.getDevId().equals(id)){
                return bean;
            }
        }

        return null;
    }

    @Override
    public void onHomeAdded(long homeId) {
        // Home events are forwarded as the bare event name, for example "onHomeAdded", without the
        // home id. The context is kept open for later events.
        if(homeContext!=null){
            homeContext.success(JsonResult.success("onHomeAdded").toString() , true , false);
        }
    }

    @Override
    public void onHomeInvite(long homeId, String homeName) {
        if(homeContext!=null){
            homeContext.success(JsonResult.success("onHomeInvite").toString() , true , false);
        }
    }

    @Override
    public void onHomeRemoved(long homeId) {
        if(homeContext!=null){
            homeContext.success(JsonResult.success("onHomeRemoved").toString() , true , false);
        }
    }

    @Override
    public void onHomeInfoChanged(long homeId) {
        if(homeContext!=null){
            homeContext.success(JsonResult.success("onHomeInfoChanged").toString() , true , false);
        }
    }

    @Override
    public void onSharedDeviceList(List<DeviceBean> sharedDeviceList) {

    }

    @Override
    public void onSharedGroupList(List<GroupBean> sharedGroupList) {

    }

    @Override
    public void onServerConnectSuccess() {

    }

    @Override
    public void onDpUpdate(String devId, Map<String, Object> dpStr) {

    }

    @Override
    public void onRemoved(String devId) {
        // Device removal reported through IDeviceListener also goes to homeContext, as the bare
        // name "onRemoved".
        if(homeContext!=null){
            homeContext.success(JsonResult.success("onRemoved").toString() , true , false);
        }
    }

    @Override
    public void onStatusChanged(String devId, boolean online) {

    }

    @Override
    public void onNetworkStatusChanged(String devId, boolean status) {

    }

    @Override
    public void onDevInfoUpdate(String devId) {
        // Device info updates are forwarded to homeContext as "onDevInfoUpdate", without the
        // device id.
        if(homeContext!=null){
            homeContext.success(JsonResult.success("onDevInfoUpdate").toString() , true , false);
        }
    }

    @Override
    public void onSmartUpdateListener() {
        // Scene events reach sceneContext the same way, as bare event names with the context kept
        // open.
        if(sceneContext!=null){
            sceneContext.success(JsonResult.success("onSmartUpdateListener").toString() , true , false);
        }
    }

    @Override
    public void onCollectionsUpdateListener() {
        if(sceneContext!=null){
            sceneContext.success(JsonResult.success("onCollectionsUpdateListener").toString() , true , false);
        }
    }


    //endregion
}
