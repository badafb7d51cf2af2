/*
 * Static helpers for the messaging and alarm code, keyed to one preferences file named after
 * UnityActivity. They derive and cache a stable device UUID, persist an on/off switch for
 * notifications, and schedule or cancel a single alarm that later reaches
 * PushAlarmBroadcastReceiver. A notification is posted only when that switch is on and the app is
 * not in the foreground. Gcm relies on the version and preferences helpers to validate its cached
 * ID.
 */
package com.ralterio.JumpSky;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.UUID;

public class Util {
	public static final String PROPERTY_DEVICE_ID = "device_id" ;
	public static final String PROPERTY_USE_ALARM = "use_alarm" ;

	static String TAG = "Unity-Util";

	/**
	 * Builds "35" plus seven digits, each the length mod 10 of one build field, so a 12-character
	 * MODEL adds the digit 2. The serial is read by reflection and stays a fixed text if that
	 * fails; the UUID takes the two strings' hash codes as its high and low 64 bits, so equal
	 * inputs give the same result.
	 */
	public static String getPsuedoUniqueID() {
	    String m_szDevIDShort = "35" +
	      (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) +
	      (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) +
	      (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) +
	      (Build.PRODUCT.length() % 10);

	    String serial = "serial_is_none";
	    try {
	        serial = android.os.Build.class.getField("SERIAL").get(null).toString();
	    }
	    catch(Exception e) {}
	    
	    return  new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
	}
	
    /**
     * The first call derives the ID and writes it to preferences; later calls parse and return
     * that stored string, so the value stays fixed until the app data is cleared. ANDROID_ID is
     * hashed into a name-based UUID unless it equals the listed constant, in which case the pseudo
     * ID from getPsuedoUniqueID is hashed instead.
     */
    public static String getDeviceUUID(Context context) {
        final SharedPreferences prefs = getPreferences(context);
        String deviceId = prefs.getString(PROPERTY_DEVICE_ID, null);
        UUID uuid;
        if (deviceId != null) {
            uuid = UUID.fromString(deviceId);
        } else {
            final String androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            try {
                if (!"9774d56d682e549c".equals(androidId)) {
                    uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                } else {
                	deviceId = getPsuedoUniqueID();
                	if(deviceId != null){
                		uuid = UUID.nameUUIDFromBytes(deviceId.getBytes("utf8"));
                	}else{
                		uuid = UUID.randomUUID();                		
                	}
                }
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
            // Write the value out to the prefs file
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PROPERTY_DEVICE_ID, uuid.toString());
            editor.commit();
        }
        return uuid.toString();
    }
    
    public static void setUseAlarm(Context context,boolean use){
    	final SharedPreferences prefs = getPreferences(context);
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putBoolean(PROPERTY_USE_ALARM, use);
    	editor.commit();    	
    }
    
    /**
     * Defaults to true, so notifications stay on until setUseAlarm(false) is stored.
     */
    public static boolean getUseAlarm(Context context){
    	final SharedPreferences prefs = getPreferences(context);
    	return prefs.getBoolean(PROPERTY_USE_ALARM,true);
    }
    
    /**
     * triggerTimeMs is wall-clock epoch milliseconds, as RTC_WAKEUP expects, and the device is
     * woken to deliver the broadcast.
     */
    public static void registerAlarm(Context context, String title, String msg, long triggerTimeMs)
    {
    	CustumLog.d(TAG,"registerAlarm : "  + triggerTimeMs);
		AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	      // Create an Intent to broadcast to the PushAlarmBroadcastReceiver
	      Intent notificationIntent = new Intent(context, PushAlarmBroadcastReceiver.class);
	      notificationIntent.putExtra("title", title);
	      notificationIntent.putExtra("msg", msg);
	      // Request code 0 and the same component mean every call yields a matching PendingIntent;
	      // FLAG_UPDATE_CURRENT gives it the new extras.
	      // Setting it replaces the pending alarm, so only one alarm exists at a time.
	      PendingIntent contentIntent = PendingIntent.getBroadcast(context,0,notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	      alarmMgr.set(AlarmManager.RTC_WAKEUP, triggerTimeMs, contentIntent);
    }
    
    public static void cancelAlarm(Context context)
    {
    	CustumLog.d(TAG,"cancelAlarm");
    	AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	      // Must match the intent used in registerAlarm for the cancel to take effect
	      Intent notificationIntent = new Intent(context,PushAlarmBroadcastReceiver.class);	     
	      PendingIntent contentIntent = PendingIntent.getBroadcast(context,0, notificationIntent, 0);
	      alarmMgr.cancel(contentIntent);
    }
    
    /**
     * Compares the package of the top activity in the most recent task with this app's, ignoring
     * case; any exception, such as an empty task list, yields false.
     */
    public static boolean isAppForeground(Context context) {
        boolean isContain = false;
        try {
            ActivityManager am = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> rsi = am.getRunningTasks(1);
            ComponentName cn = rsi.get(0).topActivity;
            String activityName = cn.getPackageName();

            String packageName = context.getPackageName();
            isContain = packageName.equalsIgnoreCase(activityName);

        } catch (Exception e) {
        	CustumLog.d(TAG,e.toString() + " " + e);
        }
        return isContain;
    }
    
   
    /**
     * Does nothing when the stored switch is off or the app is in front; otherwise tapping the
     * notification opens UnityActivity, reusing it when it is already on top.
     */
    public static void showNotification(Context context, String title, String message) 
	{	
	    if(getUseAlarm(context) == false)
	    {
	    	return;
	    }
	    if(!isAppForeground(context))
	    {		    
	    	Intent notificationIntent = new Intent(context,UnityActivity.class);
		    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    CustumLog.d(TAG,"showNotification");
		    PendingIntent intent = PendingIntent.getActivity(context,0,  notificationIntent, 0);
		    Notification notification = new Notification();
		    // Looks up the drawable named "app_icon" in com.ralterio.JumpSky. The lookup gives 0
		    // if that resource is absent.
		    notification.icon = context.getResources().getIdentifier("app_icon", "drawable", "com.ralterio.JumpSky"); 
		    // Sound, vibration and lights.
		    notification.defaults = Notification.DEFAULT_ALL;
		    notification.flags = Notification.FLAG_AUTO_CANCEL;
		    notification.tickerText = title;
		    notification.setLatestEventInfo(context, title, message, intent);
		    NotificationManager mgr  = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		    // The fixed ID 1234 makes each new notification replace the previous one rather than
		    // stack.
		    mgr.notify(1234, notification);
	    }
	}

	/**
	 * Get the shared preferences.
	 * 
	 * @param context
	 *            Application context
	 * @return App shared preferences
	 */
	public static SharedPreferences getPreferences(Context context) {
		// Gcm and Util read and write the same file through this, so their keys must stay
		// distinct.
		return context.getSharedPreferences(UnityActivity.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}
	
	/**
	 * A missing entry for the app's own package becomes an unchecked RuntimeException instead of a
	 * return value.
	 */
	public static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
}
