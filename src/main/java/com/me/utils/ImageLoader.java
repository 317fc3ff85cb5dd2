package com.me.utils;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Loads an image URL into an ImageView in the background, through Picasso's memory and disk
 * cache. The cache name given at construction is not needed: Picasso keeps one cache for the app.
 */
public class ImageLoader {
	private Context context;

	public ImageLoader(Context context, String name) {
		this.context = context;
	}

	public void DisplayImage(String url, ImageView imageView) {
		Picasso.with(context).load(url).into(imageView);
	}
}
