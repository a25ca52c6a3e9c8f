/*
 * Lets the user pick a time range and a crop rectangle over one video, then leaves the results in
 * public static fields and opens ProgressActivity. onCreate wires the layout, ads and buttons.
 * setupVideo then loads the file into the VideoView, reads its pixel size with short-lived
 * MediaPlayer instances, and a second later sizes the crop overlay to the letterboxed video area.
 * The range seek bar feeds sliceTracker and the time labels. Playback starts at the left thumb,
 * and PlaybackHandler polls every 50 ms to stop it at the right thumb. On save, computeCropRect
 * maps the overlay rectangle into video pixels before the next screen starts, sometimes after an
 * interstitial ad.
 */
package com.talsanor.videocropmaster.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.talsanor.videocropmaster.R;
import com.talsanor.videocropmaster.utils.FileUtils;
import com.talsanor.videocropmaster.custom.TrimRange;
import com.talsanor.videocropmaster.custom.VideoSliceSeekBar;
import com.talsanor.videocropmaster.mycrop.CropVideoView;

import java.io.File;

public class CropVideo extends Activity {

    /**
     * Static, so it outlives this activity. The range listener fills it with the selected start
     * and end in milliseconds, on the same scale as the seek bar, whose maximum is the video
     * duration.
     */
    public static TrimRange sliceTracker = new TrimRange();
    public static String videoPath;
    /**
     * Crop edges in video pixel coordinates, written by computeCropRect just before
     * ProgressActivity is started.
     */
    public static int cropLeft, cropRight, cropTop, cropBottom;
    RelativeLayout.LayoutParams cropLayoutParams;
    Bundle extras;
    VideoView videoView;
    String startTimeText = "00";
    String endTimeText;
    CropVideoView cropView;
    ImageView customRatioButton, squareButton, portraitButton, landscapeButton, backButton, eightRatioButton, saveButton, fourThreeButton;
    RelativeLayout container;
    VideoSliceSeekBar sliceSeekBar;
    public TextView leftPointer;
    public TextView rightPointer;
    ImageButton playButton;
    private PlaybackHandler playbackHandler = new PlaybackHandler();
    Bitmap thumbnail;
    /**
     * videoWidth and videoHeight are the decoded frame size. The delayed layout runnable copies
     * them into the thumb fields and then into cropVideoWidth/Height, which are the values
     * computeCropRect scales by.
     */
    int thumbVideoWidth, thumbVideoHeight, videoWidth, videoHeight;

    int screenWidth, screenHeight, rotation;

    int cropVideoWidth, cropVideoHeight;
    /**
     * Created at the end of onCreate, which runs before onResume, so it exists when acquired. It
     * is held only between onResume and onPause, keeping the screen on while this screen is
     * visible.
     */
    PowerManager.WakeLock wakeLock;

    View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    View.OnClickListener freeRatioListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            cropView.setFixedAspectRatio(false);
        }
    };

    /**
     * The landscape button uses this 16:8 (2:1) ratio.
     */
    View.OnClickListener ratio16x8Listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            cropView.setFixedAspectRatio(true);
            cropView.setAspectRatio(16, 8);
        }
    };

    View.OnClickListener ratio8x16Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            cropView.setFixedAspectRatio(true);
            cropView.setAspectRatio(8, 16);
        }
    };
    /**
     * Equal sides give a square crop; only the proportion matters, not the value 10.
     */
    View.OnClickListener squareRatioListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            cropView.setFixedAspectRatio(true);
            cropView.setAspectRatio(10, 10);
        }
    };
    View.OnClickListener ratio4x3Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            cropView.setFixedAspectRatio(true);
            cropView.setAspectRatio(4, 3);
        }
    };

    /**
     * Playback is paused and the crop rect computed first, so the static crop fields are final
     * before any path below starts ProgressActivity.
     */
    View.OnClickListener saveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.e("", "== done ==");

            if (videoView != null && videoView.isPlaying()) {

                videoView.pause();
            }
            computeCropRect();
            //start progress bar activity:
            if (MySplashScreenActivity.interstitialAd != null) {
                // Whenever an interstitial exists, closing it is what advances to
                // ProgressActivity. It also bumps the show count, restarts the shared timer and
                // loads the next ad with the shared request.
                MySplashScreenActivity.interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();

                        startActivity(new Intent(CropVideo.this, ProgressActivity.class));
                        finish();
                        MySplashScreenActivity.adShowCount++;
                        MySplashScreenActivity.adTimer.start();
                        // Prepare the next interstitial ad.
                        MySplashScreenActivity.interstitialAd.loadAd(MySplashScreenActivity.adRequest);

                    }
                });

            } else {

                // With no interstitial object, move on at once.
                startActivity(new Intent(CropVideo.this, ProgressActivity.class));
                finish();
            }
            //can show ad only when allowed:
            if ((!MySplashScreenActivity.timerFinished && MySplashScreenActivity.adShowCount == 0) || (MySplashScreenActivity.timerFinished && MySplashScreenActivity.adShowCount > 0)) {

                // The ad is allowed only on the first save before the timer finishes, or after the
                // timer has finished once an ad has already been shown. A null ad returns here
                // because the else branch above has already started ProgressActivity.
                if (MySplashScreenActivity.interstitialAd == null) {

                    return;
                }
                // If the ad is not loaded yet, do not wait for a close event that will never come;
                // go on directly.
                if (MySplashScreenActivity.interstitialAd.isLoaded()) {
                    MySplashScreenActivity.interstitialAd.show();

                } else {
                    startActivity(new Intent(CropVideo.this, ProgressActivity.class));
                    finish();
                }
            } else {
                // Outside the allowed window no ad is shown and the next screen starts
                // immediately.
                startActivity(new Intent(CropVideo.this, ProgressActivity.class));
                finish();

            }

        }
    };

    /**
     * Splits milliseconds into whole minutes and the remaining whole seconds, dropping any
     * fraction. Seconds are always two digits, while minutes are padded only in the short format.
     */
    public static String formatTime(int mSec, boolean shortFormat) {
        // Minutes do not wrap at 60, as in the gallery. 132000 ms gives "02:12"; 3725000 ms gives
        // "62:05".
        int minutes = mSec / (60 * 1000);
        // For 132999 ms: minutes = 2, then 132999 - 120000 = 12999, which integer division turns
        // into 12 seconds.
        int secondsLeft = (mSec - minutes * 60 * 1000) / 1000;

        String text = "";

        // Without shortFormat, 132000 ms gives "2:12".
        if (shortFormat && minutes < 10) {
            // shortFormat pads minutes below ten with a leading zero: e.g. 02:12
            text += "0";
        }
        text += minutes + ":";

        if (secondsLeft < 10) {
            text += "0" + secondsLeft;
        } else {
            text += secondsLeft;
        }

        Log.e("", "Display Result" + text);

        return text;
    }

    @Override
    public void onResume() {
        super.onResume();
        wakeLock.acquire();
    }

    @Override
    public void onPause() {
        super.onPause();
        wakeLock.release();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.video_crop);

        // The "song" extra is the source video path. With no extras, videoPath keeps whatever
        // static value it already had.
        extras = getIntent().getExtras();
        if (extras != null) {
            videoPath = extras.getString("song");
        }

        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest.Builder builder = new AdRequest.Builder();
        mAdView.loadAd(builder.build());
        //check internet is available or not
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Offline, the banner is hidden, but its load request above has already been made.
        if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
            mAdView.setVisibility(View.GONE);
        }

        // A fresh shared request, reused by the ad-closed callback when it reloads the
        // interstitial.
        MySplashScreenActivity.adRequest = new AdRequest.Builder().build();
        if (MySplashScreenActivity.interstitialAd != null) {
            MySplashScreenActivity.interstitialAd.loadAd(MySplashScreenActivity.adRequest);
        }
        videoView = (VideoView) findViewById(R.id.videoview);
        backButton = (ImageView) findViewById(R.id.back_press);
        backButton.setOnClickListener(backListener);
        saveButton = (ImageView) findViewById(R.id.save);
        saveButton.setOnClickListener(saveListener);
        container = ((RelativeLayout) findViewById(R.id.rl_container));
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) container
                .getLayoutParams();
        screenWidth = FileUtils.getScreenWidth();
        screenHeight = FileUtils.getScreenHeight();
        params.width = screenWidth;
        // The height subtracts 160 px scaled by display height over 1920. On a 1080-pixel-tall
        // display that is 160 * 1080 / 1920 = 90 px; multiplying first keeps the integer math
        // exact.
        params.height = screenHeight - 160 * getResources()
                .getDisplayMetrics().heightPixels / 1920;
        eightRatioButton = (ImageView) findViewById(R.id.imgbtn_eight);
        // Unlike the other ratio buttons, which use listener fields, this one gets a 16:9 listener
        // from a factory method.
        eightRatioButton.setOnClickListener(createRatio16x9Listener());

        container.setLayoutParams(params);

        // The icon is chosen from the state before toggling: while playing it shows the play icon,
        // because togglePlayback is about to pause.
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView != null && videoView.isPlaying()) {
                    playButton.setBackgroundResource(R.drawable.ic_play_circle_filled_black_24dp);
                } else {
                    playButton.setBackgroundResource(R.drawable.ic_pause_circle_filled_black_24dp);
                }
                togglePlayback();
            }
        });
        cropView = (CropVideoView) findViewById(R.id.cropperView);
        leftPointer = ((TextView) findViewById(R.id.left_pointer));
        rightPointer = ((TextView) findViewById(R.id.right_pointer));
        sliceSeekBar = ((VideoSliceSeekBar) findViewById(R.id.seekBar1));
        playButton = ((ImageButton) findViewById(R.id.btnPlayVideo));

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView != null && videoView.isPlaying()) {
                    playButton.setBackgroundResource(R.drawable.ic_play_circle_filled_black_24dp);
                } else {
                    playButton.setBackgroundResource(R.drawable.ic_pause_circle_filled_black_24dp);
                }
                togglePlayback();
            }
        });


        // setupVideo's delayed runnable and prepared listener use cropView, sliceSeekBar and the
        // pointer labels, so those views are looked up above before it runs.
        setupVideo();
        customRatioButton = (ImageView) findViewById(R.id.imbtn_custom);
        squareButton = (ImageView) findViewById(R.id.imgbtn_square);
        portraitButton = (ImageView) findViewById(R.id.imgbtn_port);
        landscapeButton = (ImageView) findViewById(R.id.imgbtn_cland);
        fourThreeButton = (ImageView) findViewById(R.id.imgbtn_four_three);
        customRatioButton.setOnClickListener(freeRatioListener);
        squareButton.setOnClickListener(squareRatioListener);
        portraitButton.setOnClickListener(ratio8x16Listener);
        landscapeButton.setOnClickListener(ratio16x8Listener);
        fourThreeButton.setOnClickListener(ratio4x3Listener);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK keeps the screen fully bright while held.
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "DoNjfdhotDimScreen");

    }

    /**
     * Each call returns a new listener that fixes the crop overlay at 16:9.
     */
    public View.OnClickListener createRatio16x9Listener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropView.setFixedAspectRatio(true);
                cropView.setAspectRatio(16, 9);

            }
        };
    }

    /**
     * Pausing unblocks the slice and hides the position marker. Starting always seeks back to the
     * left thumb rather than resuming where it paused, then begins the handler's polling.
     */
    public void togglePlayback() {
        if (videoView.isPlaying()) {
            videoView.pause();
            sliceSeekBar.setSliceBlocked(false);
            sliceSeekBar.hideCurrentPosition();
        } else {
            videoView.seekTo(sliceSeekBar.getLeftProgress());
            videoView.start();
            sliceSeekBar.showCurrentPosition(sliceSeekBar.getLeftProgress());
            playbackHandler.scheduleUpdate();
        }
    }

    /**
     * Fits the video's aspect inside the container and scales the bitmap to that size. For a
     * 1080x1500 container, a 1920x1080 video gives height 1080*1080/1920 = 607, so 1080x607. If
     * the container were 1080x500, 607 > 500, so width becomes 1080*500/607 = 889 and the result
     * is 889x500.
     */
    public Bitmap scaleBitmap(Bitmap bitmap) {

        int width = container.getWidth();
        int height = container.getHeight();

        int scaledWidth;
        int scaledHeight;
        if (videoWidth >= videoHeight) {
            scaledHeight = videoHeight * width / videoWidth;
            if (scaledHeight > height) {
                scaledWidth = width * height / scaledHeight;
                scaledHeight = height;
            } else {
                scaledWidth = width;
            }

        } else {
            // Portrait branch: a 720x1280 video in a 1080x1500 container gives width 720*1500/1280
            // = 843, which fits, so the result is 843x1500.
            scaledWidth = videoWidth * height / videoHeight;
            if (scaledWidth > width) {
                scaledHeight = height * width / scaledWidth;
                scaledWidth = width;
            } else {
                scaledHeight = height;
            }
        }
        return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight,
                true);
    }

    @SuppressLint("NewApi")
    private void setupVideo() {
        videoView = (VideoView) findViewById(R.id.videoview);
        videoView.setVideoPath(videoPath);
        // A preliminary value; onPrepared replaces it with the prepared player's duration.
        endTimeText = formatTime(videoView.getDuration(), true);
        videoHeight = readVideoHeight();
        videoWidth = readVideoWidth();
        // The thumbnail only supplies dimensions through scaleBitmap. The crop view later receives
        // a blank bitmap of the same size.
        thumbnail = ThumbnailUtils.createVideoThumbnail(videoPath,
                MediaStore.Images.Thumbnails.MINI_KIND);


        final Handler h = new Handler();
        // scaleBitmap reads the container's measured width and height, which are zero before
        // layout, so this work runs after a one-second delay.
        h.postDelayed(new Runnable() {

            @Override
            public void run() {

                Bitmap scaledBitmap = scaleBitmap(thumbnail);
                cropLayoutParams = (RelativeLayout.LayoutParams) cropView.getLayoutParams();
                thumbVideoWidth = videoWidth;
                thumbVideoHeight = videoHeight;
                cropLayoutParams.width = scaledBitmap.getWidth();
                cropLayoutParams.height = scaledBitmap.getHeight();
                // A transparent ARGB_8888 bitmap of the scaled size, in a centred view of the same
                // size, makes the cropper's image match the letterboxed video area on screen.
                cropView.setImageBitmap(null);
                cropLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                cropView.setLayoutParams(cropLayoutParams);
                cropView.setImageBitmap(Bitmap.createBitmap(
                        scaledBitmap.getWidth(), scaledBitmap.getHeight(),
                        Bitmap.Config.ARGB_8888));
                // computeCropRect scales overlay coordinates by these full-resolution frame
                // dimensions.
                cropVideoWidth = thumbVideoWidth;
                cropVideoHeight = thumbVideoHeight;


            }
        }, 1000);


        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Set range listener
                sliceSeekBar
                        .setSeekBarChangeListener(new VideoSliceSeekBar.OnRangeChangeListener() {
                            // Only dragging the left thumb seeks the preview. Both labels, the
                            // time strings and sliceTracker update on every change.
                            @Override
                            public void onRangeChanged(int left, int right) {

                                // 1 is the left thumb
                                if (sliceSeekBar.getSelectedThumb() == 1) {
                                    videoView.seekTo(sliceSeekBar
                                            .getLeftProgress());
                                }
                                leftPointer
                                        .setText(formatTime(left, true));
                                rightPointer.setText(formatTime(
                                        right, true));
                                startTimeText = formatTime(left, true);
                                sliceTracker.setStart(left);
                                endTimeText = formatTime(right, true);
                                sliceTracker.setEnd(right);


                            }
                        });

                // Set video info
                endTimeText = formatTime(mediaPlayer.getDuration(), true);
                // The range starts as the whole video, and a minimum difference of 0 lets both
                // thumbs meet.
                sliceSeekBar.setMaxValue(mediaPlayer.getDuration());
                sliceSeekBar.setLeftProgress(0);
                sliceSeekBar.setRightProgress(mediaPlayer.getDuration());
                sliceSeekBar.setProgressMinDiff(0);

                // Seeks to 1000 ms so the view shows a frame from one second in.
                videoView.seekTo(1 * 1000);
            }
        });



    }

    /**
     * Created as a field initializer while the activity is built on the main thread, so its
     * messages and posted runnables run on the UI thread and may touch views.
     */
    private class PlaybackHandler extends Handler {

        private boolean updatePending = false;
        private Runnable updateRunnable = new Runnable() {
            @Override
            public void run() {
                scheduleUpdate();
            }
        };

        /**
         * updatePending collapses repeated calls into one queued message, so toggling again while
         * a message is pending does not start a second polling chain.
         */
        private void scheduleUpdate() {
            if (!updatePending) {
                updatePending = true;
                this.sendEmptyMessage(0);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            // Cleared first so the next delayed scheduleUpdate can queue again.
            updatePending = false;
            sliceSeekBar.showCurrentPosition(videoView.getCurrentPosition());

            // Polls every 50 ms while playing and before the right thumb. For example, with the
            // right thumb at 10000 ms and the position at 10020 ms, playback is paused. Any stop
            // resets the icon, unblocks the slice and hides the marker.
            if (videoView.isPlaying() && videoView.getCurrentPosition() < sliceSeekBar.getRightProgress()) {
                this.postDelayed(this.updateRunnable, 50);
            } else {
                if (videoView.isPlaying()) {
                    videoView.pause();
                    playButton.setBackgroundResource(R.drawable.ic_play_circle_filled_black_24dp);
                }
                sliceSeekBar.setSliceBlocked(false);
                sliceSeekBar.hideCurrentPosition();
                playButton.setBackgroundResource(R.drawable.ic_play_circle_filled_black_24dp);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Scales the overlay-pixel edges held in CropVideoView's static fields by the ratio of video
     * size to overlay size. With a video 1920 wide, an overlay 1080 wide and left = 270: 1920 *
     * 270 / 1080 = 480. The cast truncates toward zero.
     */
    public void computeCropRect() {
        if (rotation == 90 || rotation == 270) {
            float rw = cropVideoWidth;
            float rh = cropVideoHeight;
            float w = cropView.getWidth();
            float h = cropView.getHeight();
            cropLeft = (int) ((rw * CropVideoView.left) / w);
            cropRight = (int) ((rw * CropVideoView.right) / w);
            cropTop = (int) ((rh * CropVideoView.top) / h);
            cropBottom = (int) ((rh * CropVideoView.bottom) / h);
        } else {
            float rw = cropVideoWidth;
            float rh = cropVideoHeight;
            float w = cropView.getWidth();
            float h = cropView.getHeight();
            cropLeft = (int) ((rw * CropVideoView.left) / w);
            cropRight = ((int) ((rw * CropVideoView.right) / w));
            cropTop = (int) ((rh * CropVideoView.top) / h);
            cropBottom = (int) ((rh * CropVideoView.bottom) / h);
        }
    }


    /**
     * Opens a temporary player just to read the frame height, then releases it at once.
     * MediaPlayer.create returns null when the file cannot be opened, and the next line then
     * throws.
     */
    private int readVideoHeight() {
        File sourceFile = new File(videoPath);
        Uri uri = Uri.fromFile(sourceFile);
        MediaPlayer mp = MediaPlayer.create(this, uri);
        int videoHeight = mp.getVideoHeight();
        mp.release();
        return videoHeight;
    }

    private int readVideoWidth() {
        // A file URI, as for the height, so a name with '#' or '%' is not mangled.
        MediaPlayer mp = MediaPlayer.create(this, Uri.fromFile(new File(videoPath)));
        // Read from its own temporary player, separate from the height read; setupVideo calls both
        // once per load.
        int videoWidth = mp.getVideoWidth();
        mp.release();
        return videoWidth;
    }
}
