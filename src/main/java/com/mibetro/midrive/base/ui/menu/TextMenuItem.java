/*
 * Passes a null listener to the base class, so bind sets a null click listener on the item's view.
 */
package com.mibetro.midrive.base.ui.menu;

/**
 * A text entry shown in the title bar during select mode. It has no listener of its own: a tap
 * goes to SelectModeCallback.onSelectAll().
 */
public class TextMenuItem extends BaseMenuItem {

    public TextMenuItem(int textRes, boolean enabled) {
        super(textRes, enabled, null);
    }
}
