/*
 * Provides static helpers for normalising phone numbers, looking up and deduplicating contacts,
 * and maintaining the lists kept in SharedPreferenceController: notifications, favourite contacts
 * and reply messages. Numbers are checked with libphonenumber, first as international numbers and
 * then against the SIM's country, and contacts pass through phoneSet so each number enters a list
 * once between resetPhoneSet calls. Every stored list is read from SharedPreferenceController,
 * changed in memory and written back whole: as JSON for notifications, comma-joined for favourites
 * and pipe-joined for replies. The class also builds the Basic auth header that Client sends, logs
 * Retrofit failures, and starts a GCM id request when the installed version code changes.
 */
package com.calvitro.ok.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.calvitro.ok.R;
import com.calvitro.ok.controller.SharedPreferenceController;
import com.calvitro.ok.gcm.RequestGcmId;
import com.calvitro.ok.models.ContactItem;
import com.splunk.mint.Mint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.mime.TypedByteArray;

public class Utils {
    /**
     * Cached SIM country ISO code in upper case, filled on the first getCountryCode call and kept
     * for the rest of the process.
     */
    static String countryCode;
    /**
     * libphonenumber instance fetched lazily and shared by isValidNumber and getIntNumber.
     */
    static PhoneNumberUtil phoneUtil;
    /**
     * Numbers already accepted by addContact; null until initializePhoneSet runs, so both
     * addContact and resetPhoneSet need that call first.
     */
    static HashSet<String> phoneSet;

    /**
     * Keys that getLocalized resolves directly as string resource names instead of going through
     * the notification lists.
     */
    static String[] replyArray = new String[]{"reply_yes", "reply_no", "reply_maybe", "reply_gotcha"};
    /**
     * Fixed-size list view over replyArray, used only for contains checks.
     */
    static List<String> replyOptions = Arrays.asList(replyArray);

    /**
     * Basic Authorization header
     *
     * @return The encoded credentials for basic auth
     */
    public static String encodeCredentialsForBasicAuthorization() {
        // User and password are joined as user:password before encoding, which is the form Basic
        // auth expects.
        final String userAndPassword = "android" + ":" + "PASSWORD_PLACEHOLDER";

        // NO_WRAP stops Base64 from inserting line breaks, which would corrupt the header value.
        return "Basic " + Base64.encodeToString(userAndPassword.getBytes(), Base64.NO_WRAP);
    }

    /**
     * @param phNumber
     * @return if number is valid
     */
    public static Boolean isValidNumber(String phNumber) {
        if (phoneUtil == null) {
            phoneUtil = PhoneNumberUtil.getInstance();
        }
        boolean result = false;
        try {
            // An empty default region means the number must carry its own '+' country prefix; a
            // local number such as "600000000" fails to parse, and the method returns false.
            Phonenumber.PhoneNumber numberFormatted = phoneUtil.parse(phNumber, "");
            result = phoneUtil.isValidNumber(numberFormatted);
        } catch (NumberParseException e) {
            // Parse failures are reported only on stderr; the caller just sees false.
            System.err.println("NumberParseException was thrown: " + e.toString());
        }
        return result;

    }

    /**
     * @param phNumber
     * @return International number based on country code
     */
    public static String getIntNumber(String phNumber, String country) {
        if (phoneUtil == null) {
            phoneUtil = PhoneNumberUtil.getInstance();
        }
        String result = "";
        try {
            // country is an ISO region such as "ES", used to interpret a number written without a
            // country prefix.
            Phonenumber.PhoneNumber numberFormatted = phoneUtil.parse(phNumber, country);
            if (phoneUtil.isValidNumber(numberFormatted)) {
                // International format separates digit groups with spaces, e.g. "+34 600 000 000";
                // removing them gives the compact "+34600000000" that is stored on contacts.
                result = phoneUtil.format(numberFormatted, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL).replace(" ", "");
            }
        } catch (NumberParseException e) {
            System.err.println("NumberParseException was thrown: " + e.toString());
        }
        // Returns "" for unparseable or invalid input; addContact then drops the contact because
        // that value fails isValidNumber.
        return result;

    }

    /**
     * @param context
     * @return the country code of the user
     */
    public static String getCountryCode(Context context) {
        // Because the value is cached after the first read, a SIM change during the process is not
        // picked up.
        if (countryCode == null) {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Uppercased to match libphonenumber region codes, e.g. "es" becomes "ES".
            countryCode = manager.getSimCountryIso().toUpperCase();
        }
        return countryCode;
    }


    /**
     * @param context
     * @return the zip code of the country
     */
    public static String getCountryZipCode(Context context) {
        String CountryZipCode = "";
        String CountryID = getCountryCode(context);

        // Each entry is expected as "prefix,ISO", e.g. "34,ES"; the first entry whose ISO part
        // matches returns "34", and "" is returned when none matches.
        String[] countryList = context.getResources().getStringArray(R.array.CountryCodes);

        for (int i = 0; i < countryList.length; i++) {
            String[] currentCountry = countryList[i].split(",");
            // Every entry needs a comma, otherwise index 1 throws ArrayIndexOutOfBoundsException;
            // both sides are trimmed so stray spaces in the resource do not block a match.
            if (currentCountry[1].trim().equals(CountryID.trim())) {
                CountryZipCode = currentCountry[0];
                break;
            }
        }
        return CountryZipCode;
    }

    /**
     * @param context
     * @return if there is access to the internet
     */
    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and that case is treated as
        // offline.
        NetworkInfo i = conMgr.getActiveNetworkInfo();
        if (i == null || !i.isConnected() || !i.isAvailable()) {
            return false;
        }
        return true;
    }

    /**
     * @param notifications
     * @param notificationId
     * @return the notification text of the given id
     */
    private static String findNotification(JSONArray notifications, String notificationId) {
        String result = "";
        // Linear scan that returns the text of the first object whose id matches. An element that
        // is not an object, or that lacks id or text, throws a JSONException that is logged and
        // skipped, so the scan goes on. The result is "" when nothing matches.
        for (int i = 0; i < notifications.length(); i++) {
            try {
                JSONObject notif = notifications.getJSONObject(i);
                // The id is compared as a string, so a numeric JSON id of 3 matches "3".
                if (notif.get("id").toString().equals(notificationId)) {
                    result = notif.get("text").toString();
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * @param notificationId
     * @param context
     * @return the notification text of the given id from default + suggested notifications
     */
    public static String getNotificationById(Context context, String notificationId) {
        String result = "";
        try {
            // Defaults are searched first, so an id present in both lists yields the default text.
            JSONArray notifications = new JSONArray(context.getString(R.string.default_notifications));
            result = findNotification(notifications, notificationId);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // The suggested list is consulted only on a miss, which also happens when a default entry
        // has empty text.
        if (result.isEmpty()) {
            try {
                JSONArray notifications = new JSONArray(context.getString(R.string.suggested_notifications));
                result = findNotification(notifications, notificationId);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Delete notification from shared preferences
     *
     * @param notificationId
     * @return if notification was properly deleted
     */
    public static boolean deleteNotification(String notificationId) {
        JSONArray notifications = SharedPreferenceController.getInstance().getAllNotifications();
        JSONArray newOrderedNotifications = new JSONArray();
        boolean result = false;
        // Copies every entry except those with the matching id, so all duplicates of that id are
        // removed; an entry that throws while being read is left out of the copy as well.
        for (int i = 0; i < notifications.length(); i++) {
            try {
                if (notifications.getJSONObject(i).get("id").toString().equals(notificationId)) {
                    result = true;
                } else {
                    newOrderedNotifications.put(notifications.get(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The stored array is replaced by the filtered copy even when nothing matched.
        SharedPreferenceController.getInstance().setNotifications(newOrderedNotifications.toString());
        return result;
    }

    /**
     * Add a custom notification, keeping at most 10 saved
     *
     * @param id
     * @param notification
     */
    public static void addNotification(String id, String notification) {
        JSONArray notifications = SharedPreferenceController.getInstance().getAllNotifications();
        try {
            JSONObject newNotification = new JSONObject();
            newNotification.put("id", id);
            newNotification.put("text", notification);
            newNotification.put("custom", true);
            // Putting at index length appends to the end, which keeps the array ordered oldest
            // first.
            notifications.put(notifications.length(), newNotification);
            // Saved before trimming because deleteNotification re-reads the list from preferences;
            // trimming first would write back a list that lacks the new entry.
            SharedPreferenceController.getInstance().setNotifications(notifications.toString());

            // Trims one entry per add: with 10 stored, adding an 11th gives length 11, so the
            // entry at index 0 is deleted, leaving 10. Any other entry that shares the oldest id
            // is deleted with it.
            if ((notifications.length() > 10)) {
                //Remove oldest element
                deleteNotification(notifications.getJSONObject(0).get("id").toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Delete a contact as a favorite
     * Favorites contacts are saved as "id:number"
     *
     * @param contactId
     * @param contactNumber
     * @return whether a contact was deleted
     */
    public static boolean deleteFavoriteContact(String contactId, String contactNumber) {
        boolean result = false;
        // The stored tokens are copied into an ArrayList so an entry can be removed before the
        // list is joined again.
        ArrayList<String> contactsSaved = new ArrayList<String>(Arrays.asList(SharedPreferenceController.getInstance().getFavoriteContacts()));
        String contactToken = contactId + ":" + contactNumber;
        // indexOf finds only the first match, so only one copy of a token is removed per call.
        int pos = contactsSaved.indexOf(contactToken);
        if (pos < 0) {
            //Fallback for contacts saved by id only
            pos = contactsSaved.indexOf(contactId);
        }
        if (pos >= 0) {
            contactsSaved.remove(pos);
            // Written back comma-joined, the same separator that addFavoriteContact uses.
            SharedPreferenceController.getInstance().setFavoriteContacts(TextUtils.join(",", contactsSaved));
            result = true;
        }
        return result;
    }

    /**
     * Add a contact as a favorite
     * Favorites contacts are saved as "id:number"
     *
     * @param contactId
     * @param contactNumber
     */
    public static void addFavoriteContact(String contactId, String contactNumber) {
        ArrayList<String> contactsSaved = new ArrayList<String>(Arrays.asList(SharedPreferenceController.getInstance().getFavoriteContacts()));
        // A token looks like "12:+34600000000" for contact id 12.
        String contactToken = contactId + ":" + contactNumber;
        // A duplicate token is not added again, but the list is rewritten in either case.
        if (!contactsSaved.contains(contactToken)) {
            contactsSaved.add(contactToken);
        }
        SharedPreferenceController.getInstance().setFavoriteContacts(TextUtils.join(",", contactsSaved));
    }

    /**
     * Reads the current row of a phone-data cursor, so the caller must already have moved phones
     * onto a row. Spaces are removed from the stored number; if the result is not a valid
     * international number, it is parsed again with the SIM country, e.g. a local "600000000" on
     * an "ES" SIM can become "+34600000000". A failed reparse leaves "", which addContact rejects.
     */
    public static void addContactToList(Cursor phones, List<ContactItem> contactsList, Context context) {
        String contactName = phones.getString(phones
                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
        String storedNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
        String phNumber = storedNumber.replace(" ", "");
        int contactID = phones.getInt(phones.getColumnIndexOrThrow(BaseColumns._ID));
        if (!Utils.isValidNumber(phNumber)) {
            phNumber = Utils.getIntNumber(phNumber, Utils.getCountryCode(context));
        }
        addContact(contactsList, contactName, phNumber, contactID);
    }

    /**
     * Add contact validating that is not repeated and with a valid phone number
     *
     * @param contactsList
     * @param contactName
     * @param phNumber
     * @param contactID
     */
    public static void addContact(List<ContactItem> contactsList, String contactName, String phNumber, int contactID) {
        // Requires initializePhoneSet first, since phoneSet starts null. A number already in
        // phoneSet is skipped even under another name, so the first contact seen for a number wins
        // until resetPhoneSet.
        if (isValidNumber(phNumber) && !phoneSet.contains(phNumber)) {
            ContactItem contact = new ContactItem(contactName, phNumber, contactID);
            contactsList.add(contact);
            phoneSet.add(phNumber);
        }
    }

    /**
     * Start share options for the app
     *
     * @param origin
     * @param destination
     * @param contactName
     */
    public static void shared(Context origin, Activity destination, String contactName) {
        // A non-empty name gets a leading space, e.g. "X" becomes " X"; an empty name is passed
        // through unchanged.
        Share.onShareEmail(origin, destination, !contactName.isEmpty() ? (" " + contactName) : contactName);
    }

    public static void initializePhoneSet() {
        // Creates a fresh set, which drops any numbers recorded before.
        phoneSet = new HashSet<String>();
    }

    public static void resetPhoneSet() {
        // Empties the existing set; it throws NullPointerException if initializePhoneSet has never
        // run.
        phoneSet.clear();
    }

    /**
     * Log server response with details
     *
     * @param tag
     * @param error
     */
    public static String logResponse(String tag, RetrofitError error) {
        String serverError = null;
        try {
            // Every call reports the error to Mint before trying to read the body.
            Mint.logException(error);
            if (error != null && error.getResponse() != null && error.getResponse().getBody() != null) {
                // The body is read by casting it to TypedByteArray; a body of another type makes
                // the cast fail, the catch logs it, and the method returns null.
                serverError = new String(((TypedByteArray) error.getResponse().getBody()).getBytes());
            }
            if (serverError != null) {
                Log.d(tag, serverError);
            }
        } catch (Exception e) {
            Log.e(tag, "Error fetching server response", e);
            Mint.logException(e);
        }
        // Returns the raw server body as text, or null when there is none or it could not be read;
        // Client.login searches this text for "already exists".
        return serverError;
    }

    /**
     * Add a reply message to suggested messages list
     *
     * @param message
     */
    public static void addReplyMessage(String message) {
        ArrayList<String> messagesSaved = new ArrayList<String>(Arrays.asList(SharedPreferenceController.getInstance().getReplyMessages()));
        // A message that is already saved is neither added again nor moved, so it keeps its
        // original place in the age order.
        if (!messagesSaved.contains(message)) {
            messagesSaved.add(message);
        }
        // Keeps at most 20 by dropping the first, oldest entry; since each call adds at most one
        // message, one removal is enough.
        if (messagesSaved.size() > 20) {
            messagesSaved.remove(0);
        }
        // Stored pipe-joined, unlike favourites, which use commas.
        SharedPreferenceController.getInstance().setReplyMessages(TextUtils.join("|", messagesSaved));
    }

    /**
     * Request GCM ID (It will trigger other request to verify ID saved in server)
     *
     * @param context
     * @param silentUpdate
     */
    public static void requestGcmId(Context context, boolean silentUpdate){
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        // The context, the GCM instance and the silent flag are all set before execute starts the
        // request; Client.retry also calls this method with silentUpdate true after a 401.
        RequestGcmId request = new RequestGcmId();
        request.setContext(context);
        request.setGcm(gcm);
        request.setSilentUpdate(silentUpdate);
        //Trigger request for existing user
        request.execute();
    }


    /**
     * Check if version code was changed to update GCM id in server
     *
     * @param context
     */
    public static void checkVersion(Context context) {
        // The version code recorded the last time a refresh was started, compared here with the
        // installed package's versionCode.
        int savedAppVersion = SharedPreferenceController.getInstance().getAppVersion();

        // Get current version code
        int currentVersion = -1;
        try {
            // Looks up the app's own package; a NameNotFoundException is caught below and only
            // logged.
            currentVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            // The new version is stored only after a refresh has been started, so while no number
            // is saved the check repeats on every call.
            if (currentVersion != savedAppVersion) {
                //Verify that this is not a new user (just registered)
                if(!SharedPreferenceController.getInstance().getNumberFirstTime().isEmpty()) {
                    requestGcmId(context, true);
                    //set new version
                    SharedPreferenceController.getInstance().setAppVersion(currentVersion);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("CHECK_VERSION", "Exception Version Code: " + e.getLocalizedMessage());
        }
    }

    /**
     * Get localized notification
     *
     * @param context
     * @param text
     */
    public static String getLocalized(Context context, String text) {
        String result = "";
        // The four reply keys are resource names themselves and are resolved directly.
        if (replyOptions.contains(text)) {
            result = context.getString(context.getResources().getIdentifier(text, "string", context.getPackageName()));
        } else {
            try {
                // Other text becomes a resource name by removing non-word characters, e.g. "Call
                // me!" gives "Callme"; getIdentifier returns 0 when no such string exists, and
                // that skips the lookup.
                int resource = context.getResources().getIdentifier(text.replaceAll("[\\W]", ""), "string", context.getPackageName());
                if (resource > 0) {
                    // The resource's value is treated as a notification id, and its text is taken
                    // from the default or suggested lists.
                    result = getNotificationById(context, context.getString(resource));
                }
            } catch (Exception e) {
                e.printStackTrace();
                Mint.logException(e);
            }
        }
        if (result.isEmpty()) {
            //If no ID, or not localized, use default given text
            result = text;
        }
        return result;
    }


    /**
     * Get contact by number
     *
     * @param context
     * @param number
     */
    public static ContactItem getContactByNumber(Context context, String number) {
        // The encoded number forms the last path segment of PhoneLookup's filter URI, and the
        // contacts provider performs the matching.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        ContactItem contact = null;

        ContentResolver contentResolver = context.getContentResolver();
        String contactName = "";
        Cursor contactLookup = contentResolver.query(uri, new String[]{BaseColumns._ID,
                ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);

        try {
            // Only the first row is used when several contacts share the number; the method
            // returns null when no contact matches.
            if (contactLookup != null && contactLookup.getCount() > 0) {
                contactLookup.moveToNext();
                contactName = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                int contactID = contactLookup.getInt(contactLookup.getColumnIndexOrThrow(BaseColumns._ID));

                contact = new ContactItem(contactName, number, contactID);
            }
        } finally {
            if (contactLookup != null) {
                contactLookup.close();
            }
        }

        return contact;
    }
}
