/*
 * Exports the app's default shared preferences, together with the downloaded audio and video
 * tracks that still exist on disk, to one JSON file in the app directory. saveSettings calls the
 * listener's started callback on the calling thread. It then does all reading, JSON building and
 * writing on a new background thread. The file holds a resource-defined text prefix followed by a
 * two-space-indented JSON object with videos, tracks and settings entries.
 */
package com.evdevio.mvt;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.FileWriter;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UtilSettingSaver {
    /**
     * Callbacks around one save: started fires inside saveSettings before the worker thread
     * begins. Finished fires on the worker thread, and only when the file was written without an
     * exception, so a failed save produces no finished call.
     */
    public interface SettingsSaverListener{
        public void onSettingsSavingStarted();
        public void onSettingsSavingFinished();
    }

    private Context c;
    private SettingsSaverListener listener;

    public UtilSettingSaver(Context c, SettingsSaverListener listener) {
        this.c = c;
        this.listener = listener;
    }

    public void saveSettings(){
        listener.onSettingsSavingStarted();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The path is a plain string concatenation of the getDir result and the
                    // file-name resource, with no separator added here; opening the FileWriter
                    // truncates any earlier export at that path.
                    FileWriter file = new FileWriter(MainActivity.getDir(c) + StringGetter.get(c, R.string.setting_file_name));
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
                    JSONObject export = new JSONObject();
                    // Holds every preference entry keyed by preference name, so the export's
                    // settings section mirrors the whole default preferences store minus the keys
                    // removed below.
                    JSONObject settings = new JSONObject(prefs.getAll());
                    JSONArray tracks = new JSONArray();
                    JSONArray videos = new JSONArray();
                    // Three keys are stripped before export (the imported flag, the packages
                    // string and the site value), so they are never written to the file; the has()
                    // guards make an absent key a no-op.
                    if(settings.has(StringGetter.get(c, R.string.settings_key_imported)))
                        settings.remove(StringGetter.get(c, R.string.settings_key_imported));
                    if(settings.has(StringGetter.get(c, R.string.prefs_packages_string_name)))
                        settings.remove(StringGetter.get(c, R.string.prefs_packages_string_name));
                    if(settings.has(StringGetter.get(c, R.string.string_site_p_name)))
                        settings.remove(StringGetter.get(c, R.string.string_site_p_name));
                    // Both lists come from the music database by download type; the loops below
                    // keep only entries whose exists() is true, each written as an object with
                    // video id, path and title.
                    ArrayList<TrackLocal> localTracks = UtilDatabaseMusic.getInstance(c).getDownloadedTracks(DownloaderBase.TYPE_AUDIO);
                    ArrayList<TrackLocal> localVideos = UtilDatabaseMusic.getInstance(c).getDownloadedTracks(DownloaderBase.TYPE_VIDEO);

                    for (TrackLocal trackLocal : localTracks) {
                        if (trackLocal.exists()) {
                            JSONObject entry = new JSONObject();
                            entry.put(StringGetter.get(c, R.string.export_video_id), trackLocal.videoId);
                            entry.put(StringGetter.get(c, R.string.export_path), trackLocal.path);
                            entry.put(StringGetter.get(c, R.string.export_title), trackLocal.title);
                            tracks.put(entry);
                        }
                    }
                    for (TrackLocal trackLocal : localVideos) {
                        if(trackLocal.exists()){
                            JSONObject entry = new JSONObject();
                            entry.put(StringGetter.get(c, R.string.export_video_id), trackLocal.videoId);
                            entry.put(StringGetter.get(c, R.string.export_path), trackLocal.path);
                            entry.put(StringGetter.get(c, R.string.export_title), trackLocal.title);
                            videos.put(entry);
                        }
                    }
                    export.put(StringGetter.get(c, R.string.export_videos), videos);
                    export.put(StringGetter.get(c, R.string.export_tracks), tracks);
                    export.put(StringGetter.get(c, R.string.export_settings), settings);
                    // The comment-text resource is written directly before the JSON, so anything
                    // reading this file back must skip that prefix before parsing.
                    file.write(StringGetter.get(c, R.string.settings_comment_text) + export.toString(2));
                    file.flush();
                    file.close();
                    // Reached only after close succeeds; any exception above is printed and
                    // swallowed, so the listener is never told of a failure.
                    listener.onSettingsSavingFinished();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
