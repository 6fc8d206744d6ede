/*
 * The six lifecycle steps that CustomActivity records and dispatches, listed in the order the
 * platform runs them.
 */
package com.mibetro.midrive.base.ui;

/**
 * Lifecycle state of a CustomActivity, as reported by getLifecycleState() and used as the key of
 * LifecycleDispatcher.
 */
public enum ActivityLifecycle {
    OnCreate,
    OnStart,
    OnReume,
    OnPause,
    OnStop,
    OnDestroy
}
