/*
 * Checks the answers jsmethod_getSsid records with a connected network and with none, building a
 * new activity and module for each case.
 */
package com.brilanor.mico.wifi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.uzmap.pkg.uzcore.UZAppActivity;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiApiTest {

    /**
     * A null connectedTo keeps the default connection info. Otherwise a WifiInfo with that SSID is
     * installed before the module is created.
     */
    private List<String> getSsid(String connectedTo) throws Exception {
        UZAppActivity activity = Robolectric.buildActivity(UZAppActivity.class).setup().get();
        if (connectedTo != null) {
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID(connectedTo);
            shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                    .setConnectionInfo(info);
        }
        UZModuleContext context = new UZModuleContext("{}", activity, null);
        // Called directly, with no looper idling, so only answers given synchronously are
        // returned.
        new WifiApi(new UZWebView(activity)).jsmethod_getSsid(context);
        return context.getAnswers();
    }

    @Test
    public void connectedNetworkGivesItsSsid() throws Exception {
        // The SSID is set without quotes and comes back the same way, as the only answer.
        assertEquals(List.of("{\"ssid\":\"HomeNet\"}"), getSsid("HomeNet"));
    }

    @Test
    public void noNetworkGivesTheUnconnectedError() throws Exception {
        List<String> none = getSsid(null);
        // The expected text is built after the module has run, so the static error object already
        // exists. Its JSON follows the "error " prefix.
        assertEquals(List.of("error " + MiCOErrorCode._SSID_UN_CONNECT), none);
    }
}
