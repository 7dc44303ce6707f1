/*
 * Robolectric tests of where the track list comes from: typed searches, the popular chart, paging
 * on scroll and refresh. They also cover the fallbacks when API keys are refused, first to another
 * key and then to scraping the mobile site in its v2 or older layout. A search enters as a new
 * ACTION_SEARCH intent on the running activity, and the first tab's label shows which list is
 * loaded. Assertions read the adapter's TrackRemote items and the server's request log, whose text
 * shows the endpoint, page token and parameters used. The last test opens a track's info dialog
 * and then taps its card.
 */
package com.evdevio.mvt;

import android.app.SearchManager;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchTest extends AppTestBase {
    /**
     * Returns the label of the first tab, which names the list on screen: either the query or a
     * title such as Popular today.
     */
    private String tab() {
        return ((TabLayout) activity.findViewById(R.id.tabLayout_lay)).getTabAt(0).getText().toString();
    }

    private void searchBox(String query) {
        // Delivers the search the way the system search box does, as a new intent to the live
        // activity.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        // The wait ends when the tab shows the query and the list has rows. Queries starting with
        // zz are expected to find nothing, so for them the tab label alone ends the wait;
        // otherwise it would never finish.
        waitFor(() -> tab().equals(query) && !adapter().getData().isEmpty() || query.startsWith("zz") && tab().equals(query));
    }

    @Test
    public void typedQueryListsMatchesWithDetailsAndNextPageOnScroll() {
        grantStorage();
        launch();
        searchBox("love");
        assertEquals(5, adapter().getItemCount());
        for (TrackRemote t : adapter().getData())
            assertTrue(t.title, t.title.toLowerCase().contains("love"));
        // Duration starts at -1 and is filled in later, so it is awaited before it is read; 185000
        // ms is 3:05.
        waitFor(() -> adapter().getItem(0).duration != -1);
        assertEquals("Paper Kites - Love on Repeat", adapter().getItem(0).title);
        assertEquals(185000, adapter().getItem(0).duration);
        assertEquals("720000", adapter().getItem(0).viewCount);

        // Scrolling to the last of five rows asks for the next page with page token p5, which adds
        // three rows for eight in all.
        list().smoothScrollToPosition(4);
        waitFor(() -> adapter().getItemCount() == 8);
        assertTrue(server.requests.toString().contains("pageToken=p5"));

        // The request count is taken first so the wait can tell a new request from the earlier
        // ones. Refresh reloads only the first page, five rows, and keeps the query.
        int before = server.requests.size();
        activity.onRefresh();
        waitFor(() -> server.requests.size() > before && adapter().getItemCount() == 5);
        assertEquals("love", tab());
    }

    @Test
    public void queryWithoutMatchesEmptiesTheList() {
        grantStorage();
        launch();
        searchBox("zzz no such song");
        waitFor(() -> server.requests.toString().contains("q=zzz"));
        // Runs the queued main-thread work after the request, so the empty result reaches the
        // adapter before the rows are counted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, adapter().getItemCount());
    }

    @Test
    public void menuPopularListsTheRegionsMostViewed() {
        grantStorage();
        launch();
        shadowOf(activity).clickMenuItem(R.id.action_popular);
        waitFor(() -> tab().equals("Popular today") && adapter().getItemCount() == 5);
        assertEquals("Kilo Beats - Street Poems", adapter().getItem(0).title);
        // The popular list uses the chart request with five results and the US region code.
        assertTrue(server.requests.toString().contains("chart=mostPopular&maxResults=5&key="));
        assertTrue(server.requests.toString().contains("&regionCode=US"));
    }

    @Test
    public void refusedKeyIsDroppedAndAnotherTried() {
        // With the three alpha keys refused, the list still loads, and key-beta-01 is the key
        // handed out afterwards.
        server.apiKeys.remove("key-alpha-01");
        server.apiKeys.remove("key-alpha-02");
        server.apiKeys.remove("key-alpha-03");
        grantStorage();
        launch();
        assertEquals("Nova Lane - Summer Lights", adapter().getItem(0).title);
        assertEquals("key-beta-01", APIManager.getRandomKey(activity));
    }

    @Test
    public void withEveryKeyRefusedTheMobileSiteIsScraped() {
        // With no key accepted, the first list comes from the scraped playlist page and the search
        // from the v2 results page. Scraped rows carry durationText rather than a duration, and
        // the search lists eight rows rather than five.
        server.apiKeys.clear();
        grantStorage();
        launch();
        TrackRemote t = adapter().getItem(0);
        assertEquals("Nova Lane - Summer Lights", t.title);
        assertEquals("Nova Lane", t.channelTitle);
        assertEquals("3:45", t.durationText);
        assertEquals("http://i.ytimg.com/vi/mvt00000001/hqdefault.png", t.thumbnailURL);
        assertTrue(server.requests.toString().contains("/playlist?list=PLmusic"));

        searchBox("love");
        assertEquals(8, adapter().getItemCount());
        assertTrue(server.requests.toString().contains("results?layout=v2&q=love"));
    }

    @Test
    public void siteWithoutItsNewLayoutIsReadWithTheOldOne() {
        server.apiKeys.clear();
        // With siteV2 off, the search goes to results?q= with the space encoded as %20, and the
        // thumbnails are default.png rather than hqdefault.png.
        server.siteV2 = false;
        grantStorage();
        launch();
        searchBox("kilo beats");
        assertEquals(2, adapter().getItemCount());
        TrackRemote t = adapter().getItem(0);
        assertEquals("Kilo Beats - Street Poems", t.title);
        assertEquals("Kilo Beats", t.channelTitle);
        assertEquals("3:10", t.durationText);
        assertEquals("mvt00000003", t.videoId);
        assertEquals("http://i.ytimg.com/vi/mvt00000003/default.png", t.thumbnailURL);
        assertTrue(server.requests.toString().contains("results?q=kilo%20beats"));
    }

    @Test
    public void infoShowsCountsAndPaths() {
        grantStorage();
        launch();
        TrackRemote t = adapter().getItem(0);
        // The dialog is opened only after the details arrive, so the counts are filled in and
        // shown with thousands separators.
        waitFor(() -> t.duration != -1);
        tap(t, R.id.button_004);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("Nova Lane - Summer Lights"));
        assertTrue(message, message.contains("Views: 1,520,000"));
        assertTrue(message, message.contains("Likes: 20,100"));
        assertTrue(message, message.contains("Audio: not downloaded"));
        assertTrue(message, message.contains("Video: not downloaded"));
        dialog.dismiss();

        // Tapping the card itself does not play anything; the app answers with a hint to use the
        // buttons.
        tap(t, R.id.card_root_layout);
        waitFor(() -> onScreen("Use the buttons to play or download."));
    }
}
