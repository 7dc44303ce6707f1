package com.startapp.android.publish.banner;

import android.view.View;

/**
 * Stand-in for the second ad SDK (ad services are not rebuilt): the callbacks of a banner.
 */
public interface BannerListener {
    void onReceiveAd(View view);

    void onFailedToReceiveAd(View view);

    void onClick(View view);
}
