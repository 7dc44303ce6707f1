/*
 * Audio engine that asks a remote service for a link. It encrypts the video id with
 * UtilCryptCustom and hex-encodes the result as a token. The request URL joins resource strings
 * with the id, the token, the package name and the value of StringGetter.isOffstore().
 */
package com.evdevio.mvt;

import android.content.Context;

import org.jsoup.helper.StringUtil;

/**
 * Giga engine.
 */

public class DownloaderGiga extends DownloaderBase{
    private static final int ENGINE_ID =10;

    public DownloaderGiga(TrackRemote t, Context c, boolean isStreamRequest, ListenerDownloadCustom listener){
        super(t,c,isStreamRequest, listener);
    }

    @Override
    public int getEngineId() {
        return ENGINE_ID;
    }

    @Override
    protected int getType() {
        return TYPE_AUDIO;
    }

    @Override
    protected String getName() {
        return "Giga";
    }

    @Override
    protected String backgroundProcess() {
        String resp=null;
        try{
            UtilCryptCustom crypt = new UtilCryptCustom();
            String id = t.videoId;
            String token= UtilCryptCustom.bytesToHex(crypt.encrypt(id));

            resp=UtilHTTPCustom.GetResponse(StringGetter.get(c, R.string.giga_1)+ id +StringGetter.get(c, R.string.giga_2)+ token +StringGetter.get(c, R.string.giga_3)+c.getPackageName()+StringGetter.get(c, R.string.url_offstore_param)+ StringGetter.isOffstore());
            // isBlank also catches whitespace-only bodies, so a reply of a single space becomes
            // ERR_RESP.
            if(resp==null || StringUtil.isBlank(resp))
                resp=ERR_RESP;
        }
        catch (UtilHTTPCustom.MaxRetriesException e){
            // Exhausted retries map to ERR_MAX; any other failure, including one during
            // encryption, maps to ERR_UNK below.
            resp = DownloaderBase.ERR_MAX;
            e.printStackTrace();
        }
        catch (Exception e){
            resp = DownloaderBase.ERR_UNK;
            e.printStackTrace();
        }
        return resp;
    }
}
