/*
 * start runs download on a new thread, so every callback arrives on that thread, not the UI
 * thread. download opens one connection and sorts the response code into three cases: already
 * complete, start over, or continue. It then copies the body into out in 8 KB blocks, reporting
 * each block and each change of whole percent. The callback must be set before start, since
 * onStarted is called without a null check.
 */
package download;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL into an output stream on its own thread, resuming at offset: the bytes already
 * in the stream's file are asked for no more (HTTP Range). A server that sends the whole file
 * instead makes the file start over (onReset); a server that has nothing past offset means the
 * file is already whole. The stream is closed before onFinished or onError.
 */
public class DownloadTask {

    public interface DownloadCallback {
        void onStarted();

        void onFinished(Void t);

        /** Called when the whole percent changes. */
        void onProgressChanged(long downloadedSize, long totalSize);

        void onPaused();

        /** Called after every block written; totalSize is -1 when the server gives no length. */
        void onProgress(long downloadedSize, long totalSize);

        void onError(Throwable e);

        void onCancelled();

        /** The server ignored the offset; the file was emptied and the download started over. */
        void onReset();
    }

    /**
     * Both timeouts are in milliseconds.
     */
    public static final int CONNECT_TIMEOUT = 15000;
    public static final int READ_TIMEOUT = 30000;

    public String url;
    public FileOutputStream out;
    public long offset;
    public DownloadCallback callback;

    public DownloadTask(String url, FileOutputStream out, long offset) {
        this.url = url;
        this.out = out;
        this.offset = offset;
    }

    public void setCallback(DownloadCallback callback) {
        this.callback = callback;
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                download();
            }
        }).start();
    }

    private void download() {
        callback.onStarted();
        HttpURLConnection connection = null;
        try {
            if (out == null) {
                // A missing stream goes through the catch, so onError follows onStarted.
                throw new IOException("no file to download into");
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            if (offset > 0) {
                // An open-ended range asks for everything from offset to the end.
                connection.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            int code = connection.getResponseCode();
            long downloaded = offset;
            // A 416 reply to a ranged request means the server has no bytes past offset.
            if (offset > 0 && code == 416) {
                out.close();
                callback.onFinished(null);
                return;
            } else if (offset > 0 && code == HttpURLConnection.HTTP_OK) {
                // Truncating to 0 also moves the channel position to 0, so the full body is
                // written from the start.
                out.getChannel().truncate(0);
                downloaded = 0;
                callback.onReset();
            } else if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                // Only 200 and 206 go on; any other code, even with offset 0, ends in onError.
                throw new IOException("HTTP " + code);
            }
            long length = connection.getContentLengthLong();
            // The content length counts only this response's body, so the bytes already held are
            // added back; for example, offset 400 plus length 600 gives a total of 1000.
            long total = length < 0 ? -1 : downloaded + length;

            InputStream in = connection.getInputStream();
            try {
                byte[] buffer = new byte[8192];
                int lastPercent = -1;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    downloaded += n;
                    callback.onProgress(downloaded, total);
                    // For example, 250 of 1000 gives 25. With an unknown total, percent stays at
                    // -1, equal to the starting lastPercent, so onProgressChanged is never called.
                    int percent = total > 0 ? (int) (downloaded * 100 / total) : -1;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        callback.onProgressChanged(downloaded, total);
                    }
                }
            } finally {
                // The input is closed even when a read fails, and the exception then reaches the
                // catch.
                in.close();
            }
            out.close();
            callback.onFinished(null);
        } catch (Exception e) {
            if (out != null) {
                // Close errors are swallowed so that onError reports the original exception.
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            callback.onError(e);
        } finally {
            if (connection != null) {
                // Runs on every path, including the early return after 416.
                connection.disconnect();
            }
        }
    }
}
