/*
 * Plays nothing: it reads only MP4 files through Mp4Media, decodes no audio or video, and runs a
 * clock of its own where libVLC takes time from its engine.
 */
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mediaframework.Mp4Media;

/**
 * Stand-in for libVLC's media player. It opens the media's MP4 file on play, plays it on the main
 * looper's clock scaled by the rate, and sends libVLC's events to the listener on the main
 * looper.
 */
public class MediaPlayer {
    public static class Event {
        public static final int Opening = 0x102;
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;
        public static final int PositionChanged = 0x10c;
        public static final int Vout = 0x112;
        public static final int ESAdded = 0x114;
        public static final int ESDeleted = 0x115;

        public final int type;
        private final float mBuffering;

        Event(int type, float buffering) {
            this.type = type;
            mBuffering = buffering;
        }

        public float getBuffering() {
            return mBuffering;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /** How often, in ms of playback, TimeChanged and PositionChanged are sent. */
    private static final long TIME_EVENT_INTERVAL = 250;

    private final AWindow mVout = new AWindow();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<TrackDescription> mAudioTracks = new ArrayList<>();
    private final List<TrackDescription> mSpuTracks = new ArrayList<>();
    private EventListener mEventListener;
    private Media mMedia;
    private Mp4Media mOpened;
    private boolean mPlaying;
    private boolean mReleased;
    /** The time reached when the clock was last read, and the uptime it was read at. */
    private long mTime;
    private long mTimeUptime;
    private float mRate = 1.0f;
    private int mVolume = 100;
    private int mAudioTrack = -1;
    private int mSpuTrack = -1;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (getTime() >= mOpened.durationMs) {
                setPlaying(false);
                mTime = mOpened.durationMs;
                send(Event.EndReached);
            } else {
                send(Event.TimeChanged);
                send(Event.PositionChanged);
                scheduleTick();
            }
        }
    };

    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        mEventListener = listener;
    }

    public IVLCVout getVLCVout() {
        return mVout;
    }

    public void setMedia(Media media) {
        mMedia = media;
        mOpened = null;
        mSpuTracks.clear();
        mSpuTrack = -1;
    }

    public Media getMedia() {
        return mMedia;
    }

    /**
     * Opens the file and sends Opening, Buffering and Playing before it returns, where libVLC's
     * play returns at once and reports these later.
     */
    public void play() {
        if (mReleased || mMedia == null || mPlaying) {
            return;
        }
        boolean opening = mOpened == null;
        if (opening) {
            send(Event.Opening);
            try {
                mOpened = Mp4Media.read(new File(mMedia.mPath));
            } catch (IOException e) {
                send(Event.EncounteredError);
                return;
            }
            mTime = 0;
            mAudioTracks.clear();
            for (Mp4Media.Track track : mOpened.tracks) {
                if (track.type.equals("soun")) {
                    mAudioTracks.add(new TrackDescription(track.id, track.language));
                }
            }
            mAudioTrack = mAudioTracks.isEmpty() ? -1 : mAudioTracks.get(0).id;
            send(Event.Buffering, 100f);
        }
        setPlaying(true);
        send(Event.Playing);
        if (opening) {
            for (int i = 0; i < mOpened.tracks.size(); i++) {
                send(Event.ESAdded);
            }
            if (mVout.mViewsAttached && mOpened.hasVideo()) {
                mVout.setWindowLayout(mOpened.width, mOpened.height, 0, 0, mOpened.width, mOpened.height);
                send(Event.Vout);
            }
        }
    }

    public void pause() {
        if (mPlaying) {
            setPlaying(false);
            send(Event.Paused);
        }
    }

    public void stop() {
        setPlaying(false);
        mTime = 0;
        if (mOpened != null) {
            send(Event.Stopped);
            for (int i = 0; i < mOpened.tracks.size(); i++) {
                send(Event.ESDeleted);
            }
            mOpened = null;
        }
    }

    /**
     * Keeps all state and only silences further events, where libVLC frees the native player.
     */
    public void release() {
        setPlaying(false);
        mReleased = true;
    }

    public boolean isReleased() {
        return mReleased;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public boolean isSeekable() {
        return mOpened != null;
    }

    public long getLength() {
        return mOpened == null ? 0 : mOpened.durationMs;
    }

    /** Reading the clock while playing also moves its base to now, so a change of rate or state applies from now. */
    public long getTime() {
        if (mPlaying) {
            long now = SystemClock.uptimeMillis();
            mTime = Math.min(getLength(), mTime + (long) ((now - mTimeUptime) * mRate));
            mTimeUptime = now;
        }
        return mTime;
    }

    public void setTime(long time) {
        if (mOpened != null) {
            mTime = Math.max(0, Math.min(getLength(), time));
            mTimeUptime = SystemClock.uptimeMillis();
            if (mPlaying) {
                scheduleTick();
            }
        }
    }

    public float getPosition() {
        return getLength() == 0 ? 0f : (float) getTime() / getLength();
    }

    public void setPosition(float position) {
        setTime((long) (position * getLength()));
    }

    public void setRate(float rate) {
        getTime();
        mRate = rate;
        if (mPlaying) {
            scheduleTick();
        }
    }

    public float getRate() {
        return mRate;
    }

    /**
     * Always returns 0, where libVLC returns -1 when the volume cannot be set.
     */
    public int setVolume(int volume) {
        mVolume = volume;
        return 0;
    }

    public int getVolume() {
        return mVolume;
    }

    /** The media's audio tracks, or null when there are none. */
    public TrackDescription[] getAudioTracks() {
        return mAudioTracks.isEmpty() ? null : mAudioTracks.toArray(new TrackDescription[0]);
    }

    public int getAudioTrack() {
        return mAudioTrack;
    }

    public boolean setAudioTrack(int index) {
        if (find(mAudioTracks, index)) {
            mAudioTrack = index;
            return true;
        }
        return false;
    }

    /** The subtitle tracks added as slaves, or null when there are none. */
    public TrackDescription[] getSpuTracks() {
        return mSpuTracks.isEmpty() ? null : mSpuTracks.toArray(new TrackDescription[0]);
    }

    public int getSpuTrack() {
        return mSpuTrack;
    }

    public boolean setSpuTrack(int index) {
        if (find(mSpuTracks, index)) {
            mSpuTrack = index;
            return true;
        }
        return false;
    }

    /** Adds a subtitle file (type 0) to the media; false for a file that does not exist. */
    public boolean addSlave(int type, Uri uri, boolean select) {
        File file = new File(Media.path(uri));
        if (type != 0 || !file.isFile()) {
            return false;
        }
        int id = 0;
        for (TrackDescription track : mSpuTracks) {
            id = Math.max(id, track.id);
        }
        if (mOpened != null) {
            for (Mp4Media.Track track : mOpened.tracks) {
                id = Math.max(id, track.id);
            }
        }
        mSpuTracks.add(new TrackDescription(id + 1, file.getName()));
        if (select) {
            mSpuTrack = id + 1;
        }
        return true;
    }

    private static boolean find(List<TrackDescription> tracks, int id) {
        for (TrackDescription track : tracks) {
            if (track.id == id) {
                return true;
            }
        }
        return false;
    }

    private void setPlaying(boolean playing) {
        getTime();
        mPlaying = playing;
        mTimeUptime = SystemClock.uptimeMillis();
        mHandler.removeCallbacks(mTick);
        if (playing) {
            scheduleTick();
        }
    }

    /** The next time event comes after an interval of playback, or at the end of the media. */
    private void scheduleTick() {
        mHandler.removeCallbacks(mTick);
        long playback = Math.min(TIME_EVENT_INTERVAL, getLength() - getTime());
        mHandler.postDelayed(mTick, (long) Math.ceil(Math.max(0, playback) / mRate));
    }

    private void send(int type) {
        send(type, 0f);
    }

    private void send(int type, float buffering) {
        if (mEventListener != null && !mReleased) {
            mEventListener.onEvent(new Event(type, buffering));
        }
    }
}
