/*
 * Checks that getUdid returns the phone's device id when a usable one is reported, and otherwise a
 * stored random id of 32 lowercase hex digits that stays the same across calls.
 */
package com.sysabex.common.utils;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

	@Test
	public void theDevicesIdOrAStoredRandomIdWhenItHasNone() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE");
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		String stored = DeviceInfo.getUdid(app);
		assertTrue(stored, stored.matches("[0-9a-f]{32}"));
		// With this device id set, the same stored id is still returned.
		phone.setDeviceId("000000000000000");
		assertEquals(stored, DeviceInfo.getUdid(app));
		// A real-looking device id is returned as it is, in place of the stored one.
		phone.setDeviceId("356938035643809");
		assertEquals("356938035643809", DeviceInfo.getUdid(app));
	}
}
