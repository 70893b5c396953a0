/*
 * Collects the routing fields and params for one server call. It turns them into either a form
 * query string for the request or a cache key for the call. In the query the routing fields come
 * first, then every param in insertion order.
 */
package app.api;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The fields of one call to the app server: routing fields (version, module, action, timestamp,
 * operation), the params, an optional target path and the client-side cache key.
 */
public class RequestParams {
    public String version;
    public String module;
    public String action;
    public String timestamp;
    public String operation;
    public String path;
    public String cacheKey;
    /**
     * Insertion order shapes both getKey and the query string.
     */
    public Map<String, String> params = new LinkedHashMap<String, String>();

    public void setVersion(String version) {
        this.version = version;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    public void put(String key, String value) {
        params.put(key, value);
    }

    public String get(String key) {
        return params.get(key);
    }

    /**
     * The explicit cache key when set, else the operation and the params; the timestamp is left
     * out so that the same call maps to the same key.
     */
    public String getKey() {
        if (!TextUtils.isEmpty(cacheKey)) {
            return cacheKey;
        }
        // Built from the map's toString, e.g. operation "List" with page=1 gives "List?{page=1}";
        // the same params put in another order give a different key, and a null operation shows as
        // "null".
        return operation + "?" + params.toString();
    }

    /**
     * The routing fields and every param, form-encoded in UTF-8.
     */
    public String toQueryString() {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        fields.put("version", version);
        fields.put("module", module);
        fields.put("action", action);
        fields.put("timestamp", timestamp);
        fields.put("operation", operation);
        // A param with a routing field's name, e.g. "action", replaces that field's value in its
        // place, because putAll overwrites existing keys.
        fields.putAll(params);
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, String> field : fields.entrySet()) {
                if (query.length() > 0) {
                    query.append('&');
                }
                String value = field.getValue() == null ? "" : field.getValue();
                // URLEncoder writes spaces as + and escapes & and =, so values cannot break the
                // field separators.
                query.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(value, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
        return query.toString();
    }
}
