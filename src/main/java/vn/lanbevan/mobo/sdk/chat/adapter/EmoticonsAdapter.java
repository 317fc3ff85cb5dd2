/*
 * Lays out a list of emoticon drawable ids as ViewPager pages, each a grid of 4 rows by 6 columns
 * whose last cell is left blank, so a page shows 23 icons. instantiateItem builds a vertical
 * LinearLayout of weighted horizontal rows, adds it to the ViewPager and returns it as the page
 * key. destroyItem keeps the removed pane in viewCache, so a later instantiateItem for the same
 * position re-adds that pane instead of building a new one. Each icon carries its list index as a
 * tag and the shared click listener.
 */
package vn.lanbevan.mobo.sdk.chat.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.List;

import vn.lanbevan.mobo.util.ResourceHelper;

/**
 * Lint's SparseArray hint is silenced for viewCache, a HashMap keyed by Integer page positions.
 */
@SuppressLint("UseSparseArrays")
public class EmoticonsAdapter extends PagerAdapter {

	final int rowCount = 4;
	final int columnCount = 6;

	List<Integer> emoticons;
	Context context;

	ViewPager viewPager;

	/**
	 * Filled only by destroyItem and never cleared, so a pane built for a position is reused for
	 * the adapter's whole life.
	 */
	HashMap<Integer, View> viewCache;
	
	View.OnClickListener onClickListener;
	int itemWidth;

	public EmoticonsAdapter(Activity context, List<Integer> emoticons, ViewPager viewPager, View.OnClickListener onClickListener) {
		super();
		this.emoticons = emoticons;
		this.viewPager = viewPager;
		this.context = context;
		this.viewCache = new HashMap<Integer, View>();
		
		this.onClickListener = onClickListener;
		// Width of one grid cell, a sixth of the screen width plus one pixel: for example 1080 / 6
		// + 1 = 181.
		this.itemWidth = getDisplayMetrics(context).widthPixels / 6 + 1;
	}

	public static DisplayMetrics getDisplayMetrics(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	    DisplayMetrics metrics = new DisplayMetrics();
	    wm.getDefaultDisplay().getMetrics(metrics);
	    return metrics;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Only the first pane removed for a position is cached; later ones for the same position
		// are dropped.
		if (!this.viewCache.containsKey(position)) {
			this.viewCache.put(position, (View) object);
		}

		this.viewPager.removeView((View) object);
	}

	@Override
	public int getCount() {
		// the last cell of each page stays empty
		int limit = rowCount * columnCount - 1;

		// Pages needed at 23 icons each: 50 icons gives 50 / 23 = 2, remainder 4, so 3 pages; 46
		// gives exactly 2; an empty list gives 0.
		return emoticons.size() % limit == 0 ? emoticons.size() / limit : emoticons.size() / limit + 1;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View pane;
		if (viewCache.containsKey(position) && viewCache.get(position) != null) {
			pane = viewCache.get(position);
			this.viewPager.addView(pane);
		} else {
			ViewGroup.LayoutParams vpParams = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			pane = new LinearLayout(context);
	        ((LinearLayout) pane).setOrientation(LinearLayout.VERTICAL);
	        pane.setLayoutParams(vpParams);
	        ((LinearLayout) pane).setWeightSum(4);
	        
	        // Index of this page's first emoticon; page 2 starts at 2 * 23 = 46.
	        int start = position * (rowCount * columnCount - 1);
	        for (int i = 0; i < rowCount; i++) {	        	
	        	LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
	        	rowParams.weight = 1;
	        	LinearLayout row = new LinearLayout(context);
	        	row.setOrientation(LinearLayout.HORIZONTAL);
	        	row.setLayoutParams(rowParams);
	        	row.setWeightSum(6);
	        	
	        	for (int j = 0; j < columnCount; j++) {
	        		int index = start + i * columnCount + j;
	        		// Past the end of the list the row stops short, but the row is still added, so
	        		// partial last pages keep all four rows.
	        		if (index >= emoticons.size()) {
	        			break;
	        		}
	        		
	        		ImageView imageView = new ImageView(context);
	        		LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(itemWidth, LayoutParams.MATCH_PARENT);
	        		imageLayoutParams.gravity = Gravity.CENTER;
	        		imageView.setLayoutParams(imageLayoutParams);
	        		// The weight still applies because imageLayoutParams is the same object
	        		// already set on the view.
	        		imageLayoutParams.weight = 1;
	        	
	        		// The bottom-right cell gets no image, tag or listener; its index, start + 23,
	        		// becomes the first icon of the next page.
	        		if (i == rowCount - 1 && j == columnCount - 1) {
	        			imageLayoutParams.width = itemWidth;
	        		} else {	        		
		        		imageView.setImageResource(emoticons.get(index));
		        		imageView.setBackgroundResource(ResourceHelper.getDrawableId("bogoc_background"));
		        		// Lets onClickListener find which entry of emoticons was tapped.
		        		imageView.setTag(Integer.valueOf(index));
		        		imageView.setOnClickListener(onClickListener);
		        		imageView.setScaleType(ScaleType.FIT_CENTER);
	        		}
	        		
	        		row.addView(imageView);
	        	}
	        	
	        	((LinearLayout) pane).addView(row);	        	
	        }
	        
	        
	        this.viewPager.addView(pane);
		}
		
		return pane;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
