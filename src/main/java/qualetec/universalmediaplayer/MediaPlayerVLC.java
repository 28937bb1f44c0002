/*
 * Wraps the libVLC MediaPlayer behind the MediaPlayerBase interface. The constructor creates a
 * LibVLC instance and a player. setDataSource builds a Media from a URI and applies options split
 * from a newline-separated string, and setVideoSurface attaches a caller-supplied Surface to VLC's
 * video output. libVLC player events are translated into MediaPlayerEvents for the registered
 * listener, while layout callbacks record the video size and mark the player ready. Most getters
 * and setters delegate to the libVLC player and return zero, empty or false once it is null;
 * release tears down the player and then LibVLC.
 */
package qualetec.universalmediaplayer;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * One instance is both the libVLC event listener and the video-output callback, so player events
 * and layout changes arrive on the same object whose fields the getters read.
 */
public class MediaPlayerVLC implements MediaPlayerBase, MediaPlayer.EventListener, IVLCVout.Callback {
    private MediaPlayer mMediaPlayer;
    private OnEventListener mOnEventListener;
    private SurfaceHolder mSurfaceHolder;
    private Context mContext;
    private LibVLC mLibVLC;
    /**
     * Width and height come only from onNewLayout and are cleared to zero by stop.
     */
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    /**
     * Last value reported by a Buffering event; stop does not reset it.
     */
    private float mBufferingPercentage = 0f;
    /**
     * Becomes true on the first onNewLayout after a stop and false again when stop runs.
     */
    private boolean mIsReady;
    /**
     * One libVLC option per element, applied to every Media built in initMedia.
     */
    private String[] mLibVLCOptions;

    public MediaPlayerVLC(Context context, String libVLCOptions) {
        mContext = context;
        // If LibVLC creation fails, the options, holder and player all stay null, so later calls
        // are skipped by their null checks.
        if (initLibVLC()) {
            // Splits on newlines only, so "--a\n--b" yields two options; an empty string yields
            // one empty option.
            mLibVLCOptions = libVLCOptions.split("\n");
            // SurfaceHolder stub passed to the VLC video output
            mSurfaceHolder = new SurfaceHolder()
            {
                @Override
                public boolean isCreating()
                {
                    return false;
                }

                @Override
                public void setType(int type)
                {
                }

                @Override
                public void setFixedSize(int width, int height)
                {
                }

                @Override
                public void setSizeFromLayout()
                {
                }

                @Override
                public void setFormat(int format)
                {
                }

                @Override
                public void setKeepScreenOn(boolean screenOn)
                {
                }

                @Override
                public Canvas lockCanvas()
                {
                    return null;
                }

                @Override
                public Canvas lockCanvas(Rect dirty)
                {
                    return null;
                }

                @Override
                public void unlockCanvasAndPost(Canvas canvas)
                {
                }

                @Override
                public Rect getSurfaceFrame()
                {
                    return null;
                }

                @Override
                public Surface getSurface()
                {
                    return null;
                }

                @Override
                public void addCallback(Callback callback)
                {
                }

                @Override
                public void removeCallback(Callback callback)
                {
                }
            };
            mSurfaceHolder.setKeepScreenOn(true);
            // The player is built from the same LibVLC instance, which release must therefore free
            // after the player.
            mMediaPlayer = new MediaPlayer(mLibVLC);
            // Registered here so onEvent receives events from the moment the player exists; the
            // listener itself must be set before playback, because onEvent calls it without a null
            // check.
            mMediaPlayer.setEventListener(this);
        }
    }

    /**
     * Returns false and logs under the "Unity" tag if the LibVLC constructor throws, leaving
     * mLibVLC null.
     */
    private boolean initLibVLC() {
        try {
            mLibVLC = new LibVLC(mContext);
            return true;
        } catch (Exception e) {
            Log.e("Unity", "Init LibVLC Error: " + e.toString());
            return false;
        }
    }

    private Media initMedia(Uri uri, boolean isAssetsUrl) {
        Media media;
        // Non-asset sources are passed as a Uri, while asset URLs pass only the URI's path string.
        if (!isAssetsUrl) {
            media = new Media(mLibVLC, uri);
        } else {
            media = new Media(mLibVLC, uri.getPath());
        }
        // Hardware decoding starts disabled and is enabled only by an option containing
        // "avcodec-hw". For example, "--avcodec-hw=any" gives setHWDecoderEnabled(true, false),
        // and any other avcodec-hw value gives (true, true). Such options are never passed to
        // addOption.
        media.setHWDecoderEnabled(false, false);
        for (String libVLCOption : mLibVLCOptions) {
            if (libVLCOption.contains("avcodec-hw")) {
                if (libVLCOption.contains("any")) {
                    media.setHWDecoderEnabled(true, false);
                } else {
                    media.setHWDecoderEnabled(true, true);
                }
            } else {
                media.addOption(libVLCOption);
            }
        }
        return media;
    }

    /**
     * stop removes this callback and detaches views, so this must be called again after stop
     * before video is shown on the surface.
     */
    @Override
    public void setVideoSurface(Surface surface) {
        if (mMediaPlayer != null) {
            IVLCVout vlcVout = mMediaPlayer.getVLCVout();
            // The stub holder is handed over together with the real surface.
            vlcVout.setVideoSurface(surface, mSurfaceHolder);
            // Registering the callback is what lets onNewLayout fill in the size and ready flag.
            vlcVout.addCallback(this);
            vlcVout.attachViews();
        }
    }

    @Override
    public void setDataSource(Uri uri, boolean isAssetsUrl) {
        if (mLibVLC == null) {
            return;
        }
        // Each call builds a new Media with the current option list and replaces any previous one
        // on the player.
        Media media = initMedia(uri, isAssetsUrl);
        mMediaPlayer.setMedia(media);
        // Releases this method's own reference once the media has been handed to the player.
        media.release();
    }

    @Override
    public boolean play() {
        // Returns true whenever LibVLC exists. It does not report whether playback actually
        // started; that arrives later as a Playing event.
        if (mLibVLC != null) {
            mMediaPlayer.play();
            return true;
        }
        return false;
    }

    @Override
    public void pause() {
        if (mLibVLC == null) {
            return;
        }
        mMediaPlayer.pause();
    }

    /**
     * Besides stopping, this clears the size and readiness, so isReady stays false until the next
     * onNewLayout.
     */
    @Override
    public void stop() {
        if (mLibVLC == null) {
            return;
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.getVLCVout().removeCallback(this);
            mMediaPlayer.getVLCVout().detachViews();
        }
        mVideoHeight = 0;
        mVideoWidth = 0;
        mIsReady = false;
    }

    @Override
    public void release() {
        // stop runs first so the readiness and size fields are cleared before the player is
        // discarded.
        stop();
        if (mMediaPlayer != null) {
            mMediaPlayer.getVLCVout().removeCallback(this);
            mMediaPlayer.getVLCVout().detachViews();
            // The player is released before LibVLC because it was created from that instance.
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mSurfaceHolder = null;
        if (mLibVLC != null) {
            mLibVLC.release();
            mLibVLC = null;
        }
    }

    @Override
    public void setDataSource(AssetFileDescriptor afd) {
    }

    /**
     * Returns the player's length in milliseconds, or zero when no player exists.
     */
    @Override
    public long duration() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getLength();
        }
        return 0;
    }

    @Override
    public void setVolume(int volume) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(volume);
        }
    }

    @Override
    public int getVolume() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getVolume();
        }
        return 0;
    }

    @Override
    public int getAudioTracksLength() {
        if (mMediaPlayer != null) {
            MediaPlayer.TrackDescription[] trackDescriptions = mMediaPlayer.getAudioTracks();
            if (trackDescriptions != null) {
                return trackDescriptions.length;
            }
        }
        return 0;
    }

    /**
     * The index refers to the player's current audio track array and must be below
     * getAudioTracksLength; an index outside that range throws.
     */
    @Override
    public int getAudioTrackId(int index) {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getAudioTracks()[index].id;
        }
        return 0;
    }

    @Override
    public String getAudioTrackName(int index) {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getAudioTracks()[index].name;
        }
        return "";
    }

    /**
     * Returns a track id, not an index; use getAudioTrackId to map an index to the id that
     * setAudioTrack expects.
     */
    @Override
    public int getAudioTrack() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getAudioTrack();
        }
        return 0;
    }

    @Override
    public void setAudioTrack(int audioTrack) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setAudioTrack(audioTrack);
        }
    }

    @Override
    public int getSpuTracksLength() {
        if (mMediaPlayer != null) {
            MediaPlayer.TrackDescription[] trackDescriptions = mMediaPlayer.getSpuTracks();
            if (trackDescriptions != null) {
                return trackDescriptions.length;
            }
        }
        return 0;
    }

    /**
     * Uses the same index-to-id mapping as the audio tracks, over the subtitle track array.
     */
    @Override
    public int getSpuTrackId(int index) {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getSpuTracks()[index].id;
        }
        return 0;
    }

    @Override
    public String getSpuTrackName(int index) {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getSpuTracks()[index].name;
        }
        return "";
    }

    @Override
    public int getSpuTrack() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getSpuTrack();
        }
        return 0;
    }

    @Override
    public void setSpuTrack(int spuTrack) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setSpuTrack(spuTrack);
        }
    }

    @Override
    public boolean setSubtitleFile(String subtitlePath) {
        if (mMediaPlayer != null) {
            // The path string is parsed as a URI, and libVLC's boolean result is returned
            // unchanged.
            return mMediaPlayer.addSlave(0, Uri.parse(subtitlePath), true);
        }
        return false;
    }

    @Override
    public void setTime(long time) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setTime(time);
        }
    }

    @Override
    public long getTime() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getTime();
        }
        return 0;
    }

    /**
     * The position is a fraction of the length, so 0.5 seeks to the midpoint of the media.
     */
    @Override
    public void setPosition(float position) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setPosition(position);
        }
    }

    @Override
    public float getPosition() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getPosition();
        }
        return 0f;
    }

    @Override
    public boolean isPlaying() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.isPlaying();
        }
        return false;
    }

    @Override
    public boolean isReady() {
        // This reflects layout callbacks, not the playback state; a stopped or unloaded player
        // reports false.
        if (mMediaPlayer != null) {
            return mIsReady;
        }
        return false;
    }

    @Override
    public boolean isSeekable() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.isSeekable();
        }
        return false;
    }

    @Override
    public boolean isReleased() {
        // Returns true when no player exists, so callers see a released state after release nulls
        // the player.
        if (mMediaPlayer != null) {
            return mMediaPlayer.isReleased();
        }
        return true;
    }

    @Override
    public void setPlaybackRate(float rate) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setRate(rate);
        }
    }

    @Override
    public float getPlaybackRate() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getRate();
        }
        return 0.0f;
    }

    @Override
    public int getVideoWidth() {
        if (mMediaPlayer != null) {
            return mVideoWidth;
        }
        return 0;
    }

    @Override
    public int getVideoHeight() {
        if (mMediaPlayer != null) {
            return mVideoHeight;
        }
        return 0;
    }

    /**
     * Holds the value from the most recent Buffering event, so it can be stale after the media
     * changes.
     */
    @Override
    public float getBufferingPercentage() {
        if (mMediaPlayer != null) {
            return mBufferingPercentage;
        }
        return 0;
    }

    @Override
    public void setOnEventListener(OnEventListener listener) {
        mOnEventListener = listener;
    }

    @Override
    public void onUpdate() {

    }

    /**
     * Each handled libVLC event maps one-to-one to a MediaPlayerEvents value, and unlisted event
     * types are ignored.
     */
    @Override
    public void onEvent(MediaPlayer.Event event) {
        switch (event.type) {
            case MediaPlayer.Event.Opening:
                mOnEventListener.onEventListener(MediaPlayerEvents.Opening);
                break;
            case MediaPlayer.Event.Buffering:
                // The percentage is stored before notifying, so a listener that calls
                // getBufferingPercentage sees the new value.
                mBufferingPercentage = event.getBuffering();
                mOnEventListener.onEventListener(MediaPlayerEvents.Buffering);
                break;
            case MediaPlayer.Event.Stopped:
                mOnEventListener.onEventListener(MediaPlayerEvents.Stopped);
                break;
            case MediaPlayer.Event.Playing:
                mOnEventListener.onEventListener(MediaPlayerEvents.Playing);
                break;
            case MediaPlayer.Event.EncounteredError:
                mOnEventListener.onEventListener(MediaPlayerEvents.EncounteredError);
                break;
            case MediaPlayer.Event.EndReached:
                mOnEventListener.onEventListener(MediaPlayerEvents.EndReached);
                break;
            case MediaPlayer.Event.TimeChanged:
                mOnEventListener.onEventListener(MediaPlayerEvents.TimeChanged);
                break;
            case MediaPlayer.Event.PositionChanged:
                mOnEventListener.onEventListener(MediaPlayerEvents.PositionChanged);
                break;
            // The Paused case falls through into the empty default, so it has no further effect.
            case MediaPlayer.Event.Paused:
                mOnEventListener.onEventListener(MediaPlayerEvents.Paused);
            default:
        }
    }

    /**
     * Only the decoded frame size is kept; the visible size and the sample aspect ratio are
     * ignored.
     */
    @Override
    public void onNewLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        mVideoWidth = width;
        mVideoHeight = height;
        // The first layout callback is the signal used for readiness; no player event sets this
        // flag.
        mIsReady = true;
    }

    @Override
    public void onSurfacesCreated(IVLCVout vlcVout) {
    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vlcVout) {
    }

}
