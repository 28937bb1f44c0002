/*
 * Defines the contract for a media player that a caller feeds with a surface and a data source.
 * The caller drives playback with play, pause, stop and release, seeks by milliseconds or by a
 * fraction of the duration, and lists and selects audio and subtitle tracks. State changes reach
 * one registered listener as MediaPlayerEvents. MediaPlayerNative emits position and time events
 * only from onUpdate, so the caller has to call it periodically.
 */
package qualetec.universalmediaplayer;

public interface MediaPlayerBase {
    public enum MediaPlayerEvents {
        Empty,
        Opening,
        Buffering,
        Prepared,
        Playing,
        Paused,
        Stopped,
        EndReached,
        EncounteredError,
        TimeChanged,
        PositionChanged,
        SnapshotTaken
    };

    /**
     * Each event carries only its kind, so details such as the new time or the buffering
     * percentage have to be read back through the getters.
     */
    public interface OnEventListener {
        void onEventListener(MediaPlayerEvents mediaPlayerEvent);
    }

    public void setVideoSurface(android.view.Surface surface);
    public void setDataSource(android.net.Uri path, boolean isAssetsUrl);
    public void setDataSource(android.content.res.AssetFileDescriptor afd);

    public boolean play();
    public void pause();
    public void stop();
    public void release();

    public long duration();

    public void setVolume(int value);
    public int getVolume();

    public int getAudioTracksLength();
    public int getAudioTrackId(int index);
    public String getAudioTrackName(int index);
    public int getAudioTrack();
    public void setAudioTrack(int value);

    public int getSpuTracksLength();
    public int getSpuTrackId(int index);
    public String getSpuTrackName(int index);
    public int getSpuTrack();
    public void setSpuTrack(int value);
    public boolean setSubtitleFile(String path);

    public void setTime(long time);
    public long getTime();
    public void setPosition(float position);
    public float getPosition();

    public boolean isPlaying();
    public boolean isReady();
    public boolean isSeekable();
    public boolean isReleased();

    public void setPlaybackRate(float value);
    public float getPlaybackRate();
    public int getVideoWidth();
    public int getVideoHeight();
    public float getBufferingPercentage();

    public void setOnEventListener(OnEventListener listener);
    public void onUpdate();

}
