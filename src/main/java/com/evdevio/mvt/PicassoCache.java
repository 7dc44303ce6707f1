package com.evdevio.mvt;

import android.content.Context;

import com.squareup.picasso.Picasso;

/**
 * One Picasso for the whole app, so its memory cache is shared by every list.
 */
public class PicassoCache {
    private static Picasso picassoInstance = null;

    public static synchronized Picasso getPicassoInstance(Context c) {
        if (picassoInstance == null)
            picassoInstance = new Picasso.Builder(c.getApplicationContext()).build();
        return picassoInstance;
    }
}
