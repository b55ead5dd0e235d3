/*
 * Provides the form for creating a loyalty card, or for editing one passed in as the "LoyaltyCard"
 * argument, and stores the result through LoyaltyCardsDataSource. The instance is retained, so the
 * open data source, the card, a new photo and a scanned barcode type survive rotation while
 * populateEditCardView rebuilds the view. A photo comes back through onActivityResult and is
 * scaled to the card size; a scan comes back through the activity, which calls setScanResult. The
 * host's done button calls saveCard, which validates the fields, rejects duplicate numbers, then
 * updates or creates the card.
 */
package com.solnodor.eureka.offers.loyalty;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.solnodor.eureka.EventLogger;
import com.solnodor.eureka.offers.R;
import com.solnodor.eureka.offers.utils.FlurryHelper;

public class LoyaltyEditFragment extends Fragment {
	
	// ---------- Constants
	
	private static final int REQUEST_CODE_CAMERA = 37;
	private static final int REQUEST_CODE_CROP = 38;
	
    private static final String TAG = "LoyaltyEditFragment";
    
	// ---------- Fields
    
    private LoyaltyCardsDataSource mDataSource;
	private LoyaltyCard mCard;
	private LoyaltyEditActivity mActivity;
	
	/**
	 * True when a card was passed in; saveCard then updates that card instead of creating a new
	 * one.
	 */
	private boolean mEditing;
	
	private ImageView mCardIV;
	
	/**
	 * Holds the scaled camera photo on the retained instance, so populateEditCardView can show it
	 * again after the view is rebuilt.
	 */
	private Bitmap mBitmap;
	/**
	 * Stays null unless a scan happened during this session; an edit without a scan keeps the
	 * card's type.
	 */
	private String mBarcodeType = null;
		
	// TODO: get rid of this, shouldn't need any field that keeps rootView alive
	private View rootView;
		
	private EditText mBarcodeET;
	
	// ---------- LifeCycle
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		if (args != null) {
			mCard = args.getParcelable("LoyaltyCard");
		}
		
		// The instance is retained across rotation, so onCreateView takes mActivity again from
		// each new activity.
		mEditing = mCard != null;
		
		mActivity = (LoyaltyEditActivity)getActivity();
		
		mDataSource = new LoyaltyCardsDataSource(mActivity);
		// Opened here and closed in onDestroy. Because the instance is retained, onDestroy runs
		// only when the fragment goes away for good, so one connection serves the whole session.
		mDataSource.open();
		
		setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {

		mActivity = (LoyaltyEditActivity)getActivity();
		View view = inflater.inflate(R.layout.fragment_loyalty_edit_new, container, false);
		rootView = populateEditCardView(view);
		
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Log.d("barcode test", "Req code: " + requestCode + "; result code: " + resultCode);
	    
		if (requestCode == REQUEST_CODE_CAMERA) {
	    	if (resultCode == Activity.RESULT_OK) {					
				// Without an output location the camera returns a small bitmap in the "data"
				// extra. It is scaled to 260x169 and kept in mBitmap so the photo survives a
				// rebuilt view.
				Bitmap photo = (Bitmap)data.getExtras().get("data");
				if (photo != null) {
					mBitmap = getFormattedBitmap(photo);
					mCardIV.setImageBitmap(getFormattedBitmap(photo));
				}
				Log.d(TAG, "Activity result canceled");
	    	}
	    }
		else if (requestCode == REQUEST_CODE_CROP) {
		
			if (resultCode == Activity.RESULT_OK) {	
				// The crop result is only shown here; saveCard later takes whatever bitmap mCardIV
				// displays.
				Bitmap bitmap = (Bitmap) data.getExtras().getParcelable("data");
				mCardIV.setImageBitmap(bitmap);
			}
			else if (resultCode == Activity.RESULT_CANCELED) {
		    	Log.d(TAG, "Activity result canceled");
			}
			
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mDataSource.close();
	}
	
	// ---------- Queries / Commands
		
	public void setScanResult(String barcodeType, String barcode) {
		// The format name from the scanner is held until saveCard, where it becomes the card's
		// barcode type.
		mBarcodeType = barcodeType;
		mBarcodeET.setText(barcode);
	}
	
	public LoyaltyCard getCurrentLoyaltyCard() {
		return mCard;
	}
	
	// ---------- Private Logic
	
	private View populateEditCardView(View containerView) {
		// Fonts		
		Typeface robotoLight = Typeface.createFromAsset(mActivity.getAssets(), "fonts/Roboto-Light.ttf");
		final EditText cardNameET = (EditText) containerView.findViewById(R.id.cardNameET);
		cardNameET.setTypeface(robotoLight);
		
		mCardIV = (ImageView) containerView.findViewById(R.id.cardIV);
		mBarcodeET = (EditText)containerView.findViewById(R.id.cardNumberET);
		mBarcodeET.setTypeface(robotoLight);
	
		// When editing, the fields start with the card's values and the cursors sit at the end of
		// the text.
		if (mCard != null) {
			mCardIV.setImageBitmap(mCard.getBitmap());
			cardNameET.setText(mCard.getName());
			cardNameET.setSelection(cardNameET.getText().length());
			
			cardNameET.requestFocus();
			
			mBarcodeET.setText(mCard.getBarcode());
			mBarcodeET.setSelection(mBarcodeET.getText().length());
		}
		
		// This runs after the card's stored image is set, so a photo taken this session wins over
		// the stored one.
		if (mBitmap != null) {
			mCardIV.setImageBitmap(mBitmap);
		}
		
		ImageButton newPictureButton = (ImageButton) containerView.findViewById(R.id.newPictureButton);
		newPictureButton.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View view) {
				newCardImageFromCamera();
			}
		});
		
		Button scanBarcodeButton = (Button) containerView.findViewById(R.id.scanBarcodeButton);
		scanBarcodeButton.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/Roboto-Regular.ttf"));
		scanBarcodeButton.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View view) {
				// The scan is started on the activity, so its result reaches
				// LoyaltyEditActivity.onActivityResult rather than this fragment.
				IntentIntegrator.initiateScan(mActivity);
			}
		});
		
		return containerView;
	}
	
	private void newCardImageFromCamera() {
		if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			startActivityForResult(intent, REQUEST_CODE_CAMERA);
		}
		else {
			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			startActivityForResult(cameraIntent, REQUEST_CODE_CAMERA);
		}		
	}
	
	/**
	 * The size is fixed and the source aspect ratio is not kept; for example, a 160x120 thumbnail
	 * is stretched to 260x169 pixels. Passing false turns off filtering.
	 */
	private Bitmap getFormattedBitmap(Bitmap bmp) {
		// Scale bitmap to the card image size
		return Bitmap.createScaledBitmap(bmp,
				260,
				169, false);
	}
	
	/**
	 * Returns true only after a card has been updated or created; each rejected case shows a toast
	 * and returns false.
	 */
	public boolean saveCard() {
		
		// Get pointers to views from rootView
		EditText cardNameET = (EditText) rootView.findViewById(R.id.cardNameET);
		
		String msg = "Please fill in all fields to create a new loyalty card";
		
		// handle case of malformed inputs
		if (cardNameET.getText() == null || mBarcodeET.getText() == null) {
			toast(msg);
		}
		else if (!(cardNameET.getText().toString().length() > 0
				&& mBarcodeET.getText().toString().length() > 0)) {
			toast(msg);
		}
		else {
			final String cardName = cardNameET.getText().toString();
			final String cardNumber = mBarcodeET.getText().toString();
			// The image saved is whatever mCardIV currently displays: the card's old image, a new
			// photo or a crop result.
			final Bitmap cardImage = ((BitmapDrawable)mCardIV.getDrawable()).getBitmap();			
			
			if (mEditing) {
				// Name and image are set on mCard before the duplicate check, so they change in
				// memory even when the save is then refused.
				mCard.setName(cardName);				
				mCard.setBitmap(cardImage);
				
				// Only a changed number is checked for duplicates. Otherwise the card's own
				// unchanged number, say 1234 kept as 1234, would be found and block its own
				// update.
				boolean barcodeChanged = cardNumber.equals(mCard.getBarcode()) ? false : true;
				
				if (barcodeChanged && mDataSource.barcodeAlreadyExists(cardNumber)) {
					toast("A loyalty card with this number has already been saved");
				}				
				else {
					mCard.setBarcode(cardNumber);
					if (mBarcodeType != null) mCard.setBarcodeType(mBarcodeType);
					
					mDataSource.updateLoyaltyCard(mCard);
					
					FlurryHelper.logCardAction("Card_Modified", mCard);
					return true;
				}
			}
			else {
				// check for duplicate barcode
				if (!mDataSource.barcodeAlreadyExists(cardNumber)) {
					LoyaltyCard cardToSave = new LoyaltyCard(cardName, cardNumber, cardImage);
					// A number typed by hand leaves mBarcodeType null; the detail screen then
					// falls back to CODE_128 when drawing it.
					cardToSave.setBarcodeType(mBarcodeType);
					
					mDataSource.createLoyaltyCard(cardToSave);
					EventLogger.log("Card_Created", cardToSave.getName());
					
					FlurryHelper.logCardAction("Card_Created", cardToSave);
					return true;
				}
				else {
					toast("A loyalty card with this number has already been saved");
				}			
			}
		}
		
		return false;
	}
	
	private void toast(String msg) {
		Toast.makeText(mActivity, msg, Toast.LENGTH_LONG).show();
	}

}
