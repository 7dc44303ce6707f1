/*
 * End-to-end Robolectric tests of the download flow against the test server started by
 * AppTestBase. Tapping a row's buttons downloads audio or video, which is then saved in the app's
 * folder, tagged, recorded in UtilDatabaseMusic and listed in the left drawer (audio) or the right
 * drawer (video). Further tests cover name clashes, format fallback, cancelling with a second tap,
 * retries after failed or stalled transfers, the error text when no engine works, two-tap deletion
 * and removing entries whose file has vanished. The helpers find rows by title, because a visible
 * child's index need not match its adapter position.
 */
package com.evdevio.mvt;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadTest extends AppTestBase {
    private RecyclerView drawer(int id) {
        return (RecyclerView) activity.findViewById(id).findViewById(R.id.drawerList);
    }

    /**
     * Returns the status line of the attached row whose title matches the track, or null when no
     * attached row shows it.
     */
    private String status(TrackRemote t) {
        for (int i = 0; i < list().getChildCount(); i++)
            if (text(list().getChildAt(i), R.id.textView).equals(t.title))
                return text(list().getChildAt(i), R.id.textView2);
        return null;
    }

    private TrackRemote downloadAudio(int row) {
        TrackRemote t = adapter().getItem(row);
        tap(t, R.id.button_001);
        // The record is written last, after tagging.
        waitFor(() -> t.audioDownloadStatus == TrackRemote.DOWNLOAD_STATUS_COMPLETED && drawer(R.id.fragment_drawer).getChildCount() > 0
                && UtilDatabaseMusic.getInstance(app()).getPath(t.videoId, 0) != null);
        return t;
    }

    @Test
    public void audioDownloadIsSavedTaggedRecordedAndOpened() throws Exception {
        grantStorage();
        launch();
        TrackRemote t = downloadAudio(0);
        String path = UtilDatabaseMusic.getInstance(app()).getPath(t.videoId, 0);
        // The file is named artist - title with .mp3, inside the MVT Downloads folder.
        assertTrue(path, path.endsWith("/MVT Downloads/Nova Lane - Summer Lights.mp3"));
        ID3v2 tag = new Mp3File(path).getId3v2Tag();
        assertEquals("Nova Lane", tag.getArtist());
        assertEquals("Summer Lights", tag.getTitle());
        assertEquals("MVT", tag.getAlbum());
        assertNull(tag.getAlbumImage());
        assertEquals("Nova Lane - Summer Lights", text(drawer(R.id.fragment_drawer).getChildAt(0), R.id.item_name));
        assertEquals(android.graphics.Typeface.BOLD, ((TextView) drawer(R.id.fragment_drawer).getChildAt(0).findViewById(R.id.item_name)).getTypeface().getStyle());
        assertEquals("Audio downloaded", t.status);

        // Once a track is downloaded, tapping its audio button opens the file through a content
        // URI instead of starting a new download.
        tap(t, R.id.button_001);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("audio/mpeg", open.getType());
        assertEquals("content", open.getData().getScheme());

        // The same title again gets a name of its own.
        UtilDatabaseMusic.getInstance(app()).delete(t.videoId, 0);
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(android.app.SearchManager.QUERY, "summer lights"));
        // The search must have finished, and the row must no longer be flagged as downloaded;
        // otherwise the tap would open the old file.
        waitFor(() -> adapter().getItemCount() == 1 && !adapter().getItem(0).isAudioDownloadedBefore && list().getChildCount() == 1);
        TrackRemote again = downloadAudio(0);
        assertTrue(UtilDatabaseMusic.getInstance(app()).getPath(again.videoId, 0).endsWith("/Nova Lane - Summer Lights(1).mp3"));
    }

    @Test
    public void videoDownloadGoesToTheRightDrawerAndOpensFromIt() throws Exception {
        grantStorage();
        // A file of that name is there already, so the video gets a counted name of its own.
        assertTrue(new File(MainActivity.getDir(app()), "Nova Lane - Summer Lights.mp4").createNewFile());
        launch();
        TrackRemote t = adapter().getItem(0);
        tap(t, R.id.button_002);
        waitFor(() -> drawer(R.id.fragment_drawer_right).getChildCount() == 1 && UtilDatabaseMusic.getInstance(app()).getPath(t.videoId, 1) != null);
        // The download must have asked the server for this id with format tag 22; the assertion
        // message prints the whole request log on failure.
        assertTrue(server.requests.toString(), server.requests.toString().contains("/videoplayback?id=" + t.videoId + "&itag=22"));
        String path = UtilDatabaseMusic.getInstance(app()).getPath(t.videoId, 1);
        assertTrue(path, path.endsWith("/Nova Lane - Summer Lights(1).mp4") && new File(path).length() > 1000);
        // The video must not appear in the left drawer, which holds the audio entries.
        assertEquals(0, drawer(R.id.fragment_drawer).getAdapter().getItemCount());

        drawer(R.id.fragment_drawer_right).getChildAt(0).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals("video/mp4", open.getType());
    }

    @Test
    public void videoWithoutItsPreferredFormatTakesTheHighestWithSound() {
        grantStorage();
        launch();
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(android.app.SearchManager.QUERY, "rain dance"));
        waitFor(() -> adapter().getItemCount() == 1 && list().getChildCount() == 1);
        tap(adapter().getItem(0), R.id.button_002);
        waitFor(() -> drawer(R.id.fragment_drawer_right).getChildCount() == 1);
        // This track is served without its preferred format tag, so the request is expected to use
        // tag 18 instead.
        assertTrue(server.requests.toString(), server.requests.toString().contains("/videoplayback?id=mvt00000016&itag=18"));
    }

    @Test
    public void tappingWhileDownloadingCancels() {
        grantStorage();
        launch();
        // A 300 ms media delay keeps the transfer running long enough for the second tap to land
        // in mid-download.
        server.mediaDelay = 300;
        TrackRemote t = adapter().getItem(0);
        tap(t, R.id.button_001);
        // Progress above zero shows that bytes were already flowing before the cancel.
        waitFor(() -> t.audioDownloadStatus == TrackRemote.DOWNLOAD_STATUS_DOWNLOADING && t.audioDownloadProgress > 0);
        tap(t, R.id.button_001);
        waitFor(() -> "Cancelled".equals(status(t)));
        assertEquals(TrackRemote.DOWNLOAD_STATUS_DEFAULT, t.audioDownloadStatus);
        assertNull(UtilDatabaseMusic.getInstance(app()).getPath(t.videoId, 0));
        File dir = MainActivity.getDir(app());
        // The partial file is removed asynchronously, so the test waits until it has gone or the
        // folder is empty.
        waitFor(() -> dir.list().length == 0 || !new File(dir, "Nova Lane - Summer Lights.mp3").exists());
    }

    @Test
    public void failedTransferIsRetried() {
        grantStorage();
        launch();
        // The first two media requests fail and the third succeeds, so retries must be exactly 2.
        server.failMedia.set(2);
        TrackRemote t = downloadAudio(0);
        assertEquals(2, t.retries);
        assertTrue(new File(UtilDatabaseMusic.getInstance(app()).getPath(t.videoId, 0)).exists());
    }

    @Test
    public void stalledTransferIsRetried() {
        grantStorage();
        launch();
        // The first answer stalls past the read timeout; the second comes whole.
        server.mediaDelay = 21000;
        TrackRemote t = adapter().getItem(0);
        tap(t, R.id.button_001);
        // The delay is cleared only after progress shows the first, stalled attempt has started.
        // The next attempt then arrives whole, which makes retries exactly 1.
        waitFor(() -> t.audioDownloadProgress > 0);
        server.mediaDelay = 0;
        waitFor(() -> t.audioDownloadStatus == TrackRemote.DOWNLOAD_STATUS_COMPLETED);
        assertEquals(1, t.retries);
    }

    @Test
    public void whenEveryEngineFailsTheRowSaysWhy() throws Exception {
        // Limiting the server's engine list to [2] and storing a stale jkey preference is the
        // setup under which every engine fails, which leads to the error text checked below.
        server.data.getJSONObject("info").put("engines", new JSONArray("[2]"));
        grantStorage();
        launch();
        android.preference.PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("jkey", "stale").apply();
        TrackRemote t = adapter().getItem(0);
        tap(t, R.id.button_001);
        waitFor(() -> t.audioDownloadStatus == TrackRemote.DOWNLOAD_STATUS_ERROR);
        assertEquals("This track could not be processed.", status(t));
    }

    @Test
    public void drawerEntryIsDeletedInTwoTaps() {
        grantStorage();
        launch();
        TrackRemote t = downloadAudio(0);
        File f = new File(UtilDatabaseMusic.getInstance(app()).getPath(t.videoId, 0));
        TextView trash = (TextView) drawer(R.id.fragment_drawer).getChildAt(0).findViewById(R.id.item_delete);
        // The first tap only arms the delete, changing ✖ to Sure? and leaving the file in place.
        // The second tap removes the file, the record and the drawer entry, and resets the track's
        // download status.
        assertEquals("✖", trash.getText().toString());
        trash.performClick();
        assertEquals("Sure?", trash.getText().toString());
        assertTrue(f.exists());
        trash.performClick();
        waitFor(() -> drawer(R.id.fragment_drawer).getAdapter().getItemCount() == 0);
        assertFalse(f.exists());
        assertNull(UtilDatabaseMusic.getInstance(app()).getPath(t.videoId, 0));
        assertEquals(TrackRemote.DOWNLOAD_STATUS_DEFAULT, t.audioDownloadStatus);
    }

    @Test
    public void missingFileIsOfferedForRemoval() {
        grantStorage();
        launch();
        TrackRemote t = downloadAudio(0);
        // With the file deleted outside the app, tapping the entry offers to remove it instead of
        // opening it, and confirming also deletes the record.
        assertTrue(new File(UtilDatabaseMusic.getInstance(app()).getPath(t.videoId, 0)).delete());
        drawer(R.id.fragment_drawer).getChildAt(0).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The file is gone. Remove it from the list?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> drawer(R.id.fragment_drawer).getAdapter().getItemCount() == 0);
        assertNull(UtilDatabaseMusic.getInstance(app()).getPath(t.videoId, 0));
    }
}
