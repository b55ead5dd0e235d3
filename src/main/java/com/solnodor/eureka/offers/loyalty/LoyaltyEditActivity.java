/*
 * Hosts a LoyaltyEditFragment in loyalty_detail_container, swaps the action bar for a done/cancel
 * bar, and sends barcode scans back to the fragment. The fragment's scan button calls
 * IntentIntegrator.initiateScan on this activity, so the request passes through the
 * startActivityForResult override. The reply arrives in onActivityResult, which matches the masked
 * code and hands the scanned format and text to the fragment. Done calls the fragment's saveCard
 * and finishes only on success; cancel finishes without saving.
 */
package com.solnodor.eureka.offers.loyalty;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.solnodor.eureka.base.activity.BaseFragmentActivity;
import com.solnodor.eureka.offers.R;
import com.solnodor.eureka.offers.utils.Log;

public class LoyaltyEditActivity extends BaseFragmentActivity {

	// ---------- Constants
	
	private static final String TAG = "LoyaltyEditActivity";
		
	// ---------- Fields
	
	private LoyaltyEditFragment mEditFragment;
	
	private Bitmap mBitmap;
	
	// ---------- LifeCycle
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_loyalty_detail);
					
		// A null state means first creation, so the fragment is added. After recreation the
		// fragment manager has already restored the retained fragment, and adding another would
		// stack a second one in the container.
		if (savedInstanceState == null) {
						
			Bundle extras = new Bundle();
			// The intent's extras become the fragment's arguments. A "LoyaltyCard" parcelable
			// among them puts the fragment in edit mode; without it the fragment creates a new
			// card.
			extras = getIntent().getExtras(); 
			
			mEditFragment = new LoyaltyEditFragment();
			mEditFragment.setArguments(extras);
			
			getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.loyalty_detail_container, mEditFragment)
				.commit();
		}
		else {
			mEditFragment = (LoyaltyEditFragment)(getSupportFragmentManager()
				.findFragmentById(R.id.loyalty_detail_container));
		}
	}
	
	// ---------- Queries / Commands
	
	public void setBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
	}
	
	public Bitmap getBitmap() {
		return mBitmap;
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// IntentIntegrator.REQUEST_CODE is wider than the 16 bits a FragmentActivity accepts.
		super.startActivityForResult(intent, requestCode == IntentIntegrator.REQUEST_CODE ? requestCode & 0xffff : requestCode);
	}
	
	@Override
	protected void  onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	    // The code is compared in its masked form because that is what startActivityForResult
	    // sent. parseActivityResult gets the full REQUEST_CODE so that the library's own
	    // request-code check matches.
	    if(requestCode == (IntentIntegrator.REQUEST_CODE & 0xffff)) {
	    	Log.d("scan", "back from scan activity");
	        IntentResult scanResult = IntentIntegrator.parseActivityResult(IntentIntegrator.REQUEST_CODE, resultCode, data);
	        
	        if (scanResult != null) {
	        	String barcode = scanResult.getContents();	        	
    	        if(barcode != null && barcode.length() > 0) {
    	        	Log.d("scan", "Barcode: " + barcode);
    	        	mEditFragment.setScanResult(scanResult.getFormatName(), barcode);
    	        }
	        }	
	        if (resultCode == RESULT_CANCELED) {
	        	 Log.d(TAG, "Activity result canceled");
	        }
	    }
	}
	
	// ---------- Overrides
	
	@Override
	protected void setActionBar() {		
		// Bind the action bar view and click events to associated callback functions
		LayoutInflater inflater = (LayoutInflater) getActionBar()
				.getThemedContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View customActionBarView = inflater.inflate(R.layout.actionbar_done_cancel, null);
		
		customActionBarView.findViewById(R.id.actionbar_done).setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View view) {
		    	// saveCard returns false after showing a toast for empty fields or a duplicate
		    	// number, so the screen stays open for correction.
		    	if (mEditFragment.saveCard()) {
		        	// Exit the activity
		        	finish();
		        }
		    }
		});
		customActionBarView.findViewById(R.id.actionbar_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		final ActionBar actionBar = getActionBar();
		
		// The mask covers custom, home and title, and only custom is set, so the custom bar
		// replaces the icon and the default title.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
		        ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE ); 
		actionBar.setCustomView(customActionBarView,
		        new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
		                ActionBar.LayoutParams.MATCH_PARENT));
	}
	
	@Override
	public void setTitle(CharSequence title) {
		// The title goes into the custom bar's titleTV, so this needs setActionBar to have
		// installed the custom view first.
		final ActionBar ab = getActionBar();
		TextView titleTV = (TextView)ab.getCustomView().findViewById(R.id.titleTV);
		titleTV.setText(title);
	}
	
}
