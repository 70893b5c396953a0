/*
 * Wraps the app's single private SharedPreferences file, where settings, the signed-in uid and the
 * user record all sit side by side as top-level keys. User and config records are flattened into
 * one string key per field. User records also add their field names to a stored set, which lets
 * clearUserData remove them later while config keys and settings stay. getUser and getSdkConfig
 * rebuild records from every stored key at once. Writes use commit, so they finish before the call
 * returns.
 */
package app.image;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONObject;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.model.JsonRecord;
import app.model.MessagePart;
import app.model.UserProfile;

/**
 * The app's settings and the signed-in account in one flat SharedPreferences store. The user
 * record is kept one key per field, so a single field written with putString (for example
 * "isvip") is seen by the user getters.
 */
public class Preferences {

    public static final String NAME = "preferences";
    public static final String KEY_UID = "username";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_USER_FIELDS = "userfields";
    public static final String KEY_ACCOUNT_CHANGED = "accountchanged";

    public Context context;
    public SharedPreferences prefs;

    public Preferences(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Waits until the stored values are read into memory.
     */
    public void load() {
        // getAll blocks until the file has been read, so later getters don't wait.
        prefs.getAll();
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).commit();
    }

    public void setInt(String key, int value) {
        putInt(key, value);
    }

    /**
     * Returns "" when the key is absent.
     */
    public String getString(String key) {
        return getString(key, "");
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public String getValue(String key) {
        return getString(key);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    public void put(String key, String value) {
        putString(key, value);
    }

    // The uid (username) of the signed-in account, "" when none.
    public String getUsername() {
        return getString(KEY_UID);
    }

    public String getUserName() {
        return getUsername();
    }

    public String getUid() {
        return getUsername();
    }

    public String getUserId() {
        return getUsername();
    }

    /**
     * Stores the uid and its auth token, the first 5 characters of the uid (the token ChatApi uses
     * after a login).
     */
    public void setUid(String uid) {
        prefs.edit().putString(KEY_UID, uid).putString(KEY_PASSWORD, uid.substring(0, 5)).commit();
    }

    public String getPassword() {
        return getString(KEY_PASSWORD);
    }

    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(getUid());
    }

    // The own avatar is keyed by the uid.
    public String getPhoto() {
        return getUid();
    }

    /**
     * The signed-in user: a record over every stored key.
     */
    public UserProfile getUser() {
        // Every stored key goes in, settings, uid, token and the field-name set included, so the
        // record holds more than the user fields.
        return new UserProfile(new JSONObject(prefs.getAll()));
    }

    public UserProfile getProfile() {
        return getUser();
    }

    public UserProfile getUserProfile() {
        return getUser();
    }

    public UserProfile getUserInfo() {
        return getUser();
    }

    public UserProfile getLoginUser() {
        return getUser();
    }

    /**
     * Stores each field of the user record under its own key.
     */
    public void saveUserInfo(UserProfile user) {
        // Copied because the set from getStringSet must not be changed in place. Names already
        // stored are kept, so saving {nick, isvip} and later {age} leaves all three to remove.
        Set<String> fields = new HashSet<String>(prefs.getStringSet(KEY_USER_FIELDS, new HashSet<String>()));
        fields.addAll(user.getValues().keySet());
        // The fields and the updated name set go into one commit, so they are stored together.
        putFields(user).putStringSet(KEY_USER_FIELDS, fields).commit();
    }

    public void saveUserProfile(UserProfile user) {
        saveUserInfo(user);
    }

    public void saveUser(UserProfile user) {
        saveUserInfo(user);
    }

    /**
     * Stores each key of the server config singly (topcount, sendsty, meetfee, ...).
     */
    public void saveConfig(MessagePart config) {
        // Unlike saveUserInfo, no field names are recorded, so clearUserData leaves these keys in
        // place.
        putFields(config).commit();
    }

    private SharedPreferences.Editor putFields(JsonRecord record) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, String> field : record.getValues().entrySet()) {
            // Every value is stored as a string, so reading such a key with getInt fails with a
            // ClassCastException.
            editor.putString(field.getKey(), field.getValue());
        }
        return editor;
    }

    /**
     * The settings the local store starts from (it opens the stored account's tables).
     */
    public MessagePart getSdkConfig() {
        // Built over all keys, like getUser; LocalStore.init reads the username key from it.
        return new MessagePart(new JSONObject(prefs.getAll()));
    }

    public File getImageDir() {
        return ImageCache.getInstance(context).getDir();
    }

    public void saveImage(byte[] png, String key) {
        ImageCache.getInstance(context).saveBytes(png, key);
    }

    public void deleteImage(String key) {
        // The file name is the key itself, inside the image cache's directory; the result of
        // delete is ignored.
        new File(getImageDir(), key).delete();
    }

    public void clear() {
        // Removes everything, settings included, unlike clearUserData.
        prefs.edit().clear().commit();
    }

    /**
     * Removes the account (uid, token) and the stored user record, keeping the settings.
     */
    public void clearUserData() {
        SharedPreferences.Editor editor = prefs.edit();
        // Only names recorded by saveUserInfo are removed; keys written singly with putString
        // stay.
        for (String field : prefs.getStringSet(KEY_USER_FIELDS, new HashSet<String>())) {
            editor.remove(field);
        }
        // The name set goes too, so the next saveUserInfo starts a fresh set.
        editor.remove(KEY_USER_FIELDS).remove(KEY_UID).remove(KEY_PASSWORD).commit();
    }

    /**
     * Resets the "account changed" mark behind the Me badge.
     */
    public void clearAccountChanged() {
        prefs.edit().remove(KEY_ACCOUNT_CHANGED).commit();
    }
}
