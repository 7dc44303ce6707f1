/*
 * Robolectric tests of how the app reacts to blocked ads. Each test writes its own hosts file and
 * points StringGetter's etc_hosts lookup at it through reflection. With only localhost listed, the
 * ad area stays empty and streaming works. With the ad hosts mapped to loopback, the app shows a
 * notice, refuses streaming and holds downloads back. After each test, plainStrings clears the map
 * and restores plainMode so later tests read plain resource strings.
 */
package com.evdevio.mvt;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AdsTest extends AppTestBase {
    /** Points the app's hosts-file check at a file of the test's own, leaving the machine's alone. */
    @SuppressWarnings("unchecked")
    private void hostsFile(String content) throws Exception {
        File hosts = File.createTempFile("hosts", null);
        Files.write(hosts.toPath(), content.getBytes("UTF-8"));
        // Turning plainMode off and adding the etc_hosts entry to map is what redirects the
        // lookup; plainStrings below undoes both.
        setStatic("plainMode", false);
        ((Map<Integer, String>) getStatic("map")).put(R.string.etc_hosts, hosts.getAbsolutePath());
    }

    @After
    public void plainStrings() throws Exception {
        ((Map<?, ?>) getStatic("map")).clear();
        setStatic("plainMode", true);
    }

    private static Field field(String name) throws Exception {
        // These helpers reach StringGetter's private static fields by name, so renaming one of
        // them makes these tests fail with NoSuchFieldException.
        Field f = StringGetter.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Object getStatic(String name) throws Exception {
        return field(name).get(null);
    }

    private static void setStatic(String name, Object value) throws Exception {
        field(name).set(null, value);
    }

    private LinearLayout adsArea() {
        return (LinearLayout) activity.findViewById(R.id.advertisement_layout);
    }

    private String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void withAdsReachableNothingIsHeldBack() throws Exception {
        hostsFile("127.0.0.1 localhost\n");
        grantStorage();
        launch();
        // Idling one second of fake time lets queued startup work on the main looper run before
        // the ad area is checked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(0, adsArea().getChildCount());
        assertFalse(onScreen("Why?"));
        TrackRemote t = adapter().getItem(0);
        tap(t, R.id.button_003);
        waitFor(() -> t.streamStatus == TrackRemote.STREAM_STATUS_PLAYING);
        // The banner check repeats while the screen lives, and ends with it.
        java.util.function.Predicate<Runnable> bannerCheck = r -> r.getClass().getEnclosingMethod() != null
                && r.getClass().getEnclosingMethod().getName().equals("initAds");
        // pending counts main-looper messages whose callback class is declared inside a method
        // named initAds. Exactly one queued run shows the check reschedules itself, and zero after
        // destroy shows teardown removed it.
        assertEquals(1, pending(bannerCheck));
        controller.pause().stop().destroy();
        assertEquals(0, pending(bannerCheck));
    }

    @Test
    public void blockedAdsHoldDownloadsAndRefuseStreaming() throws Exception {
        // Mapping the two ad hosts to loopback, beside localhost, is the content the app treats as
        // ads being blocked.
        hostsFile("127.0.0.1 localhost\n127.0.0.1 googleads.g.doubleclick.net\n127.0.0.1 admob.com\n");
        grantStorage();
        launch();
        waitFor(() -> onScreen("Ads are blocked on this device. Downloads wait, streaming is off."));
        // button_001 inside the notice opens the dialog that explains why ads are needed.
        adsArea().findViewById(R.id.button_001).performClick();
        assertTrue(message(), message().startsWith("Ads pay for the servers"));

        TrackRemote t = adapter().getItem(0);
        tap(t, R.id.button_003);
        // Streaming is refused before any state change, so the track's stream status stays at its
        // default.
        assertEquals("Streaming is off while ads are blocked on this device.", message());
        assertEquals(TrackRemote.STREAM_STATUS_DEFAULT, t.streamStatus);

        tap(t, R.id.button_001);
        // The download waits instead of failing. Its status is still default right after the tap,
        // and it later completes because waitFor keeps advancing the fake clock past the delay.
        assertEquals("Ads are blocked: your download starts in 10 seconds…", message());
        assertEquals(TrackRemote.DOWNLOAD_STATUS_DEFAULT, t.audioDownloadStatus);
        waitFor(() -> t.audioDownloadStatus == TrackRemote.DOWNLOAD_STATUS_COMPLETED);
    }
}
