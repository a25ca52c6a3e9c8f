/*
 * Runs ProgressActivity and FfmpegRunner against the real ffmpeg, ffprobe and mkfifo programs of
 * the machine running the tests, with Robolectric providing Android. The encode's input comes from
 * CropVideo's static fields (videoPath, sliceTracker, crop rectangle), set in setUp or by each
 * test. The runner is a single shared instance that refuses a second command, so each test first
 * waits until it is idle. waitUntil keeps idling the main looper so that callbacks posted by the
 * runner's threads are delivered.
 */
package com.talsanor.videocropmaster;

import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talsanor.videocropmaster.activity.CropVideo;
import com.talsanor.videocropmaster.activity.ProgressActivity;
import com.talsanor.videocropmaster.activity.ShareImageActivity;
import com.talsanor.videocropmaster.errors.VideoCropException;
import com.talsanor.videocropmaster.utils.FfmpegListener;
import com.talsanor.videocropmaster.utils.FfmpegRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProgressActivityTest {

    private FfmpegRunner runner;

    @Before
    public void setUp() throws Exception {
        runner = FfmpegRunner.getInstance(RuntimeEnvironment.getApplication());
        // A command left running from an earlier test would make the next execute throw.
        waitForRunner();
        // A 1000 to 3000 ms slice, so a full encode lasts 2 s.
        CropVideo.sliceTracker.setStart(1000);
        CropVideo.sliceTracker.setEnd(3000);
        // The rectangle that the crop screen leaves for 16:9 in a 320x240 video.
        CropVideo.cropLeft = 0;
        CropVideo.cropTop = 30;
        CropVideo.cropRight = 320;
        CropVideo.cropBottom = 210;
    }

    /** Makes a 4 s 320x240 video with sound with the real ffmpeg, as the crop screen's input. */
    static File makeVideo(String name) throws Exception {
        File video = new File(Environment.getExternalStorageDirectory(), name);
        // A test pattern and a sine tone, each 4 s long; -y overwrites an earlier file and
        // inheritIO sends ffmpeg's errors to the test output.
        Process process = new ProcessBuilder("ffmpeg", "-v", "error", "-y",
                "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:duration=4",
                "-f", "lavfi", "-i", "sine=duration=4", "-c:v", "mpeg4", "-c:a", "aac", "-shortest",
                video.getPath()).inheritIO().start();
        assertEquals(0, process.waitFor());
        return video;
    }

    static void waitUntil(Callable<Boolean> done) throws Exception {
        // Polls for up to 60 s, every 50 ms, idling the main looper before each check; fails the
        // test on timeout.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(getMainLooper()).idle();
            if (done.call()) {
                return;
            }
        }
        fail("timed out");
    }

    /** Waits until the runner takes a command again, and for that command to end. */
    private void waitForRunner() throws Exception {
        Recorder probe = new Recorder();
        // execute throws VideoCropException while busy, so this retries until it is accepted.
        // Because running is cleared before onFinish is posted, seeing the probe's finish means
        // the runner is idle again.
        waitUntil(() -> {
            try {
                runner.execute(new String[]{"-version"}, probe);
                return true;
            } catch (VideoCropException e) {
                return false;
            }
        });
        waitUntil(() -> probe.events.contains("finish"));
    }

    private static String badVideo() throws Exception {
        // A file that ffmpeg cannot decode, so the encode fails.
        File bad = new File(Environment.getExternalStorageDirectory(), "bad.mp4");
        try (FileWriter writer = new FileWriter(bad)) {
            writer.write("not a video");
        }
        return bad.getPath();
    }

    @Test
    public void encodesTheTrimmedCropAndOpensTheShareScreen() throws Exception {
        CropVideo.videoPath = makeVideo("input.mp4").getPath();
        // Cleared so the saved-path check sees only this test's scan.
        ShadowMediaScannerConnection.reset();

        ProgressActivity activity = Robolectric.buildActivity(ProgressActivity.class).setup().get();
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareImageActivity.class.getName(), share.getComponent().getClassName());
        File output = new File(share.getStringExtra("song"));
        String folder = activity.getString(R.string.folder_name);
        assertEquals(new File(Environment.getExternalStorageDirectory(), folder), output.getParentFile());
        // The file lands in the folder named by R.string.folder_name and is named video_ followed
        // by six groups of digits joined by underscores.
        assertTrue(output.getName().matches("video_\\d\\d_\\d\\d_\\d{4}_\\d\\d_\\d\\d_\\d\\d\\.mp4"));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(output.getAbsolutePath()));
        assertTrue(((TextView) activity.findViewById(R.id.waveLoadingView)).getText().toString().matches("\\d+%"));

        // ffprobe prints the first video stream's width,height, then the container duration: the
        // crop 0, 30, 320, 210 gives 320x180, and the 1000 to 3000 ms slice gives about 2 s.
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0",
                "-show_entries", "stream=width,height:format=duration", "-of", "csv=p=0", output.getPath()).start();
        String[] lines = new Scanner(probe.getInputStream()).useDelimiter("\\A").next().trim().split("\n");
        assertEquals("320,180", lines[0].trim());
        assertEquals(2.0, Double.parseDouble(lines[1].trim()), 0.2);
    }

    @Test
    public void anUpperCaseInputIsKept() throws Exception {
        File input = makeVideo("CLIP.MOV");
        CropVideo.videoPath = input.getPath();

        ProgressActivity activity = Robolectric.buildActivity(ProgressActivity.class).setup().get();
        waitUntil(activity::isFinishing);
        // The upper-case .MOV input must still exist once the screen has finished.
        assertTrue(input.exists());
    }

    @Test
    public void aFailingOrRefusedEncodeEndsTheScreenWithAMessage() throws Exception {
        CropVideo.videoPath = badVideo();

        ProgressActivity activity = Robolectric.buildActivity(ProgressActivity.class).setup().get();
        waitUntil(activity::isFinishing);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Could not create the video", ShadowToast.getTextOfLatestToast());
        // A failed encode starts no share screen and leaves no file in the output folder.
        assertTrue(new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.folder_name)).list().length == 0);

        // While another command runs, the runner refuses the encode.
        waitForRunner();
        ShadowToast.reset();
        // -re reads at real-time speed, so this 2 s null encode holds the runner while the new
        // screen tries to start its encode.
        runner.execute(new String[]{"-re", "-f", "lavfi", "-i", "anullsrc", "-t", "2", "-f", "null", "-"}, new Recorder());
        ProgressActivity refused = Robolectric.buildActivity(ProgressActivity.class).setup().get();
        waitUntil(refused::isFinishing);
        assertEquals("Could not create the video", ShadowToast.getTextOfLatestToast());
        // Lets that command end so later tests find the runner idle.
        waitForRunner();
    }

    @Test
    public void theRunnerTellsFailureAndRefusesASecondCommandWhileOneRuns() throws Exception {
        Recorder slow = new Recorder();
        // -re makes this 1 s encode last about a second, long enough for the second execute to
        // find the runner busy.
        runner.execute(new String[]{"-re", "-f", "lavfi", "-i", "anullsrc", "-t", "1", "-f", "null", "-"}, slow);
        try {
            runner.execute(new String[]{"-version"}, new Recorder());
            fail("a second command ran while the first was running");
        } catch (VideoCropException expected) {
        }
        waitUntil(() -> slow.events.contains("finish"));
        assertEquals("start", slow.events.get(0));
        // The last event is finish, so the one before it is the outcome.
        assertEquals("success", slow.events.get(slow.events.size() - 2));

        Recorder failing = new Recorder();
        // A missing input makes ffmpeg exit non-zero after printing at least one line, so progress
        // is seen and the outcome is failure.
        runner.execute(new String[]{"-i", "/no/such/input.mp4", "out.mp4"}, failing);
        waitUntil(() -> failing.events.contains("finish"));
        assertEquals("failure", failing.events.get(failing.events.size() - 2));
        assertTrue(failing.events.contains("progress"));
    }

    @Test
    public void parseProgressGivesThePercentOfTheSlice() {
        CropVideo.sliceTracker.setStart(0);
        CropVideo.sliceTracker.setEnd(130000);
        // get() without setup() runs no lifecycle, so no encode starts; only parseProgress is
        // used.
        ProgressActivity activity = Robolectric.buildActivity(ProgressActivity.class).get();

        // The slice is 130 s and time=00:01:05.00 is 65 s, so 65 / 130 gives 50%. A line with no
        // time= returns 50 again, and with two time= fields the 130 s one counts, giving 100
        // rather than the 0 or 1 that 1 s would give.
        assertEquals(50, activity.parseProgress("frame=  30 size=  256kB time=00:01:05.00 bitrate=1.0kbits/s"));
        assertEquals(50, activity.parseProgress("Press [q] to stop, [?] for help"));
        assertEquals(100, activity.parseProgress("time=00:00:01.00 time=00:02:10.00"));
    }

    @Test
    public void appsRowOpensEachLinkAndBackIsIgnored() throws Exception {
        // ffmpeg waits on an empty pipe, so the encode runs until the test writes to it.
        File pipe = new File(Environment.getExternalStorageDirectory(), "pipe.mp4");
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        CropVideo.videoPath = pipe.getPath();
        ProgressActivity activity = Robolectric.buildActivity(ProgressActivity.class).setup().get();
        RecyclerView apps = activity.findViewById(R.id.recycler_apps);
        // Measuring and laying out the list makes it create its item views, so child 1 can be
        // clicked.
        apps.measure(0, 0);
        apps.layout(0, 0, 2000, 200);

        apps.getChildAt(1).findViewById(R.id.app_icon).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getData().toString().contains("pencil.sketch"));

        activity.onBackPressed();
        // Back is ignored while the encode is running.
        assertTrue(!activity.isFinishing());
        // Opening and closing the pipe for writing gives ffmpeg an end of input, so its command
        // ends and waitForRunner can return.
        new FileOutputStream(pipe).close();
        waitForRunner();
    }

    static class Recorder implements FfmpegListener {
        final List<String> events = new ArrayList<>();

        public void onStart() { events.add("start"); }
        /**
         * Progress is recorded at most once, so the list keeps to start, progress, outcome and
         * finish, and the outcome stays second to last.
         */
        public void onProgress(String message) { if (!events.contains("progress")) events.add("progress"); }
        public void onFailure(String message) { events.add("failure"); }
        public void onSuccess(String message) { events.add("success"); }
        public void onFinish() { events.add("finish"); }
    }
}
