/*
 * Robolectric tests of playback. A remote track is streamed through ServicePlayCustom, with the
 * engine order taken from the server and a hand-over when an engine fails; player errors are
 * covered too. A downloaded file is played from the left drawer through ServicePlayCustom or the
 * MediaPlayer-based ServicePlayOld. A tap on a row's play button starts the service. The tests
 * then wait on the track's streamStatus, the player bar's visibility and the seek bar's progress,
 * and read the server's request log to see which engine and file were fetched. tapDownloadedTrack
 * writes an MP3 into the download folder and records it before launch, leaving file and drawer set
 * for the two tests that call it.
 */
package com.evdevio.mvt;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StreamTest extends AppTestBase {
    private View playerBar() {
        return activity.findViewById(R.id.player_lay);
    }

    /**
     * Returns the request log as one string, used both for contains checks and as the failure
     * message.
     */
    private String requests() {
        return server.requests.toString();
    }

    @Test
    public void playStreamsTheTrackAndStopEndsIt() {
        grantStorage();
        launch();
        TrackRemote t = adapter().getItem(0);
        tap(t, R.id.button_003);
        waitFor(() -> inWindow(playerBar()));
        assertEquals(t.title, ((TextView) activity.findViewById(R.id.title_player_control)).getText().toString());
        // The default path asks /convert for the track with a key, then fetches the converted .mp3
        // from /files/.
        assertTrue(requests(), requests().contains("/convert?v=" + t.videoId + "&key=jul-secret-7"));
        assertTrue(requests(), requests().contains("/files/" + t.videoId + ".mp3"));
        waitFor(() -> t.streamStatus == TrackRemote.STREAM_STATUS_PLAYING);
        android.widget.SeekBar seekBar = (android.widget.SeekBar) activity.findViewById(R.id.seekBar_pl);
        // Progress above zero shows that the progress updater is running during playback.
        waitFor(() -> seekBar.getProgress() > 0);
        View appBar = activity.findViewById(R.id.appbar_lay), toolbar = activity.findViewById(R.id.toolbar_lay);
        ((CoordinatorLayout.LayoutParams) appBar.getLayoutParams()).getBehavior()
                .onNestedPreScroll((CoordinatorLayout) activity.findViewById(R.id.coordinator), appBar, list(), 0, 1000, new int[2]);
        waitFor(() -> appBar.getTop() == -toolbar.getHeight() && inWindow(playerBar()));
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabLayout_lay);
        // Reselecting the current tab expands the app bar again, at least halfway, with the player
        // bar still in view.
        tabs.getTabAt(tabs.getSelectedTabPosition()).select();
        waitFor(() -> appBar.getTop() > -toolbar.getHeight() / 2 && inWindow(playerBar()));
        // Stop hides the bar and resets the track's status to default.
        activity.findViewById(R.id.buttonStop).performClick();
        waitFor(() -> playerBar().getVisibility() == View.GONE);
        assertEquals(TrackRemote.STREAM_STATUS_DEFAULT, t.streamStatus);
    }

    @Test
    public void progressIsReportedByOneLoopThatEndsWithTheTrack() {
        grantStorage();
        launch();
        TrackRemote t = adapter().getItem(0);
        tap(t, R.id.button_003);
        ServicePlayCustom player = service(ServicePlayCustom.class);
        waitFor(() -> t.streamStatus == TrackRemote.STREAM_STATUS_PLAYING && player.state == Player.STATE_READY);
        // The user moves the seek bar on; the player buffers, then is ready again.
        View seekBar = activity.findViewById(R.id.seekBar_pl);
        // A DPAD_RIGHT key moves the seek bar forward, and the seek puts the player into buffering
        // at once, before anything runs on the looper.
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(Player.STATE_BUFFERING, player.state);
        waitFor(() -> player.state == Player.STATE_READY);
        // pending counts queued main-looper runnables that match; exactly one progressUpdater
        // after the player is ready again means no second loop was started.
        assertEquals(1, pending(r -> r == player.progressUpdater));
        waitFor(() -> player.state == Player.STATE_ENDED && playerBar().getVisibility() == View.GONE);
        // Two more seconds of looper time pass after the end; with no progressUpdater still
        // queued, the loop has stopped with the track.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, pending(r -> r == player.progressUpdater));
    }

    @Test
    public void engineOrderComesFromTheServerAndGigaChecksItsToken() throws Exception {
        // The server's info lists engines [10, 3]. For the second track the request goes to /link
        // with the token the server computes for that video, and /convert is never called.
        server.data.getJSONObject("info").put("engines", new JSONArray("[10, 3]"));
        grantStorage();
        launch();
        TrackRemote t = adapter().getItem(1);
        tap(t, R.id.button_003);
        waitFor(() -> t.streamStatus == TrackRemote.STREAM_STATUS_PLAYING);
        assertTrue(requests(), requests().contains("/link?v=" + t.videoId + "&t=" + server.gigaToken(t.videoId) + "&p=com.evdevio.mvt&o=1"));
        assertTrue(requests(), !requests().contains("/convert"));
        // A second tap on the play button of the playing track stops it and hides the bar.
        tap(t, R.id.button_003);
        waitFor(() -> playerBar().getVisibility() == View.GONE);
    }

    @Test
    public void failingEngineHandsOverToTheNextOne() {
        grantStorage();
        launch();
        // A stale Juliett key: that engine fails and the local extractor takes over.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("jkey", "stale").apply();
        TrackRemote t = adapter().getItem(0);
        tap(t, R.id.button_003);
        // A message names Local as the next engine. Local then fetches the watch page and the itag
        // 140 stream, and triedEngines holds 2 among the engines tried.
        waitFor(() -> onScreen("Trying Local, this may be slow…"));
        waitFor(() -> t.streamStatus == TrackRemote.STREAM_STATUS_PLAYING);
        assertTrue(requests(), requests().contains("/watch?v=" + t.videoId));
        assertTrue(requests(), requests().contains("/videoplayback?id=" + t.videoId + "&itag=140"));
        assertTrue(t.triedEngines.contains(2));
    }

    @Test
    public void playerErrorShowsAToast() {
        grantStorage();
        launch();
        // failMedia is set before the tap, so the stream fails; a toast reports it and the status
        // falls back to default.
        server.failMedia.set(1000);
        TrackRemote t = adapter().getItem(0);
        tap(t, R.id.button_003);
        waitFor(() -> "This track cannot be played.".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> t.streamStatus == TrackRemote.STREAM_STATUS_DEFAULT);
    }

    /**
     * Set by tapDownloadedTrack and read by the tests that call it.
     */
    private File file;
    private RecyclerView drawer;

    /** Starts the app with one track downloaded before and taps it in the left drawer. */
    private void tapDownloadedTrack() throws Exception {
        grantStorage();
        file = new File(MainActivity.getDir(app()), "Nova Lane - Midnight Drive.mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(StandInServer.mp3());
        }
        // Recorded as kind 0, the audio kind, which is what the left drawer lists.
        UtilDatabaseMusic.getInstance(app()).addDownload("mvt00000002", file.getAbsolutePath(), "Nova Lane - Midnight Drive", 0);
        launch();
        drawer = (RecyclerView) activity.findViewById(R.id.fragment_drawer).findViewById(R.id.drawerList);
        // Waits for the single row to be laid out before it is clicked.
        waitFor(() -> drawer.getChildCount() == 1);
        drawer.getChildAt(0).performClick();
    }

    @Test
    public void downloadedTrackPlaysFromTheDrawerAndAnIncomingCallStopsIt() throws Exception {
        tapDownloadedTrack();
        waitFor(() -> playerBar().getVisibility() == View.VISIBLE);
        // The playing row shows ▶ and is selected, and no /files/ request was made, so the local
        // file was played.
        assertEquals("▶", text(drawer.getChildAt(0), R.id.item_icon));
        assertTrue(drawer.getChildAt(0).isSelected());
        assertTrue(requests(), !requests().contains("/files/"));

        TelephonyManager phone = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call stops playback, the icon returns to ♫, and the file stays on disk.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        waitFor(() -> playerBar().getVisibility() == View.GONE);
        assertEquals("♫", text(drawer.getChildAt(0), R.id.item_icon));
        assertTrue(file.exists());
    }

    @Test
    public void mediaPlayerServicePlaysTheSameIntents() throws Exception {
        tapDownloadedTrack();
        Intent play = shadowOf(app()).getNextStartedService();
        // The first is the binding, with no extras; then comes the play request.
        while (play.getExtras() == null)
            play = shadowOf(app()).getNextStartedService();
        // The play intent names ServicePlayCustom; the same intent is then handed to
        // ServicePlayOld, which must play it just as well.
        assertEquals(ServicePlayCustom.class.getName(), play.getComponent().getClassName());

        // ShadowMediaPlayer needs media info for a data source before preparing it; here the track
        // is 10000 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(10000, 0));
        ServicePlayOld old = Robolectric.buildService(ServicePlayOld.class).create().get();
        old.onStartCommand(play, 0, 1);
        waitFor(() -> playerBar().getVisibility() == View.VISIBLE);
        android.widget.SeekBar seekBar = (android.widget.SeekBar) activity.findViewById(R.id.seekBar_pl);
        waitFor(() -> seekBar.getProgress() > 0);
        // Paused and resumed, the track goes on reporting its progress.
        old.pauseMusic();
        // Two seconds of looper time pass while paused, and progress must then grow after resume,
        // so updates start again.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        int paused = seekBar.getProgress();
        old.resumeMusic();
        waitFor(() -> seekBar.getProgress() > paused);
        old.stopMusic();
        waitFor(() -> playerBar().getVisibility() == View.GONE);
    }

    @Test
    public void mediaPlayerServiceWithNoTrackSurvivesAnErrorAndItsEnd() {
        // onError on a player that never had a track must release it, leaving mPlayer null.
        ServicePlayOld failing = Robolectric.buildService(ServicePlayOld.class).create().get();
        failing.onError(failing.mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertNull(failing.mPlayer);
        // A device refuses stop() on a player that never had a track.
        ServicePlayOld idle = Robolectric.buildService(ServicePlayOld.class).create().get();
        // With ASSERT, any call the player's state does not allow fails the test, so onDestroy
        // must release the idle player without calling stop().
        shadowOf(idle.mPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        idle.onDestroy();
        assertNull(idle.mPlayer);
    }
}
