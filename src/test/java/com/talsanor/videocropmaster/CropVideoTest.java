/*
 * Robolectric tests for the CropVideo screen. Each test starts from a fake 4 s clip registered
 * with the media shadows and opened through the "song" extra, then drives the trim seek bar, play
 * button, crop-ratio buttons, crop rectangle and save button through clicks and synthetic touch
 * events. Much of the checked state is static (CropVideo.sliceTracker, the crop fields,
 * CropVideoView's rectangle, the splash screen's ad fields), so tests read results from those
 * statics and set the splash fields before acting.
 */
package com.talsanor.videocropmaster;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.ads.InterstitialAd;
import com.talsanor.videocropmaster.activity.CropVideo;
import com.talsanor.videocropmaster.activity.MySplashScreenActivity;
import com.talsanor.videocropmaster.activity.ProgressActivity;
import com.talsanor.videocropmaster.custom.VideoSliceSeekBar;
import com.talsanor.videocropmaster.mycrop.CropVideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CropVideoTest {

    private ActivityController<CropVideo> controller;
    private CropVideo activity;
    private VideoView videoView;
    private VideoSliceSeekBar seekBar;
    private CropVideoView cropView;

    @Before
    public void openVideo() {
        // The splash screen's static ad is set before each open;
        // withoutTheSplashsAdSaveGoesStraightToTheEncode covers it being null.
        MySplashScreenActivity.interstitialAd = new InterstitialAd(RuntimeEnvironment.getApplication());
        open("clip.mp4");
    }

    /**
     * Registers a 4 s 640x480 video file with the media shadows, then opens it as the start page
     * does.
     */
    private void open(String name) {
        String path = new File(Environment.getExternalStorageDirectory(), name).getPath();
        android.content.Context context = RuntimeEnvironment.getApplication();
        // The player shadow learns a 4000 ms duration for the file's URI, and every player it
        // creates reports 640x480 through its private size fields.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.fromFile(new File(path))), new ShadowMediaPlayer.MediaInfo(4000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", 640);
            ReflectionHelpers.setField(shadow, "videoHeight", 480);
        });
        DataSource source = DataSource.toDataSource(path);
        // The metadata retriever, keyed by the plain path, reports the same duration but a 320x240
        // frame, which is the size the crop view ends up with.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        // Frame times are in microseconds: 4000 * 500 = 2,000,000 µs, the clip's 2 s midpoint.
        ShadowMediaMetadataRetriever.addFrame(source, 4000 * 500, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));

        Intent intent = new Intent(context, CropVideo.class).putExtra("song", path);
        controller = Robolectric.buildActivity(CropVideo.class, intent).setup();
        activity = controller.get();
        // setup() has run create, start and resume; window focus and 1100 ms of main-looper time
        // then let work posted or delayed during startup run.
        activity.getWindow().getDecorView().dispatchWindowFocusChanged(true);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100));
        videoView = activity.findViewById(R.id.videoview);
        seekBar = activity.findViewById(R.id.seekBar1);
        cropView = activity.findViewById(R.id.cropperView);

        // The VideoView's prepared listener is called by hand with a player built from the
        // registered media, so the screen's prepare-time code runs with the 4000 ms, 640x480
        // player.
        MediaPlayer player = MediaPlayer.create(context, Uri.fromFile(new File(path)));
        shadowOf(videoView).getOnPreparedListener().onPrepared(player);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * Maps a progress in ms (0 to 4000) to a seek-bar x with 20 px kept clear at each end: on a
     * 440 px bar, 1000 lands at 20 + 400 * 1000 / 4000 = 120.
     */
    private int xOf(int progress) {
        return 20 + (seekBar.getWidth() - 40) * progress / 4000;
    }

    private int iconOf(View button) {
        return shadowOf(button.getBackground()).getCreatedFromResId();
    }

    @Test
    public void previewPlaysTheRangeFromTheLeftHandleAndStopsAtTheRightOne() {
        assertEquals(0, seekBar.getLeftProgress());
        assertEquals(4000, seekBar.getRightProgress());
        assertEquals("00:00", text(R.id.left_pointer));
        assertEquals("00:04", text(R.id.right_pointer));

        seekBar.setLeftProgress(1000);
        seekBar.setRightProgress(3000);
        View play = activity.findViewById(R.id.btnPlayVideo);
        play.performClick();
        assertTrue(videoView.isPlaying());
        assertEquals(seekBar.getLeftProgress(), videoView.getCurrentPosition());
        assertEquals(R.drawable.ic_pause_circle_filled_black_24dp, iconOf(play));

        // After 200 ms the preview is still inside the 1000 to 3000 range; seeking to the right
        // handle and idling 100 ms lets the screen pause and restore the play icon.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(videoView.isPlaying());
        videoView.seekTo(seekBar.getRightProgress());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(videoView.isPlaying());
        assertEquals(ShadowVideoView.PAUSE, shadowOf(videoView).getCurrentVideoState());
        assertEquals(R.drawable.ic_play_circle_filled_black_24dp, iconOf(play));
    }

    @Test
    public void draggingTheHandlesSetsTheTrimRange() {
        touch(seekBar, MotionEvent.ACTION_DOWN, xOf(0), 20);
        touch(seekBar, MotionEvent.ACTION_MOVE, xOf(1000), 20);
        touch(seekBar, MotionEvent.ACTION_UP, xOf(1000), 20);
        touch(seekBar, MotionEvent.ACTION_DOWN, xOf(4000), 20);
        touch(seekBar, MotionEvent.ACTION_MOVE, xOf(3000), 20);
        touch(seekBar, MotionEvent.ACTION_UP, xOf(3000), 20);

        assertEquals("00:01", text(R.id.left_pointer));
        assertEquals("00:03", text(R.id.right_pointer));
        assertEquals(1000, CropVideo.sliceTracker.getStart());
        assertEquals(2000, CropVideo.sliceTracker.getDuration());
    }

    @Test
    public void ratioButtonsDragAndSaveGiveTheCropInVideoPixels() {
        assertEquals(320, cropView.getWidth());
        assertEquals(240, cropView.getHeight());
        // Each row holds a button id, then the expected left, top, right and bottom. In the
        // 320x240 view the 16:9 row is the 320x180 box centred at (160, 120): 160 - 160 = 0, 120 -
        // 90 = 30, 0 + 320 = 320, 30 + 180 = 210.
        int[][] expected = {
                {R.id.imgbtn_square, 40, 0, 280, 240},
                {R.id.imgbtn_port, 100, 0, 220, 240},
                {R.id.imgbtn_cland, 0, 40, 320, 200},
                {R.id.imgbtn_four_three, 0, 0, 320, 240},
                {R.id.imbtn_custom, 0, 0, 320, 240},
                {R.id.imgbtn_eight, 0, 30, 320, 210},
        };
        for (int[] row : expected) {
            activity.findViewById(row[0]).performClick();
            assertArrayEquals(new int[]{row[1], row[2], row[3], row[4]},
                    new int[]{CropVideoView.left, CropVideoView.top, CropVideoView.right, CropVideoView.bottom});
        }

        // Inside the rectangle a drag moves it; at a corner it resizes it, keeping 16:9.
        touch(cropView, MotionEvent.ACTION_DOWN, 160, 120);
        // The down at (160, 120) is far from every edge of 0, 30, 320, 210, so all edges move; the
        // 20 px move fits within the 240 - 210 = 30 px left below, giving top 50 and bottom 230.
        touch(cropView, MotionEvent.ACTION_MOVE, 160, 140);
        assertArrayEquals(new int[]{0, 50, 320, 230},
                new int[]{CropVideoView.left, CropVideoView.top, CropVideoView.right, CropVideoView.bottom});
        // This down is 2 px from both the right edge (320) and the bottom edge (230), so it drags
        // those two edges. Moving 160 px left sets the width to 160, and the 16:9 fit anchored at
        // the top-left (0, 50) gives height 90, so bottom becomes 140.
        touch(cropView, MotionEvent.ACTION_DOWN, 318, 228);
        touch(cropView, MotionEvent.ACTION_MOVE, 158, 228);
        assertArrayEquals(new int[]{0, 50, 160, 140},
                new int[]{CropVideoView.left, CropVideoView.top, CropVideoView.right, CropVideoView.bottom});

        MySplashScreenActivity.timerFinished = true;
        MySplashScreenActivity.adShowCount = 1;
        activity.findViewById(R.id.save).performClick();
        // These equal the view rectangle times 2, which is the ratio of the player's 640x480 to
        // the 320x240 view: 50 becomes 100, 160 becomes 320 and 140 becomes 280.
        assertArrayEquals(new int[]{0, 100, 320, 280},
                new int[]{CropVideo.cropLeft, CropVideo.cropTop, CropVideo.cropRight, CropVideo.cropBottom});
        assertEquals(ProgressActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aNameWithAHashOpens() {
        // In a URI string '#' starts a fragment; this checks that such a file still opens and
        // sizes the crop view to its 320x240 frame.
        open("take#2.mp4");
        assertEquals(320, cropView.getWidth());
        assertEquals(240, cropView.getHeight());
    }

    @Test
    public void withoutTheSplashsAdSaveGoesStraightToTheEncode() {
        MySplashScreenActivity.interstitialAd = null;
        open("clip.mp4");
        activity.findViewById(R.id.save).performClick();
        assertEquals(ProgressActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theScreenHoldsItsWakeLockOnlyWhileResumed() {
        // The latest wake lock is the one the screen took; it must be released on pause and taken
        // again on resume.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        controller.pause();
        assertFalse(lock.isHeld());
        controller.resume();
        assertTrue(lock.isHeld());
    }

    @Test
    public void backClosesTheScreen() {
        activity.findViewById(R.id.back_press).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void timesPrintMinutesPastAnHour() {
        // 132000 ms is 2 min 12 s. 3725000 ms is 62 min 5 s, printed as minutes with no hour part.
        // With false, the minutes of 307000 ms (5 min 7 s) are not zero-padded.
        assertEquals("02:12", CropVideo.formatTime(132000, true));
        assertEquals("62:05", CropVideo.formatTime(3725000, true));
        assertEquals("5:07", CropVideo.formatTime(307000, false));
    }

    @Test
    public void touchDownPicksTheNearerThumb() {
        seekBar.setLeftProgress(1000);
        seekBar.setRightProgress(3000);
        int middle = (xOf(1000) + xOf(3000)) / 2;
        // Each pair is a touch x and the expected thumb (1 left, 2 right); 3 px on either side of
        // the midpoint between the thumbs at 1000 and 3000 decides which thumb is nearer.
        int[][] touches = {{xOf(0), 1}, {middle - 3, 1}, {middle + 3, 2}, {xOf(4000), 2}};
        for (int[] t : touches) {
            touch(seekBar, MotionEvent.ACTION_DOWN, t[0], 20);
            assertEquals("touch at " + t[0], t[1], seekBar.getSelectedThumb());
            touch(seekBar, MotionEvent.ACTION_UP, t[0], 20);
        }
    }

    @Test
    public void aThumbDraggedOntoTheOtherStopsThereAndMovesNeither() {
        touch(seekBar, MotionEvent.ACTION_DOWN, xOf(0), 20);
        // The left thumb reaches 2000, is dragged onto the right thumb at 4000, then back to 3000;
        // neither of the later moves changes it, and the tolerance of 2 allows for pixel-to-ms
        // rounding.
        touch(seekBar, MotionEvent.ACTION_MOVE, xOf(2000), 20);
        touch(seekBar, MotionEvent.ACTION_MOVE, xOf(4000), 20);
        touch(seekBar, MotionEvent.ACTION_MOVE, xOf(3000), 20);
        assertEquals(2000, seekBar.getLeftProgress(), 2);
        assertEquals(4000, seekBar.getRightProgress());
    }
}
