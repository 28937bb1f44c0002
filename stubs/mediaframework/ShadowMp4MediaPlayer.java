/*
 * Each setDataSource clears the stored MP4, parses the new source and registers its duration with
 * Robolectric's media info, and only then records the MP4, so a source that fails to parse leaves
 * the player with none. Track info lists the MP4's tracks in file order, followed by one
 * timed-text track for each added file.
 */
package mediaframework;

import android.content.Context;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the device's media framework: Robolectric's ShadowMediaPlayer, which plays on the
 * main looper's clock, told each source's length, video size and tracks from the MP4 itself, and
 * keeping the playback params, external timed-text tracks and the selected track. As on a device, a
 * player with no source (none set since it was created or reset, or the last setDataSource threw)
 * knows no length, refuses prepareAsync() and reports error -38 for start().
 */
@Implements(MediaPlayer.class)
public class ShadowMp4MediaPlayer extends ShadowMediaPlayer {
    /** The source's MP4; null while the player has no source. */
    private Mp4Media media;
    private final List<String> timedTextSources = new ArrayList<>();
    private PlaybackParams playbackParams = new PlaybackParams().setSpeed(1.0f);
    /** The track the decoder would switch to. */
    private int selectedTrack = -1;

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers, List<HttpCookie> cookies) throws IOException {
        media = null;
        Mp4Media read = Mp4Media.read(new File(uri.getPath()));
        addMediaInfo(DataSource.toDataSource(context, uri, headers, cookies), new MediaInfo((int) read.durationMs, 0));
        super.setDataSource(context, uri, headers, cookies);
        media = read;
    }

    @Implementation
    @Override
    protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        media = null;
        Mp4Media read = Mp4Media.read(fd, offset, length);
        addMediaInfo(DataSource.toDataSource(fd, offset, length), new MediaInfo((int) read.durationMs, 0));
        super.setDataSource(fd, offset, length);
        media = read;
    }

    @Implementation
    @Override
    protected int getDuration() {
        return media == null ? 0 : super.getDuration();
    }

    @Implementation
    @Override
    protected void prepareAsync() {
        if (media == null)
            throw new IllegalStateException("prepareAsync called with no data source");
        super.prepareAsync();
    }

    @Implementation
    @Override
    protected void start() {
        if (media != null) {
            super.start();
            return;
        }
        postEvent(new MediaEvent() {
            @Override
            public void run(MediaPlayer mp, ShadowMediaPlayer smp) {
                smp.invokeErrorListener(-38, 0);
            }
        });
    }

    @Implementation
    @Override
    protected int getVideoWidth() {
        return media == null ? 0 : media.width;
    }

    @Implementation
    @Override
    protected int getVideoHeight() {
        return media == null ? 0 : media.height;
    }

    @Implementation
    protected PlaybackParams getPlaybackParams() {
        return playbackParams;
    }

    @Implementation
    protected void setPlaybackParams(PlaybackParams params) {
        playbackParams = params;
    }

    @Implementation
    protected void addTimedTextSource(String path, String mimeType) throws IOException {
        // Only checks that the file opens and ignores the MIME type, whereas the device's
        // MediaPlayer rejects an unsupported type with IllegalArgumentException.
        new FileInputStream(path).close();
        timedTextSources.add(path);
    }

    @Implementation
    protected MediaPlayer.TrackInfo[] getTrackInfo() throws ReflectiveOperationException {
        List<MediaPlayer.TrackInfo> trackInfos = new ArrayList<>();
        Constructor<MediaPlayer.TrackInfo> trackInfo =
                MediaPlayer.TrackInfo.class.getDeclaredConstructor(int.class, MediaFormat.class);
        trackInfo.setAccessible(true);
        if (media != null) {
            for (Mp4Media.Track track : media.tracks) {
                int type = track.type.equals("vide") ? MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO
                        : track.type.equals("soun") ? MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO
                        : MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_UNKNOWN;
                trackInfos.add(trackInfo.newInstance(type, format(track.language)));
            }
        }
        for (String ignored : timedTextSources) {
            trackInfos.add(trackInfo.newInstance(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT, format("und")));
        }
        return trackInfos.toArray(new MediaPlayer.TrackInfo[0]);
    }

    @Implementation
    protected void selectTrack(int index) {
        // Only records the index, so nothing the player reports changes; a device's MediaPlayer
        // switches to that track.
        selectedTrack = index;
    }

    private static MediaFormat format(String language) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_LANGUAGE, language);
        return format;
    }

    @Implementation
    @Override
    protected void _reset() {
        super._reset();
        media = null;
        timedTextSources.clear();
        selectedTrack = -1;
    }
}
