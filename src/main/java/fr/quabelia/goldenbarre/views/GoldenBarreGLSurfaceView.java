/*
 * A Cocos2d-x GL surface whose key-down events are decided by an optional listener before the
 * engine's own handling.
 */
package fr.quabelia.goldenbarre.views;

import android.content.Context;
import android.view.KeyEvent;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * The game's GL view: hands each key down to its listener (the activity).
 */
public class GoldenBarreGLSurfaceView extends Cocos2dxGLSurfaceView {

    private final GoldenBarreGLSurfaceViewListener listener;

    public GoldenBarreGLSurfaceView(final Context context, final GoldenBarreGLSurfaceViewListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    public boolean onKeyDown(final int pKeyCode, final KeyEvent pKeyEvent) {
        // With a listener set, its return value alone says whether the key is consumed, and the
        // engine's handling is skipped.
        if (listener != null) {
            return listener.handleOnKeyDown(pKeyCode, pKeyEvent);
        }
        return super.onKeyDown(pKeyCode, pKeyEvent);
    }

    public interface GoldenBarreGLSurfaceViewListener {
        boolean handleOnKeyDown(int keyCode, KeyEvent event);
    }
}
