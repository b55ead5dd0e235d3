package com.solnodor.eureka.offers.loyalty;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.solnodor.eureka.offers.R;
import com.solnodor.eureka.offers.utils.Util;

import java.util.EnumMap;
import java.util.Map;

/**
 * Shows one saved loyalty card by name and draws its barcode, which is generated in the app from
 * the stored number and type.
 */
public class LoyaltyDetailFragment extends Fragment {

	// ---------- Fields
	
	private LoyaltyCard mCard;
	private LoyaltyDetailActivity mActivity;
			
	/**
	 * The alpha byte is zero, so "white" modules are fully transparent and whatever sits behind
	 * the ImageView shows through.
	 */
	private static final int WHITE = 0x00FFFFFF;
	private static final int BLACK = 0xFF000000;
	
	// ---------- LifeCycle 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Requires a "LoyaltyCard" parcelable in the arguments; getArguments() returns null
		// without them and this line throws.
		mCard = getArguments().getParcelable("LoyaltyCard");
		mActivity = (LoyaltyDetailActivity)getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.fragment_loyalty_detail, container, false);
		rootView = populateLoyaltyCardView(rootView);
		
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	// ---------- Queries
	
	public LoyaltyCard getCurrentLoyaltyCard() {
		return mCard;
	}
	
	// ---------- Private Logic
	
	private View populateLoyaltyCardView(View containerView) {
		
		// Get ids, strings, etc. from item to populate view
		String barcodeString = mCard.getBarcode();		
		
		String barcodeFormatString = mCard.getBarcodeType();
		BarcodeFormat barcodeFormat;
		
		// Default to CODE_128
		if (barcodeFormatString != null) {
			// A null or empty type falls back to CODE_128, so cards saved with no format still
			// draw.
			if (barcodeFormatString.length() == 0) {
				barcodeFormatString = BarcodeFormat.CODE_128.toString();
			}
		}
		else {
			barcodeFormatString = BarcodeFormat.CODE_128.toString();
		}
		// valueOf throws IllegalArgumentException for any name that is not a BarcodeFormat
		// constant, which fails the whole view creation.
		barcodeFormat = BarcodeFormat.valueOf(barcodeFormatString);
	
		
		final ImageView barcodeIV = (ImageView) containerView.findViewById(R.id.barcodeIV);
		final TextView barcodeNumberTV = (TextView) containerView.findViewById(R.id.barcodeNumberTV);
		barcodeNumberTV.setText(barcodeString);

		// Wait for global layout so the barcode can be drawn at the
		// measured width of the imageview
		
		final BarcodeFormat barcodeFormatFinal = barcodeFormat;
		final String barcodeStringFinal = barcodeString;
		
		// Before layout the ImageView width is 0, so encoding is delayed until the first global
		// layout pass.
		ViewTreeObserver vto = barcodeIV.getViewTreeObserver(); 
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				// Removed first so the barcode is generated once rather than on every later layout
				// pass.
				barcodeIV.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				
				try {
					int barcodeHeight;
					if (barcodeFormatFinal == BarcodeFormat.QR_CODE) {
						// The dimension is declared in px, so getDimension returns the bare
						// count, which dpToPixels below converts from dp once.
						barcodeHeight = (int)getResources().getDimension(R.dimen.loyalty_card_qr_code_height);
					}
					else {
						barcodeHeight = (int)getResources().getDimension(R.dimen.loyalty_card_barcode_height);
					}
					
					// The matrix width follows the measured view width, while the height comes
					// from resources in dp.
					Bitmap barcode = encodeAsBitmap(barcodeFormatFinal,
							barcodeStringFinal,
							barcodeIV.getWidth(),
							Util.dpToPixels(mActivity, barcodeHeight));
					
					// A null bitmap from encodeAsBitmap clears the image, and the number text
					// still shows.
					barcodeIV.setImageBitmap(barcode);
					barcodeNumberTV.setText(barcodeStringFinal);
				} catch (WriterException e) {
					e.printStackTrace();
				}
			}
		});	
		
		TextView cardNameTV = (TextView) containerView.findViewById(R.id.cardNameTV);
		cardNameTV.setText(mCard.getName());
	
		return containerView;
	}
	
	// ---------- Generate barcode and return it as bitmap (from contents string)
	
	// TODO: share code with ZXing "Encode" activity
	
	Bitmap encodeAsBitmap(BarcodeFormat format, String contents, int w, int h) throws WriterException {	
		// A null return means there is nothing to draw; callers set it straight on the ImageView.
		if (contents == null) {
			return null;
		}
		Map<EncodeHintType,Object> hints = null;
		// A null encoding leaves the hints map null, so the writer falls back to its default
		// character set.
		String encoding = guessAppropriateEncoding(contents);
		if (encoding != null) {
			hints = new EnumMap<EncodeHintType,Object>(EncodeHintType.class);
			hints.put(EncodeHintType.CHARACTER_SET, encoding);
		}
		MultiFormatWriter writer = new MultiFormatWriter();
		BitMatrix result = null;
		try {
			// Throws IllegalArgumentException when the format cannot encode the contents, for
			// example letters in a numeric-only format.
			result = writer.encode(contents, format, w, h, hints);
		}
		catch (IllegalArgumentException iae) {
			
			// TODO: there has to be some way to check if there are any unsupported
			// characters in the barcode string before encoding so as not to
			// use IllegalArgumentException in this way (maybe using judiciously constructed regex?)
			
			Log.e("error", iae.getMessage());
			iae.printStackTrace();
			return null;
		}
		
		int width = result.getWidth();
		int height = result.getHeight();
		// The size comes from the returned matrix, not from w and h, because the writer may return
		// a larger matrix than requested.
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			int offset = y * width;
			for (int x = 0; x < width; x++) {
				pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
				
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
	
	private static String guessAppropriateEncoding(CharSequence contents) {
		// Very crude at the moment
		for (int i = 0; i < contents.length(); i++) {
			// Any character above 0xFF lies outside ISO-8859-1, so UTF-8 is requested. For example
			// "café" stays on the default, but text with "€" switches to UTF-8.
			if (contents.charAt(i) > 0xFF) {
				return "UTF-8";
			}
		}
		return null;
	}
	
}
