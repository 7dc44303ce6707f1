package com.evdevio.mvt;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SuggestionsTest extends AppTestBase {
    /** What the search box lists for the typed text, as the system asks the provider. */
    private List<String> suggestions(String typed) {
        Uri uri = Uri.parse("content://" + SampleRecentSuggestionsProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        List<String> rows = new ArrayList<>();
        try (Cursor c = app().getContentResolver().query(uri, null, " ?", new String[]{typed}, null)) {
            while (c.moveToNext())
                rows.add(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)));
        }
        return rows;
    }

    @Test
    public void searchedQueryComesBackUntilHistoryIsCleared() {
        grantStorage();
        launch();
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Ruby Vale"));
        // The saved query first, then the server's completions (which name the channel too).
        waitFor(() -> Collections.frequency(suggestions("ruby"), "ruby vale") == 2);
        List<String> rows = suggestions("ruby");
        assertEquals("ruby vale", rows.get(0));
        assertTrue(rows.toString(), rows.contains("ruby vale - love letters"));
        assertTrue(rows.toString(), rows.contains("ruby vale - rain dance"));

        shadowOf(activity).clickMenuItem(R.id.action_clear);
        waitFor(() -> Collections.frequency(suggestions("ruby"), "ruby vale") == 1);
        assertEquals("Search history cleared", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyBoxListsThePredefinedListsWhichAreNotSaved() {
        grantStorage();
        launch();
        List<String> rows = suggestions("");
        assertEquals(5, rows.size());
        assertEquals("Popular: music", rows.get(0));
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Popular: pop"));
        waitFor(() -> server.requests.toString().contains("playlistId=PLpop"));
        assertEquals(rows, suggestions(""));

        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertEquals("Popular: Turkey", suggestions("").get(0));
            assertEquals(6, suggestions("").size());
        } finally {
            Locale.setDefault(Locale.US);
        }
    }
}
