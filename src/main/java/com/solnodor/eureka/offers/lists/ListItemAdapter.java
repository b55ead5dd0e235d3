/*
 * Adapter that shows ListItem rows from an ArrayList the caller supplies, not from ArrayAdapter's
 * own storage. Each row shows the name and a checkbox. Completed items get strike-through and a
 * dimmed background. A marker shows when the DragSortListView has that position checked, and
 * completed items get no drag handle. The list instance is shared with the caller, so edits made
 * through either side appear after notifyDataSetChanged.
 */
package com.solnodor.eureka.offers.lists;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.solnodor.eureka.offers.R;

import java.util.ArrayList;

public class ListItemAdapter extends ArrayAdapter<ListItem>{

	private ArrayList<ListItem> mItems;
	private DragSortListView mListView;
	private Context mContext;

	public ListItemAdapter(Context context, DragSortListView listView, ArrayList<ListItem> items) {
		// Layout id 0 is passed and no array is given, so ArrayAdapter's internal list stays
		// empty. All data comes from mItems through the overridden getCount and getItem.
		super(context, 0);
		this.mContext = context;
		this.mItems = items;
		this.mListView = listView;
	}

	public void setItems(ArrayList<ListItem> items){
		this.mItems = items;
	}

	public ArrayList<ListItem> getItems(){
		return this.mItems;
	}

	/**
	 * This inserts at the front instead of appending, and it does not call notifyDataSetChanged
	 * itself.
	 */
	public void add(ListItem item){
		this.mItems.add(0, item);	
	}

	public int getCount(){
		return this.mItems.size();
	}

	public ListItem getItem(int position){
		return this.mItems.get(position);
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ListItem item = this.getItem(position);

		// Recycled rows are reused. Every property below is set in both branches because a reused
		// view may still show the previous item's state.
		if(convertView == null){
			LayoutInflater inflate = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflate.inflate(R.layout.list_item_row, null);
		}


		TextView titleTV = (TextView) convertView.findViewById(R.id.row_title);
		titleTV.setText(item.getName());

		CheckBox itemCB = (CheckBox) convertView.findViewById(R.id.row_cb);
		itemCB.setChecked(item.isCompleted());


		if(item.isCompleted()){
			// An alpha of 150 out of 255 dims completed rows. The OR and AND-NOT on the paint
			// flags change only the strike-through bit.
			convertView.getBackground().setAlpha(150);
			titleTV.setPaintFlags(titleTV.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		}
		else{
			convertView.getBackground().setAlpha(255);
			titleTV.setPaintFlags(titleTV.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
		}

		View selectedView = convertView.findViewById(R.id.selectedView);
		
		// This reads the list view's own choice state for this position, not anything stored on
		// the item.
		if(mListView.isItemChecked(position)){
			selectedView.setVisibility(View.VISIBLE);
		}
		else{
			selectedView.setVisibility(View.GONE);
		}


		View dragHandle = convertView.findViewById(R.id.drag_handle);

		// Completed rows show no drag handle.
		if(item.isCompleted()){
			dragHandle.setVisibility(View.GONE);
		}
		else{
			dragHandle.setVisibility(View.VISIBLE);
		}

		return convertView;
	}


	public ArrayList<ListItem> getAllItems(){
		return this.mItems;
	}


}
