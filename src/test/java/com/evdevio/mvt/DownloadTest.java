package com.evdevio.mvt;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadTest extends AppTestBase {
    private RecyclerView drawer(int id) {
        return (RecyclerView) activity.findViewById(id).findViewById(R.id.drawerList);
    }

    @Test
    public void audioDownloadIsSavedTaggedRecordedAndOpened() throws Exception {
        grantStorage();
        launch();
        TrackRemote t = adapter().getItem(0);
        tap(t, R.id.button_001);
        waitFor(() -> t.audioDownloadStatus == TrackRemote.DOWNLOAD_STATUS_COMPLETED && drawer(R.id.fragment_drawer).getAdapter().getItemCount() == 1);
        String path = UtilDatabaseMusic.getInstance(app()).getPath(t.videoId, 0);
        assertTrue(path, path.endsWith("/MVT Downloads/Nova Lane - Summer Lights.mp3"));
        ID3v2 tag = new Mp3File(path).getId3v2Tag();
        assertEquals("Nova Lane", tag.getArtist());
        assertEquals("Summer Lights", tag.getTitle());
        assertEquals("MVT", tag.getAlbum());
        assertEquals("Nova Lane - Summer Lights", text(drawer(R.id.fragment_drawer).getChildAt(0), R.id.item_name));

        tap(t, R.id.button_001);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("audio/mpeg", open.getType());
        assertEquals("content", open.getData().getScheme());
    }
}
