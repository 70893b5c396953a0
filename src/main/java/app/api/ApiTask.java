/*
 * execute starts a new thread per call that runs send, splits the reply into status and body, and
 * hands a successful body to the Callback before posting both to the ApiRequest Handler. send
 * posts the form-encoded params, or, when an upload stream is given, the raw stream with the
 * params moved into the URL. The status comes from the reply's first line only when the target is
 * the app server.
 */
package app.api;

import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import app.config.ApiConfig;
import app.util.NumberParser;

/**
 * Sends one request to the app server on a background thread and posts the reply to the
 * ApiRequest (what = status, obj = body). The server answers text whose first line is the status
 * and the rest the body; a reply from a third-party URL is handed over raw with status 1. A
 * transport failure gives status 11, a timeout 12.
 */
public class ApiTask {

    /**
     * Applied both to connecting and to each read, so a slow reply can take longer than 15 seconds
     * overall as long as data keeps arriving.
     */
    public static final int TIMEOUT_MS = 15000;

    public interface Callback {
        void onSuccess(String result);
    }

    public RequestParams params;
    public ApiRequest request;
    /**
     * Must be null or an InputStream, because send casts it.
     */
    public Object extra;
    public Callback callback;

    public ApiTask(RequestParams params, ApiRequest request) {
        this(params, request, null);
    }

    /**
     * extra is an InputStream sent as the raw request body (uploads).
     */
    public ApiTask(RequestParams params, ApiRequest request, Object extra) {
        this.params = params;
        this.request = request;
        this.extra = extra;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void execute() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int status;
                String body = "";
                try {
                    String reply = send();
                    String path = params.getPath();
                    // A null path means the default server URL, so it takes the status-line
                    // branch.
                    if (path != null && !path.startsWith(ApiConfig.BASE_URL)) {
                        status = 1;
                        body = reply;
                    } else {
                        // For example, "1\nok" gives status 1 and body "ok"; a reply without a
                        // newline is parsed whole as the status and leaves the body empty.
                        int end = reply.indexOf('\n');
                        status = NumberParser.parseInt((end < 0 ? reply : reply.substring(0, end)).trim(), 0);
                        body = end < 0 ? "" : reply.substring(end + 1);
                    }
                } catch (SocketTimeoutException e) {
                    status = 12;
                } catch (IOException e) {
                    status = 11;
                }
                // The callback stores what the reply carries before the listener sees it.
                if (status == 1 && callback != null) {
                    callback.onSuccess(body);
                }
                Message msg = new Message();
                msg.what = status;
                msg.obj = body;
                request.sendMessage(msg);
            }
        }).start();
    }

    private String send() throws IOException {
        String path = params.getPath() != null ? params.getPath() : ApiConfig.BASE_URL + "api";
        String query = params.toQueryString();
        InputStream stream = (InputStream) extra;
        if (stream != null) {
            // With an upload stream the query moves into the URL, joined with ? or & depending on
            // whether the path already has a query.
            path += (path.indexOf('?') < 0 ? "?" : "&") + query;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            OutputStream out;
            if (stream != null) {
                conn.setRequestProperty("Content-Type", "application/octet-stream");
                out = conn.getOutputStream();
                try {
                    copy(stream, out);
                } finally {
                    // The caller's stream is closed here even if the copy fails.
                    stream.close();
                }
            } else {
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                out = conn.getOutputStream();
                out.write(query.getBytes("UTF-8"));
            }
            out.close();
            // Any status other than 200 becomes an IOException, and so status 11 in execute.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = conn.getInputStream();
            try {
                copy(in, bytes);
            } finally {
                in.close();
            }
            return new String(bytes.toByteArray(), "UTF-8");
        } finally {
            // The connection is released whether the call succeeds or throws.
            conn.disconnect();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
