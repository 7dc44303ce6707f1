/*
 * Base for background tasks that each resolve one link for a TrackRemote and report it to a
 * ListenerDownloadCustom. Subclasses supply the result string, their media type and an engine id.
 * The listener gets onDownloadStarted before the work runs. Afterwards it gets onDownloadComplete
 * if the result parses as a URL, and onDownloadError otherwise. Subclasses signal failure by
 * returning an ERR_ code, but whichever code they return, the listener receives ERR_UNK.
 */
package com.evdevio.mvt;

import android.content.Context;
import android.os.AsyncTask;

import java.net.MalformedURLException;
import java.net.URL;

public abstract class DownloaderBase extends AsyncTask<Object, Integer, String> {
    public static int[] ENGINES = new int[]{2,3,10};
    public static int[] BASE_ENGINES = new int[]{2,3,10};
    public static final int TYPE_AUDIO=0;
    public static final int TYPE_VIDEO=1;
    public static final String ERR_NET="0";
    public static final String ERR_RESP="1";
    public static final String ERR_UNK="2";
    public static final String ERR_MAX="3";
    public static final String ERR_TOO_LONG="4";
    public static final String ERR_FAKE="5";
    TrackRemote t;
    Context c;
    boolean isStreamRequest;
    ListenerDownloadCustom listener;
    public DownloaderBase(TrackRemote t,Context c, boolean isStreamRequest, ListenerDownloadCustom listener){
        this.t=t;
        this.c=c;
        this.isStreamRequest=isStreamRequest;
        this.listener = listener;
    }

    protected abstract int getType();
    protected abstract String backgroundProcess();
    protected abstract int getEngineId();
    protected abstract String getName();

    @Override
    protected void onPreExecute() {
        listener.onDownloadStarted(t, isStreamRequest, getType());
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Object... params) {
        return backgroundProcess();
    }

    @Override
    protected void onPostExecute(String s) {
        try
        {
            // The URL object is thrown away; constructing it only tests the format, so plain codes
            // such as "1" or "5" fall into the catch.
            new URL(s);
            listener.onDownloadComplete(t, isStreamRequest, s, getType(), getEngineId());
        }
        catch (MalformedURLException e){
            //not an url
            listener.onDownloadError(t, isStreamRequest, getEngineId(), ERR_UNK ,getType());
        }
        super.onPostExecute(s);
    }
}
