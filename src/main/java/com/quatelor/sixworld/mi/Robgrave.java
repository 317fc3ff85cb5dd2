/*
 * Cocos2d-x activity that links the game's Lua side to MoboSDK. Static entry points store Lua
 * callback ids and start SDK login, logout and payment, or start video playback. SDK login and
 * logout events, the back key and video completion come back as Lua calls queued on the GL thread
 * with those ids. Lifecycle callbacks are forwarded to MoboSDK. gameContent holds the running
 * instance; it is set in onCreate, and showLogin, playMp4 and quitGame need it.
 */
package com.quatelor.sixworld.mi;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.quatelor.sixworld.PlayVideo;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.view.OnLoginListener;

public class Robgrave extends Cocos2dxActivity implements
		OnLoginListener {

	protected static final String TAG = "SWVN";
	protected static Robgrave gameContent = null;
	/**
	 * Set by onLoginListener and cleared by onLogoutListener; doLogout reads it to decide whether
	 * to call the SDK.
	 */
	private static Boolean isSdkLogin = false;

	/**
	 * Lua function ids; for login and logout, 0 means no callback is pending.
	 */
	public static int idCallbackShowLogin;
	public static int idCallbackLogout;
	public static int idCallbackBack;
	public static int idCallbackPay;
	public static int mp4FuncId = 0;
	static {
		// Loads the native game library (libgame.so) when the class is first used, before any
		// activity code runs.
		System.loadLibrary("game");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gameContent = this;

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The SDK needs the activity at creation; gameContent is assigned first so static callers
		// already see this instance.
		MoboSDK.getInstance().onCreate(gameContent);

	}
	
	public static String getUUID(){
	    // Returns the platform ANDROID_ID for the context from getContext().
	    String android_id = Settings.Secure.getString(getContext().getContentResolver(),
	            Settings.Secure.ANDROID_ID); 
	    return android_id;
	}

	/**
	 * Returns "ok" right away, before playback starts; the stored mp4FuncId is called later
	 * through onPlayMp4Finished.
	 */
	public static String playMp4(String fileName, int luaFunId) {
		mp4FuncId = luaFunId;
		PlayVideo.SetActivity(gameContent);
		PlayVideo.playVideo(fileName);
		return "ok";
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent keyEvent) {
		boolean handled = false;
		// Back is consumed on both down and up, so super never sees it; only the first down,
		// without repeats, is sent to Lua.
		if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			handled = true;
			if (keyEvent.getAction() == KeyEvent.ACTION_DOWN
					&& keyEvent.getRepeatCount() == 0) {
				Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {

					@Override
					public void run() {
						Cocos2dxLuaJavaBridge.callLuaFunctionWithString(
								idCallbackBack, "ok");
					}

				});
			}
		} else {
			handled = super.dispatchKeyEvent(keyEvent);
		}
		return handled;
	}

	private Cocos2dxGLSurfaceView glSurfaceView;

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		glSurfaceView = new Cocos2dxGLSurfaceView(this);
		hideSystemUI();
		// request a stencil buffer
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
		return glSurfaceView;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Immersive flags are applied again whenever the window regains focus, so they come back
		// after a dialog or another activity has covered it.
		if (hasFocus)
			hideSystemUI();
	}

	@SuppressLint("NewApi")
	private void hideSystemUI() {
		// Immersive sticky mode exists only from KITKAT (API 19); older devices keep the default
		// system bars.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			glSurfaceView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

	public static void showLogin(int callbackShowLogin, int callbackLogout,
			int callbackBack) {
		Log.d(TAG, "showLoginAwo:" + callbackShowLogin + "showLoginView"
				+ callbackLogout);
		// The ids are stored before the SDK starts, because the login and logout listeners read
		// them.
		idCallbackShowLogin = callbackShowLogin;
		idCallbackLogout = callbackLogout;
		idCallbackBack = callbackBack;

		// runOnUiThread starts the SDK on the UI thread, whichever thread calls showLogin.
		gameContent.runOnUiThread(new Runnable() {
			public void run() {
				MoboSDK.getInstance().runMoboSDK(gameContent);
			}
		});
	}

	public static void onPlayMp4Finished() {
		Log.d("MP4", "onPlayMp4Finished - " + mp4FuncId);

		// Lua may only be called on the engine's GL thread, so the callback is queued there with
		// the id saved by playMp4.
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
			@Override
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mp4FuncId,
						"ok");

			}
		});
	}

	public static String getGameParam() {
		Log.d(TAG, "getGameParam");
		// If building the JSON throws, an empty string is returned.
		String strResultString = "";
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("channel", "107");
			jsonObject.put("appId", 10007);
			jsonObject.put("serverGame", "s1-server.example");
			jsonObject.put("serverPay", "127.0.0.1");
			strResultString = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return strResultString;
	}
	
	
	// show thông báo thoát game
	private void showQuit() {
		AlertDialog.Builder aler = new AlertDialog.Builder(this);
		aler.setTitle("Thông báo");
		aler.setMessage("Đồng ý thoát game không?");
		// A builder keeps a single negative button, so the later "Không" button replaces this one.
		aler.setNegativeButton("H" + "ủy", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		aler.setPositiveButton("Đồng ý", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				Robgrave.this.finish();

			}
		}).setNegativeButton("Không", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		Dialog dia = aler.create();
		dia.show();
	}

	// xử lý phím back
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key handling is left wholly to the SDK, and its return value decides whether the event
		// is consumed.
		return MoboSDK.getInstance().onBack(keyCode, event);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		MoboSDK.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();		
		System.out.println("sw ADT onResume");
		// A video still playing when the activity resumes is stopped rather than continued.
		boolean bFinished = PlayVideo.isVideoFinished();
		if(!bFinished)
		{
			System.out.println("onResume - 未结束");
			PlayVideo.setZOrderMediaOverlay();
			PlayVideo.skipVideo();
		}
		MoboSDK.getInstance().onResume();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		MoboSDK.getInstance().onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MoboSDK.getInstance().onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy MoboSDK");
		MoboSDK.getInstance().onDestroy();
		// The process ends right after SDK cleanup, so static state such as gameContent and the
		// shared PlayVideo never outlives the activity.
		System.exit(0);
	}

	@Override
	protected void onStart() {
		super.onStart();
		MoboSDK.getInstance().onStart();

	}

	@Override
	protected void onStop() {
		super.onStop();
		MoboSDK.getInstance().onStop();	
		
	}

	@Override
	public void onLoginListener(String accessToken) {
		isSdkLogin = true;
		Log.d(TAG, "MoboSDK listen MoboAccessToken received_"
				+ idCallbackShowLogin);
		// The id is reset to 0 on the GL thread after use, so each showLogin yields at most one
		// login callback.
		if (idCallbackShowLogin != 0) {
			final String tokenFinal = accessToken;
			Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
				@Override
				public void run() {
					Cocos2dxLuaJavaBridge.callLuaFunctionWithString(
							idCallbackShowLogin, tokenFinal);
					idCallbackShowLogin = 0;
				}
			});
		}
	}

	@Override
	public void onLogoutListener() {
		isSdkLogin = false;
		// Same one-shot rule as login: the id is cleared after the Lua call.
		if (idCallbackLogout != 0) {
			Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
				@Override
				public void run() {
					Cocos2dxLuaJavaBridge.callLuaFunctionWithString(
							idCallbackLogout, "logout");
					idCallbackLogout = 0;
				}
			});
		}
	}

	public static void sendRoleInfo(String roleInfo) {
		Log.d(TAG, "sendRoleInfo: " + roleInfo);
		try {
			// Renames roleId, roleName and serverId into the SDK's keys; if any is missing,
			// getString throws and nothing is sent.
			JSONObject objRole = new JSONObject(roleInfo);
			JSONObject objNew = new JSONObject();

			objNew.put("character_id", objRole.getString("roleId"));
			objNew.put("character_name", objRole.getString("roleName"));
			objNew.put("server_id", objRole.getString("serverId"));

			MoboSDK.getInstance().sendGameInfo(objNew.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// analytics hooks called from the game; they do nothing
	public static void initTD(String appId, String channelId) {
	}

	public static void setAccount(String accountId) {
	}

	public static void setAccountName(String accountId, String name) {
	}

	public static void setLevel(String accountId, int level) {
	}

	public static void setGender(String accountId, int gender) {
	}

	public static void setAge(String accountId, int age) {
	}

	public static void setGameServer(String accountId, String gameServer) {
	}

	// Thanh toán
	public static void onChargeRequest(String accountId, String orderId,
			String iapId, float currencyAmount, String currencyType,
			float virtualCurrencyAmount, String paymentType) {
	}

	// Khi đã chuyển tiền vào tài khoản
	public static void onChargeSuccess(String accountId, String orderId) {
	}

	public static void onReward(String accountId, float virtualCurrencyAmount,
			String reason) {
	}

	public static void onPurchase(String accountId, String item,
			int itemNumber, float priceInVirtualCurrency) {
	}

	public static void onUse(String accountId, String item, int itemNumber) {
	}

	// Khi bắt đầu chơi canh hoặc nhận quest
	public static void onMissionBegin(String accountId, String missionId) {
	}

	// Khi hoàn tả vòng chơi hoặc nhiệm vụ
	public static void onMissionCompleted(String accountId, String missionId) {
	}

	public static void onMissionFailed(String accountId, String missionId,
			String cause) {

	}

	// Nhưng sự kiện khác
	public static void onEventTD(String accountId, String eventId,
			HashMap<String, Object> eventMap) {
	}

	/**
	 * The first and last characters must be non-whitespace and at least one Latin-range character
	 * must lie between them, so the minimum length is 3; "ab" fails, while "a b" matches because
	 * the space falls in \x00-\x7F.
	 */
	public static boolean isValidNickName(String nickname) {
		// (Hoa|Thường|Space)+
		Pattern pattern = Pattern.compile("^[\\S][a-zA-Z\\x00-\\x7F\\u0080-\\u00FF\\u0100-\\u024F\\u1E00-\\u1EFF\\u0300-\\u036F]+[\\S]$");
		Matcher matcher = pattern.matcher(nickname);
		return matcher.matches();
	}
	
	public static void doLogout() {
		Log.d(TAG, "doLogout ByGame: " + isSdkLogin);
		// The SDK logout is called only after an SDK login has been seen.
		if (isSdkLogin) {
			MoboSDK.getInstance().logout();
		}
	}
	
	public static void pay(String params, int callbackIdPay) {
		Log.d(TAG, "pay: " + params);
		// The Lua id is saved, and params are only logged; callPayment receives no arguments.
		idCallbackPay = callbackIdPay;
		MoboSDK.getInstance().callPayment();
	}
	
	public static void quitGame() {
		Log.d(TAG, "quitGame");
		// Finishing the activity leads to onDestroy, which also ends the process.
		gameContent.finish();
	}
	
}
