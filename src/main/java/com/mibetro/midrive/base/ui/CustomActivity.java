/*
 * Base activity that turns platform lifecycle calls into ActivityLifecycle states for
 * LifecycleDispatcher and into start and stop counts for AppBackgroundMonitor.
 */
package com.mibetro.midrive.base.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Keeps the activity's lifecycle state and reports every change to LifecycleDispatcher, and
 * starts and stops to AppBackgroundMonitor. The state is OnReume once onResume has run here and
 * leaves it before anything else in onPause.
 */
public class CustomActivity extends FragmentActivity {
    /**
     * Null until onCreate has run.
     */
    private ActivityLifecycle lifecycleState;

    public ActivityLifecycle getLifecycleState() {
        return lifecycleState;
    }

    private void setLifecycleState(ActivityLifecycle state) {
        lifecycleState = state;
        LifecycleDispatcher.getInstance().dispatch(this, state);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLifecycleState(ActivityLifecycle.OnCreate);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Start, resume and stop are reported after super, so listeners see the step completed;
        // pause and destroy are reported before super, while the activity is still whole.
        setLifecycleState(ActivityLifecycle.OnStart);
        // Must pair with the onActivityStopped call in onStop so the started count stays balanced.
        AppBackgroundMonitor.getInstance().onActivityStarted(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setLifecycleState(ActivityLifecycle.OnReume);
    }

    @Override
    protected void onPause() {
        setLifecycleState(ActivityLifecycle.OnPause);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        setLifecycleState(ActivityLifecycle.OnStop);
        AppBackgroundMonitor.getInstance().onActivityStopped(this);
    }

    @Override
    protected void onDestroy() {
        setLifecycleState(ActivityLifecycle.OnDestroy);
        super.onDestroy();
    }
}
