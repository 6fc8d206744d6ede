/*
 * A single check through which an implementation reports whether it is available.
 */
package com.mibetro.midrive.base.service.appconfig;

public interface AppConfigState {
    boolean isAvailable();
}
