/*
 * Shows one loyalty card through LoyaltyDetailFragment and, unless the screen was opened from a
 * list, offers edit and delete in the menu. The card and the from-list flag arrive as intent
 * extras on first creation and are kept across recreation through onSaveInstanceState. Delete asks
 * for confirmation, removes the row, broadcasts the id with the action and key
 * LoyaltyCardsDeletedReceiver handles, and logs the event. Edit hands the card to
 * LoyaltyEditActivity and closes this screen.
 */
package com.solnodor.eureka.offers.loyalty;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;

import com.solnodor.eureka.EventLogger;
import com.solnodor.eureka.base.activity.BaseFragmentActivity;
import com.solnodor.eureka.offers.R;
import com.solnodor.eureka.offers.utils.FlurryHelper;

import java.util.ArrayList;

public class LoyaltyDetailActivity extends BaseFragmentActivity {
	
	private LoyaltyCard mCard;
	/**
	 * True when opened from a list; it hides the menu and turns on view logging.
	 */
	private boolean mFromList;
	public static final String LOYALTY_CARD_KEY = "LoyaltyCard";
	public static final String FROM_LIST_KEY = "FromList";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loyalty_detail);
		
		// savedInstanceState is non-null when there is fragment state
		// saved from previous configurations of this activity
		// (e.g. when rotating the screen from portrait to landscape).
		// In this case, the fragment will automatically be re-added
		// to its container so we don't need to manually add it.
		if (savedInstanceState == null) {
			Bundle arguments = new Bundle();
			
			// get the list info to display and pass it to the fragment
			arguments = getIntent().getExtras();
			// The fragment gets this same extras bundle, so it can read the card under the same
			// key.
			mCard = arguments.getParcelable(LOYALTY_CARD_KEY);
			mFromList = arguments.getBoolean(FROM_LIST_KEY, false);
			
			if (mFromList) {
				EventLogger.log("Card_Viewed", mCard.getName());
				FlurryHelper.logCardAction("Card_Viewed", mCard);
			}
			
			LoyaltyDetailFragment fragment = new LoyaltyDetailFragment();
			fragment.setArguments(arguments);

			getSupportFragmentManager().beginTransaction().add(R.id.loyalty_detail_container, 
							fragment).commit();
		} else {
			// Restores both fields written by onSaveInstanceState, since the fragment restores
			// itself but these fields do not.
			mCard = savedInstanceState.getParcelable(LOYALTY_CARD_KEY);
			mFromList = savedInstanceState.getBoolean(FROM_LIST_KEY, false);
		}
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
    	outState.putBoolean(FROM_LIST_KEY, mFromList);
    	outState.putParcelable(LOYALTY_CARD_KEY, mCard);
    	super.onSaveInstanceState(outState);
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		// if fromList, then don't load any options
		if (!mFromList) {
			getMenuInflater().inflate(R.menu.activity_loyalty_detail, menu);
			return true;
		}
		
		// Returning false keeps the options menu from being shown.
		return false;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean toReturn = true;
		switch (item.getItemId()) {
		case R.id.menu_edit_loyalty_card:
			Intent intent = new Intent(this, LoyaltyEditActivity.class);
			intent.putExtra(LOYALTY_CARD_KEY, mCard);
			startActivity(intent);
			// Finishes so that this screen is not left beneath the edit screen.
			finish();
			break;
		case R.id.menu_delete_loyalty_card:
			// Wraps the activity in the Holo light dialog theme so that the dialog takes that look
			// whatever the activity's theme is.
			ContextThemeWrapper context = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog);
			Resources res = getResources();
			String dialogTitle = res.getString(R.string.delete_loyalty_warning_title);
			String dialogMessage = res.getString(R.string.delete_loyalty_warning_message);

			String positiveText = res.getString(R.string.dialog_ok);
			String negativeText = res.getString(R.string.dialog_cancel);
			Drawable alertIcon = res.getDrawable(R.drawable.ic_alert);

			AlertDialog dialog = new AlertDialog.Builder(context)
					.setTitle(dialogTitle)
					.setMessage(dialogMessage)
					.setIcon(alertIcon)
					.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							LoyaltyDetailActivity.this.deleteLoyaltyCard();
							finish();
						}

					})
					.setNegativeButton(negativeText,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
							.setCancelable(true).create();
			dialog.show();
			break;
		case android.R.id.home: 
			finish();
			break;
		default:
			toReturn = super.onOptionsItemSelected(item);
		}

		return toReturn;
	}
	
	/**
	 * Opens its own data source and closes it right after the delete. The id list holds the single
	 * id in the format LoyaltyCardsDeletedReceiver reads. Logging uses mCard, which still holds
	 * the name in memory after the row is gone.
	 */
	public void deleteLoyaltyCard() {
		LoyaltyCardsDataSource lds = new LoyaltyCardsDataSource(this);
		lds.open();
		int cardId = mCard.getId();
		lds.deleteLoyaltyCard(cardId);
		lds.close();

		// send broadcast that card was deleted
		ArrayList<Integer> cardIds = new ArrayList<Integer>();
		cardIds.add(cardId);
		Intent loyaltyCardsDeletedIntent = new Intent();
		loyaltyCardsDeletedIntent.setAction(LoyaltyCardsDeletedReceiver.LOYALTY_CARDS_DELETED_ACTION);
		loyaltyCardsDeletedIntent.putIntegerArrayListExtra(LoyaltyCardsDeletedReceiver.CARD_IDS_DELETED_KEY, cardIds);
		sendBroadcast(loyaltyCardsDeletedIntent);
		
		EventLogger.log("Card_Deleted", mCard.getName());
		FlurryHelper.logCardAction("Card_Deleted", mCard);
	}
	
}
