/*
 * Declares five lifecycle callbacks, for start, resume, pause, stop and destroy.
 */
package qualetec.universalmediaplayer;

public interface CustomLifecycleCallbacks {
    public void onStarted();

    public void onResumed();

    public void onPaused();

    public void onStopped();

    public void onDestroyed();
}
