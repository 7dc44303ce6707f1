/*
 * Downloads a track's resolved link into a local file on one background thread per request, and
 * reports progress and outcome through the caller's ResultReceiver and a per-download
 * notification. onStartCommand either interrupts a running download, found in the threads map by
 * video id plus a type suffix, or picks a target file with getFile and starts a DownloadRunnable.
 * The runnable streams the response into the file and sends progress codes. After the transfer it
 * tags audio, requests a media scan, records the download in the local database and finishes the
 * notification. An exception during the transfer goes to onFailed, which deletes the partial file
 * and then either resends the original intent to retry or reports final failure.
 */
package com.evdevio.mvt;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ServiceDownloadCustom extends Service {
    /**
     * Result codes for ResultReceiver.send; every bundle sent with them holds the track id and the
     * download type under the same resource keys.
     */
    public final static int STARTED = 8366;
    public final static int CANCELLED = 8377;
    public static final int FAILED = 8333;
    public static final int FAILED_WILL_RETRY = 8322;
    public static final int UPDATE_PROGRESS = 8344;
    /**
     * Regex character class; each matching character in the title is replaced before the title
     * becomes a file name.
     */
    private static final String RESERVED_CHARS = "[|\\?*<\":>+\\[\\]/'\\\\]";
    /**
     * Content intent for notifications of downloads still in progress, built once in onCreate and
     * reused by every download thread.
     */
    private PendingIntent fakeIntent;
    /**
     * onFailed compares this against TrackRemote.retries after incrementing it.
     */
    private static int NUM_MAX_RETRIES = 10;
    /**
     * Worker threads keyed by videoId, plus a suffix for video downloads, so the audio and video
     * of one track get separate entries; stopThread builds the same key to find the thread.
     */
    private Map<String,Thread> threads=new HashMap<>();

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only: it is driven entirely by start intents.
        return null;
    }

    @Override
    public void onCreate() {
        fakeIntent= PendingIntent.getService(this, 0, new Intent(), 0);
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A stop extra wins over a track extra; an intent with neither extra, or a null
        // redelivered intent, does nothing.
        if (intent != null&&intent.hasExtra(StringGetter.get(this,R.string.intent_extra_stop))) {
            String stop=intent.getStringExtra(StringGetter.get(this,R.string.intent_extra_stop));
            // Stop intents carry the type under intent_extra_type, while download intents use
            // intent_extra_download_type; both default to audio.
            int type=intent.getIntExtra(StringGetter.get(this,R.string.intent_extra_type), DownloaderBase.TYPE_AUDIO);
            int id=intent.getIntExtra(StringGetter.get(this,R.string.id_string_name),0);
            ResultReceiver receiver=intent.getParcelableExtra(StringGetter.get(this,R.string.intent_extra_receiver));

            // The stop extra's value is used as the videoId part of the thread key.
            stopThread(stop, id, type, receiver);
        }else
            if (intent != null&&intent.hasExtra(StringGetter.get(this,R.string.intent_extra_track))) {
            final NotificationManager mNotifyManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
            final TrackRemote t = (TrackRemote) intent.getSerializableExtra(StringGetter.get(this,R.string.intent_extra_track));
            final int type=intent.getIntExtra(StringGetter.get(this,R.string.intent_extra_download_type), DownloaderBase.TYPE_AUDIO);
            final int engine=intent.getIntExtra(StringGetter.get(this,R.string.intent_extra_engine_id), -1);
            final ResultReceiver receiver=intent.getParcelableExtra(StringGetter.get(this,R.string.intent_extra_receiver));
            // Indeterminate progress is shown until the worker computes real percentages.
            mBuilder.setContentTitle(t.title)
                    .setContentText(StringGetter.get(this,R.string.string_resource_062))
                    .setContentIntent(fakeIntent)
                    .setProgress(100, 0, true)
                    .setSmallIcon(R.mipmap.ic_launcher);
            // Notification id is the track id for audio and 1000 plus it for video; track 7 uses 7
            // and 1007.
            mNotifyManager.notify((type==DownloaderBase.TYPE_AUDIO?0:1000)+t.id, mBuilder.build());
            // Start a lengthy operation in a background thread
            final Bundle d = new Bundle();
            d.putInt(StringGetter.get(this,R.string.id_string_name), t.id);
            d.putInt(StringGetter.get(this,R.string.intent_extra_engine_id), engine);
            d.putInt(StringGetter.get(this,R.string.intent_extra_download_type), type);
            // STARTED goes out before the file is chosen, so a caller can receive STARTED followed
            // directly by FAILED.
            receiver.send(STARTED, d);
            // Copying the engine onto the track makes it travel with the track serialized into
            // later progress bundles.
            t.engineTemp=engine;
            // getFile returns null only when MainActivity.getDir yields no directory.
            final File file = getFile(t,type);
            if (file != null) {
                Thread thread = new Thread(new DownloadRunnable(t, file, receiver, type, startId, intent, this, engine));
                // This key must match the one built in stopThread, or a stop request will not find
                // the thread.
                threads.put(t.videoId + (type==DownloaderBase.TYPE_VIDEO?StringGetter.get(this,R.string.video_string_extra):StringGetter.getEmpty()),thread);
                thread.start();

            } else {
                // onFailed lower-cases the exception message and looks for this same text to
                // decide whether to skip automatic retries.
                onFailed(null, intent, new IOException(StringGetter.get(this,R.string.no_space_let_text)), t, type, startId, engine);
            }

        }
        // If the process is killed, the system restarts the service and redelivers the last
        // intent, so the download starts again.
        return START_REDELIVER_INTENT;
    }
    @Override
    public void onDestroy() {
        // Running worker threads are not interrupted here.
        super.onDestroy();
    }

    /**
     * Interrupts the matching worker and sends CANCELLED at once; if no thread is registered under
     * the key, nothing is sent.
     */
    private void stopThread(String videoId, int id, int type, ResultReceiver receiver) {
        if(threads!=null&&!threads.isEmpty()) {
            Thread thread = threads.get(videoId + (type == DownloaderBase.TYPE_VIDEO ? StringGetter.get(this, R.string.video_string_extra) : StringGetter.getEmpty()));
            if (thread != null) {
                // The interrupt only sets a flag; the worker notices it between reads and then
                // closes streams, cancels the notification and deletes the partial file itself.
                thread.interrupt();
                Bundle d = new Bundle();
                d.putInt(StringGetter.get(this, R.string.id_string_name), id);
                d.putInt(StringGetter.get(this, R.string.intent_extra_download_type), type);
                receiver.send(CANCELLED, d);
            }
        }
    }

    /**
     * Three outcomes. An interrupted I/O error reports CANCELLED. A retryable failure reports
     * FAILED_WILL_RETRY and resubmits the same intent. Otherwise it reports FAILED and sets the
     * status to DOWNLOAD_STATUS_PREPARING. The partial file is deleted in every case.
     */
    private void onFailed(File file,Intent intent,Exception e, TrackRemote t, int type, int startId, int engineId) {
        // With a null track nothing happens, not even deletion of the file.
        if(t!=null) {
            // The count includes this failure; with a limit of 10, the failure that raises retries
            // to 10 goes to the final-failure branch.
            t.retries++;
            deleteFile(file);
            boolean nospace=false;
            // The lower-cased message is matched against the no-space text, so the message built
            // in onStartCommand marks this case and disables automatic retry.
            if (e!=null&&e instanceof IOException&&e.getMessage()!=null&&e.getMessage().toLowerCase(Locale.ENGLISH).contains(StringGetter.get(this, R.string.no_space_let_text)))
                nospace=true;
            // SocketTimeoutException is a subclass of InterruptedIOException; connect and read
            // timeouts are left to the retry path.
            if(e!=null&&e instanceof InterruptedIOException&&!(e instanceof SocketTimeoutException)){
                // The status is set to auto-retry, yet this branch removes the notification and
                // stops without resending the intent.
                if(type==DownloaderBase.TYPE_AUDIO){
                    t.audioDownloadStatus=TrackRemote.DOWNLOAD_STATUS_FAILED_WILL_AUTO_RETRY;
                }else{
                    t.videoDownloadStatus=TrackRemote.DOWNLOAD_STATUS_FAILED_WILL_AUTO_RETRY;
                }
                ResultReceiver receiver=intent.getParcelableExtra(StringGetter.get(this,R.string.intent_extra_receiver));
                Bundle b=new Bundle();
                // Like the CANCELLED sent by stopThread, this bundle carries the id and type.
                b.putInt(StringGetter.get(this, R.string.id_string_name), t.id);
                b.putInt(StringGetter.get(this, R.string.intent_extra_download_type),type);
                receiver.send(CANCELLED, b);
                NotificationManager mNotifyManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mNotifyManager.cancel((type==DownloaderBase.TYPE_AUDIO?0:1000)+t.id);
                // stopSelf(startId) only stops the service if no newer start request has arrived
                // since this one.
                stopSelf(startId);
            }else {
                ResultReceiver receiver = intent.getParcelableExtra(StringGetter.get(this, R.string.intent_extra_receiver));
                Bundle b = new Bundle();
                b.putInt(StringGetter.get(this, R.string.id_string_name), t.id);
                b.putInt(StringGetter.get(this, R.string.intent_extra_download_type),type);
                final NotificationManager mNotifyManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);

                // Retry needs a connected network, fewer than NUM_MAX_RETRIES failures and no
                // no-space condition; any of these failing leads to final failure.
                if (isOnline() && t.retries < NUM_MAX_RETRIES&&!nospace){
                    if(type==DownloaderBase.TYPE_AUDIO){
                        t.audioDownloadStatus=TrackRemote.DOWNLOAD_STATUS_FAILED_WILL_AUTO_RETRY;
                    }else{
                        t.videoDownloadStatus=TrackRemote.DOWNLOAD_STATUS_FAILED_WILL_AUTO_RETRY;
                    }
                    receiver.send(FAILED_WILL_RETRY, b);
                    PendingIntent fakeIntent = PendingIntent.getService(this, 0, new Intent(), 0);
                    mBuilder.setContentTitle(t.title)
                            .setContentText(StringGetter.get(this, R.string.string_resource_041))
                            .setContentIntent(fakeIntent)
                            .setProgress(0, 0, false)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setOngoing(false);
                    mNotifyManager.notify((type==DownloaderBase.TYPE_AUDIO?0:1000)+ t.id, mBuilder.build());
                    // Resending the same intent reaches onStartCommand again, which picks a fresh
                    // file and starts a new thread.
                    startService(intent);
                }else {
                    // Resetting the count gives a later manual retry from the notification the
                    // full number of attempts.
                    t.retries=0;
                    if(type==DownloaderBase.TYPE_AUDIO){
                        t.audioDownloadStatus=TrackRemote.DOWNLOAD_STATUS_PREPARING;
                    }else{
                        t.videoDownloadStatus=TrackRemote.DOWNLOAD_STATUS_PREPARING;
                    }
                    // Final failure bundles also carry the no-space flag, the track and the engine
                    // id so the caller can offer its own retry.
                    b.putBoolean(StringGetter.get(this,R.string.nospace_string),nospace);
                    b.putSerializable(StringGetter.get(this, R.string.intent_extra_track), t);
                    b.putInt(StringGetter.get(this,R.string.intent_extra_engine_id), engineId);
                    receiver.send(FAILED, b);
                    mBuilder.setContentTitle(t.title)
                            .setContentText(nospace? StringGetter.get(this, R.string.string_resource_039): StringGetter.get(this, R.string.string_resource_065))
                            .setProgress(0, 0, false)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setOngoing(false);
                    // Tapping the notification resends the original download intent to this
                    // service; request code t.id gives each track its own pending intent, and
                    // FLAG_UPDATE_CURRENT refreshes its extras.
                    PendingIntent resultPendingIntent =
                            PendingIntent.getService(
                                    this,
                                    t.id,
                                    intent,
                                    PendingIntent.FLAG_UPDATE_CURRENT
                            );
                    mBuilder.setContentIntent(resultPendingIntent);
                    mBuilder.setAutoCancel(true);
                    mNotifyManager.notify((type==DownloaderBase.TYPE_AUDIO?0:1000)+ t.id, mBuilder.build());
                    stopSelf(startId);
                }
            }
        }
    }
    /**
     * Null-safe; the result of delete is not checked.
     */
    private void deleteFile(File file) {
        if (file != null && file.exists()) {
            file.delete();
        }
    }
    /**
     * True only when there is an active network and it reports being connected.
     */
    public boolean isOnline() {
        ConnectivityManager cm =(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Picks a file name that does not exist yet in the download directory, creating missing parent
     * directories but not the file itself.
     */
    private File getFile(TrackRemote t,int type){
        File file;
        File dir = MainActivity.getDir(this);
        if (dir != null) {
            String savePath = dir.getAbsolutePath();
            String fileName = t.title+(type==DownloaderBase.TYPE_AUDIO?StringGetter.get(this,R.string.mp3_extension_string):StringGetter.get(this,R.string.avi_extension_string));
            // Every reserved character becomes the alt_tire replacement string, so the name is
            // usable as a single path segment.
            fileName = fileName.replaceAll(RESERVED_CHARS,StringGetter.get(this , R.string.alt_tire_string));
            file = new File(savePath + StringGetter.get(this,R.string.slash_string) + fileName);
            file.getParentFile().mkdirs();
            int i = 0;
            while (file.exists()) {
                // Drops the last four characters of the name, the extension, then appends the
                // parantez_ac text, a counter starting at 1 and a type-specific ending; i rises
                // until a free name is found.
                file = new File(savePath + StringGetter.get(this,R.string.slash_string) + fileName.substring(0, fileName.length() - 4) + StringGetter.get(this,R.string.parantez_ac) + (++i) + (type==DownloaderBase.TYPE_AUDIO?StringGetter.get(this,R.string.mp3_filename_part_string):StringGetter.get(this,R.string.mp4_filename_part_string)));
            }
            return file;

        }
        return null;
    }

    /**
     * Performs one transfer; it holds the start intent and startId so it can stop the service on
     * success and hand the intent to onFailed for a resend.
     */
    private class DownloadRunnable implements Runnable {

        private TrackRemote t;
        private File file;
        private ResultReceiver receiver;
        private int type;
        private int startId;
        private Intent intent;
        private Context context;
        private int engine;

        DownloadRunnable(TrackRemote t,final File file, ResultReceiver receiver, int type, int startId,Intent intent,Context context,int engine) {
            this.t = t;
            this.file = file;
            this.receiver = receiver;
            this.type=type;
            this.startId=startId;
            this.intent=intent;
            this.context=context;
            this.engine=engine;
        }

        @Override
        public void run() {
            try {
                final NotificationManager mNotifyManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
                int count;

                // The track must already hold a resolved download link; a malformed one throws and
                // goes to onFailed.
                URL url = new URL(t.resolvedDownloadLink);
                HttpURLConnection   connection = (HttpURLConnection) url.openConnection();
                // Timeouts are in milliseconds; a timeout raises SocketTimeoutException, which
                // onFailed sends to the retry path.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(20000);
                // For engine 0 redirects are not followed automatically, so the 301/302 check
                // below handles them; other engines keep the default.
                if(engine==0)
                    connection.setInstanceFollowRedirects(false);
                // getResponseCode sends the request, so the first connection is already open when
                // this runs.
                if(connection.getResponseCode()==301||connection.getResponseCode()==302) {
                    String location = connection.getHeaderField(StringGetter.get(context,R.string.string_location_name));
                    if (location != null) {
                        connection.disconnect();
                        // The Location value has its space text replaced by the percent-twenty
                        // text; only one redirect hop is followed, and the new connection gets the
                        // same timeouts.
                        connection = (HttpURLConnection) new URL(location.replace(StringGetter.get(context,R.string.string_space_name), StringGetter.get(context,R.string.string_percenttwenty_name))).openConnection();
                        connection.setConnectTimeout(10000);
                        connection.setReadTimeout(20000);
                    }
                }
                // Opens the redirected connection; for one that is already open it changes
                // nothing.
                connection.connect();
                long lengthOfFile = connection.getContentLength();
                // An unknown length (-1) or any body under 1000 bytes is treated as a failed
                // download and goes to onFailed.
                if(lengthOfFile<1000){
                    throw new Exception(StringGetter.get(context,R.string.exception_length));
                }
                InputStream input = new BufferedInputStream(connection.getInputStream());
                OutputStream output = new FileOutputStream(file);
                mBuilder.setContentTitle(t.title)
                        .setContentText(StringGetter.get(ServiceDownloadCustom.this, R.string.string_resource_042))
                        .setContentIntent(fakeIntent)
                        .setProgress(100, 0, true)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setOngoing(true);
                byte data[] = new byte[1024];
                long total = 0;
                int lastProgress=-1;
                // Starting at -50 makes the first computed percentage pass both the send and the
                // notify checks.
                int lastSentProgress=-50;
                int lastNotifiedProgress=-50;
                while ((count = input.read(data)) != -1) {
                    // Thread.interrupted clears the flag; no CANCELLED is sent here because
                    // stopThread already sent it.
                    if(Thread.interrupted()){
                        output.flush();
                        output.close();
                        input.close();
                        connection.disconnect();
                        mNotifyManager.cancel((type==DownloaderBase.TYPE_AUDIO?0:1000)+t.id);
                        stopSelf(startId);
                        deleteFile(file);
                        return;
                    }
                    total += count;
                    // publishing the progress....
                    final int progress = (int) (total * 100 / lengthOfFile);
                    if (lastProgress!=progress) {
                        // Sends at most one UPDATE_PROGRESS per percentage step, each carrying the
                        // track.
                        if (lastSentProgress <= progress - 1) {
                            Bundle b = new Bundle();
                            b.putInt(StringGetter.get(context, R.string.handler_progress), progress);
                            b.putInt(StringGetter.get(ServiceDownloadCustom.this,R.string.id_string_name), t.id);
                            b.putInt(StringGetter.get(context,R.string.intent_extra_download_type), type);
                            b.putSerializable(StringGetter.get(context,R.string.intent_extra_track), t);
                            receiver.send(UPDATE_PROGRESS, b);
                            lastSentProgress=progress;
                        }
                        // The notification updates only when progress has moved 10 points since
                        // the last update; notifying at 0 means the next is at 10 or later.
                        if (lastNotifiedProgress <= progress - 10) {//prog update after every 10 percent
                            mBuilder.setProgress(100, progress, false)
                                    .setContentText(StringGetter.get(ServiceDownloadCustom.this, R.string.string_resource_042))
                                    .setOngoing(true);
                            mNotifyManager.notify((type == DownloaderBase.TYPE_AUDIO ? 0 : 1000) + t.id, mBuilder.build());
                            lastNotifiedProgress=progress;
                        }
                        lastProgress=progress;
                    }
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();
                connection.disconnect();
                // Completion reuses UPDATE_PROGRESS with progress 100 and also carries the
                // finished file.
                Bundle completed = new Bundle();
                completed.putInt(StringGetter.get(context,R.string.handler_progress), 100);
                completed.putInt(StringGetter.get(ServiceDownloadCustom.this,R.string.id_string_name), t.id);
                completed.putSerializable(StringGetter.get(context,R.string.handler_file), file);
                completed.putSerializable(StringGetter.get(context,R.string.intent_extra_track), t);
                completed.putInt(StringGetter.get(context,R.string.intent_extra_download_type), type);
                receiver.send(UPDATE_PROGRESS, completed);
                //tagging
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ServiceDownloadCustom.this);
                // Stays -1 if the heap measurement in the catch block fails, so the logged value
                // becomes 0.
                long availHeapSize=-1;
                try{
                    if (file != null && file.exists() && type==DownloaderBase.TYPE_AUDIO) {

                        Runtime runtime = Runtime.getRuntime();
                        long usedMem=(runtime.totalMemory() - runtime.freeMemory());
                        long maxHeap=runtime.maxMemory();
                        long availHeap = maxHeap - usedMem;
                        // only tag files under 30MB when enough heap is free
                        if(file.length()<10*3*1024*1024) {
                            // Needs 5 MiB plus twice the file size of free heap; an 8 MiB file
                            // needs more than 21 MiB free.
                            if (availHeap > 5*1024*1024 + (file.length() * 2)) {
                                 (new UtilTagger(t, file, context, prefs.getBoolean(StringGetter.get(ServiceDownloadCustom.this, R.string.settings_thumb_key), false), prefs.getBoolean(StringGetter.get(ServiceDownloadCustom.this, R.string.settings_tag_key), true))).setAlbum();
                            }else{
                                MainActivity.addEvent(String.format(StringGetter.get(context,R.string.log_heap_free), file.length() / 1024, availHeap / 1024));
                                MainActivity.report(null);
                            }
                        }
                    }
                }catch(Throwable e){
                    try {
                        Runtime runtime = Runtime.getRuntime();
                        long usedMem=(runtime.totalMemory() - runtime.freeMemory());
                        long maxHeap=runtime.maxMemory();
                        availHeapSize = maxHeap - usedMem;
                        System.gc();
                    }catch (Throwable e2){e2.printStackTrace();}
                    MainActivity.addEvent(String.format(StringGetter.get(context,R.string.log_heap_free), file.length() / 1024, availHeapSize / 1024));
                    MainActivity.report(e);
                    e.printStackTrace();
                }
                //media scan
                try {
                    // Scan failures are only printed; the download stays completed.
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri contentUri = FileProviderUtil.getUriForIntent(context, file);
                    FileProviderUtil.setPermission(mediaScanIntent);
                    mediaScanIntent.setData(contentUri);
                    context.sendBroadcast(mediaScanIntent);
                    new UtilMediaScannerCustom(getApplicationContext(), file);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //save to local db
                try {
                    if (file != null) {
                        // Database failures are only printed, so the file can exist without a
                        // local record.
                        UtilDatabaseMusic.getInstance(context).addDownload(t.videoId, file.getAbsolutePath(), t.title, type);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //final update
                if (prefs.getBoolean(StringGetter.get(ServiceDownloadCustom.this, R.string.settings_clear_key), false)) {
                    mNotifyManager.cancel((type == DownloaderBase.TYPE_AUDIO ? 0 : 1000) + t.id);
                } else {
                    // keep the notification; tapping it opens the downloaded file
                    mBuilder.setContentIntent(fakeIntent);
                    mBuilder.setContentText(StringGetter.get(ServiceDownloadCustom.this, R.string.string_resource_064))
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setProgress(0, 0, false)
                            .setOngoing(false);
                    // This local intent shadows the start intent field; it views the file through
                    // a FileProviderUtil URI with a MIME type chosen by download type.
                    Intent intent=new Intent();
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if(type==DownloaderBase.TYPE_AUDIO) {
                        intent.setDataAndType(FileProviderUtil.getUriForIntent(context,file),StringGetter.get(context,R.string.audio_mpeg));
                    }else if(type==DownloaderBase.TYPE_VIDEO){
                        intent.setDataAndType(FileProviderUtil.getUriForIntent(context,file),StringGetter.get(context,R.string.video_mpeg));
                    }
                    FileProviderUtil.setPermission(intent);
                    PendingIntent resultPendingIntent =
                            PendingIntent.getActivity(
                                    context,
                                    0,
                                    intent,
                                    PendingIntent.FLAG_UPDATE_CURRENT
                            );
                    mBuilder.setContentIntent(resultPendingIntent);
                    mBuilder.setAutoCancel(true);
                    mNotifyManager.notify((type == DownloaderBase.TYPE_AUDIO ? 0 : 1000) + t.id, mBuilder.build());
                }
                // Stops the service only if this was the most recent start request.
                stopSelf(startId);
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception before the post-download steps ends here; onFailed deletes the
                // partial file and decides between retry and final failure.
                onFailed(file,intent,e,t,type,startId,engine);
            }
        }
    }
}
