package com.google.android.gms.ads;

/**
 * Stand-in for the ad SDK (ad services are not rebuilt): a banner size.
 */
public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();
}
