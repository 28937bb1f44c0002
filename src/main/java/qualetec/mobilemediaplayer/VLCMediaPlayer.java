/*
 * Wraps MediaPlayerVLC for MobileMediaPlayer, setting the given surface as video output on
 * construction. Most libVLC events are translated by MediaPlayerVLC and reach the mobile listener
 * through EventForwarder, while Vout, ESAdded and ESDeleted are sent to the stored listener
 * directly. setOnEventListener must therefore be called before libVLC delivers any of those three.
 */
package qualetec.mobilemediaplayer;

import android.content.Context;
import android.view.Surface;

import org.videolan.libvlc.MediaPlayer;

import qualetec.universalmediaplayer.MediaPlayerVLC;

/**
 * The libVLC backend of MobileMediaPlayer: MediaPlayerVLC drawing into the surface it is given,
 * which also hands on libVLC's Vout, ESAdded and ESDeleted events.
 */
public class VLCMediaPlayer extends MediaPlayerVLC implements MediaPlayerBase {

    /**
     * Null until setOnEventListener; onEvent calls it directly for the three events the superclass
     * does not pass on.
     */
    private MediaPlayerBase.OnEventListener mOnEventListener;

    public VLCMediaPlayer(Context context, Surface surface, String vlcOptions) {
        super(context, vlcOptions);
        setVideoSurface(surface);
    }

    @Override
    public void setOnEventListener(MediaPlayerBase.OnEventListener listener) {
        mOnEventListener = listener;
        super.setOnEventListener(new EventForwarder(listener));
    }

    @Override
    public void onEvent(MediaPlayer.Event event) {
        switch (event.type) {
            case MediaPlayer.Event.Vout:
                mOnEventListener.onEventListener(MediaPlayerBase.MediaPlayerEvents.Vout);
                break;
            case MediaPlayer.Event.ESAdded:
                mOnEventListener.onEventListener(MediaPlayerBase.MediaPlayerEvents.ESAdded);
                break;
            case MediaPlayer.Event.ESDeleted:
                mOnEventListener.onEventListener(MediaPlayerBase.MediaPlayerEvents.ESDeleted);
                break;
            default:
                super.onEvent(event);
        }
    }
}
