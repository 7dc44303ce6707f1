/*
 * Receives result codes from the download and playback services and forwards each one to a single
 * ReceiverListener callback, unpacking the arguments from the Bundle. Bundle keys are read from
 * string resources, so senders must put values under the same resource strings. Every message is
 * expected to carry a non-null Bundle. Codes not listed in the switch are ignored.
 */
package com.evdevio.mvt;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import java.io.File;

/**
 * Handler to receive android service messages
 */
public class HandlerDownloadCustom extends ResultReceiver{
    /**
     * Download events are identified by a numeric id plus a download type. Playback events come in
     * two overloads: one keyed by the numeric id, one keyed by a video id string.
     */
    interface ReceiverListener{
        void OnFailed(int id, TrackRemote t, boolean noSpace, int downloadType, int engineId);
        void OnStreamFinished(int id);
        void OnStreamFinished(String key);
        void OnStreamStarted(int id, String title, boolean isNetwork);
        void OnStreamStarted(String key, String title, boolean isNetwork);
        void OnBufferUpdate(int id, int buffer);
        void OnPlayProgressUpdate(int id, int progress);
        void OnPlayProgressUpdate(String key, int progress);
        void OnUpdateDownloadProgress(int id, int progress, File outputFile, int downloadType, TrackRemote t);
        void OnFailedWillRetry(int id, int downloadType);
        void onPlayerError();
        void onMissingDownloadedFile(String key, String title);
        void OnCancelled(int id, int downloadType);
        void OnDownloadStarted(int id, int downloadType, int engineId);
    }
    private ReceiverListener listener;
    private Context c;

    /**
     * The handler decides where onReceiveResult runs; with a null handler, ResultReceiver calls it
     * on an arbitrary thread. The context is used only to look up Bundle keys.
     */
    public HandlerDownloadCustom(Handler handler, ReceiverListener listener, Context c) {
        super(handler);
        this.listener = listener;
        this.c=c;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);

        // A missing id reads as 0. Cases that identify the track by video id read the id but do
        // not forward it.
        int id=resultData.getInt(StringGetter.get(c, R.string.handler_id));
        String videoId;
        // Codes from ServiceDownloadCustom and ServicePlayCustom share this one switch, so their
        // values must all differ; duplicate case labels would not compile.
        switch (resultCode){
            case ServiceDownloadCustom.FAILED:
                // noSpace is true only when the flag is present and set. A missing download type
                // defaults to TYPE_AUDIO, and a missing engine id defaults to -1.
                listener.OnFailed(id, (TrackRemote) resultData.getSerializable(StringGetter.get(c, R.string.intent_extra_track)), resultData.containsKey(StringGetter.get(c, R.string.handler_nospace)) && resultData.getBoolean(StringGetter.get(c, R.string.handler_nospace)), resultData.getInt(StringGetter.get(c, R.string.handler_download_type), DownloaderBase.TYPE_AUDIO), resultData.getInt(StringGetter.get(c, R.string.intent_extra_engine_id), -1));
                break;
            case ServiceDownloadCustom.FAILED_WILL_RETRY:
                // Only the id and download type are forwarded; the track and engine id are not
                // read for a pending retry.
                listener.OnFailedWillRetry(id, resultData.getInt(StringGetter.get(c, R.string.handler_download_type), DownloaderBase.TYPE_AUDIO));
                break;
            case ServicePlayCustom.UPDATE_PLAY_STATE_FINISHED:
                listener.OnStreamFinished(id);
                break;
            case ServicePlayCustom.UPDATE_PLAY_STATE_STARTED:
                // A missing title arrives as null, and a missing network flag as false.
                listener.OnStreamStarted(id, resultData.getString(StringGetter.get(c, R.string.handler_title)), resultData.getBoolean(StringGetter.get(c, R.string.handler_isnetwork)));
                break;
            case ServiceDownloadCustom.STARTED:
                // Uses the same defaults as the failure case: TYPE_AUDIO and engine id -1.
                listener.OnDownloadStarted(id, resultData.getInt(StringGetter.get(c, R.string.handler_download_type), DownloaderBase.TYPE_AUDIO), resultData.getInt(StringGetter.get(c, R.string.intent_extra_engine_id), -1));
                break;
            case ServiceDownloadCustom.UPDATE_PROGRESS:
                // A progress message without a progress value is dropped entirely, so the listener
                // never receives a default of 0.
                if(resultData.containsKey(StringGetter.get(c, R.string.handler_progress))) {
                    File f=null;
                    int progress=resultData.getInt(StringGetter.get(c, R.string.handler_progress));
                    TrackRemote t = (TrackRemote) resultData.getSerializable(StringGetter.get(c, R.string.intent_extra_track));
                    // A file is attached only at exactly 100. For example, progress 57, or 100
                    // sent without a file, passes f as null.
                    if(progress==100 && resultData.containsKey(StringGetter.get(c, R.string.handler_file)))
                        f=((File)resultData.getSerializable(StringGetter.get(c, R.string.handler_file)));
                    listener.OnUpdateDownloadProgress(id, progress, f, resultData.getInt(StringGetter.get(c, R.string.handler_download_type), DownloaderBase.TYPE_AUDIO), t);
                }
                break;
            case ServicePlayCustom.UPDATE_PLAY_PROGRESS:
                // Play progress and buffer level share the progress key; a missing value reads as
                // 0.
                listener.OnPlayProgressUpdate(id, resultData.getInt(StringGetter.get(c, R.string.handler_progress)));
                break;
            case ServicePlayCustom.UPDATE_PLAY_BUFFER:
                listener.OnBufferUpdate(id, resultData.getInt(StringGetter.get(c, R.string.handler_progress)));
                break;
            case ServiceDownloadCustom.CANCELLED:
                // A missing download type defaults to TYPE_AUDIO, as in the other download cases.
                listener.OnCancelled(id, resultData.getInt(StringGetter.get(c, R.string.handler_download_type), DownloaderBase.TYPE_AUDIO));
                break;
            // The _DOWNLOADED codes mirror the id-based stream events but identify the track by video id.
            case ServicePlayCustom.UPDATE_PLAY_STATE_FINISHED_DOWNLOADED:
                videoId=resultData.getString(StringGetter.get(c, R.string.handler_video_id));
                listener.OnStreamFinished(videoId);
                break;
            case ServicePlayCustom.UPDATE_PLAY_STATE_STARTED_DOWNLOADED:
                videoId=resultData.getString(StringGetter.get(c, R.string.handler_video_id));
                listener.OnStreamStarted(videoId, resultData.getString(StringGetter.get(c, R.string.handler_title)), resultData.getBoolean(StringGetter.get(c, R.string.handler_isnetwork)));
                break;
            case ServicePlayCustom.UPDATE_PLAY_PROGRESS_DOWNLOADED:
                videoId=resultData.getString(StringGetter.get(c, R.string.handler_video_id));
                listener.OnPlayProgressUpdate(videoId, resultData.getInt(StringGetter.get(c, R.string.handler_progress)));
                break;
            case ServicePlayCustom.UPDATE_PLAY_STATE_ERROR:
                // Player errors carry no arguments; the id read above is not passed on.
                listener.onPlayerError();
                break;
            case ServicePlayCustom.MISSING_FILE_DOWNLOADED:
                videoId=resultData.getString(StringGetter.get(c, R.string.handler_video_id));
                listener.onMissingDownloadedFile(videoId, resultData.getString(StringGetter.get(c, R.string.handler_title)));
                break;
            default:
                break;
        }
    }
}
