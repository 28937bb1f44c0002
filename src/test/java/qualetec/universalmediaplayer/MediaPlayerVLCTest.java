/*
 * Covers UniversalMediaPlayer on the libVLC backend and MediaPlayerVLC's own rules: readiness and
 * size, queued events, time scaled by rate, audio and subtitle tracks, option parsing, and silence
 * after release. Each test gets a VLC player at index 0 on a fresh activity and a copy of the clip
 * under a name absent from the assets, so it plays from its path.
 */
package qualetec.universalmediaplayer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static qualetec.Host.advance;
import static qualetec.Host.events;
import static qualetec.Host.field;
import static qualetec.universalmediaplayer.MediaPlayerBase.MediaPlayerEvents.*;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import qualetec.Host;

/** UniversalMediaPlayer on the libVLC backend, where its path differs from the native one, and MediaPlayerVLC's rules. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerVLCTest {
    private UniversalMediaPlayer player;
    private File clip;

    @Before
    public void setUp() throws Exception {
        Host.startActivity();
        player = new UniversalMediaPlayer(0, false, "");
        Host.idle();
        clip = Host.copyOfClip("other.mp4");
    }

    @After
    public void tearDown() throws Exception {
        Host.forgetProcess();
    }

    private void play() {
        player.exportSetDataSource(clip.getPath());
        assertTrue(player.exportPlay());
    }

    @Test
    public void isReadyWithTheSizeOfTheLayoutOncePlaying() throws Exception {
        assertTrue(field(player, "mMediaPlayer") instanceof MediaPlayerVLC);
        assertFalse(player.exportIsReady());
        play();
        assertTrue(player.exportIsReady());
        // Once playing the clip reports 320 by 240 and 100 percent buffered; after stop it is not
        // ready and its width reads 0.
        assertEquals(320, player.exportVideoWidth());
        assertEquals(240, player.exportVideoHeight());
        assertEquals(100f, player.exportGetBufferingPercentage(), 0f);
        player.exportStop();
        assertFalse(player.exportIsReady());
        assertEquals(0, player.exportVideoWidth());
    }

    @Test
    public void queuesLibVLCEvents() throws Exception {
        play();
        player.exportPause();
        player.exportPlay();
        advance(3000);
        // Only the first five events are compared, since advancing 3000 ms also queues time and
        // position events.
        assertEquals(asList(Opening, Buffering, Playing, Paused, Playing), events(player).subList(0, 5));
        player.exportStop();
        assertEquals(asList(Stopped), events(player));
        player.exportSetDataSource("/missing.mp4");
        player.exportPlay();
        // A missing file yields Opening and then EncounteredError; the result of exportPlay is not
        // checked here.
        assertEquals(asList(Opening, EncounteredError), events(player));
    }

    @Test
    public void timeFollowsTheClockScaledByTheRateToTheEnd() throws Exception {
        // Rate and volume are set before any source and must survive playback starting.
        player.exportSetPlaybackRate(2f);
        player.exportSetVolume(80);
        play();
        player.onFrameAvailable(null);
        assertEquals(2f, player.exportGetPlaybackRate(), 0f);
        assertEquals(80, player.exportGetVolume());
        advance(500);
        // At rate 2, 500 ms of clock gives 1000 ms of media time.
        assertEquals(1000, player.exportGetTime());
        assertEquals(3000, player.exportDuration());
        assertTrue(player.exportIsSeekable());
        assertTrue(events(player).containsAll(asList(TimeChanged, PositionChanged)));
        player.exportSetPosition(0.5f);
        // Position 0.5 of the 3000 ms duration gives 1500 ms.
        assertEquals(1500, player.exportGetTime());
        player.exportSetTime(2400);
        // 2400 of 3000 ms is position 0.8.
        assertEquals(0.8f, player.exportGetPosition(), 0.001f);
        // 300 ms more at rate 2 is 600 ms of media, taking 2400 to the 3000 ms end, so EndReached
        // follows the last time events and playback stops.
        advance(300);
        assertEquals(asList(TimeChanged, PositionChanged, TimeChanged, PositionChanged, EndReached), events(player));
        assertFalse(player.exportIsPlaying());
    }

    @Test
    public void listsAndSelectsAudioTracksById() {
        play();
        assertEquals(2, player.exportGetAudioTracksLength());
        // Track ids are not indexes: the track at index 1 has id 3, and get and set of the current
        // audio track use ids.
        assertEquals(3, player.exportGetAudioTrackId(1));
        assertEquals("fra", player.exportGetAudioTrackName(1));
        assertEquals(2, player.exportGetAudioTrack());
        player.exportSetAudioTrack(3);
        assertEquals(3, player.exportGetAudioTrack());
    }

    @Test
    public void addsASubtitleFileAsAnSpuTrack() throws Exception {
        play();
        // A subtitle file that does not exist is refused with false.
        assertFalse(player.exportSetSubtitleFile("/missing.srt"));
        File subtitles = Host.subtitles();
        assertTrue(player.exportSetSubtitleFile(subtitles.getPath()));
        assertEquals(1, player.exportGetSpuTracksLength());
        assertEquals(subtitles.getName(), player.exportGetSpuTrackName(0));
        // The added subtitle track becomes the selected one.
        assertEquals(player.exportGetSpuTrackId(0), player.exportGetSpuTrack());
    }

    /**
     * Builds a bare backend on a new activity, sets a source without playing, and reads the libVLC
     * Media it was given through the private player field.
     */
    private static Media media(String options) throws Exception {
        MediaPlayerVLC backend = new MediaPlayerVLC(Host.startActivity().get(), options);
        backend.setDataSource(Uri.parse("/clip.mp4"), false);
        return ((MediaPlayer) field(backend, "mMediaPlayer")).getMedia();
    }

    @Test
    public void takesHardwareDecodingFromTheOptionsAndPassesOnTheRest() throws Exception {
        // An --avcodec-hw option is removed from the media options and mapped to the hardware
        // flags: any enables without forcing, mediacodec enables and forces, and with no such
        // option both stay false; other options are passed on as given.
        Media media = media(":network-caching=300\n--avcodec-hw=any");
        assertEquals(asList(true, false), asList(media.hwDecoderEnabled, media.hwDecoderForced));
        assertEquals(asList(":network-caching=300"), media.options);
        media = media("--avcodec-hw=mediacodec");
        assertEquals(asList(true, true), asList(media.hwDecoderEnabled, media.hwDecoderForced));
        assertEquals(asList(), media.options);
        media = media("--no-audio");
        assertEquals(asList(false, false), asList(media.hwDecoderEnabled, media.hwDecoderForced));
    }

    @Test
    public void sendsNothingForAReleasedPlayer() throws Exception {
        MediaPlayerVLC backend = new MediaPlayerVLC(Host.startActivity().get(), "");
        final List<MediaPlayerBase.MediaPlayerEvents> events = new ArrayList<>();
        backend.setOnEventListener(events::add);
        backend.setDataSource(Uri.fromFile(clip), false);
        backend.release();
        assertFalse(backend.play());
        backend.pause();
        backend.stop();
        assertEquals(asList(), events);
        assertTrue(backend.isReleased());
        assertEquals(0, backend.duration());
    }
}
