/*
 * Adds a subtitle string to TuyaCacheDateModelBean for the scene editor.
 */
package com.evdeza.tuya;

import com.evdeza.bean.TuyaCacheDateModelBean;

/**
 * The scene-editor model that TuyaModel answers for a condition or task: the bean, with the
 * subtitle shown under its title.
 */
public class TuyaCacheDateModel extends TuyaCacheDateModelBean {

    /**
     * Starts as "" rather than null, so getSubTitle returns "" until it is set.
     */
    private String subTitle = "";

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }
}
