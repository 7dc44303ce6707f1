package com.startapp.android.publish;

import android.content.Context;

/**
 * Stand-in for the second ad SDK (ad services are not rebuilt): a full-screen ad. No ad server
 * is here, so nothing loads and nothing shows.
 */
public class StartAppAd {
    public StartAppAd(Context context) {
    }

    public void loadAd() {
    }

    public boolean showAd() {
        return false;
    }

    public void onResume() {
    }

    public void onPause() {
    }
}
