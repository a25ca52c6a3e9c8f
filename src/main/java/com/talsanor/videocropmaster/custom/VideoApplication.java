package com.talsanor.videocropmaster.custom;

import android.app.Application;
import android.content.Context;

import com.b.a.b.a.a_2;
import com.b.a.b.b_2;
import com.b.a.b.c_2;
import com.b.a.b.d_2;

public class VideoApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Configures the c_2 singleton once per process. The limit passed to jo is 100 * 1024 *
        // 1024 = 104,857,600.
        c_2.aeu().a(new d_2.a(getApplicationContext())
            .a(new b_2.a()
                .cy(true).cx(true)
                .a(a_2.EXACTLY)
                .a(new com.b.a.b.c.b(300))
                .aet())
            .a(new com.b.a.a.b.a.c())
            .jo(100 * 1024 * 1024)
            .aev());
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs when the base context is attached, before onCreate.
        androidx.g.a.r(this);
    }

}
