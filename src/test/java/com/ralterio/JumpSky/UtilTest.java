/*
 * Checks Util's alarm notifications and device ID under Robolectric's alarm, notification and
 * activity managers. registerAndFireAlarm schedules an alarm a minute ahead and fires it at once.
 * It then idles the main looper so the alarm's target runs, and returns notification 1234 or null.
 * The tests expect one pending alarm at a time, and no notification when alarms are off or
 * UnityActivity is the top task. They also expect a device ID made from ANDROID_ID and kept once
 * made.
 */
package com.ralterio.JumpSky;

import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
	private final NotificationManager notifications = (NotificationManager) context
			.getSystemService(Context.NOTIFICATION_SERVICE);

	private Notification registerAndFireAlarm() {
		Util.registerAlarm(context, "Title", "Text", System.currentTimeMillis() + 60000);
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(notifications).getNotification(1234);
	}

	@Test
	public void firedAlarmShowsItsNotificationThatOpensTheGame() {
		Notification notification = registerAndFireAlarm();
		assertEquals("Title", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Text", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertNotEquals(0, notification.icon);
		// Tapping the notification must open the game: its content intent names UnityActivity.
		assertEquals(UnityActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void aNewAlarmReplacesThePendingOneAndCancelRemovesIt() {
		Util.registerAlarm(context, "One", "Text", System.currentTimeMillis() + 60000);
		Util.registerAlarm(context, "Two", "Text", System.currentTimeMillis() + 90000);
		// The second registration replaces the first instead of adding a second alarm, and the
		// pending one carries the newer title.
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals("Two", shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getStringExtra("title"));
		Util.cancelAlarm(context);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void noNotificationWhenAlarmsAreOffOrTheGameIsInFront() {
		// Alarms are on until setUseAlarm turns them off.
		assertTrue(Util.getUseAlarm(context));
		Util.setUseAlarm(context, false);
		assertNull(registerAndFireAlarm());

		Util.setUseAlarm(context, true);
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = new ComponentName(context, UnityActivity.class);
		// Robolectric reports this one task with UnityActivity on top, so the game counts as in
		// front.
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(singletonList(top));
		assertNull(registerAndFireAlarm());
	}

	@Test
	public void deviceIdComesFromAndroidIdAndIsKept() throws Exception {
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "1234abcd");
		String id = Util.getDeviceUUID(context);
		// The ID is the name-based (MD5, version 3) UUID of ANDROID_ID's UTF-8 bytes.
		assertEquals(UUID.nameUUIDFromBytes("1234abcd".getBytes("utf8")).toString(), id);
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5678");
		// A changed ANDROID_ID leaves the ID as first made, so it is stored, not recomputed.
		assertEquals(id, Util.getDeviceUUID(context));
	}

	@Test
	public void theKnownBadAndroidIdTakesThePseudoId() throws Exception {
		// For this ANDROID_ID value the ID is expected to come from getPsuedoUniqueID instead.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		assertEquals(UUID.nameUUIDFromBytes(Util.getPsuedoUniqueID().getBytes("utf8")).toString(),
				Util.getDeviceUUID(context));
	}
}
