/*
 * Background audio playback for two kinds of play requests that arrive as onStartCommand intents.
 * A TrackRemote plays from its finished download file, from a stored download path, or from its
 * resolved network link. A TrackLocal plays from its file path. Each request makes init or
 * initDownloaded rebuild the one MediaPlayer, report the previous track as finished and clear the
 * other track kind. Play state, buffering, progress and errors go to a ResultReceiver taken from
 * the intent. An ongoing notification with id 0 sends a stop intent back, an incoming call stops
 * playback, and bound clients reach pause, resume and seek through ServiceBinder.
 */
package com.evdevio.mvt;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.IOException;

/**
 * Implements OnErrorListener so that each player built by init or initDownloaded reports playback
 * errors through onError.
 */
public class ServicePlayOld extends ServicePlay implements MediaPlayer.OnErrorListener {
    /**
     * Returned from onBind; its getService hands bound clients this same instance, so their
     * pauseMusic or setPosition calls act on the shared player.
     */
    private final IBinder mBinder = new ServiceBinder();
    /**
     * Replaced by each init or initDownloaded and set to null by stopMusic and onDestroy, so
     * pauseMusic and resumeMusic need a play request before them.
     */
    MediaPlayer mPlayer;
    /**
     * Playback position in ms saved by pauseMusic and restored by resumeMusic. It is 0 until the
     * first pause of each track.
     */
    private int length = 0;
    /**
     * Registered for call state in onCreate and unregistered in onDestroy.
     */
    private final PhoneStateListener teleListener = new TeleListener();

    NotificationCompat.Builder mBuilder;
    /**
     * Cached notification service. init and initDownloaded fetch it when null before they cancel
     * notification 0, and stopMusic looks it up afresh if it is still null.
     */
    NotificationManager mNotifyManager;
    /**
     * Set only from an intent that carries the receiver extra and kept across later intents
     * without it; every status report below is skipped while it is null.
     */
    ResultReceiver receiver;

    /**
     * init clears trackLocal and initDownloaded clears trackRemote, and onStartCommand then
     * assigns the new track, so after a play request only the matching one of these two is set.
     */
    private TrackRemote trackRemote;
    private TrackLocal trackLocal;

    /**
     * Result codes for a TrackRemote; their bundles name the track by its int id under the
     * id_string_name key.
     */
    public static final int UPDATE_PLAY_STATE_FINISHED = 8200;
    public static final int UPDATE_PLAY_STATE_STARTED = 8201;
    public static final int UPDATE_PLAY_BUFFER = 8202;
    public static final int UPDATE_PLAY_PROGRESS = 8203;
    public static final int UPDATE_PLAY_STATE_ERROR = 8204;

    /**
     * Result codes for a TrackLocal; their bundles name the track by its videoId string under
     * handler_video_id, and MISSING_FILE_DOWNLOADED also carries the title.
     */
    public static final int UPDATE_PLAY_STATE_FINISHED_DOWNLOADED = 8270;
    public static final int UPDATE_PLAY_STATE_STARTED_DOWNLOADED = 8271;
    public static final int UPDATE_PLAY_PROGRESS_DOWNLOADED = 8273;
    public static final int MISSING_FILE_DOWNLOADED = 8274;

    /**
     * Created while the service object is constructed, so it runs progressRunnable on the looper
     * of the thread that constructs the service.
     */
    private Handler handler = new Handler();

    /**
     * Sends the playback percentage once per run for whichever track kind is set, checking the
     * remote track first. Example: at 30000 ms of a 120000 ms track, 30000f/120000f is 0.25, and
     * times 100 gives 25.
     */
    Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (receiver!=null && trackRemote!=null && mPlayer!=null && mPlayer.isPlaying()) {
                Bundle resultData = new Bundle();
                resultData.putInt(StringGetter.get(ServicePlayOld.this, R.string.id_string_name), trackRemote.id);

                resultData.putInt(StringGetter.get(ServicePlayOld.this, R.string.handler_progress), (int)(((float) mPlayer.getCurrentPosition()/(float) mPlayer.getDuration())*100));
                receiver.send(ServicePlayOld.UPDATE_PLAY_PROGRESS, resultData);

                // The loop reschedules itself each second only while playing. It ends on the first
                // tick with no playback and is started again from onPrepared or resumeMusic.
                ServicePlayOld.this.handler.postDelayed(progressRunnable, 1000);
            } else if (receiver!=null && trackLocal!=null && mPlayer!=null && mPlayer.isPlaying()) {
                Bundle resultData = new Bundle();
                resultData.putString(StringGetter.get(ServicePlayOld.this, R.string.handler_video_id), trackLocal.videoId);

                resultData.putInt(StringGetter.get(ServicePlayOld.this, R.string.handler_progress), (int)(((float) mPlayer.getCurrentPosition()/(float) mPlayer.getDuration())*100));
                receiver.send(UPDATE_PLAY_PROGRESS_DOWNLOADED, resultData);

                handler.postDelayed(progressRunnable, 1000);
            }
        }
    };

    @Override
    public IBinder onBind(Intent i) {
        return this.mBinder;
    }

    public class ServiceBinder extends Binder {

        ServicePlayOld getService() {
            return ServicePlayOld.this;
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Registering for call state can throw; a failure is only logged and startup continues
        // without the call listener.
        try {
            TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

            if (telephonyManager != null) {
                telephonyManager.listen(teleListener,
                        PhoneStateListener.LISTEN_CALL_STATE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The receiver field is still null at this point, so this call only builds the first
        // player and cancels notification 0 without sending any report.
        init(null);
    }


    /**
     * Tears down the current player and builds a fresh one wired for a remote track.
     * onStartCommand must assign trackRemote after this call, because the finish report compares
     * newTrack with the trackRemote still held.
     */
    private void init(TrackRemote newTrack) {
        // Errors during stop or release are only logged, so a fresh player is still created below.
        if (this.mPlayer != null) {
            try {
                if (mPlayer.isPlaying()) {
                    mPlayer.stop();
                }

                mPlayer.release();
                mPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A current remote track is reported finished only when the new track has a different id:
        // with current id 7, a new id 7 sends nothing and a new id 9 sends FINISHED for 7. A
        // current local track is always reported finished.
        if (receiver!=null && trackRemote!=null) {
            if (newTrack!=null && newTrack.id!=trackRemote.id)  {
                Bundle resultData = new Bundle();
                resultData.putInt(StringGetter.get(ServicePlayOld.this, R.string.id_string_name), trackRemote.id);
                receiver.send(UPDATE_PLAY_STATE_FINISHED, resultData);
            }
        } else if (receiver!=null && trackLocal!=null) {
            Bundle resultData = new Bundle();
            resultData.putString(StringGetter.get(ServicePlayOld.this, R.string.handler_video_id), trackLocal.videoId);
            receiver.send(UPDATE_PLAY_STATE_FINISHED_DOWNLOADED, resultData);
        }

        this.trackLocal = null;
        // Resets the pause position so the new track does not resume at the old track's offset.
        length = 0;
        if (mNotifyManager == null) {
            mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        mNotifyManager.cancel(0);

        mPlayer = new MediaPlayer();

        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayer.setOnErrorListener(this);

        // Playback begins only here, once the source is ready. Pending ticks are removed before
        // the progress loop is posted, so only one loop runs.
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (receiver!=null&&trackRemote!=null) {
                    Bundle resultData = new Bundle();

                    resultData.putInt(StringGetter.get(ServicePlayOld.this, R.string.id_string_name), trackRemote.id);
                    resultData.putString(StringGetter.get(ServicePlayOld.this, R.string.title_string_name), trackRemote.title);
                    // True only when the download is not completed and the track is not recorded
                    // as downloaded before.
                    resultData.putBoolean(StringGetter.get(ServicePlayOld.this, R.string.handler_isnetwork), trackRemote.audioDownloadStatus!= TrackRemote.DOWNLOAD_STATUS_COMPLETED && !trackRemote.isAudioDownloadedBefore());

                    receiver.send(UPDATE_PLAY_STATE_STARTED, resultData);
                }

                mPlayer.start();
                handler.removeCallbacks(progressRunnable);
                handler.post(progressRunnable);
            }
        });

        // At track end the player is kept, not released; only the finish report is sent and
        // notification 0 removed.
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (receiver!=null&&trackRemote!=null) {
                    Bundle resultData = new Bundle();
                    resultData.putInt(StringGetter.get(ServicePlayOld.this, R.string.id_string_name), trackRemote.id);

                    receiver.send(ServicePlayOld.UPDATE_PLAY_STATE_FINISHED, resultData);
                }

                NotificationManager mNotifyManager = (NotificationManager)
                        getSystemService(Context.NOTIFICATION_SERVICE);

                mNotifyManager.cancel(0);
            }
        });

        // Buffering percent is forwarded for remote tracks only, under the same key the progress
        // reports use.
        mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                if (receiver!=null&&trackRemote!=null) {
                    Bundle resultData = new Bundle();

                    resultData.putInt(StringGetter.get(ServicePlayOld.this, R.string.id_string_name), trackRemote.id);
                    resultData.putInt(StringGetter.get(ServicePlayOld.this, R.string.handler_progress), percent);
                    receiver.send(ServicePlayOld.UPDATE_PLAY_BUFFER, resultData);
                }
            }
        });
    }

    /**
     * Local-file counterpart of init: it tears down the player, reports the previous track as
     * finished, clears trackRemote and wires a player with no buffering listener. onStartCommand
     * assigns trackLocal after this call.
     */
    private void initDownloaded(TrackLocal newTrack) {
        if (this.mPlayer != null) {
            try {
                if (mPlayer.isPlaying()) {
                    mPlayer.stop();
                }

                mPlayer.release();
                mPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (receiver!=null && trackLocal!=null) {
            // A current local track is reported finished only when equals finds a different
            // videoId; a current remote track is always reported finished.
            if (newTrack!=null && !newTrack.videoId.equals(trackLocal.videoId))  {
                Bundle resultData = new Bundle();
                resultData.putString(StringGetter.get(ServicePlayOld.this, R.string.handler_video_id), trackLocal.videoId);
                receiver.send(UPDATE_PLAY_STATE_FINISHED_DOWNLOADED, resultData);
            }
        } else if (receiver!=null && trackRemote!=null) {
            Bundle resultData = new Bundle();
            resultData.putInt(StringGetter.get(ServicePlayOld.this, R.string.id_string_name), trackRemote.id);
            receiver.send(UPDATE_PLAY_STATE_FINISHED, resultData);
        }

        this.trackRemote = null;
        length = 0;
        if (mNotifyManager == null) {
            mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        mNotifyManager.cancel(0);

        mPlayer = new MediaPlayer();

        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayer.setOnErrorListener(this);

        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (receiver!=null&&trackLocal!=null) {
                    Bundle resultData = new Bundle();

                    resultData.putString(StringGetter.get(ServicePlayOld.this, R.string.handler_video_id), trackLocal.videoId);
                    resultData.putString(StringGetter.get(ServicePlayOld.this, R.string.title_string_name), trackLocal.title);
                    // Local playback never counts as network playback.
                    resultData.putBoolean(StringGetter.get(ServicePlayOld.this, R.string.handler_isnetwork), false);

                    receiver.send(UPDATE_PLAY_STATE_STARTED_DOWNLOADED, resultData);
                }

                mPlayer.start();
                handler.removeCallbacks(progressRunnable);
                handler.post(progressRunnable);
            }
        });

        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (receiver!=null&&trackLocal!=null) {
                    Bundle resultData = new Bundle();
                    resultData.putString(StringGetter.get(ServicePlayOld.this, R.string.handler_video_id), trackLocal.videoId);

                    receiver.send(ServicePlayOld.UPDATE_PLAY_STATE_FINISHED_DOWNLOADED, resultData);
                }

                NotificationManager mNotifyManager = (NotificationManager)
                        getSystemService(Context.NOTIFICATION_SERVICE);

                mNotifyManager.cancel(0);
            }
        });
    }

    /**
     * Handles stop, play-remote and play-local intents. Any of the caught exceptions from setup
     * goes to onError, which sends an error report and stops. START_NOT_STICKY keeps the system
     * from recreating the service after it is killed while no start requests are pending.
     */
    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        try {
            if (i!=null) {
                // The stop extra, which the notification's pending intent carries, wins over any
                // other extra in the same intent.
                if (i.hasExtra(StringGetter.get(ServicePlayOld.this, R.string.intent_extra_stop))){
                    stopMusic();

                    if (receiver!=null&&trackRemote!=null) {
                        Bundle resultData = new Bundle();
                        resultData.putInt(StringGetter.get(ServicePlayOld.this, R.string.id_string_name), trackRemote.id);

                        receiver.send(ServicePlayOld.UPDATE_PLAY_STATE_FINISHED, resultData);
                    }
                } else {
                    if (i.hasExtra(StringGetter.get(ServicePlayOld.this, R.string.intent_extra_receiver))) {
                        receiver = i.getParcelableExtra(StringGetter.get(ServicePlayOld.this, R.string.intent_extra_receiver));
                    }

                    if (i.hasExtra(StringGetter.get(ServicePlayOld.this, R.string.intent_extra_track))) {
                        // The track extra is read twice; init must run before the assignment so it
                        // can compare the new track with the one still held in trackRemote.
                        ServicePlayOld.this.init((TrackRemote) i.getExtras().get(StringGetter.get(ServicePlayOld.this, R.string.intent_extra_track)));
                        ServicePlayOld.this.trackRemote = (TrackRemote) i.getExtras().get(StringGetter.get(ServicePlayOld.this, R.string.intent_extra_track));
                        // Tapping the notification delivers this intent back to onStartCommand as
                        // a stop request.
                        Intent intent = new Intent(ServicePlayOld.this, ServicePlayOld.class);
                        intent.putExtra(StringGetter.get(ServicePlayOld.this, R.string.intent_extra_stop), true);

                        PendingIntent pendingIntent = PendingIntent.getService(ServicePlayOld.this, 0,
                                intent, 0);
                        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        mBuilder = new NotificationCompat.Builder(getBaseContext());

                        mBuilder.setContentTitle(this.trackRemote.title)
                                .setContentText(StringGetter.get(ServicePlayOld.this, R.string.string_resource_066))
                                .setContentIntent(pendingIntent)
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setOngoing(true);

                        mNotifyManager.notify(0, mBuilder.build());

                        // Local sources are prepared synchronously; network links use prepareAsync
                        // so loading does not block this thread, and onPrepared starts playback
                        // when ready.
                        boolean notPrepared = false;
                        // Source order: an existing completed download file, then the path stored
                        // in the music database for a track downloaded before, then the resolved
                        // download link. A missing stored file or a failed lookup falls back to
                        // the link.
                        if (this.trackRemote.audioDownloadStatus == TrackRemote.DOWNLOAD_STATUS_COMPLETED && trackRemote.audioFile != null && trackRemote.audioFile.exists())
                        {
                            mPlayer.setDataSource(trackRemote.audioFile.getAbsolutePath());
                        } else if (this.trackRemote.isAudioDownloadedBefore()) {
                            try {
                                String path = UtilDatabaseMusic.getInstance(ServicePlayOld.this).getPath(trackRemote.videoId, DownloaderBase.TYPE_AUDIO);
                                File file = new File(path);
                                if (file.exists()) {
                                    mPlayer.setDataSource(path);
                                } else {
                                    mPlayer.setDataSource(trackRemote.resolvedDownloadLink);
                                    notPrepared = true;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                mPlayer.setDataSource(trackRemote.resolvedDownloadLink);
                                notPrepared = true;
                            }
                        } else {
                            mPlayer.setDataSource(trackRemote.resolvedDownloadLink);
                            notPrepared = true;
                        }

                        if (notPrepared) {
                            mPlayer.prepareAsync();
                        } else {
                            mPlayer.prepare();
                        }
                    } else if (i.hasExtra(StringGetter.get(ServicePlayOld.this, R.string.intent_extra_trackfile))) {
                        ServicePlayOld.this.initDownloaded((TrackLocal) i.getExtras().get(StringGetter.get(ServicePlayOld.this, R.string.intent_extra_trackfile)));
                        ServicePlayOld.this.trackLocal = (TrackLocal) i.getExtras().get(StringGetter.get(ServicePlayOld.this, R.string.intent_extra_trackfile));
                        Intent intent = new Intent(ServicePlayOld.this, ServicePlayOld.class);
                        intent.putExtra(StringGetter.get(ServicePlayOld.this, R.string.intent_extra_stop), true);

                        PendingIntent pendingIntent = PendingIntent.getService(ServicePlayOld.this, 0,
                                intent, 0);

                        // When the file is absent, no notification is shown and the new player
                        // stays without a source; the receiver gets MISSING_FILE_DOWNLOADED with
                        // videoId and title instead.
                        String path = trackLocal.path;
                        File file = new File(path);

                        if (file.exists()) {
                            mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            mBuilder = new NotificationCompat.Builder(getBaseContext());

                            mBuilder.setContentTitle(this.trackLocal.title)
                                    .setContentText(StringGetter.get(ServicePlayOld.this, R.string.string_resource_066))
                                    .setContentIntent(pendingIntent)
                                    .setSmallIcon(R.mipmap.ic_launcher).setOngoing(true);

                            mNotifyManager.notify(0, mBuilder.build());

                            mPlayer.setDataSource(path);
                            mPlayer.prepare();
                        } else {
                            if (receiver!=null&&trackLocal!=null) {
                                Bundle resultData = new Bundle();
                                resultData.putString(StringGetter.get(ServicePlayOld.this, R.string.handler_video_id), trackLocal.videoId);
                                resultData.putString(StringGetter.get(ServicePlayOld.this, R.string.title_string_name), trackLocal.title);
                                receiver.send(ServicePlayOld.MISSING_FILE_DOWNLOADED, resultData);
                            }
                        }
                    }
                }
            }
        } catch (IllegalArgumentException | IllegalStateException | IOException | SecurityException e) {
            e.printStackTrace();
            // mPlayer may be null here; onError does not use its player argument.
            onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }

        return START_NOT_STICKY;
    }

    /**
     * Needs a non-null player, so it must follow a play request, not a stop. It saves the position
     * for resumeMusic to seek back to; when not playing, nothing changes.
     */
    public void pauseMusic() {
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
            length = mPlayer.getCurrentPosition();
        }
    }

    public void resumeMusic() {
        // Seeks to the saved position before starting. With no earlier pause of this track, that
        // position is 0.
        if (mPlayer.isPlaying() == false) {
            mPlayer.seekTo(length);
            mPlayer.start();
            // Restarts the progress loop, which ended on its first tick after the pause.
            handler.removeCallbacks(progressRunnable);
            handler.post(progressRunnable);
        }
    }

    /**
     * Releases the player, reports the current track as finished and removes notification 0. The
     * track fields stay set, so later reports still name the last track. Any exception is logged
     * and swallowed.
     */
    @Override
    public void stopMusic() {
        try {
            if (mPlayer != null) {
                try {
                    if (mPlayer.isPlaying()) {
                        mPlayer.stop();
                    }

                    mPlayer.release();
                } finally {
                    // The finally clears the field even when stop or release throws, so it never
                    // keeps pointing at that player.
                    mPlayer = null;
                }
            }

            if (receiver!=null&&trackRemote!=null) {
                Bundle resultData = new Bundle();
                resultData.putInt(StringGetter.get(ServicePlayOld.this, R.string.id_string_name), trackRemote.id);
                receiver.send(ServicePlayOld.UPDATE_PLAY_STATE_FINISHED, resultData);
            } else if (receiver!=null && trackLocal!=null) {
                Bundle resultData = new Bundle();
                resultData.putString(StringGetter.get(ServicePlayOld.this, R.string.handler_video_id), trackLocal.videoId);
                receiver.send(UPDATE_PLAY_STATE_FINISHED_DOWNLOADED, resultData);
            }

            if (mNotifyManager != null) {
                mNotifyManager.cancel(0);
            } else {
                ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancel(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setPosition(int progress) {
        // Takes progress as a percentage and acts only while playing. Integer math divides the
        // duration by 100 first: a 125050 ms track at 40 seeks to 1250 * 40 = 50000 ms.
        if(this.mPlayer != null && this.mPlayer.isPlaying()) {
            this.mPlayer.seekTo(this.mPlayer.getDuration()/100*progress);
        }
    }

    /**
     * Only RINGING stops playback; answering or ending a call changes nothing, and playback is not
     * resumed afterwards.
     */
    class TeleListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    stopMusic();
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    break;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // LISTEN_NONE unregisters the listener so call-state changes no longer reach this
            // destroyed service.
            telephonyManager.listen(teleListener, PhoneStateListener.LISTEN_NONE);
        }
        if (mPlayer != null) {
            try {
                if (mPlayer.isPlaying()) {
                    mPlayer.stop();
                }
                mPlayer.release();
            } finally {
                mPlayer = null;
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The error bundle always uses the string videoId, taken from the local track when set,
        // even for remote tracks whose other reports use the int id.
        if (this.receiver != null && (this.trackLocal != null || this.trackRemote != null)) {
            Bundle resultData = new Bundle();
            resultData.putString(StringGetter.get(ServicePlayOld.this, R.string.handler_video_id), this.trackLocal!=null?this.trackLocal.videoId:this.trackRemote.videoId);
            this.receiver.send(ServicePlayOld.UPDATE_PLAY_STATE_ERROR, resultData);
        }
        this.stopMusic();
        // Returning false marks the error as not handled by this listener.
        return false;
    }
}
