/*
 * Serializable record of a locally saved audio or video file, with display flags. exists checks
 * the path on disk on each call, and toString gives the title, or an empty string when it is null,
 * for list display.
 */
package com.evdevio.mvt;

import java.io.File;
import java.io.Serializable;

/*
Model to store locally saved audios/videos
--------------------------------------
 */

public class TrackLocal implements Serializable {
    private static final long serialVersionUID = 1L;
    public boolean isNew, isMissing, isPlaying;
    public String title, path, videoId;

    public TrackLocal(String t, String p, String v) {
        title = t;
        path = p;
        videoId = v;
    }

    public boolean exists() {
        return (new File(path)).exists();
    }

    @Override
    public String toString() {
        if(this.title == null) {
            return "";
        }
        return this.title;
    }
}
