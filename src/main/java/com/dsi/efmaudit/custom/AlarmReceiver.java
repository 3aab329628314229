/*
 * Handles a broadcast by briefly lighting the screen dimly: it acquires a wake lock with a 100 ms
 * timeout, sleeps the receiving thread for those 100 ms, then releases the lock.
 */
package com.dsi.efmaudit.custom;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class AlarmReceiver  extends WakefulBroadcastReceiver
{
	public static Context sContext;
	public static AlarmForBeacons alarm;
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);

		PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "teest:TAG");

		// The timeout frees the lock even if the sleep is cut short.
		wakeLock.acquire(100);

		// Make sure device does not go back to sleep
		try
		{
			Thread.sleep(100);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		wakeLock.release();
		if(alarm != null)
		{

		}
	}
}
