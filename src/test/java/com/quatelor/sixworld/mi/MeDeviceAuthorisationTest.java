package com.quatelor.sixworld.mi;

import static org.junit.Assert.assertTrue;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;
import vn.lanbevan.mobo.model.UserSession;

@RunWith(RobolectricTestRunner.class)
public class MeDeviceAuthorisationTest {

	@Test
	public void logOutInTheAccountTabEndsTheSessionAndTellsTheGame() {
		MeScreens.loggedIn("0912000107");
		String token = UserSession.getInstance().getAccessToken();
		MeScreens.openAccountTab();
		MeScreens.tap("RelativeLayout3");
		MeScreens.await("the login screen", () -> RunningGame.find("well_come_ed_phone") != null);
		MeScreens.await("the game told", () -> {
			for (Cocos2dxLuaJavaBridge.Call call : Cocos2dxLuaJavaBridge.calls()) {
				if (call.functionId == 2) {
					return true;
				}
			}
			return false;
		});
		boolean ended = false;
		for (StandInServer.Request request : StandInServer.received()) {
			ended |= "user/logout".equals(request.key()) && token.equals(request.param("access_token"));
		}
		assertTrue(ended);
	}
}
