/*
 * Keeps a SQLite record of downloaded media, one row per download holding a video id, file path,
 * title, timestamp and an integer type. Table and column names, and the SQL fragments around them,
 * come from string resources at run time, so each statement is assembled by concatenation. Callers
 * get the shared helper from getInstance, then use addDownload, isDownloaded, getPath,
 * getDownloadedTracks and delete, each filtered by video id and/or type. A version change drops
 * and rebuilds the table.
 */
package com.evdevio.mvt;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class UtilDatabaseMusic extends SQLiteOpenHelper{
    //-----------------------------------------------------DOWNLOADED TRACKS DATABASE--------------------------------//
    public String KEY_ID;
    public String KEY_VIDEO_ID;
    public String KEY_PATH;
    public String KEY_TITLE;
    public String KEY_DATE;
    public String KEY_TYPE;
    public String DATABASE_NAME;
    private static final int DATABASE_VERSION = 1;
    private String DATABASE_TABLE_DOWNLOADS;
    /**
     * Single shared helper; the data methods go through mInstance rather than this, so they expect
     * getInstance to have created it first.
     */
    private static UtilDatabaseMusic mInstance = null;
    private Context c;

    /**
     * The database file name passed to super comes from the same resource later stored in
     * DATABASE_NAME.
     */
    private UtilDatabaseMusic(Context context){
        super(context, StringGetter.get(context, R.string.database_string_name), null, DATABASE_VERSION);
        c = context;
        KEY_ID = StringGetter.get(context, R.string.database_col_id);
        KEY_VIDEO_ID = StringGetter.get(context, R.string.database_col_vd);
        KEY_PATH = StringGetter.get(context, R.string.database_col_path);
        KEY_TITLE = StringGetter.get(context, R.string.database_col_ttl);
        KEY_DATE = StringGetter.get(context, R.string.database_col_dr);
        KEY_TYPE = StringGetter.get(context, R.string.database_col_ty);
        DATABASE_NAME = StringGetter.get(context, R.string.database_string_name);
        DATABASE_TABLE_DOWNLOADS = StringGetter.get(context, R.string.database_tbl_dls);
    }
    public static UtilDatabaseMusic getInstance(Context ctx){
        if (mInstance == null){
            // Holding the application context keeps the long-lived singleton from retaining
            // whichever Activity or Service was passed in.
            mInstance = new UtilDatabaseMusic(ctx.getApplicationContext());
        }
        return mInstance;
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Columns appear in the order id, video id, title, path, date, type; each resource
        // fragment supplies the SQL between two names, so a fragment and its neighbours must be
        // edited together.
        db.execSQL(StringGetter.get(c, R.string.db_create_table) + DATABASE_TABLE_DOWNLOADS +
                StringGetter.get(c, R.string.db_parantez_ac) + KEY_ID +
                StringGetter.get(c, R.string.db_integer_primary_key_autoincrement) + KEY_VIDEO_ID +
                StringGetter.get(c, R.string.db_text_not_null) + KEY_TITLE +
                StringGetter.get(c, R.string.db_string_text_space) +
                StringGetter.get(c, R.string.db_not_null_virgul) + KEY_PATH +
                StringGetter.get(c, R.string.db_string_text_not_null) + KEY_DATE +
                StringGetter.get(c, R.string.db_string_integer_not_null) + KEY_TYPE +
                StringGetter.get(c, R.string.db_string_intnotnll_kapa));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops the table and recreates it, so any version increase discards every stored download
        // record.
        db.execSQL(StringGetter.get(c, R.string.db_drop_if_exists) + DATABASE_TABLE_DOWNLOADS);
        onCreate(db);
    }
    /**
     * Returns the new row id, or -1 if SQLite rejects the insert. No duplicate check is made, so
     * the same video id and type can be stored more than once.
     */
    public long addDownload(String videoId, String path, String title, int type){
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_VIDEO_ID, videoId);
        initialValues.put(KEY_PATH, path);
        initialValues.put(KEY_TITLE, title);
        initialValues.put(KEY_TYPE, type);
        // The date column gets the current time in milliseconds since the epoch.
        initialValues.put(KEY_DATE, System.currentTimeMillis());
        return mInstance.getWritableDatabase().insert(DATABASE_TABLE_DOWNLOADS, null, initialValues);
    }
    public boolean isDownloaded(String videoId, int type){
        String s = StringGetter.get(c, R.string.db_string_select_text) + KEY_ID +
                StringGetter.get(c, R.string.db_string_001) + DATABASE_TABLE_DOWNLOADS +
                StringGetter.get(c, R.string.db_string_002) + KEY_VIDEO_ID +
                StringGetter.get(c, R.string.db_String_002) + KEY_TYPE +
                StringGetter.get(c, R.string.db_string_003);
        // The video id and type go in as selection arguments, not joined into the SQL text; one or
        // more matching rows means downloaded.
        Cursor cursor = mInstance.getReadableDatabase().rawQuery(s,
                new String[]{videoId,String.valueOf(type)});
        boolean result = cursor.getCount() > 0;
        cursor.close();
        return result;
    }
    public String getPath(String videoId, int type){
        Cursor cursor=mInstance.getReadableDatabase().query(DATABASE_TABLE_DOWNLOADS,
                new String[]{KEY_PATH},
                KEY_VIDEO_ID + StringGetter.get(c, R.string.db_string_004) + KEY_TYPE +
                        StringGetter.get(c, R.string.db_string_005),
                new String[]{videoId, String.valueOf(type)}, null, null, null);
        String result = null;
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Walks all matching rows and keeps the last path seen, so with duplicate rows
                    // the one returned last by the query wins; null means no match or a failed
                    // read.
                    do {
                        result = cursor.getString(0);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            if (cursor != null){
                cursor.close();
            }
        }
        return result;
    }
    public ArrayList<TrackLocal> getDownloadedTracks(int type){
        ArrayList<TrackLocal> tracks = new ArrayList<>();
        // Sorted by the id column with a resource-supplied suffix; each row maps to a TrackLocal
        // of title, path and video id.
        Cursor cursor=mInstance.getReadableDatabase().query(DATABASE_TABLE_DOWNLOADS,
                new String[]{KEY_TITLE, KEY_PATH, KEY_VIDEO_ID},
                KEY_TYPE + StringGetter.get(c, R.string.db_string_005), new String[]{String.valueOf(type)},
                null, null, KEY_ID + StringGetter.get(c, R.string.db_string_007));
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        // A row that fails to become a TrackLocal is skipped, so one bad row does
                        // not stop the rest.
                        try {
                            TrackLocal t = new TrackLocal(cursor.getString(0), cursor.getString(1), cursor.getString(2));
                            tracks.add(t);
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return tracks;
    }
    public boolean delete(String videoId, int type){
        boolean result = false;
        try {
            // Bound arguments keep the video id out of the SQL text
            mInstance.getWritableDatabase().delete(DATABASE_TABLE_DOWNLOADS,
                    KEY_VIDEO_ID + StringGetter.get(c, R.string.db_string_004) +
                            KEY_TYPE + StringGetter.get(c, R.string.db_string_005),
                    new String[]{videoId, String.valueOf(type)});
            // True only means the delete call did not throw; it is also true when no row matched.
            result = true;
        } catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }
}
