/*
 * Checks the rules that searching, downloading and key handling depend on, calling the classes
 * directly with the app context and never launching the activity. The rules covered are ISO 8601
 * duration parsing and the display text of a duration, query-string parsing of watch links, the
 * API key pool's choice of key, the per-kind download records, and the HTTP retry limit with the
 * status code it reports.
 */
package com.evdevio.mvt;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/** The rules the jobs rest on, each through the class that holds it. */
public class RulesTest extends AppTestBase {
    @Test
    public void isoDurationsAndTheirDisplay() {
        UtilGetDetailsCustom details = new UtilGetDetailsCustom(null, app());
        // Results are in milliseconds: PT1H2M10S is 3600 + 120 + 10 = 3730 s, so 3730000, and
        // missing parts count as zero, so PT4M gives 240000.
        assertEquals(3730000, details.getDuration("PT1H2M10S"));
        assertEquals(240000, details.getDuration("PT4M"));
        assertEquals(45000, details.getDuration("PT45S"));

        TrackRemote t = new TrackRemote(app(), "t", "c", "u", "y", "v", false, false);
        // With no duration and no text the display is --:--, and a set duration text is shown as
        // given. A set duration then takes precedence: 754000 ms gives 12:34, and an hour or more
        // switches to hh:mm:ss, so 3730000 gives 01:02:10.
        assertEquals("--:--", t.getDuration(app()));
        t.setDurationText("3:45");
        assertEquals("3:45", t.getDuration(app()));
        t.duration = 754000;
        assertEquals("12:34", t.getDuration(app()));
        t.duration = 3730000;
        assertEquals("01:02:10", t.getDuration(app()));
    }

    @Test
    public void watchLinkParameters() {
        // Repeated keys keep every value in order, and a key without = maps to a single empty
        // string; a path with no query gives an empty map.
        Map<String, List<String>> p = MobileSiteScraper.getQueryParams("/watch?v=abc&t=1&v=def&list");
        assertEquals(Arrays.asList("abc", "def"), p.get("v"));
        assertEquals(Collections.singletonList("1"), p.get("t"));
        assertEquals(Collections.singletonList(""), p.get("list"));
        assertEquals(0, MobileSiteScraper.getQueryParams("/watch").size());
    }

    @Test
    public void keyPoolPrefersTheLastGoodKeyAndForgetsItOnAnyRemoval() {
        // After alpha-01 is added and alpha-02 is marked successful, alpha-02 is returned.
        // Removing alpha-03 and alpha-01 does not change that, and once alpha-02 is removed no key
        // is left, so the result is null.
        APIManager.addKey(app(), "key-alpha-01");
        APIManager.setSuccessfulKey("key-alpha-02");
        assertEquals("key-alpha-02", APIManager.getRandomKey(app()));
        APIManager.removeKey("key-alpha-03");
        APIManager.removeKey("key-alpha-01");
        assertEquals("key-alpha-02", APIManager.getRandomKey(app()));
        APIManager.removeKey("key-alpha-02");
        assertNull(APIManager.getRandomKey(app()));
    }

    @Test
    public void downloadsAreKeptPerKindNewestFirst() {
        UtilDatabaseMusic db = UtilDatabaseMusic.getInstance(app());
        // Records are keyed by video id and kind (0 for the .mp3, 1 for the .mp4 here), so a has
        // two separate entries. The kind-0 list comes back newest first, b before a, and deleting
        // a's kind-0 record leaves its kind-1 record.
        db.addDownload("a", "/m/a.mp3", "A", 0);
        db.addDownload("b", "/m/b.mp3", "B", 0);
        db.addDownload("a", "/m/a.mp4", "A", 1);
        List<String> audio = new ArrayList<>();
        for (TrackLocal t : db.getDownloadedTracks(0))
            audio.add(t.videoId);
        assertEquals(Arrays.asList("b", "a"), audio);
        assertEquals("/m/a.mp4", db.getPath("a", 1));
        db.delete("a", 0);
        assertEquals(false, db.isDownloaded("a", 0));
        assertEquals(true, db.isDownloaded("a", 1));
    }

    @Test
    public void httpGivesUpWithTheLastCode() {
        try {
            // The server answers this id with 404. The call retries and then throws
            // MaxRetriesException carrying the last status code, and the server sees three
            // requests in all.
            UtilHTTPCustom.GetResponse("http://www.youtube.com/watch?v=nosuchvideo");
            fail();
        } catch (UtilHTTPCustom.MaxRetriesException e) {
            assertEquals(404, e.getCode());
        }
        assertEquals(3, server.requests.size());
    }
}
