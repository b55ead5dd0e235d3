package com.solnodor.eureka.offers.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView used as the root of an offer detail page.
 */
public class ObservableScrollView extends ScrollView {

	/**
	 * Layout inflation calls this constructor, so the view can be declared in XML.
	 */
	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
