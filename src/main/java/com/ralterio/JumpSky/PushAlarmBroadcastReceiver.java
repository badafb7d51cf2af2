/*
 * Shows a notification when the alarm set by Util.registerAlarm fires, using the "title" and "msg"
 * extras that call put in the intent.
 */
package com.ralterio.JumpSky;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class PushAlarmBroadcastReceiver extends BroadcastReceiver 
{
	static String TAG = "Unity-PushAlarmBroadcastReceiver";
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		CustumLog.d(TAG, "onReceive");
		Bundle extras = intent.getExtras();		
		Util.showNotification(context,extras.getString("title") ,extras.getString("msg"));
	}
}
