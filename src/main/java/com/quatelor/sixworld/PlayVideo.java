/*
 * Plays an asset video over the host activity's window, with a skip button, through one shared
 * instance. playVideo posts ShowVideo to the UI thread. ShowVideo adds a VideoView and an inflated
 * control layout to the decor view and clears isvideofinished. When the video reports it has
 * finished, onVideoFinish removes both views, sets the flag again and calls
 * Robgrave.onPlayMp4Finished, which hands completion back to the game.
 */
package com.quatelor.sixworld;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.quatelor.sixworld.mi.Robgrave;

import java.io.IOException;

import quameren.game.mobo.R;

/**
 * Single shared player; hostActivity must be set through SetActivity before ShowVideo does anything.
 */
public class PlayVideo implements VideoView.OnFinishListener {
	/**
	 * Created on the first shareInstance call, and every static helper here goes through it.
	 */
	private static PlayVideo sharedPlayVideo = null;

	public static PlayVideo shareInstance() {
		if (sharedPlayVideo == null) {
			sharedPlayVideo = new PlayVideo();
		}
		return sharedPlayVideo;
	}

	VideoView videoView;
	ViewGroup viewgroup = null;
	/**
	 * Starts true, stays false from ShowVideo until onVideoFinish; Robgrave.onResume reads it to
	 * detect a video interrupted by backgrounding.
	 */
	boolean isvideofinished = true;
	/**
	 * Set through SetActivity; while it is null, both playVideo and ShowVideo do nothing.
	 */
	public static Robgrave hostActivity = null; // activity hosting the video

	public void ShowVideo(String name) {
		System.out.println("Android ShowVideo 111111");
		if (hostActivity != null) {
			Log.i("", "name=" + name);
			isvideofinished = false;
			videoView = new VideoView(hostActivity);
			videoView.setOnFinishListener(this);

			// Filling the root view
			viewgroup = (ViewGroup) hostActivity.getWindow().getDecorView();

			// If openFd throws, the trace is printed and the view is still added below, without a
			// video source.
			try {
				// Read the video of asset
				AssetFileDescriptor afd = hostActivity.getAssets().openFd(name);

				// Add the video file to videoview
				videoView.setVideo(afd);

			} catch (IOException e) {
				e.printStackTrace();
			}

			// Add the video to the root view
			viewgroup.addView(videoView);
			videoView.setZOrderMediaOverlay(true);
			// Add the custom video control to the root view
			// 加载自定义布局 video
			LayoutInflater inflater = (LayoutInflater) Robgrave.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent, then added to the decor view on top of the video so the
			// skip button stays reachable.
			layout = inflater.inflate(R.layout.video, null);
			viewgroup.addView(layout);

			// 获取自定义View里的skip按钮，并设置监听事件
			skipbtn = (Button) layout.findViewById(R.id.skipbutton);
			skipbtn.setBackgroundColor(Color.TRANSPARENT); // make button transparent
			skipbtn.setTextColor(Color.WHITE); // set word's color
			skipbtn.setOnClickListener(listener);

			// Display size in pixels, used only to place the skip button.
			int width = hostActivity.getWindowManager().getDefaultDisplay()
					.getWidth();
			int height = hostActivity.getWindowManager().getDefaultDisplay()
					.getHeight();
			System.out.println("width: "+width+"height: "+height);
			// 位置
			LinearLayout.LayoutParams l_params = (LinearLayout.LayoutParams) skipbtn
					.getLayoutParams();
			// The cast above requires the button's parent in R.layout.video to be a LinearLayout;
			// with width 1920 the left margin is 1920*5/6 = 1600 px, top 10 px.
			l_params.setMargins(width * 5 / 6, 10, 0, 0);
			skipbtn.setLayoutParams(l_params);
		}
	}

	private View layout = null;
	private Button skipbtn = null;

	/**
	 * Reacts only to the skip button id, so other views given this listener do nothing.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			Button btn = (Button) arg0; // 强制转换
			System.out.println("Android listener");
			switch (btn.getId()) {
			// 控件的id
			case R.id.skipbutton:
				System.out.println("Android listener->skipbutton");
				PlayVideo.skipVideo();

				break;
			}
		}
	};

	/**
	 * View changes must happen on the UI thread, so ShowVideo is posted with runOnUiThread and
	 * runs after this returns.
	 */
	public static void playVideo(final String name) {
		System.out.println("Android playVideo 111111" + name);
		if (hostActivity != null) {
			System.out.println("Android playVideo 22222" + name);
			hostActivity.runOnUiThread(new Runnable() {
				public void run() {
					System.out.println("Android playVideo 333333" + name);											
					PlayVideo.shareInstance().ShowVideo(name);
				}
			});
		}
	}

	public static boolean isVideoFinished() {
		return PlayVideo.shareInstance().isvideofinished;
	}

	public static void setZOrderMediaOverlay() {
		PlayVideo.shareInstance().videoView.setZOrderMediaOverlay(true);
	}

	/**
	 * Used both by the skip button and by Robgrave.onResume when a video is left unfinished.
	 */
	public static void skipVideo() {
		PlayVideo.shareInstance().videoView.stop();
	}

	@Override
	public void onVideoFinish() {
		viewgroup.removeView(videoView);
		viewgroup.removeView(layout);
		videoView = null;
		layout = null;
		isvideofinished = true;
		System.out.println("Android onVideoFinish");
		Robgrave.onPlayMp4Finished();
	}

	/**
	 * Robgrave.playMp4 calls this before each playVideo, so the current activity is always the
	 * host.
	 */
	public static void SetActivity(Robgrave ptActivity) {
		hostActivity = ptActivity;
	}
}
