/*
 * Wraps one private SharedPreferences file behind a process-wide singleton whose typed getters and
 * setters read and write app settings. initializeInstance must be called with a Context before
 * getInstance, which otherwise throws. Setters commit synchronously. Favorites and reply messages
 * are stored as single delimited strings and split on read; notifications are stored as JSON array
 * text.
 */
package com.calvitro.ok.controller;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Controller for shared preferences
 */
public class SharedPreferenceController {

    private static final String PREF_NAME = "com.example.app.PREF_NAME";
    private static final String KEY_VALUE = "com.example.app.KEY_VALUE";
    private static final String FIRST_TIME = "first time";
    private static final String ID_GCM = "id_gcm";
    private static final String APP_VERSION = "app_version";
    private static final String PHONE_ID = "phone_id";
    private static final String FAVORITE_CONTACTS = "favorite_contacts";
    private static final String NOTIFICATIONS = "notifications";
    private static final String LAST_CUSTOM_REPLY = "last_custom_reply";
    private static final String REPLY_MESSAGES = "reply_messages";

    /**
     * Set once by initializeInstance and shared by all callers; both static methods are
     * synchronized so concurrent first calls create only one instance.
     */
    private static SharedPreferenceController sInstance;

    private final SharedPreferences mPref;

    private SharedPreferenceController(Context context) {
        // MODE_PRIVATE limits the file to this app; the Context is used only to open it.
        mPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized void initializeInstance(Context context) {
        // Later calls do nothing, even with a different Context.
        if (sInstance == null) {
            sInstance = new SharedPreferenceController(context);
        }
    }

    public static synchronized SharedPreferenceController getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException(SharedPreferenceController.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }
        return sInstance;
    }

    public void setValue(long value) {
        // commit() writes synchronously on the calling thread; its success flag is dropped, and
        // the setters below follow the same pattern.
        mPref.edit().putLong(KEY_VALUE, value).commit();
    }

    public long getValue() {
        return mPref.getLong(KEY_VALUE, 0);
    }

    public void setNumberFirstTime(String numberFirstTime) {
        mPref.edit().putString(FIRST_TIME, numberFirstTime).commit();
    }

    public String getNumberFirstTime() {
        // Returns an empty string when nothing was saved; SplashActivity uses that to pick the
        // first-run path.
        return mPref.getString(FIRST_TIME, "");
    }

    public void setIdGCM(String registrationId) {
        mPref.edit().putString(ID_GCM, registrationId).commit();
    }

    public String getIdGCM() {
        return mPref.getString(ID_GCM, "");
    }

    public String getPhoneId() {
        return mPref.getString(PHONE_ID, "");
    }

    public void setAppVersion(int appVersion) {
        mPref.edit().putInt(APP_VERSION, appVersion).commit();
    }

    public int getAppVersion() {
        return mPref.getInt(APP_VERSION, 0);
    }

    public void setPhoneId(String phoneId) {
        mPref.edit().putString(PHONE_ID, phoneId).commit();
    }

    public String[] getFavoriteContacts() {
        // Stored as comma-separated text. An empty value gives an empty array instead of split's
        // one-element [""]. Example: "12,34" gives ["12", "34"]; split also drops trailing empty
        // pieces.
        return mPref.getString(FAVORITE_CONTACTS, "").isEmpty() ? new String[]{} : mPref.getString(FAVORITE_CONTACTS,"").split(",");
    }

    public void setFavoriteContacts(String favoriteContacts) {
        mPref.edit().putString(FAVORITE_CONTACTS, favoriteContacts).commit();
    }

    public JSONArray getAllNotifications() {
        JSONArray notifications = new JSONArray();
        try {
            // With nothing stored, the empty string is not valid JSON, so the constructor throws
            // and the empty array made above is returned; malformed stored text ends the same way.
            notifications = new JSONArray(mPref.getString(NOTIFICATIONS, ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return notifications;
    }

    public void setNotifications(String notifications) {
        mPref.edit().putString(NOTIFICATIONS, notifications).commit();
    }

    public String getLastCustomReply() {
        return mPref.getString(LAST_CUSTOM_REPLY, "");
    }

    public void setLastCustomReply(String customReply) {
        mPref.edit().putString(LAST_CUSTOM_REPLY, customReply).commit();
    }

    public String[] getReplyMessages() {
        // Messages are pipe-separated; the pipe is escaped because a bare | as a regex matches the
        // empty string and would split between every character. Example: "Yes|No" gives ["Yes",
        // "No"].
        return mPref.getString(REPLY_MESSAGES, "").isEmpty() ? new String[]{} : mPref.getString(REPLY_MESSAGES, "").split("\\|");
    }

    /**
     * Callers must join messages with |; a message containing | comes back as two on read.
     */
    public void setReplyMessages(String replyMessages) {
        mPref.edit().putString(REPLY_MESSAGES, replyMessages).commit();
    }
}
