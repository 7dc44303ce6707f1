/*
 * Serializable record of one remote track that the adapter and downloaders read and write directly
 * through public fields. Those fields hold download and stream states (using the int constants
 * below), progress values, engine retry bookkeeping and cached local files. getFile looks for a
 * track's file first in the cached field and then through a database lookup by videoId and mode,
 * caching any hit through setFile. getDuration turns the millisecond duration into display text,
 * falling back to durationText.
 */
package com.evdevio.mvt;

import android.content.Context;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/*
Model to store remote tracks
--------------------------------------
 */
public class TrackRemote implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Codes stored in audioDownloadStatus and videoDownloadStatus; DEFAULT equals 0, which matches
     * the int fields' initial value, so a new track starts in the default state.
     */
    public static final int DOWNLOAD_STATUS_ERROR = -1;
    public static final int DOWNLOAD_STATUS_DEFAULT = 0;
    public static final int DOWNLOAD_STATUS_FAILED_WILL_AUTO_RETRY = 2;
    public static final int DOWNLOAD_STATUS_COMPLETED = 3;
    public static final int DOWNLOAD_STATUS_DOWNLOADING = 4;
    public static final int DOWNLOAD_STATUS_QUEUED= 5;
    public static final int DOWNLOAD_STATUS_CONVERTING = 6;
    public static final int DOWNLOAD_STATUS_PREPARING = 7;
    /**
     * Codes for streamStatus, which also starts at STREAM_STATUS_DEFAULT through the zero initial
     * value.
     */
    public static final int STREAM_STATUS_DEFAULT = 0;
    public static final int STREAM_STATUS_BUFFERING = 1;
    public static final int STREAM_STATUS_PLAYING = 2;
    public static final int STREAM_STATUS_PREPARING = 3;
    public String title, channelTitle, thumbnailURL, youtubeURL, videoId, resolvedDownloadLink = null, status;
    public String durationText, viewCount = "", likeCount = "";
    /**
     * -1 marks an unknown duration, which makes getDuration fall back to durationText.
     */
    public long duration = -1;
    public File audioFile, videoFile;
    public boolean isAudioDownloadedBefore, isVideoDownloadedBefore;
    public int id, engineTemp, retries = 0, audioDownloadProgress = 0, videoDownloadProgress = 0, convertProgress = 0, audioDownloadStatus = 0, videoDownloadStatus = 0, streamStatus = 0;
    /**
     * Engine codes already attempted for this track; addEngine keeps each code once.
     */
    public ArrayList<Integer> triedEngines;

    public TrackRemote(Context c, String title, String channelTitle, String thumbnailURL, String youtubeURL, String videoId, boolean isAudioDownloadedBefore, boolean isVideoDownloadedBefore) {
        this.triedEngines = new ArrayList<Integer>();
        // Math.random() in [0, 1) times Integer.MAX_VALUE, truncated by the cast, gives a
        // non-negative id; uniqueness against other tracks is not checked.
        this.id = (int) (Math.random() * Integer.MAX_VALUE);
        this.title = title; 
        this.channelTitle = channelTitle;
        this.thumbnailURL = thumbnailURL;
        this.youtubeURL= youtubeURL;
        this.videoId = videoId;
        this.isAudioDownloadedBefore = isAudioDownloadedBefore;
        this.isVideoDownloadedBefore = isVideoDownloadedBefore;
    }
    
    public void addEngine(int x) {
        // x is autoboxed, and contains compares Integers by value, so a repeated engine code is
        // not added twice.
        if (!this.triedEngines.contains(x))
            this.triedEngines.add(x);
    }
    
    public void resetEngines() {
        // Replaces the list with a new empty one rather than clearing it, so a reference taken
        // earlier keeps the old entries.
        this.triedEngines = new ArrayList<Integer>();
    }

    public String getDuration(Context c) {
        String x = null;
        if (this.duration != -1) {
            // Starts from today at midnight and sets SECOND to the total whole seconds. The
            // lenient Calendar carries the excess into minutes and hours: 3725000 ms gives 3725 s,
            // which is 1 h 2 min 5 s. Leftover milliseconds are dropped by integer division.
            java.util.Calendar cal = java.util.Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.set(Calendar.SECOND, (int) (this.duration / 1000));
            SimpleDateFormat formatter;
            // The hh_mm_ss pattern is used from one hour (3600000 ms) on, so the hour is shown.
            if (this.duration >= 3600000) {
                formatter = new SimpleDateFormat (StringGetter.get(c, R.string.hh_mm_ss), Locale.US);
            } else {
                formatter = new SimpleDateFormat (StringGetter.get(c, R.string.mm_ss), Locale.US);
            }
            x = formatter.format(cal.getTime());
        }
        else {
            if (this.durationText != null) {
                x = this.durationText;
            }
            else {
                // Reached only when neither a numeric duration nor a text duration is known.
                x = StringGetter.get(c, R.string.string_no_time_error);
            }
        }
        return x;
    }

    public String getPath(Context c, int mode){
        File f = getFile(c, mode);
        if (f != null){
            return f.getAbsolutePath();
        }
        return null;
    }

    /**
     * The cached file is returned only if it still exists on disk. Otherwise the database path for
     * this videoId and mode is tried. A null path makes new File throw, and that exception, like
     * any other, is printed and turned into a null result.
     */
    public File getFile(Context c, int mode){
        File f = null;
        try {
            if (mode == DownloaderBase.TYPE_AUDIO && this.audioFile != null && this.audioFile.exists()) {
                return this.audioFile;
            }
            if (mode == DownloaderBase.TYPE_VIDEO && this.videoFile != null && this.videoFile.exists()) {
                return this.videoFile;
            }
            String path = UtilDatabaseMusic.getInstance(c).getPath(this.videoId, mode);
            f = new File(path);
            if (f.exists()){
                setFile(f, mode);
                return f;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Any mode other than TYPE_AUDIO writes videoFile.
     */
    public void setFile(File file, int mode){
        if (mode == DownloaderBase.TYPE_AUDIO) {
            this.audioFile = file;
        } else {
            this.videoFile = file;
        }
    }

    public boolean isAudioDownloadedBefore() {
        return this.isAudioDownloadedBefore;
    }

    public boolean isVideoDownloadedBefore() {
        return this.isVideoDownloadedBefore;
    }

    public void setDurationText(String durationText) {
        this.durationText = durationText;
    }
}
