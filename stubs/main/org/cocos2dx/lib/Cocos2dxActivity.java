package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;

/**
 * Stand-in for the Cocos2d-x engine's activity: it puts the engine's two views, the text edit box
 * and the GL view, into the content frame. No engine or native game runs behind them.
 */
public class Cocos2dxActivity extends Activity {
    private static Context sContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        addContentView(new EditText(this), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The real activity gives this view a Cocos2dxRenderer; here it has none.
        addContentView(new Cocos2dxGLSurfaceView(this), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public static Context getContext() {
        return sContext;
    }
}
