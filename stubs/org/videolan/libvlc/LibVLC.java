/*
 * Loads no native library and creates no engine instance, and release frees nothing, unlike
 * libVLC.
 */
package org.videolan.libvlc;

import android.content.Context;

/**
 * Stand-in for libVLC (an engine whose native libraries do not run here): the library instance
 * that media and players are created from.
 */
public class LibVLC {
    public LibVLC(Context context) {
    }

    public void release() {
    }
}
