/*
 * Runs a scripted scenario against one player under Robolectric, printing each step's result and
 * the events the player queued. main packs the command-line arguments into a system property
 * because JUnitCore only takes the test class, and run unpacks them, builds an activity, creates
 * the player by reflection and then runs each step in order. Method steps go through call, which
 * converts the argument with arguments; frame steps advance the main looper clock and drive
 * texture updates and frame decoding. printEvents drains the queued events after every step. The
 * fields hold state shared across steps.
 */
package qualetec.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nativeplugin.ShadowMobileMediaPlayer;
import nativeplugin.ShadowUniversalMediaPlayer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import qualetec.universalmediaplayer.MediaPlayerBase;

/**
 * The example: does Unity's part for one player, under Robolectric. Arguments: the entry class
 * (universal or mobile), the backend (native or vlc), optionally the VLC options as one argument
 * (one option a line), then steps: NAME or NAME:ARG calls the player's public method, frames:N
 * runs N host frames of 40 ms, pause, resume, stop and destroy take the activity through that
 * step, obb:ZIP installs ZIP as the app's main expansion file.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    /**
     * Joins the arguments into the system property and splits them back in run, so no argument may
     * contain this separator or it would come back as two.
     */
    private static final String SEPARATOR = "\u001f";

    public static void main(String[] args) {
        // Entry class and backend are required and steps are optional; exit code 2 means usage, 1
        // a failed run and 0 success.
        if (args.length < 2) {
            System.out.println("usage: universal|mobile native|vlc [VLC_OPTIONS] STEP...");
            System.exit(2);
        }
        System.setProperty("example.args", String.join(SEPARATOR, args));
        Result result = JUnitCore.runClasses(UnityExample.class);
        for (Failure failure : result.getFailures()) {
            // Step errors are caught and printed inside run, so failures reported here come from
            // code outside that catch, such as creating the player or draining events.
            System.out.println("error: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private ActivityController<Activity> activity;
    private Object player;
    private boolean universal;
    /**
     * Texture id the native side reported when the player was stopped, released or its activity
     * destroyed; frame updates only a texture different from this one, so updates resume once a
     * new texture appears. It is null until then, so any non-null texture is updated.
     */
    private Integer stoppedTexture;
    /**
     * Printed clock times are offsets from this uptime.
     */
    private long startUptime;

    @Test
    public void run() throws Exception {
        // The limit of -1 keeps trailing empty arguments: "universal", "native" and an empty
        // options argument split back into three entries, not two.
        List<String> args = new ArrayList<>(Arrays.asList(System.getProperty("example.args").split(SEPARATOR, -1)));
        universal = args.remove(0).equals("universal");
        boolean useNative = args.remove(0).equals("native");
        // The third argument is taken as VLC options unless it looks like a step (letters,
        // optionally a colon and anything): "frames:10" stays a step, while "--no-audio" or
        // ":network-caching=300" become the options, and "" gives empty options.
        String options = !args.isEmpty() && !args.get(0).matches("[A-Za-z]+(:.*)?") ? args.remove(0) : "";

        // The device has external storage, where the expansion files go.
        ShadowEnvironment.addExternalDir("storage");
        // setup takes the activity through create, start and resume, and it becomes
        // UnityPlayer.currentActivity before the player is built, the same order
        // Host.startActivity keeps.
        activity = Robolectric.buildActivity(Activity.class).setup();
        UnityPlayer.currentActivity = activity.get();
        startUptime = SystemClock.uptimeMillis();
        String className = universal ? "qualetec.universalmediaplayer.UniversalMediaPlayer" : "qualetec.mobilemediaplayer.MobileMediaPlayer";
        // Both classes are constructed with index 0, the backend flag and the options; texture and
        // printEvents query the shadows for that same index 0.
        player = Class.forName(className).getConstructor(int.class, boolean.class, String.class).newInstance(0, useNative, options);
        // Runs work queued on the main looper during construction, so its events are printed
        // before the first step.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("created " + className + " on the " + (useNative ? "native" : "VLC") + " backend");
        printEvents();

        // A failing step is printed and the run goes on; an InvocationTargetException is unwrapped
        // to show what the player method itself threw.
        for (String step : args) {
            try {
                runStep(step);
            } catch (InvocationTargetException e) {
                System.out.println(step + " -> " + e.getCause());
            } catch (Exception e) {
                System.out.println(step + " -> error: " + e);
            }
            printEvents();
        }
    }

    private void runStep(String step) throws Exception {
        int colon = step.indexOf(':');
        String name = colon < 0 ? step : step.substring(0, colon);
        String arg = colon < 0 ? null : step.substring(colon + 1);
        switch (name) {
            case "frames":
                // Each frame moves the clock 40 ms, so frames:25 advances it 1000 ms; "frames"
                // with no argument fails in parseInt and run prints the error.
                for (int i = Integer.parseInt(arg); i > 0; i--) {
                    frame();
                }
                System.out.println(step + " -> clock at " + (SystemClock.uptimeMillis() - startUptime) + " ms");
                return;
            case "pause":
                activity.pause();
                break;
            case "resume":
                activity.resume();
                break;
            case "stop":
                activity.stop();
                break;
            case "destroy":
                activity.destroy();
                // Records the texture current after destroy so later frames do not update it.
                stoppedTexture = texture();
                break;
            case "obb":
                Activity context = activity.get();
                // The copy is named main.<versionCode>.<package>.obb in the app's obb directory,
                // and REPLACE_EXISTING lets an obb step overwrite an earlier one.
                int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                File obb = new File(context.getObbDir(), "main." + versionCode + "." + context.getPackageName() + ".obb");
                Files.copy(new File(arg).toPath(), obb.toPath(), StandardCopyOption.REPLACE_EXISTING);
                System.out.println(step + " -> " + obb);
                return;
            default:
                System.out.println(step + " -> " + call(name, arg));
                // As after destroy, the texture current after stop or release is recorded so frame
                // skips it.
                if (name.equals("exportStop") || name.equals("exportRelease")) {
                    stoppedTexture = texture();
                }
                if (name.equals("exportSetMediaPlayerEventListener")) {
                    // Shows the listener id the native shadow recorded for player 0.
                    System.out.println("  native side's listener: " + ShadowMobileMediaPlayer.getEventListener(0));
                }
                return;
        }
        // Runs any work the lifecycle change posted before reporting done.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(step + " -> done");
    }

    /** Calls the player's public method, converting the argument as AndroidJavaObject.Call does. */
    private Object call(String name, String arg) throws Exception {
        // Takes the first public method whose name matches and whose arity is 0 without an
        // argument or 1 with one; among same-arity overloads the order getMethods returns decides.
        // Void methods report "done" rather than null.
        for (Method method : player.getClass().getMethods()) {
            if (!method.getName().equals(name) || method.getParameterTypes().length != (arg == null ? 0 : 1)) {
                continue;
            }
            Object result = method.invoke(player, arguments(method, arg));
            return method.getReturnType() == void.class ? "done" : result;
        }
        throw new NoSuchMethodException(name + (arg == null ? "()" : "(arg)"));
    }

    private static Object[] arguments(Method method, String arg) {
        if (arg == null) {
            return new Object[0];
        }
        // int, long, float and boolean parameters are parsed from the text and any other type gets
        // the string itself; a non-number for int throws NumberFormatException, and
        // Boolean.valueOf yields false for anything but "true" in any case.
        Class<?> type = method.getParameterTypes()[0];
        Object value = type == int.class ? Integer.valueOf(arg)
                : type == long.class ? Long.valueOf(arg)
                : type == float.class ? Float.valueOf(arg)
                : type == boolean.class ? Boolean.valueOf(arg)
                : arg;
        return new Object[] {value};
    }

    /** One host frame: the clock moves 40 ms, the texture is updated, then a frame is decoded. */
    private void frame() throws Exception {
        // The clock moves first so timed work runs, then the texture is updated, then a frame is
        // decoded; the universal player updates through nativeCallHandler with "1", the mobile one
        // through exportUpdateSurfaceTexture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        Integer texture = texture();
        if (texture != null && !texture.equals(stoppedTexture)) {
            if (universal) {
                call("nativeCallHandler", "1");
            } else {
                call("exportUpdateSurfaceTexture", null);
            }
        }
        // onFrameAvailable is invoked with a null SurfaceTexture, and only while the player
        // reports playing.
        if ((Boolean) call("exportIsPlaying", null)) {
            player.getClass().getMethod("onFrameAvailable", SurfaceTexture.class).invoke(player, (Object) null);
        }
        printEvents();
    }

    private Integer texture() {
        return universal ? ShadowUniversalMediaPlayer.getTexture(0) : ShadowMobileMediaPlayer.getTexture(0);
    }

    private void printEvents() throws Exception {
        List<String> events = new ArrayList<>();
        if (universal) {
            int state;
            // exportGetState returns the ordinal of the next queued event, and Empty's ordinal
            // once none are left, so the loop drains the queue. The mobile events live in the
            // shadow's list, which is read and then cleared so each is printed once.
            while ((state = (Integer) call("exportGetState", null)) != MediaPlayerBase.MediaPlayerEvents.Empty.ordinal()) {
                events.add(MediaPlayerBase.MediaPlayerEvents.values()[state].name());
            }
        } else {
            for (Object event : ShadowMobileMediaPlayer.getEvents(0)) {
                events.add(event.toString());
            }
            ShadowMobileMediaPlayer.getEvents(0).clear();
        }
        if (!events.isEmpty()) {
            System.out.println("  events at " + (SystemClock.uptimeMillis() - startUptime) + " ms: " + String.join(" ", events));
        }
    }
}
