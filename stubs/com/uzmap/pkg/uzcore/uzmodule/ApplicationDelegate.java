// Stand-in for the hybrid engine's application delegate (com.uzmap.pkg.uzcore.uzmodule
// .ApplicationDelegate): the engine calls these hooks at app create, resume, pause and finish. The
// base hooks record each call, so the engine can tell which hooks reached it.
package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public abstract class ApplicationDelegate {

    private final List<String> calls = new ArrayList<>();

    public void onApplicationCreate(Context context, AppInfo appInfo) {
        calls.add("onApplicationCreate " + appInfo.appId);
    }

    public void onActivityResume(Activity activity, AppInfo appInfo) {
        calls.add("onActivityResume " + appInfo.appId);
    }

    public void onActivityPause(Activity activity, AppInfo appInfo) {
        calls.add("onActivityPause " + appInfo.appId);
    }

    public void onActivityFinish(Activity activity, AppInfo appInfo) {
        calls.add("onActivityFinish " + appInfo.appId);
    }

    /** The hooks that reached this base class, in order. */
    public List<String> getCalls() {
        return calls;
    }
}
