/*
 * Robolectric tests drive the main activity's options menu and check what each item does. The
 * settings dialog changes what a finished audio download writes into its ID3v2 tag. Feedback is
 * either posted or answered with a message. Share, rate and follow start activities with fixed
 * targets, and the music and video items open the left and right drawers. Each test grants storage
 * and launches the activity before touching the menu. The helpers idle, openFeedback, send and
 * started wrap the shadow calls so that each step's queued work runs on the main looper.
 */
package com.evdevio.mvt;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MenuTest extends AppTestBase {
    /**
     * Runs the tasks due on the main looper, so the dialog fragment shown by the menu click has
     * been added before it is looked up by tag.
     */
    private void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsToggleWhatTheDownloadWrites() throws Exception {
        grantStorage();
        launch();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        idle();
        // The settings dialog is a DialogFragment added under the tag fragment_settings, and its
        // multi-choice list starts with item 0 checked.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_settings")).getDialog();
        assertTrue(dialog.getListView().isItemChecked(0));
        // Clicking item 0 unchecks it and clicking item 1 checks it; the next assertion shows that
        // item 1 maps to the settings_thumb preference.
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(0), 0, 0);
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(1), 1, 1);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("settings_thumb", false));

        TrackRemote t = adapter().getItem(0);
        tap(t, R.id.button_001);
        // Both conditions are awaited because the tag is read from the path recorded for kind 0,
        // the audio kind, and that record may not exist yet when the status turns completed.
        waitFor(() -> t.audioDownloadStatus == TrackRemote.DOWNLOAD_STATUS_COMPLETED && UtilDatabaseMusic.getInstance(app()).getPath(t.videoId, 0) != null);
        ID3v2 tag = new Mp3File(UtilDatabaseMusic.getInstance(app()).getPath(t.videoId, 0)).getId3v2Tag();
        // After the two toggles the tag must carry no title, a fixed album name, and an embedded
        // PNG album image.
        assertTrue(tag.getTitle() == null || tag.getTitle().isEmpty());
        assertEquals("MVT", tag.getAlbum());
        assertNotNull(tag.getAlbumImage());
        assertEquals("image/png", tag.getAlbumImageMimeType());
    }

    /**
     * getLatestDialog is the dialog the menu click just showed, so each call returns the text
     * field of a new feedback dialog.
     */
    private EditText openFeedback() {
        shadowOf(activity).clickMenuItem(R.id.action_feedback);
        return (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText);
    }

    /**
     * Presses the positive button of the latest dialog, which submits whatever text its field
     * holds.
     */
    private void send() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void feedbackIsPostedOrExplainedWhenItIsNot() {
        grantStorage();
        launch();
        // The three cases run in order: real text is posted, whitespace-only text is refused with
        // a prompt, and once the server is stopped the post fails with a retry message.
        openFeedback().setText("Works well");
        send();
        waitFor(() -> onScreen("Thanks for your feedback!"));
        // server.feedback prints as a list, so one accepted post shows as [Works well].
        assertEquals("[Works well]", server.feedback.toString());

        openFeedback().setText("  ");
        send();
        waitFor(() -> onScreen("Please write something first."));

        server.stop();
        openFeedback().setText("Again");
        send();
        waitFor(() -> onScreen("Your feedback could not be sent. Please try again."));
    }

    /**
     * Each call returns the next intent the activity started, so the calls consume started intents
     * in the order of the clicks.
     */
    private Intent started(int menuItem) {
        shadowOf(activity).clickMenuItem(menuItem);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void shareRateAndFollowOpenTheirPages() {
        grantStorage();
        launch();
        // Share is wrapped in a chooser, and the actual text/plain share intent is carried in its
        // EXTRA_INTENT.
        Intent chooser = started(R.id.action_share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://mvt.example/"));
        assertEquals("market://details?id=com.evdevio.mvt", started(R.id.action_rate).getDataString());
        assertEquals("http://twitter.com/mvtapp", started(R.id.action_twiter).getDataString());
        // The Twitter item also sets app_skip_follow, which is checked right after it and before
        // the Facebook item runs.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("app_skip_follow", false));
        assertEquals("http://www.facebook.com/mvtapp", started(R.id.action_facebook).getDataString());
    }

    @Test
    public void menuOpensEitherDrawer() {
        grantStorage();
        launch();
        NavigationDrawerFragment left = (NavigationDrawerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_drawer);
        NavigationDrawerFragment right = (NavigationDrawerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_drawer_right);
        // The drawer slides while it is drawn.
        android.view.View window = activity.getWindow().getDecorView();
        // A bitmap-backed canvas the size of the decor view; drawing into it on each poll lets the
        // slide advance until isDrawerOpen changes.
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(window.getWidth(), window.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        shadowOf(activity).clickMenuItem(R.id.action_video);
        waitFor(() -> { window.draw(canvas); return right.isDrawerOpen(); });
        // Back closes the open right drawer before the music item is tried on the left one.
        activity.onBackPressed();
        waitFor(() -> { window.draw(canvas); return !right.isDrawerOpen(); });
        shadowOf(activity).clickMenuItem(R.id.action_music);
        waitFor(() -> { window.draw(canvas); return left.isDrawerOpen(); });
    }
}
