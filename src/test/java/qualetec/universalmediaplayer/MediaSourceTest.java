/*
 * Checks how a media name is resolved: in the APK's assets, in the main expansion file, or as the
 * path given. The VLC backend is expected to receive a temporary copy of a found entry, the native
 * backend an asset file descriptor, and a name in neither is played as given. Leaving one source
 * for a path not starting with "file" must delete the earlier copy or close the earlier
 * descriptor.
 */
package qualetec.universalmediaplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static qualetec.Host.field;
import static qualetec.Host.idle;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import qualetec.Host;
import qualetec.mobilemediaplayer.MobileMediaPlayer;

/** Media names looked up in the APK's assets and the main expansion file. */
@RunWith(RobolectricTestRunner.class)
public class MediaSourceTest {
    private Activity activity;
    private byte[] clip;

    @Before
    public void setUp() throws Exception {
        activity = Host.startActivity().get();
        clip = Files.readAllBytes(Host.CLIP.toPath());
    }

    @After
    public void tearDown() throws Exception {
        Host.forgetProcess();
    }

    /** The device's part of an expansion download: the main expansion file, its entries stored. */
    private void installExpansionFile(String... names) throws Exception {
        // The file name carries version code 1, whereas the example builds it from the package's
        // versionCode.
        File obb = new File(activity.getObbDir(), "main.1." + activity.getPackageName() + ".obb");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            for (String name : names) {
                ZipEntry entry = new ZipEntry(name);
                CRC32 crc = new CRC32();
                crc.update(clip);
                // STORED entries must have their size and CRC set before putNextEntry; every entry
                // holds the same clip bytes.
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(clip.length);
                entry.setCrc(crc.getValue());
                zip.putNextEntry(entry);
                zip.write(clip);
            }
        }
    }

    private UniversalMediaPlayer player(boolean useNative) {
        UniversalMediaPlayer player = new UniversalMediaPlayer(0, useNative, "");
        idle();
        return player;
    }

    private void assertPlaysTheClip(UniversalMediaPlayer player) {
        player.exportPlay();
        idle();
        assertEquals(3000, player.exportDuration());
        assertEquals(320, player.exportVideoWidth());
    }

    @Test
    public void givesTheVLCBackendATempCopyOfAnAssetNamedByTheRules() throws Exception {
        installExpansionFile("ab.mp4", "movie");
        UniversalMediaPlayer player = player(false);
        // Each row is the name passed, the expected start and the expected end of the temporary
        // copy's file name: "ab.mp4" comes out starting with "abtmp", and "movie", which has no
        // extension, ends with ".movie".
        String[][] names = {{"clip.mp4", "clip", ".mp4"}, {"ab.mp4", "abtmp", ".mp4"}, {"movie", "movie", ".movie"}};
        for (String[] name : names) {
            player.exportSetDataSource("file:///" + name[0]);
            File copy = field(player, "mVideoTempFile");
            assertTrue(copy.getName().startsWith(name[1]) && copy.getName().endsWith(name[2]));
            assertArrayEquals(clip, Files.readAllBytes(copy.toPath()));
        }
        // After the copies are made, the asset clip must still play with the clip's duration and
        // width.
        player.exportSetDataSource("file:///clip.mp4");
        assertPlaysTheClip(player);
    }

    @Test
    public void givesTheNativeBackendTheAssetsDescriptor() throws Exception {
        UniversalMediaPlayer player = player(true);
        player.exportSetDataSource("file:///clip.mp4");
        // The native backend gets the asset's descriptor and no temporary copy.
        assertNotNull(field(player, "mVideoAssetFileDescriptor"));
        assertNull(field(player, "mVideoTempFile"));
        assertPlaysTheClip(player);
    }

    @Test
    public void findsANameOnlyInTheExpansionFileThere() throws Exception {
        installExpansionFile("videos/expansion.mp4");
        UniversalMediaPlayer player = player(true);
        // The name is found under the videos folder of the expansion file although it is given
        // without that folder.
        player.exportSetDataSource("file:///expansion.mp4");
        assertNotNull(field(player, "mVideoAssetFileDescriptor"));
        assertPlaysTheClip(player);
    }

    @Test
    public void playsANameInNeitherAsGiven() throws Exception {
        UniversalMediaPlayer player = player(false);
        player.exportSetDataSource("file://" + Host.copyOfClip("other.mp4").getPath());
        assertNull(field(player, "mVideoTempFile"));
        assertPlaysTheClip(player);
    }

    @Test
    public void dropsTheCopyAndClosesTheDescriptorForAPathNotStartingWithFile() throws Exception {
        UniversalMediaPlayer vlc = player(false);
        vlc.exportSetDataSource("file:///clip.mp4");
        File copy = field(vlc, "mVideoTempFile");
        // A path not starting with "file" deletes the earlier copy; the native player below must
        // likewise close its earlier descriptor.
        vlc.exportSetDataSource("/sdcard/clip.mp4");
        assertFalse(copy.exists());
        assertNull(field(vlc, "mVideoTempFile"));

        // Index 1 keeps this second player apart from the VLC one at index 0.
        UniversalMediaPlayer nativePlayer = new UniversalMediaPlayer(1, true, "");
        nativePlayer.exportSetDataSource("file:///clip.mp4");
        AssetFileDescriptor descriptor = field(nativePlayer, "mVideoAssetFileDescriptor");
        nativePlayer.exportSetDataSource("/sdcard/clip.mp4");
        assertFalse(descriptor.getParcelFileDescriptor().getFileDescriptor().valid());
        assertNull(field(nativePlayer, "mVideoAssetFileDescriptor"));
    }

    @Test
    public void keepsTheCopyWhenGivenItsNameAgain() throws Exception {
        UniversalMediaPlayer player = player(false);
        player.exportSetDataSource("file:///clip.mp4");
        File copy = field(player, "mVideoTempFile");
        // Passing the copy's own path back keeps that copy rather than deleting it.
        player.exportSetDataSource("file://" + copy.getPath());
        assertEquals(copy, field(player, "mVideoTempFile"));
        assertTrue(copy.exists());
        assertPlaysTheClip(player);
    }

    @Test
    public void mobileLooksUpAnyPathContainingFile() throws Exception {
        MobileMediaPlayer mobile = new MobileMediaPlayer(0, false, "");
        // "/sdcard/myfiles/clip.mp4" contains "file" inside "myfiles", so the mobile player looks
        // it up and makes a copy, while the universal player, which looks up only paths starting
        // with "file", makes none.
        mobile.exportSetDataSource("/sdcard/myfiles/clip.mp4");
        assertNotNull(field(mobile, "mVideoTempFile"));
        UniversalMediaPlayer universal = player(false);
        universal.exportSetDataSource("/sdcard/myfiles/clip.mp4");
        assertNull(field(universal, "mVideoTempFile"));
    }
}
