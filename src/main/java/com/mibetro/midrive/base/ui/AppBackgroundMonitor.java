/*
 * Tracks the number of started screens reported by CustomActivity and tells listeners only when
 * that number leaves or reaches zero. All calls come from activity lifecycle callbacks, which run
 * on the main thread.
 */
package com.mibetro.midrive.base.ui;

import com.mibetro.midrive.base.callback.BiCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Counts started CustomActivity screens. When the last one stops the app has gone to the
 * background and listeners get (that activity, true); when one starts again they get
 * (it, false).
 */
public class AppBackgroundMonitor {
    private static AppBackgroundMonitor instance;

    private final List<BiCallback<CustomActivity, Boolean>> listeners = new ArrayList<>();
    /**
     * A then B start: 1 (listeners get A, false), then 2; A stops: 1; B stops: 0 (listeners get B,
     * true).
     */
    private int startedCount;

    public static synchronized AppBackgroundMonitor getInstance() {
        if (instance == null) {
            instance = new AppBackgroundMonitor();
        }
        return instance;
    }

    public void addListener(BiCallback<CustomActivity, Boolean> listener) {
        // Adding the same listener twice has no effect, so it is called once per change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(BiCallback<CustomActivity, Boolean> listener) {
        listeners.remove(listener);
    }

    public boolean isBackground() {
        return startedCount == 0;
    }

    void onActivityStarted(CustomActivity activity) {
        startedCount++;
        if (startedCount == 1) {
            notifyListeners(activity, false);
        }
    }

    void onActivityStopped(CustomActivity activity) {
        // A stop with nothing counted is ignored, which keeps the count from going negative.
        if (startedCount > 0) {
            startedCount--;
            if (startedCount == 0) {
                notifyListeners(activity, true);
            }
        }
    }

    private void notifyListeners(CustomActivity activity, boolean background) {
        // Iterates a copy so a listener may add or remove listeners while it is being called.
        for (BiCallback<CustomActivity, Boolean> listener : new ArrayList<>(listeners)) {
            listener.onCallback(activity, background);
        }
    }
}
