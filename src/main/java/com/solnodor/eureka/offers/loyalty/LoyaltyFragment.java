/*
 * Shows the user's saved loyalty cards in a grid and lets them open one or delete several at once.
 * Each time the fragment starts, cards load in the background behind a progress bar, and the
 * callback fills the grid through setLoyaltyGV. A long press switches the grid to multi-select
 * under a contextual action mode by swapping its click listeners. Ending the action mode reloads
 * the cards and rebuilds the grid, which restores normal tapping. The data source stays open from
 * onCreate until onDestroy, and the ad view is paused and destroyed along with the fragment.
 */
package com.solnodor.eureka.offers.loyalty;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.onelouder.adlib.AdView;
import com.solnodor.eureka.EventLogger;
import com.solnodor.eureka.offers.MainActivity;
import com.solnodor.eureka.offers.R;
import com.solnodor.eureka.offers.utils.Constants;
import com.solnodor.eureka.offers.utils.FlurryHelper;
import com.solnodor.eureka.offers.utils.FragmentUtils;
import com.solnodor.eureka.offers.utils.Util;

import java.util.ArrayList;

/**
 * mLoyaltyCards and mAdapter are replaced together in setLoyaltyGV, so a grid position always
 * indexes the same card in both.
 */
public class LoyaltyFragment extends Fragment {

    private MainActivity mActivity;
    private LoyaltyCardGridAdapter mAdapter;

    private ArrayList<LoyaltyCard> mLoyaltyCards;
    private GridView mLoyaltyGV;
    private View mEmptyTV;
    private ProgressBar mLoadingCardsPB;
    /**
     * Set on each long press and valid only while mActionModeCallback reports it open.
     */
    private ActionMode mActionMode;
    private AdView mAdView;

    /**
     * Created in onCreateView, so closeActionMode checks for null in case it is called before the
     * view exists.
     */
    private ActionModeCallback mActionModeCallback;
    private LoyaltyCardsDataSource mDataSource;
    /**
     * Built once in onCreate and reused for every load started in onStart.
     */
    private LoyaltyCardsDataSource.GetSavedLoyaltyCardsCallback mGetLoyaltyCardsCallback;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The cast requires the host to be a MainActivity; onResume relies on it for
		// setCurrentDrawerItem.
		mActivity = (MainActivity) getActivity();

		mDataSource = new LoyaltyCardsDataSource(mActivity);
		mDataSource.open();

		// An inner instance bound to mDataSource; done hides the progress bar before rebuilding
		// the grid with the loaded list.
		mGetLoyaltyCardsCallback = mDataSource.new GetSavedLoyaltyCardsCallback(getActivity()) {
			@Override
			public void done(ArrayList<LoyaltyCard> loyaltyCards) {
				showLoading(false);
				mLoyaltyCards = loyaltyCards;
				setLoyaltyGV();
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_loyalty_main, container, false);

		mLoyaltyGV = (GridView) rootView.findViewById(R.id.loyaltyGV);
		mEmptyTV = rootView.findViewById(R.id.emptyTV);
		mLoadingCardsPB = (ProgressBar) rootView.findViewById(R.id.loadingCardsPB);

		mAdView = (AdView) rootView.findViewById(R.id.adView);

		mActionModeCallback = new ActionModeCallback();

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

		mActivity.setCurrentDrawerItem(Constants.MENU_INDEX_LOYALTY);

        // The ad runnable is posted with a 500 ms delay rather than run immediately on resume.
        new Handler().postDelayed(Util.getAdViewRunnable(mAdView), 500);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The progress bar stays up until the callback's done runs.
		showLoading(true);

		// Runs on every start, so returning from the detail screen reloads the cards.
		mDataSource.getSavedLoyaltyCardsInBackground(mGetLoyaltyCardsCallback);
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation animation;
		// When the shared flag is set, an empty zero-duration Animation replaces the transition so
		// the fragment swap happens instantly.
		if(FragmentUtils.sDisableFragmentAnimations) {
			animation = new Animation(){};
			animation.setDuration(0);
		} else {
			animation =  super.onCreateAnimation(transit, enter, nextAnim);
		}

		return animation;
	}

	@Override
	public void onPause() {
		mAdView.pause();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		mDataSource.close();
		mAdView.destroy();
		super.onDestroy();
	}

	/**
	 * Toggles only between the grid and the progress bar; the empty view is handled in
	 * setLoyaltyGV.
	 */
	private void showLoading(boolean show) {
		if (show) {
			mLoyaltyGV.setVisibility(View.GONE);
			mLoadingCardsPB.setVisibility(View.VISIBLE);
		}
		else {
			mLoadingCardsPB.setVisibility(View.GONE);
			mLoyaltyGV.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Unlike the load in onStart, this reads the cards on the calling thread and then rebuilds the
	 * grid, discarding any selection.
	 */
	private void refreshLoyaltyCards() {
		mLoyaltyCards = mDataSource.getSavedLoyaltyCards();
		setLoyaltyGV();
	}

	/**
	 * Each card is deleted one at a time by id, and its id is collected for the broadcast sent
	 * below.
	 */
	private void deleteLoyaltyCards(ArrayList<LoyaltyCard> loyaltyCards) {
		ArrayList<Integer> cardIdsDeleted = new ArrayList<Integer>(loyaltyCards.size());
		for (LoyaltyCard card : loyaltyCards) {
			mDataSource.deleteLoyaltyCard(card.getId());
			cardIdsDeleted.add(card.getId());
			EventLogger.log("Card_Deleted", card.getName());
			FlurryHelper.logCardAction("Card_Deleted", card);
		}

		// Send broadcast that these LoyaltyCardIds have been deleted
		Intent loyaltyCardsDeletedIntent = new Intent();
		// Receivers must match this action string and read the ids under the CardIdsDeleted key.
		loyaltyCardsDeletedIntent.setAction("com.solnodor.eureka.offers.loyalty.LoyaltyCardsDeleted");
		loyaltyCardsDeletedIntent.putIntegerArrayListExtra("CardIdsDeleted", cardIdsDeleted);

		mActivity.sendBroadcast(loyaltyCardsDeletedIntent);
	}

	/**
	 * Each call builds a new adapter, reinstalls the normal and long-click listeners and sets
	 * CHOICE_MODE_NONE, which clears checks and leaves multi-select. The empty view shows when the
	 * new adapter has no items.
	 */
	private void setLoyaltyGV() {
		mAdapter = new LoyaltyCardGridAdapter(mActivity, mLoyaltyCards);
		mLoyaltyGV.setAdapter(mAdapter);
		mLoyaltyGV.setOnItemClickListener(new LoyaltyNormalClickListener());
		mLoyaltyGV.setOnItemLongClickListener(new LoyaltyLongClickListener());
		mLoyaltyGV.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
		if (mLoyaltyGV.getCount() < 1) {
			mEmptyTV.setVisibility(View.VISIBLE);
		}
		else {
			mEmptyTV.setVisibility(View.GONE);
		}
	}

	/**
	 * The checked-positions array can keep entries whose value is false, so only true values are
	 * counted. For example, check 0 and 2, then uncheck 2: the entries are {0:true, 2:false} and
	 * the count is 1.
	 */
	private int getCheckedItemCount() {
		SparseBooleanArray checkedItems = mLoyaltyGV.getCheckedItemPositions();
		int checkedItemCount = 0;
		for (int i = 0; i < checkedItems.size(); i++) {
			if (checkedItems.valueAt(i))
				checkedItemCount++;
		}
		return checkedItemCount;
	}

	public void closeActionMode() {
		if (mActionModeCallback != null && mActionModeCallback.isOpen()) {
			mActionMode.finish();
		}
	}

	@SuppressLint("NewApi")
	private class LoyaltyLongClickListener implements GridView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			mLoyaltyGV.setOnItemClickListener(new LoyaltyMultiSelectListener());
			mLoyaltyGV.setOnItemLongClickListener(null);
			mActionMode = mActivity.startActionMode(mActionModeCallback);
			mLoyaltyGV.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
			mLoyaltyGV.setItemChecked(position, true);
			// Redraws the items so they reflect the new choice mode and checked state.
			mAdapter.notifyDataSetChanged();
			int checkedItemCount = getCheckedItemCount();
			mActionMode.setTitle(checkedItemCount + " selected");
			return true;
		}
	}

	@SuppressLint("NewApi")
	private class LoyaltyMultiSelectListener implements GridView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			View selectedView = view.findViewById(R.id.selectedView);
			if (mLoyaltyGV.isItemChecked(position)) {
				selectedView.setVisibility(View.VISIBLE);
			}
			else {
				selectedView.setVisibility(View.GONE);
			}

			int checkedItemCount = getCheckedItemCount();
			mActionMode.setTitle(checkedItemCount + " selected");

			// Unchecking the last item ends the mode and rebuilds the grid.
			if (checkedItemCount == 0) {	// If no items are checked, then leave MultiSelect
				mActionMode.finish();
				refreshLoyaltyCards();
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@SuppressLint("NewApi")
	private class LoyaltyNormalClickListener implements GridView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			Intent intent = new Intent(mActivity, LoyaltyDetailActivity.class);
			// Putting the card into the Intent requires LoyaltyCard to be Parcelable or
			// Serializable.
			intent.putExtra("LoyaltyCard", mLoyaltyCards.get(position));
			startActivity(intent);
			EventLogger.log("Card_Viewed", mLoyaltyCards.get(position).getName());
			FlurryHelper.logCardAction("Card_Viewed", mLoyaltyCards.get(position));
		}
	}

	private class ActionModeCallback implements ActionMode.Callback {

		/**
		 * True from onCreateActionMode until onDestroyActionMode; read by closeActionMode.
		 */
		private boolean mOpen;

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.fragment_offers_contextual, menu);
			mOpen = true;
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework the menu was not changed.
			return false;
		}

		@SuppressLint("NewApi")
		@Override
		public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
			// Counts are taken once before the switch. Select-all works as a toggle: with 5 cards
			// and 3 checked it checks all 5 and titles "5 selected"; tapped again with 5 of 5
			// checked, it clears them and ends the mode.
			int itemCount = mLoyaltyGV.getAdapter().getCount();
			int checkedItemCount = getCheckedItemCount();
			boolean allItemsChecked = itemCount == checkedItemCount;

			switch (item.getItemId()) {
			case R.id.menu_select_all:
				if (allItemsChecked) {
					for (int i = 0; i < itemCount; i++) {
						mLoyaltyGV.setItemChecked(i, false);
					}
					refreshLoyaltyCards();
					mode.finish();
				}
				else {
					// Select all items
					for (int i = 0; i < itemCount; i++) {
						mLoyaltyGV.setItemChecked(i, true);
					}
					mode.setTitle(itemCount + " selected");
				}
				return true;
			case R.id.menu_delete:
				// Show a warning to the user
				AlertDialog.Builder builder;
				ContextThemeWrapper ctw = new ContextThemeWrapper(mActivity, android.R.style.Theme_Holo_Light_Dialog);

				Resources r = getResources();
				String alertTitle;
				String message;

				// More than one checked and all of them checked gives the delete-all message; more
				// than one gives the count; otherwise the single-card text is used.
				if (checkedItemCount > 1) {
					alertTitle = r.getString(R.string.bulk_delete_loyalty_warning_title);
					if (checkedItemCount == itemCount) {
						message = "Are you sure you want to delete all your loyalty cards?";
					}
					else {
						message = "Are you sure you want to delete " + checkedItemCount + " loyalty cards?";
					}
				}
				else {
					alertTitle = r.getString(R.string.delete_loyalty_warning_title);
					message = "Are you sure you want to delete this loyalty card?";
				}

				String positiveBtnLabel = r.getString(R.string.dialog_ok);
				String negativeBtnLabel = r.getString(R.string.dialog_cancel);
				Drawable icon = r.getDrawable(R.drawable.ic_alert);

				builder = new AlertDialog.Builder(ctw).setTitle(alertTitle)
													  .setMessage(message)
													  .setIcon(icon)
													  .setPositiveButton(positiveBtnLabel, new DialogInterface.OnClickListener() {

															@Override
															public void onClick(DialogInterface dialog, int which) {
																// keyAt gives a grid position, and the card is read
																// from the adapter there. The cards are collected
																// before refreshLoyaltyCards replaces the adapter
																// and clears the checks.
																SparseBooleanArray checkedItems = mLoyaltyGV.getCheckedItemPositions();
																ArrayList<LoyaltyCard> loyaltyCardsDeleted = new ArrayList<LoyaltyCard>();
																for (int i = 0; i < checkedItems.size(); i++) {
																	if (checkedItems.valueAt(i)) {
																		loyaltyCardsDeleted.add((LoyaltyCard) mLoyaltyGV.getAdapter().getItem(checkedItems.keyAt(i)));
																	}
																}
																deleteLoyaltyCards(loyaltyCardsDeleted);
																refreshLoyaltyCards();
																// Finishing also triggers onDestroyActionMode, which
																// reloads the cards a second time.
																mode.finish();
															}
														})
														.setNegativeButton(negativeBtnLabel, new DialogInterface.OnClickListener() {

													@Override
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
													}
												}).setCancelable(true);

				builder.create().show();
				return true;
			default:
				// An unrecognised item resets the grid, ends the mode and reports the click as
				// unhandled.
				refreshLoyaltyCards();
				mode.finish();
				return false;
			}
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// This runs however the mode ends, whether by finish or by the system Done button. It
			// reloads the cards and restores normal grid behaviour.
			refreshLoyaltyCards();
			mOpen = false;
		}

		public boolean isOpen() {
			return mOpen;
		}
	}
}
