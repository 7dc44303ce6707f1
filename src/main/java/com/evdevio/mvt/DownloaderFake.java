/*
 * Audio engine that fetches nothing: after a three-second pause it returns ERR_FAKE. The base
 * class passes this to the listener as an ERR_UNK error under engine id 9000.
 */
package com.evdevio.mvt;

import android.content.Context;

public class DownloaderFake extends DownloaderBase {
    private static final int ENGINE_ID = 9000;

    public DownloaderFake(TrackRemote t, Context c, boolean isStreamRequest, ListenerDownloadCustom listener) {
        super(t, c, isStreamRequest, listener);
    }

    @Override
    protected int getEngineId() {
        return ENGINE_ID;
    }

    @Override
    protected int getType() {
        return TYPE_AUDIO;
    }

    @Override
    protected String getName() {
        return "Felix";
    }

    @Override
    protected String backgroundProcess() {
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return DownloaderBase.ERR_FAKE;
    }
}
