/*
 * Shows a scannable QR code for an offer passed in the intent and logs the outcome the user
 * reports. onCreate reads the offer and an optional address index, styles the buttons, and then
 * loadBarcode picks the code source by redemption type. Type 1 is fetched asynchronously through
 * EurekaCore while a loading view shows, type 5 uses the offer's barcode, and any other type uses
 * its promo code. initBarcodeView waits for layout to size the image, then encodeAsBitmap renders
 * the string through ZXing. Every result button except cancel logs to EventLogger and
 * FlurryHelper, and all of them finish the activity.
 */
package com.solnodor.eureka.offers.offers;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.solnodor.eureka.EurekaCore;
import com.solnodor.eureka.EventLogger;
import com.solnodor.eureka.GetValpakRedemptionCallback;
import com.solnodor.eureka.Offer;
import com.solnodor.eureka.base.activity.BaseActivity;
import com.solnodor.eureka.offers.R;
import com.solnodor.eureka.offers.utils.FlurryHelper;
import com.solnodor.eureka.offers.utils.Util;

import java.util.EnumMap;
import java.util.Map;

public class RedeemActivity extends BaseActivity {

    /**
     * Zero alpha, so unset modules are drawn as fully transparent white; BLACK is opaque.
     */
    private static final int WHITE = 0x00FFFFFF;
    private static final int BLACK = 0xFF000000;

    public static final String OFFER_TO_REDEEM_KEY = "OfferToRedeem";
    public static final String SELECTED_ADDRESS_KEY = "AddressIndex";

    /**
     * Default when the intent carries no address index; it is passed unchanged to the redemption
     * code request.
     */
    public static final int NO_SELECTED_ADDRESS = -1;

    private Offer mOffer;
    private int mSelectedAddress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redeem);

        mOffer = getIntent().getParcelableExtra(OFFER_TO_REDEEM_KEY);
        mSelectedAddress = getIntent().getIntExtra(SELECTED_ADDRESS_KEY, NO_SELECTED_ADDRESS);

        initButtons();
        loadBarcode();
    }

    private void initButtons() {
        Button okButton = (Button) findViewById(R.id.okButton);
        Button acceptedButton = (Button) findViewById(R.id.acceptedButton);
        Button deniedButton = (Button) findViewById(R.id.deniedButton);
        Button cancelButton = (Button) findViewById(R.id.cancelButton);

        Typeface robotoRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");

        okButton.setTypeface(robotoRegular);
        acceptedButton.setTypeface(robotoRegular);
        deniedButton.setTypeface(robotoRegular);
        cancelButton.setTypeface(robotoRegular);
    }

    /**
     * The OK and denied buttons both log a failed redemption; only the accepted button logs
     * success.
     */
    public void okFromButton(View view) {
        EventLogger.log("Offer_Redemption_Fail", mOffer.getOfferId());
        FlurryHelper.logOfferAction("Offer_Redemption_Fail", mOffer);
        finish();
    }

    public void acceptedFromButton(View view) {
        EventLogger.log("Offer_Redemption_Success", mOffer.getOfferId());
        FlurryHelper.logOfferAction("Offer_Redemption_Success", mOffer);
        finish();
    }

    public void deniedFromButton(View view) {
        EventLogger.log("Offer_Redemption_Fail", mOffer.getOfferId());
        FlurryHelper.logOfferAction("Offer_Redemption_Fail", mOffer);
        finish();
    }

    public void cancelFromButton(View view) {
        finish();
    }

    private void loadBarcode() {

        // Clears any error left from an earlier attempt before choosing a code source.
        showError(false);

        if (mOffer.getRedemptionType() == 1) {

            showBarcode(false);
            showLoading(true);

            EurekaCore.getValpakRedemptionCode(mOffer, mSelectedAddress,
                    new GetValpakRedemptionCallback() {
                        @Override
                        public void done(String redemptionCode, Exception e) {
                            showLoading(false);
                            // Holds a log prefix for the bad-code cases; it stays null when a
                            // non-empty code arrived.
                            String errorMessagePrefix = null;

                            if (redemptionCode != null) {
                                if (redemptionCode.length() > 0) {
                                    initBarcodeView(redemptionCode);
                                } else {
                                    showError(true);
                                    errorMessagePrefix = "Redemption code empty";
                                }
                            } else {
                                showError(true);
                                errorMessagePrefix = "Redemption code null";
                            }

                            // Combines the prefix with the exception text when both exist. For
                            // example, a null code with exception message timeout logs "Redemption
                            // code null", a marker line, then timeout. A valid code with an
                            // exception logs the exception text alone, and a valid code without
                            // one logs nothing.
                            if (e != null) {
                                e.printStackTrace();
                                FlurryHelper.logValpakBarcodeRetrievalError(mOffer, 0, errorMessagePrefix != null ? errorMessagePrefix + "\nBegin error message:\n" + e.getMessage() : e.getMessage());
                            } else if (errorMessagePrefix != null) {
                                FlurryHelper.logValpakBarcodeRetrievalError(mOffer,
                                        0, errorMessagePrefix);
                            }
                        }
                    }
            );
        } else {
            // These types read a code the offer already holds, so no loading state is shown.
            if (mOffer.getRedemptionType() == 5) {
                initBarcodeView(mOffer.getBarcode());
            } else {
                initBarcodeView(mOffer.getPromoCode());
            }
        }
    }

    private void showLoading(boolean show) {
        View loadingContainer = findViewById(R.id.loadingContainer);

        if (show) {
            loadingContainer.setVisibility(View.VISIBLE);
        } else {
            loadingContainer.setVisibility(View.GONE);
        }
    }

    private void showError(boolean show) {
        View errorContainer = findViewById(R.id.errorContainer);

        if (show) {
            errorContainer.setVisibility(View.VISIBLE);
        } else {
            errorContainer.setVisibility(View.GONE);
        }
    }

    private void showBarcode(boolean show) {
        View barcodeContainer = findViewById(R.id.barcodeContainer);

        if(show) {
            barcodeContainer.setVisibility(View.VISIBLE);
        } else {
            barcodeContainer.setVisibility(View.GONE);
        }
    }

    private void initBarcodeView(final String barcodeString) {

        showBarcode(true);

        final ImageView barcodeIV = (ImageView) findViewById(R.id.barcodeIV);
        final TextView barcodeNumberTV = (TextView) findViewById(R.id.barcodeNumberTV);

        // Encoding waits until layout, when barcodeIV.getWidth() holds the real size instead of
        // zero.
        barcodeIV.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the bitmap is built once rather than on every later layout
                // pass.
                barcodeIV.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                try {
                    // Convert to ARGB
                    Bitmap bitmap = encodeAsBitmap(
                            BarcodeFormat.QR_CODE,
                            barcodeString,
                            barcodeIV.getWidth(),
                            Util.dpToPixels(RedeemActivity.this, 160.0F)
                    );

                    // If encodeAsBitmap returned null, the image is left empty while the text
                    // still shows the code.
                    barcodeIV.setImageBitmap(bitmap);
                    barcodeNumberTV.setText(barcodeString);

                } catch (WriterException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Encodes contents into a BitMatrix for the requested w by h and copies it into an ARGB_8888
     * bitmap. Returns null for null contents or when ZXing rejects the format with
     * IllegalArgumentException; a WriterException goes to the caller.
     */
    Bitmap encodeAsBitmap(BarcodeFormat format,
                                 String contents,
                                 int w,
                                 int h) throws WriterException {
        String contentsToEncode = contents;
        if (contentsToEncode == null) {
            return null;
        }
        Map<EncodeHintType,Object> hints = null;
        // A character-set hint is added only when some character needs it; otherwise hints stays
        // null and ZXing uses its default.
        String encoding = guessAppropriateEncoding(contentsToEncode);
        if (encoding != null) {
            hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            result = writer.encode(contentsToEncode, format, w, h, hints);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            Log.e("error", iae.getMessage());
            iae.printStackTrace();
            return null;
        }
        // Size is read from the matrix, not from w and h, because the writer's output can differ
        // from the requested size.
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Row-major order, matching setPixels with stride width: with width 3, module (x=1,
            // y=2) lands at index 7.
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Returns UTF-8 as soon as any character lies above 0xFF, else null. "ABC123" gives null,
     * while "€5" gives UTF-8 because € is U+20AC.
     */
    private static String guessAppropriateEncoding(CharSequence contents) {
        // Very crude at the moment
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }
}
