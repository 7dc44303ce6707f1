/*
 * Keeps each Typeface loaded from assets under its asset path, so repeated calls for one path
 * share a single instance.
 */
package com.evdevio.mvt;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

/**
 * Loads each asset font once and keeps it.
 */
public class Typefaces {
    private static final Hashtable<String, Typeface> cache = new Hashtable<>();

    public static Typeface get(Context c, String assetPath) {
        // Checking and inserting under one lock stops two threads from both loading the same font;
        // Hashtable alone does not make the pair atomic.
        synchronized (cache) {
            if (!cache.containsKey(assetPath))
                cache.put(assetPath, Typeface.createFromAsset(c.getAssets(), assetPath));
            return cache.get(assetPath);
        }
    }
}
