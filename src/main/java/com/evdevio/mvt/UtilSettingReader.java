/*
 * Imports an exported settings file on a worker thread: copies its stored preferences into the
 * default SharedPreferences, then adds database rows for exported audio and video downloads whose
 * files still exist. The file sits under MainActivity.getDir with a name from resources. The
 * listener is told when reading starts and when it finishes, but only if the file exists, and
 * those callbacks run on the worker thread, not the main thread.
 */
package com.evdevio.mvt;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class UtilSettingReader {
    private Context c;
    private SettingsReaderListener listener;
    public UtilSettingReader(Context c, SettingsReaderListener listener) {
        this.c = c;
        this.listener = listener;
    }
    public void readSettings() {
        // File and database work happen off the calling thread; callers must switch threads
        // themselves before touching views in the callbacks.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File f = new File(MainActivity.getDir(c) + StringGetter.get(c, R.string.setting_file_name));
                    // With no file, neither listener callback fires.
                    if (f.exists()) {
                        listener.onSettingsReadingStarted();
                        FileInputStream is = new FileInputStream(f);
                        // Buffer size comes from available(), and a single read fills it.
                        int size = is.available();
                        byte[] buffer = new byte[size];
                        is.read(buffer);
                        is.close();
                        String jsonString = new String(buffer);
                        JSONObject obj = new JSONObject(jsonString);
                        JSONObject settings = obj.getJSONObject(StringGetter.get(c, R.string.export_settings));
                        Iterator<String> keysIterator = settings.keys();
                        SharedPreferences.Editor editor =
                                PreferenceManager.getDefaultSharedPreferences(c).edit();
                        while (keysIterator.hasNext()) {
                            String keyStr = keysIterator.next();
                            Object o = settings.get(keyStr);
                            // Two keys from the export are never written back to preferences.
                            if (!keyStr.equals(StringGetter.get(c, R.string.prefs_packages_string_name)) &&
                                    !keyStr.equals(StringGetter.get(c, R.string.string_site_p_name))) {
                                // Only Boolean, String, Integer, Float (read back as Double) and
                                // Long values are written. Values of any other type are skipped.
                                if (o instanceof Boolean) {
                                    editor.putBoolean(keyStr, (boolean)o);
                                } else if (o instanceof String) {
                                    editor.putString(keyStr, (String) o);
                                } else if (o instanceof Integer) {
                                    editor.putInt(keyStr, (int)o);
                                } else if (o instanceof Float || o instanceof Double) {
                                    editor.putFloat(keyStr, ((Number) o).floatValue());
                                } else if (o instanceof Long) {
                                    editor.putLong(keyStr, (long)o);
                                }
                            }
                        }
                        // The imported flag is set in the same edit, so it is saved together with
                        // the copied values.
                        editor.putBoolean(StringGetter.get(c, R.string.settings_key_imported), true);
                        // apply() saves in the background, so the values may not yet be on disk
                        // when the tracks below are added.
                        editor.apply();
                        UtilDatabaseMusic db = UtilDatabaseMusic.getInstance(c);
                        if (obj.has(StringGetter.get(c, R.string.export_tracks))) {
                            JSONArray tracks = obj.getJSONArray(StringGetter.get(c, R.string.export_tracks));
                            for (int i = 0; i < tracks.length(); i++) {
                                JSONObject track = tracks.getJSONObject(i);
                                // A track is only re-registered if its file path exists on this
                                // device; rows are added as audio downloads with the current time
                                // as their date.
                                if (new File(track.getString(StringGetter.get(c, R.string.export_path))).exists()) {
                                    db.addDownload(track.getString(StringGetter.get(c, R.string.export_video_id)),
                                            track.getString(StringGetter.get(c, R.string.export_path)),
                                            track.getString(StringGetter.get(c, R.string.export_title)),
                                            DownloaderBase.TYPE_AUDIO);
                                }
                            }
                        }
                        // Same steps for the video list, stored with the video type.
                        if (obj.has(StringGetter.get(c, R.string.export_videos))) {
                            JSONArray tracks = obj.getJSONArray(StringGetter.get(c, R.string.export_videos));
                            for (int i = 0; i < tracks.length(); i++) {
                                JSONObject track = tracks.getJSONObject(i);
                                if (new File(track.getString(StringGetter.get(c, R.string.export_path))).exists()) {
                                    db.addDownload(track.getString(StringGetter.get(c, R.string.export_video_id)),
                                            track.getString(StringGetter.get(c, R.string.export_path)),
                                            track.getString(StringGetter.get(c, R.string.export_title)),
                                            DownloaderBase.TYPE_VIDEO);
                                }
                            }
                        }
                        // Only reached when nothing above threw.
                        listener.onSettingsReadingFinished();
                    }
                } catch (Exception e) {
                    // An exception after onSettingsReadingStarted ends the import with no finished
                    // callback, and preferences or rows already written stay in place.
                    e.printStackTrace();
                }
            }
        }).start();
    }
    public interface SettingsReaderListener {
        void onSettingsReadingFinished();
        void onSettingsReadingStarted();
    }
}
