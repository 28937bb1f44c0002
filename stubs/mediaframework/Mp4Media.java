/*
 * Parses the movie box with isoparser and keeps the duration in milliseconds (for example, 90000
 * units at timescale 30000 give 3000), the size of the first video track that has a width, and
 * each track's ID, handler type and language. A descriptor range is first copied into memory,
 * clamped to the file's end.
 */
package mediaframework;

import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part12.MediaBox;
import org.mp4parser.boxes.iso14496.part12.MovieBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-ins for the media engines (libVLC, the device's MediaPlayer): reads an MP4's
 * length, video size and tracks with isoparser, as a decoder would find them.
 */
public class Mp4Media {
    public static class Track {
        public final int id;
        /** The handler type: "vide", "soun", "text", "sbtl", ... */
        public final String type;
        public final String language;

        Track(int id, String type, String language) {
            this.id = id;
            this.type = type;
            this.language = language;
        }
    }

    public final long durationMs;
    public final int width;
    public final int height;
    public final List<Track> tracks = new ArrayList<>();

    private Mp4Media(MovieBox movie) {
        durationMs = movie.getMovieHeaderBox().getDuration() * 1000 / movie.getMovieHeaderBox().getTimescale();
        int videoWidth = 0;
        int videoHeight = 0;
        for (TrackBox trackBox : movie.getBoxes(TrackBox.class)) {
            MediaBox media = trackBox.getMediaBox();
            String type = media.getHandlerBox().getHandlerType();
            if (type.equals("vide") && videoWidth == 0) {
                videoWidth = (int) trackBox.getTrackHeaderBox().getWidth();
                videoHeight = (int) trackBox.getTrackHeaderBox().getHeight();
            }
            tracks.add(new Track((int) trackBox.getTrackHeaderBox().getTrackId(), type,
                    media.getMediaHeaderBox().getLanguage()));
        }
        width = videoWidth;
        height = videoHeight;
    }

    public boolean hasVideo() {
        return width > 0;
    }

    public static Mp4Media read(File file) throws IOException {
        if (!file.isFile()) {
            throw new IOException("No such media file: " + file);
        }
        return read(new FileInputStream(file).getChannel());
    }

    /** Reads the bytes a descriptor covers, leaving the descriptor open. */
    public static Mp4Media read(FileDescriptor fd, long offset, long length) throws IOException {
        FileChannel channel = new FileInputStream(fd).getChannel();
        ByteBuffer bytes = ByteBuffer.allocate((int) Math.min(length, channel.size() - offset));
        while (bytes.hasRemaining() && channel.read(bytes, offset + bytes.position()) > 0) {
        }
        return read(Channels.newChannel(new ByteArrayInputStream(bytes.array(), 0, bytes.position())));
    }

    private static Mp4Media read(ReadableByteChannel channel) throws IOException {
        try (IsoFile isoFile = new IsoFile(channel)) {
            MovieBox movie = isoFile.getMovieBox();
            if (movie == null || movie.getMovieHeaderBox() == null) {
                throw new IOException("Not an MP4 file");
            }
            return new Mp4Media(movie);
        } catch (RuntimeException e) {
            throw new IOException("Not an MP4 file", e);
        }
    }
}
