/*
 * Exposes to script code one query that reports the name of the Wi-Fi network the phone is joined
 * to, or an error object when no usable name is found. jsmethod_getSsid reads the name through an
 * EasyLinkWifiManager and passes a result object or an error object to callback, which picks the
 * success or error path on the script-side context.
 */
package com.brilanor.mico.wifi;

import android.content.Context;

import com.mico.wifi.EasyLinkWifiManager;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiApi extends UZModule {

    private EasyLinkWifiManager mWifiManager = null;
    /**
     * Field initializers run after super(webView) returns, so getContext() is called on an already
     * built module.
     */
    private Context ctx = getContext();
    public WifiApi(UZWebView webView) {
        super(webView);
        new MiCOErrorCode();
    }
    public void jsmethod_getSsid(UZModuleContext moduleContext) {
        // A new EasyLinkWifiManager is built on every call and replaces the one in the field.
        mWifiManager = new EasyLinkWifiManager(ctx);
        String ssidName=mWifiManager.getCurrentSSID();
        // A name containing "unknown" is reported as not connected, the same as a null or empty
        // name, and gets the same error object.
        boolean unknownSsid=ssidName!=null && ssidName.contains("unknown");
        try {
            if (ssidName==null || ssidName.length()<=0){
                callback(moduleContext,null,MiCOErrorCode._SSID_UN_CONNECT);
            }else if (unknownSsid){
                callback(moduleContext,null,MiCOErrorCode._SSID_UN_CONNECT);
            }else {
                JSONObject json =new JSONObject();
                json.put("ssid", ssidName);
                callback(moduleContext,json,null);
            }

        } catch (JSONException e) {
            // Only json.put can throw here, and in that case the script gets no callback at all.
            e.printStackTrace();
        }

    }

    /**
     * A non-null ret goes to success; otherwise error is called with the null ret and err.
     * Exceptions from either call are printed and swallowed.
     */
    public void callback(UZModuleContext mContext, JSONObject ret,JSONObject err){
        try {
            if (ret!=null) {
                mContext.success(ret, false);
            }else {
                mContext.error(ret,err,false);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }
}
