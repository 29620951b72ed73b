/*
 * Tests MyService's one-second countdowns against the shared "TimeToNotify" preferences by seeding
 * a counter, creating the service and advancing the main looper a whole number of seconds. Each
 * test then checks the stored counters, the notifications with ids 1 and 2, or whether the service
 * stopped itself. Game installation and the key list come from MyServiceExample.
 */
package com.melviren.fuelPushManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences settings = context.getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
	private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	private ComponentName game;

	/**
	 * Installs the game, commits the one counter, and only then creates the service; startCommand
	 * is never called here.
	 */
	private MyService start(String key, int value) throws Exception {
		ServiceController<MyService> controller = Robolectric.buildService(MyService.class);
		game = MyServiceExample.installGame(controller.get().PackageName);
		settings.edit().putInt(key, value).commit();
		return controller.create().get();
	}

	private void seconds(int count) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(count));
	}

	private Notification push(int id) {
		return shadowOf(notifications).getNotification(id);
	}

	@After
	public void reset() {
		// StopService is static, so clearing it keeps a stop request from one test from stopping
		// the next test's service.
		MyService.StopService = false;
	}

	@Test
	public void countsDownAndWritesBackEachSecond() throws Exception {
		// Seeded separately to check two units at once: over two seconds TimeInMilis goes 5000 to
		// 3000 in milliseconds, while this counter goes 5 to 3 in whole seconds.
		settings.edit().putInt("ReminderCallDuration", 5).commit();
		start("TimeInMilis", 5000);
		seconds(2);
		assertEquals(3000, settings.getInt("TimeInMilis", 0));
		assertEquals(3, settings.getInt("ReminderCallDuration", 0));
	}

	@Test
	public void energyPushOpensTheGameOnceEnergyIsFull() throws Exception {
		// After 2 seconds 500 ms remain and there is no push; the third second takes it past zero
		// and id 1 is posted.
		start("TimeInMilis", 2500);
		seconds(2);
		assertNull(push(1));
		seconds(1);
		Notification push = push(1);
		assertEquals("Energy is Full", push.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertTrue((push.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals(game, shadowOf(push.contentIntent).getSavedIntent().getComponent());
		notifications.cancelAll();
		// Another second after cancelAll posts nothing again, so the push fires only once.
		seconds(1);
		assertNull(push(1));
	}

	@Test
	public void reminderPushComesWhenItsCounterPassesZero() throws Exception {
		start("ReminderCallDuration", 3);
		// After 3 seconds the counter reaches 0 with no push; the push comes on the fourth second,
		// when it goes below zero.
		seconds(3);
		assertNull(push(2));
		seconds(1);
		assertEquals("Come Back!", push(2).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		notifications.cancelAll();
		seconds(1);
		assertNull(push(2));
	}

	@Test
	public void stopRequestZeroesEveryCounterAndStops() throws Exception {
		MyService service = start("healthTimer", 5);
		seconds(1);
		MyService.StopService = true;
		seconds(1);
		assertTrue(shadowOf(service).isStoppedBySelf());
		// A default of -7 tells a missing key apart from one the stop wrote as 0.
		seconds(2);
		for (String key : MyServiceExample.KEYS)
			assertEquals(key, 0, settings.getInt(key, -7));
	}

	@Test
	public void stopsItselfOnlyWhenEveryCounterIsPast() throws Exception {
		// With nothing pending, the service survives the first second and stops on the second.
		MyService idle = start("healthTimer", 0);
		seconds(1);
		assertFalse(shadowOf(idle).isStoppedBySelf());
		seconds(1);
		assertTrue(shadowOf(idle).isStoppedBySelf());
		MyService pending = start("healthTimer", 5);
		seconds(2);
		assertFalse(shadowOf(pending).isStoppedBySelf());
	}
}
