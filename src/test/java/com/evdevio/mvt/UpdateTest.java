package com.evdevio.mvt;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdateTest extends AppTestBase {
    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String title(AlertDialog d) {
        return ((TextView) d.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    private void newVersion(boolean force) throws Exception {
        JSONObject update = server.update();
        update.put("version", 322).put("force", force);
    }

    @Test
    public void checkPostsTheInstallAndAppliesTheAnswer() throws Exception {
        server.data.getJSONObject("info").put("engines", new org.json.JSONArray("[10, 2]"));
        grantStorage();
        launch();
        String post = server.requests.get(0);
        assertEquals("POST http://api.mvt.example/info", post);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        assertEquals("jul-secret-7", prefs.getString("jkey", null));
        assertEquals("http://mvt.example/", prefs.getString("site", null));
        assertTrue(prefs.getLong("lastcheck", 0) > 0);
        assertEquals("[10, 2]", Arrays.toString(DownloaderBase.ENGINES));
        APIManager.removeKey("key-alpha-01");
        APIManager.removeKey("key-alpha-02");
        APIManager.removeKey("key-alpha-03");
        assertEquals("key-beta-01", APIManager.getRandomKey(app()));
        assertEquals(1, prefs.getInt("launch_count", 0));
    }

    @Test
    public void newerVersionOffersAnUpdateAndStillSearches() throws Exception {
        newVersion(false);
        grantStorage();
        launch();
        waitFor(() -> onScreen("A new version is out."));
        assertTrue(server.requests.toString().contains("playlistId=PLmusic"));
        assertEquals("com.evdevio.mvt", PreferenceManager.getDefaultSharedPreferences(app()).getString("packages", null));
        waitFor(() -> new File(MainActivity.getDir(app()), "mvt_settings.json").exists());
    }

    /** Starts the app with a forced update due and waits for its dialog. */
    private void forcedUpdateDialog() throws Exception {
        newVersion(true);
        grantStorage();
        launch(false);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void forcedUpdateNowDownloadsTheApkAndAsksToInstallIt() throws Exception {
        forcedUpdateDialog();
        assertEquals("Update required", title(dialog()));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent install = shadowOf(app()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(MainActivity.getDir(app()), "mvt-update.apk");
        assertTrue(apk.length() > 1000);
        assertTrue(install.getData().toString().endsWith("mvt-update.apk"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void laterTurnsDownloadsOffUntilTheUpdate() throws Exception {
        forcedUpdateDialog();
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Old version", title(dialog()));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> adapter().getItemCount() > 0 && list().getChildCount() > 0);
        TrackRemote t = adapter().getItem(0);
        tap(t, R.id.button_001);
        waitFor(() -> t.audioDownloadStatus == TrackRemote.DOWNLOAD_STATUS_ERROR);
        assertEquals("Update needed", title(dialog()));
        assertTrue(!server.requests.toString().contains("/convert"));
    }

    @Test
    public void installedAppNamedByTheServerIsOpenedInstead() throws Exception {
        String other = "com.evdevio.mvt2";
        PackageInfo info = new PackageInfo();
        info.packageName = other;
        shadowOf(app().getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(other, other + ".Main");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, launcher);
        newVersion(false);
        server.data.put("updatePackage", other);
        grantStorage();
        launch(false);
        waitFor(() -> activity.isFinishing());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(other, opened.getComponent().getPackageName());
        assertEquals(",com.evdevio.mvt", opened.getStringExtra("from"));
    }
}
