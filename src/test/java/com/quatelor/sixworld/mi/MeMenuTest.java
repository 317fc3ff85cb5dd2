package com.quatelor.sixworld.mi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import vn.lanbevan.mobo.sdk.MoboSDK;

@RunWith(RobolectricTestRunner.class)
public class MeMenuTest {

	private static boolean meButton() {
		return RunningGame.find("my_popup_me_button") != null;
	}

	@Test
	public void theMeButtonShowsAfterLoginSnapsToAnEdgeAndHidesWhenTheGamePausesOrAsks() {
		MeScreens.loggedIn("0912000101");
		MeScreens.await("the Me button", MeMenuTest::meButton);
		View button = RunningGame.find("my_popup_me_button").getRootView();
		assertTrue(((WindowManager.LayoutParams) button.getLayoutParams()).x > 0);
		MeScreens.drag(button, 295, 260, 45, 260);
		assertEquals("dropped near the left edge, it snaps to it", 0, ((WindowManager.LayoutParams) button.getLayoutParams()).x);

		ActivityController<Robgrave> host = MeScreens.host;
		host.pause();
		MeScreens.await("the Me button hidden on pause", () -> !meButton());
		host.resume();
		MeScreens.await("the Me button back on resume", MeMenuTest::meButton);

		MoboSDK.getInstance().hideMebutton();
		MeScreens.await("the Me button hidden on request", () -> !meButton());
		MoboSDK.getInstance().showMeButton();
		MeScreens.await("the Me button shown on request", MeMenuTest::meButton);
	}
}
