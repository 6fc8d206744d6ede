/*
 * Declares the controls a video-player fragment must give its host: it takes a media URL and a
 * callback, handles play, pause, stop and reload, controls its overlays, and lets the fragment
 * handle the back press.
 */
package com.mibetro.midrive.viewer;

import com.mibetro.midrive.base.ui.BaseFragment;

public abstract class BaseVideoPlayer extends BaseFragment {

    public abstract void setMediaUrl(String url);

    public abstract void setVideoPalyerActivity(VideoPlayerCallback videoPalyerActivity);

    public abstract void pauseVideo();
    public abstract void resumeVideo();
    public abstract void stop();
    public abstract void disableLoading();
    /**
     * Returns a boolean so the host can tell whether the player handled the back press itself.
     */
    public abstract boolean onBackPressed();
    public abstract void load();
    public abstract void reLoad();
    public abstract void showController(boolean show);
    public abstract void showLoading(boolean show);
    public abstract void showDefaultPreview();

}
