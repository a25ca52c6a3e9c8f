/*
 * Sets up process-wide state when the application starts: the shared ImageLoader and its default
 * display options, plus MultiDex support.
 */
package com.talsanor.videocropmaster.custom;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public class VideoApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Configures the ImageLoader singleton once per process. The limit passed to diskCacheSize
        // is 100 * 1024 * 1024 = 104,857,600.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(getApplicationContext())
            .defaultDisplayImageOptions(new DisplayImageOptions.Builder()
                .cacheOnDisk(true).cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .displayer(new FadeInBitmapDisplayer(300))
                .build())
            .memoryCache(new WeakMemoryCache())
            .diskCacheSize(100 * 1024 * 1024)
            .build());
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs after super.attachBaseContext because it needs the attached base
        // context.
        MultiDex.install(this);
    }

}
