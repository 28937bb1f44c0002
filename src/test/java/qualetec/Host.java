/*
 * Test helpers that stand in for Unity and the device: starting an activity with external storage,
 * stepping the main looper, draining a player's event queue, reading private fields, and making
 * fresh media files. forgetProcess must run after each test, because UniversalMediaPlayer and the
 * native shadows keep static state that Robolectric would otherwise carry into the next test.
 */
package qualetec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import nativeplugin.ShadowMobileMediaPlayer;
import nativeplugin.ShadowUniversalMediaPlayer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import qualetec.universalmediaplayer.MediaPlayerBase.MediaPlayerEvents;
import qualetec.universalmediaplayer.UniversalMediaPlayer;

/** Unity's and the device's part in the tests, as the example does it. */
public final class Host {
    /** The APK's asset, also read as a plain file. */
    public static final File CLIP = new File("src/test/assets/clip.mp4");

    private Host() {
    }

    public static ActivityController<Activity> startActivity() {
        // External storage is added before the activity is built, the same order the example uses.
        ShadowEnvironment.addExternalDir("storage");
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        UnityPlayer.currentActivity = activity.get();
        return activity;
    }

    /**
     * Forgets UniversalMediaPlayer's per-process state and the native plug-in's, so no test leaves
     * them for the next.
     */
    public static void forgetProcess() throws Exception {
        // These private statics of UniversalMediaPlayer are cleared by reflection because the test
        // class has no other way to reset them.
        setStatic("mLifecycleFragment", null);
        setStatic("mApplicationStarted", false);
        ShadowUniversalMediaPlayer.reset();
        ShadowMobileMediaPlayer.reset();
        UnityPlayer.currentActivity = null;
    }

    private static void setStatic(String name, Object value) throws Exception {
        Field field = UniversalMediaPlayer.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static List<MediaPlayerEvents> events(UniversalMediaPlayer player) {
        List<MediaPlayerEvents> events = new ArrayList<>();
        // Reads until exportGetState returns Empty's ordinal, so the queue is empty afterwards and
        // a second call returns only newer events.
        for (int state; (state = player.exportGetState()) != MediaPlayerEvents.Empty.ordinal(); ) {
            events.add(MediaPlayerEvents.values()[state]);
        }
        return events;
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object object, String name) throws Exception {
        // Searches the runtime class and then each superclass for the field, rethrowing
        // NoSuchFieldException once a class without a superclass is reached; the cast to T is
        // unchecked, so a wrong type fails where the caller uses the value.
        for (Class<?> type = object.getClass(); ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(object);
            } catch (NoSuchFieldException e) {
                if (type.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    /** A copy of the clip under another name, so it is in neither the assets nor the expansion file. */
    public static File copyOfClip(String name) throws Exception {
        // Each call makes a new temporary directory, so two copies with the same name never clash,
        // and Files.copy without REPLACE_EXISTING never finds the target present.
        File copy = new File(Files.createTempDirectory("media").toFile(), name);
        Files.copy(CLIP.toPath(), copy.toPath());
        return copy;
    }

    public static File subtitles() throws Exception {
        File file = File.createTempFile("subs", ".srt");
        // One SubRip cue showing "Hello" from 0.5 s to 2 s.
        Files.write(file.toPath(), "1\n00:00:00,500 --> 00:00:02,000\nHello\n".getBytes());
        return file;
    }
}
