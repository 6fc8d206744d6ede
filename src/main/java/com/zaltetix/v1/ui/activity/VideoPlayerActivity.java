/*
 * Hosts a player fragment from VideoPlayerFactory. It points the player at either the camera's
 * HTTP URL for a FileNode or a file URI for a local path. Loading starts in onStart and stops in
 * onStop, so leaving the screen halts playback. The player calls back to finish the screen when
 * playback completes or the video cannot be played, and through setPlaying to switch orientation.
 */
package com.zaltetix.v1.ui.activity;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;

import com.mibetro.midrive.viewer.BaseVideoPlayer;
import com.mibetro.midrive.viewer.VideoPlayerCallback;
import com.mibetro.midrive.viewer.VideoPlayerFactory;
import com.zaltetix.v1.R;
import com.zaltetix.v1.device.DeviceAddress;
import com.zaltetix.v1.model.FileNode;

import java.io.File;

/**
 * Plays a video from the camera ("fileNode") or a downloaded one ("filePath" and "title"). The
 * player's fullscreen toggle turns the screen to landscape and back.
 */
public class VideoPlayerActivity extends BaseDeviceActivity implements VideoPlayerCallback {
    private BaseVideoPlayer videoPlayer;
    /**
     * Starts true so that isPlaying answers before the player first reports.
     */
    private boolean playing = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maidrv1_activity_video_player);
        FileNode fileNode = getIntent().getParcelableExtra("fileNode");
        videoPlayer = VideoPlayerFactory.create();
        videoPlayer.setVideoPalyerActivity(this);
        if (fileNode != null) {
            // The title is the part after the last slash: "/SD/Normal/x.MP4" shows "x.MP4".
            setTitle(fileNode.mName.substring(fileNode.mName.lastIndexOf('/') + 1));
            // The camera path already starts with a slash, so it is appended directly after the
            // host.
            videoPlayer.setMediaUrl("http://" + DeviceAddress.getHost(this) + fileNode.mName);
        } else {
            setTitle(getIntent().getStringExtra("title"));
            // Reached whenever "fileNode" is absent, so "filePath" must then be present for File
            // to be built.
            videoPlayer.setMediaUrl(Uri.fromFile(new File(getIntent().getStringExtra("filePath"))).toString());
        }
        // replace swaps out any fragment already in the container, so recreation does not stack a
        // second player.
        getSupportFragmentManager().beginTransaction().replace(R.id.player, videoPlayer).commit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        videoPlayer.load();
    }

    @Override
    protected void onStop() {
        super.onStop();
        videoPlayer.stop();
    }

    @Override
    public void onBackPressed() {
        // The player gets the back press first; the screen closes only when the player does not
        // handle it.
        if (!videoPlayer.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onPlayFinished() {
        finish();
    }

    @Override
    public void setPlaying(boolean isPlaying) {
        playing = isPlaying;
        // True gives portrait and false gives landscape; the value is also kept for isPlaying.
        setRequestedOrientation(isPlaying ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public void releasePlayer() {
        // Called when the player gives up on the media: the user is told, and the screen closes.
        showToast(getString(R.string.zaltetix_v1_browser_illegal_video));
        finish();
    }
}
