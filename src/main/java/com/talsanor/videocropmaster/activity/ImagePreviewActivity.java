/*
 * Full-screen player with no title bar: it takes the file path from the launching intent's "song"
 * extra, attaches a MediaController for playback controls and starts playing at once.
 */
package com.talsanor.videocropmaster.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.MediaController;

import com.talsanor.videocropmaster.R;
import com.talsanor.videocropmaster.custom.FullScreenVideoView;

/**
 * Plays a saved video (extra "song") chosen in the gallery.
 */
public class ImagePreviewActivity extends Activity {

    FullScreenVideoView videoView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_preview);

        videoView = (FullScreenVideoView) findViewById(R.id.videoview);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoPath(getIntent().getStringExtra("song"));
        videoView.start();
    }
}
