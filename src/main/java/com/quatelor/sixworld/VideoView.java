package com.quatelor.sixworld;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Plays one asset video on its surface, from the time the surface exists. The finish listener
 * fires once, when the video ends or is stopped, and the player is released then.
 */
public class VideoView extends SurfaceView implements SurfaceHolder.Callback, MediaPlayer.OnCompletionListener {

	public interface OnFinishListener {
		void onVideoFinish();
	}

	private AssetFileDescriptor video;
	private MediaPlayer player;
	private OnFinishListener finishListener;
	private boolean finished;

	public VideoView(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public void setOnFinishListener(OnFinishListener listener) {
		finishListener = listener;
	}

	public void setVideo(AssetFileDescriptor afd) {
		video = afd;
	}

	public void stop() {
		finish();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (player != null) {
			player.setDisplay(holder);
			return;
		}
		if (video == null || finished) {
			return;
		}
		player = new MediaPlayer();
		player.setOnCompletionListener(this);
		try {
			player.setDataSource(video.getFileDescriptor(), video.getStartOffset(), video.getLength());
			player.setDisplay(holder);
			player.prepare();
			player.start();
		} catch (IOException e) {
			Log.e("VideoView", "cannot play video: " + e.getMessage());
			finish();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (player != null) {
			player.setDisplay(null);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		finish();
	}

	private void finish() {
		if (finished) {
			return;
		}
		finished = true;
		if (player != null) {
			player.release();
			player = null;
		}
		if (finishListener != null) {
			finishListener.onVideoFinish();
		}
	}
}
