/*
 * Contract through which a video player reports the end of playback, tracks its playing state and
 * releases itself.
 */
package com.mibetro.midrive.viewer;

public interface VideoPlayerCallback {

    /**
     * 播放结束时的回调
     */
    void onPlayFinished();

    /**
     * 设置是否正在播放
     */
    void setPlaying(boolean isPlaying);

    /**
     * 是否正在播放
     */
    boolean isPlaying();

    void releasePlayer();
}
