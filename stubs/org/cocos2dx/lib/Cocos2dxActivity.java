/*
 * Stand-in for the Cocos2d-x engine's activity (not the engine): a plain Activity whose "GL thread"
 * is the main looper, so tasks posted to the native side run there in order.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxActivity extends Activity {
    private final Handler _glHandler = new Handler(Looper.getMainLooper());

    public void runOnGLThread(Runnable task) {
        _glHandler.post(task);
    }
}
