// Stand-in for the IM SDK's conversation (io.rong.imlib.model.Conversation): its kinds.
package io.rong.imlib.model;

public class Conversation {

    public enum ConversationType {
        /**
         * Only PRIVATE exists in this stub, unlike the SDK, which also has GROUP and other
         * conversation types.
         */
        PRIVATE
    }
}
