/*
 * Exercises UZRCVideoCall through its jsmethod_ entry points under Robolectric, with RongServer
 * issuing tokens and acting as the remote user. Each test begins with a module that has run init
 * and connected as alice. call invokes one method and drains the main looper, so its answers are
 * complete when it returns. Listener contexts keep collecting answers across later calls and
 * remote acts, and states reads them back as state codes.
 */
package cc.easyto.apicloud.rongcloud2.videocall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZAppActivity;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import io.rong.calllib.RongCallClient;
import io.rong.server.RongServer;

@RunWith(RobolectricTestRunner.class)
public class UZRCVideoCallTest {

    private UZAppActivity activity;
    private UZRCVideoCall module;

    @Before
    public void connect() throws Exception {
        activity = Robolectric.buildActivity(UZAppActivity.class).setup().get();
        // The engine's activity is the app's launcher activity.
        ComponentName launcher = new ComponentName(activity, UZAppActivity.class);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, main);
        module = new UZRCVideoCall(new UZWebView(activity));
        // init must run before connect. Both answers are dropped, and tests read only the contexts
        // they create.
        call("init", "{}");
        call("connect", "{token:'" + RongServer.get().issueToken("alice") + "'}");
    }

    private UZModuleContext call(String method, String args) throws Exception {
        // With a null callback the context still records answers for getAnswers to read.
        UZModuleContext context = new UZModuleContext(args, activity, null);
        // An exception from the module comes out as InvocationTargetException and fails the test.
        UZRCVideoCall.class.getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module, context);
        shadowOf(Looper.getMainLooper()).idle();
        return context;
    }

    private static JSONObject last(UZModuleContext context) throws Exception {
        // Takes the newest answer and throws when there is none.
        return new JSONObject(context.getAnswers().get(context.getAnswers().size() - 1));
    }

    private static void remote(String act, String args) throws Exception {
        // The act's answer is ignored. Its effects are checked through listeners and the call
        // client.
        RongServer.get().remote(act, new JSONObject(args));
    }

    private static List<Integer> states(UZModuleContext listener) throws Exception {
        List<Integer> states = new ArrayList<>();
        for (String answer : listener.getAnswers()) {
            // Every answer here must carry an integer "state", or JSONObject throws.
            states.add(new JSONObject(answer).getInt("state"));
        }
        return states;
    }

    private int videosInWindow() {
        RelativeLayout window = activity.getWindowLayout();
        int count = 0;
        for (int i = 0; i < window.getChildCount(); i++) {
            // Counts only direct SurfaceView children of the window layout.
            count += window.getChildAt(i) instanceof SurfaceView ? 1 : 0;
        }
        return count;
    }

    @Test
    public void connectsWithAKnownTokenOnlyAndLogsOut() throws Exception {
        // init answers state 1 again even though setup already ran it.
        assertEquals(1, last(call("init", "{}")).getInt("state"));
        JSONObject wrong = last(call("connect", "{token:'unknown'}"));
        // An unknown token answers state 2 with msg onTokenIncorrect rather than throwing.
        assertEquals(2, wrong.getInt("state"));
        assertEquals("onTokenIncorrect", wrong.getString("msg"));
        JSONObject right = last(call("connect", "{token:'" + RongServer.get().issueToken("carol") + "'}"));
        // A second connect as carol replaces alice, and msg carries the connected user id.
        assertEquals("carol", right.getString("msg"));
        assertEquals(1, last(call("getCurConnectionStatus", "{}")).getInt("status"));
        call("logout", "{}");
        // Status is 1 while connected and 3 after logout.
        assertEquals(3, last(call("getCurConnectionStatus", "{}")).getInt("status"));
    }

    @Test
    public void anOutgoingVideoCallShowsItsViewsWhereTheRectsSay() throws Exception {
        call("setVideoRect", "{x:10, y:20, w:300, h:200}");
        call("setLocalVideoRect", "{x:200, y:40, w:90, h:120}");
        UZModuleContext listener = call("setcallListener", "{showLocalVideo:true}");
        call("startCall", "{callId:'bob', type:0}");
        remote("ring", "{}");
        remote("join", "{}");
        // Across startCall, ring and join, the listener collects exactly these four states in this
        // order.
        assertEquals(List.of(10, 13, 11, 14), states(listener));
        // Two surfaces appear, the remote one and, because showLocalVideo is true, the local one.
        assertEquals(2, videosInWindow());
        // Child 0 is the remote view, placed by setVideoRect's x, y and w. Child 1 is the local
        // view, placed by setLocalVideoRect.
        RelativeLayout.LayoutParams remote = (RelativeLayout.LayoutParams) activity.getWindowLayout().getChildAt(0).getLayoutParams();
        assertEquals(10, remote.leftMargin);
        assertEquals(20, remote.topMargin);
        assertEquals(300, remote.width);
        RelativeLayout.LayoutParams local = (RelativeLayout.LayoutParams) activity.getWindowLayout().getChildAt(1).getLayoutParams();
        assertEquals(200, local.leftMargin);
        assertEquals(120, local.height);
        call("hangUpCall", "{callId:'bob'}");
        // Hanging up adds state 12 and removes both views, yet the listener stays open for later
        // calls.
        assertEquals(12, last(listener).getInt("state"));
        assertEquals(0, videosInWindow());
        assertTrue(listener.isOpen());
    }

    @Test
    public void remoteMessagesAndCallsReachTheMessageListener() throws Exception {
        UZModuleContext messages = call("setMsgListener", "{}");
        UZModuleContext listener = call("setcallListener", "{showLocalVideo:false}");
        remote("message", "{from:'bob', content:'hi'}");
        // A text message arrives as type 1 with its content. A call later arrives as type 2.
        assertEquals(1, last(messages).getInt("type"));
        assertEquals("hi", last(messages).getString("content"));
        remote("call", "{from:'bob', type:'video'}");
        assertEquals(2, last(messages).getInt("type"));
        // An incoming call also starts an activity.
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        call("acceptCall", "{callId:'bob'}");
        // Accepting gives 11 then 14. With showLocalVideo false, only the remote surface is added.
        assertEquals(List.of(11, 14), states(listener));
        assertEquals(1, videosInWindow());
        remote("hangup", "{}");
        // A remote hangup appends 16 and then 12, and clears the client's session.
        assertEquals(List.of(11, 14, 16, 12), states(listener));
        assertNull(RongCallClient.getInstance().getCallSession());
    }

    @Test
    public void speakerAndCameraChangeTheCall() throws Exception {
        call("setEnableSpeakerphonet", "{enabled:true}");
        assertTrue(RongCallClient.getInstance().isSpeakerphoneEnabled());
        // The starting camera is not assumed, so the check is that switchCamera flips whatever it
        // was.
        boolean front = RongCallClient.getInstance().isFrontCamera();
        call("switchCamera", "{}");
        assertEquals(!front, RongCallClient.getInstance().isFrontCamera());
    }

    @Test
    public void activityIsShownAndHiddenOnlyUnderTheKeyguard() throws Exception {
        // showActivity starts UZAppActivity itself.
        call("showActivity", "{}");
        assertEquals(UZAppActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        call("hideActivity", "{}");
        // Without keyguard restricted input mode, hideActivity leaves the task in front.
        assertFalse(activity.isTaskMovedToBack());
        shadowOf((KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        call("hideActivity", "{}");
        assertTrue(activity.isTaskMovedToBack());
    }
}
