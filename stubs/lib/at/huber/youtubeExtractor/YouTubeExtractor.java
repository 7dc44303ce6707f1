package at.huber.youtubeExtractor;

import android.content.Context;
import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the extractor library (not served). It fetches the watch page it is given on a
 * thread of its own, reads the stream list the page carries in its "streams" script block
 * (itag, url, height, audioBitrate) and hands the streams, keyed by itag, to
 * onExtractionComplete; null when the page or the list cannot be read.
 */
public abstract class YouTubeExtractor {
    private static final Pattern STREAMS = Pattern.compile("<script id=\"streams\" type=\"application/json\">(.*?)</script>", Pattern.DOTALL);

    public YouTubeExtractor(Context context) {
    }

    public abstract void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta videoMeta);

    public void extract(final String youtubeLink, boolean parseDashManifest, boolean includeWebM) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SparseArray<YtFile> files = null;
                VideoMeta meta = null;
                try {
                    Matcher m = STREAMS.matcher(read(youtubeLink));
                    if (m.find()) {
                        JSONArray streams = new JSONArray(m.group(1));
                        files = new SparseArray<>();
                        for (int i = 0; i < streams.length(); i++) {
                            JSONObject s = streams.getJSONObject(i);
                            Format f = new Format(s.getInt("itag"), s.getInt("height"), s.getInt("audioBitrate"));
                            files.put(f.getItag(), new YtFile(f, s.getString("url")));
                        }
                        meta = new VideoMeta();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    files = null;
                }
                onExtractionComplete(files, meta);
            }
        }).start();
    }

    private static String read(String link) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(link).openConnection();
        try {
            InputStream is = con.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = is.read(buffer)) != -1)
                out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } finally {
            con.disconnect();
        }
    }
}
