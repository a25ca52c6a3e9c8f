/*
 * Crops and trims the video picked on the CropVideo screen with ffmpeg, while a waiting animation,
 * an apps strip and a banner ad are on screen. onCreate gets the shared FfmpegRunner, asks it to
 * load its library and then starts CropTask. The task reads the crop edges, the slice start and
 * duration and the input path from CropVideo's static fields, and hands an ffmpeg command to
 * runFfmpeg. The FfmpegListener callbacks do the rest: progress lines become a percentage through
 * parseProgress, success registers the output with the media store and opens ShareImageActivity,
 * and failure shows a toast and closes the screen.
 */
package com.talsanor.videocropmaster.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.talsanor.videocropmaster.R;
import com.talsanor.videocropmaster.adapter.AppsAdapter;
import com.talsanor.videocropmaster.utils.FfmpegListener;
import com.talsanor.videocropmaster.utils.FfmpegRunner;
import com.talsanor.videocropmaster.utils.FileUtils;
import com.talsanor.videocropmaster.utils.LibraryLoadListener;
import com.talsanor.videocropmaster.errors.VideoCropException;
import com.talsanor.videocropmaster.errors.VideoTrimException;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProgressActivity extends Activity {

    ProgressDialog progressDialog;
    int cropBottom, cropRight;
    int cropX, cropY;
    int cropXBackup, cropYBackup, cropRightBackup,
            cropBottomBackup;
    public static File outputFile;
    FfmpegRunner ffmpeg;
    String outputPath;
    LinearLayoutManager appsLayoutManager;
    int textColor = Color.BLACK;
    RecyclerView appsRecycler;
    AppsAdapter appsAdapter = null;
    public String outputExtension;
    /**
     * Matches "time=" followed by hh:mm:ss and two more digits. The unescaped dot lets any
     * character stand before the hundredths.
     */
    String timeRegex = "\\btime=\\b\\d\\d:\\d\\d:\\d\\d.\\d\\d";
    ImageView gifView;
    /**
     * Holds the last percentage computed, which parseProgress returns again for output lines that
     * carry no time.
     */
    int progressPercent = 0;
    TextView percentText;
    TextView progressTxt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_progress);

        /*Load gifview*/
        gifView = (ImageView) findViewById(R.id.gif);
        progressTxt = (TextView) findViewById(R.id.progress_txt);

        Glide.with(this).load(R.raw.giphy).asGif().into(gifView);
        // The runner is a shared instance built on the application context, and its library load
        // is requested before CropTask starts.
        ffmpeg = FfmpegRunner.getInstance(getApplicationContext());
        loadFfmpegLibrary();

        // The CropTask constructor runs here on the main thread, so it creates the progress dialog
        // and the output folder before doInBackground starts.
        new CropTask().execute();

        /*App recycleriew*/
        appsRecycler = (RecyclerView) findViewById(R.id.recycler_apps);
        appsLayoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.HORIZONTAL, false);
        appsRecycler.setLayoutManager(appsLayoutManager);
        appsAdapter = new AppsAdapter(this, textColor);
        appsRecycler.setAdapter(appsAdapter);


        AdView mAdView = (AdView) findViewById(R.id.adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // The banner is hidden when there is no active network or the active one is neither
        // connected nor connecting. Its ad request has already been sent above either way.
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();

        if (!isConnected) {
            mAdView.setVisibility(View.GONE);
        }


    }


    private void loadFfmpegLibrary() {

        try {
            // Success and failure of the library load are only logged, so a failed load does not
            // stop CropTask from running the command.
            ffmpeg.loadLibrary(new LibraryLoadListener() {
                @Override
                public void onSuccess() {
                    super.onSuccess();

                    Log.e("Sucess to Load Libarary", "sdsf");
                }

                @Override
                public void onFailure() {
                    Log.e("Fail to Load Libarary", "sdsf");

                }
            });
        } catch (VideoTrimException e) {
            Log.e("Fail to Load Libarary", "" + e);

        }

    }


    /**
     * Parses the ffmpeg "time=" output into a percentage of the selected duration.
     */
    public int parseProgress(final String buff) {

        Pattern pattern = Pattern.compile(timeRegex);
        Matcher matcher = pattern.matcher(buff);
        // Any other line returns the stored percentage. On a matching line the last match wins.
        // Example: a 180000 ms slice gives sliceSeconds 180, and time=00:01:30.50 gives 0*3600 +
        // 1*60 + 30.5 = 90.5 s, so (90.5 * 100) / 180 = 50.27, cut to 50.
        if (TextUtils.isEmpty(buff) == false && buff.contains("time=")) {
            // Integer division drops the slice's leftover milliseconds, so 12900 ms counts as 12
            // s.
            int sliceSeconds = CropVideo.sliceTracker.getDuration() / 1000;
            int percent = 0;

            while (matcher.find()) {
                String progress = matcher.group().substring(
                        matcher.group().lastIndexOf('=') + 1);

                String[] parts = progress.split(":");
                float seconds = Float.valueOf(parts[0]) * 3600 + Float.valueOf(parts[1]) * 60 + Float.valueOf(parts[2]);
                Log.e("time", "totalSecond:" + seconds);
                // The cast truncates toward zero, and a reported time past the slice length gives
                // a value above 100.
                percent = (int) ((seconds * 100) / sliceSeconds);
            }
            progressPercent = percent;
            return percent;
        }
        Log.e("time", "not contain time " + buff);


        return progressPercent;

    }

    public void startCrop(String start, String duration, String inputFile,
                          String outputFile, String width, String height, String x, String y) {

        // One argument per element, so a path keeps any character. -ss before -i seeks the input;
        // the later -ss 0 and -t apply to the output. Output is 15 fps mpeg4 at 2500k with the
        // audio stream copied.
        String[] command = {"-y", "-ss", start, "-t", duration, "-i", inputFile, "-strict", "experimental", "-vf", "crop=w=" + width + ":h=" + height + ":x=" + x + ":y=" + y, "-r", "15", "-ab", "128k", "-vcodec", "mpeg4", "-acodec", "copy", "-b:v", "2500k", "-sample_fmt", "s16", "-ss", "0", "-t", duration, outputFile};
        if (command.length != 0) {
            runFfmpeg(command);
        }
    }

    private void runFfmpeg(String[] command) {
        try {
            // Every screen change after the command is handed over comes from these listener
            // callbacks.
            ffmpeg.execute(command, new FfmpegListener() {
                @Override
                public void onFailure(String message) {
                    Log.e(" FFMPEG Failed :", message);
                    endWithFailure();
                }

                @Override
                public void onProgress(final String message) {
                    Log.e(" FFMPEG onProgress :", message);
                    // The percent view is looked up again on every progress line. It shows
                    // whatever parseProgress returns, which repeats the previous value when the
                    // line has no time.
                    int percent = parseProgress(message);
                    progressTxt.setText("Creating video... \n It may take few seconds to complete video.");
                    percentText = (TextView) findViewById(R.id.waveLoadingView);
                    percentText.setText("" + (percent + "%"));

                }

                @Override
                public void onSuccess(String message) {

                    progressDialog.dismiss();

                    // Takes the text after the last dot of the output path. CropTask always ends
                    // that path with .mp4, so the extension is mp4.
                    outputExtension = outputPath.substring(outputPath.lastIndexOf(".") + 1);

                    outputFile = new File(outputPath);

                    // Registers the new file with the media store as video/mp4, so the gallery
                    // query on the folder name can list it.
                    MediaScannerConnection.scanFile(ProgressActivity.this, new String[]{outputFile.getAbsolutePath()},
                            new String[]{"video/" + outputExtension}, null);

                    // Also broadcasts a scan request for the same file, a second route into the
                    // media store besides scanFile.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(outputFile)));

                    // ShareImageActivity receives the absolute output path under the "song" key.
                    // This screen finishes first, and the new one is started with the CLEAR_TOP
                    // and NEW_TASK flags.
                    Intent intent = new Intent(ProgressActivity.this, ShareImageActivity.class);
                    intent.putExtra("song", outputFile.getAbsolutePath());
                    finish();
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                }

                @Override
                public void onStart() {

                    Log.e(" FFMPEG onStart :", "data");

                }

                @Override
                public void onFinish() {
                }
            });
        } catch (VideoCropException e) {
            // Thrown on CropTask's background thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Toast and finish must run on the main thread, which is why the failure is
                    // posted there from the background thread.
                    endWithFailure();
                }
            });
        }
    }

    /**
     * Tells the user that no video was made and leaves the screen, which Back cannot do.
     */
    private void endWithFailure() {
        Toast.makeText(this, "Could not create the video", Toast.LENGTH_LONG).show();
        finish();
    }

    @SuppressLint("NewApi")
    private class CropTask extends AsyncTask<Void, Void, Void> {
        String inputPath;

        public CropTask() {

            /**Preparing for video saving path**/

            progressDialog = new ProgressDialog(ProgressActivity.this);
            progressDialog.setMessage("Please Wait");
            // The dialog cannot be cancelled by the user and is dismissed in onSuccess.
            progressDialog.setCancelable(false);

            // The file name joins day, month, year, hour, minute and second with underscores. Two
            // crops started in the same second therefore share one name, and the -y flag lets the
            // second overwrite the first.
            SimpleDateFormat sdf = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss");
            String currentDateandTime = sdf.format(Calendar.getInstance().getTime());
            // Output goes to the folder named by the folder_name string at the root of external
            // storage, and mkdirs creates that folder when it is missing. The gallery finds videos
            // by that same folder name.
            outputPath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.folder_name) + "/video_" + currentDateandTime + ".mp4";
            new File(outputPath).getParentFile().mkdirs();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Edges are copied from CropVideo's static fields into this activity's fields. The
            // width is right minus left and the height is bottom minus top. Example: left 100, top
            // 50, right 500 and bottom 350 give crop=w=400:h=300:x=100:y=50.
            cropX = CropVideo.cropLeft;
            cropY = CropVideo.cropTop;
            cropRight = CropVideo.cropRight;
            cropYBackup = CropVideo.cropTop;
            cropXBackup = CropVideo.cropLeft;
            cropBottom = CropVideo.cropBottom;
            cropRightBackup = CropVideo.cropRight;
            cropBottomBackup = CropVideo.cropBottom;
            int cropWidth = cropRight - cropX;
            int cropHeight = cropBottom - cropY;
            // Start and duration are sent in whole seconds, and integer division drops the rest,
            // so a start of 12500 ms becomes "12".
            String sTime = String.valueOf(CropVideo.sliceTracker.getStart()
                    / 1000);
            String dur = String.valueOf(CropVideo.sliceTracker.getDuration()
                    / 1000);
            inputPath = CropVideo.videoPath;
            // Removes an .mp4 file left next to the input under the same name, whatever the case
            // of the input's extension
            if (inputPath.contains(".3gp") || inputPath.contains(".3GP")) {
                FileUtils.deleteFile(inputPath.replaceAll("(?i)\\.3gp", ".mp4"));
            } else if (inputPath.contains(".flv") || inputPath.contains(".FLv")) {
                FileUtils.deleteFile(inputPath.replaceAll("(?i)\\.flv", ".mp4"));
            } else if (inputPath.contains(".mov") || inputPath.contains(".MOV")) {
                FileUtils.deleteFile(inputPath.replaceAll("(?i)\\.mov", ".mp4"));
            } else if (inputPath.contains(".wmv") || inputPath.contains(".WMV")) {
                // nothing is removed for wmv input
            }
            try {

                startCrop(sTime, dur, inputPath, outputPath, ""
                        + cropWidth, "" + cropHeight, "" + cropX, "" + cropY);
            } catch (Exception e) {
                // Any exception here deletes the partial output. The activity finishes only when
                // that file existed.
                File file = new File(outputPath);
                if (file.exists()) {
                    file.delete();
                    finish();
                }
            }
            return null;
        }

        /**
         * onCropDone and onCropProgress are empty and publishProgress is never called, so the end
         * of this task changes nothing on screen. Progress and completion reach the screen through
         * the FfmpegListener instead.
         */
        @Override
        protected void onPostExecute(Void result) {
            onCropDone(result);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            onCropProgress(values);
        }

        void onCropProgress(Void... values) {

        }

        void onCropDone(Void result) {

        }

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Returns without calling super, so pressing Back never closes this screen.
     */
    @Override
    public void onBackPressed() {
        return;
    }

}
