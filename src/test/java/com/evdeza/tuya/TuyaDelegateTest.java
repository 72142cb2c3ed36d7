/*
 * Checks that TuyaDelegate records each of its four hooks in call order, together with the value
 * given to AppInfo.
 */
package com.evdeza.tuya;

import static org.junit.Assert.assertEquals;

import com.uzmap.pkg.uzcore.UZAppActivity;
import com.uzmap.pkg.uzcore.uzmodule.AppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TuyaDelegateTest {

    @Test
    public void everyHookReachesTheEngineInTurn() {
        UZAppActivity activity = Robolectric.buildActivity(UZAppActivity.class).setup().get();
        AppInfo appInfo = new AppInfo("app");
        TuyaDelegate delegate = new TuyaDelegate();
        delegate.onApplicationCreate(activity.getApplication(), appInfo);
        delegate.onActivityResume(activity, appInfo);
        delegate.onActivityPause(activity, appInfo);
        delegate.onActivityFinish(activity, appInfo);
        // Each entry is the hook name, a space and the "app" passed to AppInfo, in the order the
        // hooks were called.
        assertEquals(List.of("onApplicationCreate app", "onActivityResume app", "onActivityPause app",
                "onActivityFinish app"), delegate.getCalls());
    }
}
