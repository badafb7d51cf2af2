// Stand-in for Unity's player, the engine that loads this plug-in and is not here. A message to a
// Unity object is written to android.util.Log under the tag "Unity" as "object.method: message".
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
	public static final String TAG = "Unity";

	public static void UnitySendMessage(String receiverObject, String method, String message) {
		Log.i(TAG, receiverObject + "." + method + ": " + message);
	}
}
