// Stand-in for Google Play services' connection result codes; the services are not here.
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
