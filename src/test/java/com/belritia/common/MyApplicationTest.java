/*
 * Robolectric tests of MyApplication, reached through the application the runner creates from the
 * manifest. They check start-up state, the key and uid that generateKey derives from an id and the
 * app mode, the network check, the preference writers, MD5, layout-listener removal and the custom
 * toast view. The uid arrives later than start-up, so the first test polls for it.
 */
package com.belritia.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

	private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

	/** The host starts the app from the manifest; the uid arrives from the advertising id. */
	@Test
	public void startsAndGeneratesUid() throws InterruptedException {
		assertEquals("Belritia Common", MyApplication.appName);
		assertEquals("1.0", app.appVersion);
		assertNotNull(app.mDisplayMetrics);
		assertNotNull(app.byzantineTypeface);
		assertNotNull(app.getPrefs());
		// The second-to-last font has sample text Gold, so the font list must already be filled
		// when the application has started.
		assertEquals("Gold", AppState.fontList.get(AppState.fontList.size() - 2).sampleText);
		assertEquals(0, AppState.fontSelected);

		// Polls at most 250 times at 20 ms, about 5 seconds, idling the main looper each round so
		// work posted to it runs; stops as soon as keyStream holds a value.
		for (int i = 0; i < 250 && !app.keyStream.hasValue(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		String uid = app.keyStream.getValue();
		assertEquals(uid, AppState.appUid);
		// Dashes are removed, as in the key test below, before the id goes to generateKey.
		String adId = AdvertisingIdClient.getAdvertisingIdInfo(app).getId().replace("-", "");
		// generateKey runs again here, yet appUid must still equal uid, so the same id must give
		// the same uid.
		assertEquals(AppState.appKey, app.generateKey(adId));
		assertEquals(uid, AppState.appUid);
	}

	@Test
	public void generateKeyByAppModeAndPadsShortIds() {
		// generateKey returns the key and also sets AppState.appUid and pushes the same uid into
		// keyStream.
		assertEquals("6b0f693e198cb1d", app.generateKey("38400000-8cf0-11bd-b23e-10b96e40000d".replace("-", "")));
		assertEquals("713001902492489", AppState.appUid);
		assertEquals("713001902492489", app.keyStream.getValue());
		// A three-character id still gives a uid, 14 digits long against 15 for the full id,
		// rather than failing.
		app.generateKey("abc");
		assertEquals("71367815173482", AppState.appUid);

		// The same id gives a different key and uid once the mode changes, so appMode is an input
		// to generateKey.
		app.appMode = AppState.AppMode.ISOKRATIS;
		assertEquals("a65c9c9df0f0137", app.generateKey("38400000-8cf0-11bd-b23e-10b96e40000d".replace("-", "")));
		assertEquals("413005503129240", AppState.appUid);
	}

	@Test
	public void networkConnectedOnlyWithActiveConnectedNetwork() {
		assertTrue(MyApplication.isNetworkConnected());
		// The default Robolectric network is active and connected; with no active NetworkInfo the
		// check must report false.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(MyApplication.isNetworkConnected());
	}

	@Test
	public void prefsMd5AndLayoutListener() {
		app.saveBoolean("b", true);
		app.saveInt("i", 7);
		app.saveString("s", "x");
		assertTrue(app.getPrefs().getBoolean("b", false));
		assertEquals(7, app.getPrefs().getInt("i", 0));
		assertEquals("x", app.getPrefs().getString("s", ""));
		// Lowercase hex MD5 of abc, the standard test vector.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", app.md5("abc"));

		View view = new View(app);
		boolean[] called = {false};
		ViewTreeObserver.OnGlobalLayoutListener listener = () -> called[0] = true;
		view.getViewTreeObserver().addOnGlobalLayoutListener(listener);
		MyApplication.removeLayoutListener(view, listener);
		// The listener was removed before this dispatch, so it must not run.
		view.getViewTreeObserver().dispatchOnGlobalLayout();
		assertFalse(called[0]);
	}

	@Test
	public void toastsShowTheirTextInTheCustomView() {
		// Both toast forms must put their text in R.id.toast_text of the custom view; the test
		// reads it back from there.
		app.showToastResource(R.string.app_name, true, app);
		assertEquals("Belritia Common", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString());
		app.showToastMessage("Hello", false, app);
		assertEquals("Hello", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString());
	}
}
