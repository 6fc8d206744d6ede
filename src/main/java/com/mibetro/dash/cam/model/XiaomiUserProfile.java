package com.mibetro.dash.cam.model;

/**
 * Profile of the signed-in user as UserSession keeps it in preferences.
 */
public class XiaomiUserProfile {
}
