// Stand-in for the home SDK (com.tuya.smart.home.sdk.bean.scene.condition.rule.Rule): the rule of a scene condition, as the expression the cloud keeps.
package com.tuya.smart.home.sdk.bean.scene.condition.rule;

import java.util.List;

public class Rule {

    private final List<Object> expr;

    protected Rule(List<Object> expr) {
        this.expr = expr;
    }

    /** The expression: ["$name", operator, value], or for a timer one object of its fields. */
    public List<Object> getExpr() {
        return expr;
    }

    /** The rule as a reader sees it. */
    public String display() {
        return expr.size() == 3 ? expr.get(0).toString().substring(1) + " " + expr.get(1) + " " + expr.get(2) : "";
    }
}
