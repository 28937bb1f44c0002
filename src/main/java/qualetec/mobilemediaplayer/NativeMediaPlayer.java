/*
 * Wraps MediaPlayerNative for MobileMediaPlayer: the constructor sets the given surface as the
 * video output at once, and each listener is wrapped in EventForwarder so the native player's
 * events arrive as mobile events.
 */
package qualetec.mobilemediaplayer;

import android.content.Context;
import android.view.Surface;

import qualetec.universalmediaplayer.MediaPlayerNative;

/**
 * The android.media.MediaPlayer backend of MobileMediaPlayer: MediaPlayerNative drawing into the
 * surface it is given.
 */
public class NativeMediaPlayer extends MediaPlayerNative implements MediaPlayerBase {

    public NativeMediaPlayer(Context context, Surface surface) {
        super(context);
        setVideoSurface(surface);
    }

    @Override
    public void setOnEventListener(MediaPlayerBase.OnEventListener listener) {
        super.setOnEventListener(new EventForwarder(listener));
    }
}
