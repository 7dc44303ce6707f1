/*
 * Audio engine that asks the youtubeExtractor library for the track's stream formats and picks one
 * that carries audio. Extraction is asynchronous: the callback stores the chosen URL in the link
 * field. backgroundProcess polls that field every 200 ms for up to 20 seconds. It returns the URL,
 * ERR_RESP on timeout, or null if starting the extraction or sleeping throws.
 */
package com.evdevio.mvt;

import android.content.Context;
import android.util.SparseArray;

import at.huber.youtubeExtractor.VideoMeta;
import at.huber.youtubeExtractor.YouTubeExtractor;
import at.huber.youtubeExtractor.YtFile;

public class DownloaderLocal extends DownloaderBase{
    /**
     * Set by the extraction callback and read by the polling loop, possibly on different threads;
     * volatile lets the loop see the write.
     */
    private volatile String link=null;
    private static final int ENGINE_ID=3;

    public DownloaderLocal(TrackRemote t,Context c, boolean isStreamRequest, ListenerDownloadCustom listener){
        super(t,c,isStreamRequest,listener);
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
        return StringGetter.get(c, R.string.alpha_slow_name);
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
                        int highestAudioBitrate=-1;
                        // Itag 140 is used when present. Otherwise the loop picks the highest
                        // audio bitrate among formats that have audio and a height of 0 or less.
                        // So audio-only formats at 128 and 160 yield 160, while a video format
                        // that carries audio is skipped. On a tie the first format seen is kept.
                        int itag=140;
                        try
                        {
                            if(ytFiles.get(itag)==null)
                            {
                                for(int x=0;x<ytFiles.size();x++)
                                {
                                    int key=ytFiles.keyAt(x);
                                    YtFile ytFile=ytFiles.get(key);
                                    int audioBitrate=ytFile.getFormat().getAudioBitrate();
                                    if(ytFile.getFormat()!=null && ytFile.getFormat().getAudioBitrate()>0 && ytFile.getFormat().getHeight()<=0 && highestAudioBitrate<audioBitrate)
                                    {
                                        highestAudioBitrate=audioBitrate;
                                        itag=ytFile.getFormat().getItag();
                                    }
                                }
                            }
                            // If no format matched, link stays null and the wait below runs to its
                            // limit.
                            if(itag>0 && ytFiles.get(itag)!=null)
                                link = ytFiles.get(itag).getUrl();
                        }
                        catch (Exception e){e.printStackTrace();}
                    }
                }
            }.extract(ytLink, true, true);

            long startWait=System.currentTimeMillis();
            // The wait ends early as soon as the callback sets link; otherwise it gives up after
            // 1000*20 ms.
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
