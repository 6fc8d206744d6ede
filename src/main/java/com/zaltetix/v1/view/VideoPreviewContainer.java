/*
 * Stacks the player, a progress indicator and a message text from one inflated layout, and
 * switches between them through one private helper that every public state method calls. Only
 * showPreview makes the player visible again; the loading, retry and error states hide it. The
 * message state also decides whether the whole container takes taps.
 */
package com.zaltetix.v1.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mibetro.midrive.viewer.BaseVideoPlayer;
import com.zaltetix.v1.R;

/**
 * Hosts the live-view player and lays a loading, retry or error overlay over it while the stream
 * is not shown.
 */
public class VideoPreviewContainer extends FrameLayout {
    private View playerView;
    private View progressView;
    private TextView messageView;

    public VideoPreviewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        LayoutInflater.from(context).inflate(R.layout.maidrv1_view_video_preview, this);
        playerView = findViewById(R.id.preview_player);
        progressView = findViewById(R.id.preview_progress);
        messageView = (TextView) findViewById(R.id.preview_message);
        // Starts in the loading state, so the player stays hidden until showPreview.
        hidePreview();
    }

    /**
     * Puts the player fragment into this container.
     */
    public void bindPlayer(FragmentActivity activity, BaseVideoPlayer player) {
        // commitAllowingStateLoss lets the swap go through even after the activity has saved its
        // state, where commit would throw.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.preview_player, player).commitAllowingStateLoss();
    }

    /**
     * Shows the stream.
     */
    public void showPreview() {
        playerView.setVisibility(VISIBLE);
        showOverlay(false, null, null);
    }

    /**
     * Hides the stream behind a loading indicator.
     */
    public void hidePreview() {
        showOverlay(true, null, null);
    }

    /**
     * Hides the stream behind a retry text; a tap runs the listener (the latest one set).
     */
    public void showRetry(OnClickListener listener) {
        showOverlay(false, getContext().getString(R.string.zaltetix_v1_retry), listener);
    }

    /**
     * Hides the stream behind an error text.
     */
    public void showError() {
        showOverlay(false, getContext().getString(R.string.zaltetix_v1_connect_device_error), null);
    }

    private void showOverlay(boolean loading, String message, OnClickListener listener) {
        // Only the overlay states hide the player; showPreview passes neither a loading flag nor a
        // message, so the visibility it set is kept.
        if (loading || message != null) {
            playerView.setVisibility(INVISIBLE);
        }
        progressView.setVisibility(loading ? VISIBLE : GONE);
        messageView.setVisibility(message != null ? VISIBLE : GONE);
        messageView.setText(message);
        // setOnClickListener(null) leaves the view clickable, so setClickable clears it and taps
        // pass through when no retry is offered.
        setOnClickListener(listener);
        setClickable(listener != null);
    }
}
