/*
 * Registers the device for cloud messaging and posts its registration ID to a server, caching the
 * result in the preferences file from Util. startGCM needs Play Services; it reuses a cached ID
 * unless that is missing, from another app version or expired, and otherwise registers on a
 * background thread. That thread stores the new ID in the regid field, and AddRegID then posts it
 * on a second thread to the given URL plus "/Add", over HttpClient or SSLConnect depending on the
 * scheme. Only a 200 reply stores the ID, with the app version and an expiry fourteen days ahead.
 */
package com.ralterio.JumpSky;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class Gcm {
	
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	/**
	 * 1000*3600*24*14 is evaluated in int arithmetic as 1,209,600,000 ms, fourteen days, which
	 * stays below the int limit.
	 */
	public final static long REGISTRATION_EXPIRY_TIME_MS = 1000*3600*24*14;
	private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTimeMs";
	String SENDER_ID = "YOUR_GCM_SENDER_ID";
	String m_url = "";

	/**
	   * Tag used on log messages.
	   */
	  private static final String TAG = "Unity-Gcm";
	  /**
	   * Set by startGCM from the cache or by the registration thread; AddRegID stores this field
	   * after a 200 reply, and on the registration path it holds the same value that was posted.
	   */
	  String regid;
	  
	  public void startGCM(Context context ,String url)
	  {
		  m_url = url;
		  
		  if( checkPlayServices(context) )
		  {
			  regid = getRegistrationId(context);
			  CustumLog.d(TAG,"regid:"+regid);
			  // An empty result covers no ID, a version change and expiry alike, so each triggers
			  // a fresh registration.
			  if (regid.isEmpty()) {
	                registerInBackground(context);
	            }
		  }
		  else {
	            CustumLog.i(TAG, "No valid Google Play Services APK found.");
	        }
	  }
	  
	  /**
	   * Returns at once; the post and the store happen on a new thread, so the caller cannot tell
	   * whether the server accepted the ID.
	   */
	  void AddRegID(final Context context, final String regid)
	  {
		  CustumLog.d(TAG,"AddRegID:" + regid);
		  CustumLog.d(TAG,m_url);
			  
			  Thread thread = new Thread(new Runnable(){
				    @Override
				    public void run() {
				        // a potentially  time consuming task
				    	if (m_url.indexOf("https://") == -1){
				    	
				    		CustumLog.d(TAG, "http");
				    		// A null response from a caught exception in SendGCMNetwork, or any
				    		// status other than 200, leaves the cache unchanged, so the next start
				    		// registers again.
				    		HttpResponse response = SendGCMNetwork(m_url + "/Add" , regid);
				    		
				    		 if (response != null && response.getStatusLine().getStatusCode() == 200) {
				    			 storeRegistrationId(context, Gcm.this.regid);
				    		 }
				    	}		
				    	else {
				    		
				    		CustumLog.d(TAG, "https");
				    		
				    		JSONObject jbody = new JSONObject();

							try {
								jbody.put("id", regid);
							} catch (JSONException e2) {
								e2.printStackTrace();
							}
							SSLConnect sslconnect = new SSLConnect();
							
							// The body is {"id": regid}, the same shape SendGCMNetwork builds;
							// only a responseCode of 200 in the returned object stores the ID.
							JSONObject js = sslconnect.Connect(m_url + "/Add" , jbody.toString());
							try {
								
								if (js.getInt("responseCode") == 200) {									
									CustumLog.d(TAG, "storeRegistrationId");
									storeRegistrationId(context, Gcm.this.regid);
								}
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
				    	}
				    }
				});
				thread.start(); 

		  

	  }

	  /**
	   * Posts {"id": value} as UTF-8 JSON and returns the response, or null when an encoding,
	   * protocol or I/O exception was caught.
	   */
	  public HttpResponse SendGCMNetwork(String url, String value){
		  	CustumLog.d(TAG, "SendGCMNetwork" + url);
		    HttpClient httpclient = new DefaultHttpClient();
		    HttpPost request = new HttpPost(url);
		    request.addHeader("content-type", "application/json; charset=utf-8");
		    	
		    HttpResponse response = null ;
		    
		    	try {
		    		
		    		JSONObject jbody = new JSONObject();

					try {
						jbody.put("id", value);
					} catch (JSONException e2) {
						e2.printStackTrace();
					}
		    		
					StringEntity se = new StringEntity(jbody.toString(),"UTF-8");	
					request.setEntity(se);   
		    	    response = httpclient.execute(request);
		    	    
		    	} catch (UnsupportedEncodingException e) {
		    	    e.printStackTrace();
		    	} catch (ClientProtocolException e) {
		    	    e.printStackTrace();
		    	} catch (IOException e) {
		    	    e.printStackTrace();
		    	}
		    	
		    	return response;
		    	
		  }
	  
	  /**
	   * Any status other than SUCCESS counts as unavailable, so registration is skipped.
	   */
	  private boolean checkPlayServices(Context context) {
	        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
	        if (resultCode != ConnectionResult.SUCCESS) {
	                return false;
	        }
	        return true;
	  }
	  
	  
	  private void storeRegistrationId(Context context, String regId) {
	        final SharedPreferences prefs = Util.getPreferences(context);
	        int appVersion = Util.getAppVersion(context);
	        CustumLog.i(TAG, "Saving regId on app version " + appVersion);
	        SharedPreferences.Editor editor = prefs.edit();
	        editor.putString(PROPERTY_REG_ID, regId);
	        editor.putInt(PROPERTY_APP_VERSION, appVersion); 
	        
	        //set expiration time
	        long expirationTime = System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS; 
	        // Expiry is now plus fourteen days; getRegistrationId treats the ID as gone once the
	        // clock passes it.
	        editor.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, expirationTime);
	        editor.commit();
	  }

	  private String getRegistrationId(Context context) {
	        final SharedPreferences prefs = Util.getPreferences(context);
	        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
	        if (registrationId.isEmpty()) {
	            CustumLog.i(TAG, "Registration not found.");
	            return "";
	        }

	        // With no saved version the default Integer.MIN_VALUE is compared, which differs from
	        // any ordinary versionCode, so the ID is discarded.
	        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
	        int currentVersion = Util.getAppVersion(context);
	        if (registeredVersion != currentVersion) {
	            CustumLog.i(TAG, "App version changed.");
	            return "";
	        }
	        
	        //Is expired ?
	        long expirationTime = prefs.getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, -1);
	        // A missing expiry defaults to -1, which the current time always exceeds, so it counts
	        // as expired.
	        if(System.currentTimeMillis() > expirationTime)
	        {
	        	return "";
	        }
	        return registrationId;
	    }
	  
	  private void registerInBackground(final Context context) {		 

		  Thread thread = new Thread(new Runnable(){
			    @Override
			    public void run() {
			        // a potentially  time consuming task
			    	 String msg = "";
				        // On IOException only a log is written; nothing is posted or stored, and
				        // the next startGCM tries again.
				        try {
				            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
				            // The field is written before posting, so AddRegID's later store uses
				            // this new ID.
				            regid = gcm.register(SENDER_ID);
				            msg = "Device registered, registration ID=" + regid; 
				            sendRegistrationIdToBackend(context,regid); 
				        } catch (IOException ex) {
				            msg = "Error :" + ex.getMessage();	            
				        }
				        CustumLog.d(TAG,msg);
			    }
			});
			thread.start();  
	  }
	  
	  private void sendRegistrationIdToBackend(Context context, String regid) {
		  AddRegID(context, regid);
	  }
}
