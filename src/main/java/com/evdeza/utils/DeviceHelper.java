/*
 * Builds a PanelBean for one device from the Tuya SDK's cached device data, for screens that show
 * that device's panel. getDps looks the device up, picks a panel type from its category, and for
 * most types makes two passes. The first pass walks the product schema and turns each recognised
 * data-point code into a typed bean through the private add*Date helpers. The second pass copies
 * each bean's current reading from the device's dps map and, for some kinds, swaps in a display
 * label or a low/medium/high level. The value pass finds each reading by the dp id the helper
 * copied from the schema, so the schema pass has to run first.
 */
package com.evdeza.utils;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.evdeza.bean.PanelBean;
import com.tuya.smart.android.device.bean.SchemaBean;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds no fields; every method is static and builds a new PanelBean on each call, so nothing is
 * shared between calls.
 */
public class DeviceHelper {

    /**
     * Returns a PanelBean that always has its panel type set. Beans for data points and their
     * values are added only for the panel types handled in the switch below. A panel type with no
     * case there, or 0 or 99, comes back with nothing else set by this method.
     */
    public static PanelBean getDps(String devId) {
        Map<String, Object> dpsMap;
        Map<String, String> dpNameMap;


        PanelBean panelBean = new PanelBean();

        // Reads the device from the home SDK's in-memory data instance, so the schema, dps and
        // names are whatever that cache holds when this is called.
        DeviceBean device = TuyaHomeSdk.getDataInstance().getDeviceBean(devId);
        String productId = device.getDeviceCategory();

        // A "qt" category whose schema JSON text contains "PIR" anywhere is looked up as "renti"
        // instead. The check is a plain substring test on the raw schema string, not a match on a
        // parsed code.
        if (productId.equals("qt") && device.getProductBean().getSchemaInfo().getSchema().contains("PIR") ){
            productId = "renti";
        }
        // The numeric panel type picks the case in the switch below. Types 0 and 99 skip schema
        // parsing entirely.
        int panelType = DealValueUtils.devPanelType(productId);

        panelBean.setPanelType(panelType);

        // dpsMap holds current readings keyed by dp id, and dpNameMap holds names keyed by dp id.
        // Both are read only in the value passes below.
        dpsMap = device.getDps();
        dpNameMap = device.getDpName();
        Log.e("Jing","dpsMap: " + dpsMap.toString());

        // 暂无数据
        if (panelType == 0) {
            // The bean is returned with only its panel type set, because no schema is parsed for
            // this type.
            Log.e("Jing","暂无面板数据");
        }
        // 网关
        else if (panelType == 99){
            Log.e("Jing","网关设备");
        }
        else {

            String schemaStr = device.getProductBean().getSchemaInfo().getSchema();
            Log.e("Jing",schemaStr);
            // fastjson parses the schema text into one SchemaBean per data point. The code, id,
            // name and passive fields of each entry feed the helpers.
            List<SchemaBean> schemaList = JSONObject.parseArray(schemaStr, SchemaBean.class);

            switch (panelType) {
                //（1：面板开关、2：墙脚插座）
                case 1:
                // The two panel types share one branch: they build a switch list and an optional
                // countdown list from the same set of codes.
                case 2:
                    int num;
                    // The gang count comes from the highest switch_N that appears in the raw
                    // schema text, tested from 6 down. For example, a schema containing switch_1,
                    // switch_2 and switch_3 gives num = 3. A schema with none of them still gives
                    // 1.
                    if (schemaStr.contains("switch_6")) {
                        num = 6;
                    } else if (schemaStr.contains("switch_5")) {
                        num = 5;
                    } else if (schemaStr.contains("switch_4")) {
                        num = 4;
                    } else if (schemaStr.contains("switch_3")) {
                        num = 3;
                    } else if (schemaStr.contains("switch_2")) {
                        num = 2;
                    } else {
                        num = 1;
                    }
                    panelBean.setNum(num);
                    String code;
                    // Beans are appended in schema order, so that order decides the order of the
                    // switch and countdown lists. Codes not listed here are ignored.
                    for (SchemaBean schemaBean : schemaList) {

                        switch (schemaBean.getCode()){
                            case "switch_1":
                            // "switch_on" is stored under the code "switch_1". A schema that has
                            // both codes therefore yields two entries coded switch_1.
                            case "switch_on":
                                code = "switch_1";
                                addSwitchDate(panelBean,schemaBean,code);
                                break;
                            case "switch_2":
                                code = "switch_2";
                                addSwitchDate(panelBean,schemaBean,code);
                                break;
                            case "switch_3":
                                code = "switch_3";
                                addSwitchDate(panelBean,schemaBean,code);
                                break;
                            case "switch_4":
                                code = "switch_4";
                                addSwitchDate(panelBean,schemaBean,code);
                                break;
                            case "switch_5":
                                code = "switch_5";
                                addSwitchDate(panelBean,schemaBean,code);
                                break;
                            case "switch_6":
                                code = "switch_6";
                                addSwitchDate(panelBean,schemaBean,code);
                                break;
                            case "countdown":
                            // "countdown" is normalised to "countdown_1", in the same way
                            // switch_on is normalised.
                            case "countdown_1":
                                code = "countdown_1";
                                addCountdownDate(panelBean,schemaBean,code);
                                break;
                            case "countdown_2":
                                code = "countdown_2";
                                addCountdownDate(panelBean,schemaBean,code);
                                break;
                            case "countdown_3":
                                code = "countdown_3";
                                addCountdownDate(panelBean,schemaBean,code);
                                break;
                            case "countdown_4":
                                code = "countdown_4";
                                addCountdownDate(panelBean,schemaBean,code);
                                break;
                            case "countdown_5":
                                code = "countdown_5";
                                addCountdownDate(panelBean,schemaBean,code);
                                break;
                            case "countdown_6":
                                code = "countdown_6";
                                addCountdownDate(panelBean,schemaBean,code);
                                break;
                        }
                    }

                    //开关赋值
                    for(int i = 0 ; i < panelBean.getSwitchDps().size(); i ++){
                        // Each switch entry gets its on/off reading from dpsMap. A dp id missing
                        // from the map leaves the value as the bean's default.
                        String dpId = panelBean.getSwitchDps().get(i).getDpId();
                        if (dpsMap.containsKey(dpId)){
                            panelBean.getSwitchDps().get(i).setValue((Boolean) dpsMap.get(dpId));
                        }
                        // A name in the device's dpName map replaces the schema name that
                        // addSwitchDate set.
                        if (dpNameMap.containsKey(dpId)){
                            panelBean.getSwitchDps().get(i).setName(dpNameMap.get(dpId));
                        }
                    }
                    // The countdown list exists only after addCountdownDate has run at least once,
                    // hence the null check in the loop condition.
                    for (int t = 0 ; panelBean.getCountdownDps() != null && t < panelBean.getCountdownDps().size();t ++){
                        String dpId = panelBean.getCountdownDps().get(t).getDpId();
                        if (dpsMap.containsKey(dpId)){
                            panelBean.getCountdownDps().get(t).setValue((Integer) dpsMap.get(dpId));
                        }
                    }

                    break;

                //门磁 3
                case 3:
                    // Each matched code replaces any bean set earlier for it, so if the schema
                    // repeats a code the last entry wins. The same holds for the later sensor
                    // cases.
                    for (SchemaBean schemaBean : schemaList) {
                        switch (schemaBean.getCode()){
                            case "doorcontact_state":
                                panelBean.setDoorDps(addBooleanDate(schemaBean,"doorcontact_state"));
                                break;
                            case "battery_percentage":
                                panelBean.setBatteryDps(addValueDate(schemaBean,"battery_percentage",100,0,"%"));
                                break;
                            case "temper_alarm":
                                panelBean.setTemperAlarmDps(addBooleanDate(schemaBean,"temper_alarm"));
                                break;

                        }
                    }

                    //赋值
                    String str_doorDps = panelBean.getDoorDps().getDpId();
                    // The value pass reuses the dp id copied from the schema to find the current
                    // reading in dpsMap.
                    if (dpsMap.containsKey(str_doorDps)){
                        panelBean.getDoorDps().setValue((Boolean) dpsMap.get(str_doorDps));
                    }

                    String str_batteryDps3 = panelBean.getBatteryDps().getDpId();
                    if (dpsMap.containsKey(str_batteryDps3)){
                        int value = (int) dpsMap.get(str_batteryDps3);
                        panelBean.getBatteryDps().setValue(value);
                        // Percentage battery level: below 21 is low, above 70 is high, and the
                        // rest is medium. For example, 20 gives low, 21 and 70 give medium, and 71
                        // gives high.
                        if (value < 21){
                            panelBean.getBatteryDps().setLevel("低");
                        }else if(value > 70){
                            panelBean.getBatteryDps().setLevel("高");
                        }else {
                            panelBean.getBatteryDps().setLevel("中");
                        }
                    }

                    String str_temperAlarmDps = panelBean.getTemperAlarmDps().getDpId();
                    if (dpsMap.containsKey(str_temperAlarmDps)){
                        panelBean.getTemperAlarmDps().setValue((Boolean) dpsMap.get(str_temperAlarmDps));
                    }

                    break;

                //震动/门/方向传感器 4
                case 4:
                    // Only shock_state and battery_percentage are picked up here. Other schema
                    // codes are skipped.
                    for (SchemaBean schemaBean : schemaList) {
                        switch (schemaBean.getCode()){
                            case "shock_state":
                                //震动状态（vibration显示震动、normal显示正常、drop掉落tilt倾斜）
                                panelBean.setShockStateDps(addStringDate(schemaBean,"shock_state"));
                                break;
                            case "battery_percentage":
                                panelBean.setBatteryDps(addValueDate(schemaBean,"battery_percentage",100,0,"%"));
                                break;
                        }
                    }

                    //赋值
                    String str_shockStateDps = panelBean.getShockStateDps().getDpId();
                    if (dpsMap.containsKey(str_shockStateDps)){

                        //震动状态（vibration显示震动、normal显示正常、drop掉落tilt倾斜）
                        String state = (String) dpsMap.get(str_shockStateDps);
                        // Known states are mapped to Chinese labels. Any other string is shown as
                        // received, and a null reading becomes an empty string.
                        if (state != null){
                            String value;
                            switch (state){
                                case "normal":
                                    value = "正常";
                                    break;
                                case "vibration":
                                    value = "震动";
                                    break;
                                case "drop":
                                    value = "掉落";
                                    break;
                                case "tilt":
                                    value = "倾斜";
                                    break;
                                default:
                                    value = state;
                                    break;
                            }
                            panelBean.getShockStateDps().setValue(value);
                        }else {
                            panelBean.getShockStateDps().setValue("");
                        }
                    }

                    String str_batteryDps = panelBean.getBatteryDps().getDpId();
                    if (dpsMap.containsKey(str_batteryDps)){
                        int value = (int) dpsMap.get(str_batteryDps);
                        panelBean.getBatteryDps().setValue(value);
                        if (value < 21){
                            panelBean.getBatteryDps().setLevel("低");
                        }else if(value > 70){
                            panelBean.getBatteryDps().setLevel("高");
                        }else {
                            panelBean.getBatteryDps().setLevel("中");
                        }
                    }
                    break;

                // This case reads its battery on a 0–500 scale with no unit, unlike the percentage
                // batteries in the other cases.
                case 5:
                    for (SchemaBean schemaBean : schemaList) {
                        switch (schemaBean.getCode()){
                            case "prm_content":
                                panelBean.setPrmContentDps(addValueDate(schemaBean,"prm_content",100,0,"%"));
                                break;
                            case "battery":
                                panelBean.setBatteryDps(addValueDate(schemaBean,"battery",500,0,""));
                                break;
                            case "prm_temperature":
                                // The temperature bean is given a fixed range of -20 to 60 ℃.
                                // These limits come from this call, not from the schema.
                                panelBean.setPrmTemperatureDps(addValueDate(schemaBean,"prm_temperature",60,-20,"℃"));
                                break;
                        }
                    }

                    //赋值
                    String str_batteryDps5 = panelBean.getBatteryDps().getDpId();
                    if (dpsMap.containsKey(str_batteryDps5)){
                        int value = (int) dpsMap.get(str_batteryDps5);
                        panelBean.getBatteryDps().setValue(value);
                        // The thresholds here fit the 0–500 scale: below 100 is low, above 350 is
                        // high, and the rest is medium. For example, 99 gives low, 350 gives
                        // medium, and 351 gives high.
                        if (value < 100){
                            panelBean.getBatteryDps().setLevel("低");
                        }else if(value > 350){
                            panelBean.getBatteryDps().setLevel("高");
                        }else {
                            panelBean.getBatteryDps().setLevel("中");
                        }
                    }

                    String str_prmContentDps = panelBean.getPrmContentDps().getDpId();
                    if (dpsMap.containsKey(str_prmContentDps)){
                        panelBean.getPrmContentDps().setValue((int) dpsMap.get(str_prmContentDps));
                    }

                    String str_prmTemperature = panelBean.getPrmTemperatureDps().getDpId();
                    if (dpsMap.containsKey(str_prmTemperature)){
                        // The stored content and temperature are the raw integers from dpsMap. No
                        // scaling is applied to them here.
                        panelBean.getPrmTemperatureDps().setValue((int) dpsMap.get(str_prmTemperature));
                    }
                    break;

                //人体存在传感器 6
                case 6:
                    for (SchemaBean schemaBean : schemaList) {
                        switch (schemaBean.getCode()){
                            case "PIR":
                                // The PIR data point is kept as a boolean bean, filled from dpsMap
                                // in the value pass below.
                                panelBean.setPIRDps(addBooleanDate(schemaBean,"PIR"));
                                break;
                            case "battery":
                                panelBean.setBatteryDps(addValueDate(schemaBean,"battery",100,0,"%"));
                                break;
                        }
                    }

                    //赋值
                    String str_batteryDps6 = panelBean.getBatteryDps().getDpId();
                    if (dpsMap.containsKey(str_batteryDps6)){
                        int value = (int) dpsMap.get(str_batteryDps6);
                        panelBean.getBatteryDps().setValue(value);
                        if (value < 21){
                            panelBean.getBatteryDps().setLevel("低");
                        }else if(value > 70){
                            panelBean.getBatteryDps().setLevel("高");
                        }else {
                            panelBean.getBatteryDps().setLevel("中");
                        }
                    }

                    String str_PIRDps = panelBean.getPIRDps().getDpId();
                    if (dpsMap.containsKey(str_PIRDps)){
                        panelBean.getPIRDps().setValue((Boolean) dpsMap.get(str_PIRDps));
                    }
                    break;

                //水浸传感器 7
                case 7:
                    for (SchemaBean schemaBean : schemaList) {
                        switch (schemaBean.getCode()){
                            case "watersensor_state":
                                panelBean.setWaterDps(addStringDate(schemaBean,"watersensor_state"));
                                break;
                            case "battery_percentage":
                                panelBean.setBatteryDps(addValueDate(schemaBean,"battery_percentage",100,0,"%"));
                                break;
                        }
                    }
                    //赋值
                    String str_waterDps = panelBean.getWaterDps().getDpId();
                    if (dpsMap.containsKey(str_waterDps)){
                        String value = (String) dpsMap.get(str_waterDps);
                        // Only the exact string "alarm" shows as alarm. Every other value shows as
                        // normal.
                        if (value.equals("alarm")){
                            panelBean.getWaterDps().setValue("报警");
                        }else {
                            panelBean.getWaterDps().setValue("正常");
                        }
                    }

                    String str_batteryDps7 = panelBean.getBatteryDps().getDpId();
                    if (dpsMap.containsKey(str_batteryDps7)){
                        int value = (int) dpsMap.get(str_batteryDps7);
                        panelBean.getBatteryDps().setValue(value);
                        if (value < 21){
                            panelBean.getBatteryDps().setLevel("低");
                        }else if(value > 70){
                            panelBean.getBatteryDps().setLevel("高");
                        }else {
                            panelBean.getBatteryDps().setLevel("中");
                        }
                    }
                    break;

                //烟感传感器 8
                case 8:
                    for (SchemaBean schemaBean : schemaList) {
                        switch (schemaBean.getCode()){
                            case "smoke_sensor_state":
                                panelBean.setSmokeStateDps(addStringDate(schemaBean,"smoke_sensor_state"));
                                break;
                            case "battery_state":
                                // Here the battery is a text state, not a number, so it goes into
                                // a separate string bean rather than batteryDps.
                                panelBean.setBatteryStateDps(addStringDate(schemaBean,"battery_state"));
                                break;
                        }
                    }
                    //赋值
                    String str_smokeStateDps = panelBean.getSmokeStateDps().getDpId();
                    if (dpsMap.containsKey(str_smokeStateDps)){
                        String value = (String) dpsMap.get(str_smokeStateDps);
                        // The smoke state counts as alarm only when the reading is the string "2".
                        // Every other value shows as normal.
                        if (value.equals("2")){
                            panelBean.getSmokeStateDps().setValue("报警");
                        }else {
                            panelBean.getSmokeStateDps().setValue("正常");
                        }
                    }

                    String str_batteryStateDps = panelBean.getBatteryStateDps().getDpId();
                    if (dpsMap.containsKey(str_batteryStateDps)){
                        String value = (String) dpsMap.get(str_batteryStateDps);
                        // "high" and "middle" map to high and medium, and any other non-null
                        // string maps to low. A null reading leaves the value unset.
                        if (value != null){
                            if (value.equals("high")){
                                panelBean.getBatteryStateDps().setValue("高");
                            }else if(value.equals("middle")){
                                panelBean.getBatteryStateDps().setValue("中");
                            }else {
                                panelBean.getBatteryStateDps().setValue("低");
                            }
                        }

                    }
                    break;

                //可燃气体传感器 9
                case 9:
                    for (SchemaBean schemaBean : schemaList) {
                        switch (schemaBean.getCode()){
                            case "gas_sensor_state":
                                panelBean.setGasStateDps(addStringDate(schemaBean,"gas_sensor_state"));
                                break;
                            case "gas_sensor_value":
                                // The gas reading gets a fixed 0–1000 range with no unit. It is
                                // copied unchanged in the value pass.
                                panelBean.setGasValueDps(addValueDate(schemaBean,"gas_sensor_value",1000,0,""));
                                break;
                        }
                    }
                    //赋值
                    String str_gasStateDps = panelBean.getGasStateDps().getDpId();
                    if (dpsMap.containsKey(str_gasStateDps)){
                        String value = (String) dpsMap.get(str_gasStateDps);
                        // As with the water sensor, only "alarm" maps to the alarm label, and
                        // anything else shows as normal.
                        if (value.equals("alarm")){
                            panelBean.getGasStateDps().setValue("报警");
                        }else {
                            panelBean.getGasStateDps().setValue("正常");
                        }
                    }

                    String str_gasValueDps = panelBean.getGasValueDps().getDpId();
                    if (dpsMap.containsKey(str_gasValueDps)){
                        panelBean.getGasValueDps().setValue((int) dpsMap.get(str_gasValueDps));
                    }
                    break;

                //开合帘开关 10
                case 10:
                    for (SchemaBean schemaBean : schemaList) {
                        switch (schemaBean.getCode()){
                            case "control":
                                panelBean.setControlDps(addStringDate(schemaBean,"control"));
                                break;
                            case "percent_control":
                                panelBean.setPercentControlDps(addValueDate(schemaBean,"percent_control",100,0,"%"));
                                break;
                            case "percent_state":
                                panelBean.setPercentDps(addValueDate(schemaBean,"percent_state",100,0,"%"));
                                break;

                        }
                    }
                    //赋值
                    String str_controlDps = panelBean.getControlDps().getDpId();
                    if (dpsMap.containsKey(str_controlDps)){
                        panelBean.getControlDps().setValue((String) dpsMap.get(str_controlDps));
                        // The allowed commands open, stop and close are attached only when dpsMap
                        // already holds a reading for the control point.
                        String[] strings = {"open","stop","close"};
                        panelBean.getControlDps().setValues(strings);
                    }

                    // percent_control and percent_state go into separate beans, and each is copied
                    // only if dpsMap has its dp id.
                    String str_percentControlDps = panelBean.getPercentControlDps().getDpId();
                    if (dpsMap.containsKey(str_percentControlDps)){
                        panelBean.getPercentControlDps().setValue((int) dpsMap.get(str_percentControlDps));
                    }

                    String str_percentDps = panelBean.getPercentDps().getDpId();
                    if (dpsMap.containsKey(str_percentDps)){
                        panelBean.getPercentDps().setValue((int) dpsMap.get(str_percentDps));
                    }
                    break;

                case 12:

                    for (SchemaBean schemaBean : schemaList) {
                        switch (schemaBean.getCode()){
                            case "residual_electricity":
                                // residual_electricity is stored as the battery bean, so the level
                                // thresholds below match the percentage cases.
                                panelBean.setBatteryDps(addValueDate(schemaBean,"residual_electricity",100,0,"%"));
                                break;

                        }
                    }

                    // Uses the same percentage battery levels as the door and sensor cases: below
                    // 21 is low and above 70 is high.
                    String str_batteryDps12 = panelBean.getBatteryDps().getDpId();
                    if (dpsMap.containsKey(str_batteryDps12)){
                        int value = (int) dpsMap.get(str_batteryDps12);
                        panelBean.getBatteryDps().setValue(value);
                        if (value < 21){
                            panelBean.getBatteryDps().setLevel("低");
                        }else if(value > 70){
                            panelBean.getBatteryDps().setLevel("高");
                        }else {
                            panelBean.getBatteryDps().setLevel("中");
                        }
                    }


                    break;
            }
        }

        // The bean is returned whether or not any data point matched. Callers get whatever subset
        // of beans the schema supplied.
        return panelBean;
    }


    /**
     * Builds a switch entry from the schema's dp id and name, with the normalised code. It creates
     * the switch list on first use, then appends, so repeated calls grow the same list in schema
     * order.
     */
    private static void addSwitchDate(PanelBean panelBean, SchemaBean schemaBean,String code){
        PanelBean.SwitchDpsBean switchDpsBean = new PanelBean.SwitchDpsBean();
        switchDpsBean.setDpId(schemaBean.getId());
        switchDpsBean.setName(schemaBean.getName());
        switchDpsBean.setCode(code);
        if (panelBean.getSwitchDps() == null){
            panelBean.setSwitchDps(new ArrayList<>());
        }
        panelBean.getSwitchDps().add(switchDpsBean);
    }

    /**
     * Like addSwitchDate but for countdown entries. It sets no name, and copies passive only when
     * the schema has one, so a missing passive keeps the bean's default.
     */
    private static void addCountdownDate(PanelBean panelBean, SchemaBean schemaBean,String code) {
        PanelBean.CountdownDpsBean countdownDpsBean = new PanelBean.CountdownDpsBean();
        countdownDpsBean.setDpId(schemaBean.getId());
        countdownDpsBean.setCode(code);
        if (schemaBean.getPassive() != null){
            countdownDpsBean.setPassive(schemaBean.getPassive());
        }

        if (panelBean.getCountdownDps() == null){
            panelBean.setCountdownDps(new ArrayList<>());
        }
        panelBean.getCountdownDps().add(countdownDpsBean);
    }


    /**
     * Returns a new string bean holding the code, the schema dp id and the schema name. The caller
     * stores it and fills the value later.
     */
    private static PanelBean.StringBean addStringDate(SchemaBean schemaBean,String code){
        PanelBean.StringBean stringBean = new PanelBean.StringBean();
        stringBean.setCode(code);
        stringBean.setDpId(schemaBean.getId());
        stringBean.setName(schemaBean.getName());
        return stringBean;
    }

    /**
     * Same shape as addStringDate, but for boolean data points such as contact, tamper and PIR
     * states.
     */
    private static PanelBean.BooleanBean addBooleanDate(SchemaBean schemaBean,String code){
        PanelBean.BooleanBean booleanBean = new PanelBean.BooleanBean();
        booleanBean.setCode(code);
        booleanBean.setDpId(schemaBean.getId());
        booleanBean.setName(schemaBean.getName());
        return booleanBean;
    }

    /**
     * Builds a numeric bean whose max, min and unit come from the caller's arguments, not the
     * schema. Unlike the string and boolean helpers, it sets no name.
     */
    private static PanelBean.ValueBean addValueDate(SchemaBean schemaBean,String code,int max,int min,String unit){
        PanelBean.ValueBean valueBean = new PanelBean.ValueBean();
        valueBean.setCode(code);
        valueBean.setDpId(schemaBean.getId());
        valueBean.setMax(max);
        valueBean.setMin(min);
        valueBean.setUnit(unit);
        return valueBean;
    }
}
