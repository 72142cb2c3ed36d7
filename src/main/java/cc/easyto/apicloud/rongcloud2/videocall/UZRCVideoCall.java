/*
 * Bridges a JavaScript page to the RongCloud IM and call SDKs as a UZModule: each jsmethod_ method
 * reads its arguments from a UZModuleContext, calls RongIMClient or RongCallClient, and replies
 * with a JSON object. The page calls init, then connect; setcallListener and setMsgListener
 * install SDK listeners that keep forwarding events, marked by numeric state or type codes, to the
 * context saved when they were registered. Call events drive the on-screen video: when a remote
 * user joins, the remote SurfaceView, and the local one if asked for, is placed at a rectangle
 * stored earlier by setVideoRect or setLocalVideoRect, and disconnects or errors remove them.
 * Incoming calls bring the app's task forward and wake the screen, and most call events stop any
 * ringtone and vibration.
 */
package cc.easyto.apicloud.rongcloud2.videocall;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import cn.rongcloud.rtc.api.RCRTCConfig;

import com.uzmap.pkg.uzcore.UZAppActivity;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import io.rong.calllib.IRongCallListener;
import io.rong.calllib.IRongReceivedCallListener;
import io.rong.calllib.RongCallClient;
import io.rong.calllib.RongCallCommon;
import io.rong.calllib.RongCallSession;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state that the JS calls and the SDK callbacks share: the saved listener contexts, the
 * latest video views handed over by the SDK, both layout rectangles and the ringing resources. The
 * static fields are shared by every instance of this class.
 */
public class UZRCVideoCall extends UZModule {
    /**
     * Static, so a later setMsgListener from any instance replaces the earlier context.
     * onReceivedCall also takes its Context from here, so this must be set before an incoming call
     * arrives.
     */
    static UZModuleContext mCallback_Msg;// 收到消息回调
    /**
     * Target of every call event sent from setcallListener; a new registration replaces it
     * together with the SDK listener.
     */
    static UZModuleContext mCallback_callListener;// 会话监听回调

    private SurfaceView remoteVideoView;// 收到的视频view
    private SurfaceView localVideoView;// 本地的视频view
    private boolean showLocalVideo;// 接通后是否显示自己的画面

    private ViewFlipper mContentView;
    /**
     * Remote video rectangle stored by setVideoRect. When addView runs, a width or height of 0 is
     * replaced by MATCH_PARENT, and that value is written back into the field.
     */
    private int mX, mY, mW, mH;
    private String fixedOn;
    private boolean fixed;

    /**
     * The same layout data for the local preview, set by setLocalVideoRect and read by
     * addLocalView, which applies the same 0-to-MATCH_PARENT rule.
     */
    private int localX, localY, localW, localH;
    private String localFixedOn;
    private boolean localFixed;

    /**
     * Ringing resources created by onIncomingCallRinging and released by stopRing, which nulls
     * them so a second stop does nothing.
     */
    private Vibrator mVibrator;
    private MediaPlayer mMediaPlayer;
    /**
     * The home-key receiver registered by the latest awaken, kept so the next awaken can
     * unregister it before registering a new one.
     */
    private BroadcastReceiver mRegisteredReceiver;

    /**
     * Set by connect (default true) and read by setHardCode just before startCall or acceptCall.
     * Because it is static, the value from the last connect on any instance wins.
     */
    static boolean hardCode = true;

    public UZRCVideoCall(UZWebView webView) {
        super(webView);
    }

    /**
     * Tag for every myLog line, so all of this module's logs can be filtered together.
     */
    final private String logTag = "RongCloudTag";

    /**
     * Initializes the IM client with a fixed key and always replies once: state 1 on success, or
     * state 2 with msg "init error" if init throws.
     */
    public void jsmethod_init(final UZModuleContext moduleContext) {
        JSONObject ret = new JSONObject();
        try {
            myLog("init0");
            RongIMClient.init(getContext(), "YOUR_RONGCLOUD_APP_KEY", false);
            myLog("init1");
            ret.put("state", 1);
            moduleContext.success(ret, true);
        } catch (Exception e) {
            try {
                ret.put("state", 2);
                ret.put("msg", "init error");
            } catch (Exception ee) {
                ee.printStackTrace();
                myLog(ee.getMessage());
            }
            moduleContext.success(ret, true);
            myLog(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Opens the IM connection with the token the page supplies and answers once: state 1 with the
     * user id, 2 when the token is rejected, or 3 for any other error.
     */
    public void jsmethod_connect(final UZModuleContext moduleContext) {
        String token = moduleContext.optString("token");
        // Stored before connecting so that later calls configure hardware coding from it; a
        // missing key leaves it true.
        hardCode = moduleContext.optBoolean("hardCode", true);
        myLog("jsmethod_connect");
        /**
         * IMLib SDK 连接函数。
         * 通过调用此函数实现用户与融云服务器建立通道，之后就能够收发消息。
         * 此函数会保证在网络异常，或者应用被移动端操作系统切换到后台时，在合适的时机自动重连。
         *
         * @param token onTokenIncorrect 回调时，需要重新请求 App Server 传一个新的 token 来进行连接，不能写死 Token
         * @param callback 连接回调
         */
        RongIMClient.connect(token, new RongIMClient.ConnectCallback() {
            @Override
            public void onSuccess(String userid) {
                /**
                 * 连接成功。
                 * SDK 会进行自动的重连操作。在回调之前必须注册 RongIMClient#setOnReceiveMessageListener。
                 *
                 * @param userId 当前用户 ID。
                 */
                myLog("connect Success " + userid);
                // On success, msg carries the connected user id rather than a text message.
                JSONObject ret = new JSONObject();
                try {
                    ret.put("state", 1);
                    ret.put("msg", userid);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, true);
            }

            @Override
            public void onError(RongIMClient.ConnectionErrorCode connectionErrorCode) {
                /**
                 * 连接错误。
                 *
                 * @param errorCode 错误码
                 */
                if (connectionErrorCode.equals(RongIMClient.ConnectionErrorCode.RC_CONN_TOKEN_INCORRECT)) {
                    myLog("connect onTokenIncorrect ");
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("state", 2);
                        ret.put("msg", "onTokenIncorrect");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    moduleContext.success(ret, true);
                }else{
                    myLog("connect onError " + connectionErrorCode);
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("state", 3);
                        ret.put("msg", "onError" + connectionErrorCode);
                        ret.put("error", connectionErrorCode);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    moduleContext.success(ret, true);
                }
            }

            @Override
            public void onDatabaseOpened(RongIMClient.DatabaseOpenStatus databaseOpenStatus) {
            }

        });

    }

    /* 设置视频会话的监听 */
    public void jsmethod_setcallListener(final UZModuleContext moduleContext) {
        // Read here and checked when a remote user joins. Only this method sets it, so changing it
        // takes a new setcallListener call.
        showLocalVideo = moduleContext.optBoolean("showLocalVideo", false);
        myLog("jsmethod_setcallListener showLocalVideo:" + showLocalVideo);

        // 通话管理实例
        final RongCallClient callClient = RongCallClient.getInstance();

        myLog("RongCallClient.getInstance() : " + callClient);
        mCallback_callListener = moduleContext;
        // Ten of the callbacks below each send one state code, 10 through 19. The microphone,
        // packet-loss, first-frame, audio-level and stream-publish callbacks at the end are empty,
        // so those events never reach the page.
        callClient.setVoIPCallListener(new IRongCallListener() {

            /**
             * 电话已发出后回调。
             *
             * @param callSession 通话实体。
             * @param localVideo  本地用户的视频流。
             */
            @Override
            public void onCallOutgoing(RongCallSession callSession, SurfaceView localVideo) {
                myLog("电话已拨出" + localVideo);

                JSONObject ret = new JSONObject();
                try {
                    ret.put("state", 10);
                    // For events that carry a session, callId is the session's target id; for
                    // per-user events it is that user's id.
                    ret.put("callId", callSession.getTargetId());
                    ret.put("msg", "电话已拨出");
                    ret.put("extra", callSession.getExtra());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Every listener event in this file is answered with the second argument false,
                // while the one-reply methods pass true.
                mCallback_callListener.success(ret, false);
            }

            /**
             * 通话已建立。
             */
            @Override
            public void onCallConnected(RongCallSession callSession, SurfaceView localVideo) {
                myLog("已建立通话" + localVideo);

                JSONObject ret = new JSONObject();
                // Once the call is up, local audio is switched on and ringing stops. The local
                // SurfaceView is only remembered here; onRemoteUserJoined places it later, and
                // only when showLocalVideo is set.
                RongCallClient.getInstance().setEnableLocalAudio(true);
                stopRing();
                localVideoView = localVideo;
                try {
                    ret.put("state", 11);
                    ret.put("callId", callSession.getTargetId());
                    ret.put("msg", "已建立通话");
                    ret.put("extra", callSession.getExtra());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                mCallback_callListener.success(ret, false);

            }

            /**
             * 通话结束时回调。
             *
             * @param callSession 通话实体。
             * @param reason      结束原因。
             */
            @Override
            public void onCallDisconnected(RongCallSession callSession, RongCallCommon.CallDisconnectedReason reason) {
                myLog("通话结束" + reason.name());

                // Both surfaces are removed and ringing stopped before state 12 is sent. res
                // carries the reason's numeric value and resStr its enum name.
                removeView();
                stopRing();

                JSONObject ret = new JSONObject();

                try {
                    ret.put("state", 12);
                    ret.put("callId", callSession.getTargetId());
                    ret.put("msg", "通话结束" + reason.name());
                    ret.put("res", reason.getValue());
                    ret.put("resStr", reason.name());
                    ret.put("extra", callSession.getExtra());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                mCallback_callListener.success(ret, false);

            }

            /**
             * 电话正在振铃回调。
             *
             * @param userId 远端用户 userId。
             */
            @Override
            public void onRemoteUserRinging(String userId) {
                myLog("被叫端正在振铃" + userId);

                // Ringing is stopped on this and most of the other call events, so a local ring
                // ends as soon as the call moves on.
                stopRing();

                JSONObject ret = new JSONObject();
                try {
                    ret.put("state", 13);
                    ret.put("callId", userId);
                    ret.put("msg", "被叫端正在振铃");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                mCallback_callListener.success(ret, false);

            }

            /**
             * 远端用户接听时回调。
             *
             * @param userId    远端用户 userId。
             * @param mediaType 邀请类型。
             * @param userType  用户类型。
             * @param remoteVideo  远端视频
             */
            @Override
            public void onRemoteUserJoined(String userId, RongCallCommon.CallMediaType mediaType,
                                           int userType, SurfaceView remoteVideo) {
                myLog("被叫端加入通话" + remoteVideo);

                // The remote view is saved and inserted first, then the local preview on top of
                // it. addView reads the rectangle at this moment, so a rectangle set after the
                // join has no effect until the next join.
                remoteVideoView = remoteVideo;

                addView();

                stopRing();

                // With showLocalVideo false, only the remote view appears, even though
                // onCallConnected stored a local view.
                if (showLocalVideo) {
                    addLocalView();
                }

                JSONObject ret = new JSONObject();

                try {
                    ret.put("state", 14);
                    ret.put("callId", userId);
                    ret.put("mediaType", mediaType);
                    ret.put("msg", "被叫端加入通话");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                mCallback_callListener.success(ret, false);

            }

            /**
             * 远端用户邀请第三方加入通话回调。
             *
             * @param userId 远端用户 userId。
             * @param mediaType 通话类型。
             */
            @Override
            public void onRemoteUserInvited(String userId, RongCallCommon.CallMediaType mediaType) {
                // Invites, departures and media-type changes each report only the user id and a
                // fixed msg; the media type and reason arguments are not put into the reply.
                myLog("邀请好友加入通话" + userId);

                stopRing();

                JSONObject ret = new JSONObject();

                try {
                    ret.put("state", 15);
                    ret.put("callId", userId);
                    ret.put("msg", "邀请好友加入通话");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                mCallback_callListener.success(ret, false);

            }

            /**
             * 多人通话中的远端参与者离开回调。
             *
             * @param userId 远端用户 userId。
             * @param reason 结束原因。
             */
            @Override
            public void onRemoteUserLeft(String userId, RongCallCommon.CallDisconnectedReason reason) {
                myLog("通话中的远端参与者离开" + userId);

                stopRing();

                JSONObject ret = new JSONObject();

                try {
                    ret.put("state", 16);
                    ret.put("callId", userId);
                    ret.put("msg", "通话中的远端参与者离开");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                mCallback_callListener.success(ret, false);

            }

            /**
             * 多人通话中的远端参与者切换通话类型的回调。
             *
             * @param userId    远端用户 userId。
             * @param mediaType 类型。
             * @param video     远端视频。
             */
            @Override
            public void onMediaTypeChanged(String userId, RongCallCommon.CallMediaType mediaType, SurfaceView video) {
                myLog("切换通话类型" + userId);

                JSONObject ret = new JSONObject();

                try {
                    ret.put("state", 17);
                    ret.put("callId", userId);
                    ret.put("msg", "切换通话类型");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                mCallback_callListener.success(ret, false);

            }

            /**
             * 通话过程中，出现其他异常。比如：当前通话网络较差，当前用户音视频初始化失败等错误。
             *
             * @param errorCode 错误码。
             */
            @Override
            public void onError(RongCallCommon.CallErrorCode errorCode) {
                myLog("通话过程中，发生异常" + errorCode);

                // An error removes the video the same way a disconnect does. No session is passed
                // here, so callId is sent empty and the error enum goes under error.
                removeView();

                stopRing();

                JSONObject ret = new JSONObject();

                try {
                    ret.put("state", 18);
                    ret.put("callId", "");
                    ret.put("msg", "通话过程中，发生异常");
                    ret.put("error", errorCode);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                mCallback_callListener.success(ret, false);

            }

            /**
             * 远端参与者 camera 状态发生变化时回调。
             *
             * @param userId  远端用户 userId。
             * @param muted   是否禁用 camera。
             */
            @Override
            public void onRemoteCameraDisabled(String userId, boolean muted) {
                // The muted flag appears only in this log line, not in the reply.
                myLog("远端参与者 camera 状态发生变化" + userId + "," + muted);

                JSONObject ret = new JSONObject();

                try {
                    ret.put("state", 19);
                    ret.put("callId", userId);
                    ret.put("msg", "远端参与者 camera 状态发生变化");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                mCallback_callListener.success(ret, false);
            }

            /**
             * 远端参与者 microphone 状态发生变化时回调。
             *
             * @param userId  远端用户 userId。
             * @param muted   是否静音。
             */
            @Override
            public void onRemoteMicrophoneDisabled(String userId, boolean muted) {

            }

            /**
             * 当前通话发生网络接收丢包时回调。
             *
             * @param userId   远端用户 userId。
             * @param lossRate 丢包率。
             */
            @Override
            public void onNetworkReceiveLost(String userId, int lossRate) {

            }

            /**
             * 当前通话发生网络发送丢包时回调。
             *
             * @param lossRate 丢包率。
             * @param kind
             */
            @Override
            public void onNetworkSendLost(int lossRate, int kind) {

            }

            /**
             * 当前通话中回调首帧。
             *
             * @param userId   远端用户 userId。
             */
            @Override
            public void onFirstRemoteVideoFrame(String userId, int height, int width) {

            }

            /**
             * 从系统获取到当前音频的声音大小回调。
             *
             * @param audioLevel 音频的声音大小。
             */
            @Override
            public void onAudioLevelSend(String audioLevel) {

            }

            /**
             * 从对端获取到当前音频的声音大小回调。
             *
             * @param audioLevels String 当前音频的声音大小。
             *                    userId 用户 ID Level 声音大小。
             */
            @Override
            public void onAudioLevelReceive(HashMap<String, String> audioLevels) {

            }

            /**
             * 远端用户态推送生命周期回调
             *
             * @param userId   远端用户 userId。
             * @param resId    资源 ID。
             * @param mixResId 混流资源 ID。
             * @param video        远端用户态视频流视图。
             */
            @Override
            public void onRemoteUserPublishVideoStream(String userId, String resId, String mixResId, SurfaceView video) {

            }

            /**
             * 远端用户取消推送生命周期回调
             *
             * @param userId 远端用户 userId。
             * @param resId  资源 ID。
             * @param mixResId  混流资源 ID。
             */
            @Override
            public void onRemoteUserUnpublishVideoStream(String userId, String resId, String mixResId) {

            }
        });

    }

    /* 设置消息监听 */
    public void jsmethod_setMsgListener(final UZModuleContext moduleContext) {

        // Saves this context for message and incoming-call events, then sends three plain-string
        // acknowledgements while installing the two listeners. The page can therefore receive
        // these strings before any typed JSON event.
        mCallback_Msg = moduleContext;
        moduleContext.success("jsmethod_setMsgListener", false, false);
        /**
         * <p>如果添加了 OnReceiveMessageListener，会根据 left 值来决定触发机制。</p>
         *
         * @param message 接收到的消息实体。
         * @param left    每条消息数据会根据网络状况分成若干包发送，left 表示后面还剩多少条消息，一般为 0。
         * @return true 如果开发者处理了这条消息则返回 true，否则返回 false，由融云统一处理小灰条通知的展示消息。
         */
        RongIMClient.setOnReceiveMessageListener(new RongIMClient.OnReceiveMessageListener() {

            @Override
            public boolean onReceived(Message message, int left) {

                JSONObject ret = new JSONObject();
                try {
                    // Type 1 marks a chat message; msg and content both carry
                    // message.getContent().
                    ret.put("type", 1);
                    ret.put("usrId", message.getSenderUserId());
                    ret.put("msg", message.getContent());
                    ret.put("content", message.getContent());
                    ret.put("extra", message.getExtra());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                myLog("收到消息： usrId:" + message.getSenderUserId() + ",TargetId:" + message
                        .getTargetId() + ",msg:" + message.getContent());

                mCallback_Msg.success(ret, false);
                return false;
            }
        });

        moduleContext.success("setReceivedCallListener", false, false);
        RongCallClient.setReceivedCallListener(new IRongReceivedCallListener() {

            @Override
            public void onReceivedCall(RongCallSession callSession) {
                // Brings the app's task forward and wakes the screen through startVoIPActivity,
                // then reports type 2 with the caller id, media type, active time and extra.
                myLog("call is comming !" + callSession.getTargetId());

                // 不需要检查权限，直接启动来去电界面。
                startVoIPActivity(mCallback_Msg.getContext(), false);

                JSONObject ret = new JSONObject();
                try {
                    ret.put("type", 2);
                    ret.put("usrId", callSession.getTargetId());
                    ret.put("mediaType", callSession.getMediaType());
                    ret.put("activeTime", callSession.getActiveTime());
                    ret.put("extra", callSession.getExtra());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                mCallback_Msg.success(ret, false);

            }

            @Override
            public void onCheckPermission(RongCallSession callSession) {
                // When the SDK asks for a permission check, only a type 3 event with the caller id
                // is sent; the app is not brought forward here.
                myLog("call is comming ! but need onCheckPermission  " + callSession.getTargetId());

                JSONObject ret = new JSONObject();
                try {
                    ret.put("type", 3);
                    ret.put("usrId", callSession.getTargetId());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                mCallback_Msg.success(ret, false);
            }
        });

        moduleContext.success("setReceivedCallListener end", false, false);
    }

    /**
     * 获取当前的连接状态。
     */
    public void jsmethod_getCurConnectionStatus(UZModuleContext moduleContext) {
        myLog("jsmethod_getCurConnectionStatus RongIMClient.getInstance() : " + RongIMClient.getInstance());
        RongIMClient.ConnectionStatusListener.ConnectionStatus cStatus = RongIMClient.getInstance()
                .getCurrentConnectionStatus();

        myLog("ConnectionStatus : " + cStatus);
        // Maps the SDK enum to small integers: CONNECTED 1, CONNECTING 2, UNCONNECTED 3, kicked
        // offline 4, network unavailable 5, user blocked 6, token incorrect 7. Any other status
        // stays 0.
        int status = 0;
        switch (cStatus) {
            case CONNECTED:
                status = 1;
                break;
            case CONNECTING:
                status = 2;
                break;
            case UNCONNECTED:
                status = 3;
                break;
            case KICKED_OFFLINE_BY_OTHER_CLIENT:
                status = 4;
                break;
            case NETWORK_UNAVAILABLE:
                status = 5;
                break;
            case CONN_USER_BLOCKED:
                status = 6;
                break;
            case TOKEN_INCORRECT:
                status = 7;
                break;
        }

        JSONObject ret = new JSONObject();

        try {
            ret.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(ret, true);
    }

    public void jsmethod_logout(UZModuleContext moduleContext) {

        // Logs out and always replies with status 1; the reply does not reflect the outcome of
        // logout.
        RongIMClient.getInstance().logout();
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(ret, true);

    }

    /**
     * Starts a one-to-one call in which the conversation target and the single invitee are both
     * callId, with no observer list.
     */
    public void jsmethod_startCall(UZModuleContext moduleContext) {

        String callId = moduleContext.optString("callId");

        List<String> list = new ArrayList<>();
        list.add(callId);

        // Type 1 selects audio. Any other value, including a missing key read as 0, selects video;
        // for example, type 2 places a video call.
        int type = moduleContext.optInt("type", 0);
        String extra = moduleContext.optString("extra", "");

        // The hardware coding config is applied before startCall, in the same order acceptCall
        // uses.
        setHardCode();

        String ret = RongCallClient.getInstance().startCall(Conversation.ConversationType.PRIVATE,
              callId,list,null,
                type == 1 ? RongCallCommon.CallMediaType.AUDIO : RongCallCommon.CallMediaType.VIDEO,
                extra);

        // The string the SDK returns is only logged; the page always receives state 1 with the
        // callId it passed.
        myLog("startCall " + callId + ",ret=" + ret);

        JSONObject jo = new JSONObject();
        try {
            jo.put("state", 1);
            jo.put("callId", callId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        moduleContext.success(jo, true);
    }

    public void jsmethod_hangUpCall(UZModuleContext moduleContext) {

        String callId = moduleContext.optString("callId");

        myLog("hangUpCall " + callId);

        // Hangs up and stops ringing locally. The video views stay in place until a disconnect or
        // error event removes them.
        RongCallClient.getInstance().hangUpCall(callId);
        stopRing();

        JSONObject jo = new JSONObject();
        try {
            jo.put("state", 1);
            jo.put("callId", callId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        moduleContext.success(jo, true);
    }

    public void jsmethod_acceptCall(UZModuleContext moduleContext) {

        String callId = moduleContext.optString("callId");
        myLog("acceptCall " + callId);

        // The hardCode value from the last connect is applied before accepting, as in startCall.
        setHardCode();

        RongCallClient.getInstance().acceptCall(callId);
        stopRing();
        JSONObject jo = new JSONObject();
        try {
            jo.put("state", 1);
            jo.put("callId", callId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        moduleContext.success(jo, true);
    }

    /**
     * Only stores the remote rectangle; addView reads it when a remote user joins, so the page
     * must call this beforehand. Missing keys read as 0, and a width or height of 0 becomes
     * MATCH_PARENT.
     */
    public void jsmethod_setVideoRect(UZModuleContext moduleContext) {

        mX = moduleContext.optInt("x");
        mY = moduleContext.optInt("y");
        mW = moduleContext.optInt("w");
        mH = moduleContext.optInt("h");
        fixedOn = moduleContext.optString("fixedOn");
        fixed = moduleContext.optBoolean("fixed");

        JSONObject jo = new JSONObject();
        try {
            jo.put("state", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        moduleContext.success(jo, true);
    }

    /**
     * Local counterpart of setVideoRect, used by addLocalView only when showLocalVideo was set.
     */
    public void jsmethod_setLocalVideoRect(UZModuleContext moduleContext) {

        localX = moduleContext.optInt("x");
        localY = moduleContext.optInt("y");
        localW = moduleContext.optInt("w");
        localH = moduleContext.optInt("h");

        localFixedOn = moduleContext.optString("fixedOn");
        localFixed = moduleContext.optBoolean("fixed");

        JSONObject jo = new JSONObject();
        try {
            jo.put("state", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        moduleContext.success(jo, true);
    }

    public void jsmethod_setEnableSpeakerphonet(UZModuleContext moduleContext) {

        // A missing enabled key reads as false, which turns the speakerphone off.
        boolean enabled = moduleContext.optBoolean("enabled");
        RongCallClient.getInstance().setEnableSpeakerphone(enabled);
        JSONObject jo = new JSONObject();
        try {
            jo.put("state", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        moduleContext.success(jo, true);
    }

    public void jsmethod_switchCamera(UZModuleContext moduleContext) {

        // Switches the camera and replies state 1 whatever the outcome.
        RongCallClient.getInstance().switchCamera();
        JSONObject jo = new JSONObject();
        try {
            jo.put("state", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        moduleContext.success(jo, true);
    }


    /**
     * Brings the app forward and wakes the screen on the UI thread, because awaken changes the
     * activity window; no reply is sent.
     */
    public void jsmethod_showActivity(final UZModuleContext moduleContext) {
        runOnUiThread(new Runnable() {//强制在ui线程中执行
            @Override
            public void run() {
                startVoIPActivity(moduleContext.getContext(), false);
            }
        });
    }


    /**
     * Moves the task to the background only while the keyguard is restricting input; when the
     * device is unlocked nothing happens. No reply is sent.
     */
    public void jsmethod_hideActivity(UZModuleContext moduleContext){
        final UZAppActivity activity = getContext();
        runOnUiThread(new Runnable() {//强制在ui线程中执行
            @Override
            public void run() {
                KeyguardManager mKeyguardManager = (KeyguardManager) activity.getSystemService(
                        Context.KEYGUARD_SERVICE);
                boolean locked = mKeyguardManager.inKeyguardRestrictedInputMode();
                if (locked) {
                    activity.moveTaskToBack(true);
                }
            }
        });

    }


    /**
     * Width and height become the layout size, and x and y become the left and top margins. For
     * example, x=10, y=20, w=0, h=300 gives a full-width view 300 high, offset 10 from the left
     * and 20 from the top.
     */
    void addView() {
        if (mW == 0) {
            mW = RelativeLayout.LayoutParams.MATCH_PARENT;
        }
        if (mH == 0) {
            mH = RelativeLayout.LayoutParams.MATCH_PARENT;
        }
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(mW, mH);

        rlp.leftMargin = mX;
        rlp.topMargin = mY;

        // Nothing is inserted until the SDK has handed over a remote view. setZOrderOnTop(false)
        // keeps this surface below the local preview.
        if (remoteVideoView != null) {
            remoteVideoView.setZOrderOnTop(false);
            insertViewToCurWindow(remoteVideoView, rlp, fixedOn, fixed);
        }

    }

    public void addLocalView() {
        if (localW == 0) {
            localW = RelativeLayout.LayoutParams.MATCH_PARENT;
        }
        if (localH == 0) {
            localH = RelativeLayout.LayoutParams.MATCH_PARENT;
        }

        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(localW, localH);

        rlp.leftMargin = localX;
        rlp.topMargin = localY;

        if (localVideoView != null) {
            // Both z-order calls put the local preview surface above the remote one, so the remote
            // surface does not hide it.
            localVideoView.setZOrderOnTop(true);
            localVideoView.setZOrderMediaOverlay(true);
            insertViewToCurWindow(localVideoView, rlp, localFixedOn, localFixed);
        }
    }


    /**
     * Removes whichever of the two stored views exist; the fields themselves are not cleared.
     */
    public void removeView() {
        if (remoteVideoView != null) {
            removeViewFromCurWindow(remoteVideoView);
        }
        if (localVideoView != null) {
            removeViewFromCurWindow(localVideoView);
        }
    }

    /**
     * 获取当前进程名称
     */
    public static String getCurProcessName(Context context) {
        // Scans the running app processes for the entry whose pid matches this process and returns
        // its name, or null when none matches.
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager
                .getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return null;
    }

    void myLog(String log) {
        Log.i(logTag, log);
    }

    /**
     * The checkPermissions extra is always set, true or false, for the launched activity to read.
     * FLAG_ACTIVITY_NEW_TASK lets the launch work from any Context, and awaken then lights the
     * screen.
     */
    private void startVoIPActivity(final Context context,boolean startForCheckPermissions) {
        // The app's launch intent, which brings its task to the front.
        Intent voipIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if(startForCheckPermissions){
            voipIntent.putExtra("checkPermissions", true);
        }else{
            voipIntent.putExtra("checkPermissions", false);
        }
        voipIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        voipIntent.setPackage(context.getPackageName());
        context.startActivity(voipIntent);
        awaken();
    }

    /**
     * Loops the default ringtone and vibrates until stopRing runs. The pattern {500, 1000} with
     * repeat index 0 waits 500 ms, vibrates for 1000 ms, then repeats from the start. Vibration
     * starts before the player loads, so an IOException while loading the tone leaves vibration
     * running.
     */
    public void onIncomingCallRinging() {
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        mMediaPlayer = new MediaPlayer();
        try {
            mVibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            mVibrator.vibrate(new long[]{500, 1000}, 0);
            mMediaPlayer.setDataSource(getContext(), uri);
            mMediaPlayer.setLooping(true);
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        } catch (IOException e) {
             e.printStackTrace();
        }
    }

    /**
     * Releases and nulls both resources, so later calls, as many call events make, do nothing.
     */
    public void stopRing() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mVibrator != null) {
            mVibrator.cancel();
            mVibrator = null;
        }
    }

    /**
     * Adds v to mContentView, filling both directions with a layout weight of 1.0.
     */
    public void setContentView(View v) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                1.0f);
        mContentView.addView(v, lp);
    }

    /**
     * Extra key and value that an ACTION_CLOSE_SYSTEM_DIALOGS broadcast carries when the home key
     * closes system dialogs.
     */
    final static private  String SYSTEM_DIALOG_REASON_KEY = "reason";
    final static private  String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
    /**
     * Wakes up the device if the user has locked it.
     */
    protected void awaken() {
        // These flags keep the screen on and let the window show over the lock screen and turn the
        // screen on while it is visible.
        getContext().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getContext().getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getContext().getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        // If the screen is off, acquiring a wake lock with ACQUIRE_CAUSES_WAKEUP turns it on at
        // acquire time. The lock is released at once, and the window flags above keep the screen
        // on afterward.
        boolean isScreenOn = pm.isScreenOn();
        if (!isScreenOn) {
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP |
                            PowerManager.SCREEN_DIM_WAKE_LOCK,
                    "rongCloud2:bright");
            wl.acquire();
            wl.release();
        }

        // On a home-key press, the app's current activity is finished; broadcasts with any other
        // reason are ignored.
        BroadcastReceiver mHomeKeyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                    String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                    if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
                        //按下 Home 键运行代码
                        if (getContext().getCurrentActivity() != null) {
                            getContext().getCurrentActivity().finish();
                        }
                    }
                }
            }
        };
        // A failure to register is only logged, so the wake-up steps above still take effect. The
        // receiver of an earlier awaken is unregistered first, so one stays registered.
        try {
            if (mRegisteredReceiver != null) {
                getContext().unregisterReceiver(mRegisteredReceiver);
                mRegisteredReceiver = null;
            }
            getContext().registerReceiver(mHomeKeyReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            mRegisteredReceiver = mHomeKeyReceiver;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds an RTC config with the hardware encoder and decoder both set from hardCode and
     * encoder high profile always off, then hands it to the call client.
     */
    private void setHardCode() {
        RCRTCConfig.Builder builder = RCRTCConfig.Builder.create();
        builder.enableHardwareEncoder(hardCode);
        builder.enableHardwareDecoder(hardCode);
        builder.enableHardwareEncoderHighProfile(false);
        RongCallClient.getInstance().setRTCConfig(builder);
    }

}
