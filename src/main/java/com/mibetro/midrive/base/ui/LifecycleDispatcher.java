/*
 * Keeps one process-wide table from lifecycle state to the callbacks registered for it. Callers
 * add and remove callbacks per state. dispatch, which only code in this package can call, runs
 * every callback of the reached state in registration order, passing the activity and the state.
 */
package com.mibetro.midrive.base.ui;

import com.mibetro.midrive.base.callback.BiCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tells registered listeners whenever any CustomActivity reaches the lifecycle state they
 * registered for.
 */
public class LifecycleDispatcher {
    /**
     * Created lazily by the synchronized getInstance, so every caller shares one table.
     */
    private static LifecycleDispatcher instance;

    /**
     * A state's list is created on its first registration and is kept even after it is emptied.
     */
    private final Map<ActivityLifecycle, List<BiCallback<CustomActivity, ActivityLifecycle>>> listeners = new HashMap<>();

    public static synchronized LifecycleDispatcher getInstance() {
        if (instance == null) {
            instance = new LifecycleDispatcher();
        }
        return instance;
    }

    public void register(ActivityLifecycle when, BiCallback<CustomActivity, ActivityLifecycle> listener) {
        List<BiCallback<CustomActivity, ActivityLifecycle>> list = listeners.get(when);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(when, list);
        }
        // Registering the same listener twice for one state stores it once, so it is called once
        // per dispatch.
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public void unregister(ActivityLifecycle when, BiCallback<CustomActivity, ActivityLifecycle> listener) {
        List<BiCallback<CustomActivity, ActivityLifecycle>> list = listeners.get(when);
        if (list != null) {
            list.remove(listener);
        }
    }

    void dispatch(CustomActivity activity, ActivityLifecycle state) {
        List<BiCallback<CustomActivity, ActivityLifecycle>> list = listeners.get(state);
        if (list != null) {
            // A copy, so a listener may unregister while it is being told.
            for (BiCallback<CustomActivity, ActivityLifecycle> listener : new ArrayList<>(list)) {
                listener.onCallback(activity, state);
            }
        }
    }
}
