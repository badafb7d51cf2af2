/*
 * Checks the push path from broadcast to notification. push() sends the push action to this
 * package with key1 and key2, then idles so GcmBroadcastReceiver runs. It then runs
 * GcmIntentService by hand on the recorded start intent. Around that run it asserts the wake lock
 * is held and then released, so every push checks the handover. A plain data message should post
 * notification 1234 with key1 as title and key2 as text; send_error and deleted_messages should
 * post nothing.
 */
package com.ralterio.JumpSky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {
	private final Application context = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) context
			.getSystemService(Context.NOTIFICATION_SERVICE);

	/** Delivers a push broadcast as the push service does, then runs the service it starts. */
	private void push(Intent extras) {
		// setAction and setPackage return the same intent, so the caller's extras, such as
		// message_type, travel with it.
		context.sendBroadcast(extras.setAction("com.google.android.c2dm.intent.RECEIVE")
				.setPackage(context.getPackageName()).putExtra("key1", "Title").putExtra("key2", "Text"));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(context).getNextStartedService();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void pushMessageBecomesANotification() {
		push(new Intent());
		Notification notification = shadowOf(notifications).getNotification(1234);
		assertEquals("Title", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Text", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void sendErrorAndDeletedMessagesAreOnlyLogged() {
		push(new Intent().putExtra("message_type", "send_error"));
		push(new Intent().putExtra("message_type", "deleted_messages"));
		assertNull(shadowOf(notifications).getNotification(1234));
	}
}
