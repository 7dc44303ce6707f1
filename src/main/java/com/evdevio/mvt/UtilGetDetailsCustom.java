/*
 * Fills in duration, view count and like count for adapter tracks whose duration is still unknown.
 * One request covers up to 50 video ids; each returned item is matched back to an adapter track by
 * video id and updated in place. After the background work, the adapter is refreshed on the main
 * thread if parsing reached the items array.
 */
package com.evdevio.mvt;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UtilGetDetailsCustom extends AsyncTask<Object, Void, Integer> {
    TrackAdapter mAdapter;
    Context context;

    public UtilGetDetailsCustom(TrackAdapter adapter, Context c) {
        mAdapter = adapter;
        context = c;
    }
    @Override
    protected Integer doInBackground(Object... objects) {
        String response;
        String duration;
        String likeCount;
        String viewCount;
        JSONObject json;
        JSONObject stats;
        JSONObject contentDetails;
        JSONArray items;
        int result = 0;
        String videoId;
        try {
            // The joined id list is put into the details URL template, so all pending tracks cost
            // a single request.
            response = UtilHTTPCustom.GetResponse(String.format(
                    StringGetter.get(context, R.string.details_url), buildIdString()));
            duration = null;
            likeCount = null;
            viewCount = null;
            videoId = null;
            json = new JSONObject(response);
            if (!json.isNull(StringGetter.get(context, R.string.items_string_name))) {
                items = json.getJSONArray(StringGetter.get(context, R.string.items_string_name));
                // Duration, view count and video id are reset per item; like count is always set
                // again, either read or set to "0".
                for (int i = 0; i < items.length(); i++) {
                    json = (JSONObject) items.get(i);
                    duration = null;
                    viewCount = null;
                    videoId = null;
                    try {
                        contentDetails = (JSONObject) json
                                .get(StringGetter.get(context, R.string.content_details_string));
                        duration = contentDetails.getString(StringGetter.get(context, R.string.duration_string_name));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        stats = (JSONObject) json
                                .get(StringGetter.get(context, R.string.statistics_string));
                        viewCount = stats.getString(StringGetter.get(context, R.string.view_count_string));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        stats = (JSONObject) json
                                .get(StringGetter.get(context, R.string.statistics_string));
                        likeCount = stats.getString(StringGetter.get(context, R.string.like_count_string));
                    } catch (Exception e) {
                        // A missing like count becomes "0", while a missing view count stays null.
                        likeCount = String.valueOf(0);
                        e.printStackTrace();
                    }
                    try {
                        videoId = json.getString(StringGetter.get(context, R.string.id_string_name));
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    // Items whose id is not found in the adapter are skipped and not counted.
                    TrackRemote t = mAdapter.getItemByVideoId(videoId);
                    if (t != null) {
                        // When duration is missing, the track keeps -1 and is picked up again by
                        // the next buildIdString.
                        if (duration != null)
                            t.duration = getDuration(duration);
                        t.viewCount = viewCount;
                        t.likeCount = likeCount;
                        result++;
                    }
                }
                // Number of tracks updated; zero is still a non-null result.
                return result;
            }
        } catch (JSONException jex) {
            jex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null means the response lacked the items array or failed to parse, so no refresh
        // follows.
        return null;
    }
    private String buildIdString() {
        StringBuilder s = new StringBuilder();
        int count = 0;
        // At most 50 comma-separated ids of tracks whose duration is still unknown
        for (int i = 0; i < mAdapter.getItemCount() && count < 50; i++) {
            TrackRemote t = mAdapter.getItem(i);
            if (t.duration == -1) {
                count++;
                s.append(t.videoId);
                // The 50th id gets no comma after it; with fewer ids the string ends with a comma.
                if (count < 50){
                    s.append(",");
                }
            }
        }
        return s.toString();
    }
    @Override
    protected void onPostExecute(Integer integer) {
        // Refreshes even when zero tracks were updated, because only null skips it.
        if (integer != null) {
            mAdapter.notifyDataSetChanged();
        }
        super.onPostExecute(integer);
    }
    /**
     * Drops the first two characters, then for each of the hour, minute and second markers parses
     * the digits before it. For example, remaining text "4" plus a minute marker adds 4 × 60 ×
     * 1000 = 240000 ms. It then removes those digits and one more character, so each marker is
     * taken as one character long.
     */
    public long getDuration(String duration) {
        duration = duration.substring(2);
        long result = 0;
        String[] searches =
                new String[] {
                        StringGetter.get(context, R.string.string_details_hour),
                        StringGetter.get(context, R.string.string_details_minute),
                        StringGetter.get(context, R.string.string_details_second)
                };
        int[] multipliers = new int[] { 3600, 60, 1 };
        for (int i = 0; i < searches.length; i++) {
            int index = duration.indexOf(searches[i]);
            if (index != -1) {
                String part = duration.substring(0, index);
                int parsedPart = Integer.parseInt(part);
                result += parsedPart * multipliers[i] * 1000;
                duration = duration.substring(part.length() + 1);
            }
        }
        return result;
    }
}
