/*
 * Audio engine that requests a JSON reply for the video id and builds a link from it. If an API
 * key is stored in the default shared preferences, the request includes it. The link is produced
 * only when the reply has a status field equal to the OK value and also has a URL field. Otherwise
 * the result stays null, which the base class reports as an error.
 */
package com.evdevio.mvt;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Juliett engine.
 */

public class DownloaderJuliett extends DownloaderBase {
    private static final int ENGINE_ID = 2;

    public DownloaderJuliett(TrackRemote t, Context c, boolean isStreamRequest, ListenerDownloadCustom listener) {
        super(t, c, isStreamRequest, listener);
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
        return StringGetter.get(c, R.string.juliett_name);
    }

    @Override
    protected String backgroundProcess() {
        String resp = null;
        try {
            String apiKey = null;
            // A failure while reading preferences is swallowed and leaves apiKey null, so the
            // keyless form of the URL is used.
            try {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
                String name = StringGetter.get(c, R.string.j_api_key_remote);
                apiKey = sharedPref.getString(name, null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // With a stored key the URL is base + videoId + key parameter + key; without one it is
            // base + videoId + a fixed resource suffix.
            String url = StringGetter.get(c, R.string.juliett_url) + t.videoId + ((apiKey == null) ? StringGetter.get(c, R.string.juliett_api_url) : StringGetter.get(c, R.string.jul_api_key_param) + apiKey);
            String httpResp = UtilHTTPCustom.GetResponse(url);
            // A reply that is not valid JSON throws here and becomes ERR_UNK.
            JSONObject jsonObj = new JSONObject(httpResp);
            if (jsonObj.has(StringGetter.get(c, R.string.alpha_05)) && jsonObj.getString(StringGetter.get(c, R.string.alpha_05)).equals(StringGetter.get(c, R.string.juliett_status_ok)) && jsonObj.has(StringGetter.get(c, R.string.intent_extra_url))) {
                // The link is a resource prefix followed by the value of the URL field.
                resp = StringGetter.get(c, R.string.req_http_string) + jsonObj.getString(StringGetter.get(c, R.string.intent_extra_url));
            }
        } catch (UtilHTTPCustom.MaxRetriesException e) {
            resp = DownloaderBase.ERR_MAX;
            e.printStackTrace();
        } catch (Exception e) {
            resp = DownloaderBase.ERR_UNK;
            e.printStackTrace();
        }
        return resp;
    }

    /**
     * Returns a new random UUID in its standard 36-character text form.
     */
    public static String generateString() {
        String uuid = UUID.randomUUID().toString();
        return uuid;
    }
}
