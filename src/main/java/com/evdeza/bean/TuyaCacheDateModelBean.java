/*
 * Mutable, serializable record that gathers many unrelated values: display strings, an icon, a
 * JSON string, Tuya scene tasks and conditions, device and home identifiers, time parts, a
 * day-selection list and several click and selection positions. Only getters and setters act on
 * the fields, and nothing checks or links one field to another, so callers must keep any
 * combination they rely on consistent. Each new instance gets a random UUID as its id. A few
 * fields start with non-null defaults, while the other object fields start as null.
 */
package com.evdeza.bean;

import com.tuya.smart.home.sdk.bean.scene.SceneCondition;
import com.tuya.smart.home.sdk.bean.scene.SceneTask;
import com.tuya.smart.home.sdk.bean.scene.condition.ConditionListBean;
import com.tuya.smart.home.sdk.bean.scene.dev.TaskListBean;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

public class TuyaCacheDateModelBean implements Serializable {


    /**
     * Plain int with no fixed set of values here, so it starts at 0 until setType is called.
     */
    private int type;
    /**
     * Starts at 0, unlike clickPosition below, which starts at -1; code that reads both must not
     * treat their unset values alike.
     */
    private int clickSelectPosition = 0;
    /**
     * Starts as null, so getClimateChangeBeanList returns null until a list is set.
     */
    private List<ClimateChangeBean> climateChangeBeanList;

    private List<SceneTask> tasks;
    private SceneTask sceneTask;

    private int taskType;
    private long homeId;
    private TaskListBean taskListBean;
    private int switchType;
    private String deviceId;
    private String deviceName;
    private boolean isSwitchSelect;
    /**
     * The accessors keep the m prefix (getmDaySelectList), so the bean property name is
     * mDaySelectList.
     */
    private List<DaySelectBean> mDaySelectList;
    private ConditionListBean conditionListBean;
    /**
     * Int icon value kept apart from the String iconUrl; it starts at 0.
     */
    private int iconIntUrl;
    /**
     * Starts as an empty string, so getEntityType never returns null unless setEntityType is given
     * null.
     */
    private String entityType = "";
    /**
     * Same empty-string default as entityType.
     */
    private String userData = "";
    private SceneCondition sceneCondition;
    /**
     * Hour, minute and second are kept as Strings with no format or range check, and each is null
     * until set.
     */
    private String hour;
    private String minute;
    private String second;
    /**
     * Both one-key flags start false, the same as a default boolean.
     */
    private boolean isClickOneKey = false;
    private boolean isOneKeyShow = false;
    private boolean isDpSelect;
    private String dpName;
    /**
     * Starts at -1, not 0, so an unset bean reads -1 here.
     */
    private int clickPosition = -1;
    /**
     * An int despite the is prefix; getIsChange and setIsChange pass any int through unchanged.
     */
    private int isChange;
    private String headTitle;

    public String getEditText() {
        return editText;
    }

    public void setEditText(String editText) {
        this.editText = editText;
    }

    /**
     * Declared after its own accessors; in Java field order has no effect on them, and it is null
     * until set.
     */
    private String editText;

    /**
     * Returns the stored list reference itself, so a caller that edits the result also changes
     * this bean.
     */
    public List<ClimateChangeBean> getClimateChangeBeanList() {
        return climateChangeBeanList;
    }

    public void setClimateChangeBeanList(List<ClimateChangeBean> climateChangeBeanList) {
        this.climateChangeBeanList = climateChangeBeanList;
    }

    public ConditionListBean getConditionListBean() {
        return conditionListBean;
    }

    public void setConditionListBean(ConditionListBean conditionListBean) {
        this.conditionListBean = conditionListBean;
    }

    /**
     * Filled with a new random UUID when each instance is built, so two beans made separately have
     * different ids. setId replaces it, and a deserialized bean keeps the id that was written to
     * the stream instead of getting a new one.
     */
    private String id = UUID.randomUUID().toString();
    /**
     * Title and the three content strings start empty rather than null.
     */
    private String title = "";
    private String content0 = "";
    private String content1 = "";
    private String content2 = "";
    /**
     * json and iconUrl have no default and stay null until set.
     */
    private String json;
    private String iconUrl;


    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    /**
     * Accepts any value, including null or an id already used by another bean; nothing here checks
     * uniqueness.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent0() {
        return content0;
    }

    public void setContent0(String content0) {
        this.content0 = content0;
    }

    public String getContent1() {
        return content1;
    }

    public void setContent1(String content1) {
        this.content1 = content1;
    }

    public String getContent2() {
        return content2;
    }

    public void setContent2(String content2) {
        this.content2 = content2;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }


    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public String getUserData() {
        return userData;
    }

    public void setUserData(String userData) {
        this.userData = userData;
    }

    public SceneCondition getSceneCondition() {
        return sceneCondition;
    }

    public void setSceneCondition(SceneCondition sceneCondition) {
        this.sceneCondition = sceneCondition;
    }

    public int getIconIntUrl() {
        return iconIntUrl;
    }

    public void setIconIntUrl(int iconIntUrl) {
        this.iconIntUrl = iconIntUrl;
    }

    /**
     * Same reference return as getClimateChangeBeanList: the list is not copied in either
     * direction.
     */
    public List<DaySelectBean> getmDaySelectList() {
        return mDaySelectList;
    }

    public void setmDaySelectList(List<DaySelectBean> mDaySelectList) {
        this.mDaySelectList = mDaySelectList;
    }

    public boolean isSwitchSelect() {
        return isSwitchSelect;
    }

    public void setSwitchSelect(boolean switchSelect) {
        isSwitchSelect = switchSelect;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public int getSwitchType() {
        return switchType;
    }

    public void setSwitchType(int switchType) {
        this.switchType = switchType;
    }

    public TaskListBean getTaskListBean() {
        return taskListBean;
    }

    public void setTaskListBean(TaskListBean taskListBean) {
        this.taskListBean = taskListBean;
    }

    public long getHomeId() {
        return homeId;
    }

    public void setHomeId(long homeId) {
        this.homeId = homeId;
    }

    public int getTaskType() {
        return taskType;
    }

    public void setTaskType(int taskType) {
        this.taskType = taskType;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }


    public int getClickSelectPosition() {
        return clickSelectPosition;
    }

    public void setClickSelectPosition(int clickSelectPosition) {
        this.clickSelectPosition = clickSelectPosition;
    }


    /**
     * Returns the stored task list reference, and setTasks stores the caller's list, so both sides
     * share one list.
     */
    public List<SceneTask> getTasks() {
        return tasks;
    }

    public void setTasks(List<SceneTask> tasks) {
        this.tasks = tasks;
    }

    public SceneTask getSceneTask() {
        return sceneTask;
    }

    public void setSceneTask(SceneTask sceneTask) {
        this.sceneTask = sceneTask;
    }

    public String getHour() {
        return hour;
    }

    public void setHour(String hour) {
        this.hour = hour;
    }

    public String getMinute() {
        return minute;
    }

    public void setMinute(String minute) {
        this.minute = minute;
    }

    public String getSecond() {
        return second;
    }

    public void setSecond(String second) {
        this.second = second;
    }

    public boolean isClickOneKey() {
        return isClickOneKey;
    }

    public void setClickOneKey(boolean clickOneKey) {
        isClickOneKey = clickOneKey;
    }

    public boolean isOneKeyShow() {
        return isOneKeyShow;
    }

    public void setOneKeyShow(boolean oneKeyShow) {
        isOneKeyShow = oneKeyShow;
    }

    public String getHeadTitle() {
        return headTitle;
    }

    public void setHeadTitle(String headTitle) {
        this.headTitle = headTitle;
    }

    public int getIsChange() {
        return isChange;
    }

    public void setIsChange(int isChange) {
        this.isChange = isChange;
    }

    /**
     * Gives -1 for a bean whose click position was never set.
     */
    public int getClickPosition() {
        return clickPosition;
    }

    public void setClickPosition(int clickPosition) {
        this.clickPosition = clickPosition;
    }

    public String getDpName() {
        return dpName;
    }

    public void setDpName(String dpName) {
        this.dpName = dpName;
    }

    public boolean isDpSelect() {
        return isDpSelect;
    }

    public void setDpSelect(boolean dpSelect) {
        isDpSelect = dpSelect;
    }
}
