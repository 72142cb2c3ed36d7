/*
 * Drives the modules under Robolectric in the order the engine would. It sets up the Wi-Fi
 * connection, the delegate's create hook, the launcher activity and the resume hook, then feeds
 * the script line by line, either to a module's jsmethod_ by reflection or to the remote side. The
 * ids map is the only state shared between lines: an "as" key fills it, and it is substituted into
 * later lines before they are parsed. The main looper is drained after every line, so posted
 * answers and started activities appear before the next line runs.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import cc.easyto.apicloud.rongcloud2.videocall.UZRCVideoCall;
import com.brilanor.mico.wifi.WifiApi;
import com.evdeza.tuya.TuyaDelegate;
import com.evdeza.tuya.TuyaModel;
import com.uzmap.pkg.uzcore.UZAppActivity;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.AppInfo;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import io.rong.server.RongServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The example host: it does the engine's part under Robolectric. It builds the engine's activity
 * and web view and the modules, calls the application delegate's hooks, and runs a script of JS
 * calls, one JSON object a line: {"module":"WifiApi","method":"getSsid","args":{}}. Each answer is
 * printed as "Module.method -> answer", with " (open)" where the callback stays open. A line with
 * "as":"name" keeps the id (data.id) of its last answer, and a later line's {{name}} stands for it,
 * as JS would carry an id from one answer to the next call.
 * A line {"remote":"act", ...} is an act of the remote IM/call user (see RongServer.remote), with
 * "as" keeping its answer. Each activity that a module starts is printed too.
 * System properties: script (the script's path), wifi.ssid (a Wi-Fi network the phone is on),
 * tuya.devices (the devices near the phone).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /**
     * Everything runs as one test. An exception outside the two caught cases aborts the whole run,
     * for example a script line that is not valid JSON.
     */
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String ssid = System.getProperty("wifi.ssid", "");
        // When wifi.ssid is empty or not set, the shadow WifiManager keeps Robolectric's default
        // connection info.
        if (!ssid.isEmpty()) {
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID(ssid);
            shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        }
        AppInfo appInfo = new AppInfo("host");
        TuyaDelegate delegate = new TuyaDelegate();
        // onApplicationCreate runs before any activity exists. onActivityResume waits until the
        // activity is set up and registered as launcher, so getCalls later lists create, resume,
        // pause and finish in that order.
        delegate.onApplicationCreate(app, appInfo);
        UZAppActivity activity = Robolectric.buildActivity(UZAppActivity.class).setup().get();
        // The engine's activity is the app's launcher activity, as its manifest says.
        ComponentName launcher = new ComponentName(activity, UZAppActivity.class);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registering the component together with a MAIN/LAUNCHER filter lets code that resolves
        // the launcher activity through the package manager find it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
        delegate.onActivityResume(activity, appInfo);
        UZWebView webView = new UZWebView(activity);

        // Keyed by the script's "module" value. All three modules share one web view, and a name
        // missing here is reported rather than thrown.
        Map<String, UZModule> modules = new LinkedHashMap<>();
        modules.put("WifiApi", new WifiApi(webView));
        modules.put("TuyaModel", new TuyaModel(webView));
        modules.put("UZRCVideoCall", new UZRCVideoCall(webView));

        // Maps each "as" name to the id it kept. A later line with the same "as" name overwrites
        // the earlier id.
        Map<String, String> ids = new LinkedHashMap<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty()) {
                continue;
            }
            // This is plain text replacement on the raw line before it is parsed, so an unknown
            // {{name}} stays literal. Example: after "as":"room" kept 42, the text "{{room}}"
            // becomes "42".
            for (Map.Entry<String, String> id : ids.entrySet()) {
                line = line.replace("{{" + id.getKey() + "}}", id.getValue());
            }
            JSONObject call = new JSONObject(line);
            if (call.has("remote")) {
                String act = call.getString("remote");
                // The remote answer is kept whole as the id, unlike module answers, whose data.id
                // is taken.
                String answer = RongServer.get().remote(act, call);
                System.out.println("remote." + act + " -> " + answer);
                if (call.has("as")) {
                    ids.put(call.getString("as"), answer);
                }
                // Lets callbacks posted by the remote act reach open listeners before the next
                // line.
                idle(activity);
                continue;
            }
            String name = call.getString("module") + "." + call.getString("method");
            UZModule module = modules.get(call.getString("module"));
            if (module == null) {
                System.out.println(name + " !! no such module");
                continue;
            }
            // optJSONObject gives null when args is missing or not an object, and then "{}" is
            // passed instead.
            JSONObject args = call.optJSONObject("args");
            UZModuleContext context = new UZModuleContext(args == null ? "{}" : args.toString(), activity,
                    (ctx, answer, open) -> System.out.println(name + " -> " + answer + (open ? " (open)" : "")));
            // getMethod finds only public methods, including inherited ones, that take exactly one
            // UZModuleContext. Any other shape prints "no such method".
            try {
                module.getClass().getMethod("jsmethod_" + call.getString("method"), UZModuleContext.class)
                        .invoke(module, context);
            } catch (InvocationTargetException e) {
                // The module's own exception arrives wrapped, so its cause is what gets printed.
                System.out.println(name + " !! " + e.getCause());
            } catch (NoSuchMethodException e) {
                System.out.println(name + " !! no such method");
            }
            // Idling before reading the answers counts those that the module posted to the main
            // looper.
            idle(activity);
            List<String> answers = context.getAnswers();
            // Only the newest answer is used. A missing data object, or a missing id in it, stores
            // "". With no answers at all, the name keeps any earlier value.
            if (call.has("as") && !answers.isEmpty()) {
                JSONObject data = new JSONObject(answers.get(answers.size() - 1)).optJSONObject("data");
                ids.put(call.getString("as"), data == null ? "" : data.optString("id"));
            }
        }

        // The pause and finish hooks run after the last line, so getCalls shows all four hooks.
        delegate.onActivityPause(activity, appInfo);
        delegate.onActivityFinish(activity, appInfo);
        System.out.println("TuyaDelegate hooks: " + delegate.getCalls());
    }

    /** Lets the main looper run, and prints each activity that a module started meanwhile. */
    private static void idle(UZAppActivity activity) {
        try {
            // A RuntimeException from a queued task is printed rather than thrown, so later script
            // lines still run.
            shadowOf(Looper.getMainLooper()).idle();
        } catch (RuntimeException e) {
            System.out.println("main looper !! " + e);
        }
        // Each call removes the intent it returns, so each started activity is printed once and
        // the loop ends at null.
        for (Intent started = shadowOf(activity).getNextStartedActivity(); started != null;
                started = shadowOf(activity).getNextStartedActivity()) {
            System.out.println("started activity: " + started);
        }
    }
}
