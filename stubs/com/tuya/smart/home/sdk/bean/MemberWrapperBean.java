// Stand-in for the home SDK (com.tuya.smart.home.sdk.bean.MemberWrapperBean): what a call gives to add or change a member.
package com.tuya.smart.home.sdk.bean;

public class MemberWrapperBean {

    private String account;
    private boolean autoAccept;
    private int role;
    private String countryCode;
    private String nickName;
    private long homeId;
    private long memberId;

    public String getAccount() {
        return account;
    }

    public boolean isAutoAccept() {
        return autoAccept;
    }

    public int getRole() {
        return role;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getNickName() {
        return nickName;
    }

    public long getHomeId() {
        return homeId;
    }

    public long getMemberId() {
        return memberId;
    }

    public static class Builder {

        private final MemberWrapperBean bean = new MemberWrapperBean();

        public Builder setAccount(String account) {
            bean.account = account;
            return this;
        }

        public Builder setAutoAccept(boolean autoAccept) {
            bean.autoAccept = autoAccept;
            return this;
        }

        public Builder setRole(int role) {
            bean.role = role;
            return this;
        }

        public Builder setCountryCode(String countryCode) {
            bean.countryCode = countryCode;
            return this;
        }

        public Builder setNickName(String nickName) {
            bean.nickName = nickName;
            return this;
        }

        public Builder setHomeId(long homeId) {
            bean.homeId = homeId;
            return this;
        }

        public Builder setMemberId(long memberId) {
            bean.memberId = memberId;
            return this;
        }

        public MemberWrapperBean build() {
            return bean;
        }
    }
}
