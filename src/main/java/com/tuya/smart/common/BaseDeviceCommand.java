/*
 * Holds the values a device command copies once from a CommandBuilder. Each subclass decides how
 * those values are published through a ControlCallback.
 */
package com.tuya.smart.common;

public abstract class BaseDeviceCommand {
    protected String deviceId;
    protected String localKey;
    protected Object data;
    protected String action;
    protected int msgType;
    protected long timestamp;

    /**
     * Copies every builder value here, so subclasses only pass the builder up. Version, timeout
     * and priority are declared below this constructor but are assigned here as well.
     */
    public BaseDeviceCommand(final CommandBuilder commandBuilder) {
        this.deviceId = commandBuilder.getDeviceId();
        this.data = commandBuilder.getData();
        this.action = commandBuilder.getAction();
        this.localKey = commandBuilder.getLocalKey();
        this.msgType = commandBuilder.getMsgType();
        this.version = commandBuilder.getVersion();
        this.timestamp = commandBuilder.getTimestamp();
        this.timeoutMillis = commandBuilder.getTimeoutMillis();
        this.priority = commandBuilder.getPriority();
    }

    protected int version;
    protected int timeoutMillis;
    protected int priority;

    /**
     * Implementations turn the stored fields into a message for the callback.
     */
    public abstract void publish(final ControlCallback controlCallback);
}
