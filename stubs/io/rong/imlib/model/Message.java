// Stand-in for the IM SDK's message (io.rong.imlib.model.Message): a text from one user to another.
package io.rong.imlib.model;

public class Message {

    private final String senderUserId;
    private final String targetId;
    private final String content;
    private final String extra;

    public Message(String senderUserId, String targetId, String content, String extra) {
        this.senderUserId = senderUserId;
        this.targetId = targetId;
        this.content = content;
        this.extra = extra;
    }

    public String getSenderUserId() {
        return senderUserId;
    }

    public String getTargetId() {
        return targetId;
    }

    /**
     * This stub gives plain text, unlike the SDK, whose getContent returns a MessageContent
     * object.
     */
    public String getContent() {
        return content;
    }

    public String getExtra() {
        return extra;
    }
}
