/*
 * Shows the saved lists in the data source's by-edited order and opens one on tap. On wide screens
 * (the sw720dp check) the list opens as a detail fragment in the activity's third panel; otherwise
 * it opens as a detail activity that receives the list, its title, all lists and the index.
 * refreshLists is the central step: it restores the list view's listeners, reopens the data source
 * if needed, reloads and re-adapts the lists, and on tablets re-highlights the row at
 * mCheckedPosition, opening its detail unless one is already showing. A long press starts an
 * action mode for delete, select all and, with one row checked, an inline rename.
 * mCheckedPosition, mDetailFragmentOpen and mIsEditingListName are shared by the click handlers,
 * the action mode and the calls from the detail side.
 */
package com.solnodor.eureka.offers.lists;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.onelouder.adlib.AdView;
import com.solnodor.eureka.offers.MainActivity;
import com.solnodor.eureka.offers.R;
import com.solnodor.eureka.offers.utils.Constants;
import com.solnodor.eureka.offers.utils.FlurryHelper;
import com.solnodor.eureka.offers.utils.Log;
import com.solnodor.eureka.offers.utils.Util;

import java.util.ArrayList;

public class ListsFragment extends ListFragment {
    public static final String CURRENT_SELECTED_POSITION = "CurrSelection";
    private static final String TAG = "ListsFragment";
    private MainActivity mActivity;
    private ListsDataSource mDataSource;
    /**
     * Set in onCreate; onResume reloads the lists only once this is true.
     */
    private boolean mCreated = false;
    /**
     * True while a row shows the inline rename EditText. A tap commits the edit first, and the end
     * of the action mode skips its refresh so the EditText is not replaced.
     */
    private boolean mIsEditingListName = false;
    private ListView mListView;
    private ListsAdapter mAdapter;
    private ActionModeCallback actionModeCallback = new ActionModeCallback();
    private ArrayList<List> mLists;
    private View mRootView;
    /**
     * Chooses between single-choice highlighting with a third-panel detail and a separate detail
     * activity.
     */
    private boolean mTabletLayout;
    /**
     * True once openListDetail has filled the third panel. refreshLists opens a detail only while
     * this is false, so clearing it makes the next refresh show the list at mCheckedPosition.
     */
    private boolean mDetailFragmentOpen;
    /**
     * Adapter index of the current list, used for highlighting, renaming, delete adjustment and
     * reopening the detail.
     */
    private int mCheckedPosition;
    /**
     * Row view last tapped or being renamed; hideListNameEdit reads the title and EditText from
     * it.
     */
    private View mSelectedView;
    private AdView mAdView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (MainActivity) getActivity();
        // The source is opened here and closed in onStop; refreshLists reopens it whenever it
        // finds it closed.
        mDataSource = new ListsDataSource(mActivity);
        mDataSource.open();
        mTabletLayout = Util.sw720dp(mActivity);
        mCreated = true;
        mDetailFragmentOpen = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.lists_list, container, false);
        mAdView = (AdView) mRootView.findViewById(R.id.adView);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refreshLists();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume picks up any changes stored while the fragment was not showing.
        if (mCreated) {
            refreshLists();
        }
        mActivity.setCurrentDrawerItem(Constants.MENU_INDEX_LISTS);

        // load ads after a short delay
        new Handler().postDelayed(Util.getAdViewRunnable(mAdView), 500);
    }

    @Override
    public void onPause() {
        // The ad is paused before the fragment itself pauses.
        mAdView.pause();
        super.onPause();
    }

    @Override
    public void onStop() {
        // Closing here is balanced by refreshLists reopening the source on the next resume.
        if ((mDataSource != null) && mDataSource.isOpen()) {
            mDataSource.close();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Closes only if onStop has not already done so.
        if ((mDataSource != null) && mDataSource.isOpen()) {
            mDataSource.close();
        }
        mAdView.destroy();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (mIsEditingListName) {
            // The id is read before hideListNameEdit, whose reload can move rows. For example,
            // renaming row 2 while tapping row 0 leaves the renamed list at 0 and the tapped one
            // at 1.
            int tappedId = mAdapter.getItem(position).getId();
            hideListNameEdit(position);
            // A stored rename reloads the lists edited-first, so the tapped list is found again.
            for (int i = 0; i < mLists.size(); i++) {
                if (mLists.get(i).getId() == tappedId) {
                    position = i;
                }
            }
            mListView.setItemChecked(position, true);
        }
        // Recorded so a later rename, refresh or delete works on this row.
        mSelectedView = v;
        mCheckedPosition = position;
        if (mTabletLayout) {
            openListDetail(position);
        } else {
            // Handset layout, start an activity
            List selectedList = mAdapter.getItem(position);
            Intent detailIntent = new Intent(mActivity, ListsDetailActivity.class);
            detailIntent.putExtra("List", selectedList);
            detailIntent.putExtra("ListTitle", selectedList.getName());
            // The detail activity gets every list plus the index along with the chosen list.
            detailIntent.putParcelableArrayListExtra("Lists", mAdapter.getAllLists());
            detailIntent.putExtra("SelectedIndex", position);
            startActivity(detailIntent);
            FlurryHelper.logListAction("List_Viewed", selectedList);
        }
    }

    /**
     * Runs on every refresh and undoes what a long press changed: the multiple choice mode, the
     * multi-select click listener and the removed long-click listener.
     */
    private void setListView() {
        mListView = getListView();
        if (mTabletLayout) {
            // Single choice keeps the current row highlighted beside the tablet detail; handsets
            // need no highlight.
            mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        } else {
            mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        }
        mListView.setOnItemClickListener(new ListClickListener());
        mListView.setOnItemLongClickListener(new ListLongClickListener());
    }

    private void refreshLists() {
        // Resetting the view first means any multi-select state on it ends with the reload.
        setListView();
        // Create the data source if there is none
        if (mDataSource == null) {
            mDataSource = new ListsDataSource(mActivity);
        }
        // Open the data source if it was closed
        if (!mDataSource.isOpen()) {
            mDataSource.open();
        }
        mLists = mDataSource.getSavedListsByEdited();

        // Load the adapter to display the lists
        mAdapter = new ListsAdapter(mActivity, mLists);
        setListAdapter(mAdapter);

        if (mTabletLayout) {
            // Select the checked row so that it is highlighted
            if ((mLists.size() > 0) && (mCheckedPosition < mLists.size())) {
                mListView.setItemChecked(mCheckedPosition, true);
                if (!mDetailFragmentOpen) {
                    // If we aren't already in the detail view, then show it
                    openListDetail(mCheckedPosition);
                }
            } else {
                // Hide the third panel if no lists are available
                mActivity.hideThirdPanel();
                mDetailFragmentOpen = false;
            }
        }
    }

    /**
     * Stores the list before reloading. mCheckedPosition is unchanged, so on tablets the highlight
     * stays at the same index and an already open detail is not replaced.
     */
    public void createNewList(Context context, String name) {
        // First, create the list in the data source
        List list = new List(name);
        // With no source yet, one is made from the given context and opened before the insert.
        if (mDataSource == null) {
            mDataSource = new ListsDataSource(context);
            mDataSource.open();
        }
        mDataSource.createList(list);

        refreshLists();
        FlurryHelper.logListAction("List_Created", list);
    }

    /**
     * Relies on the by-edited order placing the newest list first; on an empty list ArrayList.get
     * throws.
     */
    public List getNewlyAddedList() {
        return mLists.get(0);
    }

    public ArrayList<List> getAllLists() {
        return mAdapter.getAllLists();
    }

    public int getCurrentSelection() {
        return mCheckedPosition;
    }

    /**
     * Removes and logs each list but leaves refreshing to the caller.
     */
    private void deleteLists(ArrayList<List> listsToDelete) {
        for (List list : listsToDelete) {
            mDataSource.deleteList(list);
            FlurryHelper.logListAction("List_Deleted", list);
        }
    }

    /**
     * Swaps the title of the row at mCheckedPosition for an editable field. That row must be on
     * screen, because the field lives in its visible child view.
     */
    public void editListName() {
        mIsEditingListName = true;
        View selectedView = getListViewChildViewAt(mCheckedPosition);
        mSelectedView = selectedView;
        final List list = mAdapter.getItem(mCheckedPosition);

        final TextView listNameTV = (TextView) selectedView.findViewById(R.id.row_title);
        final EditText listNameET = (EditText) selectedView.findViewById(R.id.listNameET);

        listNameTV.setVisibility(View.INVISIBLE);
        listNameET.setVisibility(View.VISIBLE);
        listNameET.setText(listNameTV.getText());
        // Puts the cursor after the copied name.
        listNameET.setSelection(listNameET.getText().toString().length());
        // Focus and keyboard are requested from a posted Runnable, which runs after the current
        // main-thread message instead of inside this call.
        listNameET.post(new Runnable() {
            final InputMethodManager imm = (InputMethodManager) mActivity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // Counts every focus change on the field; only a loss of focus after more than four
            // changes ends the edit.
            int focusChangeCount = 0;

            @Override
            public void run() {
                listNameET.requestFocus();
                imm.showSoftInput(listNameET, InputMethodManager.SHOW_IMPLICIT);

                listNameET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Done or Enter with text stores the name. Empty text only shows a toast
                        // and keeps the field open, and returning true consumes the action either
                        // way.
                        if (v.getText().length() > 0) {
                            String listName = v.getText().toString();
                            // Clearing the field means a later focus-loss callback finds no text
                            // and does not store the name a second time.
                            v.setText(null);
                            imm.hideSoftInputFromWindow(listNameET.getWindowToken(), 0);
                            listNameET.setVisibility(View.GONE);
                            listNameTV.setVisibility(View.VISIBLE);

                            list.setName(listName);
                            mDataSource.updateList(list);
                            // The reload is expected to place the renamed list first, so row 0
                            // becomes current.
                            mCheckedPosition = 0;
                            refreshLists();
                            mIsEditingListName = false;
                        } else {
                            Toast.makeText(mActivity, "Please enter a new name for your list", Toast.LENGTH_LONG)
                                    .show();
                        }
                        return true;
                    }
                });

                listNameET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    // TODO: just use an on LostFocus listener
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        ++focusChangeCount;
                        // Losing focus commits non-empty text as the editor action does; empty
                        // text just restores the title.
                        if (!hasFocus && focusChangeCount > 4) {
                            if (listNameET.getText().length() > 0) {
                                String listName = listNameET.getText().toString();
                                list.setName(listName);
                                mDataSource.updateList(list);
                                mCheckedPosition = 0;
                                refreshLists();
                            }
                            listNameET.setVisibility(View.GONE);
                            listNameTV.setVisibility(View.VISIBLE);
                            imm.hideSoftInputFromWindow(listNameET.getWindowToken(), 0);
                            mIsEditingListName = false;
                        }
                    }
                });
            }
        });
    }

    // TODO: re-factor
    public void hideListNameEdit(int position) {
        // Ends a rename from the row in mSelectedView for the list at mCheckedPosition.
        Log.d(TAG, "hideListNameEdit()");
        mIsEditingListName = false;
        final List list = mAdapter.getItem(mCheckedPosition);

        final TextView listNameTV = (TextView) mSelectedView.findViewById(R.id.row_title);
        final EditText listNameET = (EditText) mSelectedView.findViewById(R.id.listNameET);
        if (listNameET.getText().length() > 0) {
            String listName = listNameET.getText().toString();
            // An unchanged name is neither stored nor reloaded, so rows and the current position
            // stay put.
            if (!listName.equals(list.getName())) {
                list.setName(listName);
                mDataSource.updateList(list);
                mCheckedPosition = 0;
                refreshLists();
            }
        }
        listNameET.setVisibility(View.GONE);
        listNameTV.setVisibility(View.VISIBLE);
    }

    /**
     * ListView keeps false entries for rows that were checked and then unchecked, so values are
     * counted instead of using size. For example, checking rows 1 and 3 and then unchecking 3
     * gives size 2 but a count of 1.
     */
    private int getCheckedItemCount() {
        int checked = 0;
        SparseBooleanArray checkedItems = mListView.getCheckedItemPositions();

        for (int i = 0; i < checkedItems.size(); i++) {
            if (checkedItems.valueAt(i)) {
                checked++;
            }
        }
        return checked;
    }

    public void closeActionMode() {
        // Finishes only while the callback's own flag says the mode is open.
        if (actionModeCallback.isOpen()) {
            actionModeCallback.getActionMode().finish();
        }
    }

    public void cancelActionMode() {
        // Uses the last stored mode rather than the open flag.
        if (actionModeCallback != null) {
            ActionMode actionMode = actionModeCallback.getActionMode();
            if (actionMode != null) {
                actionMode.finish();
            }
        }
    }

    /**
     * Row 0 becomes current because the changed list is expected first after the reload.
     * mDetailFragmentOpen stays set, so the detail shown is kept.
     */
    public void listUpdatedFromDetail() {
        mCheckedPosition = 0;
        refreshLists();
    }

    public void openListDetail(int position) {
        // The list travels as a parcelable argument to a new detail fragment placed in the third
        // panel.
        List list = mAdapter.getItem(position);

        ListsDetailFragment detailFrag = new ListsDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable("List", list);
        detailFrag.setArguments(args);
        mActivity.setThirdPanel(detailFrag);
        mDetailFragmentOpen = true;
        FlurryHelper.logListAction("List_Viewed", list);
    }

    private View getListViewChildViewAt(int position) {
        // Child views exist only for visible rows, and the first child is the first visible one,
        // headers included. With one header and the top in view, firstListItemPosition is -1, so
        // adapter position 0 maps to child 1.
        final int firstListItemPosition = mListView.getFirstVisiblePosition() - mListView.getHeaderViewsCount();

        final int childIndex = position - firstListItemPosition;

        View childView;
        if ((childIndex >= 0) && (childIndex < mListView.getChildCount())) {
            childView = mListView.getChildAt(childIndex);
        } else {
            // Returns null when the row is scrolled off screen.
            childView = null;
            Log.w("", "Unable to get view for desired position, because " + "it's not being displayed on screen.");
        }
        return childView;
    }

    public void listDeletedFromDetail() {
        // The current list is gone, so the row above becomes current; at row 0 the next list moves
        // into that row. Clearing the flag makes the refresh open that list's detail, or hide the
        // panel if none remain.
        if (mCheckedPosition > 0) {
            --mCheckedPosition;
        }
        mDetailFragmentOpen = false;
        refreshLists();
    }

    /**
     * Builds the contextual menu for multi-select and rebuilds it when the count of checked rows
     * moves to or from one.
     */
    private class ActionModeCallback implements ActionMode.Callback {
        private ActionMode mMode;
        private Menu mMenu;
        private boolean mOpen = false;
        /**
         * Starts at 2, so the first mode gets the multi-item menu until setItemCountMode says
         * otherwise.
         */
        private int mNumItems = 2;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The mode and menu are kept so setItemCountMode can clear and re-inflate the same
            // menu.
            mMode = mode;
            mMenu = menu;
            MenuInflater inflater = mode.getMenuInflater();
            // One list selected gets the single-item menu, which adds Rename.
            inflater.inflate(mNumItems == 1 ? R.menu.fragment_list_detail_single_contextual
                    : R.menu.fragment_list_detail_contextual, menu);
            mOpen = true;
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // A normal exit clears the checks and refreshes to restore single choice. During a
            // rename only the view setup is reset, because a refresh would replace the row holding
            // the EditText.
            if (!mIsEditingListName) {
                mListView.clearChoices();
                refreshLists();
            } else {
                setListView();
            }
            mOpen = false;
        }

        @SuppressLint("NewApi")
        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            boolean result;
            // Both counts are taken before the switch; the delete message and select all depend on
            // them.
            int numLists = mAdapter.getCount();
            int numChecked = getCheckedItemCount();
            boolean allSelected = (numLists == numChecked) ? true : false;
            switch (item.getItemId()) {
                case R.id.menu_delete:
                    ContextThemeWrapper ctw = new ContextThemeWrapper(mActivity, android.R.style.Theme_Holo_Light_Dialog);
                    Resources res = getResources();
                    String title;
                    String message;
                    // One row gets the singular wording. Several rows get either the all-lists
                    // message, when every row is checked, or the count.
                    if (numChecked > 1) {
                        title = res.getString(R.string.bulk_delete_list_warning_title);
                        if (numChecked == numLists) {
                            message = "Are you sure you want to delete all lists?";
                        } else {
                            message = "Are you sure you want to delete " + numChecked + " lists?";
                        }
                    } else {
                        title = res.getString(R.string.delete_list_warning_title);
                        message = "Are you sure you want to delete this list?";
                    }
                    String ok = res.getString(R.string.dialog_ok);
                    String cancel = res.getString(R.string.dialog_cancel);
                    Drawable icon = res.getDrawable(R.drawable.ic_alert);
                    new AlertDialog.Builder(ctw).setTitle(title).setMessage(message).setIcon(icon)
                            .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    SparseBooleanArray checkedLists = mListView.getCheckedItemPositions();
                                    ArrayList<List> listsToDelete = new ArrayList<List>();
                                    // Counts deleted rows above the current one. For example, with
                                    // row 4 current and rows 1 and 2 deleted, row 2 afterwards
                                    // holds the same list.
                                    int deletedAbove = 0;
                                    for (int i = 0; i < checkedLists.size(); i++) {
                                        if (checkedLists.valueAt(i)) {
                                            listsToDelete.add(mAdapter.getItem(checkedLists.keyAt(i)));
                                            if (checkedLists.keyAt(i) < mCheckedPosition) {
                                                deletedAbove++;
                                            }
                                        }
                                    }
                                    deleteLists(listsToDelete);
                                    // The list shown in the detail is gone, so the refresh opens
                                    // the one now at the highlighted row.
                                    if (checkedLists.get(mCheckedPosition)) {
                                        mDetailFragmentOpen = false;
                                    }
                                    // Rows deleted above the highlighted one move it up.
                                    mCheckedPosition -= deletedAbove;
                                    refreshLists();
                                    // Finishing triggers onDestroyActionMode, which clears the
                                    // checks and refreshes again.
                                    mode.finish();
                                }
                            })

                            .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Cancelling keeps the action mode and its checks.
                                    dialog.dismiss();
                                }
                            }).setCancelable(true).create().show();
                    result = true;
                    break;
                case R.id.menu_edit_list_item:
                    // The one list selected is the one renamed, and a stored rename shows it in
                    // the detail.
                    SparseBooleanArray checked = mListView.getCheckedItemPositions();
                    // indexOfValue(true) finds the first checked entry, skipping false ones left
                    // by unchecking, and keyAt turns it into its row.
                    mCheckedPosition = checked.keyAt(checked.indexOfValue(true));
                    mDetailFragmentOpen = false;
                    // editListName runs before finish, so mIsEditingListName is already true when
                    // onDestroyActionMode runs and the row's EditText survives.
                    editListName();
                    mode.finish();
                    result = true;
                    break;
                case R.id.menu_select_all:
                    // A second select all while every row is checked clears them and leaves the
                    // mode.
                    if (allSelected) {
                        for (int i = 0; i < numLists; i++) {
                            mListView.setItemChecked(i, false);
                        }
                        refreshLists();
                        mode.finish();
                    } else {
                        for (int i = 0; i < numLists; i++) {
                            mListView.setItemChecked(i, true);
                        }
                        mode.setTitle(numLists + " selected");
                        // Checking all rows swaps in the multi-item menu unless there is just one
                        // list.
                        setItemCountMode(numLists);
                    }
                    result = true;
                    break;
                default:
                    refreshLists();
                    mode.finish();
                    result = false;
                    break;
            }
            return result;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the system that nothing in the menu was changed.
            return false;
        }

        public ActionMode getActionMode() {
            return mMode;
        }

        public boolean isOpen() {
            return mOpen;
        }

        public void setItemCountMode(int numItems) {
            // Rebuilds only when the count crosses one: 2 to 3 keeps the menu, 2 to 1 inflates the
            // single-item menu, and 1 to 2 brings back the multi-item one.
            if (mNumItems != numItems && (numItems == 1 || mNumItems == 1)) {
                mNumItems = numItems;
                Menu menu = mMenu;
                menu.clear();
                onCreateActionMode(mMode, menu);
            }
        }
    }

    private class ListClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Installed by setListView for normal taps.
            onListItemClick((ListView) parent, view, position, id);
        }
    }

    private class ListLongClickListener implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Drops the single-choice highlight before checking the pressed row, so the count
            // starts at 1.
            mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            mListView.setItemChecked(mCheckedPosition, false);
            mListView.setItemChecked(position, true);
            // Later taps only toggle checks until setListView restores the normal listeners.
            mListView.setOnItemClickListener(new ListMultiSelectListener());
            mListView.setOnItemLongClickListener(null);

            // The callback stores the mode in onCreateActionMode, which getActionMode reads right
            // after.
            mActivity.startActionMode(actionModeCallback);
            int checkedCount = getCheckedItemCount();
            // A mode left at several items from last time re-inflates here to the single-item
            // menu.
            actionModeCallback.setItemCountMode(checkedCount);
            actionModeCallback.getActionMode().setTitle(checkedCount + " selected");

            // Returning true consumes the press, so no normal click follows.
            return true;
        }
    }

    private class ListMultiSelectListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // ListView has already toggled the tapped row's check, so the count includes this tap.
            int checkedCount = getCheckedItemCount();
            actionModeCallback.getActionMode().setTitle(checkedCount + " selected");
            // Unchecking the last row ends the mode, and the highlight returns to the current row.
            if (checkedCount == 0) {
                actionModeCallback.getActionMode().finish();
                refreshLists();
                mListView.setItemChecked(mCheckedPosition, true);
                mAdapter.notifyDataSetChanged();
            } else if (checkedCount != mLists.size()) {
                // Keeps the rename option in step with whether exactly one row is checked.
                actionModeCallback.setItemCountMode(checkedCount);
            }
        }
    }
}
