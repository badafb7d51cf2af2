package com.ralterio.JumpSky;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Handles GCM intents on the IntentService worker thread and releases the wake lock taken by
 * GcmBroadcastReceiver.
 */
public class GcmIntentService extends IntentService {
	public static final int NOTIFICATION_ID = 1;
	public static final String TAG = "Unity-GCM";
	NotificationCompat.Builder builder;
	
	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		
		String messageType = gcm.getMessageType(intent);
		
		// Empty extras skip all handling, but the wake lock is still released below.
		if(extras.isEmpty() == false)
		{
		   /*
		    * Filter messages based on message type. Since it is likely that GCM
		    * will be extended in the future with new message types, just ignore
		    * any message types you're not interested in, or that you don't recognize.
		   * */
		  if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
		    CustumLog.d(TAG, "Send error:" + extras.toString());
		  } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
		    CustumLog.d(TAG, "Deleted messages on server:" + extras.toString());
		  } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
			  // Data messages become a notification with "key1" as title and "key2" as text.
			  // Send-error and deleted types are only logged, and unknown types are ignored.
			  Util.showNotification(getApplicationContext(),extras.getString("key1"),extras.getString("key2"));
			  CustumLog.i(TAG, "Received: " + extras.toString());
		  }
		}	  
	    // Release the wake lock provided by the WakefulBroadcastReceiver.
	    GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

}
