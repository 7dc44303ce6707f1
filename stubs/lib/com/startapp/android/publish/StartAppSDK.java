package com.startapp.android.publish;

import android.content.Context;

/**
 * Stand-in for the second ad SDK (ad services are not rebuilt): set-up has nothing to do.
 */
public class StartAppSDK {
    public static void init(Context context, String appId, boolean returnAds) {
    }
}
