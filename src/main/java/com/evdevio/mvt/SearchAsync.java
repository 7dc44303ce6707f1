/*
 * Runs one paged video search off the UI thread and reports it through SearchListener:
 * onSearchStarted first, then onSearchCompleted with the tracks, the next page token, the
 * new-search flag and the total count, or onSearchError when the result is null. The background
 * step takes an API key, maps a query equal to a predefined suggestion label to that label's fixed
 * feed URL, and otherwise builds a search URL; it then parses the JSON response into TrackRemote
 * objects, marking each with whether its audio or video is already downloaded. When the request
 * fails with an HTTP status from 400 to 410, the key is removed and the search is repeated
 * recursively with another key.
 */
package com.evdevio.mvt;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchAsync extends AsyncTask<Object,Void,ArrayList<TrackRemote>> {
    private int count;
    /**
     * Set only when the query equals one of the predefined labels; holds a full URL that already
     * contains the key.
     */
    String queryURL;
    private boolean isQueryURL = false;
    /**
     * Error code passed to onSearchError; stays 1 unless a key was rejected with a status from 400
     * to 410, whose status it then holds.
     */
    private int code = 1;
    /**
     * The key used in the most recent request, which is later marked successful or removed.
     */
    private String latestApiKey = "";

    public interface SearchListener {
        void onSearchCompleted(ArrayList<TrackRemote> recentTracks, String nextPageToken, boolean newQuery, int totalResults);
        void onSearchStarted(String query, boolean newQuery);
        void onSearchError(int code, String query);
    }
    private int totalResults;
    String query;
    Context c;
    /**
     * Holds the token of the page to request; after a response it is replaced with the response's
     * next-page token, or null when the response has none, and that value is what the listener
     * receives.
     */
    private String pageToken;
    SearchListener listener;
    private boolean newSearch;
    public SearchAsync(String query, String pageToken, boolean isNewSearch, Context context, SearchListener listener)
    {
        this.query = query;
        this.c = context;
        this.pageToken = pageToken;
        this.listener = listener;
        this.newSearch = isNewSearch;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground starts.
        listener.onSearchStarted(query,newSearch);
        super.onPreExecute();
    }

    @Override
    protected ArrayList<TrackRemote> doInBackground(Object... params)
    {
        // The execute arguments are ignored; every input comes from the constructor.
        return search();
    }

    @Override
    protected void onPostExecute(ArrayList<TrackRemote> searchResult) {
        // A null result occurs when no key is available, on an IOException, or when the retry
        // after a rejected key ends that way; a JSON failure or a non-retried status still counts
        // as completion, with possibly no tracks.
        if(searchResult != null)
            listener.onSearchCompleted(searchResult,pageToken,this.newSearch,totalResults);
        else
            listener.onSearchError(code,query);
    }

    private ArrayList<TrackRemote> search()
    {
        String apiKey = APIManager.getRandomKey(c);
        // When no key is available nothing is fetched, and onPostExecute reports the current code.
        if(apiKey != null)
        {
            latestApiKey = apiKey;
            // Each label is compared separately; a match selects its feed resource, formats the
            // current key into it and switches parsing to the playlist-item id layout.
            if(query.equals(StringGetter.get(this.c,R.string.str_search_predefined_popular_turkey))) {
                queryURL = String.format(StringGetter.get(this.c,R.string.str_link_for_youtube_popular_turkey),apiKey);
                isQueryURL = true;
            }
            if(query.equals(StringGetter.get(this.c,R.string.str_search_predefined_popular_this_week))) {
                queryURL = String.format(StringGetter.get(this.c,R.string.str_link_for_youtube_popular_this_week),apiKey);
                isQueryURL = true;
            }
            if(query.equals(StringGetter.get(this.c,R.string.str_search_predefined_popular_hiphop))) {
                queryURL = String.format(StringGetter.get(this.c,R.string.str_link_for_youtube_popular_hiphop),apiKey);
                isQueryURL = true;
            }
            if(query.equals(StringGetter.get(this.c,R.string.str_search_predefined_popular_pop))) {
                queryURL = String.format(StringGetter.get(this.c,R.string.str_link_for_youtube_popular_pop),apiKey);
                isQueryURL = true;
            }
            if(query.equals(StringGetter.get(this.c,R.string.str_search_predefined_popular_latest))) {
                queryURL = String.format(StringGetter.get(this.c,R.string.str_link_for_youtube_popular_latest_musics),apiKey);
                isQueryURL = true;
            }
            if(query.equals(StringGetter.get(this.c,R.string.str_search_predefined_popular_musics))) {
                queryURL = String.format(StringGetter.get(this.c, R.string.str_link_for_youtube_popular_musics),apiKey);
                isQueryURL = true;
            }
            ArrayList<TrackRemote> al = new ArrayList<>();
            String searchString;
            try
            {
                // buildSearchString picks another key and overwrites latestApiKey, so the key
                // marked or removed below is always the one in the request URL.
                searchString = isQueryURL ? buildSearchStringFromURL(queryURL) : buildSearchString(query);
                String response = UtilHTTPCustom.GetResponse(searchString);
                // Reached only after a response arrives, since GetResponse reports failures by
                // throwing.
                APIManager.setSuccessfulKey(latestApiKey);
                JSONArray jArr;
                JSONObject o;
                UtilDatabaseMusic db = UtilDatabaseMusic.getInstance(c);
                try
                {
                    o = new JSONObject(response);
                    if(o.has(StringGetter.get(c, R.string.next_page_token)))
                        pageToken =  o.getString(StringGetter.get(c, R.string.next_page_token));
                    else
                        pageToken = null;
                    try
                    {
                        // Without a page-info object totalResults keeps its previous value, 0 at
                        // first; a malformed one resets it to 0.
                        if(o.has(StringGetter.get(c, R.string.page_info)))
                            totalResults =  o.getJSONObject(StringGetter.get(c, R.string.page_info))
                                    .getInt(StringGetter.get(c, R.string.total_results));

                    }
                    catch (Exception ex)
                    {
                        totalResults = 0;
                        ex.printStackTrace();
                    }
                    // A missing or null items entry leaves the list empty, which still reaches the
                    // listener as a completed search.
                    if(!o.isNull(StringGetter.get(c, R.string.items_string_name)))
                    {
                        jArr = o.getJSONArray(StringGetter.get(c, R.string.items_string_name));
                        JSONObject jsonTemp;
                        for(int i=0;i<jArr.length(); i++)
                        {
                            // Each item is parsed in its own try, so a malformed item is skipped
                            // while the rest are kept.
                            try
                            {
                                jsonTemp = (JSONObject) jArr.get(i);
                                String title = jsonTemp.getJSONObject(StringGetter.get(c,R.string.snippet_string_name))
                                        .getString(StringGetter.get(c,R.string.title_string_name));
                                String channel = jsonTemp.getJSONObject(StringGetter.get(c,R.string.snippet_string_name))
                                        .getString(StringGetter.get(c,R.string.channel_title));
                                String imageURL = jsonTemp.getJSONObject(StringGetter.get(c,R.string.snippet_string_name))
                                        .getJSONObject(StringGetter.get(c, R.string.thumbnails))
                                        .getJSONObject(StringGetter.get(c, R.string.high_string_name))
                                        .getString(StringGetter.get(c, R.string.url_string_name));

                                Object idObject = jsonTemp.get(StringGetter.get(c, R.string.id_string_name));

                                // Search results carry the id as a string or object; playlist items keep it in the snippet
                                String id;
                                if(!isQueryURL && idObject instanceof String)
                                    id = jsonTemp.getString(StringGetter.get(c,R.string.id_string_name));
                                else if (!isQueryURL)
                                    id = jsonTemp.getJSONObject(StringGetter.get(c, R.string.id_string_name))
                                        .getString(StringGetter.get(c, R.string.video_id));
                                else
                                    id = jsonTemp.getJSONObject(StringGetter.get(c,R.string.string_snipped_name))
                                            .getJSONObject(StringGetter.get(c,R.string.string_resourceid_name))
                                            .getString(StringGetter.get(c, R.string.string_videoid_name));
                                // The track URL is the base URL resource followed by the id, and
                                // both download flags are looked up under that same id.
                                String videoURL = StringGetter.get(c, R.string.yt_base_url).concat(id);
                                boolean isAudioDownloadedBefore = db.isDownloaded(id,DownloaderBase.TYPE_AUDIO);
                                boolean isVideoDownloadedBefore = db.isDownloaded(id,DownloaderBase.TYPE_VIDEO);
                                TrackRemote track = new TrackRemote(c,title, channel, imageURL, videoURL, id, isAudioDownloadedBefore, isVideoDownloadedBefore);
                                al.add(track);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                // A top-level JSONException also lands here, returning whatever tracks were added
                // before it.
                return al;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                al = null;
            } catch (UtilHTTPCustom.MaxRetriesException e) {
                // For statuses 400 to 410 the key is removed and search runs again, re-choosing
                // the URL with a new key; this repeats until a request gets through, a different
                // failure occurs, or no key is returned. Any other status leaves al as the empty
                // list created above, so the listener gets a completion with no tracks.
                if(e.getCode() >= 400 && e.getCode() <= 410)
                {
                    code = e.getCode();
                    APIManager.removeKey(latestApiKey);
                    al = search();
                }
                e.printStackTrace();
            }
            return al;
        }
        else
        {
            return null;
        }
    }
    /**
     * For an empty query the request uses the yt_videos feed, filtered by the device's country
     * when it is a two-letter code; otherwise it uses the yt_03 search URL with the encoded query.
     * In both cases the page token is appended when set.
     */
    private String buildSearchString(String query) throws UnsupportedEncodingException
    {
        StringBuilder s = new StringBuilder();
        String apiKey = APIManager.getRandomKey(c);
        latestApiKey = apiKey;
        if(query.length() == 0)
        {
            s.append(String.format(StringGetter.get(c, R.string.yt_videos), apiKey)).append(Uri.encode(query));
            String country = Locale.getDefault().getCountry();

            // A locale without a country gives an empty string, so the region part is skipped.
            if(country != null && country.length() == 2)
                s.append(StringGetter.get(c, R.string.yt_01)).append(country);

            s.append(StringGetter.get(c, R.string.yt_02));
        }
        else
            s.append(String.format(StringGetter.get(c, R.string.yt_03), apiKey)).append(Uri.encode(query));

        if(pageToken != null)
            s.append(StringGetter.get(c, R.string.yt_04)).append(pageToken);

        return s.toString();
    }


    /**
     * The URL passed in already contains its key, so only the page token is appended and
     * latestApiKey stays the key chosen in search.
     */
    private String buildSearchStringFromURL(String query)
    {
        StringBuilder s = new StringBuilder();
        s.append(query);

        if(pageToken != null)
            s.append(StringGetter.get(c, R.string.yt_04)).append(pageToken);

        return s.toString();
    }

}
