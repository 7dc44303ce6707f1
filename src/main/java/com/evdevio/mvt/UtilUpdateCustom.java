/*
 * Asks a remote server, as an AsyncTask, for update, configuration and announcement data.
 * onPreExecute decides from the stored last-check time whether this is a first or a daily check.
 * doInBackground posts package name, offstore flag, version code, SDK level and those flags as
 * form pairs, and returns the raw response. onPostExecute parses the response as JSON and stores
 * values into default shared preferences. It also replaces DownloaderBase.ENGINES, adds APIManager
 * keys and reports to the CheckListener.
 */
package com.evdevio.mvt;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UtilUpdateCustom extends AsyncTask<Object,Void,String>
{
    private Context c;
    private SharedPreferences prefs;
    private CheckListener listener;
    /**
     * daily is true when no last-check time is stored or it is over a day old; first only when
     * none is stored. Both are set in onPreExecute and read in doInBackground.
     */
    private boolean daily;
    private boolean first;

    public UtilUpdateCustom(Context c, CheckListener listener)
    {
        this.c=c;
        this.prefs=PreferenceManager.getDefaultSharedPreferences(c);
        this.listener=listener;
    }

    protected void onPreExecute()
    {
        try
        {
            // A missing key yields 0, which marks the first check.
            long last=prefs.getLong(StringGetter.get(c, R.string.string_lastcheck_name), 0);
            // Otherwise daily compares against now minus 24*60*60*1000 = 86,400,000 ms: a check
            // stored 25 hours ago gives true, one from 23 hours ago gives false.
            if(last==0) {
                this.daily=true;
                this.first = true;
            }
            else
                this.daily=last<System.currentTimeMillis()-(24*60*60*1000);
        }
        catch(Exception e) {
            e.printStackTrace();
            // If the stored value cannot be read as a long, the check counts as non-daily and
            // first stays false.
            this.daily=false;
        }
        super.onPreExecute();
    }
    @Override
    protected String doInBackground(Object... params)
    {
        try
        {
            // Form fields are keyed by resource names; an exception while building them is printed
            // and the POST still goes out with whatever pairs were already added.
            Map<String,String> nameValuePairs=new HashMap<String,String>();
            try
            {
                nameValuePairs.put(StringGetter.get(c, R.string.string_p_name), c.getPackageName());
                nameValuePairs.put(StringGetter.get(c, R.string.string_o_name), StringGetter.isOffstore());
                nameValuePairs.put(StringGetter.get(c, R.string.string_v_name), String.valueOf(c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode));
                try
                {
                    nameValuePairs.put(StringGetter.get(c, R.string.string_a_name),String.valueOf(Build.VERSION.SDK_INT));
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    MainActivity.report(e);
                }
                // The d and f fields are sent only when their flags are set, each carrying the
                // string_1_name resource as value.
                if(this.daily){
                    nameValuePairs.put(StringGetter.get(c, R.string.string_d_name), StringGetter.get(c, R.string.string_1_name));
                }
                if(this.first){
                    nameValuePairs.put(StringGetter.get(c, R.string.string_f_name), StringGetter.get(c, R.string.string_1_name));
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            // Returns the response body, or null after any exception; null skips all parsing in
            // onPostExecute.
            return UtilHTTPCustom.Post(StringGetter.get(c, R.string.ayrovo_info_url_string),nameValuePairs);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }
    @Override
    protected void onPostExecute(String result)
    {
        if(result!=null)
        {
            try
            {
                JSONObject jObject=new JSONObject(result);
                try {
                    // ENGINES is replaced only by a non-empty list; a non-integer element throws
                    // while the local array is filling, so ENGINES keeps its old value.
                    if(jObject.has(StringGetter.get(c, R.string.string_n_name))) {
                        JSONArray jNumbers = jObject.getJSONArray(StringGetter.get(c, R.string.string_n_name));
                        int[] numbers = new int[jNumbers.length()];
                        for (int i = 0; i < jNumbers.length(); i++) {
                            numbers[i] = jNumbers.getInt(i);
                        }
                        if (numbers.length > 0)
                            DownloaderBase.ENGINES = numbers;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                try
                {
                    if(jObject.has(StringGetter.get(c, R.string.j_api_key_remote)))
                        prefs.edit().putString(StringGetter.get(c, R.string.j_api_key_remote), jObject.getString(StringGetter.get(c, R.string.j_api_key_remote))).apply();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                try
                {
                    // Each key string is passed to APIManager.addKey in order; a non-string
                    // element throws ClassCastException, caught below, after earlier keys were
                    // already added.
                    if(jObject.has(StringGetter.get(c, R.string.y_api_key_remote))) {
                        JSONArray jKeys = jObject.getJSONArray(StringGetter.get(c, R.string.y_api_key_remote));
                        for (int i = 0; i < jKeys.length(); i++) {
                            APIManager.addKey(c, (String) jKeys.get(i));
                        }
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                try
                {
                    if(jObject.has(StringGetter.get(c, R.string.string_site_p_name)))
                        prefs.edit().putString(StringGetter.get(c, R.string.string_site_p_name), jObject.getString(StringGetter.get(c, R.string.string_site_p_name))).apply();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                // Unlike the blocks above, the id, package and ad steps share the outer try, so an
                // error here skips everything after it, including saving the last-check time.
                if(jObject.has(StringGetter.get(c, R.string.id_string_name)))
                    prefs.edit().putString(StringGetter.get(c, R.string.id_string_name), jObject.getString(StringGetter.get(c, R.string.id_string_name))).apply();
                if(jObject.has(StringGetter.get(c, R.string.string_p_name)))
                {
                    Boolean force=false;
                    Boolean offStore=false;
                    // Lowercasing with an English locale makes the result independent of the
                    // device locale; validateURL turns an absent or malformed link into an empty
                    // string.
                    String packageName=jObject.getString(StringGetter.get(c, R.string.string_p_name)).trim().toLowerCase(Locale.ENGLISH);
                    String link=validateURL(jObject.optString(StringGetter.get(c, R.string.string_link_name)).trim());
                    try
                    {
                        prefs.edit().putString(StringGetter.get(c, R.string.prefs_packages_string_name),packageName).apply();
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    // force and offStore stay false when the response omits them.
                    if(jObject.has(StringGetter.get(c, R.string.string_f_name)))force=jObject.getBoolean(StringGetter.get(c, R.string.string_f_name));
                    if(jObject.has(StringGetter.get(c, R.string.string_o_name)))offStore=jObject.getBoolean(StringGetter.get(c, R.string.string_o_name));
                    listener.OnUpdated(packageName,force,offStore,link);
                    // Returning here skips the ad, the last-check timestamp and OnCheckCompleted,
                    // so a reported update leaves the stored check time unchanged.
                    return;
                }
                if(jObject.has(StringGetter.get(c, R.string.string_ad_name)))
                {
                    JSONObject jAd=jObject.getJSONObject(StringGetter.get(c, R.string.string_ad_name));
                    // An ad is reported only when all four fields are present.
                    if(jAd.has(StringGetter.get(c, R.string.id_string_name)) && jAd.has(StringGetter.get(c, R.string.string_title_name)) && jAd.has(StringGetter.get(c, R.string.string_text_name)) && jAd.has(StringGetter.get(c, R.string.string_url_name)))
                        listener.OnAdvertise(jAd.getInt(StringGetter.get(c, R.string.id_string_name)),jAd.getString(StringGetter.get(c, R.string.string_title_name)),jAd.getString(StringGetter.get(c, R.string.string_text_name)),jAd.getString(StringGetter.get(c, R.string.string_url_name)));
                }
                // The time is stored only after a successful parse, so a failed or null response
                // leaves the previous time and its daily/first outcome in place.
                prefs.edit().putLong(StringGetter.get(c, R.string.string_lastcheck_name), System.currentTimeMillis()).apply();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        listener.OnCheckCompleted();
        super.onPostExecute(result);
    }
    /**
     * Returns the input when it parses as both a URL and a URI, otherwise an empty string; for
     * example a bare host name with no protocol throws MalformedURLException and becomes empty.
     */
    private String validateURL(String url)
    {
        try {
            if(url!=null&& !url.isEmpty()) {
                new URL(url).toURI();
            }
            else
                url=StringGetter.getEmpty();
        }
        catch (URISyntaxException | MalformedURLException e) {
            url=StringGetter.getEmpty();
        }
        return url;
    }
    /**
     * OnUpdated and OnAdvertise fire from onPostExecute; OnCheckCompleted ends every run except
     * one that reports an update package.
     */
    public interface CheckListener
    {
        public void OnUpdated(String packageName,boolean force,boolean offStore,String link);
        public void OnAdvertise(int id,String title,String text,String url);
        public void OnCheckCompleted();
    }
}
