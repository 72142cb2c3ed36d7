// Stand-in for the home SDK (com.tuya.smart.home.sdk.bean.scene.condition.rule.BoolRule): a rule on a true or false value.
package com.tuya.smart.home.sdk.bean.scene.condition.rule;

import java.util.Arrays;
import java.util.List;

public class BoolRule extends Rule {

    private BoolRule(List<Object> expr) {
        super(expr);
    }

    public static BoolRule newInstance(String type, boolean value) {
        return new BoolRule(Arrays.asList("$" + type, "==", value));
    }
}
