/*
 * Implementers receive both select mode events as calls with no arguments.
 */
package com.mibetro.midrive.base.ui.menu;

/**
 * Told about select mode events: a tap on the TextMenuItem, and leaving select mode.
 */
public interface SelectModeCallback {

    void onSelectAll();

    void onCancel();
}
