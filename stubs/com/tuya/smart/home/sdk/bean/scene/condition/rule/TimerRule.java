// Stand-in for the home SDK (com.tuya.smart.home.sdk.bean.scene.condition.rule.TimerRule): a rule on the time of day, on the days of loops (Sunday first).
package com.tuya.smart.home.sdk.bean.scene.condition.rule;

import com.alibaba.fastjson.JSONObject;
import java.util.Collections;
import java.util.List;

public class TimerRule extends Rule {

    private TimerRule(JSONObject timer) {
        super(Collections.singletonList(timer));
    }

    public static TimerRule newInstance(String timeZoneId, String loops, String time, String date) {
        JSONObject timer = new JSONObject();
        timer.put("timeZoneId", timeZoneId);
        timer.put("loops", loops);
        timer.put("time", time);
        timer.put("date", date);
        return new TimerRule(timer);
    }
}
