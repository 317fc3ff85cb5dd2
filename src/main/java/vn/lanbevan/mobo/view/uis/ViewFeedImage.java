package vn.lanbevan.mobo.view.uis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * Image view that shows a picture from a URL (through Picasso) with rounded corners. A null or
 * empty URL clears the picture, so a recycled row does not keep the last one.
 */
public class ViewFeedImage extends ImageView {
	private final Path clip = new Path();
	private final RectF bounds = new RectF();
	private int cornerRadius;

	public ViewFeedImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageUrl(String url) {
		load(url).into(this);
	}

	public void setCornerRadius(int radius) {
		cornerRadius = radius;
		invalidate();
	}

	RequestCreator load(String url) {
		return Picasso.with(getContext()).load(url == null || url.isEmpty() ? null : url);
	}

	float radius(RectF bounds) {
		return cornerRadius;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		bounds.set(0, 0, getWidth(), getHeight());
		float r = radius(bounds);
		clip.reset();
		clip.addRoundRect(bounds, r, r, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restore();
	}
}
