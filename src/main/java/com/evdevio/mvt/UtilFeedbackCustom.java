/*
 * Posts a feedback text to a URL from resources on a background thread, then tells the listener on
 * the main thread whether it got a reply. The text goes under a single form key taken from
 * resources.
 */
package com.evdevio.mvt;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;

public class UtilFeedbackCustom extends AsyncTask<Object, Void, String>{
    private Context c;
    private FeedbackListener listener;
    private String text;

    public UtilFeedbackCustom(Context context, FeedbackListener feedbackListener, String text) {
        c = context;
        listener = feedbackListener;
        this.text = text;
    }
    @Override
    protected String doInBackground(Object... objects) {
        String s = null;
        try {
            Map<String, String> nameValuePairs = new HashMap<>();
            nameValuePairs.put(StringGetter.get(c, R.string.string_feedback_t), text);
            s = UtilHTTPCustom.Post(StringGetter.get(c, R.string.ayrovo_feedback_url_string), nameValuePairs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

    @Override
    protected void onPostExecute(String s) {
        // Any non-empty response counts as sent; a null from an exception or an empty body counts
        // as failure.
        if (s != null && s.length() > 0){
            listener.onFeedbackSent();
        } else {
            listener.onFeedbackFail();
        }
        super.onPostExecute(s);
    }
    public interface FeedbackListener {
        void onFeedbackSent();
        void onFeedbackFail();
    }
}
