package com.quatelor.sixworld.mi;

import static org.junit.Assert.assertNotEquals;

import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import vn.lanbevan.mobo.util.MoboApi;

@RunWith(RobolectricTestRunner.class)
public class RobgraveStartWithoutPhoneStateTest {

	@Test
	public void aDeviceThatRefusesThePhoneStateStillStartsAndChecksTheClock() {
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
				.setReadPhoneStatePermission(false);
		RunningGame.start();
		Robgrave.showLogin(1, 2, 3);
		RunningGame.waitFor("the login screen", () -> RunningGame.find("well_come_ed_phone") != null, 30000);

		assertNotEquals(-2000L, MoboApi.getTimeOffset());
	}
}
