// Stand-in for the home SDK (com.tuya.smart.home.sdk.bean.scene.condition.ConditionListBean): a kind of scene condition offered to a scene editor.
package com.tuya.smart.home.sdk.bean.scene.condition;

/**
 * Empty here; the SDK's class carries the condition's details.
 */
public class ConditionListBean {
}
