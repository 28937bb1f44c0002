/*
 * Connects a Unity native plugin to one of two MediaPlayerBase backends, MediaPlayerVLC or
 * MediaPlayerNative, and renders its video into a GL texture the native side owns. Native code
 * drives it through the export methods and through nativeCallHandler with an event index.
 * exportSetDataSource must run before exportPlay. The first play wraps a native texture name in a
 * SurfaceTexture and gives its Surface to the player. Frame callbacks count frames and apply
 * cached volume and rate, while player events are queued and drained one per exportGetState call.
 */
package qualetec.universalmediaplayer;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;
import android.view.ViewGroup;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

public class UniversalMediaPlayer implements CustomLifecycleCallbacks, SurfaceTexture.OnFrameAvailableListener, MediaPlayerBase.OnEventListener {

    static {
        // Loads the native library behind the native methods below; it runs once when the class is
        // first loaded, before any instance exists.
        System.loadLibrary("UniversalMediaPlayer");
    }

    /**
     * nativeCallHandler maps its index to these constants by ordinal, so Play is 0 and Update is
     * 1; reordering them changes what native callers trigger.
     */
    private enum NativeCallEvents {
        Play,
        Update
    }

    /**
     * onEventListener fills this queue and exportGetState drains it; both lock on the queue itself
     * because they may run on different threads.
     */
    private Queue<MediaPlayerBase.MediaPlayerEvents> mMediaPlayerEvents;

    private MediaPlayerBase mMediaPlayer;
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;
    private Uri mVideoPath;
    /**
     * -1 means no pending volume; exportSetVolume parks a value here until the first counted
     * frame, then onFrameAvailable applies it and resets it to -1.
     */
    private int mVolumeCache = -1;
    /**
     * Same pending scheme for playback rate: any negative value means nothing is pending.
     */
    private float mRateCache = -1.0f;
    /**
     * Counts frames that arrived while the player reported ready, reset to 0 by exportStop; while
     * it is 0 the volume and rate setters only cache.
     */
    private int mFrameCount;
    private int mSurfaceTexturePointer;
    /**
     * 4x4 matrix refilled from the SurfaceTexture on each update and handed to native code.
     */
    private float[] mSurfaceTransformMatrix;
    private Activity mActivity;
    private int mNativeIndex;
    private boolean mUseNativePlayer;
    /**
     * Playing state saved by onPaused so onResumed can restore play or pause.
     */
    private boolean mPlayingStateCache;
    /**
     * Set by exportStop and cleared by exportPlay; onEventListener forwards Stopped events only
     * while it is true.
     */
    private boolean mIsStopped;
    /**
     * Cache copy of an asset video for the non-native backend, kept so it can be deleted when the
     * source changes or on release.
     */
    private File mVideoTempFile;
    private AssetFileDescriptor mVideoAssetFileDescriptor;
    /**
     * Shared by all instances: the first constructor attaches it to the activity, and later ones
     * only register as listeners.
     */
    private static LifecycleFragment mLifecycleFragment;
    /**
     * Static so the cache directory is cleared only on the first onStarted in the process, not
     * once per player.
     */
    private static boolean mApplicationStarted;

    private native void nativeInit(int nativeIndex);
    private native void clearMediaPlayerTexture(int nativeIndex);
    private native int genSurfaceTexturePointer(int nativeIndex);
    private native void setSurfaceTextureMatrix(int nativeIndex, float[] matrix);

    @Override
    public void onStarted() {
        if (!mApplicationStarted) {
            // Deletes each file directly in the cache directory; listFiles returns null if the
            // directory can't be listed, hence the check.
            File[] tempFiles = mActivity.getCacheDir().listFiles();
            if (tempFiles != null) {
                for (File file : tempFiles) {
                    file.delete();
                }
            }
            mApplicationStarted = true;
        }
    }

    @Override
    public void onResumed() {
        if (mMediaPlayer != null) {
            // mPlayingStateCache starts false, so a resume without an earlier pause leaves the
            // player paused.
            if (mPlayingStateCache) {
                mMediaPlayer.play();
            } else {
                mMediaPlayer.pause();
            }
        }
    }

    @Override
    public void onPaused() {
        if (mMediaPlayer != null) {
            // The state is read before pausing, because isPlaying would report false afterwards.
            mPlayingStateCache = mMediaPlayer.isPlaying();
            mMediaPlayer.pause();
        }
    }

    @Override
    public void onStopped() {
    }

    @Override
    public void onDestroyed() {
        // Skipping an already released player keeps exportStop and release from running a second
        // time.
        if (mMediaPlayer != null && !mMediaPlayer.isReleased()) {
            exportRelease();
            Log.d("Unity", "onDestroyed");
        }
    }

    /**
     * Needs UnityPlayer.currentActivity to be set. useNative true selects MediaPlayerNative; false
     * selects MediaPlayerVLC, which receives libVLCParam.
     */
    public UniversalMediaPlayer(int nativeIndex, boolean useNative, String libVLCParam) {
        mActivity = UnityPlayer.currentActivity;
        nativeInit(nativeIndex);
        mNativeIndex = nativeIndex;
        mUseNativePlayer = useNative;
        mSurfaceTransformMatrix = new float[16];
        mMediaPlayerEvents = new LinkedList<>();
        if (mLifecycleFragment == null) {
            // The fragment is added to the content root view so it receives the activity's
            // lifecycle callbacks and relays them to every registered player.
            ViewGroup rootView = (ViewGroup) mActivity.findViewById(android.R.id.content);
            mLifecycleFragment = new LifecycleFragment();
            FragmentTransaction fragmentTransaction = mActivity.getFragmentManager().beginTransaction();
            fragmentTransaction.add(rootView.getId(), mLifecycleFragment);
            fragmentTransaction.commit();
        }
        mLifecycleFragment.addLifecycleListener(this);

        if (!useNative) {
            mMediaPlayer = new MediaPlayerVLC(mActivity, libVLCParam);
        } else {
            mMediaPlayer = new MediaPlayerNative(mActivity);
        }
        // Routes the backend's events into mMediaPlayerEvents through onEventListener.
        mMediaPlayer.setOnEventListener(this);
    }

    /**
     * Wraps the native GL texture name and makes this object receive its onFrameAvailable calls.
     */
    private SurfaceTexture getSurfaceTexture(int surfacePointer) {
        SurfaceTexture surfaceTexture = new SurfaceTexture(surfacePointer);
        surfaceTexture.setOnFrameAvailableListener(this);
        return surfaceTexture;
    }

    private AssetFileDescriptor getAssetsFileDescriptor(Uri videoPath) {
        Activity activity = UnityPlayer.currentActivity;
        AssetFileDescriptor fileDescriptor = null;
        try {
            fileDescriptor = activity.getAssets().openFd(videoPath.getLastPathSegment());
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        if (fileDescriptor == null) {
            try {
                int versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
                // Passes the app's version code as the main version and 0 as the patch version.
                ZipResourceFile resourceFile = APKExpansionSupport.getAPKExpansionZipFile(activity, versionCode, 0);
                for (ZipResourceFile.ZipEntryRO zipEntryRO : resourceFile.getAllEntries()) {
                    if (Uri.parse(zipEntryRO.mFileName).getLastPathSegment().equals(videoPath.getLastPathSegment())) {
                        fileDescriptor = zipEntryRO.getAssetFileDescriptor();
                        break;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return fileDescriptor;
    }

    /**
     * Copies the descriptor's bytes into a new temp file so the backend can open a plain path.
     * Returns null when afd is null or the copy fails, and closes afd in every case once a temp
     * file was created.
     */
    private File getTempFile(AssetFileDescriptor afd, Uri videoPath) {
        File videoTempFile = null;
        if (afd != null) {
            // The extension is stripped to make the prefix, so "intro.mp4" gives "intro".
            // createTempFile needs at least three characters, so "a.mp4" becomes "atmp".
            String tempFileName = videoPath.getLastPathSegment().replaceFirst("[.][^.]+$", "");
            if (tempFileName.length() < 3) {
                tempFileName += "tmp";
            }
            // The suffix is everything after the last dot, e.g. ".mp4"; with no dot lastIndexOf is
            // -1 and the whole name becomes the suffix.
            String tempFileNameExt = "." + videoPath.getLastPathSegment()
                    .substring(videoPath.getLastPathSegment().lastIndexOf(".") + 1,
                            videoPath.getLastPathSegment().length());
            try {
                videoTempFile = File.createTempFile(tempFileName, tempFileNameExt);
                // A fallback only: exportSetDataSource and exportRelease delete the copy
                // explicitly.
                videoTempFile.deleteOnExit();
                try (FileOutputStream out = new FileOutputStream(videoTempFile);
                     FileInputStream in = afd.createInputStream()) {
                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    // This closes the same descriptor exportSetDataSource keeps in
                    // mVideoAssetFileDescriptor, which is why exportPlay gives the non-native
                    // backend the path and not the descriptor.
                    afd.close();
                }
            } catch (IOException ex) {
                Log.e("Unity", "Can't create temporary file for current assets video: " + ex.toString());
            }
        }
        return videoTempFile;
    }

    public void nativeCallHandler(int eventID) {
        // eventID must be a valid ordinal; any other value throws ArrayIndexOutOfBoundsException.
        NativeCallEvents event = NativeCallEvents.values()[eventID];
        if (event == NativeCallEvents.Update) {
            exportUpdateSurfaceTexture();
        } else if (event == NativeCallEvents.Play) {
            exportPlay();
        }
    }

    /**
     * Needs exportPlay to have created mSurfaceTexture first. updateTexImage must run on the
     * thread whose GL context owns the texture.
     */
    public void exportUpdateSurfaceTexture() {
        // Locks the instance so the texture update and onFrameAvailable's frame counting don't
        // interleave.
        synchronized (this) {
            mSurfaceTexture.updateTexImage();
            mSurfaceTexture.getTransformMatrix(mSurfaceTransformMatrix);
            setSurfaceTextureMatrix(mNativeIndex, mSurfaceTransformMatrix);
            if (mMediaPlayer != null) {
                mMediaPlayer.onUpdate();
            }
        }
    }

    public void exportSetDataSource(String path) {
        String tempFileName = "";

        mVideoPath = Uri.parse(path);
        // Only file URIs may be assets; other schemes drop any earlier temp copy and descriptor,
        // and the parsed URI is used as given.
        if (mVideoPath.toString().startsWith("file")) {
            if (mVideoTempFile != null) {
                tempFileName = mVideoTempFile.getAbsolutePath();
                tempFileName = tempFileName.substring(tempFileName.lastIndexOf("/") + 1);
            }
            if (!mVideoPath.getLastPathSegment().equals(tempFileName)) {
                if (mVideoTempFile != null) {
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
                // With no matching asset, the descriptor becomes null and the path plays as given.
                // The native backend reads a found asset through its descriptor, while the
                // non-native one gets a temp copy.
                mVideoAssetFileDescriptor = getAssetsFileDescriptor(mVideoPath);
                if (!mUseNativePlayer && mVideoAssetFileDescriptor != null) {
                    mVideoTempFile = getTempFile(mVideoAssetFileDescriptor, mVideoPath);
                    if (mVideoTempFile != null) {
                        // Redirects playback to the copy; parsing a bare path yields a URI without
                        // a scheme.
                        mVideoPath = Uri.parse(mVideoTempFile.getPath());
                    }
                }
            }
        } else {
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
        // Returns false when no source has been set.
        if (mVideoPath == null || mVideoPath.equals(Uri.EMPTY)) {
            return false;
        }

        // Setup runs only while no SurfaceTexture exists: later calls just resume play, and after
        // exportStop clears the texture the next call rebuilds it and sets the source again.
        if (mSurfaceTexture == null) {
            mSurfaceTexturePointer = genSurfaceTexturePointer(mNativeIndex);
            mSurfaceTexture = getSurfaceTexture(mSurfaceTexturePointer);
            mSurface = new Surface(mSurfaceTexture);
            mMediaPlayer.setVideoSurface(mSurface);

            // The native backend takes the descriptor when an asset was found, otherwise the path.
            // The non-native backend always takes the path, with the flag true when an asset was
            // found.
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

        // Cleared before play so a later player Stopped event is not forwarded unless exportStop
        // runs again.
        mIsStopped = false;
        mMediaPlayer.play();
        return true;
    }

    public void exportPause() {
        mMediaPlayer.pause();
    }

    public void exportStop() {
        // Set before stop() so the Stopped event the stop triggers is forwarded by
        // onEventListener.
        mIsStopped = true;
        mMediaPlayer.stop();
        // Resets the frame count and pending settings, and releases the surfaces so the next
        // exportPlay starts from a fresh texture.
        mFrameCount = 0;
        mVolumeCache = -1;
        mRateCache = -1.0f;
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
    }

    public void exportRelease() {
        // exportStop already releases and nulls both surfaces, so the checks below find them null;
        // this method also drops the temp copy and the descriptor.
        exportStop();
        mMediaPlayer.release();
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }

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

    public boolean exportIsPlaying() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.isPlaying();
        }
        return false;
    }

    public boolean exportIsReady() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.isReady();
        }
        return false;
    }

    public boolean exportIsSeekable() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.isSeekable();
        }
        return false;
    }

    public boolean exportIsReleased() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.isReleased();
        }
        // Reports true when no backend exists, treating that as released.
        return true;
    }

    public long exportDuration() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.duration();
        }
        return 0L;
    }

    public float exportGetBufferingPercentage() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getBufferingPercentage();
        }
        return 0.0f;
    }

    public long exportGetTime() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getTime();
        }
        return 0L;
    }

    public void exportSetTime(long value) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setTime(value);
        }
    }

    public float exportGetPosition() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getPosition();
        }
        return 0.0f;
    }

    public void exportSetPosition(float value) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setPosition(value);
        }
    }

    public float exportGetPlaybackRate() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getPlaybackRate();
        }
        return 0.0f;
    }

    public void exportSetPlaybackRate(float value) {
        if (mMediaPlayer != null) {
            // Before the first counted frame, only the latest value is kept, and onFrameAvailable
            // applies it later.
            if (mFrameCount <= 0) {
                mRateCache = value;
            } else {
                mMediaPlayer.setPlaybackRate(value);
            }
        }
    }

    public int exportGetVolume() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getVolume();
        }
        return 0;
    }

    public void exportSetVolume(int value) {
        if (mMediaPlayer != null) {
            // Same deferral as the rate: values set before frames arrive land in mVolumeCache.
            if (mFrameCount <= 0) {
                mVolumeCache = value;
            } else {
                mMediaPlayer.setVolume(value);
            }
        }
    }

    public int exportVideoWidth() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getVideoWidth();
        }
        return 0;
    }

    public int exportVideoHeight() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getVideoHeight();
        }
        return 0;
    }

    public long exportVideoFrameCount() {
        // Counts ready frames since the last stop, not the video's total frame count.
        return mFrameCount;
    }

    public int exportGetState() {
        // Returns and removes the oldest queued event's ordinal, or Empty's ordinal when the queue
        // is empty, so callers poll until Empty to drain it.
        synchronized (mMediaPlayerEvents) {
            if (mMediaPlayerEvents.size() > 0) {
                return mMediaPlayerEvents.poll().ordinal();
            } else {
                return MediaPlayerBase.MediaPlayerEvents.Empty.ordinal();
            }
        }
    }

    public int exportGetAudioTracksLength() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getAudioTracksLength();
        }
        return 0;
    }

    public int exportGetAudioTrackId(int trackIndex) {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getAudioTrackId(trackIndex);
        }
        return 0;
    }

    public String exportGetAudioTrackName(int trackIndex) {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getAudioTrackName(trackIndex);
        }
        return "";
    }

    public int exportGetAudioTrack() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getAudioTrack();
        }
        return 0;
    }

    public void exportSetAudioTrack(int trackId) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setAudioTrack(trackId);
        }
    }

    public int exportGetSpuTracksLength() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getSpuTracksLength();
        }
        return 0;
    }

    public int exportGetSpuTrackId(int trackIndex) {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getSpuTrackId(trackIndex);
        }
        return 0;
    }

    public String exportGetSpuTrackName(int trackIndex) {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getSpuTrackName(trackIndex);
        }
        return "";
    }

    public int exportGetSpuTrack() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getSpuTrack();
        }
        return 0;
    }

    public void exportSetSpuTrack(int trackId) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setSpuTrack(trackId);
        }
    }

    public boolean exportSetSubtitleFile(String path) {
        if (mMediaPlayer != null) {
            return mMediaPlayer.setSubtitleFile(path);
        }
        return false;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (this) {
            // Cached volume and rate are applied once frames start arriving
            if (mMediaPlayer.isReady()) {
                // Frames that arrive before the player is ready are not counted, so cached
                // settings wait until then.
                mFrameCount++;
            }
            if (mFrameCount > 0) {
                if (mVolumeCache >= 0) {
                    mMediaPlayer.setVolume(mVolumeCache);
                    mVolumeCache = -1;
                }
                if (mRateCache >= 0.0f) {
                    mMediaPlayer.setPlaybackRate(mRateCache);
                    mRateCache = -1.0f;
                }
            }
        }
    }

    @Override
    public void onEventListener(MediaPlayerBase.MediaPlayerEvents eventType) {
        synchronized (mMediaPlayerEvents) {
            switch (eventType) {
                case Opening:
                    mMediaPlayerEvents.add(MediaPlayerBase.MediaPlayerEvents.Opening);
                    break;
                case Buffering:
                    mMediaPlayerEvents.add(MediaPlayerBase.MediaPlayerEvents.Buffering);
                    break;
                case Playing:
                    mMediaPlayerEvents.add(MediaPlayerBase.MediaPlayerEvents.Playing);
                    break;
                case Paused:
                    mMediaPlayerEvents.add(MediaPlayerBase.MediaPlayerEvents.Paused);
                    break;
                case Stopped:
                    if (mIsStopped) {
                        mMediaPlayerEvents.add(MediaPlayerBase.MediaPlayerEvents.Stopped);
                    }
                    break;
                case EndReached:
                    mMediaPlayerEvents.add(MediaPlayerBase.MediaPlayerEvents.EndReached);
                    break;
                case EncounteredError:
                    mMediaPlayerEvents.add(MediaPlayerBase.MediaPlayerEvents.EncounteredError);
                    break;
                case TimeChanged:
                    mMediaPlayerEvents.add(MediaPlayerBase.MediaPlayerEvents.TimeChanged);
                    break;
                case PositionChanged:
                    mMediaPlayerEvents.add(MediaPlayerBase.MediaPlayerEvents.PositionChanged);
                    break;
            }
        }
    }

}
