/*
 * Builds a Robolectric UZAppActivity and wraps it in a UZWebView for a TuyaModel, then runs init
 * and a login on a uid unique to the instance. context() invokes any jsmethod_ by reflection and
 * drains the main looper so posted replies land before it returns. call() returns that call's last
 * reply parsed as JSON, and the home helpers build on it.
 */
package com.evdeza.tuya;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.uzmap.pkg.uzcore.UZAppActivity;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.robolectric.Robolectric;

/** Calls TuyaModel as the engine does, on a user of its own, and reads the JsonResult replies. */
class TuyaModelHarness {

    final TuyaModel model;
    /**
     * nanoTime gives each harness its own account, so tests sharing the process don't see each
     * other's homes.
     */
    final String uid = "user" + System.nanoTime();

    TuyaModelHarness() {
        // Points at the sample devices file that pairing binds from, before the model is built.
        System.setProperty("tuya.devices", "stubs/com/tuya/smart/cloud/devices.json");
        UZAppActivity activity = Robolectric.buildActivity(UZAppActivity.class).setup().get();
        model = new TuyaModel(new UZWebView(activity));
        call("init", "{}");
        login(uid, "pw");
    }

    UZModuleContext context(String method, String args) {
        try {
            // The constructor parses args, hence the JSONException; that and any reflection
            // failure become test failures.
            UZModuleContext context = new UZModuleContext(args, model.activity(), null);
            TuyaModel.class.getMethod("jsmethod_" + method, UZModuleContext.class).invoke(model, context);
            // Runs everything the call posted to the main thread, so the answers are complete on
            // return.
            shadowOf(Looper.getMainLooper()).idle();
            return context;
        } catch (ReflectiveOperationException | org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The last reply of the call. */
    JSONObject call(String method, String args) {
        UZModuleContext context = context(method, args);
        // Throws if the call answered nothing; such calls need context() instead.
        return JSON.parseObject(context.getAnswers().get(context.getAnswers().size() - 1));
    }

    JSONObject login(String uid, String passwd) {
        return call("loginOrRegisterWithUid", "{countryCode:'86', uid:'" + uid + "', passwd:'" + passwd + "'}");
    }

    /** Pairs the Wi-Fi plugs of the sample devices file into a new home; its id. */
    long homeWithPlugs() {
        long homeId = home();
        // Uses context(), not call(), because pairing answers nothing until stopActivator.
        context("startWifiActivator", "{homeId:" + homeId + ", ssid:'HomeNet', password:'secret'}");
        return homeId;
    }

    /** A new home in Hangzhou with a Kitchen and a Bedroom; its id. */
    long home() {
        return call("createHome", "{name:'Home', lat:30.27, lon:120.15, rooms:'Kitchen,Bedroom'}").getJSONObject("data").getLongValue("homeId");
    }
}
