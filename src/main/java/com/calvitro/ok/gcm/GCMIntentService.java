/*
 * Handles GCM pushes. onHandleIntent passes the "data" extra of regular messages to
 * processNotification, which parses it as JSON, turns the sender number into a contact name and
 * posts a system notification. Messages of type "notification" open ReplyActivity, and their text
 * is cached in the static mMap under the message id. Messages of type "reply" open GotchaActivity,
 * with the original text looked up first in stored notifications and then in mMap. onCreate sets
 * up the crash session, the shared-preferences singleton and the client context before any intent
 * is handled.
 */
package com.calvitro.ok.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.calvitro.ok.GotchaActivity;
import com.calvitro.ok.R;
import com.calvitro.ok.ReplyActivity;
import com.calvitro.ok.controller.SharedPreferenceController;
import com.calvitro.ok.models.ContactItem;
import com.calvitro.ok.utils.Utils;
import com.calvitro.ok.webservice.Client;
import com.splunk.mint.Mint;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends IntentService {
	
	/**
	 * Static cache of message id to text, filled by incoming notifications and read when a reply's
	 * original text is not in stored notifications. It is shared by every instance and lasts only
	 * as long as the process.
	 */
	public static Map<String, String> mMap = new HashMap<String, String>();
	
	/**
	 * Supplies random PendingIntent request codes and notification ids. Each push therefore gets
	 * its own notification instead of replacing the previous one, and its own PendingIntent
	 * instead of one reused with older extras.
	 */
	protected static Random generator = new Random();
	
    public GCMIntentService() {
        super("GCMIntentService");
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");
    	// Must run before processNotification, because getNotificationText calls
    	// SharedPreferenceController.getInstance().
    	SharedPreferenceController.initializeInstance(this);
		Client.setRefreshContext(getApplicationContext());
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            // Only regular messages are handled; other message types are ignored.
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                processNotification(extras.getString("data"));
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GCMBroadcastReceiver.completeWakefulIntent(intent);
    }
    
    /**
     * Expects keys type, sender and id. A "notification" carries a string msg, and a "reply"
     * carries an object msg with reply and history. For example,
     * {"type":"reply","id":"7","msg":{"reply":"Yes","history":"3"},...} first searches stored
     * notifications for id "7" and falls back to mMap.get("3"). Other types are ignored, and a
     * missing key throws JSONException, which is logged and the push is dropped.
     */
    private void processNotification(String data){
    	JSONObject message;
    	String type;
    	String senderName;
    	
		try 
		{
			message = new JSONObject(data);
			type = message.getString("type");
			final String sender = message.getString("sender");
			// Empty string when the number matches no contact, and it is formatted into the
			// notification title as is.
			senderName = getContactDisplayNameByNumber(sender);
			final String msgId = message.getString("id");
			if(type.equals("notification"))
			{
				final String msg = message.getString("msg");
				mMap.put(msgId, msg);
				showMessage(senderName, msg, msgId);
			}
			else if(type.equals("reply"))
			{
				JSONObject msg = message.getJSONObject("msg");
				final String reply = msg.getString("reply");
				final String originalMessageId = msg.getString("history");
				String originalMessage = getNotificationText(msgId);
				// If neither source has the text, originalMessage is null when passed on.
				if(originalMessage.isEmpty()){
					originalMessage = mMap.get(originalMessageId);
				}
				showResponse(senderName, originalMessage, msgId, reply, originalMessageId);
			}
		} 
		catch (JSONException e) 
		{
			Log.i("GCMIntentService", e.getMessage());
		}
		
    }
    /**
     * Shared setup for both notification kinds. The title and ticker are formatted with the sender
     * name, the text passes through Utils.getLocalized, and the LED blinks blue 1000 ms on, 2000
     * ms off. The vibrate pattern waits 1000 ms and then vibrates 1000 ms, and the default
     * notification sound plays.
     */
    protected NotificationCompat.Builder buildNotification(int titleId, String senderName, String message){
    	NotificationCompat.Builder mBuilder =
    	        new NotificationCompat.Builder(this)
    	        .setSmallIcon(R.drawable.ic_logo_small)
    	        .setContentTitle(String.format(getString(titleId), senderName))
    	        .setContentText(Utils.getLocalized(getApplicationContext(), message))
    	        .setTicker(String.format(getString(R.string.notification_bar), senderName))
    	        .setLights(Color.BLUE, 1000, 2000);
    	        mBuilder.setVibrate(new long[]{1000,1000});        	        
    	        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    	        mBuilder.setSound(alarmSound);
    	        return mBuilder;
    }
    
    /**
     * Tapping opens ReplyActivity with the message id, text and sender name as extras, and
     * setAutoCancel removes the notification on tap.
     */
    public void showMessage(String senderName, final String message, final String messageId){
    	NotificationManager mNotificationManager = (NotificationManager) this
		        .getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder =
				buildNotification(R.string.notification_title, senderName, message);
    	// Set the intent that will fire when the user taps the notification
    	Intent notIntent =  new Intent(this, ReplyActivity.class);
    	mBuilder.setAutoCancel(true);
    	
    	notIntent.putExtra("notificationMsgId", messageId);
    	notIntent.putExtra("notificationMsg", message);
    	notIntent.putExtra("contact_name", senderName);
    	
		PendingIntent contIntent = PendingIntent.getActivity(this, generator.nextInt(), notIntent, 0);
    	mBuilder.setContentIntent(contIntent);
    	// Builds the notification and issues it.
        mNotificationManager.notify(generator.nextInt(), mBuilder.build());
    }
    
    /**
     * The id extra sent to GotchaActivity is originalMessageId, so the activity receives the id of
     * the message that was replied to, together with the reply and the original text.
     */
    public void showResponse(String senderName, final String message, String messageId, final String response, final String originalMessageId){
    	NotificationManager mNotificationManager = (NotificationManager) this
		        .getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder =
				buildNotification(R.string.reply_title, senderName, response);
		Intent notIntent =  new Intent(this, GotchaActivity.class);
		mBuilder.setAutoCancel(true);
    	
    	notIntent.putExtra("response", response);
    	notIntent.putExtra("notificationMsg", message);
    	notIntent.putExtra("notificationMsgId", originalMessageId);
    	notIntent.putExtra("contact_name", senderName);
    	
    	
		PendingIntent contIntent = PendingIntent.getActivity(this, generator.nextInt(), notIntent, 0);
    	mBuilder.setContentIntent(contIntent);
    	// Builds the notification and issues it.
        mNotificationManager.notify(generator.nextInt(), mBuilder.build());
    }

    /**
     * A contact that is found is also recorded as a favourite through Utils.addFavoriteContact
     * with its id and the number, so every push from a known number has this side effect.
     */
    public String getContactDisplayNameByNumber(String number) {
        
    	ContactItem contact = Utils.getContactByNumber(getApplicationContext(), number);
    	String name = "";
    	if(contact != null)
    	{
    		Utils.addFavoriteContact(String.valueOf(contact.getID()),number);
    		name = contact.getName();
    	}
        
        return name;
    }
    
    /**
     * Scans the stored notifications array linearly and returns the text of the first row whose
     * id, turned into a string, equals notificationId. A numeric id 7 therefore matches "7". Rows
     * that throw are skipped after printing the stack trace, and "" is returned when nothing
     * matches.
     */
    public String getNotificationText(final String notificationId){
    	JSONArray notifications = SharedPreferenceController.getInstance().getAllNotifications();
    	String result = "";
    	for (int i = 0; i < notifications.length(); i++) 
		{
			try 
			{
				JSONObject row = notifications.getJSONObject(i);
				if( row.get("id").toString().equals(notificationId))
				{
					result = row.get("text").toString();
					return result;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return result;
    }
}
