/*
 * Shows a full-screen splash image that grows by a fifth about its centre over one second, then
 * sets up an interstitial ad and moves on to StartPageActivity. The ad, its request, a one-minute
 * countdown and a show counter live in static fields so that other screens can reuse the same ad
 * and decide when to show it. loadAndShowAd sends the load request and, in the same call, opens
 * the start page, counts one show and starts the countdown, clearing adPending as it goes.
 */
package com.talsanor.videocropmaster.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.talsanor.videocropmaster.R;

public class MySplashScreenActivity extends AppCompatActivity {

    ProgressBar progressBar;
    TextView progressText;
    ImageView splashImage;

    /**
     * Lets only one of onAdLoaded or the end of loadAndShowAd act; whichever sees it true first
     * clears it.
     */
    private boolean adPending = true;
    public static InterstitialAd interstitialAd;
    public static AdRequest adRequest;

    /**
     * The gallery screen reads these to decide when an interstitial may show. timerFinished turns
     * true only when adTimer runs out, and adShowCount goes up each time adTimer is started here
     * or after a closed ad.
     */
    public static boolean timerFinished;
    public static int adShowCount;
    public static CountDownTimer adTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash_screen);

        progressBar = (ProgressBar) findViewById(R.id.splashscreen_progressbar);
        progressText = (TextView) findViewById(R.id.splashscreen_progresstext);
        splashImage = (ImageView) findViewById(R.id.splashscreen_image);


        // Runs for 60,000 ms (1 * 60 * 1000) and ticks every 50 ms. Each tick sets timerFinished
        // back to false, so calling start() again reopens the one-minute window, and only the end
        // sets it true.
        adTimer = new CountDownTimer(1 * 60 * 1000, 50) {
            @Override
            public void onTick(long l) {
                timerFinished = false;
            }

            @Override
            public void onFinish() {

                timerFinished = true;
            }
        };

        // Scales both axes from 1 to 1.2 about the image centre, and setFillAfter keeps the
        // enlarged size afterwards. The end of this one-second run is what triggers loadAndShowAd.
        ScaleAnimation scaleAnim = new ScaleAnimation(1f, 1.2f, 1f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnim.setDuration(1000);
        scaleAnim.setFillAfter(true);
        splashImage.startAnimation(scaleAnim);
        scaleAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                loadAndShowAd();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void openStartPage() {
        startActivity(new Intent(this, StartPageActivity.class));
        finish();
    }

    private void loadAndShowAd() {


        interstitialAd = new InterstitialAd(this);
        // The ad unit id comes from the interstitial string resource.
        interstitialAd.setAdUnitId(getResources().getString(R.string.interstitial));
        adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if (adPending) {
                    interstitialAd.show();
                    adPending = false;
                }
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // After an ad is closed, the start page opens, the counter and countdown restart,
                // and a fresh request is loaded so the shared ad object can be shown again from
                // another screen.
                openStartPage();

                adShowCount++;
                adTimer.start();
                adRequest = new AdRequest.Builder().build();
                interstitialAd.loadAd(adRequest);
            }

        });

        // Runs as soon as loadAd returns, so the start page opens without waiting for the ad.
        // Clearing adPending here makes a later onAdLoaded skip its show() call.
        if (adPending) {
            adPending = false;
            openStartPage();

            adShowCount++;
            adTimer.start();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
