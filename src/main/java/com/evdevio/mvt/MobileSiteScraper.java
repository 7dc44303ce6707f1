/*
 * Runs a search off the UI thread by fetching a mobile search page as HTML and turning each
 * matching result block into a TrackRemote. onPreExecute announces the search and may swap a
 * predefined label for a ready page address. doInBackground downloads and parses the page with the
 * newer parser; when the newer block selector finds nothing, it makes a second request and parses
 * that with the older parser. onPostExecute hands the list, or an error, back to the
 * SearchListener. query, isQueryURL and the Context are shared across these steps, so onPreExecute
 * must run before doInBackground, which AsyncTask guarantees.
 */
package com.evdevio.mvt;

import android.content.Context;
import android.os.AsyncTask;
import android.webkit.URLUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MobileSiteScraper extends AsyncTask<Object,Void,ArrayList<TrackRemote>> {
    /**
     * Replaced in onPreExecute when it matches a predefined label, so later steps and the error
     * callback see the mapped page address rather than the label.
     */
    String query;
    Context c;
    private int count;
    /**
     * Not used to build the request; it is only handed back unchanged to onSearchCompleted.
     */
    private String pageToken;
    private int totalResults;
    /**
     * True when query already holds a whole page address, so doInBackground must not prepend the
     * search page prefix.
     */
    private boolean isQueryURL=false;
    SearchAsync.SearchListener listener;
    /**
     * Echoed to onSearchStarted and onSearchCompleted unchanged.
     */
    private boolean newSearch;

    public MobileSiteScraper(String query, String nextPageToken, boolean newSearch, Context c, SearchAsync.SearchListener listener) {
        this.query = query;
        this.c = c;
        this.pageToken = nextPageToken;
        this.listener=listener;
        this.newSearch =newSearch;
    }

    @Override
    protected void onPreExecute() {
        // Reported with the query as the caller gave it, before any label mapping below.
        listener.onSearchStarted(query, newSearch);

        // Each predefined label is compared in turn. A match swaps query for the page address from
        // the paired resource and marks it as a full URL; a query matching none of them stays a
        // search term.
        if (query.equals(StringGetter.get(c,R.string.str_search_predefined_popular_turkey))) {
            query = StringGetter.get(c,R.string.str_popular_turkey_mobile);
            isQueryURL = true;
        }

        if (query.equals(StringGetter.get(c,R.string.str_search_predefined_popular_this_week))) {
            query = StringGetter.get(c,R.string.str_popular_weekly_mobile);
            isQueryURL=true;
        }

        if (query.equals(StringGetter.get(c,R.string.str_search_predefined_popular_hiphop))) {
            query = StringGetter.get(c,R.string.str_popular_hiphop_mobile);
            isQueryURL=true;
        }

        if (query.equals(StringGetter.get(c,R.string.str_search_predefined_popular_pop))) {
            query = StringGetter.get(c,R.string.str_popular_pop_mobile);
            isQueryURL=true;
        }

        if (query.equals(StringGetter.get(c,R.string.str_search_predefined_popular_latest))) {
            query = StringGetter.get(c,R.string.str_popular_latest_mobile);
            isQueryURL=true;
        }

        if (query.equals(StringGetter.get(c,R.string.str_search_predefined_popular_musics))) {
            query = StringGetter.get(c,R.string.str_popular_worldwide_mobile);
            isQueryURL=true;
        }

        super.onPreExecute();
    }

    @Override
    protected ArrayList<TrackRemote> doInBackground(Object... params) {
        ArrayList<TrackRemote> results = new ArrayList<>();
        String response;
        String url;

        try {
            // sorguyu oynat butonu mu yapti, yoksa kullanicinin isteigi mi
            if (isQueryURL) {
                url = query;
            } else {
                url = StringGetter.get(c,R.string.youtube_mobile_v2_search_page) + query;
            }

            // A network failure after retries surfaces as MaxRetriesException, caught below.
            response = UtilHTTPCustom.GetResponse(url);
            Document doc = Jsoup.parse(response);
            UtilDatabaseMusic db=UtilDatabaseMusic.getInstance(c);
            // Whether any element matches the newer block selector decides the parser; with zero
            // matches the page is treated as not understood and a second request is made.
            if (doc.select(StringGetter.get(c,R.string.youtube_mobile_v2_yt_lockup)).size() > 0) {
                parseV2(doc, db, results);
            } else {
                // Burada, mobil sayfa artik soruyu anlamadi demektir.
                if (!isQueryURL)
                    MainActivity.addEvent(StringGetter.get(c,R.string.youtube_mobile_v2_fallback) + url);

                if (!isQueryURL)
                    MainActivity.report(null);

                // The fallback issues a fresh request. A predefined page is fetched again at the
                // same address, a user query switches to the older search page prefix, and the
                // result goes to parseV1.
                if (isQueryURL) {
                    url = query;
                } else {
                    url = StringGetter.get(c,R.string.youtube_mobile_search_page) + query;
                }

                response = UtilHTTPCustom.GetResponse(url);
                doc = Jsoup.parse(response);
                parseV1(doc, db, results);
            }

        } catch (UtilHTTPCustom.MaxRetriesException e) {
            e.printStackTrace();
            // A null result, unlike an empty list, makes onPostExecute report an error instead of
            // completing.
            return null;
        }
        // May be empty when the page parsed but no block qualified, or when a parser stopped on an
        // exception.
        return results;
    }

    /**
     * Appends one TrackRemote per result block that has both the add-to element and a watch link.
     * Any exception outside the per-item videoId lookup ends the loop, leaving the tracks already
     * added in results.
     */
    private void parseV2(Document doc, UtilDatabaseMusic db, ArrayList<TrackRemote> results) {
        try {
            Elements body = doc.select(StringGetter.get(c,R.string.youtube_mobile_v2_yt_lockup));
            for (Element h:body
                    ) {
                String videoTitle;
                String musicCreator;
                String videoId="";

                // Default thumbnail, kept when no image attribute yields a valid URL.
                String thumbURL=StringGetter.get(c,R.string.youtube_mobile_localhost);

                String time;

                Elements addTo=h.select(StringGetter.get(c,R.string.youtube_mobile_v2_contains_addto));
                if (addTo.size()>0) {

                    Elements aTags = h.select(StringGetter.get(c,R.string.youtube_mobile_v2_a_href_watch));
                    if (aTags.size()>0) {

                        // Only the first watch link in a block supplies the href.
                        String href = aTags.get(0).attr(StringGetter.get(c,R.string.youtube_mobile_href));
                        videoTitle = h.select(StringGetter.get(c,R.string.youtube_mobile_v2_yt_lockup_title_a)).attr(StringGetter.get(c, R.string.youtube_mobile_v2_title)).trim();
                        musicCreator = h.select(StringGetter.get(c,R.string.youtube_mobile_v2_yt_lockup_byline_a)).text().trim();
                        time = h.select(StringGetter.get(c,R.string.youtube_mobile_v2_video_time)).text();
                        try{
                            // If the href has no query string or lacks the parameter named by
                            // youtube_mobile_v_str, this lookup throws, the catch prints it, and
                            // videoId stays empty, so the track is still added with an empty id.
                            videoId = getQueryParams(href).get(StringGetter.get(c,R.string.youtube_mobile_v_str)).get(0);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        Elements imgUrlElm = h.select(StringGetter.get(c,R.string.youtube_mobile_v2_yt_thumb_img));

                        // For each image, a valid src wins over the youtube_mobile_v2_data_thumb
                        // attribute; the loop stops once thumbURL holds a valid URL.
                        for (Element g : imgUrlElm) {
                            if(URLUtil.isValidUrl(g.attr(StringGetter.get(c, R.string.youtube_mobile_v2_src)))){
                                thumbURL = g.attr(StringGetter.get(c, R.string.youtube_mobile_v2_src));
                            } else if (URLUtil.isValidUrl(g.attr(StringGetter.get(c,R.string.youtube_mobile_v2_data_thumb)))) {
                                thumbURL=g.attr(StringGetter.get(c,R.string.youtube_mobile_v2_data_thumb));
                            }

                            // gecerli bir url bulunduysa aramayi birak
                            if (URLUtil.isValidUrl(thumbURL)){
                                break;
                            }
                        }


                        // aradigimiz url gecerli degil ise, varsayilan url'ye donsun
                        if(!URLUtil.isValidUrl(thumbURL)) {
                            thumbURL=StringGetter.get(c,R.string.youtube_mobile_localhost);
                        }

                        String url = StringGetter.get(c,R.string.yt_base_url).concat(videoId);
                        // Both flags come from the local database by videoId, so results can mark
                        // tracks already downloaded as audio or as video.
                        boolean isAudioDownloadedBefore=db.isDownloaded(videoId, DownloaderBase.TYPE_AUDIO);
                        boolean isVideoDownloadedBefore=db.isDownloaded(videoId, DownloaderBase.TYPE_VIDEO);

                        {
                            TrackRemote trackRemote = new TrackRemote(
                                    c,
                                    videoTitle,
                                    musicCreator,
                                    thumbURL,
                                    url,
                                    videoId,
                                    isAudioDownloadedBefore,
                                    isVideoDownloadedBefore
                            );
                            // The duration is kept as the page's text, not parsed into a number.
                            trackRemote.setDurationText(time);
                            results.add(trackRemote);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the older page layout. Each table body row with at least two links, whose second
     * link's href contains the watch resource, becomes one track. The title is that link's text;
     * the duration and creator are the third and fourth matching divs, picked by position.
     */
    private void parseV1(Document doc, UtilDatabaseMusic db, ArrayList<TrackRemote> results){
        try {
            Elements body = doc.select(StringGetter.get(c,R.string.youtube_mobile_table_body));
            for (Element h:body
                    ) {
                String videoId="";
                String thumbURL=StringGetter.get(c,R.string.youtube_mobile_localhost);

                String time;

                Elements aTags = h.select(StringGetter.get(c,R.string.youtube_mobile_a_str));
                if (aTags.size()>1) {

                    String href =aTags.get(1).attr(StringGetter.get(c,R.string.youtube_mobile_href));
                    if (href.contains(StringGetter.get(c,R.string.youtube_mobile_watch))){
                        String videoTitle=aTags.get(1).text().trim();

                        // Positional lookup: a row with fewer than four matching divs throws here,
                        // and the outer catch then ends parsing of the remaining rows.
                        String musicCreator=h.select(StringGetter.get(c,R.string.youtube_mobile_div)).get(3).text();

                        time = h.select(StringGetter.get(c,R.string.youtube_mobile_div)).get(2).text();

                        try{
                            videoId = getQueryParams(href).get(StringGetter.get(c,R.string.youtube_mobile_v_str)).get(0);
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        Elements imgUrlElm=h.select(StringGetter.get(c,R.string.youtube_mobile_img_str));

                        // only the first image is used
                        Iterator<Element> imgIterator = imgUrlElm.iterator();
                        if (imgIterator.hasNext())
                        {
                            Element g = imgIterator.next();
                            // Removes every occurrence of the slash string from src and then adds
                            // the http prefix. Unlike parseV2, the result is not checked with
                            // isValidUrl.
                            thumbURL = StringGetter.get(c,R.string.youtube_mobile_http_str)
                                    + g.attr(StringGetter.get(c,R.string.youtube_mobile_src_str)).replace
                                            (StringGetter.get(c,R.string.youtube_mobile_slash_str),"");
                        }

                        // The track URL is the base URL resource followed by videoId, which is
                        // empty when the lookup above failed.
                        String url = StringGetter.get(c,R.string.yt_base_url).concat(videoId);
                        boolean isAudioDownloadedBefore=db.isDownloaded(videoId, DownloaderBase.TYPE_AUDIO);
                        boolean isVideoDownloadedBefore=db.isDownloaded(videoId, DownloaderBase.TYPE_VIDEO);

                        {
                            TrackRemote trackRemote = new TrackRemote(
                                    c,
                                    videoTitle,
                                    musicCreator,
                                    thumbURL,
                                    url,
                                    videoId,
                                    isAudioDownloadedBefore,
                                    isVideoDownloadedBefore
                            );
                            trackRemote.setDurationText(time);
                            results.add(trackRemote);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits the text after the first '?' on '&' and then '=', URL-decodes each key and value as
     * UTF-8, and collects repeated keys into one list in order. For 'watch?v=ab&t=5&v=cd' it
     * returns v -> [ab, cd] and t -> [5]. A key without '=' maps to an empty string, and a URL
     * without '?' gives an empty map.
     */
    public static Map<String, List<String>> getQueryParams(String url) {
        try {
            Map<String, List<String>> params = new HashMap<String, List<String>>();
            String[] urlParts = url.split("\\?");
            if (urlParts.length > 1) {
                String query = urlParts[1];
                for (String param : query.split("&")) {
                    // Only the first two pieces are used, so 'a=b=c' yields key a with value b.
                    String[] pair = param.split("=");
                    String key = URLDecoder.decode(pair[0], "UTF-8");
                    String value = "";
                    if (pair.length > 1) {
                        value = URLDecoder.decode(pair[1], "UTF-8");
                    }

                    List<String> values = params.get(key);
                    if (values == null) {
                        values = new ArrayList<String>();
                        params.put(key, values);
                    }
                    values.add(value);
                }
            }
            return params;
        } catch (UnsupportedEncodingException ex) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new AssertionError(ex);
        }
    }


    /**
     * Runs on the UI thread. A null result means the fetch failed after retries; the error
     * callback then gets code 1 and the query, which may already be a mapped page address.
     */
    @Override
    protected void onPostExecute(ArrayList<TrackRemote> result) {
        if(result!=null) {
            listener.onSearchCompleted(result, pageToken, newSearch, totalResults);
        }
        else{
            listener.onSearchError(1,query);
        }
    }
}
