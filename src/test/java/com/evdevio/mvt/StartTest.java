/*
 * Robolectric tests of what a launch shows and asks. They cover the main screen's tabs, rows,
 * drawers and player bar, and the storage permission request with the dialog shown after a
 * refusal. They also cover the follow prompt on the fifth launch, the share prompt on the eighth,
 * and a warning when free space is low. launch_count in the default preferences is preset before
 * launch to reach a given launch number, since the first launch leaves it at 1. title reads an
 * AlertDialog's title through the appcompat alertTitle id.
 */
package com.evdevio.mvt;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestBase {
    @Test
    public void launcherOpensTheMainScreen() {
        grantStorage();
        launch();
        // screen() renders the activity as labelled text lines, and printing it shows the full
        // text when an assertion fails.
        String screen = screen();
        System.out.println(screen);
        assertTrue(screen, screen.contains("tab: Popular: music"));
        assertTrue(screen, screen.contains("row: Nova Lane - Summer Lights | Nova Lane"));
        assertTrue(screen, screen.contains("left drawer: No downloaded music yet"));
        assertTrue(screen, screen.contains("right drawer: No downloaded videos yet"));
        assertTrue(screen, screen.contains("player bar: hidden"));
        assertEquals("launcher", activity.getIntent().getStringExtra("start"));
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app()).getInt("launch_count", 0));
    }

    private String title(AlertDialog d) {
        return ((TextView) d.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void refusedStoragePermissionIsExplained() {
        // grantStorage is not called, so the launch requests the permission; the request is then
        // answered as denied for both permissions.
        launch();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(MainActivity.PERMISSION_REQUEST_CODE_FOR_WRITE_SETTINGS, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Storage permission", title((AlertDialog) ShadowDialog.getLatestDialog()));
    }

    @Test
    public void fifthLaunchAsksToFollowUntilToldNotTo() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        // Preset to 4, so this launch is the fifth.
        prefs.edit().putInt("launch_count", 4).apply();
        grantStorage();
        launch();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog follow = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Follow us", title(follow));
        ((CheckBox) follow.findViewById(R.id.layout_resource_012)).setChecked(true);
        follow.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idle so that the work queued by the click runs before the preference is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("skip_follow", false));
    }

    @Test
    public void eighthLaunchAsksToShare() {
        // Preset to 7, so this launch is the eighth; pressing the positive button starts a
        // chooser.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt("launch_count", 7).apply();
        grantStorage();
        launch();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog share = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Share the app", title(share));
        share.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(android.content.Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void lowFreeSpaceIsReported() throws Exception {
        // The expected text applies the same Formatter call to the free space the platform
        // reports, so the figure matches the warning's.
        java.nio.file.Path storage = smallStorage(64);
        grantStorage();
        launch();
        String free = android.text.format.Formatter.formatShortFileSize(app(), storage.toFile().getFreeSpace());
        waitFor(() -> onScreen("Only " + free + " free: downloads may fail."));
    }
}
