/*
 * Plays one track at a time with ExoPlayer, either a remote track (using a local copy when one
 * exists) or a downloaded local file, and reports playback events to a ResultReceiver supplied by
 * the caller. Start intents go through onStartCommand, which calls init or initDownloaded to
 * release the old player and build a new one, then prepare to attach the media source. ExoPlayer
 * callbacks in onPlayerStateChanged then send started, finished and buffer codes and drive the
 * progressUpdater chain. The fields player, receiver, trackRemote and trackLocal are shared by all
 * paths; after a play intent at most one of the two track fields is set. An incoming call, a
 * notification tap or a player error stops playback through stopMusic.
 */
package com.evdevio.mvt;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.File;

public class ServicePlayCustom extends ServicePlay implements Player.EventListener {

    /**
     * Result codes passed to receiver.send for remote tracks; each bundle carries the track's int
     * id.
     */
    public static final int UPDATE_PLAY_STATE_FINISHED = 8200;
    public static final int UPDATE_PLAY_STATE_STARTED = 8201;
    public static final int UPDATE_PLAY_BUFFER = 8202;
    public static final int UPDATE_PLAY_PROGRESS = 8203;
    public static final int UPDATE_PLAY_STATE_ERROR = 8204;

    /**
     * Result codes for downloaded tracks; these bundles carry the videoId string.
     * MISSING_FILE_DOWNLOADED is sent when a local track's path does not exist on disk.
     */
    public static final int UPDATE_PLAY_STATE_FINISHED_DOWNLOADED = 8270;
    public static final int UPDATE_PLAY_STATE_STARTED_DOWNLOADED = 8271;
    public static final int UPDATE_PLAY_PROGRESS_DOWNLOADED = 8273;
    public static final int MISSING_FILE_DOWNLOADED = 8274;

    /**
     * Returned from onBind so bound clients can reach this instance through getService.
     */
    private final IBinder mBinder = new ServiceBinder();

    /**
     * Every notification from this service uses id 0, so each new one replaces the last and
     * cancel(0) clears it.
     */
    NotificationManager mNotifyManager;
    NotificationCompat.Builder mBuilder;
    /**
     * Stays null until a start intent carries the receiver extra; every report checks it first, so
     * events before then are dropped.
     */
    ResultReceiver receiver;
    SimpleExoPlayer player;
    /**
     * Last playbackState seen in onPlayerStateChanged.
     */
    int state;
    /**
     * Whichever of these two is non-null decides which codes and keys a report uses; when both are
     * set, the remote branch is checked first everywhere except onPlayerError.
     */
    private TrackRemote trackRemote;
    private TrackLocal trackLocal;

    private int length = 0;
    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * service.
     */
    private Handler handler = new Handler();
    /**
     * Registered in onCreate and unregistered in onDestroy with LISTEN_NONE.
     */
    private final PhoneStateListener teleListener = new TeleListener();

    /**
     * Reschedules itself every second only while the player exists and is set to play. Once
     * playback stops, the track ends or the player is released, the chain ends, and it restarts
     * only when the player next reaches STATE_READY, which replaces any chain still pending.
     */
    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (receiver != null && trackRemote != null && player != null && player.getPlayWhenReady()) {
                Bundle bundle = new Bundle();
                bundle.putInt(StringGetter.get(ServicePlayCustom.this,R.string.id_string_name),trackRemote.id);
                // The float casts avoid integer division that would yield 0 before the end; for
                // example, position 30000 ms of duration 120000 ms gives 0.25 * 100 = 25.
                bundle.putInt(StringGetter.get(ServicePlayCustom.this,R.string.handler_progress),(int)(((float)player.getCurrentPosition()/(float)player.getDuration())*100));
                receiver.send(UPDATE_PLAY_PROGRESS,bundle);
                handler.postDelayed(this,1000);
            }else if (receiver != null && trackLocal != null && player != null && player.getPlayWhenReady()) {
                Bundle bundle = new Bundle();
                bundle.putString(StringGetter.get(ServicePlayCustom.this,R.string.handler_video_id),trackLocal.videoId);
                bundle.putInt(StringGetter.get(ServicePlayCustom.this,R.string.handler_progress),(int)(((float)player.getCurrentPosition()/(float)player.getDuration())*100));
                receiver.send(UPDATE_PLAY_PROGRESS_DOWNLOADED,bundle);
                handler.postDelayed(this,1000);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
            if (telephonyManager != null)
                telephonyManager.listen(teleListener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Builds a first player with no track so that player is non-null before any start intent
        // arrives.
        init(null);
    }

    /**
     * Resets playback for a new remote track: releases the old player, tells the receiver the
     * previous track finished, clears trackLocal, cancels the notification and builds a fresh
     * player set to play. The caller must assign trackRemote and call prepare afterwards.
     */
    private void init(TrackRemote newTrack){
        // Stop player if necessary and reset it
        if(player != null){
            // Stop runs only while the player is set to play; release always runs. If release
            // throws, player keeps its old reference until it is reassigned below.
            try{
                if(player.getPlayWhenReady()){
                    player.stop();
                }
                player.release();
                player = null;
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // Stop playing music when running another one
        if(receiver != null && trackRemote != null ){
            // A remote finish is reported only when switching to a different id; replaying the
            // same id sends nothing.
            if(newTrack != null && newTrack.id != trackRemote.id){
                // Stop music
                Bundle bundle = new Bundle();
                bundle.putInt(StringGetter.get(ServicePlayCustom.this,R.string.id_string_name),trackRemote.id);
                receiver.send(UPDATE_PLAY_STATE_FINISHED,bundle);
            }
        }else if(receiver != null && trackLocal != null ){
            // Stop downloaded music
            Bundle bundle = new Bundle();
            bundle.putString(StringGetter.get(ServicePlayCustom.this,R.string.handler_video_id),trackLocal.videoId);
            receiver.send(UPDATE_PLAY_STATE_FINISHED_DOWNLOADED,bundle);
        }
        // Cleared so later callbacks fall to the remote branch once the caller sets trackRemote.
        trackLocal = null;
        // Prepare notification manager and clear it
        if (mNotifyManager == null) {
            mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        mNotifyManager.cancel(0);
        // Initialize the player
        ExoTrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory();
        TrackSelector trackSelector =
                new DefaultTrackSelector(videoTrackSelectionFactory);
        // The player registers this service as its listener and starts as soon as it is prepared,
        // because playWhenReady is set to true.
        player = new SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).build();
        // Add ourselves as listeners
        player.addListener(this);
        // Start when ready
        player.setPlayWhenReady(true);
    }

    /**
     * Builds a progressive media source for either a file Uri or an http link and hands it to the
     * current player. It requires the player created by init or initDownloaded, and playback
     * begins when the player reaches READY.
     */
    private void prepare(Uri uri){
        // Produces DataSource instances through which media data is loaded.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        DataSource.Factory dataSourceFactory =
                new DefaultDataSourceFactory(this, Util.getUserAgent(this, "MYT"), bandwidthMeter);
        // Produces Extractor instances for parsing the media data.
        ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        // This is the MediaSource representing the media to be played.
        MediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(uri);
        // Prepare the player with the source.
        player.prepare(videoSource);

    }

    /**
     * Mirror of init for downloaded tracks: tracks are compared by videoId string rather than int
     * id, and trackRemote is cleared. newTrack.videoId must be non-null when both tracks are
     * present, or equals cannot be called.
     */
    private void initDownloaded(TrackLocal newTrack){
        // Stop player if necessary and reset it
        if(player != null){
            try{
                if(player.getPlayWhenReady()){
                    player.stop();
                }
                player.release();
                player = null;
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // Stop playing downloaded music when running another one
        if(receiver != null && trackLocal != null ){
            // Replaying the same videoId sends no finish report.
            if(newTrack != null && ! newTrack.videoId.equals(trackLocal.videoId)){
                // Stop downloaded music
                Bundle bundle = new Bundle();
                bundle.putString(StringGetter.get(ServicePlayCustom.this,R.string.handler_video_id),trackLocal.videoId);
                receiver.send(UPDATE_PLAY_STATE_FINISHED_DOWNLOADED,bundle);
            }
        }else if(receiver != null && trackRemote != null ){
            // Stop music
            Bundle bundle = new Bundle();
            bundle.putInt(StringGetter.get(ServicePlayCustom.this,R.string.id_string_name),trackRemote.id);
            receiver.send(UPDATE_PLAY_STATE_FINISHED,bundle);
        }
        // Cleared so the local branch handles later callbacks once the caller sets trackLocal.
        trackRemote = null;
        // Prepare notification manager and clear it
        if (mNotifyManager == null) {
            mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        mNotifyManager.cancel(0);
        // Initialize the player
        ExoTrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory();
        TrackSelector trackSelector =
                new DefaultTrackSelector(videoTrackSelectionFactory);
        player = new SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).build();
        // Add ourselves as listeners
        player.addListener(this);
        // Start when ready
        player.setPlayWhenReady(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try{
            // A stop intent comes from tapping the notification built below.
            if(null != intent && intent.hasExtra(StringGetter.get(ServicePlayCustom.this,R.string.intent_extra_stop))){
                stopMusic();
                if(receiver != null && trackRemote != null ){
                    // Stop playing music when running
                    Bundle bundle = new Bundle();
                    bundle.putInt(StringGetter.get(ServicePlayCustom.this,R.string.id_string_name),trackRemote.id);
                    receiver.send(UPDATE_PLAY_STATE_FINISHED,bundle);
                }
                return START_NOT_STICKY;
            }else if(null != intent && intent.hasExtra(StringGetter.get(ServicePlayCustom.this,R.string.intent_extra_receiver))){
                receiver = intent.getParcelableExtra(StringGetter.get(ServicePlayCustom.this,R.string.intent_extra_receiver));
            }

            // Play a remote track
            // Also check if the user downloaded the track before
            if(null != intent && intent.hasExtra(StringGetter.get(ServicePlayCustom.this,R.string.intent_extra_track))){
                // init runs before trackRemote is overwritten so it can compare the new id with
                // the old one.
                init((TrackRemote) intent.getExtras().get(StringGetter.get(ServicePlayCustom.this,R.string.intent_extra_track)));
                trackRemote = (TrackRemote) intent.getExtras().get(StringGetter.get(ServicePlayCustom.this,R.string.intent_extra_track));
                // Prepare notification builder; tapping it stops the playback
                Intent notificationIntent = new Intent(this,ServicePlayCustom.class );
                notificationIntent.putExtra(StringGetter.get(ServicePlayCustom.this,R.string.intent_extra_stop),true);
                // Request code 0 with no flags for both notification paths, so both point at the
                // same stop intent.
                PendingIntent contentIntent = PendingIntent.getService(this, 0, notificationIntent,0);
                mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mBuilder = new NotificationCompat.Builder(getBaseContext());
                mBuilder.setContentTitle(trackRemote.title)
                        .setContentText(StringGetter.get(ServicePlayCustom.this,R.string.string_resource_066))
                        .setContentIntent(contentIntent)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setOngoing(true);
                mNotifyManager.notify(0, mBuilder.build());
                // Set the player source
                // check if the track's audio file has finished downloading
                if(trackRemote.audioDownloadStatus == TrackRemote.DOWNLOAD_STATUS_COMPLETED
                        && trackRemote.audioFile != null
                        && trackRemote.audioFile.exists()){
                    prepare(Uri.fromFile(trackRemote.audioFile));
                    // The early return skips the database lookup below.
                    return START_NOT_STICKY;
                }
                // check if the track is in the local database
                if(trackRemote.isAudioDownloadedBefore()){
                    try {
                        // Get downloaded track
                        String uriPath = UtilDatabaseMusic.getInstance(this).getPath(trackRemote.videoId,DownloaderBase.TYPE_AUDIO);
                        File file = new File(uriPath);
                        // Check if it physically exists
                        if(file.exists()){
                            // Play it
                            prepare(Uri.fromFile(file));
                            return START_NOT_STICKY;
                        }else{
                            // Offline check failed, play from the remote link
                            prepare(Uri.parse( trackRemote.resolvedDownloadLink));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Offline check failed, play from the remote link
                        prepare(Uri.parse( trackRemote.resolvedDownloadLink));
                    }
                }else{
                    // Play from the remote link
                    prepare(Uri.parse( trackRemote.resolvedDownloadLink));
                }

            }else if(null != intent && intent.hasExtra(StringGetter.get(ServicePlayCustom.this,R.string.intent_extra_trackfile))){
                // Play downloaded music only
                initDownloaded((TrackLocal) intent.getExtras().get(StringGetter.get(ServicePlayCustom.this,R.string.intent_extra_trackfile)));
                // initDownloaded runs before trackLocal is replaced, for the same videoId
                // comparison.
                trackLocal = (TrackLocal) intent.getExtras().get(StringGetter.get(ServicePlayCustom.this,R.string.intent_extra_trackfile));
                // Prepare notification builder; tapping it stops the playback
                Intent notificationIntent = new Intent(this,ServicePlayCustom.class );
                notificationIntent.putExtra(StringGetter.get(ServicePlayCustom.this,R.string.intent_extra_stop),true);
                PendingIntent contentIntent = PendingIntent.getService(this, 0, notificationIntent,0);
                // Ensure the file exists in the disk
                String path = trackLocal.path;
                File file = new File(path);
                // With a missing file there is no notification and no prepare, so the new player
                // stays idle without a source, and only MISSING_FILE_DOWNLOADED is reported.
                if(file.exists()) {
                    mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    mBuilder = new NotificationCompat.Builder(getBaseContext());
                    mBuilder.setContentTitle(trackLocal.title)
                            .setContentText(StringGetter.get(ServicePlayCustom.this, R.string.string_resource_066))
                            .setContentIntent(contentIntent)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setOngoing(true);
                    mNotifyManager.notify(0, mBuilder.build());
                    // Set the player source
                    prepare(Uri.fromFile(new File(path)));
                }else{
                    // Notify the user the file is missing
                    if(receiver != null && trackLocal != null ){
                        Bundle bundle = new Bundle();
                        bundle.putString(StringGetter.get(ServicePlayCustom.this,R.string.handler_video_id),trackLocal.videoId);
                        bundle.putString(StringGetter.get(ServicePlayCustom.this,R.string.title_string_name),trackLocal.title);
                        receiver.send(MISSING_FILE_DOWNLOADED,bundle);
                    }
                }
            }
        }catch (IllegalArgumentException | SecurityException | IllegalStateException e){
            e.printStackTrace();
        }
        // START_NOT_STICKY means the system will not recreate the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void stopMusic() {
        try{
            if (player != null) {
                try {
                    if(player.getPlayWhenReady()) {
                        player.stop();
                    }
                    player.release();
                } finally {
                    player = null;
                }
            }
            if (receiver != null && trackRemote != null) {
                // Music has stopped
                Bundle bundle = new Bundle();
                bundle.putInt(StringGetter.get(ServicePlayCustom.this,R.string.id_string_name),trackRemote.id);
                receiver.send(UPDATE_PLAY_STATE_FINISHED, bundle);
            }else if(receiver != null && trackLocal != null ){
                // Stop downloaded music
                Bundle bundle = new Bundle();
                bundle.putString(StringGetter.get(ServicePlayCustom.this,R.string.handler_video_id),trackLocal.videoId);
                receiver.send(UPDATE_PLAY_STATE_FINISHED_DOWNLOADED,bundle);
            }
            if(mNotifyManager != null)
                mNotifyManager.cancel(0);
            else{
                // Falls back to a fresh NotificationManager when none has been fetched yet.
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancel(0);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // Seek player to percentage of progress
    @Override
    public void setPosition(int pos) {
        if (player != null && player.getPlayWhenReady()) {
            // pos is a percentage. Integer division happens first: duration 200000 ms and pos 25
            // give 2000 * 25 = 50000 ms; a duration under 100 ms gives 0. Nothing happens while
            // paused.
            player.seekTo(player.getDuration()/100 * pos);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null)
            telephonyManager.listen(teleListener, PhoneStateListener.LISTEN_NONE);
        if (player != null) {
            try {
                player.stop();
                player.release();
            } finally {
                player = null;
            }
        }
    }

    /**
     * These empty callbacks only satisfy Player.EventListener.
     */
    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        state = playbackState;
        // READY can fire again after buffering or a seek, so the started report may be sent
        // several times for one track.
        if (state == Player.STATE_READY) {
            if(receiver != null && trackRemote != null ){
                // Start playing music when running
                Bundle bundle = new Bundle();
                bundle.putInt(StringGetter.get(ServicePlayCustom.this,R.string.id_string_name),trackRemote.id);
                bundle.putString(StringGetter.get(ServicePlayCustom.this,R.string.title_string_name),trackRemote.title);
                // isnetwork is true only when neither the completed-download check nor the
                // downloaded-before check holds, which matches the source choice in
                // onStartCommand, except that file existence is not rechecked here.
                bundle.putBoolean(StringGetter.get(ServicePlayCustom.this,R.string.handler_isnetwork),trackRemote.audioDownloadStatus != TrackRemote.DOWNLOAD_STATUS_COMPLETED && !trackRemote.isAudioDownloadedBefore());
                receiver.send(UPDATE_PLAY_STATE_STARTED,bundle);
            }else if(receiver != null && trackLocal != null ){
                // Start downloaded music
                Bundle bundle = new Bundle();
                bundle.putString(StringGetter.get(ServicePlayCustom.this,R.string.handler_video_id),trackLocal.videoId);
                bundle.putString(StringGetter.get(ServicePlayCustom.this,R.string.title_string_name),trackLocal.title);
                bundle.putBoolean(StringGetter.get(ServicePlayCustom.this,R.string.handler_isnetwork),false);
                receiver.send(UPDATE_PLAY_STATE_STARTED_DOWNLOADED,bundle);
            }
            // Removing before posting keeps at most one progress chain alive.
            handler.removeCallbacks(progressUpdater);
            handler.post(progressUpdater);
        }else if(state == Player.STATE_ENDED){
            // Stops the progress chain before reporting the end and clearing the notification.
            handler.removeCallbacks(progressUpdater);
            if(receiver != null && trackRemote != null ){
                // Music has stopped
                Bundle bundle = new Bundle();
                bundle.putInt(StringGetter.get(ServicePlayCustom.this,R.string.id_string_name),trackRemote.id);
                receiver.send(UPDATE_PLAY_STATE_FINISHED,bundle);
            }else if(receiver != null && trackLocal != null ){
                // Stop downloaded music
                Bundle bundle = new Bundle();
                bundle.putString(StringGetter.get(ServicePlayCustom.this,R.string.handler_video_id),trackLocal.videoId);
                receiver.send(UPDATE_PLAY_STATE_FINISHED_DOWNLOADED,bundle);
            }
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(0);
        }else if(state == Player.STATE_BUFFERING && receiver != null && trackRemote != null){
            Bundle bundle = new Bundle();
            bundle.putInt(StringGetter.get(ServicePlayCustom.this,R.string.id_string_name),trackRemote.id);
            bundle.putInt(StringGetter.get(ServicePlayCustom.this,R.string.handler_progress),player.getBufferedPercentage());
            receiver.send(UPDATE_PLAY_BUFFER,bundle);
        }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        if (receiver != null && (trackLocal != null || trackRemote != null)) {
            Bundle bundle = new Bundle();
            bundle.putString(StringGetter.get(ServicePlayCustom.this,R.string.handler_video_id),trackLocal != null ? trackLocal.videoId : trackRemote.videoId);
            receiver.send(UPDATE_PLAY_STATE_ERROR,bundle);
        }
        stopMusic();
    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onSeekProcessed() {

    }

    /**
     * Only the ringing state stops playback; other states are ignored, and nothing resumes
     * playback after the call.
     */
    class TeleListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    stopMusic();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * getService is package-private, so only classes in this package can reach the instance
     * through the binder.
     */
    public class ServiceBinder extends Binder {
        ServicePlayCustom getService() {
            return ServicePlayCustom.this;
        }
    }

}
