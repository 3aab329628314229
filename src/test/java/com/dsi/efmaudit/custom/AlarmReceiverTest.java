/*
 * Checks that the manifest declares AlarmReceiver, and that one onReceive call takes a wake lock
 * and has let it go by the time the call returns.
 */
package com.dsi.efmaudit.custom;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

/** The alarm broadcast wakes the device briefly. */
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest
{
	@Test
	public void ManifestRegistersReceiverAndAlarmTakesAndReleasesWakeLock() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		// getReceiverInfo throws NameNotFoundException for a receiver missing from the manifest,
		// so the test fails here.
		assertNotNull(context.getPackageManager().getReceiverInfo(new ComponentName(context, AlarmReceiver.class), 0));

		new AlarmReceiver().onReceive(context, new Intent(context, AlarmReceiver.class));
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertNotNull(wakeLock);
		// ShadowPowerManager still reports the lock that onReceive released, so this checks that
		// it was let go.
		assertFalse(wakeLock.isHeld());
	}
}
