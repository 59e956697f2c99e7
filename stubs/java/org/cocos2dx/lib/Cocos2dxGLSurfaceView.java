// Stand-in for the Cocos2d-x engine's game view: takes key focus and hands touches, and the activity's pause and resume, to the native game.
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            nativeTouchesBegin();
        }
        return true;
    }

    /** The engine pauses the game while the activity is paused. */
    @Override
    public void onPause() {
        nativeOnPause();
    }

    @Override
    public void onResume() {
        nativeOnResume();
    }

    private static native void nativeTouchesBegin();

    private static native void nativeOnPause();

    private static native void nativeOnResume();
}
