/*
 * Copies a HomeBean's id, name, place and admin flag into a serializable holder that has getters
 * only.
 */
package com.evdeza.tuya;

import com.tuya.smart.home.sdk.bean.HomeBean;

import java.io.Serializable;

/**
 * The home's own information in EasyTuyaHomeBean: its id, name, place and whether the user is
 * its admin.
 */
public class EasyTuyaHomeModel implements Serializable {

    private long homeId;
    private String name;
    private String geoName;
    /**
     * Longitude and latitude are copied exactly as the bean gives them, with no range check.
     */
    private double lon;
    private double lat;
    private boolean admin;

    /**
     * This is the only way the fields get values: a new instance reads 0, null and false until it
     * runs. Every call overwrites all six fields, and a null bean throws NullPointerException.
     */
    public void loadFromHomeBean(HomeBean homeBean) {
        this.homeId = homeBean.getHomeId();
        this.name = homeBean.getName();
        this.geoName = homeBean.getGeoName();
        this.lon = homeBean.getLon();
        this.lat = homeBean.getLat();
        this.admin = homeBean.isAdmin();
    }

    public long getHomeId() {
        return homeId;
    }

    public String getName() {
        return name;
    }

    public String getGeoName() {
        return geoName;
    }

    public double getLon() {
        return lon;
    }

    public double getLat() {
        return lat;
    }

    public boolean isAdmin() {
        return admin;
    }
}
