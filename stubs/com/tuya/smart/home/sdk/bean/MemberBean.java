// Stand-in for the home SDK (com.tuya.smart.home.sdk.bean.MemberBean): a member of a home, or an invitation while memberStatus is INVITED.
package com.tuya.smart.home.sdk.bean;

public class MemberBean {

    private long memberId;
    private long homeId;
    private String uid;
    private String account;
    private String countryCode;
    private String nickName;
    private int role;
    private boolean admin;
    private int memberStatus;

    public long getMemberId() {
        return memberId;
    }

    public void setMemberId(long memberId) {
        this.memberId = memberId;
    }

    public long getHomeId() {
        return homeId;
    }

    public void setHomeId(long homeId) {
        this.homeId = homeId;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public int getMemberStatus() {
        return memberStatus;
    }

    public void setMemberStatus(int memberStatus) {
        this.memberStatus = memberStatus;
    }

    /** memberStatus of an invitation that its user has not yet answered. */
    public static final int INVITED = 1;
    /** memberStatus of a member. */
    public static final int ACCEPTED = 2;
}
