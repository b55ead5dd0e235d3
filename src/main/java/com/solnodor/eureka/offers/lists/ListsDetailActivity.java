/*
 * Shows one list's detail in a ListsDetailFragment and lets the user switch between lists with a
 * spinner in the action bar. The lists, the start position and an optional title arrive as intent
 * extras. On first creation a fragment is built from those extras. After recreation, the fragment
 * the fragment manager restored is reused. The activity keeps the list array and the current
 * position, writes them to saved state, and hands list switches and back presses to the fragment.
 */
package com.solnodor.eureka.offers.lists;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.solnodor.eureka.offers.R;
import com.solnodor.eureka.offers.utils.FlurryHelper;

import java.util.ArrayList;

public class ListsDetailActivity extends FragmentActivity {

	public static final String LIST_TITLE_KEY = "ListTitle";
	public static final String SELECTED_INDEX_KEY = "SelectedIndex";
	public static final int NO_LINKED_LOYALTY_ID = -1;
	public static final String LISTS_KEY = "Lists";
	public static final int CHOOSE_LOYALTY_REQUEST_CODE = 78;
	private ListsDetailFragment mDetailFragment;
	private CustomSpinnerAdapter mAdapter;
	private ArrayList<List> mLists;
	private int mSelectedIndex;
	/**
	 * mSelectedIndex is only the position read at creation and used for the spinner's first
	 * selection, while mCurrentIndex follows the list actually shown and changes on every switch.
	 */
	private int mCurrentIndex;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lists_detail);

		// The extras must be present, and the title is applied only when it is non-empty.
		Bundle arguments = getIntent().getExtras();
		String title = arguments.getString(LIST_TITLE_KEY);
		if (title != null && title.length() > 0) {
			setTitle(title);
		}
		// On recreation the restored fragment is already in the container, so only a reference is
		// looked up; adding a new one would stack a second fragment.
		if (savedInstanceState != null) {
			setListInfoFromBundle(savedInstanceState);
			mDetailFragment = (ListsDetailFragment) getSupportFragmentManager()
					.findFragmentById(R.id.lists_detail_container);
			
		} else {
			setListInfoFromBundle(arguments);
			mDetailFragment = new ListsDetailFragment();
			mDetailFragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.lists_detail_container, mDetailFragment).commit();
		}
		// Must follow setListInfoFromBundle, because the spinner adapter and its first selection
		// read mLists and mSelectedIndex.
		setActionBar();

	}

	private void setListInfoFromBundle(Bundle arguments) {
		mLists = arguments.getParcelableArrayList(LISTS_KEY);
		mSelectedIndex = arguments.getInt(SELECTED_INDEX_KEY);
		mCurrentIndex = mSelectedIndex;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putParcelableArrayList(LISTS_KEY, mLists);
		// The current position is stored under the selected-index key, so after recreation the
		// spinner reopens on the last list viewed rather than the one first opened.
		outState.putInt(SELECTED_INDEX_KEY, mCurrentIndex);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result) {
		super.onActivityResult(requestCode, resultCode, result);
	}

	private void setActionBar() {

		ActionBar ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowHomeEnabled(true);

		ab.setDisplayShowCustomEnabled(true);
		ab.setCustomView(R.layout.action_bar_spinner_view);

		ab.setIcon(R.drawable.ic_lists_ab);

		Spinner navSpinner = (Spinner) ab.getCustomView().findViewById(
				R.id.navSpinner);
		mAdapter = new CustomSpinnerAdapter(this, mLists);
		navSpinner.setAdapter(mAdapter);

		// Because mCurrentIndex equals mSelectedIndex here, a selection callback for this position
		// is ignored by the guard below.
		navSpinner.setSelection(mSelectedIndex);
		navSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						if (position != mCurrentIndex) {
							// The new fragment gets the intent extras plus the chosen list under
							// the "List" key.
							Bundle arguments = getIntent().getExtras();
							String title = arguments.getString(LIST_TITLE_KEY);
							if (title != null && title.length() > 0) {
								setTitle(title);
							}
							List newList = mLists.get(position);
							arguments.putParcelable("List", newList);
							// The outgoing fragment is asked to save its list before it is
							// replaced.
							mDetailFragment.saveList();
							mDetailFragment = new ListsDetailFragment();
							mDetailFragment.setArguments(arguments);
							FragmentTransaction ft = getSupportFragmentManager()
									.beginTransaction();
							// slide direction follows the direction of navigation in the list
							if (mCurrentIndex < position) {
								ft.setCustomAnimations(
										R.anim.slide_up_enter,
										R.anim.slide_up_exit);
							} else {
								ft.setCustomAnimations(
										R.anim.slide_down_enter,
										R.anim.slide_down_exit);
							}
							ft.replace(
									R.id.lists_detail_container,
									mDetailFragment).commit();
							
							FlurryHelper.logListAction("List_Viewed", newList);
							// Updated after the transaction, so later listUpdated calls write into
							// the newly shown position; the options menu is then rebuilt for the
							// new fragment.
							mCurrentIndex = position;
							invalidateOptionsMenu();
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
	}

	/**
	 * Reads the title TextView inside the custom action bar view, so setActionBar must have run
	 * first.
	 */
	public CharSequence getCustomTitle() {
		ActionBar ab = getActionBar();
		TextView titleTV = (TextView) ab.getCustomView().findViewById(
				R.id.titleTV);
		return titleTV.getText();
	}

	public void setCustomTitle(String title) {
		ActionBar ab = getActionBar();
		TextView titleTV = (TextView) ab.getCustomView().findViewById(
				R.id.titleTV);
		titleTV.setText(title);
	}

	/**
	 * The adapter holds the same ArrayList object as the activity, so entries replaced by
	 * listUpdated show up in the spinner. Since super gets no resource, both view methods inflate
	 * their own layouts.
	 */
	private class CustomSpinnerAdapter extends ArrayAdapter<List> implements
			SpinnerAdapter {
		private ArrayList<List> mLists;
		private LayoutInflater mInflater;

		public CustomSpinnerAdapter(Context context, ArrayList<List> lists) {
			super(context, 0);
			mLists = lists;
			mInflater = (LayoutInflater) context
					.getSystemService(LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mLists.size();
		}

		@Override
		public List getItem(int position) {
			return mLists.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.action_bar_spinner_selected_item, null);
			}
			// The cast requires the inflated layout's root view to be a TextView.
			TextView titleTV = (TextView) convertView;
			titleTV.setText(mLists.get(position).getName());
			return convertView;
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.action_bar_spinner_item,
						null);
			}
			// The Roboto Light typeface is loaded from assets again each time a drop-down row is
			// bound.
			Typeface robotoLight = Typeface.createFromAsset(
					ListsDetailActivity.this.getAssets(), "fonts/Roboto-Light.ttf");
			TextView titleTV = (TextView) convertView;
			titleTV.setTypeface(robotoLight);
			titleTV.setText(mLists.get(position).getName());
			return convertView;
		}

	}

	ActionBar.OnNavigationListener mOnNavigationListener = new ActionBar.OnNavigationListener() {
		@Override
		public boolean onNavigationItemSelected(int position, long itemId) {
			return true;
		}
	};

	@Override
	public void onBackPressed() {
		// Back first closes the fragment's suggestions list, then its item-name editor, and only
		// then leaves the activity.
		if (mDetailFragment.isSuggestionsShowing()) {
			mDetailFragment.hideSuggestionsLV();
		} else if (mDetailFragment.isEditingItemName()) {
			mDetailFragment.hideNameEdit();
		} else {
			super.onBackPressed();
		}

	}

	public void listUpdated(List list) {
		// Called with the edited list, which replaces the entry at the shown position so the saved
		// state and spinner names stay current.
		mLists.set(mCurrentIndex, list);
	}

	/*
	 * Replaces the close icon of the contextual action bar with a cancel icon.
	 */
	public void customizeActionModeButton() {
		// id of the close button on the contextual action bar
		int buttonLayoutId = Resources.getSystem().getIdentifier(
				"action_mode_close_button", "id", "android");

		// The close button's container is found only while a contextual action bar is showing, and
		// its first child must be the ImageView.
		LinearLayout rootLayout = (LinearLayout) findViewById(buttonLayoutId);

		ImageView v = (ImageView) rootLayout.getChildAt(0);
		v.setImageResource(R.drawable.ic_navigation_cancel);
	}
}
