/*
 * Holds one JSON object as a map from lower-cased key to string value, and typed getters parse
 * those strings on demand, each with a fixed fallback. Both constructors copy every top-level
 * field as text, so nested objects and arrays stay as JSON text that parseList can read later.
 * setValue changes the map but not the stored json text.
 */
package app.model;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.NumberParser;

public class JsonRecord {

	/**
	 * Keys are always lower-cased on write and on lookup, so field names match regardless of case.
	 */
	public Map<String, String> values = new HashMap<String, String>();
	public String json;

	/**
	 * Stores value.toString(), so numbers and booleans become text; key and value must be
	 * non-null.
	 */
	public void setValue(String key, Object value) {
		values.put(key.toLowerCase(), value.toString());
	}

	public void put(String key, Object value) {
		setValue(key, value);
	}

	public Set<String> getKeys() {
		return values.keySet();
	}

	public Set<String> keys() {
		return getKeys();
	}

	public double getDouble(String key) {
		key = key.toLowerCase();
		if (values.containsKey(key)) {
			return NumberParser.parseDouble(values.get(key), 0);
		} else
			return 0;
	}

	/**
	 * A missing key, or text Integer.parseInt rejects such as "1.5", gives -1; getDouble and
	 * getShort fall back to 0 instead.
	 */
	public int getInt(String key) {
		key = key.toLowerCase();
		if (values.containsKey(key)) {
			try {
				return Integer.parseInt(values.get(key));
			} catch (Exception e) {
			}
		}
		return -1;
	}

	public long getLong(String key) {
		key = key.toLowerCase();
		if (values.containsKey(key)) {
			try {
				return Long.parseLong(values.get(key));
			} catch (Exception e) {
			}
		}
		return -1;
	}

	public short getShort(String key) {
		key = key.toLowerCase();
		if (values.containsKey(key)) {
			return NumberParser.parseShort(values.get(key), (short) 0);
		} else
			return 0;
	}

	public String getString(String key) {
	    key = key.toLowerCase();
		if (values.containsKey(key)) {
			try {
				return values.get(key);
			} catch (Exception e) {
			}
		}
		return "";
	}
	
	@Override
	public String toString() {
		return json;
	}

	/**
	 * True only for "1" or "true" in any case; anything else, including a missing key, is false.
	 */
	public boolean getBoolean(String key) {
		key = key.toLowerCase();
		if (values.containsKey(key)) {
			try {
				String v = values.get(key);
				return v.equals("1") || v.toLowerCase().equals("true");
			} catch (Exception e) {
			}
		}
		return false;
	}
	
	public static List<MessagePart> parseAttrList(String json) {
		return parseList(json, attrParser);
	}

	public static interface Parser<T> {
		public T parse(JSONObject json);
	}

	public JsonRecord(JSONObject record) {
		Iterator<String> keys = record.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			String value = null;
			try {
				value = record.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Keys that differ only in case collide here, and whichever the iterator yields last
			// wins.
			values.put(key.toLowerCase(), value);
		}
		json = record.toString();
	}
	
	public Map<String, String> getValues() {
        return values;
    }
	
	public static <T> List<T> parseList(String json, Parser<T> parser) {
		List<T> target = new LinkedList<T>();
		try {
			// Accepts comma-terminated fragments built by appending: "{'a':1}," becomes
			// "[{'a':1}]", and an empty string becomes "[]", giving an empty list.
			if (json.endsWith(","))
				json = json.substring(0, json.length() - 1);
			if (!json.startsWith("["))
				json = "[" + json + "]";

			JSONArray list = new JSONArray(json);
			for (int i = 0; i < list.length(); i++) {
				target.add(parser.parse(list.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return target;
	}
	
	public static Parser<MessagePart> attrParser = new Parser<MessagePart>() {
		@Override
		public MessagePart parse(JSONObject json) {
			return new MessagePart(json);
		}
	};

	public JsonRecord(String json) {
	    // Empty or unparseable text leaves the map empty and json null, so toString then returns
	    // null.
	    if (TextUtils.isEmpty(json))
	        return;
	    JSONObject record = null;
	    try {
	        record = new JSONObject(json);
	    } catch (JSONException e1) {
	        e1.printStackTrace();
	        return;
	    }
		Iterator<String> keys = record.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			String value = null;
			try {
				value = record.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			values.put(key.toLowerCase(), value);
		}
		this.json = json;
	}

}
