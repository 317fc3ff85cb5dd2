package vn.lanbevan.mobo.view.uis;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;

/**
 * Round avatar loaded from a URL. setImageUrlNoCache fetches the picture afresh, for an avatar
 * that may have changed under the same URL.
 */
public class ViewCircleImageView extends ViewFeedImage {

	public ViewCircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageUrlNoCache(String url) {
		load(url).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).networkPolicy(NetworkPolicy.NO_CACHE)
				.into(this);
	}

	@Override
	float radius(RectF bounds) {
		return Math.min(bounds.width(), bounds.height()) / 2;
	}
}
