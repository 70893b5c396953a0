/*
 * Fetches a voice or video file for a URL on a new background thread and hands its bytes back on
 * the main thread. The file path comes from getFileName(url) inside the FileCache directory. A
 * file already present there skips the download, and a failed attempt deletes the file so the next
 * load tries again. Progress, error and completion reach the VoiceCallback through post, on the
 * main looper, in the order they were posted.
 */
package app.image;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.util.DateFormatter;

/**
 * Downloads voice and video files into the FileCache directory, named by getFileName(url). A file
 * already there (the sender moves its upload under the same name) is read without a download.
 * Callbacks run on the main thread; null data means the file could not be had.
 */
public class VoiceLoader {

    public static final int TIMEOUT_MS = 15000;

    /**
     * onComplete is the delivery; its default hands over to onLoaded, the other name callers use.
     */
    public static abstract class VoiceCallback {
        public void onProgress(int percent) {
        }

        public void onComplete(byte[] data, String file) {
            onLoaded(data, file);
        }

        public void onLoaded(byte[] data, String file) {
        }

        public void onError(int status) {
        }
    }

    /**
     * Shared instance created on first getInstance; the context of any later call is ignored.
     */
    public static VoiceLoader instance;
    public Context context;
    public Handler handler = new Handler(Looper.getMainLooper());

    public VoiceLoader(Context context) {
        // The application context is kept, so the singleton holds no activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized VoiceLoader getInstance(Context context) {
        if (instance == null) {
            instance = new VoiceLoader(context);
        }
        return instance;
    }

    public static String getFileName(String url) {
        return DateFormatter.toFileName(url);
    }

    /**
     * fileNameOf and voiceCacheKey both give the same name as getFileName, so a cache lookup and a
     * download agree.
     */
    public static String fileNameOf(String url) {
        return getFileName(url);
    }

    public static String voiceCacheKey(String url) {
        return getFileName(url);
    }

    public void load(final String url, final VoiceCallback callback) {
        final String name = getFileName(url);
        // The same URL always maps to the same file, which is what lets a later load find it
        // without downloading.
        final File file = new File(FileCache.getInstance(context).getDir(), name);
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] data = null;
                try {
                    // Any existing file counts as complete; only a failed download removes one.
                    if (!file.exists()) {
                        download(url, file, callback);
                    }
                    data = readFile(file);
                } catch (IOException e) {
                    // Deletes the partial or missing file, so the next load downloads again.
                    file.delete();
                    post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(11);
                        }
                    });
                }
                // data stays null after a failure, so onComplete runs with null right after
                // onError(11), both on the main thread in that order.
                final byte[] result = data;
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onComplete(result, name);
                    }
                });
            }
        }).start();
    }

    private void download(String url, File file, final VoiceCallback callback) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            // Any status other than 200 is thrown as an IOException, so load deletes the file and
            // reports the error.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            // -1 when the server sends no length; then no progress is posted.
            long total = conn.getContentLength();
            InputStream in = conn.getInputStream();
            FileOutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (total > 0) {
                        // One progress post per buffer read, for example 4096 bytes done of 16384
                        // gives 25.
                        final int percent = (int) (done * 100 / total);
                        post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onProgress(percent);
                            }
                        });
                    }
                }
            } finally {
                // The file stream is closed even when a read fails, before load deletes the file.
                out.close();
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Reads the whole file into memory, so the callback gets every byte at once.
     */
    private static byte[] readFile(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return bytes.toByteArray();
    }

    /**
     * Every callback goes through the main-looper handler, so the callbacks never run on the
     * download thread.
     */
    private void post(Runnable task) {
        handler.post(task);
    }
}
