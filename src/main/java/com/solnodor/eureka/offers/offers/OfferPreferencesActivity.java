/*
 * Shows the offer-interest settings screen from an XML preference resource, with a custom
 * action-bar title and Up navigation. On creation it collects the titles of the six checked
 * interest boxes into mInterests. Each box's change listener keeps that list in step and sets
 * mPrefsChanged. When the activity stops after a change, the list goes to the server through
 * EurekaCore.sendUserData, and it is cached locally only when the server answers true.
 */
package com.solnodor.eureka.offers.offers;

import android.app.ActionBar;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import com.solnodor.eureka.EurekaCore;
import com.solnodor.eureka.SendUserDataCallback;
import com.solnodor.eureka.UserData;
import com.solnodor.eureka.offers.R;
import com.solnodor.eureka.offers.utils.Util;

import java.util.ArrayList;

public class OfferPreferencesActivity extends PreferenceActivity{

	/*Instance Members*/
	private boolean mPrefsChanged = false;
	/**
	 * Holds display titles, not preference keys, of the checked boxes; it must be created before
	 * setCheckBoxPreferences fills it.
	 */
	private ArrayList<String> mInterests;

	/*Lifecycle Methods*/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.offer_preferences);
		setActionBar();
		getListView().setSelector(R.drawable.longpress_selectable_background_eureka);
		mInterests = new ArrayList<String>();
		setCheckBoxPreferences();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any other item is still reported as handled by the return below.
		if (item.getItemId() == android.R.id.home) finish();

		return true;
	}

	@Override
	public void onStop(){
		super.onStop();

		// Any toggle sets the flag, even one back to the starting state, and nothing here clears
		// it, so each later onStop of this instance sends again.
		if(mPrefsChanged){
			Log.d("offer prefs", "interests changed");
			for(String interest : mInterests) Log.d("offer prefs", "interested in: " + interest);
			UserData userData = new UserData();
			userData.setInterests(mInterests);
			EurekaCore.sendUserData(userData, new SendUserDataCallback() {
				@Override
				public void done(Boolean responseValue, Exception error) {
					// The local cache is written only when the server reports true; an error is
					// only printed.
					if(responseValue){
						Util.cacheUserInterests(OfferPreferencesActivity.this, PreferenceManager.getDefaultSharedPreferences(
								OfferPreferencesActivity.this).edit(), mInterests);
					}

					if(error != null) error.printStackTrace();
				}
			});
		}
	}

	/*Private Helpers*/
	@SuppressWarnings("deprecation")
	private void setActionBar(){
		ActionBar ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayShowCustomEnabled(true);
		ab.setCustomView(R.layout.action_bar);

		TextView titleTV = (TextView)ab.getCustomView().findViewById(R.id.titleTV);
		titleTV.setText(getTitle());
	}

	@SuppressWarnings("deprecation")
	private void setCheckBoxPreferences(){
		// Keys come from the label string resources, so each checkbox key in the XML must equal
		// its label text for findPreference to find it.
		CheckBoxPreference[] interests = new CheckBoxPreference[]{
				(CheckBoxPreference)findPreference(getKey(R.string.shopping_label)),
				(CheckBoxPreference)findPreference(getKey(R.string.entertainment_label)),
				(CheckBoxPreference)findPreference(getKey(R.string.travel_label)),
				(CheckBoxPreference)findPreference(getKey(R.string.food_label)),
				(CheckBoxPreference)findPreference(getKey(R.string.fashion_label)),
				(CheckBoxPreference)findPreference(getKey(R.string.technology_label))
		};
		for(CheckBoxPreference pref : interests){
			if(pref.isChecked()) mInterests.add(pref.getTitle().toString());

			pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Set before the type check, so any change counts as a change.
					mPrefsChanged = true;
					if(newValue instanceof Boolean){
						String title = preference.getTitle().toString();
						boolean checked = (Boolean)newValue;
						if(checked){
							// The contains checks keep each title in the list at most once.
							if(!mInterests.contains(title)) mInterests.add(title);
						}
						else if(mInterests.contains(title)) mInterests.remove(title);
					}

					// Returning true lets the checkbox store the new value.
					return true;
				}
			});
		}
	}

	@SuppressWarnings("deprecation")
	private String getKey(int resId){
		return getResources().getString(resId);
	}
}
