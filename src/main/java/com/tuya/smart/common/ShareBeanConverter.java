/*
 * Converts the personal-share beans into the home SDK's share beans. Most converters first
 * serialize the source to JSON with fastjson and parse that text into the target class, so
 * properties with matching names carry over. They then set by hand the fields whose source names
 * differ. Device lists are rebuilt entry by entry, and each list converter applies its single-item
 * converter in input order.
 */
package com.tuya.smart.common;

import com.alibaba.fastjson.JSON;
import com.tuya.sdk.personal.bean.DevShareBean;
import com.tuya.sdk.personal.bean.DevShareUserBean;
import com.tuya.sdk.personal.bean.UserReceivedShareBean;
import com.tuya.sdk.personal.bean.UserReceivedShareInfoBean;
import com.tuya.sdk.personal.bean.UserShareInfoBean;
import com.tuya.smart.home.sdk.bean.DeviceShareBean;
import com.tuya.smart.home.sdk.bean.PersonBean;
import com.tuya.smart.home.sdk.bean.ShareReceivedUserDetailBean;
import com.tuya.smart.home.sdk.bean.ShareSentUserDetailBean;
import com.tuya.smart.home.sdk.bean.SharedUserInfoBean;
import com.tuya.smart.home.sdk.bean.SharerInfoBean;

import java.util.ArrayList;
import java.util.List;

public class ShareBeanConverter {
    /**
     * The JSON round trip fills the plain fields. The devices list is then replaced because the
     * source entries use id and name, while DeviceShareBean expects devId and deviceName.
     */
    public static ShareSentUserDetailBean toShareSentUserDetail(UserShareInfoBean shareInfoBean) {
        String shareInfoBeanString = JSON.toJSONString(shareInfoBean);
        ShareSentUserDetailBean detailBean = JSON.parseObject(shareInfoBeanString, ShareSentUserDetailBean.class);
        detailBean.setDevices(toDeviceShareBeans(shareInfoBean.getDevices()));
        return detailBean;
    }

    /**
     * Uses the same two-step copy as the sent-share converter. The converted devices overwrite
     * whatever the round trip produced for that property.
     */
    public static ShareReceivedUserDetailBean toShareReceivedUserDetail(UserReceivedShareInfoBean shareInfoBean) {
        String shareInfoBeanString = JSON.toJSONString(shareInfoBean);
        ShareReceivedUserDetailBean detailBean = JSON.parseObject(shareInfoBeanString, ShareReceivedUserDetailBean.class);
        detailBean.setDevices(toDeviceShareBeans(shareInfoBean.getDevices()));
        return detailBean;
    }

    /**
     * Returns a new list with one DeviceShareBean per input entry, in the same order. An empty
     * input gives an empty list, and a null input throws NullPointerException at the loop.
     */
    private static List<DeviceShareBean> toDeviceShareBeans(List<DevShareBean> devShareBeans) {
        List<DeviceShareBean> deviceShareBeans = new ArrayList<>();
        for (DevShareBean bean : devShareBeans) {
            DeviceShareBean deviceShareBean = new DeviceShareBean();
            deviceShareBean.setDevId(bean.getId());
            deviceShareBean.setDeviceName(bean.getName());
            deviceShareBean.setHomeName(bean.getHomeName());
            deviceShareBean.setIconUrl(bean.getIconUrl());
            deviceShareBean.setRoom(bean.getRoom());
            deviceShareBean.setShare(bean.isShare());
            deviceShareBean.setTempShare(bean.isTempShare());
            deviceShareBeans.add(deviceShareBean);
        }
        return deviceShareBeans;
    }

    /**
     * Starts from the JSON copy of the person, then maps renamed properties: id to member id,
     * username to user name, headPic to icon URL and gid to home id.
     */
    public static SharedUserInfoBean toSharedUserInfo(PersonBean personBean) {
        String personBeanString = JSON.toJSONString(personBean);
        SharedUserInfoBean sharedUserInfoBean = JSON.parseObject(personBeanString, SharedUserInfoBean.class);
        sharedUserInfoBean.setRemarkName(personBean.getName());
        sharedUserInfoBean.setMemeberId(personBean.getId());
        sharedUserInfoBean.setUserName(personBean.getUsername());
        // intValue() unboxes gid into the int home id, so a null gid throws NullPointerException
        // here.
        sharedUserInfoBean.setHomeId(personBean.getGid().intValue());
        sharedUserInfoBean.setRemarkName(personBean.getMemberName());
        sharedUserInfoBean.setIconUrl(personBean.getHeadPic());
        return sharedUserInfoBean;
    }

    /**
     * Only the icon URL and the remark name need explicit mapping, from headPic and name.
     * Everything else relies on matching names in the JSON copy.
     */
    public static SharedUserInfoBean sharerToSharedUserInfo(SharerInfoBean sharerInfoBean) {
        String sharerInfoBeanString = JSON.toJSONString(sharerInfoBean);
        SharedUserInfoBean sharedUserInfoBean = JSON.parseObject(sharerInfoBeanString, SharedUserInfoBean.class);
        sharedUserInfoBean.setIconUrl(sharerInfoBean.getHeadPic());
        sharedUserInfoBean.setRemarkName(sharerInfoBean.getName());
        return sharedUserInfoBean;
    }

    /**
     * Empty input gives an empty list. An exception on any single person stops the whole
     * conversion.
     */
    public static List<SharedUserInfoBean> toSharedUserInfoList(List<PersonBean> personBeanList) {
        List<SharedUserInfoBean> sharedUserInfoBeans = new ArrayList<>();
        for (PersonBean bean : personBeanList) {
            SharedUserInfoBean sharedUserInfoBean = toSharedUserInfo(bean);
            sharedUserInfoBeans.add(sharedUserInfoBean);
        }
        return sharedUserInfoBeans;
    }

    /**
     * Received shares carry the member id as id and the remark as receivedName, so those two are
     * set after the JSON copy.
     */
    public static SharedUserInfoBean receivedToSharedUserInfo(UserReceivedShareBean userReceivedShareBean) {
        String userReceivedShareBeanString = JSON.toJSONString(userReceivedShareBean);
        SharedUserInfoBean sharedUserInfoBean = JSON.parseObject(userReceivedShareBeanString, SharedUserInfoBean.class);
        sharedUserInfoBean.setMemeberId(userReceivedShareBean.getId());
        sharedUserInfoBean.setRemarkName(userReceivedShareBean.getReceivedName());
        return sharedUserInfoBean;
    }

    /**
     * Returns a fresh list even for empty input, with one entry per received share.
     */
    public static List<SharedUserInfoBean> receivedListToSharedUserInfoList(List<UserReceivedShareBean> userReceivedShareBeanList) {
        List<SharedUserInfoBean> sharedUserInfoBeans = new ArrayList<>();
        for (UserReceivedShareBean bean : userReceivedShareBeanList) {
            SharedUserInfoBean sharedUserInfoBean = receivedToSharedUserInfo(bean);
            sharedUserInfoBeans.add(sharedUserInfoBean);
        }
        return sharedUserInfoBeans;
    }

    /**
     * Maps the same renamed properties as toSharedUserInfo, except that gid goes to setHomeId
     * without an intValue() call and the remark comes from name.
     */
    public static SharedUserInfoBean devShareUserToSharedUserInfo(DevShareUserBean devShareUserBean) {
        String devShareUserBeanString = JSON.toJSONString(devShareUserBean);
        SharedUserInfoBean sharedUserInfoBean = JSON.parseObject(devShareUserBeanString, SharedUserInfoBean.class);
        sharedUserInfoBean.setMemeberId(devShareUserBean.getId());
        sharedUserInfoBean.setIconUrl(devShareUserBean.getHeadPic());
        sharedUserInfoBean.setRemarkName(devShareUserBean.getName());
        sharedUserInfoBean.setUserName(devShareUserBean.getUsername());
        sharedUserInfoBean.setHomeId(devShareUserBean.getGid());
        return sharedUserInfoBean;
    }

    public static List<SharedUserInfoBean> devShareUserListToSharedUserInfoList(List<DevShareUserBean> devShareUserBeanList) {
        List<SharedUserInfoBean> sharedUserInfoBeans = new ArrayList<>();
        for (DevShareUserBean devShareUserBean : devShareUserBeanList) {
            SharedUserInfoBean sharedUserInfoBean = devShareUserToSharedUserInfo(devShareUserBean);
            sharedUserInfoBeans.add(sharedUserInfoBean);
        }
        return sharedUserInfoBeans;
    }
}
