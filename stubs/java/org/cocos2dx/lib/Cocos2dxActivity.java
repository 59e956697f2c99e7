// Stand-in for the Cocos2d-x engine's Java activity: hosts the game view in the content view.
package org.cocos2dx.lib;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public abstract class Cocos2dxActivity extends FragmentActivity {

    /**
     * Creates the game view that onCreate puts in the content view.
     */
    public abstract Cocos2dxGLSurfaceView onCreateView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(onCreateView());
    }
}
