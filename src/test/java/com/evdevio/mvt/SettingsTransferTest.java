/*
 * Tests settings carried across an update by an export and a later import. On the first launch,
 * with the server's update info set to version 322, the app writes mvt_settings.json into its
 * download folder. The file holds the preferences and the download records whose files still
 * exist. The test then resets the app to a fresh install, launches without storage permission, and
 * grants it through onRequestPermissionsResult. The import then restores the preferences, sets
 * settings_imported and brings back the kept record. read turns the checked IOException into a
 * RuntimeException so it can be called inside the waitFor lambda.
 */
package com.evdevio.mvt;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTransferTest extends AppTestBase {
    @Test
    public void settingsSavedBeforeAnUpdateAreImportedAtTheNextStart() throws Exception {
        grantStorage();
        File dir = MainActivity.getDir(app());
        // Kept.mp3 is written to disk, while Gone.mp3 is only recorded and has no file, so the
        // export must leave Gone.mp3 out.
        File kept = new File(dir, "Kept.mp3");
        try (FileOutputStream out = new FileOutputStream(kept)) {
            out.write(StandInServer.mp3());
        }
        UtilDatabaseMusic.getInstance(app()).addDownload("mvt00000004", kept.getAbsolutePath(), "Kilo Beats - Night Shift", 0);
        UtilDatabaseMusic.getInstance(app()).addDownload("mvt00000009", new File(dir, "Gone.mp3").getAbsolutePath(), "Ruby Vale - Golden Hour Love", 0);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        prefs.edit().putBoolean("settings_thumb", true).putFloat("zoom", 1.5f).apply();
        server.update().put("version", 322);
        launch();
        File settings = new File(dir, "mvt_settings.json");
        // The export is written in the background, so the file is read only once it exists and its
        // text ends with a closing brace.
        waitFor(() -> settings.exists() && settings.length() > 0 && new String(read(settings)).trim().endsWith("}"));
        String saved = new String(read(settings));
        // The export opens with a comment line and leaves out any packages entry.
        assertTrue(saved, saved.startsWith("// MVT settings export"));
        assertTrue(saved, saved.contains("Kept.mp3") && !saved.contains("Gone.mp3"));
        assertFalse(saved, saved.contains("\"packages\""));

        // A fresh install of the new version: no preferences, no records, no permission yet.
        server.update().put("version", 321);
        // commit rather than apply, so the preferences are already cleared when the launch below
        // reads them.
        prefs.edit().clear().commit();
        UtilDatabaseMusic.getInstance(app()).delete("mvt00000004", 0);
        UtilDatabaseMusic.getInstance(app()).delete("mvt00000009", 0);
        shadowOf(app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        launch();
        RecyclerView left = (RecyclerView) activity.findViewById(R.id.fragment_drawer).findViewById(R.id.drawerList);
        // Without permission nothing is imported yet, so the left drawer is empty.
        assertEquals(0, left.getAdapter().getItemCount());
        grantStorage();
        // The grant arrives with the write-settings request code, and the toast below shows that
        // it leads to the import.
        activity.onRequestPermissionsResult(MainActivity.PERMISSION_REQUEST_CODE_FOR_WRITE_SETTINGS,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        waitFor(() -> "Settings and downloads imported".equals(ShadowToast.getTextOfLatestToast()));
        // Only the Kept.mp3 record returns, as one drawer row with its original path.
        assertEquals(1, left.getAdapter().getItemCount());
        assertTrue(prefs.getBoolean("settings_thumb", false));
        assertEquals(1.5f, prefs.getFloat("zoom", 0), 0);
        assertTrue(prefs.getBoolean("settings_imported", false));
        assertEquals(kept.getAbsolutePath(), UtilDatabaseMusic.getInstance(app()).getPath("mvt00000004", 0));
    }

    private static byte[] read(File f) {
        try {
            return Files.readAllBytes(f.toPath());
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }
}
