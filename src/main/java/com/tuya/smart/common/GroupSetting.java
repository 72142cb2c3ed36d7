/*
 * Holds a group id paired with a mode, with no setters; the constructor accepts any int as the
 * mode, not only the three MODE constants.
 */
package com.tuya.smart.common;

public class GroupSetting {

    public static final int MODE_NONE = 0;
    public static final int MODE_ONE = 1;
    public static final int MODE_TWO = 2;

    private long groupId;
    private int mode;

    public long getGroupId() {
        return groupId;
    }

    public int getMode() {
        return mode;
    }

    public GroupSetting(long groupId, int mode) {
        this.groupId = groupId;
        this.mode = mode;
    }

}
