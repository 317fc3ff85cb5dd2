package com.quatelor.sixworld.mi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import standin.server.ChatApiRoutes;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MeGameListTest {

	@Test
	public void theGamesRowListsTheServersGamesAndOpensOneOrItsStorePage() {
		ChatApiRoutes.addGame("7", "Dragon Quest Lite", "com.example.dragon", "dragon.png");
		ChatApiRoutes.addGame("8", "Sea Battle", "com.example.sea", "sea.png");
		ComponentName seaMain = install("com.example.sea");
		Robgrave game = MeScreens.loggedIn("0912000102");
		MeScreens.openMeMenu();
		MeScreens.tap("popup_game_left");
		MeScreens.await("the game list", () -> MeScreens.findText("Sea Battle") != null);

		MeScreens.tap(row("Dragon Quest Lite"));
		Intent opened = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(StandInServer.BASE + "/games/7", opened.getDataString());

		MeScreens.tap(row("Sea Battle"));
		assertEquals(seaMain, shadowOf(game).getNextStartedActivity().getComponent());
	}

	/** A game installed on the device, with its launcher activity. */
	private static ComponentName install(String packageName) {
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionName = "1.0";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		packages.installPackage(info);
		ComponentName main = new ComponentName(packageName, packageName + ".Main");
		packages.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(main, launcher);
		return main;
	}

	private static View row(String name) {
		View view = MeScreens.findText(name);
		while (view.getId() != vn.lanbevan.mobo.util.ResourceHelper.getIdId("game_list_layout")) {
			view = (View) view.getParent();
		}
		return view;
	}
}
