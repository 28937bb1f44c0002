/*
 * Defines the playback contract that MobileMediaPlayer drives for either backend: data source,
 * transport controls, audio and subtitle track selection, seeking by time or by fraction, state
 * queries and an event listener. Tracks are listed by index and selected by id.
 */
package qualetec.mobilemediaplayer;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.view.Surface;

public interface MediaPlayerBase {

    void setVideoSurface(Surface videoSurface);
    /**
     * MobileMediaPlayer passes true only when a VLC backend plays a video found as an asset or
     * expansion entry.
     */
    void setDataSource(Uri videoPath, boolean isAssetsUrl);
    void setDataSource(AssetFileDescriptor assetFileDescriptor);

    boolean play();
    void pause();
    void stop();
    void release();

    long duration();

    void setVolume(int volume);
    int getVolume();

    int getAudioTracksLength();
    int getAudioTrackId(int trackIndex);
    String getAudioTrackName(int trackIndex);

    int getAudioTrack();
    void setAudioTrack(int trackId);

    int getSpuTracksLength();
    int getSpuTrackId(int trackIndex);
    String getSpuTrackName(int trackIndex);

    int getSpuTrack();
    void setSpuTrack(int trackId);

    boolean setSubtitleFile(String path);

    void setTime(long time);
    long getTime();

    void setPosition(float position);
    float getPosition();

    boolean isPlaying();
    boolean isReady();
    boolean isSeekable();
    boolean isReleased();

    void setPlaybackRate(float playbackSpeed);
    float getPlaybackRate();

    int getVideoWidth();
    int getVideoHeight();

    float getBufferingPercentage();

    void setOnEventListener(OnEventListener listener);

    /**
     * MobileMediaPlayer calls this once after each frame it latches into its texture.
     */
    void onUpdate();

    /**
     * MobileMediaPlayer forwards every value to native code except TextureCreated and
     * SnapshotTaken.
     */
    enum MediaPlayerEvents {
        Opening,
        Buffering,
        TextureCreated,
        Playing,
        Paused,
        Stopped,
        EndReached,
        EncounteredError,
        TimeChanged,
        PositionChanged,
        SnapshotTaken,
        Vout,
        ESAdded,
        ESDeleted
    }

    interface OnEventListener {
        void onEventListener(MediaPlayerEvents eventType);
    }
}
