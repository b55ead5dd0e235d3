/*
 * Drives the shopping-lists screens end to end: the Lists fragment inside MainActivity,
 * ListsDetailActivity with its items, and the tablet's third panel. Each test opens Lists from the
 * drawer and selects rows by long-press, which starts multi-select. Action-mode items are pressed
 * with LoyaltyTest.clickActionItem, and deletes are confirmed with LoyaltyTest.confirm. Started
 * activities are taken from shadows and built by hand. Lists written through the data sources are
 * read back after the main activity is rebuilt, and names() over an adapter is the main check.
 */
package com.solnodor.eureka.offers.lists;

import static com.solnodor.eureka.StubServers.await;
import static com.solnodor.eureka.offers.loyalty.LoyaltyTest.clickActionItem;
import static com.solnodor.eureka.offers.loyalty.LoyaltyTest.confirm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import com.solnodor.eureka.StubServers;
import com.solnodor.eureka.offers.MainActivity;
import com.solnodor.eureka.offers.R;
import com.solnodor.eureka.offers.loyalty.LoyaltyCard;
import com.solnodor.eureka.offers.loyalty.LoyaltyCardsDataSource;
import com.solnodor.eureka.offers.loyalty.LoyaltyChooseActivity;
import com.solnodor.eureka.offers.loyalty.LoyaltyDetailActivity;
import com.solnodor.eureka.offers.utils.Constants;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {

	/**
	 * The controller is kept so tests can drive MainActivity through pause, stop, restart and
	 * destroy.
	 */
	private ActivityController<MainActivity> mMain;
	/**
	 * The Lists screen's list view, reassigned each time openLists builds a new screen.
	 */
	private ListView mLists;

	@Before
	public void setUp() throws Exception {
		StubServers.start();
		StubServers.sprintPhone("9135550100");
	}

	/**
	 * Waits until the Lists fragment fills content_frame and its list view exists. mLists is
	 * assigned inside the condition, so after a rebuild it refers to the new screen.
	 */
	private MainActivity openLists() throws Exception {
		mMain = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity main = mMain.get();
		ListView drawer = (ListView) main.getMenuDrawer().getMenuView().findViewById(R.id.drawerLV);
		drawer.performItemClick(null, Constants.MENU_INDEX_LISTS, 0);
		await(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ListsFragment
				&& (mLists = (ListView) main.findViewById(android.R.id.list)) != null);
		return main;
	}

	/**
	 * Each call adds one list with the default name, as the check after two calls shows. Callers
	 * finish the returned activity to leave it.
	 */
	private ListsDetailActivity newList(MainActivity main) {
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_list));
		return Robolectric.buildActivity(ListsDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/**
	 * Rows appear only after layout on the looper, so the test waits for enough children. The
	 * position is a child index, which equals the adapter position only while the list is not
	 * scrolled.
	 */
	private View row(final int position) throws Exception {
		await(() -> mLists.getChildCount() > position);
		return mLists.getChildAt(position);
	}

	/**
	 * Here List is this package's list class, not java.util.List. The helper reads either the
	 * Lists screen (List items) or a list's items (ListItem) and ends each name with ';', so an
	 * empty adapter gives "".
	 */
	private static String names(ListView lv) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object item = lv.getAdapter().getItem(i);
			names.append(item instanceof List ? ((List) item).getName() : ((ListItem) item).getName()).append(';');
		}
		return names.toString();
	}

	/**
	 * Performing the menu item expands its action view. Idling the looper first makes the EditText
	 * available, and the IME done action commits the typed name.
	 */
	private static void rename(Activity activity, int menuId, String name) {
		Menu menu = shadowOf(activity).getOptionsMenu();
		menu.performIdentifierAction(menuId, 0);
		ShadowLooper.idleMainLooper();
		EditText et = (EditText) menu.findItem(menuId).getActionView();
		et.setText(name);
		et.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	/** Create two lists from the action bar, open one and rename it, rename one from the Lists screen, then delete both. */
	@Test
	public void createOpenRenameAndDeleteLists() throws Exception {
		MainActivity main = openLists();
		String name = main.getString(R.string.main_new_list_name);
		newList(main).finish();
		newList(main).finish();
		assertEquals(name + ";" + name + ";", names(mLists));

		// Renames the second default list in its detail screen. The Lists screen shows the new
		// name only after MainActivity goes through a restart cycle, and the renamed list is then
		// first.
		mLists.performItemClick(row(1), 1, 0);
		ListsDetailActivity detail = Robolectric.buildActivity(ListsDetailActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		rename(detail, R.id.menu_edit_list, "Hardware");
		assertEquals("Hardware", detail.getCustomTitle().toString());
		mMain.pause().stop().restart().start().resume();
		assertEquals("Hardware;" + name + ";", names(mLists));

		// one list selected on the Lists screen is renamed in its row; tapping another row keeps the name
		mLists.getOnItemLongClickListener().onItemLongClick(mLists, row(0), 0, 0);
		assertTrue(clickActionItem(main, R.id.menu_edit_list_item));
		ShadowLooper.idleMainLooper();
		((EditText) row(0).findViewById(R.id.listNameET)).setText("Garden");
		mLists.performItemClick(row(1), 1, 0);
		assertEquals("Garden;" + name + ";", names(mLists));

		// on a fresh Lists screen the long-pressed row is renamed, and the row tapped then opens its own list
		mMain.pause().stop().destroy();
		main = openLists();
		mLists.getOnItemLongClickListener().onItemLongClick(mLists, row(1), 1, 0);
		assertTrue(clickActionItem(main, R.id.menu_edit_list_item));
		ShadowLooper.idleMainLooper();
		((EditText) row(1).findViewById(R.id.listNameET)).setText("Tools");
		// The queue is cleared, so the intent checked below is the one started by this tap.
		shadowOf(main).clearNextStartedActivities();
		mLists.performItemClick(row(0), 0, 0);
		assertEquals("Tools;Garden;", names(mLists));
		assertEquals("Garden", ((List) shadowOf(main).getNextStartedActivity().getParcelableExtra("List")).getName());

		// Long-pressing row 0 and tapping row 1 select both lists, and deleting with confirmation
		// leaves the screen empty.
		mLists.getOnItemLongClickListener().onItemLongClick(mLists, row(0), 0, 0);
		mLists.performItemClick(row(1), 1, 0);
		assertTrue(clickActionItem(main, R.id.menu_delete));
		confirm();
		assertEquals("", names(mLists));
	}

	/**
	 * On a tablet the detail fragment in thirdPanel gets its list in its arguments under LIST_KEY.
	 * Its name tells which list the panel shows.
	 */
	private static String shownList(MainActivity main) {
		ListsDetailFragment shown = (ListsDetailFragment) main.getSupportFragmentManager().findFragmentById(R.id.thirdPanel);
		return ((List) shown.getArguments().getParcelable(ListsDetailFragment.LIST_KEY)).getName();
	}

	/** On a tablet, the third panel shows the highlighted list after a rename and after deletes: the shown one, then one above it. */
	@Test
	@Config(qualifiers = "sw720dp-land")
	public void deleteListsOnATablet() throws Exception {
		// Three lists are written to the database before the activity is built, so the screen
		// loads them at start.
		ListsDataSource lists = new ListsDataSource(RuntimeEnvironment.getApplication());
		lists.open();
		lists.createList(new List("Hardware"));
		lists.createList(new List("Garden"));
		lists.createList(new List("Tools"));
		lists.close();
		MainActivity main = openLists();
		// Renaming row 1 with the done action moves the third panel to Kitchen, the list that was
		// highlighted.
		mLists.getOnItemLongClickListener().onItemLongClick(mLists, row(1), 1, 0);
		assertTrue(clickActionItem(main, R.id.menu_edit_list_item));
		ShadowLooper.idleMainLooper();
		EditText listName = (EditText) row(1).findViewById(R.id.listNameET);
		listName.setText("Kitchen");
		listName.onEditorAction(EditorInfo.IME_ACTION_DONE);
		ShadowLooper.idleMainLooper();
		assertEquals("Kitchen", shownList(main));

		// After row 0 is deleted, the panel shows whichever list is now first in the adapter.
		mLists.getOnItemLongClickListener().onItemLongClick(mLists, row(0), 0, 0);
		assertTrue(clickActionItem(main, R.id.menu_delete));
		confirm();
		assertEquals(((List) mLists.getAdapter().getItem(0)).getName(), shownList(main));

		// Row 1 is shown, then row 0 is deleted. The single remaining list is the one the panel
		// shows, so names equals the shown name plus ';'.
		mLists.performItemClick(row(1), 1, 0);
		mLists.getOnItemLongClickListener().onItemLongClick(mLists, row(0), 0, 0);
		assertTrue(clickActionItem(main, R.id.menu_delete));
		confirm();
		assertEquals(names(mLists), shownList(main) + ";");
	}

	/** An item long-pressed in a scrolled list is the one renamed. */
	@Test
	public void renameAnItemOfAScrolledList() throws Exception {
		// Twenty items are added through quick add. The test then idles a second so the adapter
		// and rows catch up.
		ListsDetailActivity detail = newList(openLists());
		ListView items = (ListView) detail.findViewById(android.R.id.list);
		EditText quickAdd = (EditText) detail.findViewById(R.id.quickAddET);
		for (int i = 0; i < 20; i++) {
			quickAdd.setText(String.valueOf(i));
			quickAdd.onEditorAction(EditorInfo.IME_ACTION_DONE);
		}
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// After scrolling to position 10, child indexes no longer match adapter positions. Child 1
		// is long-pressed with its real adapter position, which must be above 1 to show the offset
		// is honoured.
		items.setSelection(10);
		ShadowLooper.idleMainLooper();
		int position = items.getFirstVisiblePosition() + 1;
		assertTrue(position > 1);
		items.getOnItemLongClickListener().onItemLongClick(items, items.getChildAt(1), position, 0);
		assertTrue(clickActionItem(detail, R.id.menu_edit_list_item));
		ShadowLooper.idleMainLooper();
		EditText itemName = (EditText) items.getChildAt(1).findViewById(R.id.itemNameET);
		itemName.setText("Renamed");
		itemName.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// The item at that adapter position, not the one at index 1, carries the new name.
		assertEquals("Renamed", ((ListItem) items.getAdapter().getItem(position)).getName());
	}

	/**
	 * Builds one motion event, sends it to the view and recycles it. The events of one gesture
	 * share the same downTime.
	 */
	private static void touch(View view, int action, float x, float y, long downTime, long time) {
		MotionEvent e = MotionEvent.obtain(downTime, time, action, x, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A list's items added, ticked, moved, flung away and back, renamed and deleted. */
	@Test
	public void editAListsItemsLinkACardSwitchListsAndReadThemBack() throws Exception {
		// The speech intent is registered as resolvable, so the speech button can start it and the
		// result can be fed back below.
		ResolveInfo recognizer = new ResolveInfo();
		recognizer.activityInfo = new android.content.pm.ActivityInfo();
		recognizer.activityInfo.packageName = "com.example.voice";
		recognizer.activityInfo.name = "Recognizer";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
		// One loyalty card is stored beforehand for the link step near the end.
		LoyaltyCardsDataSource cards = new LoyaltyCardsDataSource(RuntimeEnvironment.getApplication());
		cards.open();
		cards.createLoyaltyCard(new LoyaltyCard("Grocer", "CLUB1", Bitmap.createBitmap(130, 85, Bitmap.Config.ARGB_8888)));
		cards.close();

		MainActivity main = openLists();
		// The first new list is finished and the second stays open; the spinner switches to the
		// first list later.
		newList(main).finish();
		ListsDetailActivity detail = newList(main);
		final ListView items = (ListView) detail.findViewById(android.R.id.list);
		final EditText quickAdd = (EditText) detail.findViewById(R.id.quickAddET);
		final ListView suggestions = (ListView) detail.findViewById(R.id.suggestionLV);

		// typed, picked from the product list, spoken
		quickAdd.setText("Pancake mix");
		quickAdd.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Typing "mil" shows product suggestions with Milk first, and picking it and pressing add
		// puts Milk in the list. Typing "cake" then suggests "Pancake mix", which is already in
		// the list.
		quickAdd.setText("mil");
		await(() -> suggestions.getVisibility() == View.VISIBLE && suggestions.getChildCount() > 0);
		assertEquals("Milk", suggestions.getAdapter().getItem(0));
		suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
		detail.findViewById(R.id.addButton).performClick();
		quickAdd.setText("cake");
		await(() -> suggestions.getVisibility() == View.VISIBLE && suggestions.getChildCount() > 0);
		assertEquals("Pancake mix", suggestions.getAdapter().getItem(0));
		// The field is cleared, and receiveResult hands back "eggs" as the recognizer's answer.
		// The done action adds it as "Eggs".
		quickAdd.setText(null);
		detail.findViewById(R.id.speechButton).performClick();
		Intent speech = shadowOf(detail).getNextStartedActivity();
		ArrayList<String> heard = new ArrayList<String>();
		heard.add("eggs");
		shadowOf(detail).receiveResult(speech, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
		quickAdd.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("Eggs;Milk;Pancake mix;", names(items));

		// tick off the first item: it goes below the others
		ShadowLooper.idleMainLooper();
		// Idling before the click makes the rows exist. Ticking the first item moves it to the end
		// with a delay, so the looper is idled for two seconds.
		items.performItemClick(items.getChildAt(0), 0, 0);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals("Milk;Pancake mix;Eggs;", names(items));
		assertTrue(((ListItem) items.getAdapter().getItem(2)).isCompleted());

		// drag Pancake mix by its handle above Milk
		ShadowLooper.idleMainLooper();
		// The handle's rectangle is converted into the list's coordinates. Dragging from its
		// centre to y 2, near the top, drops Pancake mix above Milk.
		View handle = items.getChildAt(1).findViewById(R.id.drag_handle);
		Rect r = new Rect();
		handle.getDrawingRect(r);
		items.offsetDescendantRectToMyCoords(handle, r);
		long t = SystemClock.uptimeMillis();
		touch(items, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), t, t);
		touch(items, MotionEvent.ACTION_MOVE, r.centerX(), 2, t, t + 50);
		touch(items, MotionEvent.ACTION_UP, r.centerX(), 2, t, t + 100);
		assertEquals("Pancake mix;Milk;Eggs;", names(items));

		// fling Milk away, then undo
		View milk = items.getChildAt(1);
		// y is the vertical centre of Milk's row. Three events over 40 ms cross almost the full
		// width and remove Milk, and the undo bar puts it back in its place.
		float y = milk.getTop() + milk.getHeight() / 2f;
		t = SystemClock.uptimeMillis();
		touch(items, MotionEvent.ACTION_DOWN, 5, y, t, t);
		touch(items, MotionEvent.ACTION_MOVE, items.getWidth() / 2f, y, t, t + 20);
		touch(items, MotionEvent.ACTION_UP, items.getWidth() - 5, y, t, t + 40);
		assertEquals("Pancake mix;Eggs;", names(items));
		detail.findViewById(R.id.undobar_button).performClick();
		assertEquals("Pancake mix;Milk;Eggs;", names(items));
		ShadowLooper.idleMainLooper();

		// multi-select: rename one, then delete two
		items.getOnItemLongClickListener().onItemLongClick(items, items.getChildAt(0), 0, 0);
		assertTrue(clickActionItem(detail, R.id.menu_edit_list_item));
		ShadowLooper.idleMainLooper();
		EditText itemName = (EditText) items.getChildAt(0).findViewById(R.id.itemNameET);
		itemName.setText("Pancakes");
		itemName.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("Pancakes;Milk;Eggs;", names(items));
		// Long-pressing row 0 and tapping row 2 select both, and tapping row 0 again deselects it.
		// That leaves only row 2 to rename.
		items.getOnItemLongClickListener().onItemLongClick(items, items.getChildAt(0), 0, 0);
		items.performItemClick(items.getChildAt(2), 2, 0);
		items.performItemClick(items.getChildAt(0), 0, 0);
		assertTrue(clickActionItem(detail, R.id.menu_edit_list_item));
		ShadowLooper.idleMainLooper();
		itemName = (EditText) items.getChildAt(2).findViewById(R.id.itemNameET);
		itemName.setText("Brown eggs");
		itemName.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("Pancakes;Milk;Brown eggs;", names(items));
		// Rows 0 and 2 are selected and deleted, which leaves only Milk.
		items.getOnItemLongClickListener().onItemLongClick(items, items.getChildAt(0), 0, 0);
		items.performItemClick(items.getChildAt(2), 2, 0);
		assertTrue(clickActionItem(detail, R.id.menu_delete));
		confirm();
		assertEquals("Milk;", names(items));

		// link the loyalty card and open it from the action bar
		shadowOf(detail).getOptionsMenu().performIdentifierAction(R.id.menu_link_loyalty, 0);
		Intent choose = shadowOf(detail).getNextStartedActivity();
		assertEquals(LoyaltyChooseActivity.class.getName(), choose.getComponent().getClassName());
		LoyaltyChooseActivity chooser = Robolectric.buildActivity(LoyaltyChooseActivity.class, choose).setup().get();
		GridView grid = (GridView) chooser.findViewById(R.id.chooseLoyaltyGV);
		ShadowLooper.idleMainLooper();
		grid.performItemClick(grid.getChildAt(0), 0, grid.getAdapter().getItemId(0));
		assertTrue(chooser.isFinishing());
		shadowOf(detail).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		ShadowLooper.idleMainLooper();
		// The linked card appears as the menu item with id 0. Opening it starts the loyalty detail
		// with the card parcelled under "LoyaltyCard".
		shadowOf(detail).getOptionsMenu().performIdentifierAction(0, 0);
		Intent card = shadowOf(detail).getNextStartedActivity();
		assertEquals(LoyaltyDetailActivity.class.getName(), card.getComponent().getClassName());
		assertEquals("Grocer", ((LoyaltyCard) card.getParcelableExtra("LoyaltyCard")).getName());

		// switch to the other list and delete it
		Spinner spinner = (Spinner) detail.getActionBar().getCustomView().findViewById(R.id.navSpinner);
		// The action-bar spinner switches to the other, empty list. Deleting that list with
		// confirmation finishes the detail screen.
		spinner.setSelection(1);
		ShadowLooper.idleMainLooper();
		assertEquals("", names((ListView) detail.findViewById(android.R.id.list)));
		shadowOf(detail).getOptionsMenu().performIdentifierAction(R.id.menu_delete_list, 0);
		confirm();
		assertTrue(detail.isFinishing());

		// read back after a restart
		mMain.pause().stop().destroy();
		// After a rebuild one list remains, and both its items and its linked card's menu title
		// are read back from storage.
		openLists();
		assertEquals(1, mLists.getAdapter().getCount());
		mLists.performItemClick(row(0), 0, 0);
		ListsDetailActivity reopened = Robolectric.buildActivity(ListsDetailActivity.class,
				shadowOf(mMain.get()).getNextStartedActivity()).setup().get();
		assertEquals("Milk;", names((ListView) reopened.findViewById(android.R.id.list)));
		assertEquals("Grocer", shadowOf(reopened).getOptionsMenu().findItem(0).getTitle());
	}
}
