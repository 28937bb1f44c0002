/*
 * Keeps the surface and callbacks in memory; geometry and callback setup always report success,
 * and the native hooks do nothing.
 */
package org.videolan.libvlc;

import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for libVLC's window: the video output a player draws into, on the project's own
 * AWindowNativeHandler. setWindowLayout reports the layout to each callback.
 */
public class AWindow extends AWindowNativeHandler implements IVLCVout {
    private final List<Callback> mCallbacks = new ArrayList<>();
    private Surface mVideoSurface;
    boolean mViewsAttached;

    @Override
    public void setVideoSurface(Surface videoSurface, SurfaceHolder surfaceHolder) {
        mVideoSurface = videoSurface;
    }

    @Override
    public void attachViews() {
        // Only sets the flag, whereas libVLC's AWindow also tells each callback onSurfacesCreated.
        mViewsAttached = true;
    }

    @Override
    public void detachViews() {
        mViewsAttached = false;
    }

    @Override
    public void addCallback(Callback callback) {
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    @Override
    public void removeCallback(Callback callback) {
        mCallbacks.remove(callback);
    }

    @Override
    protected void nativeOnMouseEvent(long time, int action, int button, int x, int y) {
    }

    @Override
    protected void nativeOnWindowSize(long time, int width, int height) {
    }

    @Override
    protected Surface getVideoSurface() {
        return mVideoSurface;
    }

    @Override
    protected Surface getSubtitlesSurface() {
        return null;
    }

    @Override
    protected boolean setCallback(long handle) {
        return true;
    }

    @Override
    protected boolean setBuffersGeometry(Surface s, int width, int height, int format) {
        return true;
    }

    @Override
    protected void setWindowLayout(int width, int height, int x, int y, int visible_width, int visible_height) {
        for (Callback callback : new ArrayList<>(mCallbacks)) {
            callback.onNewLayout(this, width, height, visible_width, visible_height, 1, 1);
        }
    }
}
