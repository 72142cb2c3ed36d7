// Stand-in for the home SDK (com.tuya.smart.home.sdk.bean.scene.condition.rule.ValueRule): a rule on a number compared with an operator.
package com.tuya.smart.home.sdk.bean.scene.condition.rule;

import java.util.Arrays;
import java.util.List;

public class ValueRule extends Rule {

    private ValueRule(List<Object> expr) {
        super(expr);
    }

    public static ValueRule newInstance(String type, String operator, int value) {
        return new ValueRule(Arrays.asList("$" + type, operator, value));
    }
}
