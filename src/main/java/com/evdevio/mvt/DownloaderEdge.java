/*
 * Video engine that asks the youtubeExtractor library for a direct stream URL of the track's page.
 * Extraction is asynchronous: its callback writes the chosen URL into the link field.
 * backgroundProcess polls that field and returns the URL, ERR_RESP if nothing arrives within 20
 * seconds, or null if starting the extraction or sleeping throws.
 */
package com.evdevio.mvt;

import android.content.Context;
import android.util.SparseArray;

import at.huber.youtubeExtractor.VideoMeta;
import at.huber.youtubeExtractor.YouTubeExtractor;
import at.huber.youtubeExtractor.YtFile;

public class DownloaderEdge extends DownloaderBase{
    /**
     * Written by the extraction callback and read by the polling loop, which may run on different
     * threads; volatile lets the loop see the write.
     */
    private volatile String link=null;
    private static final int ENGINE_ID=100;

    public DownloaderEdge(TrackRemote t, Context c, boolean isStreamRequest, ListenerDownloadCustom listener){
        super(t,c,isStreamRequest,listener);
    }

    @Override
    protected int getEngineId() {
        return ENGINE_ID;
    }

    @Override
    protected int getType() {
        return TYPE_VIDEO;
    }

    @Override
    protected String getName() {
        return "Edge";
    }

    @Override
    protected String backgroundProcess() {
        String resp=null;
        try
        {
            final String ytLink = "http://"+t.youtubeURL;
            new YouTubeExtractor(c) {

                @Override
                public void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta videoMeta) {
                    if (ytFiles != null) {
                        int highestHeight=-1;
                        // Itag 22 is used when present. Otherwise the loop keeps the format with a
                        // positive audio bitrate and the greatest height, so formats with audio at
                        // heights 360 and 720 yield 720. A format whose height is -1 or less never
                        // wins, because highestHeight starts at -1 and must be strictly exceeded.
                        int itag=22;
                        try
                        {
                            if(ytFiles.get(itag)==null)
                            {
                                for(int x=0;x<ytFiles.size();x++)
                                {
                                    int key=ytFiles.keyAt(x);
                                    YtFile ytFile=ytFiles.get(key);
                                    int height=ytFile.getFormat().getHeight();
                                    if(ytFile.getFormat()!=null && ytFile.getFormat().getAudioBitrate()>0 && highestHeight<height)
                                    {
                                        highestHeight=height;
                                        itag=ytFile.getFormat().getItag();
                                    }
                                }
                            }
                            // If no format matched, link stays null and the wait below runs its full
                            // 20 seconds.
                            if(itag>0 && ytFiles.get(itag)!=null)
                                link = ytFiles.get(itag).getUrl();
                        }
                        catch (Exception e){e.printStackTrace();}
                    }
                }
            }.extract(ytLink, true, true);

            long startWait=System.currentTimeMillis();
            // Checking every 200 ms bounds the wait at about 1000*20 ms; the link is picked up
            // within one step of being set.
            while(link==null && System.currentTimeMillis()-startWait<1000*20)
                Thread.sleep(200);

            resp=(link!=null)?link:ERR_RESP;
        }
        catch (Exception e){
            resp=null;
            e.printStackTrace();
        }
        return resp;
    }
}
