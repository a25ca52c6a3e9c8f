/*
 * Plays the finished video as soon as the screen opens. When the share button is pressed, it turns
 * the file path into a content URI and hands it to whichever app the user picks. The path read in
 * onCreate is kept in a field because the click listener needs it later.
 */
package com.talsanor.videocropmaster.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.MediaController;

import androidx.core.content.FileProvider;

import com.talsanor.videocropmaster.R;
import com.talsanor.videocropmaster.custom.FullScreenVideoView;

import java.io.File;

/**
 * Plays the video just made (extra "song") and shares it through a chooser.
 */
public class ShareImageActivity extends Activity {

    FullScreenVideoView videoView;
    String videoPath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_share);

        videoPath = getIntent().getStringExtra("song");
        videoView = (FullScreenVideoView) findViewById(R.id.videoview);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoPath(videoPath);
        videoView.start();

        findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The authority is the package name plus ".provider", which must match the app's
                // declared FileProvider; getUriForFile throws IllegalArgumentException if the file
                // lies outside that provider's configured paths.
                Uri uri = FileProvider.getUriForFile(getApplicationContext(),
                        getPackageName() + ".provider", new File(videoPath));
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("video/*");
                share.putExtra(Intent.EXTRA_STREAM, uri);
                // Without this grant the receiving app could not open the content URI.
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(share, "Share to"));
            }
        });
    }
}
