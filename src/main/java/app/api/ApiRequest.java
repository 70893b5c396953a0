/*
 * Carries one API call's action name, string params, cache mode, optional upload stream and target
 * URL, and receives the reply as a Handler message. The Handler is bound to the main looper, so a
 * sender on any thread reaches handleMessage on the main thread. handleMessage forwards status,
 * body and the action name to the listener. Several setters are aliases for setMode or setStream.
 */
package app.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One API call: the action routed by ChatApi.dispatch, its params and the listener that gets the
 * reply. Replies arrive as messages (what = status, obj = body) on the main thread.
 */
public class ApiRequest extends Handler {

    public interface ResponseListener {
        void onResponse(int status, Object data, String action);
    }

    public Context context;
    public ResponseListener listener;
    public String action;
    /**
     * Insertion order is kept; putting a key again replaces its value but keeps its first
     * position.
     */
    public Map<String, String> params = new LinkedHashMap<String, String>();
    public int cacheMode = 0;
    public InputStream stream;
    public String url;

    public ApiRequest(Context context, ResponseListener listener, String action) {
        super(Looper.getMainLooper());
        this.context = context;
        this.listener = listener;
        this.action = action;
    }

    @Override
    public void handleMessage(Message msg) {
        // The listener must be set by the time a reply arrives; the action passed is the
        // constructor's string, so one listener can tell several requests apart.
        listener.onResponse(msg.what, msg.obj, getAction());
    }

    public void put(String key, Object value) {
        // Null becomes an empty string and other values become their toString, e.g. 5 becomes "5".
        params.put(key, value == null ? "" : value.toString());
    }

    public void addParam(String key, Object value) {
        put(key, value);
    }

    public Map<String, String> getParams() {
        return params;
    }

    public String getAction() {
        return action;
    }

    public Context getContext() {
        return context;
    }

    /**
     * 1 answers from / stores in memory, 2 from / in the database, 3 stores nowhere, other values
     * store in the database.
     */
    public int getCacheMode() {
        return cacheMode;
    }

    public void setMode(int mode) {
        this.cacheMode = mode;
    }

    public void setType(int mode) {
        setMode(mode);
    }

    public void setFlags(int mode) {
        setMode(mode);
    }

    public void setRequestId(int mode) {
        setMode(mode);
    }

    /**
     * Sets the cache mode; the String action stays as given to the constructor.
     */
    public void setAction(int mode) {
        setMode(mode);
    }

    public void setStream(InputStream stream) {
        this.stream = stream;
    }

    public void setInputStream(InputStream stream) {
        setStream(stream);
    }

    /**
     * Returns the upload stream, so it is null unless setStream or setInputStream was called.
     */
    public Object getExtra() {
        return stream;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPath() {
        return url;
    }
}
