/*
 * Robolectric tests of the loyalty card screens. They open the loyalty page from MainActivity's
 * drawer and add cards through LoyaltyEditActivity, feeding camera and scanner results back as
 * activity results. They then open LoyaltyDetailActivity and decode the drawn barcode with ZXing
 * to check the stored number and format. The mMain controller and mGrid are shared state set by
 * openLoyalty, which openCard and the delete test rely on, so openLoyalty must run first in any
 * test that uses them. Stored cards are read straight from LoyaltyCardsDataSource to check what
 * was saved, edited or deleted.
 */
package com.solnodor.eureka.offers.loyalty;

import static com.solnodor.eureka.StubServers.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.widget.ActionBarContextView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.solnodor.eureka.StubServers;
import com.solnodor.eureka.offers.MainActivity;
import com.solnodor.eureka.offers.R;
import com.solnodor.eureka.offers.lists.List;
import com.solnodor.eureka.offers.lists.ListsDataSource;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LoyaltyTest {

	/**
	 * Set by openLoyalty; openCard and the delete test cycle this controller from pause back to
	 * resume so the grid reloads cards added in other activities.
	 */
	private ActivityController<MainActivity> mMain;
	/**
	 * Assigned inside openLoyalty's wait condition, so after the wait it holds the grid that has
	 * its adapter set.
	 */
	private GridView mGrid;

	@Before
	public void setUp() throws Exception {
		// Runs before each test, so the stubs are in place before any activity is built.
		StubServers.start();
		StubServers.sprintPhone("9135550100");
	}

	private MainActivity openLoyalty() throws Exception {
		mMain = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity main = mMain.get();
		ListView drawer = (ListView) main.getMenuDrawer().getMenuView().findViewById(R.id.drawerLV);
		// Clicking the drawer row at the loyalty index switches the main screen to the loyalty
		// page; the grid may appear only later, hence the wait below.
		drawer.performItemClick(null, Constants.MENU_INDEX_LOYALTY, 0);
		// The assignment sits inside the condition so mGrid is re-read on every check and ends as
		// the grid whose adapter is set.
		await(() -> (mGrid = (GridView) main.findViewById(R.id.loyaltyGV)) != null && mGrid.getAdapter() != null);
		return main;
	}

	private static Bitmap photo() {
		// A blank 300 by 200 bitmap used as the camera result and card picture; its pixels play no
		// part in any assertion.
		return Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
	}

	private static ArrayList<LoyaltyCard> cards() {
		// Opens a fresh data source for each read, so the result reflects what is stored now
		// rather than a screen's cached list.
		LoyaltyCardsDataSource ds = new LoyaltyCardsDataSource(RuntimeEnvironment.getApplication());
		ds.open();
		ArrayList<LoyaltyCard> cards = ds.getSavedLoyaltyCards();
		ds.close();
		return cards;
	}

	/** Taps an item of the shown contextual action bar (on it or in its overflow) once it has slid in. */
	public static boolean clickActionItem(Activity activity, int id) {
		// Runs posted main-looper work for one second of looper time so the contextual bar has
		// slid in before the view tree is searched.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return clickActionItem(activity.getWindow().getDecorView(), id);
	}

	private static boolean clickActionItem(View view, int id) {
		// Only a shown ActionMenuView whose parent is the contextual action bar counts, so the
		// regular action bar's menu is skipped; performIdentifierAction also reaches items in the
		// overflow.
		if (view instanceof ActionMenuView && view.isShown() && view.getParent() instanceof ActionBarContextView) {
			return ((ActionMenuView) view).getMenu().performIdentifierAction(id, 0);
		}
		// Depth-first search that stops at the first menu that handles the id; false when none
		// does.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (clickActionItem(((ViewGroup) view).getChildAt(i), id)) return true;
			}
		}
		return false;
	}

	public static void confirm() {
		// Takes the latest alert dialog, so this must follow right after the action that shows a
		// confirmation; the idle afterwards runs work the click posted.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Adds a card through the menu_add_card screen: photo from the camera if taken, number from the scan app. */
	private void addCard(MainActivity main, String name, String number, String format, boolean takePhoto) {
		// The next started intent must be the edit screen, which is then built from that same
		// intent.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_card));
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(LoyaltyEditActivity.class.getName(), started.getComponent().getClassName());
		LoyaltyEditActivity edit = Robolectric.buildActivity(LoyaltyEditActivity.class, started).setup().get();
		View done = edit.getActionBar().getCustomView().findViewById(R.id.actionbar_done);

		// Pressing done with nothing filled in must show the missing-fields toast and keep the
		// screen open, so validation is checked on every card added.
		done.performClick();
		assertEquals("Please fill in all fields to create a new loyalty card", ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());

		((TextView) edit.findViewById(R.id.cardNameET)).setText(name);
		if (takePhoto) {
			edit.findViewById(R.id.newPictureButton).performClick();
			// The photo button must start an image-capture intent for result; the bitmap goes back
			// in the "data" extra, as a camera thumbnail result carries it.
			Intent camera = shadowOf(edit).getNextStartedActivityForResult().intent;
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
			shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo()));
		}

		edit.findViewById(R.id.scanBarcodeButton).performClick();
		Intent scan = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		// The scan result returns number and format extras; the number field must then show the
		// scanned text.
		shadowOf(edit).receiveResult(scan, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", number).putExtra("SCAN_RESULT_FORMAT", format));
		assertEquals(number, ((TextView) edit.findViewById(R.id.cardNumberET)).getText().toString());

		done.performClick();
		// A screen still open after done means the save was refused, and the only reason accepted
		// is the duplicate-number toast.
		if (!edit.isFinishing()) {
			assertEquals("A loyalty card with this number has already been saved", ShadowToast.getTextOfLatestToast());
		}
	}

	private LoyaltyDetailActivity openCard(MainActivity main, int position) throws Exception {
		// Cycling the main activity back to resumed makes the grid reload cards saved by the edit
		// screens.
		mMain.pause().stop().restart().start().resume();
		// Waits for both the adapter count and laid-out children, since the click needs the child
		// view at that position.
		await(() -> mGrid.getAdapter().getCount() > position && mGrid.getChildCount() > position);
		mGrid.performItemClick(mGrid.getChildAt(position), position, 0);
		Intent started = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(LoyaltyDetailActivity.class, started).setup().get();
	}

	private static Result decodeBarcode(LoyaltyDetailActivity detail) throws Exception {
		final ImageView barcodeIV = (ImageView) detail.findViewById(R.id.barcodeIV);
		await(() -> barcodeIV.getDrawable() != null);
		Bitmap b = ((BitmapDrawable) barcodeIV.getDrawable()).getBitmap();
		// Pixels are copied with a stride equal to the width, the row layout RGBLuminanceSource
		// expects; HybridBinarizer thresholds them and MultiFormatReader detects the format
		// itself.
		int[] pixels = new int[b.getWidth() * b.getHeight()];
		b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels))));
	}

	/** Adding cards, and the card detail: added cards are drawn with their scanned format. */
	@Test
	public void addCardsThenOpenEachWithItsBarcodeDrawn() throws Exception {
		MainActivity main = openLoyalty();
		assertEquals(0, mGrid.getAdapter().getCount());
		addCard(main, "Grocer", "CLUB12345", "CODE_128", true);
		addCard(main, "Books", "https://example.com/member/77", "QR_CODE", true);
		// Repeats the first card's number, so it is refused and two cards remain.
		addCard(main, "Copy", "CLUB12345", "CODE_128", true);
		assertEquals(2, cards().size());

		Result first = decodeBarcode(openCard(main, 0));
		// Format and text are joined into one string so a failure message shows both.
		assertEquals("CODE_128 CLUB12345", first.getBarcodeFormat() + " " + first.getText());
		Result second = decodeBarcode(openCard(main, 1));
		assertEquals("QR_CODE https://example.com/member/77", second.getBarcodeFormat() + " " + second.getText());
	}

	/** Editing a card's name without a new scan keeps its barcode type. */
	@Test
	public void editWithoutScanKeepsTheBarcodeType() throws Exception {
		MainActivity main = openLoyalty();
		addCard(main, "Books", "https://example.com/member/77", "QR_CODE", true);
		LoyaltyDetailActivity detail = openCard(main, 0);
		// Only the name changes and no scan result is delivered, so the stored type must stay
		// QR_CODE.
		detail.onOptionsItemSelected(new RoboMenuItem(R.id.menu_edit_loyalty_card));
		LoyaltyEditActivity edit = Robolectric.buildActivity(LoyaltyEditActivity.class,
				shadowOf(detail).getNextStartedActivity()).setup().get();
		((TextView) edit.findViewById(R.id.cardNameET)).setText("Bookshop");
		edit.getActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
		assertTrue(edit.isFinishing());
		LoyaltyCard card = cards().get(0);
		assertEquals("Bookshop QR_CODE", card.getName() + " " + card.getBarcodeType());
	}

	/** Deleting a card from its screen and by multi-select on the grid; lists lose the link. */
	@Test
	public void deleteOneCardAndMultiSelectDeleteUnlinkLists() throws Exception {
		MainActivity main = openLoyalty();
		addCard(main, "A", "111", "CODE_128", true);
		// Card B is saved without a photo.
		addCard(main, "B", "222", "CODE_128", false);
		addCard(main, "C", "333", "CODE_128", true);
		ListsDataSource lists = new ListsDataSource(main);
		lists.open();
		// Each card gets one list linked by its id, so unlinking can be checked after the cards
		// are deleted.
		for (LoyaltyCard card : cards()) {
			List list = new List("for " + card.getName());
			list.setLinkedLoyaltyId(card.getId());
			lists.createList(list);
		}

		LoyaltyDetailActivity detail = openCard(main, 0);
		detail.onOptionsItemSelected(new RoboMenuItem(R.id.menu_delete_loyalty_card));
		confirm();
		assertTrue(detail.isFinishing());
		assertEquals(2, cards().size());

		mMain.pause().stop().restart().start().resume();
		await(() -> mGrid.getAdapter().getCount() == 2 && mGrid.getChildCount() == 2);
		// The long click starts multi-select with the first card checked; the item click that
		// follows adds the second.
		mGrid.getOnItemLongClickListener().onItemLongClick(mGrid, mGrid.getChildAt(0), 0, 0);
		mGrid.performItemClick(mGrid.getChildAt(1), 1, 0);
		// Delete sits on the contextual action bar, so it is reached through clickActionItem;
		// false means no bar menu handled the id.
		assertTrue(clickActionItem(main, R.id.menu_delete));
		confirm();
		assertEquals(0, mGrid.getAdapter().getCount());
		assertEquals(0, cards().size());
		for (List list : lists.getSavedLists()) {
			// Every list must hold -1 as its link once its card is gone; the list's name is the
			// failure message.
			assertEquals(list.getName(), -1, list.getLinkedLoyaltyId());
		}
		lists.close();
	}

	/** Looking a saved card up by its id closes the cursor that read it. */
	@Test
	public void lookingUpACardClosesItsCursor() throws Exception {
		LoyaltyCardsDataSource ds = new LoyaltyCardsDataSource(RuntimeEnvironment.getApplication());
		ds.open();
		ds.createLoyaltyCard(new LoyaltyCard("Grocer", "CLUB12345", photo()));
		int id = cards().get(0).getId();
		final ArrayList<Cursor> read = new ArrayList<Cursor>();
		// Replaces the cursor factory of the data source's database by reflection, after the card
		// is created and its id read, so each cursor the lookup opens is recorded.
		ReflectionHelpers.setField(ReflectionHelpers.getField(ds, "mDb"), "mCursorFactory",
				(SQLiteDatabase.CursorFactory) (db, driver, table, query) -> {
					Cursor cursor = new SQLiteCursor(driver, table, query);
					read.add(cursor);
					return cursor;
				});
		assertEquals("Grocer", ds.getSavedLoyaltyCard(id).getName());
		// The first recorded cursor is the one the lookup opened; it must be closed once the card
		// is returned.
		assertTrue(read.get(0).isClosed());
		ds.close();
	}

	/** After a rotation, a scan with no scanner app installed offers the download on the shown screen. */
	@Test
	public void scanAfterRotationUsesTheShownScreen() throws Exception {
		// recreate() destroys and rebuilds the activity as a rotation does; edit.get() then
		// returns the new instance.
		ActivityController<LoyaltyEditActivity> edit = Robolectric.buildActivity(LoyaltyEditActivity.class).setup().recreate();
		// With activity checking on, starting an intent that no installed activity resolves throws
		// ActivityNotFoundException, as on a device without the scanner app.
		shadowOf(edit.get().getApplication()).checkActivities(true);
		edit.get().findViewById(R.id.scanBarcodeButton).performClick();
		Context shown = ShadowDialog.getLatestDialog().getContext();
		while (!(shown instanceof Activity)) shown = ((ContextWrapper) shown).getBaseContext();
		// The dialog's context is unwrapped, for example past a theme wrapper, down to its
		// activity, which must be the recreated one and not the destroyed one.
		assertSame(edit.get(), shown);
	}
}
