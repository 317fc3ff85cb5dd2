package com.quatelor.sixworld.mi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;
import vn.lanbevan.mobo.model.DomainConfig;
import vn.lanbevan.mobo.util.MoboApi;

@RunWith(RobolectricTestRunner.class)
public class RobgraveStartTest {

	@Test
	public void startUpTakesTheLookedUpServersAndTheServerTime() {
		RunningGame.start();
		Robgrave.showLogin(1, 2, 3);
		RunningGame.waitFor("the login screen", () -> RunningGame.find("well_come_ed_phone") != null, 30000);

		boolean lookedUp = false;
		for (StandInServer.Request request : StandInServer.received()) {
			lookedUp |= "init/server".equals(request.key());
		}
		assertTrue("the domain lookup reached the server", lookedUp);
		assertEquals(StandInServer.BASE + "/graph", DomainConfig.getInstance().getGraphMoboUrl());
		assertEquals(StandInServer.BASE + "/service", DomainConfig.getInstance().getServiceUrl());
		assertNotEquals(-2000L, MoboApi.getTimeOffset());
	}
}
