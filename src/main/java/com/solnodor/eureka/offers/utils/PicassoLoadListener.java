/*
 * Picasso listener whose load-failure callback ignores the URI and exception.
 */
package com.solnodor.eureka.offers.utils;

import android.net.Uri;

import com.squareup.picasso.Picasso;

public class PicassoLoadListener implements Picasso.Listener{

	public void onImageLoadFailed(Picasso picasso, Uri uri, Exception exception) {
	}
}
