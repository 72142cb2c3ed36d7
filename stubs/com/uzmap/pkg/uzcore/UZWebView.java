// Stand-in for the hybrid engine's web view (com.uzmap.pkg.uzcore.UZWebView): here it only ties
// the modules to the engine's activity.
package com.uzmap.pkg.uzcore;

public class UZWebView {

    private final UZAppActivity activity;

    public UZWebView(UZAppActivity activity) {
        this.activity = activity;
    }

    public UZAppActivity getActivity() {
        return activity;
    }
}
