/*
 * Covers MobileMediaPlayer where it departs from UniversalMediaPlayer: backend choice, events
 * recorded by the native shadow, frame latching, replay after stop, and following the activity
 * through application callbacks. Each test starts an activity and ends with Host.forgetProcess, so
 * shadow state for index 0 starts fresh.
 */
package qualetec.mobilemediaplayer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static qualetec.Host.field;
import static qualetec.Host.idle;
import static qualetec.mobilemediaplayer.MediaPlayerBase.MediaPlayerEvents.*;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import nativeplugin.ShadowMobileMediaPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import qualetec.Host;

/** MobileMediaPlayer where its path differs from UniversalMediaPlayer's. */
@RunWith(RobolectricTestRunner.class)
public class MobileMediaPlayerTest {
    private ActivityController<Activity> activity;

    @Before
    public void setUp() {
        activity = Host.startActivity();
    }

    @After
    public void tearDown() throws Exception {
        Host.forgetProcess();
    }

    /**
     * The clip is copied under a name absent from the assets, so it is played from the path as
     * given; idle runs the work playing posted before events are checked.
     */
    private MobileMediaPlayer play(boolean useNative) throws Exception {
        MobileMediaPlayer player = new MobileMediaPlayer(0, useNative, "");
        player.exportSetDataSource(Host.copyOfClip("other.mp4").getPath());
        assertTrue(player.exportPlay());
        idle();
        return player;
    }

    /**
     * Copies and then clears the shadow's list, so each call returns only the events since the
     * previous one.
     */
    private static List<MediaPlayerBase.MediaPlayerEvents> events() {
        List<MediaPlayerBase.MediaPlayerEvents> events = new ArrayList<>(ShadowMobileMediaPlayer.getEvents(0));
        ShadowMobileMediaPlayer.getEvents(0).clear();
        return events;
    }

    @Test
    public void createsItsBackendOnATextureFromTheNativeSide() throws Exception {
        MobileMediaPlayer player = new MobileMediaPlayer(0, true, "");
        assertNotNull(ShadowMobileMediaPlayer.getTexture(0));
        assertTrue(field(player, "mMediaPlayer") instanceof NativeMediaPlayer);
        // Index 1 keeps the VLC player away from the shadow state checked for index 0.
        assertTrue(field(new MobileMediaPlayer(1, false, ""), "mMediaPlayer") instanceof VLCMediaPlayer);
        player.exportSetMediaPlayerEventListener(7);
        assertEquals(Integer.valueOf(7), ShadowMobileMediaPlayer.getEventListener(0));
    }

    @Test
    public void forwardsTheNativeBackendsEvents() throws Exception {
        MobileMediaPlayer player = play(true);
        player.exportPause();
        player.exportStop();
        assertEquals(asList(Opening, Playing, Paused, Stopped), events());
    }

    @Test
    public void forwardsTheVLCBackendsEventsWithVoutAndElementaryStreams() throws Exception {
        MobileMediaPlayer player = play(false);
        player.exportStop();
        // Besides the native sequence, VLC reports Buffering, one ESAdded per stream, Vout, and
        // after Stopped one ESDeleted per stream; Vout and the ES events come through
        // VLCMediaPlayer's own handling.
        assertEquals(asList(Opening, Buffering, Playing, ESAdded, ESAdded, ESAdded, Vout, Stopped, ESDeleted, ESDeleted, ESDeleted), events());
    }

    @Test
    public void flagsAFrameOnceReadyAndLatchesItOnce() throws Exception {
        MobileMediaPlayer player = new MobileMediaPlayer(0, true, "");
        // A frame reported before any source plays is not flagged.
        player.onFrameAvailable(null);
        assertFalse(player.exportFrameAvailable());
        player.exportSetDataSource(Host.copyOfClip("other.mp4").getPath());
        player.exportPlay();
        idle();
        player.onFrameAvailable(null);
        assertTrue(player.exportFrameAvailable());
        // Updating the texture consumes the flag and leaves a transform matrix in the shadow.
        player.exportUpdateSurfaceTexture();
        assertFalse(player.exportFrameAvailable());
        assertNotNull(ShadowMobileMediaPlayer.getMatrix(0));
    }

    @Test
    public void playsAfterStopOnANewTextureWithTheSourceSetAgain() throws Exception {
        // Both backends run in one test; each pass creates a new player at index 0 and releases it
        // at the end.
        for (boolean useNative : new boolean[] {true, false}) {
            MobileMediaPlayer player = play(useNative);
            Integer texture = ShadowMobileMediaPlayer.getTexture(0);
            player.exportStop();
            // Drains the events of the first playback so the check below sees only those of the
            // replay.
            events();
            assertTrue(player.exportPlay());
            idle();
            assertNotEquals(texture, ShadowMobileMediaPlayer.getTexture(0));
            assertTrue(events().containsAll(asList(Opening, Playing)));
            assertTrue(player.exportIsPlaying());
            assertEquals(3000, player.exportDuration());
            player.exportRelease();
        }
    }

    @Test
    public void followsTheActivityThroughTheApplicationsCallbacks() throws Exception {
        MobileMediaPlayer player = play(false);
        activity.pause();
        assertFalse(player.exportIsPlaying());
        activity.resume();
        assertTrue(player.exportIsPlaying());
        // Destroying a different activity must not release the player, which follows only the
        // activity it was created on.
        Robolectric.buildActivity(Activity.class).setup().pause().stop().destroy();
        assertFalse(player.exportIsReleased());
        activity.pause().stop().destroy();
        assertTrue(player.exportIsReleased());
        // Once released, the player is no longer among the application's registered lifecycle
        // callbacks, read by reflection.
        assertFalse(Host.<List<?>>field(activity.get().getApplication(), "mActivityLifecycleCallbacks").contains(player));
    }
}
