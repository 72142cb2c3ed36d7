/*
 * Copies a MemberBean into a serializable holder that is read through getters.
 */
package com.evdeza.tuya;

import com.tuya.smart.home.sdk.bean.MemberBean;

import java.io.Serializable;

/**
 * A home member as queryMemberList answers it.
 */
public class TuyaMemberBean implements Serializable {

    private long memberId;
    private long homeId;
    private String account;
    private String nickName;
    /**
     * role and memberStatus keep the bean's integer codes unchanged. admin is stored on its own,
     * not worked out from role.
     */
    private int role;
    private boolean admin;
    private int memberStatus;

    /**
     * Overwrites all seven fields from the bean. Until it runs, the fields read 0, null or false,
     * and a null bean throws NullPointerException.
     */
    public void loadFromMemberBean(MemberBean bean) {
        this.memberId = bean.getMemberId();
        this.homeId = bean.getHomeId();
        this.account = bean.getAccount();
        this.nickName = bean.getNickName();
        this.role = bean.getRole();
        this.admin = bean.isAdmin();
        this.memberStatus = bean.getMemberStatus();
    }

    public long getMemberId() {
        return memberId;
    }

    public long getHomeId() {
        return homeId;
    }

    public String getAccount() {
        return account;
    }

    public String getNickName() {
        return nickName;
    }

    public int getRole() {
        return role;
    }

    public boolean isAdmin() {
        return admin;
    }

    public int getMemberStatus() {
        return memberStatus;
    }
}
