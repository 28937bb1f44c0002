/*
 * Ignores the LibVLC argument, only stores options and decoder flags in fields where libVLC hands
 * them to the engine, and frees nothing on release.
 */
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for libVLC's media: the file it stands for, its options and its hardware decoder
 * flags.
 */
public class Media {
    final String mPath;
    public final List<String> options = new ArrayList<>();
    public boolean hwDecoderEnabled;
    public boolean hwDecoderForced;

    public Media(LibVLC libVLC, Uri uri) {
        mPath = path(uri);
    }

    public Media(LibVLC libVLC, String path) {
        mPath = path;
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
        hwDecoderEnabled = enabled;
        hwDecoderForced = force;
    }

    public void addOption(String option) {
        options.add(option);
    }

    public void release() {
    }

    /** A file URI, or one with no scheme, stands for its path. */
    static String path(Uri uri) {
        return uri.getScheme() == null || uri.getScheme().equals("file") ? uri.getPath() : uri.toString();
    }
}
