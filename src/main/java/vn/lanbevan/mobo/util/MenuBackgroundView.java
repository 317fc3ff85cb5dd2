/*
 * Draws a white pill on a translucent surface from two circles, each with a radius of half the
 * height, and a rectangle between them, then slides one circle across to shrink the pill. A
 * background thread redraws about every 20 ms by calling onDraw on a locked canvas. onDraw both
 * paints the current shape and advances the positions, so the fields are shared between the UI
 * thread and the drawing thread. surfaceChanged must run before any shape is painted, because it
 * sets the sizes and the starting positions. When a slide ends, the listener is called through a
 * Handler.
 */
package vn.lanbevan.mobo.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.TimeUnit;

import vn.lanbevan.mobo.common.SdkLogger;

public class MenuBackgroundView extends SurfaceView implements
		SurfaceHolder.Callback {

	private DrawThread drawThread;
	int width;
	int height;
	Paint paint;
	boolean running;
	int mode;
	int leftCircleX;
	int rightCircleX;
	int centerY;
	public int speed;
	int rectLeft;
	int leftOffset;
	int frameCount = 0;
	int lastFrame = 0;
	long startTime = 0;
	long lastTime = 0;
	long frameTime = 0;

	boolean reversing = false;
	boolean restarting = false;
	int surfaceHeight;
	boolean animating;
	boolean surfaceReady = false;
	int scrollOffset;

	OnFinishListener listener;

	public interface OnFinishListener {
		public void onFinished();
	}

	// Delivers the finish callback on the thread that created the view
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (listener != null)
				listener.onFinished();
		}
	};

	public MenuBackgroundView(Context context) {
		super(context);

		// Before layout, getWidth and getHeight return 0, so surfaceChanged later overwrites these
		// positions.
		width = this.getWidth();
		height = this.getHeight();
		centerY = this.height / 2;
		rightCircleX = this.height / 2;
		leftCircleX = this.height / 2;

		paint = new Paint();
		paint.setAntiAlias(true);

		getHolder().addCallback(this);
		this.setFocusable(true);
		speed = 40;
		running = false;

		// The thread is only created here; surfaceCreated starts it.
		drawThread = new DrawThread(getHolder(), this);

		getHolder().setFormat(PixelFormat.TRANSLUCENT);

	}

	/**
	 * Only sets flags; the motion happens over the following frames in onDraw. Mode 2 moves the
	 * right circle rightwards, and any other value moves the left circle leftwards.
	 */
	public void startAnimation(int aMode, OnFinishListener aListener) {

		listener = aListener;
		mode = aMode;
		running = true;
		reversing = false;
		restarting = false;
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A locked canvas is not guaranteed to be blank, so each frame first wipes it to
		// transparent.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		canvas.drawARGB(0, 0, 0, 0);

		Paint EraserPaint = new Paint();
		EraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		if (surfaceReady) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.WHITE);
			canvas.drawCircle(rightCircleX, centerY, this.height / 2, paint);
			canvas.drawCircle(leftCircleX, centerY, this.height / 2, paint);

			Rect rect = new Rect();
			// Example: with width 400 and height 100, and both offsets at 0, the rectangle spans
			// 50 to 350 and joins the circles at 50 and 350 into a full pill.
			rect.set(canvas.getHeight() / 2 + rectLeft, 0,
					canvas.getWidth()
							- (leftOffset + canvas.getHeight() / 2),
					canvas.getHeight());
			canvas.drawRect(rect, paint);
		}

		if (running) {

			if (!restarting && !reversing) {

				if (mode == 2) {
					// Example with speed 40: rightCircleX goes 50, 90, …, 290, 330. Once it
					// reaches 330, the limit 310 is passed, so it snaps to 350 with rectLeft at
					// 300. The rectangle is then empty, leaving one circle at the right end.
					if (rightCircleX < this.width - this.height / 2 - speed) {
						rightCircleX = rightCircleX + speed;
						rectLeft = rectLeft + speed;
					} else if (rightCircleX >= this.width - this.height / 2
							- speed) {
						rightCircleX = this.width - this.height / 2;
						rectLeft = this.width - this.height;
						running = false;
						notifyFinished();

					}
				} else {
					// Mirrors mode 2. leftCircleX stops at 50 and leftOffset at width minus
					// height, so the shape collapses onto the left end.
					if (leftCircleX > this.height / 2 + speed) {
						leftCircleX = leftCircleX - speed;
						leftOffset = leftOffset + speed;
					} else if (leftCircleX <= this.height / 2 + speed) {
						leftCircleX = this.height / 2;
						leftOffset = this.width - this.height;
						running = false;
						notifyFinished();

					}
				}
			}

			// In mode 2 the left circle moves right while leftOffset drops back to 0; otherwise
			// the right circle moves left while rectLeft drops to 0. Both end by clearing running
			// and animating and then notifying.
			if (reversing) {
				if (mode == 2) {
					if (leftCircleX < this.width - this.height / 2 - speed) {
						leftCircleX = leftCircleX + speed;
						leftOffset = leftOffset - speed;
					} else if (leftCircleX >= this.width - this.height / 2
							- speed) {
						leftCircleX = this.width - this.height / 2;
						leftOffset = 0;
						running = false;
						animating = false;

						notifyFinished();

					}
				} else {
					if (rightCircleX > this.height / 2 + speed) {
						rightCircleX = rightCircleX - speed;
						rectLeft = rectLeft - speed;
					} else if (rightCircleX <= this.height / 2 + speed) {
						rightCircleX = this.height / 2;
						rectLeft = 0;
						running = false;
						animating = false;

						notifyFinished();

					}
				}
			}

			// Ends this pass and restarts in the opposite mode with the same listener, so motion
			// resumes on the next frame.
			if (restarting) {
				running = false;
				if (mode == 2)
					startAnimation(1, listener);
				else
					startAnimation(2, listener);
			}

		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		this.width = width;
		this.height = height;
		this.centerY = height / 2;
		this.rightCircleX = height / 2;
		// The right circle starts at the left end and the left circle at the right end, so
		// together with the rectangle they cover the whole surface.
		this.leftCircleX = this.width - height / 2;
		surfaceHeight = height;
		leftOffset = 0;
		rectLeft = 0;
		scrollOffset = 0;
		// Until this flag is set, onDraw only clears the canvas.
		surfaceReady = true;

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A finished Thread cannot be started again, so a new one is built when the surface
		// returns.
		if (drawThread.getState() == Thread.State.TERMINATED) {
			drawThread = new DrawThread(getHolder(), this);
		}
		drawThread.setRunning(true);
		if (drawThread.getState() == Thread.State.NEW) {
			drawThread.start();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		boolean retry = true;
		drawThread.setRunning(false);
		// join is retried after each interruption, so this method returns only once the drawing
		// thread has stopped.
		while (retry) {
			try {
				drawThread.join();
				retry = false;
			} catch (InterruptedException e) {
				SdkLogger.getInstance().error("MBMenuBackgroundView", "surfaceDestroyed Error: " + e.getMessage());
			}
		}
	}

	public void notifyFinished() {
		// The message is handled on the handler's thread, so onFinished never runs on the drawing
		// thread.
		handler.sendEmptyMessage(0);
	}

	// Redraws the view roughly every 20 ms while running
	class DrawThread extends Thread {
		private SurfaceHolder holder;
		private MenuBackgroundView view;
		private boolean running = false;

		public DrawThread(SurfaceHolder holder, MenuBackgroundView view) {
			this.holder = holder;
			this.view = view;
		}

		public void setRunning(boolean run) {
			running = run;
		}

		@SuppressLint("WrongCall")
		@Override
		public void run() {
			Canvas canvas;
			while (running) {
				// While the surface is invalid, the loop checks again at once without sleeping or
				// drawing.
				if (!holder.getSurface().isValid())
					continue;
				try {
					TimeUnit.MILLISECONDS.sleep(20);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				canvas = null;
				try {
					synchronized (view) {
						canvas = holder.lockCanvas(null);
						if (canvas != null) {
							// This direct call draws the frame and also moves the animation on by
							// one step.
							MenuBackgroundView.this.onDraw(canvas);
						}
					}
				} finally {
					if (canvas != null) {
						try {
							// Posting in finally releases the canvas even if onDraw throws.
							holder.unlockCanvasAndPost(canvas);
						} catch (Exception e) {
							SdkLogger.getInstance().error("MBMenuBackgroundView", "Error: " + e.getMessage());
						}
					}
				}
			}
		}
	}

}
