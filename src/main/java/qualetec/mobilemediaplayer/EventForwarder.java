/*
 * Adapts a universal event listener to a MobileMediaPlayer one by enum constant name: each event
 * goes through valueOf on the mobile enum, so an event name with no mobile counterpart throws
 * IllegalArgumentException.
 */
package qualetec.mobilemediaplayer;

/**
 * Hands each event of a universal player on to a MobileMediaPlayer listener under the same name.
 */
class EventForwarder implements qualetec.universalmediaplayer.MediaPlayerBase.OnEventListener {

    private final MediaPlayerBase.OnEventListener mListener;

    EventForwarder(MediaPlayerBase.OnEventListener listener) {
        mListener = listener;
    }

    @Override
    public void onEventListener(qualetec.universalmediaplayer.MediaPlayerBase.MediaPlayerEvents mediaPlayerEvent) {
        mListener.onEventListener(MediaPlayerBase.MediaPlayerEvents.valueOf(mediaPlayerEvent.name()));
    }
}
