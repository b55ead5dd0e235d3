/*
 * Starts the app as a phone with GPS on and a known last fix, then launches MainActivity. It waits
 * for the offers grid and the stored opt-in state, prints every visible text and saves the window
 * as a PNG. The phone and stub servers come from SprintPhoneApplication, named in @Config. Native
 * graphics mode makes the draw call fill the bitmap with rendered pixels.
 */
package com.solnodor.eureka.offers;

import static com.solnodor.eureka.StubServers.await;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The host's part of the start command (run.sh): the app starts on a Sprint phone, its GPS on in
 * Kansas City, and launches MainActivity as the launcher does; then the opt-in state that start-up
 * stored and the texts on the screen are printed and the screen is saved as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp-xhdpi", application = SprintPhoneApplication.class)
public class Launch {

	@Test
	public void launch() throws Exception {
		Location place = new Location(LocationManager.GPS_PROVIDER);
		place.setLatitude(38.93);
		place.setLongitude(-94.65);
		ShadowLocationManager locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE));
		// The provider is enabled and given its last fix before the activity is built, so start-up
		// already finds a location.
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, place);
		// setup() takes the activity through create, start, resume and visible.
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Offers arrive asynchronously from the stub server. await idles the main looper until the
		// grid has an adapter with at least one item.
		await(() -> {
			GridView offers = (GridView) activity.findViewById(R.id.offersLV);
			return offers != null && offers.getAdapter() != null && offers.getAdapter().getCount() > 0;
		});
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// Start-up writes the opt-in key on its own path, so it gets its own wait. The false
		// default never applies here, because the key is known to exist.
		await(() -> prefs.contains("OptedIn"));
		System.out.println("Opt-in state stored at start-up: OptedIn=" + prefs.getBoolean("OptedIn", false));
		View screen = activity.getWindow().getDecorView();
		printTexts(screen);
		// The bitmap takes the decor view's laid-out size, which follows the w400dp-h720dp screen
		// at xhdpi density.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to target/screen.png");
	}

	/**
	 * Walks the view tree depth-first. A view that is not VISIBLE is skipped along with its whole
	 * subtree, and empty texts are not printed.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
		}
	}
}
