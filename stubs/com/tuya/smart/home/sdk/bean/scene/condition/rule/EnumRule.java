// Stand-in for the home SDK (com.tuya.smart.home.sdk.bean.scene.condition.rule.EnumRule): a rule on one value of an enumeration.
package com.tuya.smart.home.sdk.bean.scene.condition.rule;

import java.util.Arrays;
import java.util.List;

public class EnumRule extends Rule {

    private EnumRule(List<Object> expr) {
        super(expr);
    }

    public static EnumRule newInstance(String type, String value) {
        return new EnumRule(Arrays.asList("$" + type, "==", value));
    }
}
