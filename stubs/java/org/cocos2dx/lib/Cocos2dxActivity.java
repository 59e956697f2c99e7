// Stand-in for the Cocos2d-x engine's Java activity: hosts the game view in the content view and pauses it with the activity.
package org.cocos2dx.lib;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public abstract class Cocos2dxActivity extends FragmentActivity {

    private Cocos2dxGLSurfaceView glSurfaceView;

    /**
     * Creates the game view that onCreate puts in the content view.
     */
    public abstract Cocos2dxGLSurfaceView onCreateView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        glSurfaceView = onCreateView();
        setContentView(glSurfaceView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        glSurfaceView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        glSurfaceView.onPause();
    }
}
