/*
 * Adapts android.media.MediaPlayer to MediaPlayerBase by registering itself for the platform
 * player's callbacks and turning them into MediaPlayerEvents for one optional listener. The first
 * play() only starts asynchronous preparation; onPrepared then sets the ready flag and starts
 * playback. Most getters and seek calls return zero or do nothing until that flag is set. Track
 * methods scan getTrackInfo and translate between per-type indexes and absolute track ids. stop()
 * resets the platform player, so a new data source and play() are needed afterwards, and onUpdate
 * must be polled to get time and position events.
 */
package qualetec.universalmediaplayer;

import android.content.Context;
import android.media.MediaPlayer;

public class MediaPlayerNative implements
        MediaPlayerBase,
        android.media.MediaPlayer.OnBufferingUpdateListener,
        android.media.MediaPlayer.OnPreparedListener,
        android.media.MediaPlayer.OnCompletionListener,
        android.media.MediaPlayer.OnErrorListener,
        android.media.MediaPlayer.OnSeekCompleteListener,
        android.media.MediaPlayer.OnInfoListener {

    /**
     * Used to resolve Uri data sources.
     */
    private Context mContext;

    private MediaPlayerBase.OnEventListener mOnEventListener;
    private android.media.MediaPlayer mMediaPlayer;

    /**
     * Set once play() has started preparation: it separates a first play() that prepares from one
     * that resumes, decides whether stop() resets the platform player, and gates error reporting
     * in onError.
     */
    private boolean mStartPlayback;
    /**
     * Kept by this class instead of asking the platform player; set on start, cleared by pause,
     * stop and completion.
     */
    private boolean mIsPlaying;
    /**
     * Set only in onPrepared and cleared only by stop(); gates every call the platform player
     * accepts only after preparation.
     */
    private boolean mIsReady;
    /**
     * Nothing clears this, and the platform player is never recreated.
     */
    private boolean mIsReleased;
    /**
     * True once a data source was set, until stop() resets the player.
     */
    private boolean mHasDataSource;

    /**
     * Last percent from onBufferingUpdate, kept on the platform's 0 to 100 scale.
     */
    private int mBufferingPercentage;
    /**
     * -1 means no audio track known yet; getAudioTrack then looks up the first audio track.
     */
    private int mAudioTrackId = -1;
    private int mSpuTrackId = -1;
    /**
     * Volume as a fraction: setVolume(50) stores 0.5f and getVolume turns it back into 50,
     * truncating any fraction.
     */
    private float mVolume;
    /**
     * Rate requested before preparation; onPrepared applies it. A rate set after preparation goes
     * straight to the platform player and leaves this value unchanged.
     */
    private float mPlaybackRate = 1.0f;
    /**
     * Playback position in milliseconds at the last PositionChanged and TimeChanged report, used
     * as the baseline in onUpdate.
     */
    private int mLastReportedTime;

    /**
     * One platform player is created here and reused across stop() calls, which only reset it,
     * until release().
     */
    public MediaPlayerNative(Context context) {
        mContext = context;
        mMediaPlayer = createPlayer();
    }

    /**
     * Registers this object for each platform callback it implements, so every player event passes
     * through the overrides below.
     */
    private android.media.MediaPlayer createPlayer()
    {
        android.media.MediaPlayer player = new android.media.MediaPlayer();
        player.setOnBufferingUpdateListener(this);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnSeekCompleteListener(this);
        player.setOnErrorListener(this);
        player.setOnInfoListener(this);
        return player;
    }

    public void setVideoSurface(android.view.Surface surface)
    {
        mMediaPlayer.setSurface(surface);
    }

    /**
     * An IOException is logged and leaves no data source, so the next play() reports
     * EncounteredError.
     */
    public void setDataSource(android.net.Uri path, boolean isAssetsUrl) {
        try {
            mMediaPlayer.setDataSource(mContext, path);
            mHasDataSource = true;
        }
        catch (java.io.IOException e)
        {
            android.util.Log.e("Unity", "Native player path error: " + e.toString());
        }
    }

    /**
     * Reads only the byte range that starts at the descriptor's offset and spans its length.
     * Failure is handled as in the Uri version.
     */
    public void setDataSource(android.content.res.AssetFileDescriptor afd) {
        try {
            mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mHasDataSource = true;
        }
        catch (java.io.IOException e)
        {
            android.util.Log.e("Unity", "Native player asset file descriptor error: " + e.toString());
        }
    }

    /**
     * The first call only starts asynchronous preparation and emits Opening; playback begins in
     * onPrepared. Later calls resume directly and emit Playing. Returns false after release(),
     * and, emitting EncounteredError, when no data source was set.
     */
    public boolean play()
    {
        if (mIsReleased)
            return false;

        if (!mStartPlayback)
        {
            if (!mHasDataSource)
            {
                if (mOnEventListener != null)
                    mOnEventListener.onEventListener(MediaPlayerBase.MediaPlayerEvents.EncounteredError);
                return false;
            }
            // Set before prepareAsync so that an error raised during preparation passes the
            // mStartPlayback check in onError and is reported.
            mStartPlayback = true;
            mMediaPlayer.prepareAsync();

            if (mOnEventListener != null)
                mOnEventListener.onEventListener(MediaPlayerBase.MediaPlayerEvents.Opening);
        }
        else
        {
            mIsPlaying = true;
            // The platform player continues from the paused position, or from the start after
            // completion.
            mMediaPlayer.start();

            if (mOnEventListener != null)
                mOnEventListener.onEventListener(MediaPlayerBase.MediaPlayerEvents.Playing);
        }

        return true;
    }

    public void pause()
    {
        // Acts only while the wrapper thinks it is playing, so a repeated pause() emits Paused
        // once and a pause() before onPrepared does nothing.
        if (mIsPlaying)
        {
            mIsPlaying = false;
            mMediaPlayer.pause();

            if (mOnEventListener != null)
                mOnEventListener.onEventListener(MediaPlayerBase.MediaPlayerEvents.Paused);
        }
    }

    /**
     * reset() returns the player to its idle state, so a data source has to be set again before
     * the next play(), and the selected tracks are forgotten. Stopped is emitted even if playback
     * never started.
     */
    public void stop()
    {
        // Without a started playback the platform player keeps its data source, so play() can
        // still follow a stop().
        if (mStartPlayback)
        {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            mHasDataSource = false;
        }

        if (mOnEventListener != null)
            mOnEventListener.onEventListener(MediaPlayerBase.MediaPlayerEvents.Stopped);

        // Clearing these makes the next play() prepare again instead of resuming and makes the
        // track getters look the tracks up afresh.
        mIsPlaying = false;
        mStartPlayback = false;
        mIsReady = false;
        mAudioTrackId = -1;
        mSpuTrackId = -1;
    }

    /**
     * play() returns false from here on, since nothing creates a new platform player.
     */
    public void release()
    {
        mIsReleased = true;
        mMediaPlayer.release();
    }

    /**
     * 0 until the player is prepared, as getDuration in another state puts it into its error state.
     */
    public long duration()
    {
        if (mIsReady)
            return mMediaPlayer.getDuration();
        else
            return 0L;
    }

    /**
     * Both channels get the same gain.
     */
    public void setVolume(int value)
    {
        mVolume = value / 100f;
        mMediaPlayer.setVolume(mVolume, mVolume);
    }

    public int getVolume()
    {
        return (int)(mVolume * 100f);
    }

    /**
     * Counts the audio entries of getTrackInfo. Returns 0 before preparation and below Jelly Bean
     * (API 16), where TrackInfo does not exist.
     */
    public int getAudioTracksLength()
    {
        int tracksCount = 0;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
        {
            if (mIsReady)
            {
                android.media.MediaPlayer.TrackInfo[] tracks = mMediaPlayer.getTrackInfo();
                for (android.media.MediaPlayer.TrackInfo track: tracks) {
                    if (track.getTrackType() == android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO)
                        tracksCount++;
                }
            }
        }
        return tracksCount;
    }

    /**
     * Maps a per-type index to the absolute track id, which is the position in getTrackInfo that
     * selectTrack expects. Example: for tracks [video, audio, text, audio] and index 1, id climbs
     * past video to 1, where the first audio track raises counter to 1, then past text to 3, where
     * counter matches, so 3 is returned. An index out of range ends the loop with id equal to the
     * track count, and the method returns 0 when not ready.
     */
    public int getAudioTrackId(int index) {
        int id = 0;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
        {
            if (mIsReady)
            {
                int counter = 0;
                android.media.MediaPlayer.TrackInfo[] tracks = mMediaPlayer.getTrackInfo();
                for (android.media.MediaPlayer.TrackInfo track: tracks) {
                    if (track.getTrackType() == android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO)
                    {
                        if (index == counter)
                            return id;

                        counter++;
                    }
                    id++;
                }
            }
        }
        return id;
    }

    /**
     * Returns the language that TrackInfo reports for the index-th audio track, or an empty string
     * when index is out of range, before preparation or below Jelly Bean.
     */
    public String getAudioTrackName(int index) {
        String name = "";
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
        {
            if (mIsReady)
            {
                int counter = 0;
                android.media.MediaPlayer.TrackInfo[] tracks = mMediaPlayer.getTrackInfo();
                for (android.media.MediaPlayer.TrackInfo track: tracks) {
                    if (track.getTrackType() == android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO)
                    {
                        if (index == counter)
                            name = track.getLanguage();

                        counter++;
                    }
                }
            }
        }
        return name;
    }

    /**
     * Returns an absolute track id, not a per-type index. With nothing selected yet it caches the
     * id of the first audio track. It stays -1 when not ready or without audio, and the scan then
     * repeats on the next call.
     */
    public int getAudioTrack() {

        if (mAudioTrackId < 0)
        {
            int id = 0;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
            {
                if (mIsReady)
                {
                    android.media.MediaPlayer.TrackInfo[] tracks = mMediaPlayer.getTrackInfo();
                    for (android.media.MediaPlayer.TrackInfo track: tracks) {
                        if (track.getTrackType() == android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO)
                        {
                            mAudioTrackId = id;
                            break;
                        }
                        id++;
                    }
                }
            }
        }
        return mAudioTrackId;
    }

    /**
     * value is an absolute id as from getAudioTrackId and is checked only against the total track
     * count. Before preparation the call is ignored, so an earlier choice is not kept. The id is
     * stored only after selectTrack returns.
     */
    public void setAudioTrack(int value) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
        {
            if (mIsReady)
            {
                if (value < mMediaPlayer.getTrackInfo().length)
                {
                    mMediaPlayer.selectTrack(value);
                    mAudioTrackId = value;
                }
            }
        }
    }

    /**
     * Subtitle tracks here are timed-text tracks, which include files added through
     * setSubtitleFile; the same readiness and API rules apply as for audio.
     */
    public int getSpuTracksLength() {
        int tracksCount = 0;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
        {
            if (mIsReady)
            {
                android.media.MediaPlayer.TrackInfo[] tracks = mMediaPlayer.getTrackInfo();
                for (android.media.MediaPlayer.TrackInfo track: tracks) {
                    if (track.getTrackType() == android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT)
                        tracksCount++;
                }
            }
        }
        return tracksCount;
    }

    /**
     * Same index-to-id mapping as getAudioTrackId over timed-text tracks: for [video, text] and
     * index 0 it returns 1.
     */
    public int getSpuTrackId(int index) {
        int id = 0;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
        {
            if (mIsReady)
            {
                int counter = 0;
                android.media.MediaPlayer.TrackInfo[] tracks = mMediaPlayer.getTrackInfo();
                for (android.media.MediaPlayer.TrackInfo track: tracks) {
                    if (track.getTrackType() == android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT)
                    {
                        if (index == counter)
                            return id;

                        counter++;
                    }
                    id++;
                }
            }
        }
        return id;
    }

    /**
     * Empty string when index is out of range, before preparation or below Jelly Bean.
     */
    public String getSpuTrackName(int index) {
        String name = "";
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
        {
            if (mIsReady)
            {
                int counter = 0;
                android.media.MediaPlayer.TrackInfo[] tracks = mMediaPlayer.getTrackInfo();
                for (android.media.MediaPlayer.TrackInfo track: tracks) {
                    if (track.getTrackType() == android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT)
                    {
                        if (index == counter)
                            name = track.getLanguage();

                        counter++;
                    }
                }
            }
        }
        return name;
    }

    /**
     * Caches the id of the first timed-text track when none was selected, and stays -1 until one
     * is found.
     */
    public int getSpuTrack() {

        if (mSpuTrackId < 0)
        {
            int id = 0;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
            {
                if (mIsReady)
                {
                    android.media.MediaPlayer.TrackInfo[] tracks = mMediaPlayer.getTrackInfo();
                    for (android.media.MediaPlayer.TrackInfo track: tracks) {
                        if (track.getTrackType() == android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT)
                        {
                            mSpuTrackId = id;
                            break;
                        }
                        id++;
                    }
                }
            }
        }
        return mSpuTrackId;
    }

    /**
     * Takes an absolute track id; ignored before preparation, and the stored id changes only after
     * selectTrack returns.
     */
    public void setSpuTrack(int value) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
        {
            if (mIsReady)
            {
                if (value < mMediaPlayer.getTrackInfo().length)
                {
                    mMediaPlayer.selectTrack(value);
                    mSpuTrackId = value;
                }
            }
        }
    }

    /**
     * Adds the file at path as a SubRip timed-text track. Returns false below Jelly Bean or when
     * the platform throws an IOException.
     */
    public boolean setSubtitleFile(String path)
    {
        try
        {
            if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
                return false;

            mMediaPlayer.addTimedTextSource(path, MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP);
            return true;
        }
        catch (java.io.IOException e)
        {
            android.util.Log.e("Unity", "Native player subtitle file error: " + e.toString());
            return false;
        }
    }

    /**
     * time is in milliseconds and is narrowed to int for seekTo; ignored before preparation.
     */
    public void setTime(long time)
    {
        if (mIsReady)
            mMediaPlayer.seekTo((int)time);
    }

    /**
     * Current position in milliseconds, or 0 before preparation.
     */
    public long getTime()
    {
        if (mIsReady)
            return mMediaPlayer.getCurrentPosition();
        else
            return 0L;
    }

    /**
     * position is a fraction of the duration: 0.5 on a 120000 ms clip seeks to 60000 ms.
     */
    public void setPosition(float position)
    {
        if (mIsReady)
        {
            float time = position * mMediaPlayer.getDuration();
            mMediaPlayer.seekTo((int) time);
        }
    }

    /**
     * The cast to float comes before the division, so 30000 of 120000 gives 0.25 rather than
     * integer 0.
     */
    public float getPosition()
    {
        if (mIsReady)
            return (float)mMediaPlayer.getCurrentPosition() / mMediaPlayer.getDuration();
        else
            return 0f;
    }

    /**
     * Reports the wrapper's flag, not the platform player's own state.
     */
    public boolean isPlaying()
    {
        return mIsPlaying;
    }

    public boolean isReady()
    {
        return mIsReady;
    }

    public boolean isSeekable()
    {
        return true;
    }

    public boolean isReleased()
    {
        return mIsReleased;
    }

    /**
     * PlaybackParams need API 23 (Marshmallow); below that the call is ignored.
     */
    public void setPlaybackRate(float value)
    {
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
        if(mIsReady)
            mMediaPlayer.setPlaybackParams(mMediaPlayer.getPlaybackParams().setSpeed(value));
        else
            mPlaybackRate = value;
        }
    }

    /**
     * 1.0f below API 23, where the speed cannot be changed.
     */
    public float getPlaybackRate()
    {
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
        if(mIsReady)
            return mMediaPlayer.getPlaybackParams().getSpeed();
        else
            return mPlaybackRate;
        }
        else
        {
            return 1.0f;
        }
    }

    /**
     * 0 before preparation.
     */
    public int getVideoWidth()
    {
        if (mIsReady)
            return mMediaPlayer.getVideoWidth();
        else
            return 0;
    }

    public int getVideoHeight()
    {
        if (mIsReady)
            return mMediaPlayer.getVideoHeight();
        else
            return 0;
    }


    /**
     * On the 0 to 100 scale, e.g. 45 gives 45.0f, not 0.45f.
     */
    public float getBufferingPercentage()
    {
        return mBufferingPercentage;
    }

    /**
     * Replaces any earlier listener; null silences all events, as each emit checks for null.
     */
    public void setOnEventListener(MediaPlayerBase.OnEventListener listener) {
        mOnEventListener = listener;
    }


    @Override
    public void onBufferingUpdate(android.media.MediaPlayer mediaPlayer, int percent)
    {
        mBufferingPercentage = percent;
        if (mOnEventListener != null)
            mOnEventListener.onEventListener(MediaPlayerBase.MediaPlayerEvents.Buffering);
    }

    @Override
    public void onPrepared(android.media.MediaPlayer mediaPlayer) {
        mIsReady = true;
        mIsPlaying = true;

        // mIsReady is already true, so the stored rate goes to the platform player instead of
        // being stored again.
        setPlaybackRate(mPlaybackRate);

        mMediaPlayer.start();

        mLastReportedTime = mMediaPlayer.getCurrentPosition(); // to avoid first position changed callback in onUpdate() method

        if (mOnEventListener != null)
            mOnEventListener.onEventListener(MediaPlayerBase.MediaPlayerEvents.Playing);
    }

    @Override
    public void onUpdate() {
        if (mIsReady)
        {
            // report position and time changes once playback moved more than 265 ms
            if (Math.abs(mMediaPlayer.getCurrentPosition() - mLastReportedTime) > 265)
            {
                if (mOnEventListener != null)
                {
                    mOnEventListener.onEventListener(MediaPlayerBase.MediaPlayerEvents.PositionChanged);
                    mOnEventListener.onEventListener(MediaPlayerBase.MediaPlayerEvents.TimeChanged);
                }
                // The baseline moves even without a listener, so a listener attached later only
                // hears of later moves.
                mLastReportedTime = mMediaPlayer.getCurrentPosition();
            }
        }
    }

    @Override
    public void onSeekComplete(android.media.MediaPlayer mediaPlayer) {

    }

    @Override
    public void onCompletion(android.media.MediaPlayer mediaPlayer) {
        mIsPlaying = false;

        if (mIsReady)
        {
            if (mOnEventListener != null)
                mOnEventListener.onEventListener(MediaPlayerBase.MediaPlayerEvents.EndReached);
        }
    }

    @Override
    public boolean onError(android.media.MediaPlayer mediaPlayer, int what, int extra) {

        if (mStartPlayback)
        {
            if (mOnEventListener != null) {
                // error code -38 is not reported
                if (what != -38)
                    mOnEventListener.onEventListener(MediaPlayerBase.MediaPlayerEvents.EncounteredError);
            }
        }
        return false;
    }

    @Override
    public boolean onInfo(android.media.MediaPlayer mediaPlayer, int what, int extra) {
        return false;
    }
}
