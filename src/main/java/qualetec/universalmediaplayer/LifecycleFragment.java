/*
 * A viewless fragment that fans its own lifecycle callbacks out to registered listeners. Each
 * override calls super first and then notifies every listener, so listeners see the fragment
 * already in its new state.
 */
package qualetec.universalmediaplayer;

import android.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment without a view, added to the activity so that each listener learns of its lifecycle
 * steps.
 */
public class LifecycleFragment extends Fragment {

    /**
     * Listeners are notified in registration order; adding one twice notifies it twice, and none
     * is ever removed.
     */
    private List<CustomLifecycleCallbacks> mLifecycleListeners = new ArrayList<>();

    public void addLifecycleListener(CustomLifecycleCallbacks listener) {
        mLifecycleListeners.add(listener);
    }

    @Override
    public void onStart() {
        super.onStart();
        for (CustomLifecycleCallbacks listener : mLifecycleListeners) {
            listener.onStarted();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        for (CustomLifecycleCallbacks listener : mLifecycleListeners) {
            listener.onResumed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        for (CustomLifecycleCallbacks listener : mLifecycleListeners) {
            listener.onPaused();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        for (CustomLifecycleCallbacks listener : mLifecycleListeners) {
            listener.onStopped();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        for (CustomLifecycleCallbacks listener : mLifecycleListeners) {
            listener.onDestroyed();
        }
    }
}
