// Stand-in for the call SDK's call (io.rong.calllib.RongCallSession): a private call with one
// remote user, whose id is also the call's id.
package io.rong.calllib;

public class RongCallSession {

    private final String targetId;
    private final RongCallCommon.CallMediaType mediaType;
    private final String extra;
    private long activeTime;

    public RongCallSession(String targetId, RongCallCommon.CallMediaType mediaType, String extra) {
        this.targetId = targetId;
        this.mediaType = mediaType;
        this.extra = extra;
    }

    public String getCallId() {
        return targetId;
    }

    public String getTargetId() {
        return targetId;
    }

    public RongCallCommon.CallMediaType getMediaType() {
        return mediaType;
    }

    public String getExtra() {
        return extra;
    }

    /** When the call was connected, 0 before. */
    public long getActiveTime() {
        return activeTime;
    }

    void setActiveTime(long activeTime) {
        this.activeTime = activeTime;
    }
}
