/*
 * Lists the videos this app saved and lets the user play, share or delete them. LoadVideosTask
 * queries the media store on a background thread for video rows whose path contains the app's
 * folder name. Each row with a positive size becomes a VideoItem in the static galleryItems list,
 * which onCreate clears first, and showVideos then fills a two-column grid or shows the empty
 * text. The GalleryAdapter.ItemActionListener callbacks take a position that indexes galleryItems.
 * Opening a video may first show the interstitial kept in MySplashScreenActivity's static fields,
 * gated by its countdown and show counter.
 */
package com.talsanor.videocropmaster.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.talsanor.videocropmaster.R;
import com.talsanor.videocropmaster.adapter.GalleryAdapter;
import com.talsanor.videocropmaster.utils.FileUtils;
import com.talsanor.videocropmaster.custom.CursorUtils;
import com.talsanor.videocropmaster.custom.VideoItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class SavedImagesGalleryActivity extends AppCompatActivity implements GalleryAdapter.ItemActionListener {

    private DisplayMetrics displayMetrics;
    TextView emptyText;
    RecyclerView recyclerView;
    GalleryAdapter galleryAdapter;
    /**
     * A shared static list that outlives the activity, which is why onCreate empties it before
     * each reload. Every position passed to the item callbacks is an index into it.
     */
    public static ArrayList<VideoItem> galleryItems = new ArrayList<>();
    ImageView backButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_gallery);

        /*Backbutton*/
        backButton = (ImageView) findViewById(R.id.back_press);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();

            }
        });



        // Screen size in pixels, kept for sizing the delete dialog.
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        emptyText = (TextView) findViewById(R.id.textempty);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        AdView mAdView = (AdView) findViewById(R.id.adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();

        if (!isConnected) {
            mAdView.setVisibility(View.GONE);
        }

        // interstitialAd is null when the splash screen did not create it in this process.
        MySplashScreenActivity.adRequest = new AdRequest.Builder().build();
        if (MySplashScreenActivity.interstitialAd != null) {
            MySplashScreenActivity.interstitialAd.loadAd(MySplashScreenActivity.adRequest);
        }
        if (galleryItems != null) {
            galleryItems.clear();
        }

        new LoadVideosTask().execute();


    }

    @Override
    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    @Override
    public void onDeleteClick(final int position) {
        final Dialog dialog = new Dialog(SavedImagesGalleryActivity.this);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog_delete);
        dialog.setCancelable(false);

        LinearLayout layout = (LinearLayout) dialog.findViewById(R.id.edittext_dialog);
        // The dialog body spans the full screen width and a 3.5th of the screen height. Example: a
        // 1080 x 1920 pixel screen gives 1080 x 548.
        layout.setLayoutParams(new RelativeLayout.LayoutParams(displayMetrics.widthPixels, (int) (displayMetrics.heightPixels / 3.5f)));


        TextView text = (TextView) dialog.findViewById(R.id.text);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // A bottom margin of 12 dp converted to pixels, for example 36 px at density 3.
        params.setMargins(0, 0, 0, (int) (12 * getResources().getDisplayMetrics().density));
        text.setLayoutParams(params);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The names are swapped against the ids. buttonConfirm holds negative_button and only
        // closes the dialog, while buttonCancel holds positive_button and does the delete.
        TextView buttonConfirm = (TextView) dialog.findViewById(R.id.negative_button);
        TextView buttonCancel = (TextView) dialog.findViewById(R.id.positive_button);
        // Both buttons are squares whose side is a 5.5th of the screen width, for example 196 px
        // on a 1080 px wide screen.
        buttonConfirm.getLayoutParams().width = (int) (displayMetrics.widthPixels / 5.5f);
        buttonConfirm.getLayoutParams().height = (int) (displayMetrics.widthPixels / 5.5f);

        buttonCancel.getLayoutParams().width = (int) (displayMetrics.widthPixels / 5.5f);
        buttonCancel.getLayoutParams().height = (int) (displayMetrics.widthPixels / 5.5f);

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                // Deletes only when the file still exists: first the file, then its media store
                // row by the item's content uri with a _data match. It then relaunches this
                // activity with a fade and finishes the old one, so the list is queried again. If
                // the file is already gone, only the dialog closes.
                File file = new File(galleryItems.get(position).getFilePath());
                if (file.exists()) {
                    file.delete();
                    SavedImagesGalleryActivity.this.getContentResolver().delete(galleryItems.get(position).getUri(), MediaStore.Images.Media.DATA + "=?", new String[]{galleryItems.get(position).getFilePath()});
                    Intent intent = new Intent(SavedImagesGalleryActivity.this, SavedImagesGalleryActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    finish();
                }
            }
        });
        buttonConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public void onShareClick(int position) {
        // Shares with a generic video MIME type.
        shareImage("video/*", position);
    }

    @Override
    public void onImageClick(int position) {
        // The preview receives the file path under the "song" key.
        final Intent previewIntent = new Intent(SavedImagesGalleryActivity.this, ImagePreviewActivity.class);
        previewIntent.putExtra("song", galleryItems.get(position).getFilePath());

        // When the shared ad exists, its close callback is replaced with one that opens the
        // preview, counts a show, restarts the countdown and loads the next ad. Without an ad
        // object, the preview opens at once.
        if (MySplashScreenActivity.interstitialAd != null) {

            MySplashScreenActivity.interstitialAd.setAdListener(new AdListener() {

                @Override
                public void onAdClosed() {
                    super.onAdClosed();

                    startActivity(previewIntent);
                    finish();

                    MySplashScreenActivity.adShowCount++;
                    MySplashScreenActivity.adTimer.start();
                    MySplashScreenActivity.interstitialAd.loadAd(MySplashScreenActivity.adRequest);
                }
            });
        } else {
            startActivity(previewIntent);
            finish();
        }

        // An ad may show in two cases: the countdown is running and no show has been counted yet,
        // or the countdown has ended after at least one counted show. Example: the splash screen
        // counts one show and starts the countdown, so taps in the first minute open the preview
        // directly. The first tap after that minute shows the ad if it is loaded, and closing the
        // ad counts again and restarts the minute. If the ad is not loaded, the preview opens
        // without it.
        if ((MySplashScreenActivity.timerFinished == false && MySplashScreenActivity.adShowCount == 0) || (MySplashScreenActivity.timerFinished == true && MySplashScreenActivity.adShowCount > 0)) {
            if (MySplashScreenActivity.interstitialAd == null) {
                return;
            } else if (MySplashScreenActivity.interstitialAd.isLoaded()) {
                MySplashScreenActivity.interstitialAd.show();
            } else {
                startActivity(previewIntent);
                finish();
            }
        } else {
            startActivity(previewIntent);
            finish();
        }
    }

    class LoadVideosTask extends AsyncTask<Void, Void, Boolean> {
        Cursor cursor = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Log.e("", "is entering video ");
            String folder_name = SavedImagesGalleryActivity.this.getResources().getString(R.string.folder_name);

            String[] projection = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media.SIZE,
                    MediaStore.Video.VideoColumns.DURATION,
                    MediaStore.Video.Media.DATE_ADDED
            };
            Uri Videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            // query videos stored in the app folder
            cursor = SavedImagesGalleryActivity.this.getContentResolver().query(Videos, projection,
                    MediaStore.Video.Media.DATA + " like ? ", new String[]{"%" + folder_name + "%"}, MediaStore.Video.VideoColumns.DATE_TAKEN + " DESC");

            if (cursor.moveToFirst()) {
                do {
                    // Each item's content uri is the video collection uri with the row id
                    // appended.
                    Uri imageUri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            CursorUtils.getIdAsString(cursor));
                    String name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                    long duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DURATION));
                    // Formats the duration as minutes and leftover seconds, each padded to two
                    // digits. Example: 125000 ms is 2 minutes and 125 - 120 = 5 seconds, giving
                    // 02:05. Durations of 100 minutes or more print three minute digits.
                    String time = String.format(Locale.getDefault(), "%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(duration), TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)));

                    long videoSize = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.SIZE));

                    Log.e("", " name " + path);
                    // Rows whose size is zero are left out of the list.
                    if (videoSize > 0) {
                        String size = FileUtils.formatSize(videoSize, true);
                        VideoItem video = new VideoItem(name, path, time, size, imageUri);
                        galleryItems.add(video);
                    }

                } while (cursor.moveToNext());
            }
            cursor.close();


            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showVideos(result);
        }

        public void showVideos(Boolean result) {
            Log.e("", "== done ==");
            // doInBackground always returns true, so this only branches on whether any item was
            // added. The grid and adapter are built only when items exist, otherwise just the
            // empty text is shown.
            if (result) {
                if (galleryItems.size() != 0) {
                    emptyText.setVisibility(View.INVISIBLE);
                    recyclerView.setHasFixedSize(true);
                    recyclerView.setVisibility(View.VISIBLE);
                    GridLayoutManager mLayoutManager = new GridLayoutManager(getApplicationContext(), 2);
                    galleryAdapter = new GalleryAdapter(SavedImagesGalleryActivity.this, galleryItems);
                    recyclerView.setLayoutManager(mLayoutManager);
                    recyclerView.setAdapter(galleryAdapter);
                } else {
                    emptyText.setVisibility(View.VISIBLE);
                }

            }
        }
    }

    public void shareImage(String type, int position) {
        File media = new File(galleryItems.get(position).getFilePath());
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType(type);
        Uri uri;

        // Above API 22 the video is shared as a FileProvider content uri under the authority made
        // of the package name plus ".provider". Older versions share the plain file uri.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            uri = FileProvider.getUriForFile(getApplicationContext(),
                    getPackageName() + ".provider",
                    media);
        } else {
            uri = Uri.fromFile(media);
        }

        // Read and write access is granted to every app that can take the send intent, since the
        // chooser's pick is not known at this point.
        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        share.putExtra(Intent.EXTRA_STREAM, uri);

        startActivity(Intent.createChooser(share, "Share to"));
    }

    @Override
    public void onBackPressed() {
        // Only finishes the activity and passes no result back.
        finish();

    }
}
