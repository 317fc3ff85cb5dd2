package com.quatelor.sixworld;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoViewTest {
	private int finishes;

	@Test
	public void stoppingFinishesTheVideoOnce() {
		VideoView video = new VideoView(RuntimeEnvironment.getApplication());
		video.setOnFinishListener(new VideoView.OnFinishListener() {
			@Override
			public void onVideoFinish() {
				finishes++;
			}
		});
		video.stop();
		video.stop();
		assertEquals(1, finishes);
	}
}
