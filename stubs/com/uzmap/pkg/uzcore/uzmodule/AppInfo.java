// Stand-in for the hybrid engine's app description (com.uzmap.pkg.uzcore.uzmodule.AppInfo), handed
// to the application delegate's hooks.
package com.uzmap.pkg.uzcore.uzmodule;

public class AppInfo {

    public String appId;

    public AppInfo(String appId) {
        this.appId = appId;
    }
}
