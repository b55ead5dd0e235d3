/*
 * Provides a TextView that sets its typeface from a custom XML attribute, loading the matching
 * font file from the app's assets. Constructors that receive attributes read the typeface integer
 * and look it up in a cache shared by all instances. A font is created from assets only on a cache
 * miss. createTypeface maps each integer constant to one font path and rejects any other value.
 */
package com.solnodor.eureka.offers.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.TextView;

import com.solnodor.eureka.offers.R;

public class RobotoTextView extends TextView {
	// list of all fonts embedded into library
	public static final int ROBOTO_THIN = 0;
	public static final int ROBOTO_THIN_ITALIC = 1;
	public static final int ROBOTO_LIGHT = 2;
	public static final int ROBOTO_LIGHT_ITALIC = 3;
	public static final int ROBOTO_REGULAR = 4;
	public static final int ROBOTO_ITALIC = 5;
	public static final int ROBOTO_MEDIUM = 6;
	public static final int ROBOTO_MEDIUM_ITALIC = 7;
	public static final int ROBOTO_BOLD = 8;
	public static final int ROBOTO_BOLD_ITALIC = 9;
	public static final int ROBOTO_BLACK = 10;
	public static final int ROBOTO_BLACK_ITALIC = 11;
	public static final int ROBOTO_CONDENSED = 12;
	public static final int ROBOTO_CONDENSED_ITALIC = 13;
	public static final int ROBOTO_CONDENSED_BOLD = 14;
	public static final int ROBOTO_CONDENSED_BOLD_ITALIC = 15;
	public static final int ROBOTOSLAB_THIN = 16;
	public static final int ROBOTOSLAB_LIGHT = 17;
	public static final int ROBOTOSLAB_REGULAR = 18;
	public static final int ROBOTOSLAB_BOLD = 19;

	// cache for loaded fonts
	private static final SparseArray<Typeface> mTypefaces = new SparseArray<Typeface>(16);

	/**
	 * Without attributes no typeface is applied, so the view keeps the default TextView typeface.
	 */
	public RobotoTextView(Context context) {
		super(context);
	}

	public RobotoTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		parseAttributes(context, attrs);
	}

	public RobotoTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		parseAttributes(context, attrs);
	}

	// parse TypedArray and extract the attributes
	private void parseAttributes(Context context, AttributeSet attrs) {
		// In the layout editor the font lookup is skipped and the view renders with the default
		// typeface.
		if (isInEditMode()) {
			return;
		}

		TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.RobotoTextView);

		// A missing attribute defaults to 0, which is ROBOTO_THIN.
		int typefaceValue = values.getInt(R.styleable.RobotoTextView_typeface, 0);
		// The array is recycled as soon as the one value is read, since only the int is used
		// afterwards.
		values.recycle();

		setTypeface(obtainTypeface(context, typefaceValue));
	}

	// load specific typeface from assets if needed and cache it
	// Or just simply return an already cached instance
	private Typeface obtainTypeface(Context context, int typefaceValue) throws IllegalArgumentException {
		// The cache is keyed by the attribute integer. The first view with value 8 loads
		// Roboto-Bold.ttf and stores it, and later views with 8 reuse that Typeface.
		Typeface typeface = mTypefaces.get(typefaceValue);
		if (typeface == null) {
			// For an unmapped value createTypeface throws before anything is stored, so the
			// exception reaches the constructor and the cache is left unchanged.
			typeface = createTypeface(context, typefaceValue);
			mTypefaces.put(typefaceValue, typeface);
		}

		return typeface;
	}

	// creating a typeface instance for corresponding integer constant
	// those integer constants are using for create analog of enumeration in
	// attrs.xml
	public static Typeface createTypeface(final Context context, final int typefaceValue) throws IllegalArgumentException {
		// Each call creates a new Typeface from assets; reuse happens only through obtainTypeface.
		Typeface typeface = null;
		// loading font from assets
		switch (typefaceValue) {
			case ROBOTO_THIN:
				typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Thin.ttf");
				break;
			case ROBOTO_THIN_ITALIC:
				typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-ThinItalic.ttf");
				break;
			case ROBOTO_LIGHT:
				typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
				break;
			case ROBOTO_LIGHT_ITALIC:
				typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-LightItalic.ttf");
				break;
			case ROBOTO_REGULAR:
				typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
				break;
			case ROBOTO_ITALIC:
				typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Italic.ttf");
				break;
			case ROBOTO_MEDIUM:
				typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
				break;
			case ROBOTO_MEDIUM_ITALIC:
				typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-MediumItalic.ttf");
				break;
			case ROBOTO_BOLD:
				typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf");
				break;
			case ROBOTO_BOLD_ITALIC:
				typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-BoldItalic.ttf");
				break;
			case ROBOTO_BLACK:
				typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Black.ttf");
				break;
			case ROBOTO_BLACK_ITALIC:
				typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-BlackItalic.ttf");
				break;
			case ROBOTO_CONDENSED:
				typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Condensed.ttf");
				break;
			case ROBOTO_CONDENSED_ITALIC:
				typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-CondensedItalic.ttf");
				break;
			case ROBOTO_CONDENSED_BOLD:
				// The condensed bold file names put Bold before Condensed, the reverse of the
				// constant names.
				typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-BoldCondensed.ttf");
				break;
			case ROBOTO_CONDENSED_BOLD_ITALIC:
				typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-BoldCondensedItalic.ttf");
				break;
			case ROBOTOSLAB_THIN:
				typeface = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoSlab-Thin.ttf");
				break;
			case ROBOTOSLAB_LIGHT:
				typeface = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoSlab-Light.ttf");
				break;
			case ROBOTOSLAB_REGULAR:
				typeface = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoSlab-Regular.ttf");
				break;
			case ROBOTOSLAB_BOLD:
				typeface = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoSlab-Bold.ttf");
				break;
			default:
				// Any value outside 0 to 19, for example 20, ends here.
				throw new IllegalArgumentException("Unknown `typeface` attribute value " + typefaceValue);
		}
		// Every mapped case assigns a Typeface before breaking, so the result comes straight from
		// createFromAsset.
		return typeface;
	}
}
