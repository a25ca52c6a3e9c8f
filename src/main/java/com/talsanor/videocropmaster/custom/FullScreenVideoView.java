/*
 * A VideoView that sizes itself to the video's shape. When a URI is set, it reads the width,
 * height and rotation from the file's metadata. It swaps width and height for quarter-turn
 * rotations and keeps the result in two fields. onMeasure then fits the largest box with that
 * ratio into the space the parent offers. If the size is unknown, it uses the whole space.
 */
package com.talsanor.videocropmaster.custom;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.VideoView;

/**
 * VideoView that measures itself to the video's aspect ratio, taking its rotation into account.
 * */
public class FullScreenVideoView extends VideoView {

    /**
     * Display-oriented size, already swapped for rotation; 0 means unknown, so onMeasure skips the
     * aspect correction.
     */
    private int videoWidth;
    private int videoHeight;

    /**
     * Degrees read from metadata; kept from the last successful parse.
     */
    private int rotation = 0;

    public FullScreenVideoView(Context context) {
        super(context);
    }

    public FullScreenVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullScreenVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setVideoURI(final Uri uri) {
        // Size and rotation are read before super.setVideoURI so the measure pass that follows
        // sees them. Any failure, such as missing metadata or a parse error, is swallowed and the
        // size is set unknown (0), so onMeasure fills the space.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(getContext(), uri);

            // Below API 17 this block is skipped, so the sizes keep their earlier values (0 for a
            // new view).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                rotation = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                // A 0 or 180 rotation keeps the stored order. Rotations not divisible by 90 leave
                // the sizes untouched.
                if (rotation % 180 == 0) {
                    videoWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                    videoHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                } else if (rotation % 90 == 0) {
                    // Swapped for 90 or 270: a 1920x1080 stream with rotation 90 becomes
                    // videoWidth 1080, videoHeight 1920.
                    videoWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                    videoHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                }
            }
        } catch (Exception e) {
            videoWidth = 0;
            videoHeight = 0;
        }
        // Release runs in its own try, so a failure there cannot stop super.setVideoURI from
        // running.
        try {
            retriever.release();
        } catch (Exception e) {
        }

        super.setVideoURI(uri);
    }


    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Log.i("@@@av", "onMeasure widthMeasureSpec:" + widthMeasureSpec + ",heightMeasureSpec:" + heightMeasureSpec);
        // getDefaultSize gives the spec size for AT_MOST and EXACTLY, and the video size only for
        // UNSPECIFIED. Padding is then taken off to get the content box.
        int width = getDefaultSize(videoWidth, widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int height = getDefaultSize(videoHeight, heightMeasureSpec) - getPaddingTop() - getPaddingBottom();


        if (videoWidth > 0 && videoHeight > 0) {

            // Cross-multiplying compares the two ratios in integers. For a 1920x1080 video in a
            // 1000x1000 box, 1920000 > 1080000, so height = 1000*1080/1920 = 562 (truncated).
            if (videoWidth * height > width * videoHeight) {
                Log.i("@@@av", "video too tall, correcting");
                height = width * videoHeight / videoWidth;
            } else if (videoWidth * height < width * videoHeight) {
                Log.i("@@@av", "video too wide, correcting");
                width = height * videoWidth / videoHeight;
            }
        }
        
        Log.i("@@@av", "setting size: " + width + "x" + height);
        // The measured size is the content box; padding is not added back.
        setMeasuredDimension(width, height);
    }
}
