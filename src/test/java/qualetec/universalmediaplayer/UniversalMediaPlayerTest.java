/*
 * Drives UniversalMediaPlayer through its export calls, frame callbacks and handler codes under
 * Robolectric, with the media framework and the native plug-in replaced by the shadows. setUp
 * starts an activity and creates player index 0, and the tests read that player's native-side
 * state back from ShadowUniversalMediaPlayer by the same index. Preparation, playback progress and
 * the clip's end happen only when idle() or advance() runs the main looper and its clock. Each
 * events() call returns only the events queued since the previous call. The clip is 3000 ms long,
 * 320 by 240, with tracks [video, audio, audio].
 */
package qualetec.universalmediaplayer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static qualetec.Host.advance;
import static qualetec.Host.events;
import static qualetec.Host.field;
import static qualetec.Host.idle;
import static qualetec.universalmediaplayer.MediaPlayerBase.MediaPlayerEvents.*;

import android.app.Activity;
import android.media.MediaPlayer;

import java.io.File;

import nativeplugin.ShadowUniversalMediaPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import qualetec.Host;

/** UniversalMediaPlayer on the android.media.MediaPlayer backend, joined as Unity joins it. */
@RunWith(RobolectricTestRunner.class)
public class UniversalMediaPlayerTest {
    private ActivityController<Activity> activity;
    private UniversalMediaPlayer player;

    @Before
    public void setUp() throws Exception {
        activity = Host.startActivity();
        // Index 0 is the key ShadowUniversalMediaPlayer uses for this player.
        player = new UniversalMediaPlayer(0, true, "");
        // Lets work the constructor queued on the main looper finish before any test step.
        idle();
    }

    @After
    public void tearDown() throws Exception {
        // Makes each test's player the first of a fresh process, which
        // clearsTheCacheFolderOncePerProcess relies on.
        Host.forgetProcess();
    }

    /** Plays a copy of the clip that is in neither the assets nor the expansion file. */
    private void play() throws Exception {
        player.exportSetDataSource(Host.copyOfClip("other.mp4").getPath());
        assertTrue(player.exportPlay());
        // Completes preparation, so callers find the player ready and playing.
        idle();
    }

    @Test
    public void createsNativeBackendJoinedToTheActivity() throws Exception {
        // The constructor alone initialises the native side, makes MediaPlayerNative the backend
        // and joins a LifecycleFragment to the activity's content view, which is how the lifecycle
        // tests reach the player; a texture exists only once playback starts.
        assertTrue(ShadowUniversalMediaPlayer.isInitialized(0));
        assertTrue(field(player, "mMediaPlayer") instanceof MediaPlayerNative);
        assertTrue(activity.get().getFragmentManager().findFragmentById(android.R.id.content) instanceof LifecycleFragment);
        assertNull(ShadowUniversalMediaPlayer.getTexture(0));
        play();
        assertNotNull(ShadowUniversalMediaPlayer.getTexture(0));
    }

    @Test
    public void playsPausesStopsAndReleases() throws Exception {
        assertFalse(player.exportPlay());
        play();
        assertTrue(player.exportIsReady());
        assertTrue(player.exportIsPlaying());
        player.exportPause();
        assertFalse(player.exportIsPlaying());
        // Handler code 0 restarts the paused player, which gives the fourth event, Playing.
        player.nativeCallHandler(0);
        assertTrue(player.exportIsPlaying());
        assertEquals(asList(Opening, Playing, Paused, Playing), events(player));
        player.exportStop();
        assertFalse(player.exportIsPlaying());
        assertFalse(player.exportIsReleased());
        player.exportRelease();
        assertTrue(player.exportIsReleased());
    }

    @Test
    public void countsFramesOnceReadyAndHandsTheMatrixOn() throws Exception {
        player.exportSetDataSource(Host.copyOfClip("other.mp4").getPath());
        player.exportPlay();
        // This frame comes while the player is preparing and is not counted; after idle the player
        // is ready, the next frame makes the count 1, and a stop resets it to 0.
        player.onFrameAvailable(null);
        assertEquals(0, player.exportVideoFrameCount());
        idle();
        player.onFrameAvailable(null);
        assertEquals(1, player.exportVideoFrameCount());
        // Handler code 1 passes the transform matrix to the native side under index 0.
        player.nativeCallHandler(1);
        assertNotNull(ShadowUniversalMediaPlayer.getMatrix(0));
        player.exportStop();
        assertEquals(0, player.exportVideoFrameCount());
    }

    @Test
    public void reportsPositionAndTimeFromTheUpdatesAndTheEnd() throws Exception {
        play();
        // Empties the queue of Opening and Playing.
        events(player);
        // At 300 ms handler code 1 reports PositionChanged and TimeChanged; at 400 ms it reports
        // nothing; by 3400 ms the 3000 ms clip has ended with EndReached.
        advance(300);
        player.nativeCallHandler(1);
        assertEquals(asList(PositionChanged, TimeChanged), events(player));
        advance(100);
        player.nativeCallHandler(1);
        assertEquals(asList(), events(player));
        advance(3000);
        assertEquals(asList(EndReached), events(player));
        assertFalse(player.exportIsPlaying());
    }

    @Test
    public void seeksByTimeAndPosition() throws Exception {
        MediaPlayerNative backend = field(player, "mMediaPlayer");
        // EMULATE puts the shadow into its error state when a call comes in a state the real
        // player rejects, instead of ignoring the call, and that is what makes the duration query
        // during preparation below a real check.
        shadowOf((MediaPlayer) field(backend, "mMediaPlayer")).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        player.exportSetDataSource(Host.copyOfClip("other.mp4").getPath());
        player.exportPlay();
        // Asked while preparing, the duration leaves the player working.
        player.exportDuration();
        idle();
        advance(1000);
        assertEquals(1000, player.exportGetTime());
        assertEquals(3000, player.exportDuration());
        assertTrue(player.exportIsSeekable());
        // 2400 of 3000 ms gives position 0.8, and position 0.5 gives 0.5 × 3000 = 1500 ms; each
        // seek shows only after idle.
        player.exportSetTime(2400);
        idle();
        assertEquals(0.8f, player.exportGetPosition(), 0.001f);
        player.exportSetPosition(0.5f);
        idle();
        assertEquals(1500, player.exportGetTime());
    }

    @Test
    public void holdsVolumeAndRateUntilTheFirstFrameWhileReady() throws Exception {
        player.exportSetVolume(50);
        player.exportSetPlaybackRate(1.5f);
        player.exportSetDataSource(Host.copyOfClip("other.mp4").getPath());
        player.exportPlay();
        // Volume 50 and rate 1.5 were set before any source; this frame arrives while preparing
        // and applies neither, so after idle they still read 0 and 1.0, and the next frame,
        // arriving once ready, applies both.
        player.onFrameAvailable(null);
        idle();
        assertEquals(0, player.exportGetVolume());
        assertEquals(1.0f, player.exportGetPlaybackRate(), 0f);
        player.onFrameAvailable(null);
        assertEquals(50, player.exportGetVolume());
        assertEquals(1.5f, player.exportGetPlaybackRate(), 0f);
        // Once a frame has applied the held values, a new volume takes effect at once.
        player.exportSetVolume(70);
        assertEquals(70, player.exportGetVolume());
    }

    @Test
    public void dropsANegativeVolumeOrRateSetBeforeTheFirstFrame() throws Exception {
        player.exportSetVolume(-1);
        player.exportSetPlaybackRate(-2f);
        play();
        // Negative values are never applied, even by a frame that arrives once the player is
        // ready.
        player.onFrameAvailable(null);
        assertEquals(0, player.exportGetVolume());
        assertEquals(1.0f, player.exportGetPlaybackRate(), 0f);
    }

    @Test
    public void reportsVideoSizeAndBuffering() throws Exception {
        assertEquals(0, player.exportVideoWidth());
        play();
        assertEquals(320, player.exportVideoWidth());
        assertEquals(240, player.exportVideoHeight());
        MediaPlayerNative backend = field(player, "mMediaPlayer");
        // Calling the backend's buffering callback directly sets the buffering percentage and
        // queues a Buffering event.
        backend.onBufferingUpdate(null, 40);
        assertEquals(40f, player.exportGetBufferingPercentage(), 0f);
        assertTrue(events(player).contains(Buffering));
    }

    @Test
    public void listsAndSelectsAudioTracksByTheirIndexInAllTracks() throws Exception {
        play();
        // Audio indexes count audio tracks only, while IDs index all tracks: in [video, audio,
        // audio], audio index 1 is ID 2; the current track is ID 1 after each play, even if 2 was
        // chosen before a stop.
        assertEquals(2, player.exportGetAudioTracksLength());
        assertEquals(2, player.exportGetAudioTrackId(1));
        assertEquals("fra", player.exportGetAudioTrackName(1));
        assertEquals(1, player.exportGetAudioTrack());
        player.exportSetAudioTrack(2);
        assertEquals(2, player.exportGetAudioTrack());
        player.exportStop();
        play();
        assertEquals(1, player.exportGetAudioTrack());
    }

    @Test
    public void addsASubtitleFileAsATimedTextTrack() throws Exception {
        play();
        // An unreadable path adds no track; a readable file adds a timed-text track with ID 3,
        // after the clip's three tracks, and makes it current.
        assertFalse(player.exportSetSubtitleFile(new File("missing.srt").getAbsolutePath()));
        assertEquals(0, player.exportGetSpuTracksLength());
        assertTrue(player.exportSetSubtitleFile(Host.subtitles().getPath()));
        assertEquals(1, player.exportGetSpuTracksLength());
        assertEquals(3, player.exportGetSpuTrackId(0));
        assertEquals(3, player.exportGetSpuTrack());
        // With tracks [video, audio, audio, text], an index that matches no audio track gives the
        // track count.
        assertEquals(4, player.exportGetAudioTrackId(2));
    }

    @Test
    public void pauseRemembersResumeRestoresAndDestroyReleases() throws Exception {
        play();
        // An activity pause stops playback and a resume restarts it, but a pause made through the
        // player's own call lasts through an activity pause and resume; destroy releases the
        // player.
        activity.pause();
        assertFalse(player.exportIsPlaying());
        activity.resume();
        assertTrue(player.exportIsPlaying());
        player.exportPause();
        activity.pause().resume();
        assertFalse(player.exportIsPlaying());
        activity.pause().stop().destroy();
        assertTrue(player.exportIsReleased());
    }

    @Test
    public void aResumeWithNoPauseBeforeItPauses() throws Exception {
        play();
        player.onResumed();
        assertFalse(player.exportIsPlaying());
    }

    @Test
    public void queuesEventsOldestFirstAndStoppedOnlyAfterExportStop() throws Exception {
        assertEquals(Empty.ordinal(), player.exportGetState());
        play();
        MediaPlayerNative backend = field(player, "mMediaPlayer");
        // Stopping the backend directly queues no Stopped; only exportStop does, and it brings the
        // state back to Empty.
        backend.stop();
        assertEquals(asList(Opening, Playing), events(player));
        player.exportStop();
        assertEquals(asList(Stopped), events(player));
        assertEquals(Empty.ordinal(), player.exportGetState());
    }

    @Test
    public void clearsTheCacheFolderOncePerProcess() throws Exception {
        // After the process is forgotten, the first new player empties the cache folder; a player
        // made after an activity stop and start in the same process leaves the recreated file in
        // place.
        Host.forgetProcess();
        File cached = new File(activity.get().getCacheDir(), "old.mp4");
        assertTrue(cached.createNewFile());
        ActivityController<Activity> second = Host.startActivity();
        new UniversalMediaPlayer(1, true, "");
        idle();
        assertFalse(cached.exists());
        assertTrue(cached.createNewFile());
        second.pause().stop();
        second.start();
        new UniversalMediaPlayer(2, true, "");
        idle();
        assertTrue(cached.exists());
    }

    @Test
    public void reportsAnErrorForASourceThatCannotBeSet() throws Exception {
        // Setting a missing file fails, so the only event is EncounteredError, with no Opening
        // before it, and nothing plays.
        player.exportSetDataSource(new File("missing.mp4").getAbsolutePath());
        player.exportPlay();
        idle();
        assertFalse(player.exportIsPlaying());
        assertEquals(asList(EncounteredError), events(player));
    }

    @Test
    public void leavesErrorMinus38Unreported() throws Exception {
        play();
        events(player);
        MediaPlayerNative backend = field(player, "mMediaPlayer");
        MediaPlayer mediaPlayer = field(backend, "mMediaPlayer");
        // Error -38, which ShadowMp4MediaPlayer gives for start() with no source, raises no event,
        // while code 1 raises EncounteredError.
        backend.onError(mediaPlayer, -38, 0);
        assertEquals(asList(), events(player));
        backend.onError(mediaPlayer, 1, 0);
        assertEquals(asList(EncounteredError), events(player));
    }
}
