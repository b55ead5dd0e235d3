/*
 * Adapter that renders saved List objects from a caller-supplied ArrayList, bypassing
 * ArrayAdapter's storage. Each row shows the list name and its last-edited date, uppercased. The
 * row background depends on the parent ListView's choice mode. Data set observer registrations are
 * counted so that unregistering is skipped when the count is zero.
 */
package com.solnodor.eureka.offers.lists;

import android.content.Context;
import android.database.DataSetObserver;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solnodor.eureka.offers.R;

import java.util.ArrayList;

public class ListsAdapter extends ArrayAdapter<List>{

	private ArrayList<List> mLists;
	private Context mContext;
	/**
	 * This is raised on each registration and lowered only on an unregister that actually reaches
	 * the superclass.
	 */
	private int mObserversRegistered = 0;

	public ListsAdapter(Context context, ArrayList<List> lists) {
		// Layout id 0 is passed and no array is given, so the data comes only from mLists.
		super(context, 0);
		this.mContext = context;
		this.mLists = lists;
	}

	public int getCount(){
		return this.mLists.size();
	}

	public List getItem(int position){
		return this.mLists.get(position);
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		List list = this.getItem(position);

		if(convertView == null){
			LayoutInflater inflate = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflate.inflate(R.layout.lists_row, null);
		}


		TextView titleTV = (TextView) convertView.findViewById(R.id.row_title);
		titleTV.setText(list.getName());

		TextView lastEditedTV = (TextView) convertView.findViewById(R.id.row_last_edited);
		// The edited time in milliseconds is shown as a date with an abbreviated month. For
		// example, it might read "MAR 5" after uppercasing.
		CharSequence lastEdited = DateUtils.formatDateTime(this.mContext, list.getEdited(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
		lastEditedTV.setText(lastEdited.toString().toUpperCase());

		// The parent is cast to ListView, so this adapter must be attached to a ListView or a
		// subclass.
		ListView listView = (ListView) parent;
		if(listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE){
			convertView.setBackgroundResource(R.drawable.list_row_multi_background);

		}
		else if(listView.getChoiceMode() == ListView.CHOICE_MODE_SINGLE){
			convertView.setBackgroundResource(R.drawable.list_row_background);
		}
		else{
			// A color value of 0 is fully transparent in ARGB.
			convertView.setBackgroundColor(0); // transparent
		}

		return convertView;
	}

	public ArrayList<List> getAllLists(){
		return this.mLists;
	}

	/**
	 * A count tracks registration, so unregister calls are ignored only once every registered
	 * observer has been unregistered.
	 */
	public void registerDataSetObserver(DataSetObserver observer) {
		super.registerDataSetObserver(observer);
		this.mObserversRegistered++;

	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		// A null observer is ignored and leaves the count unchanged.
		if (observer != null && this.mObserversRegistered > 0) {
			super.unregisterDataSetObserver(observer);
			this.mObserversRegistered--;
		}
	}
}
