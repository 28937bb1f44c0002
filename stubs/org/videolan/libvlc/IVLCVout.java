/*
 * Declares a subset of libVLC's interface; setWindowSize, for one, is absent.
 */
package org.videolan.libvlc;

import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * Stand-in for libVLC's video output: the surface it draws into and the callbacks told of its
 * layout.
 */
public interface IVLCVout {
    interface Callback {
        void onNewLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen);

        void onSurfacesCreated(IVLCVout vlcVout);

        void onSurfacesDestroyed(IVLCVout vlcVout);
    }

    void setVideoSurface(Surface videoSurface, SurfaceHolder surfaceHolder);

    void attachViews();

    void detachViews();

    void addCallback(Callback callback);

    void removeCallback(Callback callback);
}
