/*
 * Entry screen with two actions: pick a video from the device's media store, whose file path is
 * then looked up and passed to CropVideo, or open the gallery of saved videos. The pick is
 * asynchronous: the request goes out under PICK_VIDEO and the answer arrives in onActivityResult.
 */
package com.talsanor.videocropmaster.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;

import com.talsanor.videocropmaster.R;

/**
 * Lets the user choose a video on the device, which opens in CropVideo, or open the saved videos.
 */
public class StartPageActivity extends Activity {

    /**
     * Request code that ties the picker's result back to this screen's onActivityResult.
     */
    static final int PICK_VIDEO = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_start_page);

        findViewById(R.id.choose_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI), PICK_VIDEO);
            }
        });
        findViewById(R.id.my_videos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(StartPageActivity.this, SavedImagesGalleryActivity.class));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picker closed without a choice, any other request code and a result without a URI all
        // end here with nothing started.
        if (requestCode != PICK_VIDEO || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        // The chosen video's file path is its media-store DATA column.
        Cursor cursor = getContentResolver().query(data.getData(), new String[]{MediaStore.Video.Media.DATA}, null, null, null);
        if (cursor == null) {
            return;
        }
        // An empty result starts nothing; the cursor is still closed below.
        if (cursor.moveToFirst()) {
            Intent intent = new Intent(this, CropVideo.class);
            // Column 0 is DATA, the only column asked for; the path goes under the same "song" key
            // that the video screens read.
            intent.putExtra("song", cursor.getString(0));
            startActivity(intent);
        }
        cursor.close();
    }
}
