/*
 * Runs MyService under Robolectric as a command-line demo that prints each second instead of
 * asserting anything. It installs a game package with a launcher activity and seeds the
 * "TimeToNotify" preferences from -D properties. Both steps happen before create(), so the values
 * are in place when the service starts. The main looper is then advanced one second at a time, and
 * after each tick the loop reads back every counter from the same preferences and prints each
 * newly posted notification once. The run ends after the requested seconds or as soon as the
 * service stops itself.
 */
package com.melviren.fuelPushManager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;

// Plays the game that ships MyService, while Robolectric plays Android: it installs the game,
// stores the countdowns given as -D properties in TimeToNotify, starts the service and prints
// each second. Started by the README's start command; Surefire's default includes skip it.
@RunWith(RobolectricTestRunner.class)
public class MyServiceExample {
	/**
	 * Preference keys that are seeded from -D properties and printed each tick; MyServiceTest also
	 * walks this array to check that every counter ends at zero.
	 */
	static final String[] KEYS = {"TimeInMilis", "ReminderCallDuration", "healthTimer",
			"dailyLeaderBoardTimer", "weaklyLeaderBoardTimer", "MonthlyLeaderBoardTimer"};

	// Installs the game as Android holds it, with an icon and a launcher activity, which it returns.
	static ComponentName installGame(String packageName) throws Exception {
		PackageInfo game = new PackageInfo();
		game.packageName = packageName;
		game.applicationInfo = new ApplicationInfo();
		game.applicationInfo.packageName = packageName;
		game.applicationInfo.icon = android.R.drawable.star_on;
		ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		packageManager.installPackage(game);
		ComponentName launcher = new ComponentName(packageName, packageName + ".MainActivity");
		// The MAIN/LAUNCHER filter lets a launch-intent lookup for the package resolve to this
		// activity, which is the component the tests expect a notification to open.
		packageManager.addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		packageManager.addIntentFilterForActivity(launcher, filter);
		return launcher;
	}

	@Test
	public void play() throws Exception {
		ServiceController<MyService> controller = Robolectric.buildService(MyService.class);
		MyService service = controller.get();
		// The package name is read from the not-yet-created service, so the installed game matches
		// the package the service refers to.
		installGame(service.PackageName);
		SharedPreferences settings = service.getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		for (String key : KEYS) {
			// Only properties that are set are written; for example, -DhealthTimer=5 stores 5
			// under healthTimer, and unset keys are left alone.
			if (System.getProperty(key) != null)
				editor.putInt(key, Integer.getInteger(key));
		}
		// commit() writes synchronously, so the values are stored before the service is created on
		// the next line.
		editor.commit();
		controller.create().startCommand(0, 1);

		NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		Set<Integer> shown = new HashSet<>();
		// By default the demo runs 60 seconds, and a stop is never requested, because -1 can never
		// equal a second count.
		int seconds = Integer.getInteger("seconds", 60);
		int stopAt = Integer.getInteger("StopService", -1);
		int second = 0;
		while (second < seconds && !shadowOf(service).isStoppedBySelf()) {
			// With -DStopService=3, the flag is set just before the tick that takes the count from
			// 3 to 4.
			if (second == stopAt)
				MyService.StopService = true;
			// idleFor runs every main-looper task due within the next second, so the service's
			// timed work advances without real waiting.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			second++;
			StringBuilder line = new StringBuilder("second " + second + ":");
			for (String key : KEYS)
				line.append(' ').append(key).append('=').append(settings.getInt(key, 0));
			System.out.println(line);
			for (StatusBarNotification push : notifications.getActiveNotifications()) {
				Notification notification = push.getNotification();
				// HashSet.add returns false for an id already seen, so a notification that stays
				// active is printed only on the tick it first appears.
				if (shown.add(push.getId()))
					System.out.println("push " + push.getId() + ": " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
							+ " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
							+ " opens " + shadowOf(notification.contentIntent).getSavedIntent().getComponent());
			}
		}
		System.out.println(shadowOf(service).isStoppedBySelf() ? "service stopped itself after second " + second
				: "service still running after " + second + " seconds");
	}
}
