package com.evdevio.mvt;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StreamTest extends AppTestBase {
    private View playerBar() {
        return activity.findViewById(R.id.player_lay);
    }

    @Test
    public void playStreamsTheTrackAndStopEndsIt() {
        grantStorage();
        launch();
        TrackRemote t = adapter().getItem(0);
        tap(t, R.id.button_003);
        waitFor(() -> playerBar().getVisibility() == View.VISIBLE);
        assertEquals(t.title, ((TextView) activity.findViewById(R.id.title_player_control)).getText().toString());
        assertTrue(server.requests.toString(), server.requests.toString().contains("/files/" + t.videoId + ".mp3"));
        waitFor(() -> t.streamStatus == TrackRemote.STREAM_STATUS_PLAYING);
        activity.findViewById(R.id.buttonStop).performClick();
        waitFor(() -> playerBar().getVisibility() == View.GONE);
        assertEquals(TrackRemote.STREAM_STATUS_DEFAULT, t.streamStatus);
    }
}
