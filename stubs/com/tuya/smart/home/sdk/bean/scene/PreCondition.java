// Stand-in for the home SDK (com.tuya.smart.home.sdk.bean.scene.PreCondition): a check a scene makes before it runs.
package com.tuya.smart.home.sdk.bean.scene;

public class PreCondition {

    private String condType;
    private PreConditionExpr expr;

    public String getCondType() {
        return condType;
    }

    public void setCondType(String condType) {
        this.condType = condType;
    }

    public PreConditionExpr getExpr() {
        return expr;
    }

    public void setExpr(PreConditionExpr expr) {
        this.expr = expr;
    }
}
