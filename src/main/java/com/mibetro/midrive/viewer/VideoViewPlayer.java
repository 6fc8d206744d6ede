/*
 * Builds a stack of views in createView, with later views drawn on top, and switches between
 * VideoView playback and a background MJPEG reader. streamThread identifies the current reader:
 * endStream clears it, which stops that reader's loop and makes postFromStream drop its pending
 * results. A null videoView marks that no view exists, so load is deferred through pendingLoad
 * until createView runs, and posted results touch no view after onDestroyView.
 */
package com.mibetro.midrive.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.VideoView;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Plays the media URL on a VideoView. Until the video is prepared a black preview covers it, with
 * a spinner while loading. The controller is a fullscreen toggle: the host is told
 * setPlaying(false) to go fullscreen and setPlaying(true) to come back. The end of the media is
 * reported through onPlayFinished and a playback error through releasePlayer.
 * <p>
 * An http(s) URL whose reply is multipart/x-mixed-replace (a camera's MJPEG stream) is read on a
 * background thread instead: each JPEG part is decoded and shown in an ImageView over the
 * VideoView, and the stream's end and failure take the same paths as the VideoView's.
 */
public class VideoViewPlayer extends BaseVideoPlayer implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private VideoView videoView;
    private ImageView frameView;
    private View previewView;
    private ProgressBar loadingView;
    private ImageView fullscreenButton;
    private VideoPlayerCallback callback;
    private String mediaUrl;
    /**
     * Once false, showLoading never shows the spinner again; only disableLoading sets it.
     */
    private boolean loadingEnabled = true;
    /**
     * The state is kept so that a showController call made before createView is applied when the
     * button is built.
     */
    private boolean controllerShown = true;
    private boolean fullscreen;
    /**
     * load sets this while the view does not exist; createView then runs the load, and stop clears
     * it.
     */
    private boolean pendingLoad;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** The thread reading the MJPEG stream and its connection, null when none is read. */
    private volatile Thread streamThread;
    private volatile HttpURLConnection streamConnection;

    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        // The order in which views are added decides their stacking: the preview hides the video
        // and frames, while the spinner and button stay above it. The FrameLayout.LayoutParams
        // assume a FrameLayout container.
        container.setBackgroundColor(Color.BLACK);
        videoView = new VideoView(context);
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        container.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        frameView = new ImageView(context);
        container.addView(frameView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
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
        // The spinner starts hidden, and the button takes the state from any earlier
        // showController call.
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
        // The reader is ended first; its pending results are then dropped because streamThread no
        // longer matches.
        endStream();
        videoView.stopPlayback();
        // A null videoView now signals that the view is gone: load defers, and postFromStream
        // drops actions.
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
        // With no URL, nothing changes: no spinner and no preview reset.
        if (TextUtils.isEmpty(mediaUrl)) {
            return;
        }
        showDefaultPreview();
        showLoading(true);
        // This also covers https, so every http(s) URL is first checked for MJPEG.
        if (mediaUrl.startsWith("http")) {
            readStream(mediaUrl);
        } else {
            play(mediaUrl);
        }
    }

    private void play(String url) {
        // VideoView prepares asynchronously, and onPrepared removes the preview once it is ready.
        videoView.setVideoURI(Uri.parse(url));
        videoView.start();
    }

    /**
     * Reads the URL on a new thread. A reply that is not multipart/x-mixed-replace goes back to the
     * VideoView; otherwise each part's JPEG (its Content-Length header gives its size) is shown.
     */
    private void readStream(final String url) {
        streamThread = new Thread("mjpeg-reader") {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    // The connection is published so that endStream on the main thread can
                    // disconnect it and unblock a pending read.
                    streamConnection = conn;
                    // getContentType sends the request, so the connect and read timeouts already
                    // apply here.
                    String type = conn.getContentType();
                    if (type == null || !type.toLowerCase(Locale.US).startsWith("multipart/x-mixed-replace")) {
                        postFromStream(this, new Runnable() {
                            @Override
                            public void run() {
                                // This probe connection is closed in finally, and the VideoView
                                // opens the URL again with its own request.
                                play(url);
                            }
                        });
                        return;
                    }
                    // readLine treats each byte as one char, which suits the ASCII part headers,
                    // and the shared buffered stream lets readFully take the JPEG bytes that
                    // follow the headers.
                    DataInputStream in = new DataInputStream(new BufferedInputStream(conn.getInputStream()));
                    int length = -1;
                    String line;
                    // Checking streamThread on every line lets endStream, or a newer reader, stop
                    // this loop.
                    while (streamThread == this && (line = in.readLine()) != null) {
                        if (line.toLowerCase(Locale.US).startsWith("content-length:")) {
                            // substring(15) skips "content-length:", so "Content-Length: 5120"
                            // gives 5120; a bad number throws NumberFormatException, which the
                            // catch below treats as an error.
                            length = Integer.parseInt(line.substring(15).trim());
                        } else if (line.isEmpty() && length >= 0) {
                            byte[] jpeg = new byte[length];
                            // readFully blocks until all the bytes arrive, or throws EOFException,
                            // an IOException, if the stream ends first.
                            in.readFully(jpeg);
                            // The length is reset so that the next part needs its own
                            // Content-Length.
                            length = -1;
                            final Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                            postFromStream(this, new Runnable() {
                                @Override
                                public void run() {
                                    frameView.setImageBitmap(frame);
                                    // This hides the spinner and preview on every frame; repeating
                                    // it changes nothing further.
                                    onPrepared(null);
                                }
                            });
                        }
                    }
                    // This is reached when the server closes the stream or when this reader was
                    // ended; in the second case postFromStream drops it.
                    postFromStream(this, new Runnable() {
                        @Override
                        public void run() {
                            onCompletion(null);
                        }
                    });
                } catch (IOException | RuntimeException e) {
                    postFromStream(this, new Runnable() {
                        @Override
                        public void run() {
                            onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                        }
                    });
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        };
        streamThread.start();
    }

    /** Runs the action on the main thread, unless the stream it comes from was ended meanwhile. */
    private void postFromStream(final Thread reader, final Runnable action) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A null videoView means the view was destroyed, so no view is touched after
                // onDestroyView.
                if (streamThread == reader && videoView != null) {
                    action.run();
                }
            }
        });
    }

    private void endStream() {
        // Clearing this first makes the reader's loop and postFromStream treat the reader as stale
        // even before the disconnect happens.
        streamThread = null;
        final HttpURLConnection conn = streamConnection;
        streamConnection = null;
        if (conn != null) {
            // Off the main thread: closing may wait for the reader's current read.
            new Thread("mjpeg-close") {
                @Override
                public void run() {
                    conn.disconnect();
                }
            }.start();
        }
    }

    @Override
    public void reLoad() {
        // stop clears pendingLoad and ends any stream, and load then starts again with the same
        // URL.
        stop();
        load();
    }

    @Override
    public void stop() {
        // Cancels a deferred load, so createView will not start it.
        pendingLoad = false;
        endStream();
        if (videoView != null) {
            videoView.stopPlayback();
            showLoading(false);
            showDefaultPreview();
        }
    }

    @Override
    public void pauseVideo() {
        // An MJPEG stream cannot pause, so it is ended; resumeVideo restarts only the VideoView,
        // and a stream is read again only through load or reLoad.
        endStream();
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
        // Playback, including any stream being read, stops before the host handles back.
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
            // The last MJPEG frame is cleared so it does not reappear when the preview is hidden
            // again; frameView always exists when previewView does.
            frameView.setImageDrawable(null);
        }
    }

    private void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
        if (callback != null) {
            // The button toggles this state, and onBackPressed only ever sets it to false.
            callback.setPlaying(!fullscreen);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        showLoading(false);
        // The reader also calls this with null for every MJPEG frame, so it must not use mp.
        previewView.setVisibility(View.GONE);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        showDefaultPreview();
        // The reader also reaches this, with a null mp, when the stream ends.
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
