/*
 * Downloads an update APK into the app directory as an AsyncTask, reporting to an
 * UpdateDownloadListener. The given link is used when non-empty, otherwise a resource URL, and a
 * 404 response switches to that resource URL. The body is streamed to a fixed file name in 1 KB
 * chunks with percentage progress. doInBackground returns 0 on success or -1 on any failure, and
 * onPostExecute maps that to the finished or error callback.
 */
package com.evdevio.mvt;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UtilUpdateDownloader extends AsyncTask<Object, Integer, Integer> {
    private String link;
    private UtilUpdateDownloader.UpdateDownloadListener listener;
    private Context c;
    /**
     * Assigned in doInBackground and passed on in onPostExecute; meaningful only when the result
     * is 0.
     */
    private File outputFile;

    public UtilUpdateDownloader(Context c, String link, UtilUpdateDownloader.UpdateDownloadListener listener) {
        this.c = c;
        this.listener = listener;
        this.link = link;
    }
    @Override
    protected void onPreExecute()
    {
        this.listener.onUpdateDownloadStarted();
        super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(Object... params) {
        try {
            URL url = new URL(this.link != null && !this.link.isEmpty() ? this.link : StringGetter.get(c, R.string.amdroidapps_apk_url));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(StringGetter.get(c, R.string.update_string_get));
            connection.setDoOutput(false);
            connection.connect();
            // After a 404 the fallback connection is only opened; getInputStream below connects it
            // implicitly with the default GET method.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                connection.disconnect();
                URL fallbackUrl = new URL(StringGetter.get(c, R.string.amdroidapps_apk_url));
                connection = (HttpURLConnection) fallbackUrl.openConnection();
            }
            File dir = MainActivity.getDir(c);
            if (dir != null) {
                String path = dir.getAbsolutePath();
                File file = new File(path);
                file.mkdirs();
                this.outputFile = new File(file, StringGetter.get(c, R.string.update_string_filename));
                // Opening the stream truncates any earlier download with the same name.
                FileOutputStream fos = new FileOutputStream(this.outputFile);
                InputStream is = connection.getInputStream();
                // getContentLength is -1 when the server sends no length, which makes progress -1
                // for every chunk and so published once.
                long fileLength = connection.getContentLength();
                byte[] buffer = new byte[1024];
                long total = 0;
                int count;
                int lastProgress = -1;
                while ((count = is.read(buffer)) != -1) {
                    total += count;
                    // Example: 512,000 of 1,024,000 bytes gives 50; total is a long, so total*100
                    // cannot overflow int. Progress is published only when the integer percent
                    // changes, at most 101 times for a known length.
                    int progress = fileLength > 0 ? (int) ((total * 100) / fileLength) : -1;
                    if (lastProgress != progress) {
                        publishProgress(progress);
                        lastProgress = progress;
                    }
                    fos.write(buffer, 0, count);
                }
                fos.close();
                is.close();
                connection.disconnect();
            } else {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }
    @Override
    protected void onPostExecute(Integer result) {
        // result is never null here, since doInBackground returns only 0 or -1, so unboxing is
        // safe.
        if (result == 0) {
            this.listener.onUpdateDownloadFinished(this.outputFile);
        } else {
            this.listener.onUpdateDownloadError();
        }
    }
    @Override
    protected void onProgressUpdate(Integer... values) {
        this.listener.onUpdateDownloadProgressChanged(values[0]);
        super.onProgressUpdate(values);
    }

    public interface UpdateDownloadListener{
        void onUpdateDownloadStarted();
        void onUpdateDownloadProgressChanged(int progress);
        void onUpdateDownloadFinished(File apkFile);
        void onUpdateDownloadError();
    }
}
