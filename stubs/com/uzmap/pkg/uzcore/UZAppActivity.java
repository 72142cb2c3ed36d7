// Stand-in for the hybrid engine's main activity (com.uzmap.pkg.uzcore.UZAppActivity): the window
// that holds the web view, into which modules insert their own views.
package com.uzmap.pkg.uzcore;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RelativeLayout;

public class UZAppActivity extends Activity {

    private RelativeLayout window;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        window = new RelativeLayout(this);
        setContentView(window);
    }

    /** The layout that stands for the current window of the engine. */
    public RelativeLayout getWindowLayout() {
        return window;
    }

    private boolean taskMovedToBack;

    @Override
    public boolean moveTaskToBack(boolean nonRoot) {
        taskMovedToBack = true;
        return super.moveTaskToBack(nonRoot);
    }

    /** Whether the engine's task was moved to the back. */
    public boolean isTaskMovedToBack() {
        return taskMovedToBack;
    }

    /** The activity in front; the engine's own activity while no other one is shown. */
    public Activity getCurrentActivity() {
        return this;
    }
}
