/*
 * Declares, without implementing them, the hooks a native video window uses: mouse and window-size
 * events, video and subtitle surfaces, registering a native handle, and setting buffer geometry
 * and window layout.
 */
package org.videolan.libvlc;

import android.view.Surface;

abstract public class AWindowNativeHandler {
    protected abstract void nativeOnMouseEvent(long time, int action, int button, int x, int y);
    protected abstract void nativeOnWindowSize(long time, int width, int height);

    protected abstract Surface getVideoSurface();
	protected abstract Surface getSubtitlesSurface();

    protected abstract boolean setCallback(long handle);
    protected abstract boolean setBuffersGeometry(Surface s, int width, int height, int format);

    protected abstract void setWindowLayout(int width, int height, int x, int y, int visible_width, int visible_height);
}
