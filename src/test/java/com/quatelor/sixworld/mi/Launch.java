package com.quatelor.sixworld.mi;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program: `mvn -B test -Dtest=Launch`. The stand-in servers come up on this machine,
 * Robgrave is launched as Android does (create, start, resume, visible), and the game's Lua side asks
 * for the login as it does once its scene is up. When the SDK's first screen shows, a picture of the
 * screen goes to target/screen.png and the calls that reached the Lua side are printed. It runs on a landscape
 * phone screen of 1280x720 px, as the manifest's sensorLandscape activity is shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class Launch {

	@Test
	public void run() throws Exception {
		Robgrave game = RunningGame.start();
		Robgrave.showLogin(1, 2, 3);
		RunningGame.waitFor("the SDK's first screen", () -> RunningGame.windows().size() > 1, 30000);
		RunningGame.screenshot(game, "target/screen.png");
		System.out.println("Screen: target/screen.png\n" + RunningGame.shownText());
		System.out.println("Lua side received: " + Cocos2dxLuaJavaBridge.calls());
	}
}
