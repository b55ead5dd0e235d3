package com.solnodor.eureka.base.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.solnodor.eureka.offers.R;

/**
 * Activity with the custom action bar (R.layout.action_bar: titleTV and loading) and Up enabled.
 * The bar is installed in onCreate, so subclasses can use its views right after super.onCreate.
 */
public class BaseActivity extends Activity {

	/*Lifecycle Methods*/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		installActionBar(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up just finishes, returning to whatever started this activity rather than to a fixed
		// parent.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/*Helpers*/
	public static void installActionBar(Activity activity) {
		// The theme must provide an action bar, since getActionBar returns null without one.
		ActionBar ab = activity.getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayShowCustomEnabled(true);
		ab.setCustomView(R.layout.action_bar);

		TextView titleTV = (TextView) ab.getCustomView().findViewById(R.id.titleTV);
		// Shows the activity's title as it stands now, usually its manifest label.
		titleTV.setText(activity.getTitle());
	}
}
