package com.mibetro.midrive.viewer;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.VideoView;

/**
 * Plays the media URL on a VideoView. Until the video is prepared a black preview covers it, with
 * a spinner while loading. The controller is a fullscreen toggle: the host is told
 * setPlaying(false) to go fullscreen and setPlaying(true) to come back. The end of the media is
 * reported through onPlayFinished and a playback error through releasePlayer.
 */
public class VideoViewPlayer extends BaseVideoPlayer implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private VideoView videoView;
    private View previewView;
    private ProgressBar loadingView;
    private ImageView fullscreenButton;
    private VideoPlayerCallback callback;
    private String mediaUrl;
    private boolean loadingEnabled = true;
    private boolean controllerShown = true;
    private boolean fullscreen;
    private boolean pendingLoad;

    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        container.setBackgroundColor(Color.BLACK);
        videoView = new VideoView(context);
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        container.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        previewView = new View(context);
        previewView.setBackgroundColor(Color.BLACK);
        container.addView(previewView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        loadingView = new ProgressBar(context);
        container.addView(loadingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        fullscreenButton = new ImageView(context);
        fullscreenButton.setImageResource(android.R.drawable.ic_menu_zoom);
        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFullscreen(!fullscreen);
            }
        });
        container.addView(fullscreenButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        showLoading(false);
        showController(controllerShown);
        // A load asked for before the view existed starts now.
        if (pendingLoad) {
            load();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        videoView.stopPlayback();
        videoView = null;
    }

    @Override
    public void setMediaUrl(String url) {
        mediaUrl = url;
    }

    @Override
    public void setVideoPalyerActivity(VideoPlayerCallback videoPalyerActivity) {
        callback = videoPalyerActivity;
    }

    @Override
    public void load() {
        if (videoView == null) {
            pendingLoad = true;
            return;
        }
        pendingLoad = false;
        if (TextUtils.isEmpty(mediaUrl)) {
            return;
        }
        showDefaultPreview();
        showLoading(true);
        videoView.setVideoURI(Uri.parse(mediaUrl));
        videoView.start();
    }

    @Override
    public void reLoad() {
        stop();
        load();
    }

    @Override
    public void stop() {
        pendingLoad = false;
        if (videoView != null) {
            videoView.stopPlayback();
            showLoading(false);
            showDefaultPreview();
        }
    }

    @Override
    public void pauseVideo() {
        if (videoView != null) {
            videoView.pause();
        }
    }

    @Override
    public void resumeVideo() {
        if (videoView != null) {
            videoView.start();
        }
    }

    @Override
    public void disableLoading() {
        loadingEnabled = false;
        showLoading(false);
    }

    /**
     * Back first leaves fullscreen and is then consumed. Otherwise playback stops and back is left
     * to the host.
     */
    @Override
    public boolean onBackPressed() {
        if (fullscreen) {
            setFullscreen(false);
            return true;
        }
        stop();
        return false;
    }

    @Override
    public void showController(boolean show) {
        controllerShown = show;
        if (fullscreenButton != null) {
            fullscreenButton.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void showLoading(boolean show) {
        if (loadingView != null) {
            loadingView.setVisibility(show && loadingEnabled ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void showDefaultPreview() {
        if (previewView != null) {
            previewView.setVisibility(View.VISIBLE);
        }
    }

    private void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
        if (callback != null) {
            callback.setPlaying(!fullscreen);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        showLoading(false);
        previewView.setVisibility(View.GONE);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        showDefaultPreview();
        if (callback != null) {
            callback.onPlayFinished();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        showLoading(false);
        showDefaultPreview();
        if (callback != null) {
            callback.releasePlayer();
        }
        // Handled here, so the VideoView shows no error dialog of its own.
        return true;
    }
}
