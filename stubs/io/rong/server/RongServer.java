// Stand-in for the IM/call server and the user at the other end: it issues the tokens that the
// app server would, and plays the remote user's part for the connected user of this phone (send a
// message, place a call, ring, join, hang up).
package io.rong.server;

import org.json.JSONObject;

import io.rong.calllib.RongCallClient;
import io.rong.calllib.RongCallCommon;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class RongServer {

    private static final RongServer INSTANCE = new RongServer();

    private final Map<String, String> tokens = new LinkedHashMap<>();

    public static RongServer get() {
        return INSTANCE;
    }

    public synchronized String issueToken(String userId) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, userId);
        return token;
    }

    /** The user a token was issued for, null for a token the server never issued. */
    public synchronized String userOf(String token) {
        return tokens.get(token);
    }

    /**
     * One act of the remote user: token (issue one for userId; the answer), message (from, content,
     * extra), call (from, type audio or video, extra), ring, join, hangup.
     */
    public String remote(String action, JSONObject args) {
        RongCallClient call = RongCallClient.getInstance();
        switch (action) {
            case "token":
                return issueToken(args.optString("userId"));
            case "message":
                String me = RongIMClient.getInstance().getCurrentUserId();
                if (me == null) {
                    throw new IllegalStateException("no user is connected to receive the message");
                }
                RongIMClient.getInstance().receive(new Message(args.optString("from"), me, args.optString("content"), args.optString("extra")));
                return "done";
            case "call":
                boolean audio = "audio".equalsIgnoreCase(args.optString("type"));
                call.incomingCall(args.optString("from"), audio ? RongCallCommon.CallMediaType.AUDIO : RongCallCommon.CallMediaType.VIDEO,
                        args.optString("extra"));
                return "done";
            case "ring":
                call.remoteRinging();
                return "done";
            case "join":
                call.remoteJoined();
                return "done";
            case "hangup":
                call.remoteHangUp();
                return "done";
            default:
                throw new IllegalArgumentException("no remote act " + action);
        }
    }
}
