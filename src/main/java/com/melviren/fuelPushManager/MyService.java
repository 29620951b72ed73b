/*
 * A background service that ticks about once a second on its own Handler and counts down six
 * timers stored in the "TimeToNotify" preferences. It posts notifications that open the app named
 * by PackageName. On the first tick after creation it loads every stored value into fields. Each
 * later tick decrements them, writes them back and notifies when the energy or reminder timer
 * crosses zero. When the static StopService flag is true, the next tick zeroes all stored timers
 * and stops the service. Otherwise it stops itself once every timer is past its threshold.
 */
package com.melviren.fuelPushManager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class MyService extends Service{
	/**
	 * False until a tick has loaded the preferences into the fields. onCreate resets it, so each
	 * new instance reloads the saved countdowns instead of using stale field values.
	 */
	public static boolean isServiceActive = false;
	public static boolean StopService = false;
	public static String ReminderText,EnergyText;
	public final String PackageName = "com.gs.smashtheboss";
	/**
	 * Counted in milliseconds and reduced by 1000 per tick. The five fields below drop by one per
	 * tick.
	 */
	int energyPushTimeLeft;
	int reminderTimeLeft;
	int healthTimeLeft;
	int dailyTimeLeft;
	int weaklyTimeLeft;
	int monthlyTimeLeft;
	private final Handler mHandler = new Handler();
	@Override
	public void onCreate() {
		super.onCreate();
		isServiceActive = false;
		StopService = false;
		// Clears any pending tick before posting the first one, so this handler runs a single
		// loop.
		stopTimer();
		Log.e("", " Service Start");
		mHandler.postDelayed(mUpdateTime,1000);
	
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
	    // START_STICKY lets the system recreate the service after a kill. onCreate then resumes
	    // from the last committed values.
	    return Service.START_STICKY;
	}
	
	Runnable mUpdateTime = new Runnable() {
		public void run() {
			
			try{
				updateTime();
			}catch(Exception e){
			stopSelf();
			}
		}
	};
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	void updateTime(){
		Log.e("", " timer started ");
		if(StopService){
			// Removing the pending tick and writing zeros means a later start begins from empty
			// timers.
			mHandler.removeCallbacks(mUpdateTime);
			Log.e("", " pause service called");

			SharedPreferences settings = getApplicationContext().getSharedPreferences("TimeToNotify", MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = settings.edit();
			prefEditor.putInt("TimeInMilis", 0); 
			prefEditor.commit();
			prefEditor.putInt("ReminderCallDuration", 0); 
			prefEditor.commit();
			prefEditor.putInt("healthTimer", 0); 
			prefEditor.commit();
			prefEditor.putInt("dailyLeaderBoardTimer", 0); 
			prefEditor.commit();
			prefEditor.putInt("weaklyLeaderBoardTimer", 0); 
			prefEditor.commit();
			prefEditor.putInt("MonthlyLeaderBoardTimer", 0); 
			prefEditor.commit();
			isServiceActive = false;
			stopSelf();
		}else{
			if(!isServiceActive){
				isServiceActive = true;
				SharedPreferences settings = getSharedPreferences("TimeToNotify", MODE_PRIVATE);
				int energyPushTime = settings.getInt("TimeInMilis", 0);
				Log.e("", " energyPushTime = "+energyPushTime);
				int timeReminder = settings.getInt("ReminderCallDuration", 0);
				Log.e("", " timeReminder = "+timeReminder);
				energyPushTimeLeft = energyPushTime;
				reminderTimeLeft = timeReminder;
				healthTimeLeft =  settings.getInt("healthTimer", 0);
				dailyTimeLeft =  settings.getInt("dailyLeaderBoardTimer", 0);
				weaklyTimeLeft =  settings.getInt("weaklyLeaderBoardTimer", 0);
				monthlyTimeLeft =  settings.getInt("MonthlyLeaderBoardTimer", 0);

			}
			energyPushTimeLeft = energyPushTimeLeft - 1000;
			Log.e("", ""+energyPushTimeLeft);
			SharedPreferences settings = getApplicationContext().getSharedPreferences("TimeToNotify", MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = settings.edit();
			// Every value is committed on each tick, so a restarted service continues from the
			// latest second.
			prefEditor.putInt("TimeInMilis", energyPushTimeLeft); 
			prefEditor.commit();
			reminderTimeLeft = reminderTimeLeft - 1;
			Log.e("", ""+reminderTimeLeft);
			prefEditor.putInt("ReminderCallDuration", reminderTimeLeft); 
			prefEditor.commit();
			healthTimeLeft = healthTimeLeft -1;
			Log.e("", ""+healthTimeLeft);
			prefEditor.putInt("healthTimer", healthTimeLeft); 
			prefEditor.commit();
			dailyTimeLeft = dailyTimeLeft -1;
			Log.e("", ""+dailyTimeLeft);
			prefEditor.putInt("dailyLeaderBoardTimer", dailyTimeLeft); 
			prefEditor.commit();
			weaklyTimeLeft = weaklyTimeLeft -1;
			Log.e("", ""+weaklyTimeLeft);
			prefEditor.putInt("weaklyLeaderBoardTimer", weaklyTimeLeft); 
			prefEditor.commit();
			monthlyTimeLeft = monthlyTimeLeft -1;
			Log.e("", ""+monthlyTimeLeft);
			prefEditor.putInt("MonthlyLeaderBoardTimer", monthlyTimeLeft); 
			prefEditor.commit();
			
			// The window is one tick wide, so the notification fires once. For example, 2500 goes
			// to 1500, 500, then -500, which notifies; the next value, -1500, falls outside the
			// window.
			if (energyPushTimeLeft < 0 && (energyPushTimeLeft >= -1000)) {
				showPush("Energy is Full", "Your Energy is now Full!!  Come back and smash your co-workers.", 1);
			}
			// Only -1 matches. A start of 2 goes 1, 0, -1 and notifies on the third tick.
			if ( reminderTimeLeft < 0 && (reminderTimeLeft >= -1)) {
				showPush("Come Back!", "Come Back! Your boss needs a beating.", 2);
			}
			
			
			// Each bound lies one step past its notification window. The loop keeps ticking until
			// every timer, not just one, has run past it.
			if (monthlyTimeLeft < -1 && weaklyTimeLeft < -1 && dailyTimeLeft < -1 && healthTimeLeft < -1 && reminderTimeLeft < -1 && energyPushTimeLeft < -1000) {
				Log.e("", " Stopping Service ");
				stopSelf();
			} else {
				mHandler.postDelayed(mUpdateTime, 1000);
			}
		}
	}
	
	void showPush(CharSequence title,CharSequence disc,int id) { 
		Log.e("showPush",title.toString());
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification myNotification;
		int icon = 0;
		try {
			// The icon comes from the target package's app info. On lookup failure it falls back
			// to a drawable resolved by name.
			icon = getPackageManager().getApplicationInfo(PackageName, 0).icon;
		} catch (PackageManager.NameNotFoundException e) {
			icon = getResources().getIdentifier("app_icon", "drawable", PackageName);
			e.printStackTrace();
		}
		myNotification = new Notification(icon,title,System.currentTimeMillis());
		Intent intent=getPackageManager().getLaunchIntentForPackage(PackageName);
		// The id serves as both the request code and the notification id. Energy (1) and reminder
		// (2) notifications replace only their own earlier copies.
		PendingIntent pendingIntent = PendingIntent.getActivity(this,id,intent,Intent.FLAG_ACTIVITY_NEW_TASK);
		myNotification.setLatestEventInfo(this,title,disc, pendingIntent);
		myNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		myNotification.defaults |= Notification.DEFAULT_SOUND;
		myNotification.defaults |= Notification.DEFAULT_VIBRATE;
		if (mNotificationManager != null)
			mNotificationManager.notify(id, myNotification);
	}
	
	public void stopTimer()
	{
		try{
			// Any exception from removal is ignored.
			mHandler.removeCallbacks(mUpdateTime);
		}catch (Exception e) {
			
		}
		
	}
	
	
}
