package com.solnodor.eureka.base.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.widget.TextView;

import com.solnodor.eureka.offers.R;

/**
 * Support FragmentActivity with the custom action bar (R.layout.action_bar: titleTV and loading)
 * and Up enabled. Subclasses that need another bar override setActionBar, which onCreate calls.
 */
public class BaseFragmentActivity extends FragmentActivity {

	/*Lifecycle Methods*/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBar();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/*Protected Helpers*/
	protected void setActionBar() {
		ActionBar ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayShowCustomEnabled(true);
		ab.setCustomView(R.layout.action_bar);

		TextView titleTV = (TextView) ab.getCustomView().findViewById(R.id.titleTV);
		titleTV.setText(getTitle());
	}
}
