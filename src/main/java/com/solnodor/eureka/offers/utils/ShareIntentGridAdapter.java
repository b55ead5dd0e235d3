/*
 * Adapts a list of resolved activities to grid cells showing each app's label and icon, read
 * through the context's PackageManager; createIntentChooser uses it as its app picker.
 */
package com.solnodor.eureka.offers.utils;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnodor.eureka.offers.R;

import java.util.ArrayList;

public class ShareIntentGridAdapter extends BaseAdapter {
	
	Context mContext;
	ArrayList<ResolveInfo> mResolveInfos;

	public ShareIntentGridAdapter(Context context, ArrayList<ResolveInfo> resolveInfos) {
		mContext = context;
		mResolveInfos = resolveInfos;
	}

	public int getCount() {
		return mResolveInfos.size();
	}

	public ResolveInfo getItem(int position) {
		return mResolveInfos.get(position);
	}

	/**
	 * Every item reports id 0, so positions are the only way to tell rows apart.
	 */
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Inflates a fresh cell on every call and ignores the recycled view v; label and icon come
	 * from the application owning the resolved activity, not from the activity itself.
	 */
	public View getView(int pos, View v, ViewGroup parent) {		
		LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View grid = vi.inflate(R.layout.intent_chooser_item, null);

		TextView appName = (TextView)grid.findViewById(R.id.appChoiceTV);
		appName.setText(getItem(pos).activityInfo.applicationInfo.loadLabel(mContext.getPackageManager()).toString());

		ImageView icon = (ImageView)grid.findViewById(R.id.iconIV);
		icon.setImageDrawable(getItem(pos).activityInfo.applicationInfo.loadIcon(mContext.getPackageManager()));

		return grid;
	}
}
