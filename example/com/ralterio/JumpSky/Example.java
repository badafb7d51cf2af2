/*
 * Runs the plug-in end to end as one Robolectric test, in a fixed order: billing, push
 * registration against a local GameServer, an alarm, a push message, then the device-ID helpers.
 * Each section prints its own output. Messages to Unity are read from the log under
 * UnityPlayer.TAG and cleared after printing, so no section reprints an earlier one. Work that
 * finishes later is waited for either by idling the main looper or, for registration, by polling
 * the cached ID.
 */
package com.ralterio.JumpSky;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays Unity's part under Robolectric. It launches the game's activity, makes the
 * calls that the game's scripts make and does what the device does, and prints what Unity receives
 * and the notifications posted.
 * Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	private final Application context = RuntimeEnvironment.getApplication();

	/**
	 * Runs the tasks queued on the main looper, so posted callbacks such as the store's setup and
	 * inventory answers arrive before the next step.
	 */
	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void printUnityMessages() {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG))
			System.out.println("Unity receives " + item.msg);
		// Clearing the whole log after reading this tag keeps the next section from reprinting
		// these messages.
		ShadowLog.clear();
	}

	private void printNotification() {
		// Notifications are looked up by id 1234; null means nothing has been posted yet and
		// prints as none.
		Notification notification = shadowOf((NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1234);
		System.out.println("notification: " + (notification == null ? "none"
				: notification.extras.get(Notification.EXTRA_TITLE) + " / " + notification.extras.get(Notification.EXTRA_TEXT)));
	}

	@Test
	public void run() throws Exception {
		// ANDROID_ID is set before anything reads it, so the device id printed at the end is
		// derived from this value.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "1234abcd5678ef90");
		ActivityController<UnityActivity> game = Robolectric.buildActivity(UnityActivity.class).setup();
		// The activity builds its own Billing, and every call below goes to that instance, as the
		// game's scripts would.
		Billing billing = game.get().m_classBilling;

		System.out.println("== billing");
		billing.Init(game.get(), "Shop", "base64Key", "sku_a, sku_b");
		// This call comes before the looper has run, so the store's setup is still queued;
		// BillingTest expects BillingFalse and an IllegalStateException log here.
		billing.BuyItem("sku_a", "payload", true);
		idle();
		// After idle the inventory has arrived, so the product list is resent, and the second
		// BuyItem gets the store's unpaid answer.
		billing.TakeProductInfo();
		billing.BuyItem("sku_a", "payload", true);
		printUnityMessages();

		System.out.println("== push registration");
		// Port 0 lets the server take free ports; registration posts the new ID to its HTTP URL.
		GameServer server = new GameServer(0, 0);
		new Gcm().startGCM(context, server.httpUrl());
		// Registration finishes on another thread, so this polls the cached ID up to 100 times at
		// 50 ms each, five seconds at most, and stops as soon as it is non-empty.
		for (int i = 0; i < 100 && Util.getPreferences(context).getString(Gcm.PROPERTY_REG_ID, "").isEmpty(); i++)
			Thread.sleep(50);
		System.out.println("cached push id: " + Util.getPreferences(context).getString(Gcm.PROPERTY_REG_ID, ""));
		server.stop();

		System.out.println("== alarm");
		// The alarm is set one minute ahead; firing it directly below skips the wait.
		Util.registerAlarm(context, "JumpSky", "Your jumps are ready", System.currentTimeMillis() + 60000);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		// Firing sends the alarm's intent, and idling lets its target run and post the
		// notification.
		idle();
		printNotification();
		Util.cancelAlarm(context);

		System.out.println("== push message");
		// The push action addressed to this package, as the push service sends it; key1 and key2
		// become the notification's title and text.
		context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.getPackageName())
				.putExtra("key1", "JumpSky").putExtra("key2", "A friend beat your score"));
		idle();
		// Robolectric only records the service start, so the intent service is built from that
		// recorded intent and run by hand.
		Robolectric.buildIntentService(GcmIntentService.class, shadowOf(context).getNextStartedService()).create()
				.handleIntent();
		printNotification();

		System.out.println("== device id");
		System.out.println("device id: " + Util.getDeviceUUID(context));
		Util.setUseAlarm(context, false);
		System.out.println("use alarm: " + Util.getUseAlarm(context));

		// Destroying the activity runs UnityActivity.onDestroy, which disposes Billing.
		game.pause().stop().destroy();
	}
}
