// Stand-in for the hybrid engine's module base class (com.uzmap.pkg.uzcore.uzmodule.UZModule): a
// module is created with the engine's web view and reaches the activity and its window through it.
package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZAppActivity;
import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {

    private final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
    }

    public UZAppActivity getContext() {
        return webView.getActivity();
    }

    public Context context() {
        return webView.getActivity();
    }

    public Activity activity() {
        return webView.getActivity();
    }

    public void runOnUiThread(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    /** Puts a view into the engine's window; fixedOn names a frame, and only the main one exists. */
    public void insertViewToCurWindow(View view, RelativeLayout.LayoutParams params, String fixedOn, boolean fixed) {
        // Both fixedOn and fixed are ignored here; in the engine, fixed false lets the view scroll
        // with the web page.
        removeViewFromCurWindow(view);
        getContext().getWindowLayout().addView(view, params);
    }

    public void removeViewFromCurWindow(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
