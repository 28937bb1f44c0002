/*
 * Connects a native plugin running in a Unity player to a Java video backend that renders into an
 * OpenGL texture. The constructor gets a texture name from native code, wraps it in a
 * SurfaceTexture and a Surface, and builds either a VLC-based player or a platform player on that
 * Surface. New frames set a flag under this object's lock; exportUpdateSurfaceTexture later
 * latches the frame and sends its transform matrix to native code, and player events are forwarded
 * with the instance index. Callers set a source with exportSetDataSource and then call exportPlay;
 * exportStop tears down the texture, so the next exportPlay rebuilds it.
 */
package qualetec.mobilemediaplayer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class MobileMediaPlayer implements Application.ActivityLifecycleCallbacks, SurfaceTexture.OnFrameAvailableListener, MediaPlayerBase.OnEventListener {

    static {
        // Runs once when the class loads, so the native methods below are bound before any
        // constructor call uses them.
        System.loadLibrary("media_player_helper");
    }

    /**
     * Every native method takes the instance index passed to the constructor as its first
     * argument.
     */
    private native void clearMediaPlayerTexture(int instance);
    private native void setMediaPlayerEventListener(int instance, int listener);
    private native void onMediaPlayerEvent(int instance, MediaPlayerBase.MediaPlayerEvents eventType);
    private native int genSurfaceTexturePointer(int instance);
    private native void setSurfaceTextureMatrix(int instance, float[] surfaceTransformMatrix);

    /**
     * Playing state saved in onActivityPaused and restored by onActivityResumed. It starts false,
     * so a resume with no earlier pause calls pause.
     */
    private boolean mPlayingStateCache;

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) { }

    @Override
    public void onActivityStarted(Activity activity) { }

    @Override
    public void onActivityResumed(Activity activity) {
        if (mMediaPlayer != null){
            if(mPlayingStateCache)
                mMediaPlayer.play();
            else
                mMediaPlayer.pause();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (mMediaPlayer != null) {
            // Read before pausing; reading it after the pause would always give false, and the
            // video would stay paused on resume.
            mPlayingStateCache = mMediaPlayer.isPlaying();
            mMediaPlayer.pause();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) { }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) { }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Only the player's own activity releases it. The release check keeps a second destroy
        // callback from releasing the player twice.
        if (activity == mContext && mMediaPlayer != null && !mMediaPlayer.isReleased()) {
            exportRelease();
        }
    }

    /**
     * Texture name from genSurfaceTexturePointer, used as the SurfaceTexture's OpenGL texture;
     * exportPlay generates a new one after a stop.
     */
    private int mSurfaceTexturePointer;
    private SurfaceTexture mSurfaceTexture;
    /**
     * Sixteen floats for the 4x4 texture transform that SurfaceTexture.getTransformMatrix fills
     * and setSurfaceTextureMatrix sends to native code.
     */
    private float[] mSurfaceTransformMatrix;
    private Surface mSurface;
    private MediaPlayerBase mMediaPlayer;
    /**
     * Set by onFrameAvailable and cleared by exportUpdateSurfaceTexture and exportStop, always
     * while holding this object's lock.
     */
    private boolean mFrameAvailable = false;
    private boolean mUseNativePlayer;
    /**
     * Source URI given to exportSetDataSource; it is replaced by the temporary copy's path when a
     * VLC backend plays an asset.
     */
    private Uri mVideoPath;
    private File mVideoTempFile;
    /**
     * Descriptor of the asset or expansion entry. The platform backend reads from it directly; for
     * VLC it is closed after copying, and exportPlay only tests it for null.
     */
    private AssetFileDescriptor mVideoAssetFileDescriptor;
    /**
     * True once exportPlay has given a data source to the player; exportStop clears it so the next
     * exportPlay sets the source again.
     */
    private boolean mStartPlayback;
    private int mNativeIndex;
    private Context mContext;

    /**
     * Must be called while UnityPlayer.currentActivity is set; that activity becomes the context
     * whose destruction releases the player. The texture name, SurfaceTexture, Surface and player
     * are created in that order because each needs the one before it. vlcOptions is used only for
     * the VLC backend.
     */
    public MobileMediaPlayer(int instance, boolean useNativeVideoPlayer, String vlcOptions) {
        mContext = UnityPlayer.currentActivity;
        // Registered on the application, so lifecycle events of every activity reach this object,
        // not only the current one, until exportRelease unregisters it.
        UnityPlayer.currentActivity.getApplication().registerActivityLifecycleCallbacks(this);
        mNativeIndex = instance;
        mUseNativePlayer = useNativeVideoPlayer;
        mSurfaceTexturePointer = genSurfaceTexturePointer(mNativeIndex);
        mSurfaceTexture = getSurfaceTexture(mSurfaceTexturePointer);
        mSurface = new Surface(mSurfaceTexture);
        mSurfaceTransformMatrix = new float[16];
        if (!useNativeVideoPlayer) {
            mMediaPlayer = new VLCMediaPlayer(mContext, mSurface, vlcOptions);
        } else {
            mMediaPlayer = new NativeMediaPlayer(mContext, mSurface);
        }
        mMediaPlayer.setOnEventListener(this);
    }

    /**
     * Registers this object for frame callbacks, so each frame drawn into the texture reaches
     * onFrameAvailable.
     */
    private SurfaceTexture getSurfaceTexture(int surfacePointer) {
        SurfaceTexture surfaceTexture = new SurfaceTexture(surfacePointer);
        surfaceTexture.setOnFrameAvailableListener(this);
        return surfaceTexture;
    }

    private AssetFileDescriptor getAssetsFileDescriptor(Uri videoPath) {
        Activity activity = UnityPlayer.currentActivity;
        AssetFileDescriptor fileDescriptor = null;

        // Try get to assets
        try {
            fileDescriptor = activity.getAssets().openFd(videoPath.getLastPathSegment());
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Try get to OBB expansions file
        if (fileDescriptor == null) {
            try {
                int versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
                ZipResourceFile resourceFile = APKExpansionSupport.getAPKExpansionZipFile(activity, versionCode, 0);
                // Any exception in this block is caught below and leaves fileDescriptor null; the
                // first matching entry wins.
                for (ZipResourceFile.ZipEntryRO zipEntryRO : resourceFile.getAllEntries()) {
                    if(Uri.parse(zipEntryRO.mFileName).getLastPathSegment().equals(videoPath.getLastPathSegment())) {
                        fileDescriptor = zipEntryRO.getAssetFileDescriptor();
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return fileDescriptor;
    }

    /**
     * Copies the descriptor's bytes into a new temporary file that keeps the video's base name and
     * extension. For "intro.mp4" the prefix is "intro" and the suffix ".mp4". For "ab.mp4" the
     * prefix "ab" becomes "abtmp", because File.createTempFile rejects prefixes shorter than three
     * characters. With no dot, the regex leaves the name whole and lastIndexOf gives -1, so "clip"
     * yields prefix "clip" and suffix ".clip". Returns null when afd is null.
     */
    private File getTempFile(AssetFileDescriptor afd, Uri videoPath) {
        File videoTempFile = null;
        if (afd != null) {
            String tempFileName = videoPath.getLastPathSegment().replaceFirst("[.][^.]+$", "");
            if (tempFileName.length() < 3)
                tempFileName += "tmp";
            String tempFileNameExt = "." + videoPath.getLastPathSegment().substring(videoPath.getLastPathSegment().lastIndexOf(".") + 1, videoPath.getLastPathSegment().length());
            try {
                // createTempFile inserts generated characters between the prefix and the suffix,
                // so the file's name differs from the video's last segment.
                videoTempFile = File.createTempFile(tempFileName, tempFileNameExt);
                // Deleted when the JVM exits at the latest; exportSetDataSource deletes it earlier
                // when the source changes.
                videoTempFile.deleteOnExit();
                try (FileOutputStream out = new FileOutputStream(videoTempFile);
                     FileInputStream in = afd.createInputStream()) {
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                } finally {
                    // Closes the descriptor whether or not the copy succeeds; the caller's field
                    // still refers to it afterwards.
                    afd.close();
                }
            } catch (IOException e) {
                // I/O errors are logged rather than thrown.
                Log.e("Unity", "Can't create temporary file for current assets video: " + e.toString());
            }
        }
        return videoTempFile;
    }

    /**
     * Called from the rendering side; updateTexImage must run on the thread whose OpenGL context
     * owns the texture. Holding the lock keeps onFrameAvailable and exportStop from changing the
     * flag or the texture during the update. Because exportStop clears the flag when it nulls the
     * texture, a set flag here implies a live texture.
     */
    public void exportUpdateSurfaceTexture() {
        synchronized(this){
            if (mFrameAvailable) {
                mSurfaceTexture.updateTexImage();
                // The matrix is read after updateTexImage because it describes the frame just
                // latched.
                mSurfaceTexture.getTransformMatrix(mSurfaceTransformMatrix);
                setSurfaceTextureMatrix(mNativeIndex, mSurfaceTransformMatrix);
                mFrameAvailable = false;
                // The player's onUpdate hook runs once per latched frame.
                if (mMediaPlayer != null)
                    mMediaPlayer.onUpdate();
            }
        }
    }

    /**
     * Only records the string and prepares any asset copy; the player receives it at the next
     * exportPlay that follows construction or exportStop. The test is a substring match on the
     * whole string, so "file" anywhere in it selects the local branch.
     */
    public void exportSetDataSource(String videoPath) {
        mVideoPath = Uri.parse(videoPath);
        if (mVideoPath.toString().contains("file")) {
            String tempFileName = "";
            if (mVideoTempFile != null) {
                tempFileName = mVideoTempFile.getAbsolutePath();
                tempFileName = tempFileName.substring(tempFileName.lastIndexOf("/") + 1);
            }
            // A source whose last segment equals the current temporary file's name keeps that file
            // and descriptor. Otherwise both are discarded and the lookup starts over.
            if (!mVideoPath.getLastPathSegment().equals(tempFileName)) {
                if (mVideoTempFile != null){
                    mVideoTempFile.delete();
                    mVideoTempFile = null;
                }
                if (mVideoAssetFileDescriptor != null) {
                    try {
                        mVideoAssetFileDescriptor.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                mVideoAssetFileDescriptor = getAssetsFileDescriptor(mVideoPath);
                // The platform backend keeps the open descriptor for exportPlay, so no copy is
                // made for it. VLC gets a file copy, and mVideoPath is switched to the copy's
                // plain path.
                if (mUseNativePlayer || mVideoAssetFileDescriptor == null) {
                    Log.e("Unity", "Can't create temporary file for current assets video (AssetFileDescriptor == null)");
                } else {
                    mVideoTempFile = getTempFile(mVideoAssetFileDescriptor, mVideoPath);
                    if (mVideoTempFile != null)
                        mVideoPath = Uri.parse(mVideoTempFile.getPath());
                }
            }
        } else {
            // Any other source is played by URI, so a copy and descriptor left over from an
            // earlier local source are dropped.
            if (mVideoTempFile != null) {
                mVideoTempFile.delete();
                mVideoTempFile = null;
            }
            if (mVideoAssetFileDescriptor != null) {
                try {
                    mVideoAssetFileDescriptor.close();
                    mVideoAssetFileDescriptor = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean exportPlay() {
        // Returns false without touching the player when no source was set or it parsed to an
        // empty URI.
        if(mVideoPath != null && !mVideoPath.equals(Uri.EMPTY)) {
            // After exportStop the texture was released, so a new texture name, SurfaceTexture and
            // Surface are made and handed to the existing player.
            if (mSurfaceTexture == null) {
                mSurfaceTexturePointer = genSurfaceTexturePointer(mNativeIndex);
                mSurfaceTexture = getSurfaceTexture(mSurfaceTexturePointer);
                mSurface = new Surface(mSurfaceTexture);
                mMediaPlayer.setVideoSurface(mSurface);
            }

            // The source is set only on the first play since construction or exportStop; later
            // calls resume the current source. With an asset, the platform backend reads the
            // descriptor, while VLC gets the copied path flagged as an asset URL. Otherwise both
            // backends receive the URI.
            if (!mStartPlayback) {
                if (mUseNativePlayer) {
                    if (mVideoAssetFileDescriptor != null) {
                        mMediaPlayer.setDataSource(mVideoAssetFileDescriptor);
                    } else {
                        mMediaPlayer.setDataSource(mVideoPath, false);
                    }
                } else {
                    if (mVideoAssetFileDescriptor != null) {
                        mMediaPlayer.setDataSource(mVideoPath, true);
                    } else {
                        mMediaPlayer.setDataSource(mVideoPath, false);
                    }
                }
            }
            mMediaPlayer.play();
            // The player's own play result is not checked; true here means only that a source was
            // present.
            mStartPlayback = true;
            return true;
        }
        return false;
    }

    public void exportPause() {
        mMediaPlayer.pause();
    }

    public void exportStop() {
        // The player stops before the surfaces it draws into are released.
        mMediaPlayer.stop();

        // Clearing the flag and releasing the texture make the next exportPlay rebuild both and
        // set the data source again. Both happen under the frame callback's lock.
        synchronized(this){
            mFrameAvailable = false;
            mStartPlayback = false;
            if (mSurfaceTexture != null) {
                mSurfaceTexture.release();
                mSurfaceTexture = null;
            }
            if (mSurface != null) {
                mSurface.release();
                mSurface = null;
            }
        }
    }

    /**
     * Stops, releases the player, then unregisters the lifecycle callbacks, so no later activity
     * event reaches this object. mMediaPlayer keeps its reference, so the export getters still
     * forward to it and exportIsReleased reports the player's own state.
     */
    public void exportRelease() {
        exportStop();
        mMediaPlayer.release();
        ((Activity) mContext).getApplication().unregisterActivityLifecycleCallbacks(this);

        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
    }

    /**
     * This method and the export methods below forward to the player when it exists and otherwise
     * return a neutral value: 0, 0f, an empty string or false.
     */
    public long exportDuration() {
        if (mMediaPlayer != null)
            return mMediaPlayer.duration();
        else
            return 0;
    }

    public void exportSetVolume(int volume) {
        if (mMediaPlayer != null)
            mMediaPlayer.setVolume(volume);
    }

    public int exportGetVolume() {
        if (mMediaPlayer != null)
            return mMediaPlayer.getVolume();
        else
            return 0;
    }

    public int exportGetAudioTracksLength() {
        if (mMediaPlayer != null)
            return mMediaPlayer.getAudioTracksLength();
        return 0;
    }

    public int exportGetAudioTrackId(int trackIndex) {
        if (mMediaPlayer != null)
            return mMediaPlayer.getAudioTrackId(trackIndex);
        else
            return 0;
    }

    public String exportGetAudioTrackName(int trackIndex) {
        if (mMediaPlayer != null)
            return mMediaPlayer.getAudioTrackName(trackIndex);
        else
            return "";
    }

    public int exportGetAudioTrack() {
        if (mMediaPlayer != null)
            return mMediaPlayer.getAudioTrack();
        else
            return 0;
    }

    public void exportSetAudioTrack(int trackId) {
        if (mMediaPlayer != null)
            mMediaPlayer.setAudioTrack(trackId);
    }

    public int exportGetSpuTracksLength() {
        if (mMediaPlayer != null)
            return mMediaPlayer.getSpuTracksLength();
        return 0;
    }

    public int exportGetSpuTrackId(int trackIndex) {
        if (mMediaPlayer != null)
            return mMediaPlayer.getSpuTrackId(trackIndex);
        else
            return 0;
    }

    public String exportGetSpuTrackName(int trackIndex) {
        if (mMediaPlayer != null)
            return mMediaPlayer.getSpuTrackName(trackIndex);
        else
            return "";
    }

    public int exportGetSpuTrack() {
        if (mMediaPlayer != null)
            return mMediaPlayer.getSpuTrack();
        else
            return 0;
    }

    public void exportSetSpuTrack(int trackId) {
        if (mMediaPlayer != null)
            mMediaPlayer.setSpuTrack(trackId);
    }

    public boolean exportSetSubtitleFile(String subPath) {
        if (mMediaPlayer != null)
            return mMediaPlayer.setSubtitleFile(subPath);
        else return false;
    }

    public void exportSetTime(long time) {
        if (mMediaPlayer != null)
            mMediaPlayer.setTime(time);
    }

    public long exportGetTime() {
        if (mMediaPlayer != null)
            return mMediaPlayer.getTime();
        else
            return 0;
    }

    public void exportSetPosition(float position) {
        if (mMediaPlayer != null)
            mMediaPlayer.setPosition(position);
    }

    public float exportGetPosition() {
        if (mMediaPlayer != null)
            return mMediaPlayer.getPosition();
        else
            return 0f;
    }

    public boolean exportIsPlaying() {
        if (mMediaPlayer != null)
            return mMediaPlayer.isPlaying();
        else
            return false;
    }

    /**
     * Reads the flag without taking the lock, so the value may change right after it is returned.
     */
    public boolean exportFrameAvailable() {
        if (mMediaPlayer != null)
            return mFrameAvailable;
        else
            return false;
    }

    public boolean exportIsReady() {
        if (mMediaPlayer != null)
            return mMediaPlayer.isReady();
        else
            return false;
    }

    public boolean exportIsSeekable() {
        if (mMediaPlayer != null)
            return mMediaPlayer.isSeekable();
        else
            return false;
    }

    /**
     * A missing player counts as released.
     */
    public boolean exportIsReleased() {
        if (mMediaPlayer != null)
            return mMediaPlayer.isReleased();
        else
            return true;
    }

    public void exportSetPlaybackRate(float playbackRate) {
        if (mMediaPlayer != null)
            mMediaPlayer.setPlaybackRate(playbackRate);
    }

    public float exportGetPlaybackRate() {
        if (mMediaPlayer != null)
            return mMediaPlayer.getPlaybackRate();
        else
            return 0f;
    }

    public int exportGetVideoWidth() {
        if (mMediaPlayer != null)
            return mMediaPlayer.getVideoWidth();
        else
            return 0;
    }

    public int exportGetVideoHeight() {
        if (mMediaPlayer != null)
            return mMediaPlayer.getVideoHeight();
        else
            return 0;
    }

    public float exportGetBufferingPercentage() {
        if (mMediaPlayer != null)
            return mMediaPlayer.getBufferingPercentage();
        else
            return 0f;
    }

    /**
     * Passes the given int to native code as the listener for this instance; nothing is checked on
     * the Java side.
     */
    public void exportSetMediaPlayerEventListener(int eventType) {
        setMediaPlayerEventListener(mNativeIndex, eventType);
    }

    /**
     * SurfaceTexture may call this on a thread other than the renderer's, and the lock is shared
     * with exportUpdateSurfaceTexture and exportStop. Frames that arrive before the player reports
     * ready do not raise the flag.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized(this){
            if(mMediaPlayer.isReady())
                mFrameAvailable = true;
        }
    }

    /**
     * Forwards each event to native code unchanged, tagged with this instance's index.
     * TextureCreated and SnapshotTaken have no case and are dropped.
     */
    @Override
    public void onEventListener(MediaPlayerBase.MediaPlayerEvents eventType) {
        switch (eventType) {
            case Opening:
                onMediaPlayerEvent(mNativeIndex, MediaPlayerBase.MediaPlayerEvents.Opening);
                break;
            case Buffering:
                onMediaPlayerEvent(mNativeIndex, MediaPlayerBase.MediaPlayerEvents.Buffering);
                break;
            case Playing:
                onMediaPlayerEvent(mNativeIndex, MediaPlayerBase.MediaPlayerEvents.Playing);
                break;
            case Paused:
                onMediaPlayerEvent(mNativeIndex, MediaPlayerBase.MediaPlayerEvents.Paused);
                break;
            case Stopped:
                onMediaPlayerEvent(mNativeIndex, MediaPlayerBase.MediaPlayerEvents.Stopped);
                break;
            case EndReached:
                onMediaPlayerEvent(mNativeIndex, MediaPlayerBase.MediaPlayerEvents.EndReached);
                break;
            case EncounteredError:
                onMediaPlayerEvent(mNativeIndex, MediaPlayerBase.MediaPlayerEvents.EncounteredError);
                break;
            case TimeChanged:
                onMediaPlayerEvent(mNativeIndex, MediaPlayerBase.MediaPlayerEvents.TimeChanged);
                break;
            case PositionChanged:
                onMediaPlayerEvent(mNativeIndex, MediaPlayerBase.MediaPlayerEvents.PositionChanged);
                break;
            case Vout:
                onMediaPlayerEvent(mNativeIndex, MediaPlayerBase.MediaPlayerEvents.Vout);
                break;
            case ESAdded:
                onMediaPlayerEvent(mNativeIndex, MediaPlayerBase.MediaPlayerEvents.ESAdded);
                break;
            case ESDeleted:
                onMediaPlayerEvent(mNativeIndex, MediaPlayerBase.MediaPlayerEvents.ESDeleted);
                break;
        }
    }
}
