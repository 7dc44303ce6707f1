/*
 * Turns a File or a path string into a content URI through FileProvider. The authority is the
 * package name followed by a resource suffix, and it must match a provider declared in the
 * manifest. On any failure, including a file outside the provider's configured paths, null is
 * returned instead of throwing. setPermission lets the app receiving an intent read such a URI.
 */
package com.evdevio.mvt;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

public class FileProviderUtil {

    public static Uri getUriForIntent(Context c, File file){
        Uri uri;
        try {
            uri = FileProvider.getUriForFile(c, c.getApplicationContext().getPackageName() + StringGetter.get(c, R.string.dotprovdr), file);
        } catch (Exception e) {
            e.printStackTrace();
            uri = null;
        }
        return uri;
    }

    public static Uri getUriForIntent(Context c, String file){
        Uri uri;
        try {
            uri = FileProvider.getUriForFile(c, c.getApplicationContext().getPackageName() + StringGetter.get(c, R.string.dotprovdr), new File(file));
        } catch (Exception e) {
            e.printStackTrace();
            uri = null;
        }
        return uri;
    }

    public static void setPermission(Intent i){
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

}
