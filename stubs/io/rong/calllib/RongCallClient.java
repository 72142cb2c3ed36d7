// Stand-in for the call SDK's client (io.rong.calllib.RongCallClient): one private call at a time
// with a remote user of the in-memory server (io.rong.server.RongServer), which plays that user's
// part: ringing, joining and hanging up. A video call shows the local and, once the remote user
// has joined, the remote video as SurfaceViews.
package io.rong.calllib;

import android.view.SurfaceView;

import cn.rongcloud.rtc.api.RCRTCConfig;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.util.List;

public class RongCallClient {

    private static final RongCallClient INSTANCE = new RongCallClient();
    private static IRongReceivedCallListener receivedCallListener;

    private IRongCallListener listener;
    private RongCallSession session;
    private SurfaceView localVideo;
    private boolean speakerphone;
    private boolean frontCamera = true;

    public static RongCallClient getInstance() {
        return INSTANCE;
    }

    public static void setReceivedCallListener(IRongReceivedCallListener listener) {
        receivedCallListener = listener;
    }

    public void setVoIPCallListener(IRongCallListener listener) {
        this.listener = listener;
    }

    /**
     * The RTC settings are dropped in this stub; the call SDK applies them to its media engine.
     */
    public void setRTCConfig(RCRTCConfig.Builder builder) {
    }

    /**
     * Ignores the flag, unlike the call SDK, where false mutes the local microphone.
     */
    public void setEnableLocalAudio(boolean enabled) {
    }

    public void setEnableSpeakerphone(boolean enabled) {
        // Only stores the flag; the call SDK also routes the call's audio to or from the
        // loudspeaker.
        speakerphone = enabled;
    }

    public void switchCamera() {
        // Only flips a flag; the call SDK switches the capturing camera between front and back.
        frontCamera = !frontCamera;
    }

    /** Calls the target user; the answer is the call's id, null when no user is connected. */
    public String startCall(Conversation.ConversationType type, String targetId, List<String> userIds, List<String> observers,
                            RongCallCommon.CallMediaType mediaType, String extra) {
        if (RongIMClient.getInstance().getCurrentUserId() == null) {
            if (listener != null) {
                listener.onError(RongCallCommon.CallErrorCode.NOT_CONNECTED);
            }
            return null;
        }
        open(new RongCallSession(targetId, mediaType, extra));
        if (listener != null) {
            listener.onCallOutgoing(session, localVideo);
        }
        return session.getCallId();
    }

    private void open(RongCallSession call) {
        session = call;
        localVideo = call.getMediaType() == RongCallCommon.CallMediaType.VIDEO ? video() : null;
    }

    private static SurfaceView video() {
        return new SurfaceView(RongIMClient.getInstance().getContext());
    }

    private boolean isCall(String callId) {
        if (session != null && session.getCallId().equals(callId)) {
            return true;
        }
        if (listener != null) {
            listener.onError(RongCallCommon.CallErrorCode.NO_SUCH_CALL);
        }
        return false;
    }

    public void hangUpCall(String callId) {
        if (isCall(callId)) {
            end(RongCallCommon.CallDisconnectedReason.HANGUP);
        }
    }

    /** Accepts the incoming call: it connects with the caller in it. */
    public void acceptCall(String callId) {
        if (isCall(callId)) {
            connect();
        }
    }

    private void connect() {
        session.setActiveTime(System.currentTimeMillis());
        if (listener != null) {
            listener.onCallConnected(session, localVideo);
            SurfaceView remoteVideo = session.getMediaType() == RongCallCommon.CallMediaType.VIDEO ? video() : null;
            listener.onRemoteUserJoined(session.getTargetId(), session.getMediaType(), 1, remoteVideo);
        }
    }

    private void end(RongCallCommon.CallDisconnectedReason reason) {
        RongCallSession ended = session;
        session = null;
        localVideo = null;
        if (listener != null) {
            listener.onCallDisconnected(ended, reason);
        }
    }

    // region the remote user's part, played by the server

    public void incomingCall(String from, RongCallCommon.CallMediaType mediaType, String extra) {
        open(new RongCallSession(from, mediaType, extra));
        if (receivedCallListener != null) {
            receivedCallListener.onReceivedCall(session);
        }
    }

    public void remoteRinging() {
        if (session != null && listener != null) {
            listener.onRemoteUserRinging(session.getTargetId());
        }
    }

    public void remoteJoined() {
        if (session != null) {
            connect();
        }
    }

    public void remoteHangUp() {
        if (session != null) {
            if (listener != null) {
                listener.onRemoteUserLeft(session.getTargetId(), RongCallCommon.CallDisconnectedReason.REMOTE_HANGUP);
            }
            end(RongCallCommon.CallDisconnectedReason.REMOTE_HANGUP);
        }
    }

    // endregion

    /** The call in progress, null when there is none. */
    public RongCallSession getCallSession() {
        return session;
    }

    public boolean isSpeakerphoneEnabled() {
        return speakerphone;
    }

    public boolean isFrontCamera() {
        return frontCamera;
    }
}
