package com.solnodor.eureka.offers;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.galvilor.privacy.PermissionType;
import com.galvilor.privacy.SolnodorPrivacyManager;
import com.solnodor.eureka.EventLogger;
import com.solnodor.eureka.base.activity.BaseActivity;
import com.solnodor.eureka.offers.privacymanager.AppStartupPrivacyCallback;
import com.solnodor.eureka.offers.utils.FlurryHelper;

/**
 * Settings screen (res/xml/preferences.xml). The opt-in box uses the keys AppStartupPrivacyCallback
 * stores; a change is sent to the privacy server and the box only moves when the server accepts it.
 */
public class PreferencesActivity extends PreferenceActivity{

	/*Static Members*/
	private static final String OPTED_IN_KEY = "OptedIn";
	private static final String INELIGIBLE_KEY = "Ineligible";
	private static final String NOT_SUPPORTED_KEY = "NotSupported";

	/*Instance Members*/
	private CheckBoxPreference mOptInPref;

	/*Lifecycle Methods*/
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		BaseActivity.installActionBar(this);
		getListView().setSelector(R.drawable.longpress_selectable_background_eureka);
		setOptInPreference();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item is reported as handled, so no other menu item reaches the superclass.
		if (item.getItemId() == android.R.id.home) finish();

		return true;
	}

	/*Private Helpers*/
	@SuppressWarnings("deprecation")
	private void setOptInPreference(){
		// The key must match the check box in res/xml/preferences.xml; otherwise findPreference
		// returns null and the calls below throw.
		mOptInPref = (CheckBoxPreference)findPreference(OPTED_IN_KEY);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// When either flag is already set, the box is disabled and gets no listener, so it can
		// never send a request.
		if(prefs.getBoolean(NOT_SUPPORTED_KEY, false) || prefs.getBoolean(INELIGIBLE_KEY, false)){
			disableOptIn();
			return;
		}

		mOptInPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				SolnodorPrivacyManager.setPermission(PreferencesActivity.this, getPackageName(),
						(Boolean)newValue, PermissionType.MobileActivity, new OptInCallback());

				// The box is set by the callback once the server has answered.
				return false;
			}
		});
	}

	private void disableOptIn(){
		mOptInPref.setEnabled(false);
		mOptInPref.setSummary(R.string.pref_opt_in_unavailable);
	}

	/*Inner Classes*/
	/**
	 * Stores NotSupported and Ineligible as the start-up callback does, and applies an accepted
	 * change to the box.
	 */
	private class OptInCallback extends AppStartupPrivacyCallback {

		public OptInCallback() {
			super(PreferencesActivity.this);
		}

		@Override
		public void setPermissionResponse(int status, boolean value) {
			// Only a successful answer moves the box and logs the event. Any other status leaves
			// the box as it was, because onPreferenceChange returned false.
			if(status == STATUS_SUCCESS){
				mOptInPref.setChecked(value);
				EventLogger.log(value ? EventLogger.EVENT_USER_OPT_IN : EventLogger.EVENT_USER_OPT_OUT);
				FlurryHelper.logOptInEvent(value);
			}
		}

		@Override
		public void onIneligible() {
			super.onIneligible();
			// This covers the screen that is already open. Later visits take the early return in
			// setOptInPreference when the flag is stored.
			disableOptIn();
		}

		@Override
		public void onNotSupported() {
			super.onNotSupported();
			disableOptIn();
		}
	}
}
