/*
 * Shows and edits one shopping list held in mList, using a drag-sort list view for its items and a
 * quick-add bar with product suggestions above it. Items can be added by typing, by speech or from
 * a suggestion row, toggled complete by a tap, reordered by dragging, flung away with an undo bar,
 * and bulk-deleted or renamed through a contextual action mode. Nearly every change takes the same
 * path: mutate mList, write it with mDataSource.updateList, report it through notifyListUpdated,
 * refresh mAdapter, then logListModified, which sets the flag that lets onPause's saveList write
 * the adapter's items back. The order of the lifecycle calls matters: onCreate loads mList and
 * opens the data source, onCreateView builds the bar and its listeners, and onActivityCreated
 * creates the adapter and wires the list view; onDestroy closes the source. Scroll callbacks run a
 * small state machine that slides the quick-return bar in and out with two animators, whose
 * listeners are the only code that writes _state.
 */
package com.solnodor.eureka.offers.lists;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.solnodor.eureka.EventLogger;
import com.solnodor.eureka.offers.R;
import com.solnodor.eureka.offers.loyalty.LoyaltyCard;
import com.solnodor.eureka.offers.loyalty.LoyaltyCardsDataSource;
import com.solnodor.eureka.offers.loyalty.LoyaltyChooseActivity;
import com.solnodor.eureka.offers.loyalty.LoyaltyDetailActivity;
import com.solnodor.eureka.offers.utils.Constants;
import com.solnodor.eureka.offers.utils.FlurryHelper;
import com.solnodor.eureka.offers.utils.Util;
import com.solnodor.eureka.offers.views.UndoBarController;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Registers itself as the list's scroll listener, which drives the quick-return bar, and as the
 * undo bar's listener, which restores flung-away items.
 */
public class ListsDetailFragment extends ListFragment implements AbsListView.OnScrollListener, UndoBarController.UndoListener {
	
	private static final String TAG = "ListsDetailFragment";
	
    /**
     * Result code for the speech recognizer. It is matched before CHOOSE_LOYALTY_REQUEST_CODE in
     * onActivityResult, so the two values have to differ or loyalty results would be read as
     * speech.
     */
    private static final int SPEECH_REQUEST_CODE = 19;
    /**
     * Typed length at which suggestion filtering starts. For example, "mi" only enables the add
     * button, while "mil" runs the filter.
     */
    private static final int FILTER_MIN_ITEM_NAME_LENGTH = 3;

	/**
	 * Key used both for the fragment arguments and for the saved-state bundle; onCreate reads the
	 * saved copy first.
	 */
	public static final String LIST_KEY = "List";
	public static final String NEW_LIST_KEY = "NewList";

	private Activity mActivity;
	/**
	 * Set only on sw720dp layouts; when it is null, list changes are reported to
	 * ListsDetailActivity instead.
	 */
	private ListsFragment mParentFrag;
	
	private List mList;
	/**
	 * Comes from the arguments and is cleared on the first onPause, so the automatic focus in
	 * onResume applies to a new list only until it is first left, unless the list is empty.
	 */
	private boolean mNewList = false;
	/**
	 * Set by logListModified and not reset anywhere in this class; saveList writes only once it is
	 * true.
	 */
	private boolean mListModified = false;
	private ListItemAdapter mAdapter;

	private ImageButton mAddButton;
	private EditText mQuickAddET, mItemNameET;
	private ListView mSuggestionsLV;
	private TextView mRowTitleTV;

	/**
	 * Adapter position of the item to rename. It is set on long-press and whenever exactly one row
	 * is checked, and read by editItemName and hideNameEdit.
	 */
	private int mEditPosition;
	private boolean mIsEditingItemName;
	
	private ListsDataSource mDataSource;
	private LoyaltyCard mLinkedLoyalty;
	private DragSortListView mListView;
	private DragSortController mController;
	
	private UndoBarController mUndoBarController;
	/**
	 * Parallel to mRemovedIndexes: entry i in both describes the same fling removal, and onUndo
	 * reads the last pair.
	 */
	private ArrayList<ListItem> mRemovedItems;
	private ArrayList<Integer> mRemovedIndexes;
	
	/**
	 * Moves an item only when both ends of the drop lie above the completed section, or when
	 * getCompleteStartIndex returns 0 or less. For example, with completeIndex 5 a drag from 1 to
	 * 3 is applied, while a drag from 1 to 6 is ignored. Exceptions are printed and swallowed.
	 */
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		public void drop(int from, int to) {
			if (from != to) {
				int completeIndex = mList.getCompleteStartIndex();
				if (((from < completeIndex) && (to < completeIndex))
						|| (completeIndex <= 0)) { // regular move
					try {
						ListItem item = mAdapter.getItem(from);
						// The item is removed first and then inserted at the target index, so "to"
						// is read against the list without the moved item.
						mList.removeItem(item);
						mList.addItem(to, item);
						mDataSource.updateList(mList);
						notifyListUpdated();
						mAdapter.notifyDataSetChanged();
						logListModified();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	/**
	 * Handles a fling-remove: records the item and its position, deletes it, persists the list and
	 * offers undo.
	 */
	private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
		public void remove(int which) {
			try {
				// The item is fetched before removeItem(which); after the removal, this position
				// would hold the next item.
				ListItem itemToRemove = mAdapter.getItem(which);
				mRemovedItems.add(itemToRemove);
				mRemovedIndexes.add(which);
				mList.removeItem(which);
				mDataSource.updateList(mList);
				notifyListUpdated();
				mAdapter.notifyDataSetChanged();
				mUndoBarController.showUndoBar(false, "Item deleted", null);
				logListModified();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

    // Suggestions LV state vars
    private boolean mSuggestionsLVSet = false;
    
	// Quick return state vars
	private ObjectAnimator _quick_return_bar_hide_animator;
	private ObjectAnimator _quick_return_bar_return_animator;
	/**
	 * _last_y and _last_first_child form the previous scroll sample that onScroll compares
	 * against; setListView resets them.
	 */
	private int _last_y;
	private int _last_first_child;
	/**
	 * ON_SCREEN and OFF_SCREEN are the resting states, while RETURNING and HIDING cover the time
	 * an animator is running.
	 */
	private static enum QuickReturnState {
		ON_SCREEN, OFF_SCREEN, RETURNING, HIDING
	};
	private QuickReturnState _state = QuickReturnState.ON_SCREEN;
	
	// Action Mode vars
	private ActionModeCallback actionModeCallback = new ActionModeCallback();
	/**
	 * Fade animation of the row last tapped; it is replaced on every tap in onListItemClick.
	 */
	private Animation mCompleteAnimation;

	
	/**
	 * Restores mList, opens the data source and finds the tablet parent fragment. It must run
	 * before onCreateView, which depends on mActivity and mDataSource.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = this.getArguments();
		mActivity = this.getActivity();
		
		// On large screens the list-of-lists fragment sits in content_frame next to this one and
		// receives the update callbacks.
		if(Util.sw720dp(mActivity)) {
			mParentFrag = (ListsFragment) this.getFragmentManager().findFragmentById(R.id.content_frame);
		}

		// Stays open until onDestroy; addItem reopens it if it has been closed.
		mDataSource = new ListsDataSource(mActivity);
		mDataSource.open();
		
		// The saved copy wins over the arguments, so edits made before a recreation survive it.
		if (savedInstanceState != null) {
			mList = (List) savedInstanceState.getParcelable(LIST_KEY);
		}

		if (mList == null) {
			mList = (List) args.getParcelable(LIST_KEY);
		}

		// Arguments are read even after a restore, so getArguments() must be non-null here.
		mNewList = args.getBoolean(NEW_LIST_KEY, false);
		mRemovedItems = new ArrayList<ListItem>();
		mRemovedIndexes = new ArrayList<Integer>();
		
		// Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
		// fragment.
		this.setHasOptionsMenu(true);
	}

	/**
	 * Inflates the list layout and sets up the quick-return bar, the add and speech buttons, the
	 * suggestion list and the undo bar.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.shopping_list, container, false);
		
		View _quick_return_bar = v.findViewById(R.id.quick_return_bar);

		mQuickAddET = (EditText) v.findViewById(R.id.quickAddET);
		mQuickAddET.setTypeface(Typeface.createFromAsset(mActivity.getAssets(),
				"fonts/Roboto-Regular.ttf"));

		// The animators are built only when API_BELOW_HC is false. onScroll checks the same flag
		// before touching them, so on older APIs their null fields are never reached.
		if (!Constants.API_BELOW_HC) {
			// The return animator moves the bar back to translationY 0, and the hide animator
			// moves it 48dp up.
			_quick_return_bar_return_animator = ObjectAnimator.ofFloat(
					_quick_return_bar, "translationY", 0);
	
			_quick_return_bar_hide_animator = ObjectAnimator
					.ofFloat(_quick_return_bar, "translationY",
							Util.dpToPixels(mActivity, -48));

			// Maps the return animator's events onto _state. When onScroll reverses a return, this
			// cancel handler runs and then the hide animator's start sets HIDING.
			_quick_return_bar_return_animator.addListener(new Animator.AnimatorListener() {
						
				@Override
				public void onAnimationCancel(Animator animation) {
					_state = QuickReturnState.OFF_SCREEN;
				}
				
				@Override
				public void onAnimationEnd(Animator animation) {
					_state = QuickReturnState.ON_SCREEN;
				}
	
				@Override
				public void onAnimationRepeat(Animator animation) {}
	
				@Override
				public void onAnimationStart(Animator animation) {
					_state = QuickReturnState.RETURNING;
				}
			});
	
			// Mirror of the return listener: a cancelled hide counts as ON_SCREEN, because
			// onScroll then starts the return animator.
			_quick_return_bar_hide_animator.addListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationCancel(Animator animation) {
							_state = QuickReturnState.ON_SCREEN;
						}
		
						@Override
						public void onAnimationEnd(Animator animation) {
							_state = QuickReturnState.OFF_SCREEN;
						}
		
						@Override
						public void onAnimationRepeat(Animator animation) {}
		
						@Override
						public void onAnimationStart(Animator animation) {
							_state = QuickReturnState.HIDING;
						}
					});
		}
		
		mAddButton = (ImageButton) v.findViewById(R.id.addButton);
		// Adds the typed text as a new item at the front of the list; an empty field is ignored.
		mAddButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mQuickAddET.getText().length() > 0) {
					String itemName = mQuickAddET.getText().toString();
					ListItem newItem = new ListItem(itemName);
					addItem(newItem);
				}
			}
		});
		// Stays disabled until onTextChanged sees at least one character.
		mAddButton.setEnabled(false);
		
		ImageButton speechButton = (ImageButton) v
				.findViewById(R.id.speechButton);
		// Free-form recognition with a prompt. If no app can handle the intent, the speech button
		// is removed and the add button is aligned to the parent's right edge to take its place.
		final Intent speechIntent = new Intent(
				RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		speechIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Add an item");
		if (Util.intentCanBeHandled(mActivity, speechIntent)) {
			speechButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startActivityForResult(speechIntent, SPEECH_REQUEST_CODE);
				}
			});
		} else {
			speechButton.setVisibility(View.GONE);
			RelativeLayout.LayoutParams addButtonLP = (RelativeLayout.LayoutParams) mAddButton
					.getLayoutParams();
			addButtonLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			mAddButton.setLayoutParams(addButtonLP);
		}

		mSuggestionsLV = (ListView) v.findViewById(R.id.suggestionLV);
        mSuggestionsLV.setItemsCanFocus(true);

		// The undo bar reports back to onUndo.
		mUndoBarController = new UndoBarController(v.findViewById(R.id.undobar), this);
		
		// Must run after mSuggestionsLV and mAddButton are assigned, since its listeners use both
		// of them.
		setQuickAddET();

		return v;
	}

	/**
	 * Handles the menu: link or unlink a loyalty card, rename the list, or delete it after a
	 * confirmation.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.menu_link_loyalty:
			// A linked card means this item now means "unlink". removeLoyaltyAction then
			// invalidates the menu so onCreateOptionsMenu rebuilds it without the card's action.
			if (mList.getLinkedLoyaltyId() != ListsDetailActivity.NO_LINKED_LOYALTY_ID) {
				unlinkLoyaltyCard();
				removeLoyaltyAction();
			} else {
				Intent intent = new Intent(mActivity, LoyaltyChooseActivity.class);
				startActivityForResult(intent, ListsDetailActivity.CHOOSE_LOYALTY_REQUEST_CODE);
			}
			break;
		case R.id.menu_edit_list:
			// Inside ListsDetailActivity the menu item's EditText action view is used in place; on
			// tablets the parent fragment handles the rename.
			if (mActivity instanceof ListsDetailActivity) {
				editListNameActivity(item);
			} else if (mParentFrag != null) {
				mParentFrag.editListName();
			} else {
				Log.e(TAG, "Parent frag was null");
			}
			break;
		case R.id.menu_delete_list:
			ContextThemeWrapper wrapper = new ContextThemeWrapper(mActivity, android.R.style.Theme_Holo_Light_Dialog);
			Resources res = getResources();
			String title = res.getString(R.string.delete_list_warning_title);
			String message = res.getString(R.string.delete_list_warning_message);
			String positive = res.getString(R.string.dialog_ok);
			String negative = res.getString(R.string.dialog_cancel);
			Drawable icon = res.getDrawable(R.drawable.ic_alert);
			// On OK the list is deleted from storage, then either the parent fragment is told or
			// the hosting activity finishes.
			new AlertDialog.Builder(wrapper)
					.setTitle(title)
					.setMessage(message)
					.setIcon(icon)
					.setPositiveButton(positive,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								deleteCurrentList();
								if (mParentFrag != null) {
									mParentFrag.listDeletedFromDetail();
								} else {
									mActivity.finish();
								}
							}}).setNegativeButton(negative,
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}
					}).setCancelable(true).create().show();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	private void removeLoyaltyAction() {
		mList.setLinkedLoyaltyId(ListsDetailActivity.NO_LINKED_LOYALTY_ID);
		mActivity.invalidateOptionsMenu();
	}

	/**
	 * Stores the current mList, including unsaved edits, which onCreate reads back before the
	 * arguments.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable(LIST_KEY, mList);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Speech and loyalty-choice results both come back here and are told apart by request code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SPEECH_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				final ArrayList<String> results = data
						.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				// Takes the first recognizer result and capitalises its first letter, e.g. "milk
				// bread" becomes "Milk bread". The text goes into the field for the user to
				// confirm rather than being added straight away.
				String firstResult = results.get(0);
				String firstResultFirstLetterCap = firstResult.substring(0, 1)
						.toUpperCase() + firstResult.substring(1);
				mQuickAddET.setText(firstResultFirstLetterCap);
				// show keyboard
				mQuickAddET.requestFocus();
				mQuickAddET.setSelection(mQuickAddET.getText().length());
				InputMethodManager imm = (InputMethodManager)this.mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mQuickAddET, InputMethodManager.SHOW_IMPLICIT);
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Log.d(TAG, "Activity result canceled");
			}
		} else if (requestCode == ListsDetailActivity.CHOOSE_LOYALTY_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				// The chosen card's id arrives as a long extra and is narrowed to int. The
				// NO_LINKED_LOYALTY_ID default means nothing was picked, and then nothing changes.
				int newLoyaltyId = (int) data.getLongExtra(
						"LinkedLoyaltyId", ListsDetailActivity.NO_LINKED_LOYALTY_ID);
				if (newLoyaltyId != ListsDetailActivity.NO_LINKED_LOYALTY_ID) {
					linkLoyaltyCard(newLoyaltyId);
					mList.setLinkedLoyaltyId(newLoyaltyId);
					notifyListUpdated();
					mActivity.invalidateOptionsMenu();
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Log.d(TAG, "Activity result canceled");
			}
		}
	}

	/**
	 * Builds the list adapter once the activity exists. The layout's list view must be a
	 * DragSortListView for the cast.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		ArrayList<ListItem> items = mList.getItems();
		// The empty replacement lives only in the adapter; saveList later copies the adapter's
		// items back into mList.
		if (items == null) {
			items = new ArrayList<ListItem>();
		}

		mAdapter = new ListItemAdapter(mActivity,
				(DragSortListView) getListView(), items);
		setListAdapter(mAdapter);
		setListView();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mDataSource.close();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// For a new or empty list, a synthetic down and up touch on the quick-add field after
		// 200ms focuses it as if the user had tapped it.
		if (mNewList || mList.getItems().size() < 1) {
			mQuickAddET.postDelayed(new Runnable() {
				@Override
				public void run() {
					mQuickAddET.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
							SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
					mQuickAddET.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
							SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
				}
			}, 200);
		}
	}
	
	/**
	 * Writes pending edits when the fragment leaves the screen and stops treating the list as new.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveList();
		mNewList = false;
	}
	
	/**
	 * Adds an action for a linked card and switches the link item's label; invalidateOptionsMenu
	 * calls after a link or unlink rebuild this menu.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.activity_lists_detail, menu);
		MenuItem linkLoyalty = menu.findItem(R.id.menu_link_loyalty);
		int linkedLoyaltyId = mList.getLinkedLoyaltyId();
		// A separate loyalty data source is opened and closed within each menu build.
		LoyaltyCardsDataSource dataSource = new LoyaltyCardsDataSource(mActivity);
		dataSource.open();
		if (linkedLoyaltyId != ListsDetailActivity.NO_LINKED_LOYALTY_ID) {
			// The card bitmap is scaled to 48x31dp for the action bar. Tapping the action opens
			// LoyaltyDetailActivity with the card and the FromList flag set.
			mLinkedLoyalty = dataSource.getSavedLoyaltyCard(linkedLoyaltyId);
			BitmapDrawable actionIcon = new BitmapDrawable(this.getResources(),
					Bitmap.createScaledBitmap(mLinkedLoyalty.getBitmap(),
						Util.dpToPixels(mActivity, 48), Util.dpToPixels(mActivity, 31), false));
			Intent loyaltyDetailIntent = new Intent(mActivity, LoyaltyDetailActivity.class);
			loyaltyDetailIntent.putExtra("LoyaltyCard", mLinkedLoyalty);
			loyaltyDetailIntent.putExtra("FromList", true);

			int showAsAction;
			if (Util.sw720dp(mActivity)) {
				showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT;
			} else {
				showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS;
			}
			// Group 0, id 0, order 2; text is shown next to the icon only on sw720dp screens.
			menu.add(0, 0, 2, mLinkedLoyalty.getName())
				.setIcon(actionIcon)
				.setIntent(loyaltyDetailIntent)
				.setShowAsAction(showAsAction);
			linkLoyalty.setTitle("Unlink loyalty card");
		} else if (dataSource.getLoyaltyCardCount() == 0) {
			linkLoyalty.setEnabled(false);
		}
		dataSource.close();
	}

	/**
	 * Toggles a row's completed state. The model is only changed when the fade animation ends, so
	 * the fade plays on the tapped row before the adapter rebinds it.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Get the CheckBox view
		CheckBox cb = (CheckBox) v.findViewById(R.id.row_cb);

		// Toggle its checked state
		cb.setChecked(!cb.isChecked());

		final boolean checked = cb.isChecked();
		final TextView titleTV = (TextView) v.findViewById(R.id.row_title);

		// The flags are ORed in or masked out, so the TextView's other paint flags are kept.
		if (checked) {
			// Strike out Item Title TextView
			titleTV.setPaintFlags(titleTV.getPaintFlags()
					| Paint.STRIKE_THRU_TEXT_FLAG);

			// Fade out the view
			mCompleteAnimation = AnimationUtils.loadAnimation(mActivity,
					R.anim.fade_out);
		} else {
			// Unstrike out Item Title TextView
			titleTV.setPaintFlags(titleTV.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

			// Fade in the view
			mCompleteAnimation = AnimationUtils.loadAnimation(mActivity,
					R.anim.fade_in);
		}

		mCompleteAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mCompleteAnimation.setAnimationListener(null);

				// Toggle the item as complete
				mList.setItemCompleted(position, checked, true);
				mAdapter.notifyDataSetChanged();
				mDataSource.updateList(mList);
				notifyListUpdated();
				logListModified();
			}

		});

		v.startAnimation(mCompleteAnimation);
	}

	/**
	 * Renames the list in place through the menu item's action view, which must be an EditText. It
	 * applies only when the host is ListsDetailActivity.
	 */
	private void editListNameActivity(final MenuItem item) {
		final EditText et = (EditText) item.getActionView();
		final ListsDetailActivity activity = (ListsDetailActivity) mActivity;
		et.setText(activity.getCustomTitle());
		et.setSelection(et.getText().length());
		// Posted so that focus and the keyboard are requested after the action view has expanded.
		et.post(new Runnable() {
			@Override
			public void run() {
				et.requestFocus();
				final InputMethodManager imm = (InputMethodManager) activity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
				et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// A non-empty name is applied and the action view collapsed; an empty name
						// keeps it open with a toast. The action is consumed in both cases.
						if (v.getText().length() > 0) {
							String listName = v.getText().toString();
							changeListName(listName);
							v.setText(null);
							imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
							item.collapseActionView();
						} else {
							Toast.makeText(activity,
									"Please enter a name for your list",
									Toast.LENGTH_LONG).show();
						}
						return true;
					}
				});
			}
		});
	}

	/**
	 * Runs only after a logged change. It takes the items from the adapter because the adapter can
	 * hold a list that mList does not, as with the empty list created in onActivityCreated.
	 */
	public void saveList() {
		if (mListModified) {
			mList.setItems(mAdapter.getAllItems());
			mDataSource.updateList(mList);
		}
	}

	/**
	 * Does not report the update; onActivityResult calls notifyListUpdated and refreshes the menu
	 * afterwards.
	 */
	public void linkLoyaltyCard(int linkedLoyaltyId) {
		mList.setLinkedLoyaltyId(linkedLoyaltyId);
		mDataSource.updateList(mList);
		logListModified();
	}

	public void unlinkLoyaltyCard() {
		mList.setLinkedLoyaltyId(ListsDetailActivity.NO_LINKED_LOYALTY_ID);
		mDataSource.updateList(mList);
		notifyListUpdated();
		logListModified();
	}
	
	/**
	 * Wires the quick-add field. Tapping a suggestion row copies its text into the field, the
	 * editor action adds an item, and a TextWatcher creates and filters the suggestions.
	 */
	private void setQuickAddET() {
        // The product list is read once per call, and each suggestion adapter built later reuses
        // it.
        final ArrayList<String> products = getProductsList();

        mSuggestionsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				TextView itemNameTV = (TextView) v.findViewById(R.id.row_title);
				mQuickAddET.setText(itemNameTV.getText());
				mQuickAddET.setSelection(mQuickAddET.getText().length());
			}


        });

        mQuickAddET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (v.getText().length() > 0) {
					String itemName = v.getText().toString();
					v.setText(null);
					ListItem newItem = new ListItem(itemName);
					addItem(newItem);
				} else {
					Toast.makeText(mActivity, "Please enter a name for your new item", Toast.LENGTH_LONG).show();
				}
				return true;
			}
		});

        mQuickAddET.addTextChangedListener(new TextWatcher() {

            // The watcher's own suggestion adapter; it shadows the fragment's mAdapter inside this
            // class.
            private AutoCompleteAdapter mAdapter;
            
        	@Override
			public void afterTextChanged(Editable s) {
			}

			// Creates the suggestion adapter when the list has none, which is the case at first
			// and after every hideSuggestionsLV, so history is reloaded each time.
			// beforeTextChanged runs ahead of onTextChanged on each edit, so the adapter exists
			// before filter() is called.
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (mSuggestionsLV.getAdapter() == null) {
                    mAdapter = new AutoCompleteAdapter(products);
                    mSuggestionsLV.setAdapter(mAdapter);
                }
			}
			
			// Any text enables add, three or more characters start an asynchronous filter whose
			// results show or hide the list, and an empty field disables add and hides
			// suggestions.
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() > 0) {
					if (!mAddButton.isEnabled()) mAddButton.setEnabled(true);
                    if (s.length() >= FILTER_MIN_ITEM_NAME_LENGTH) {
                        mAdapter.getFilter().filter(s);
                    }
				} else {
					mAddButton.setEnabled(false);
				}
				if (s.length() == 0) {
					hideSuggestionsLV();
				}
			}

			private void filter() {
				
			}
		});
	
	}
	
	public boolean isSuggestionsShowing() {
		return mSuggestionsLVSet;
	}

    private void showSuggestionsLV() {
        mSuggestionsLV.setVisibility(View.VISIBLE);
        mSuggestionsLVSet = true;
    }

    /**
     * Dropping the adapter forces beforeTextChanged to rebuild it, with fresh history, on the next
     * edit.
     */
    public void hideSuggestionsLV() {
        mSuggestionsLV.setVisibility(View.GONE);
		mSuggestionsLV.setAdapter(null);
        mSuggestionsLVSet = false;
    }
	
	/**
	 * Puts the list back in normal mode: it resets the scroll baseline, turns multi-choice off,
	 * restores the tap and long-press handlers, and re-enables dragging with a new controller. It
	 * is called again each time selection mode ends.
	 */
	@SuppressWarnings("deprecation")
	private void setListView() {
		mListView = (DragSortListView) getListView();
		mListView.setOnScrollListener(this);
		_last_first_child = mListView.getFirstVisiblePosition();
		View first_child = mListView.getChildAt(0);
		_last_y = (first_child == null ? 0 : first_child.getTop());
		
		mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		mListView.setOnItemClickListener(new ListItemClickListener());
		mListView.setOnItemLongClickListener(new ListItemLongClickListener());
		mController = buildController(mListView);
		mListView.setFloatViewManager(mController);
		mListView.setOnTouchListener(mController);
		mListView.setDragEnabled(true);
    	mListView.setDropListener(onDrop);
		mListView.setRemoveListener(onRemove);
	}
	
	// Configures DSLV drag / remove behavior
	public DragSortController buildController(DragSortListView dslv) {
		// Dragging starts on touch down on a row's drag handle, and a sideways fling removes the
		// row, which leads to onRemove.
		DragSortController controller = new DragSortController(dslv);
		controller.setDragHandleId(R.id.drag_handle);
		controller.setRemoveEnabled(true);
		controller.setSortEnabled(true);
		controller.setDragInitMode(DragSortController.ON_DOWN);
		controller.setRemoveMode(DragSortController.FLING_REMOVE);
		return controller;
	}

	/**
	 * Renames the list, updates the activity title and persists the change. The cast throws
	 * ClassCastException if the host is not ListsDetailActivity.
	 */
	public void changeListName(String newName) {
		mList.setName(newName);
		mActivity.setTitle(newName);
		ListsDetailActivity activity = (ListsDetailActivity) mActivity;
		activity.setCustomTitle(newName);
		mDataSource.updateList(mList);
		notifyListUpdated();
		logListModified();
	}

	/**
	 * Removes the list from storage and logs it; the caller closes the screen or tells the parent.
	 */
	public void deleteCurrentList() {
		mDataSource.deleteList(mList);
		FlurryHelper.logListAction("List_Deleted", mList);
	}
	
	/**
	 * Removes items by object rather than by position, so an earlier removal cannot shift a later
	 * one, and persists once after the loop.
	 */
	private void deleteItems(ArrayList<ListItem> itemsToDelete) {
		try {
			for (ListItem item : itemsToDelete) {
				mList.removeItem(item);
			}
			mAdapter.notifyDataSetChanged();
			mDataSource.updateList(mList);
			notifyListUpdated();
			logListModified();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Compares this scroll sample with the last one. Content moving up hides the bar; content
	 * moving down brings it back. For example, a first visible row going from 3 to 4, or the same
	 * first row's top going from -10 to -25, starts the hide while ON_SCREEN. An empty list skips
	 * the whole step and keeps the old baseline.
	 */
	@Override
	public void onScroll(AbsListView list_view, int first_visible_child, int visibleItemCount, int totalItemCount) {
		if (mAdapter.getCount() > 0 && !Constants.API_BELOW_HC) {
			int y_position;
			
			// getChildAt takes an index among visible children, so the first visible row is child 0.
			View first_child = list_view.getChildAt(0);
			
			if (first_child == null) {
				y_position = 0;
			} else {
				y_position = first_child.getTop();
			}
			
			switch(_state) {
			case ON_SCREEN:
				// The running check stops a hide from being restarted while it is already under
				// way.
				if ((!quickReturnBarIsGoingAway() && first_visible_child == _last_first_child && y_position < _last_y)
						|| (first_visible_child > _last_first_child)) {
					_quick_return_bar_hide_animator.start();
				}
				break;
			case OFF_SCREEN:
				if ((!quickReturnBarIsReturning() && first_visible_child == _last_first_child && y_position > _last_y)
						|| (first_visible_child < _last_first_child)) {
					_quick_return_bar_return_animator.start();
				}
				break;
			// A reversal during an animation cancels the running animator and starts the opposite
			// one from the bar's current offset.
			case RETURNING:
				if ((first_visible_child == _last_first_child && y_position < _last_y)
						|| (first_visible_child > _last_first_child)) {
					_quick_return_bar_return_animator.cancel();
					_quick_return_bar_hide_animator.start();
				}
				break;
			case HIDING:
				if ((first_visible_child == _last_first_child && y_position > _last_y)
						|| (first_visible_child < _last_first_child)) {
					_quick_return_bar_hide_animator.cancel();
					_quick_return_bar_return_animator.start();
				}
				break;
			}
			
	
			_last_first_child = first_visible_child;
			_last_y = y_position;
		}       
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * isStarted also covers a start delay, and isRunning covers the part that has begun.
	 */
	private boolean quickReturnBarIsReturning() {
		return _quick_return_bar_return_animator.isRunning() || _quick_return_bar_return_animator.isStarted();
	}

	private boolean quickReturnBarIsGoingAway() {
		return _quick_return_bar_hide_animator.isRunning() || _quick_return_bar_hide_animator.isStarted();
	}
	
	/**
	 * Reinserts the last flung-away item at the index it had; the token is not used.
	 */
	@Override
	public void onUndo(Parcelable token) {
		ListItem itemToAdd = mRemovedItems.get(mRemovedItems.size()-1);
		int indexToAdd = mRemovedIndexes.get(mRemovedIndexes.size()-1);
		mList.addItem(indexToAdd, itemToAdd);
		mDataSource.updateList(mList);
		notifyListUpdated();
		mAdapter.notifyDataSetChanged();
		logListModified();
	}
	
	/**
	 * The checked array can hold false entries for rows that were unchecked, so only true values
	 * are counted.
	 */
	private int getCheckedItemCount() {
		SparseBooleanArray checkedItems = mListView.getCheckedItemPositions();
		int checkedItemCount = 0;
		for(int i = 0; i < checkedItems.size(); i++) {
			if (checkedItems.valueAt(i)) {
				checkedItemCount++;
			}
		}
		
		return checkedItemCount;
	}
	
	/**
	 * Returns the adapter position of the first checked item, or 0 when none is checked.
	 */
	private int getCheckedItemPosition() {
		SparseBooleanArray checkedItems = mListView.getCheckedItemPositions();
		for (int i = 0; i < checkedItems.size(); i++) {
			if (checkedItems.valueAt(i)) {
				return checkedItems.keyAt(i);
			}
		}
		return 0;
	}
	
	/**
	 * Ends this fragment's contextual mode if one is active; the tablet parent fragment calls this
	 * too.
	 */
	public void cancelActionMode() {
		if (actionModeCallback != null) {
			ActionMode am = actionModeCallback.getActionMode();
			if (am != null) {
				am.finish();
			}
		}
	}

	/**
	 * Swaps the row title for an inline EditText at mEditPosition. The row must be on screen,
	 * since getChildAt returns null for rows outside the visible range.
	 */
	private void editItemName() {
		mIsEditingItemName = true;
		
		// mEditPosition is an adapter position, so it is turned into an index among visible
		// children for getChildAt.
		View rowView = mListView.getChildAt(mEditPosition - mListView.getFirstVisiblePosition());

		mRowTitleTV = (TextView) rowView.findViewById(R.id.row_title);
		mItemNameET = (EditText) rowView.findViewById(R.id.itemNameET);

		mRowTitleTV.setVisibility(View.INVISIBLE);
		mItemNameET.setVisibility(View.VISIBLE);
		
		mItemNameET.setText(mRowTitleTV.getText());
		mItemNameET.setSelection(mRowTitleTV.getText().length());
		
		// Focus, the keyboard and the commit listeners are set up after a post, once the EditText
		// is visible.
		mItemNameET.post(new Runnable() {
			
			int focusChangeCount = 0;
			final InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

			@Override
			public void run() {
				mItemNameET.requestFocus();
				
				imm.showSoftInput(mItemNameET, InputMethodManager.SHOW_IMPLICIT);
				mItemNameET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						// Enter with text commits the rename and restores the title; empty text
						// leaves the editor open with a toast.
						if (v.getText().length() > 0) {
							String itemName = v.getText().toString();
							v.setText(null);
							imm.hideSoftInputFromWindow(mItemNameET.getWindowToken(), 0);
							mItemNameET.setVisibility(View.GONE);
							mRowTitleTV.setVisibility(View.VISIBLE);
							try {
								mList.setItemName(mEditPosition, itemName);
								mDataSource.updateList(mList);
								notifyListUpdated();
								mAdapter.notifyDataSetChanged();
							} catch (Exception e) {
								e.printStackTrace();
							}
							mIsEditingItemName = false;
						} else {
							Toast.makeText(mActivity, "Please enter a new name for your item", Toast.LENGTH_LONG).show();
						}
						return true;
					}
				});
				
				// Commits when focus is lost, but only from the fifth focus change onward; earlier
				// focus changes are ignored. Empty text restores the title without renaming.
				mItemNameET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							Log.d("item name et", "focus: " + String.valueOf(hasFocus));
							focusChangeCount++;
							if (!hasFocus && focusChangeCount > 4) {
								if (mItemNameET.getText().length() > 0) {
									String itemName = mItemNameET.getText().toString();
									try {
										mList.setItemName(mEditPosition, itemName);
										mDataSource.updateList(mList);
										notifyListUpdated();
										mAdapter.notifyDataSetChanged();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								mItemNameET.setVisibility(View.GONE);
								mRowTitleTV.setVisibility(View.VISIBLE);
								// Hide the soft keyboard
								imm.hideSoftInputFromWindow(mItemNameET.getWindowToken(), 0);
								
								mIsEditingItemName = false;
							}
						}
					});
					
				
			}
		});
	}
	
	public boolean isEditingItemName() {
		return mIsEditingItemName;
	}
	
	/**
	 * Lets the host end an inline rename: it commits non-empty text and shows the title again.
	 */
	public void hideNameEdit() {
		if (mItemNameET != null && mRowTitleTV != null) {
			if (mItemNameET.getText().length() > 0) {
				String itemName = mItemNameET.getText().toString();
				mList.setItemName(mEditPosition, itemName);
				mDataSource.updateList(mList);
				notifyListUpdated();
				mAdapter.notifyDataSetChanged();
			}
			mItemNameET.setVisibility(View.GONE);
			mRowTitleTV.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Refreshes the list without moving what is visible when rows are added above it. For example,
	 * with first visible row 4 at top -12 and one item added in front, it selects row 5 at -12, so
	 * the same row stays in place.
	 */
	private void fixedNotifyDataSetChanged(int numItemsAddedBefore) {
		int firstVisPos = mListView.getFirstVisiblePosition();
		View firstVisView = mListView.getChildAt(0);
		int top = firstVisView != null ? firstVisView.getTop() : 0;

		mListView.setBlockLayoutChildren(true);
		mAdapter.notifyDataSetChanged();
		mListView.setBlockLayoutChildren(false);
		mListView.setSelectionFromTop(firstVisPos + numItemsAddedBefore, top);
	}

	/**
	 * The raw resource is split on commas with no trimming, so "Milk,Eggs" gives ["Milk", "Eggs"].
	 */
	private ArrayList<String> getProductsList() {
		String[] products = Util.readRawToString(mActivity, R.raw.product_list).split(",");
		ArrayList<String> toReturn = new ArrayList<String>(products.length);
		for (String product : products) {
			toReturn.add(product);
		}
		return toReturn;
	}
	
	/**
	 * New items go to the front. Clearing the field afterwards triggers onTextChanged with empty
	 * text, which hides suggestions and disables the add button.
	 */
	private void addItem(ListItem newItem) {
		mList.addItemInFront(newItem);
		if (!mDataSource.isOpen()) {
			mDataSource.open();
		}
		mDataSource.updateList(mList);
		mDataSource.itemAdded(newItem.getName());
		fixedNotifyDataSetChanged(1);
		getListView().smoothScrollToPosition(0);
		mQuickAddET.setText(null);
		logListModified();
		notifyListUpdated();
	}
	
	/**
	 * Reports the change to the tablet parent if there is one, else to ListsDetailActivity; with
	 * neither, nothing is reported.
	 */
	private void notifyListUpdated() {
		if (mParentFrag != null) {
			mParentFrag.listUpdatedFromDetail();
		} else if (mActivity instanceof ListsDetailActivity) {
			((ListsDetailActivity) mActivity).listUpdated(mList);
		}
	}
	
	/**
	 * Marks the list dirty for saveList and logs the current items to both event loggers.
	 */
	private void logListModified() {
		if (!mListModified) {
			mListModified = true;
		}

		EventLogger.log("List_Modified", mList.itemsToString());
		FlurryHelper.logListAction("List_Modified", mList);
	}

	/**
	 * Contextual mode for selected rows. mNumItems picks the menu: more than one item shows the
	 * bulk menu, and one item shows the single-item menu that includes rename.
	 */
	private class ActionModeCallback implements ActionMode.Callback {
		
		/**
		 * Starts at 2, so the bulk menu is inflated first. The long-press handler then calls
		 * setItemCountMode(1), which rebuilds the menu as the single-item one.
		 */
		private int mNumItems = 2;
		private ActionMode mMode;
		private Menu mMenu;

		/**
		 * Ends the parent fragment's contextual mode so only one is active, and turns off dragging
		 * and fling-remove while rows are selected.
		 */
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			if (mParentFrag != null) {
				mParentFrag.cancelActionMode();
			}
			mMode = mode;
			mMenu = menu;
			MenuInflater inflater = mode.getMenuInflater();
			if (mNumItems > 1) {
				inflater.inflate(R.menu.fragment_list_detail_contextual, menu);
			} else {
				inflater.inflate(R.menu.fragment_list_detail_single_contextual, menu);
			}
			mListView.setDragEnabled(false);
			mController.setRemoveEnabled(false);
			return true;
		}

		/**
		 * Clears the checks, hides the selection overlay on visible rows and restores normal mode.
		 * getListView throws IllegalStateException when the fragment's view is gone, which is why
		 * the catch is there.
		 */
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mListView.clearChoices();
			int count = mAdapter.getCount();
			for (int i = 0; i < count; i++) {
				View currChildView = mListView.getChildAt(i);
				if (currChildView != null) {
					currChildView.findViewById(R.id.selectedView).setVisibility(View.GONE);
				}
			}
			try {
				setListView();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Select-all unchecks everything and ends the mode when every row is already checked;
		 * otherwise it checks all rows. Delete asks first, and rename opens the inline editor for
		 * mEditPosition.
		 */
		@SuppressLint("NewApi") @Override
		public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
			boolean handled = true;
			int count = mAdapter.getCount();
			int checkedItemCount = getCheckedItemCount();
			boolean allChecked = count == checkedItemCount ? true : false;

			switch (item.getItemId()) {
			case R.id.menu_select_all:
				if (allChecked) {
					for (int i = 0; i < count; i++) {
						mListView.setItemChecked(i, false);
						View currChildView = mListView.getChildAt(i);
						if (currChildView != null) {
							currChildView.findViewById(R.id.selectedView).setVisibility(View.GONE);
						}
					}
					setListView();
					mode.finish();
				} else {
					for (int i = 0; i < count; i++) {
						mListView.setItemChecked(i, true);
						View currChildView = mListView.getChildAt(i);
						if (currChildView != null) {
							currChildView.findViewById(R.id.selectedView).setVisibility(View.VISIBLE);
						}
					}
					mode.setTitle(String.valueOf(count) + " selected");
					setItemCountMode(count);
				}
				break;
			case R.id.menu_delete:
				ContextThemeWrapper wrapper = new ContextThemeWrapper(mActivity, android.R.style.Theme_Holo_Light_Dialog);
				Resources res = getResources();
				String title, message;
				// Picks the wording from the count, e.g. 3 of 5 checked gives "delete 3 items?"
				// and 5 of 5 gives "delete all items?".
				if (checkedItemCount > 1) {
					title = res.getString(R.string.bulk_delete_list_item_warning_title);
					if (checkedItemCount == count) {
						message = "Are you sure you want to delete all items?";
					} else {
						message = "Are you sure you want to delete " + checkedItemCount + " items?";
					}
				} else {
					title = res.getString(R.string.delete_list_item_warning_title);
					message = "Are you sure you want to delete this item?";
				}
				String positive = res.getString(R.string.dialog_ok);
				String negative = res.getString(R.string.dialog_cancel);
				Drawable icon = res.getDrawable(R.drawable.ic_alert);
				new AlertDialog.Builder(wrapper)
						.setTitle(title)
						.setMessage(message)
						.setIcon(icon)
						.setPositiveButton(positive,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Checked positions are turned into item objects before
									// anything is removed, because removing by position would
									// shift the later positions.
									SparseBooleanArray checkedItems = mListView.getCheckedItemPositions();
									ArrayList<ListItem> itemsToDelete = new ArrayList<ListItem>();
									for(int i = 0; i < checkedItems.size(); i++) {
										if (checkedItems.valueAt(i)) {
											itemsToDelete.add(mAdapter.getItem(checkedItems.keyAt(i)));
										}
									}
									deleteItems(itemsToDelete);
									setListView();
									mode.finish();
								}}).setNegativeButton(negative,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).setCancelable(true).create().show();
				break;
			case R.id.menu_edit_list_item:
				// The editor is opened before the mode ends, while mEditPosition still names the
				// chosen row.
				editItemName();
				mode.finish();
				break;
			default:
				setListView();
				mode.finish();
				handled = false;
			}
			
			return handled;
		}

		/**
		 * Returning false reports that the menu was not changed here.
		 */
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}
		
		public ActionMode getActionMode() {
			return mMode;
		}
		
		/**
		 * Rebuilds the menu only when the count crosses one: 2 to 3 keeps the bulk menu, 2 to 1
		 * switches to the single-item menu, and 1 to 2 switches back. The rebuild reruns
		 * onCreateActionMode.
		 */
		public void setItemCountMode(int count) {
			if (mNumItems != count) {
				if (count == 1 || mNumItems == 1) {
					mNumItems = count;
					mMenu.clear();
					onCreateActionMode(mMode, mMenu);
				}
			}
		}

	}
	
	/**
	 * Suggestions built from item history followed by the bundled products; mConstantItems is the
	 * full source and mItems the current filtered view.
	 */
	private class AutoCompleteAdapter extends BaseAdapter implements Filterable {

		private ArrayList<String> mConstantItems;
		private ArrayList<String> mItems;
		private LayoutInflater mInflater;

		@SuppressWarnings("unchecked")
		AutoCompleteAdapter(ArrayList<String> baseItems) {
            // The LinkedHashSet keeps the first occurrence of each name in order. For example,
            // history ["Milk"] and products ["Eggs", "Milk"] give ["Milk", "Eggs"].
            Set<String> uniqueItems = new LinkedHashSet<String>();
            ArrayList<String> itemHistory = mDataSource.getItemHistory();
            if (itemHistory != null) {
            	uniqueItems.addAll(mDataSource.getItemHistory());
            }
            uniqueItems.addAll(baseItems);
            mConstantItems = new ArrayList<String>(uniqueItems);
			mItems = (ArrayList<String>) mConstantItems.clone();
			mInflater = (LayoutInflater) mActivity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public String getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Reuses convertView when given. The add button's tag is updated to the current position
		 * each time, so a recycled row adds the right suggestion.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = mInflater
						.inflate(R.layout.suggestion_list_item_row, null);
			}

			ImageButton addButton = (ImageButton) v.findViewById(R.id.suggestionAddButton);
			// The button is made non-focusable so that tapping the row still reaches the
			// suggestion list's item click listener.
			addButton.setFocusable(false);
			addButton.setFocusableInTouchMode(false);
			
			addButton.setTag(Integer.valueOf(position));
			addButton.setOnClickListener(addButtonClickListener);

			TextView itemNameTV = (TextView) v.findViewById(R.id.row_title);

			String productString = mItems.get(position);
						
			itemNameTV.setText(productString);			
			
			return v;
		}

		/**
		 * Adds the suggestion whose position is in the tag, looked up in mItems as they are at the
		 * time of the click.
		 */
		private View.OnClickListener addButtonClickListener = new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				ListItem newItem = new ListItem(mItems.get((Integer) v.getTag()));
				addItem(newItem);
			}
		};
		
        @Override
        public Filter getFilter() {
            // A new filter is created on each call; the filter holds no state between calls.
            return new ProductFilter();
        }

        private class ProductFilter extends Filter {

            @Override
            public String convertResultToString(Object resultValue) {
                return (String) resultValue;
            }

            /**
             * Matches case-insensitively against a copy of the full list. Products whose lowercase
             * name contains the query are kept in source order: wordMatchIndex goes from -1 to 0
             * on the first hit and then rises by one per hit. For example, "mil" over ["Milk",
             * "Bread", "Almond milk"] gives ["Milk", "Almond milk"]. A null query returns empty
             * results.
             */
            @SuppressWarnings("unchecked")
			@Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                if (constraint != null) {
                	int wordMatchIndex = -1;
                    String prefixString = constraint.toString().toLowerCase();
                    ArrayList<String> values = (ArrayList<String>) mConstantItems.clone();
                    final int count = values.size();
                    final ArrayList<String> newValues = new ArrayList<String>();
                    for (int i = 0; i < count; i++) {
                        String product = values.get(i);
                        String productLow = product.toLowerCase();
                        if (productLow.contains(prefixString)) {
                        	if (wordMatchIndex == -1) {
                        		wordMatchIndex = 0;
                        	}
                    		newValues.add(wordMatchIndex, product);
                    		wordMatchIndex++;
                        } else {
                        	String[] words = productLow.split(" ");
                        	int wordCount = words.length;
                        	for (int x = 0; x < wordCount; x++) {
                        		if (words[x].contains(prefixString)) {
                        			newValues.add(product);
                        			if (wordMatchIndex == -1) {
                        				wordMatchIndex = newValues.size() - 1;
                        			}
                        			break;
                        		}
                        	}
                        }
                    }
                    filterResults.values = newValues;
                    filterResults.count = newValues.size();
                }
                return filterResults;
            }
            
            /**
             * Shows the new matches and makes the list visible if it is hidden. Zero matches or
             * null results hide it, which also drops the adapter.
             */
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results != null) {
                    if (results.count > 0) {
                        mItems = (ArrayList<String>) results.values;
                        notifyDataSetChanged();
                    	if (!(mSuggestionsLV.getVisibility() == View.VISIBLE) || !mSuggestionsLVSet) {
                    		showSuggestionsLV();
                    	}
                    } else {
                        hideSuggestionsLV();
                    }
                } else {
                    hideSuggestionsLV();
                }
            }
		}

	}
	
	/**
	 * Setting an item click listener replaces ListFragment's own, so this forwards taps to
	 * onListItemClick to keep completion toggling working.
	 */
	private class ListItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			onListItemClick((ListView) parent, view, position, id);
		}
	}
	
	private class ListItemLongClickListener implements AdapterView.OnItemLongClickListener {

		/**
		 * Enters selection mode: the row's overlay is shown, rows become multi-choice, and taps
		 * toggle selection instead of completing items. Once startActionMode has run
		 * onCreateActionMode, getActionMode returns the new mode, and the menu is switched to
		 * match the checked count.
		 */
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			view.findViewById(R.id.selectedView).setVisibility(View.VISIBLE);
			mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			mListView.setItemChecked(position, true);
			mListView.setOnItemClickListener(new ListItemMultiSelectListener());
			mListView.setOnItemLongClickListener(null);
			mActivity.startActionMode(actionModeCallback);
			int checkedItemCount = getCheckedItemCount();
			actionModeCallback.setItemCountMode(checkedItemCount);
			actionModeCallback.getActionMode().setTitle(String.valueOf(checkedItemCount) + " selected");
			// The adapter position, which indexes mList. editItemName finds the row on screen from it.
			mEditPosition = position;
			
			return true;
		}
		
	}
	
	private class ListItemMultiSelectListener implements AdapterView.OnItemClickListener {

		/**
		 * In multi-choice mode the list view toggles the row's check before this runs, so the
		 * count already includes this tap. At zero the mode ends and normal mode returns. At
		 * exactly one the remaining row becomes the rename target, e.g. with rows 2 and 5 checked,
		 * unchecking 2 sets mEditPosition to 5.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			int checkedItemCount = getCheckedItemCount();
			actionModeCallback.getActionMode().setTitle(String.valueOf(checkedItemCount) + " selected");
			View selectedView = view.findViewById(R.id.selectedView);
			if (mListView.isItemChecked(position)) {
				selectedView.setVisibility(View.VISIBLE);
			} else {
				selectedView.setVisibility(View.GONE);
			}
			if (checkedItemCount == 0) {
				actionModeCallback.getActionMode().finish();
				setListView();
			} else {
				actionModeCallback.setItemCountMode(checkedItemCount);
				if (checkedItemCount == 1) {
					// The adapter position of the single checked item.
					mEditPosition = getCheckedItemPosition();
				}
			}
		}
		
	}

	
}
