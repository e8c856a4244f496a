/*
 * Fetches the URL given to execute on a worker thread and copies it, in 4 KB reads, into the file
 * that localFile names. The callback runs on the main thread only when the copy finished. Any
 * failure deletes the partial file and skips the callback.
 */
package com.mitenia.voice;

import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads a voice message to the file the message list plays it from:
 * xnlocalstorage/recordaudio/ and the url's last segment for an ".amr" url, else its last 10
 * characters and ".amr".
 */
public final class VoiceDownloadTask extends AsyncTask<String, Void, Boolean> {

    public interface DownloadCallback {
        void onDownloadFinished();
    }

    private final DownloadCallback callback;

    public VoiceDownloadTask(DownloadCallback callback) {
        this.callback = callback;
    }

    static File localFile(String url) {
        // For any other url the last 10 characters name the file, e.g. ".../get?id=0123456789"
        // gives "0123456789.amr"; Math.max uses the whole url when it is shorter than 10
        // characters.
        String name = url.endsWith(".amr") ? url.substring(url.lastIndexOf("/"))
                : url.substring(Math.max(0, url.length() - 10)) + ".amr";
        return new File(Environment.getExternalStorageDirectory() + "/xnlocalstorage/recordaudio/" + name);
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        File file = localFile(urls[0]);
        file.getParentFile().mkdirs();
        try (InputStream in = new URL(urls[0]).openStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (Exception e) {
            // Without this, a half-written file would sit at the path the list plays from.
            file.delete();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean done) {
        if (done) {
            callback.onDownloadFinished();
        }
    }
}
