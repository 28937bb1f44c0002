/*
 * Every method only records into static maps keyed by player index, and these outlive any one
 * player until reset() clears them. After a reset, texture names count up from 1 across all
 * indexes. Clearing a texture leaves that index's matrix, listener and events in place.
 */
package nativeplugin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qualetec.mobilemediaplayer.MediaPlayerBase;
import qualetec.mobilemediaplayer.MobileMediaPlayer;

/**
 * Stand-in for Unity's native rendering plug-in behind MobileMediaPlayer (the library
 * "media_player_helper"): its native methods, as a Robolectric shadow, so the library is never
 * loaded. It hands out texture names and keeps, for each player index, its texture, the last
 * transform matrix, the event listener set and the events received, in order.
 */
@Implements(MobileMediaPlayer.class)
public class ShadowMobileMediaPlayer {
    private static int lastTexture;
    private static final Map<Integer, Integer> textures = new HashMap<>();
    private static final Map<Integer, float[]> matrices = new HashMap<>();
    private static final Map<Integer, Integer> listeners = new HashMap<>();
    private static final Map<Integer, List<MediaPlayerBase.MediaPlayerEvents>> events = new HashMap<>();

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected void clearMediaPlayerTexture(int instance) {
        textures.remove(instance);
    }

    @Implementation
    protected void setMediaPlayerEventListener(int instance, int listener) {
        listeners.put(instance, listener);
    }

    @Implementation
    protected void onMediaPlayerEvent(int instance, MediaPlayerBase.MediaPlayerEvents eventType) {
        getEvents(instance).add(eventType);
    }

    @Implementation
    protected int genSurfaceTexturePointer(int instance) {
        textures.put(instance, ++lastTexture);
        return lastTexture;
    }

    @Implementation
    protected void setSurfaceTextureMatrix(int instance, float[] surfaceTransformMatrix) {
        matrices.put(instance, surfaceTransformMatrix.clone());
    }

    public static Integer getTexture(int instance) {
        return textures.get(instance);
    }

    public static float[] getMatrix(int instance) {
        return matrices.get(instance);
    }

    public static Integer getEventListener(int instance) {
        return listeners.get(instance);
    }

    /** The events received for the index, oldest first; the caller may clear the list. */
    public static List<MediaPlayerBase.MediaPlayerEvents> getEvents(int instance) {
        if (!events.containsKey(instance)) {
            events.put(instance, new ArrayList<MediaPlayerBase.MediaPlayerEvents>());
        }
        return events.get(instance);
    }

    public static void reset() {
        lastTexture = 0;
        textures.clear();
        matrices.clear();
        listeners.clear();
        events.clear();
    }
}
