package com.solnodor.eureka.base.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

/**
 * Support FragmentActivity with the custom action bar (R.layout.action_bar: titleTV and loading)
 * and Up enabled. Subclasses that need another bar override setActionBar, which onCreate calls.
 */
public class BaseFragmentActivity extends FragmentActivity {

	/*Lifecycle Methods*/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This runs before the subclass's own onCreate body, so an override must not rely on
		// fields that body sets.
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
		BaseActivity.installActionBar(this);
	}
}
