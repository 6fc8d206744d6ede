/*
 * A factory that always returns a new VideoViewPlayer instance.
 */
package com.mibetro.midrive.viewer;

/**
 * Gives each screen its own player fragment.
 */
public class VideoPlayerFactory {

    public static BaseVideoPlayer create() {
        return new VideoViewPlayer();
    }
}
