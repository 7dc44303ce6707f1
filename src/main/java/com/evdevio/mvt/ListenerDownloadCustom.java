/*
 * Callbacks a download task uses to report that it started, the resolved URL, a string error code,
 * or conversion progress. Each call carries the track, whether the request was a stream request,
 * and the media type.
 */
package com.evdevio.mvt;

public interface ListenerDownloadCustom {
    void onDownloadStarted(TrackRemote t, boolean isStreamRequest, int type);
    void onDownloadComplete(TrackRemote t, boolean isStreamRequest, String url, int type, int engineId);
    void onDownloadError(TrackRemote t, boolean isStreamRequest, int engineId, String errCode, int type);
    void onConvertingProgressChange(TrackRemote t, boolean isStreamRequest, int progress, int type);
}
