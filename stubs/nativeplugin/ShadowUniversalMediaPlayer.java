/*
 * Records initialisation, textures and a copy of each matrix in static state keyed by native index
 * until reset(); texture names count up from 1 across all indexes.
 */
package nativeplugin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import qualetec.universalmediaplayer.UniversalMediaPlayer;

/**
 * Stand-in for Unity's native rendering plug-in behind UniversalMediaPlayer (the library
 * "UniversalMediaPlayer"): its native methods, as a Robolectric shadow, so the library is never
 * loaded. It hands out texture names and keeps, for each player index, whether it was
 * initialised, its texture and the last transform matrix.
 */
@Implements(UniversalMediaPlayer.class)
public class ShadowUniversalMediaPlayer {
    private static int lastTexture;
    private static final Set<Integer> initialized = new HashSet<>();
    private static final Map<Integer, Integer> textures = new HashMap<>();
    private static final Map<Integer, float[]> matrices = new HashMap<>();

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected void nativeInit(int nativeIndex) {
        initialized.add(nativeIndex);
    }

    @Implementation
    protected void clearMediaPlayerTexture(int nativeIndex) {
        textures.remove(nativeIndex);
    }

    @Implementation
    protected int genSurfaceTexturePointer(int nativeIndex) {
        textures.put(nativeIndex, ++lastTexture);
        return lastTexture;
    }

    @Implementation
    protected void setSurfaceTextureMatrix(int nativeIndex, float[] matrix) {
        matrices.put(nativeIndex, matrix.clone());
    }

    public static boolean isInitialized(int nativeIndex) {
        return initialized.contains(nativeIndex);
    }

    public static Integer getTexture(int nativeIndex) {
        return textures.get(nativeIndex);
    }

    public static float[] getMatrix(int nativeIndex) {
        return matrices.get(nativeIndex);
    }

    public static void reset() {
        lastTexture = 0;
        initialized.clear();
        textures.clear();
        matrices.clear();
    }
}
