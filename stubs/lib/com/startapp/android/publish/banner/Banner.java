package com.startapp.android.publish.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Stand-in for the second ad SDK (ad services are not rebuilt): a banner that shows nothing. It
 * starts loading once it has a listener and, as no ad server is here, reports the failure to it
 * on the main thread.
 */
public class Banner extends View {
    public Banner(Context context) {
        super(context);
    }

    public void setBannerListener(final BannerListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onFailedToReceiveAd(Banner.this);
            }
        });
    }
}
