/*
 * Holds process-wide state and shared services for the app. onCreate captures display metrics, the
 * connectivity service, three asset typefaces, the default shared preferences and the package
 * version. It then fetches the advertising ID on an IO thread and derives a device key from it.
 * generateKey writes its results into AppState and pushes the key into keyStream, whose subscriber
 * copies it into AppState.appUid again. Static helpers reach the live object through the instance
 * set in the constructor, so isNetworkConnected and generateKey depend on construction and
 * onCreate having run.
 */
package com.belritia.common;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import com.belritia.common.util.Logger;
import com.belritia.common.font.FontItem;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class MyApplication extends Application {

	/**
	 * Assigned by the constructor and stays null until then, so getInstance callers before that
	 * point get null.
	 */
	protected static MyApplication instance;

	public AppState.AppMode appMode;

	public static String appName;
	public String appVersion;
	public static String appTag;
	public boolean debuggable = false;
	private String logTag = "MyApplication";

	public DisplayMetrics mDisplayMetrics;
	public Handler mainThreadHandler;
	public Display mDisplay;
	private ConnectivityManager mConnectivityManager;
	public SharedPreferences prefs;
	public Typeface digitTypeface;
	public Typeface droidSansTypeface;
	public Typeface byzantineTypeface;

	/**
	 * A BehaviorSubject replays its latest value to late subscribers; generateKey emits into it
	 * and onCreate subscribes onKeyReceived.
	 */
	public BehaviorSubject<String> keyStream = BehaviorSubject.create();

	public static MyApplication getInstance() {
		return instance;
	}

	public MyApplication() {
		instance = this;
	}

	/**
	 * Returns false when onCreate has not yet stored the connectivity service or when no network
	 * is active; otherwise returns the connected state of the active network. It reads instance
	 * directly, so a call before construction throws NullPointerException.
	 */
	public static boolean isNetworkConnected() {

		ConnectivityManager connectivityManager = instance.mConnectivityManager;
		boolean value = false;
		if (connectivityManager != null) {
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			value = (networkInfo != null && networkInfo.isConnected());
		}
		return value;
	}

	/**
	 * Subscriber for keyStream; it overwrites AppState.appUid with the same key that generateKey
	 * has already stored there.
	 */
	private void onKeyReceived(String key) {
		AppState.appUid = key;
		Logger.debug(logTag, "onCreate key_appUID: " + key);
	}

	public static void removeLayoutListener(final View v, final ViewTreeObserver.OnGlobalLayoutListener victim) {
		v.getViewTreeObserver().removeOnGlobalLayoutListener(victim);
	}

	/**
	 * Derives AppState.appUid and AppState.appKey from the advertising ID, choosing constants by
	 * appMode, and returns the appKey. Only the first 15 bytes of the input are used; positions
	 * past a shorter input are filled by the index rule below.
	 */
	protected String generateKey(String G_AD_ID) {

		byte[] bytes = new byte[15];
		byte[] temp = G_AD_ID.getBytes();
		byte[] tempInt;
		int g, g1, g2, g3, g4;
		// Prefilled so every slot holds a value; the loop overwrites every slot anyway.
		Arrays.fill(bytes, (byte) 55);
		String ch = new String("");

		for (int i = 0; i < 15; i++) {

			if (i < temp.length) {
				bytes[i] = temp[i];
			}
			else {
				// Padding for positions past the input takes the first character of i+3 in
				// decimal, so position 12 takes the leading character of "15".
				tempInt = String.valueOf(i + 3).getBytes();
				bytes[i] = tempInt[0];
			}

			// Bytes inside either range are replaced by their value mod 10 plus 48; for example,
			// 103 becomes 51.
			if (bytes[i] >= 103 && bytes[i] <= 122 || bytes[i] >= 71 && bytes[i] <= 90) {
				bytes[i] = (byte) (bytes[i] % 10 + 48);
			}

			// Six value pairs map to fixed replacement bytes, with one table for ISOKRATIS and
			// another for every other mode. Bytes outside these pairs keep their current value.
			if (MyApplication.getInstance().appMode == AppState.AppMode.ISOKRATIS) {

				if (bytes[i] == 97 || bytes[i] == 65) {
					bytes[i] = 50;
				}
				else if (bytes[i] == 98 || bytes[i] == 66) {
					bytes[i] = 54;
				}
				else if (bytes[i] == 99 || bytes[i] == 67) {
					bytes[i] = 49;
				}
				else if (bytes[i] == 100 || bytes[i] == 68) {
					bytes[i] = 52;
				}
				else if (bytes[i] == 101 || bytes[i] == 69) {
					bytes[i] = 49;
				}
				else if (bytes[i] == 102 || bytes[i] == 70) {
					bytes[i] = 56;
				}
			}
			else {

				if (bytes[i] == 97 || bytes[i] == 65) {
					bytes[i] = 55;
				}
				else if (bytes[i] == 98 || bytes[i] == 66) {
					bytes[i] = 56;
				}
				else if (bytes[i] == 99 || bytes[i] == 67) {
					bytes[i] = 52;
				}
				else if (bytes[i] == 100 || bytes[i] == 68) {
					bytes[i] = 49;
				}
				else if (bytes[i] == 101 || bytes[i] == 69) {
					bytes[i] = 54;
				}
				else if (bytes[i] == 102 || bytes[i] == 70) {
					bytes[i] = 51;
				}
			}

			// Inserting at index i is the same as appending, because ch holds exactly i characters
			// at this point, so ch ends as the 15 processed bytes in order.
			StringBuffer sBuffer = new StringBuffer(ch);
			sBuffer.insert(i, (char) bytes[i]);
			ch = sBuffer.toString();
		}
		// Mode-specific offsets are added to digit groups of ch, and each sum wraps by modulo.
		// Integer.parseInt throws NumberFormatException, which escapes generateKey, if a parsed
		// character is not a digit. String.valueOf drops leading zeros, so group widths and the
		// key length can vary.
		if (MyApplication.getInstance().appMode == AppState.AppMode.ISOKRATIS) {
			// Appending a suffix before mod 1000 keeps only the last three digits: "123"+"13"
			// gives 12313, which becomes 313. The result therefore depends only on the third
			// character of ch.
			g1 = Integer.parseInt(ch.substring(0, 3) + "13") % 1000;
			g2 = (Integer.parseInt(ch.substring(5, 7)) + 155) % 100;
			g3 = (Integer.parseInt(ch.substring(8, 9)) + 5) % 10;
			g4 = (Integer.parseInt(ch.substring(10, 13)) + 491) % 1000;
			g = (Integer.parseInt(ch.substring(13, 15)) + 24) % 100;
		}
		else {
			// The three parsed digits sit wholly above the modulus here, so g1 is 713 for every
			// input.
			g1 = Integer.parseInt(ch.substring(0, 3) + "713") % 1000;
			g2 = (Integer.parseInt(ch.substring(5, 7)) + 19) % 100;
			g3 = (Integer.parseInt(ch.substring(8, 9)) + 4) % 10;
			g4 = (Integer.parseInt(ch.substring(10, 13)) + 623) % 1000;
			g = (Integer.parseInt(ch.substring(13, 15)) + 71) % 100;
		}
		// Characters 3-4, 7 and 9 of ch pass through unchanged between the computed groups.
		String key = String.valueOf(g1)
				+ ch.substring(3, 5)
				+ String.valueOf(g2)
				+ ch.substring(7, 8)
				+ String.valueOf(g3)
				+ ch.substring(9, 10)
				+ String.valueOf(g4)
				+ String.valueOf(g);

		AppState.appUid = key;
		// Crash reports are tagged with the unhashed key.
		FirebaseCrashlytics.getInstance().setUserId(AppState.appUid);

		temp = key.getBytes();
		String result = new String("");

		// Positions 4 and 6 of the key are overwritten with fixed bytes before hashing; a key too
		// short to reach a position skips that replacement.
		for (int i = 0; i < temp.length; i++) {
			if (i == 4) temp[i] = 118;
			if (i == 6) temp[i] = 65;
			StringBuffer temp2 = new StringBuffer(result);
			temp2.insert(i, (char) temp[i]);
			result = temp2.toString();
		}

		// md5 returns 32 lowercase hex characters, or an empty string if MD5 is unavailable, in
		// which case temp[i] below throws ArrayIndexOutOfBoundsException.
		result = getInstance().md5(result);

		temp = result.getBytes();
		result = new String("");

		// result receives the first 15 characters of the hash, which become the appKey.
		for (int i = 0; i < 15; i++) {
			if (MyApplication.getInstance().appMode == AppState.AppMode.ISOKRATIS) {
				if (bytes[i] == 97 || bytes[i] == 65) bytes[i] = 50;
				else if (bytes[i] == 98 || bytes[i] == 66) bytes[i] = 54;
				else if (bytes[i] == 99 || bytes[i] == 67) bytes[i] = 49;
				else if (bytes[i] == 100 || bytes[i] == 68) bytes[i] = 52;
				else if (bytes[i] == 101 || bytes[i] == 69) bytes[i] = 49;
				else if (bytes[i] == 102 || bytes[i] == 70) bytes[i] = 56;
			}
			else {
				if (bytes[i] == 97 || bytes[i] == 65) bytes[i] = 55;
				else if (bytes[i] == 98 || bytes[i] == 66) bytes[i] = 56;
				else if (bytes[i] == 99 || bytes[i] == 67) bytes[i] = 52;
				else if (bytes[i] == 100 || bytes[i] == 68) bytes[i] = 49;
				else if (bytes[i] == 101 || bytes[i] == 69) bytes[i] = 54;
				else if (bytes[i] == 102 || bytes[i] == 70) bytes[i] = 51;
			}

			StringBuffer temp2 = new StringBuffer(result);
			temp2.insert(i, (char) temp[i]);
			result = temp2.toString();
		}

		AppState.appKey = result;

		keyStream.onNext(key);
		return result;
	}

	public SharedPreferences getPrefs() {
		return prefs;
	}

	/**
	 * Hashes s encoded with the platform default charset.
	 */
	public String md5(final String s) {
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest
					.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				// Pads single-digit bytes so every byte contributes two hex characters; for
				// example, 0x0a becomes "0a".
				if (h.length() == 1) hexString.append('0');
				hexString.append(h);
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * commit writes synchronously on the calling thread, and prefs stays null until onCreate runs;
	 * the same holds for saveInt and saveString.
	 */
	public void saveBoolean(String key, boolean val) {
		SharedPreferences.Editor ed;
		ed = prefs.edit();
		ed.putBoolean(key, val);
		ed.commit();

	}

	public void saveInt(String key, int val) {

		SharedPreferences.Editor ed;
		ed = prefs.edit();
		ed.putInt(key, val);
		ed.commit();
	}

	public void saveString(String key, String val) {

		SharedPreferences.Editor ed;
		ed = prefs.edit();
		ed.putString(key, val);
		ed.commit();

	}


	public void showToastResource(int resourceText, final boolean longToast, Context context) {
		// Resolves the resource through the application's own resources, not the passed context.
		String message = getString(resourceText);
		showToastMessage(message, longToast, context);
	}


	public void showToastMessage(String message, boolean longToast, Context context) {
		// Inflates the layout with the caller's context but builds the Toast on the application
		// context. The toast is placed 220 pixels above the bottom edge.
		View toastView = LayoutInflater.from(context).inflate(R.layout.custom_toast, null);
		TextView toastMessage = toastView.findViewById(R.id.toast_text);
		// Set toast message
		toastMessage.setText(message);

		// Create toast
		Toast myToast = new Toast(getApplicationContext());

		// Set toast location
		myToast.setGravity(Gravity.BOTTOM, 0, 220);

		// Set toast duration
		myToast.setDuration(longToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);

		// Set toast view
		myToast.setView(toastView);

		// Show toast
		myToast.show();
	}

	@Override
	public void onCreate() {
		super.onCreate();



		MyApplication.appName = getString(R.string.app_name);

		// FLAG_DEBUGGABLE is set when the installed build is marked debuggable.
		debuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

		// A no-argument Handler binds to the calling thread's looper, which in onCreate is the
		// main thread.
		mainThreadHandler = new Handler();

		WindowManager wm = (WindowManager) getSystemService(
				Context.WINDOW_SERVICE);
		mDisplay = wm.getDefaultDisplay();
		mDisplayMetrics = new DisplayMetrics();
		mDisplay.getMetrics(mDisplayMetrics);

		mConnectivityManager = (ConnectivityManager) getSystemService(
				Context.CONNECTIVITY_SERVICE);

		// Loaded once here and shared through public fields.
		digitTypeface = Typeface.createFromAsset(getAssets(), "Digit.ttf");
		droidSansTypeface = Typeface.createFromAsset(getAssets(), "DroidSans.ttf");
		byzantineTypeface = Typeface.createFromAsset(getAssets(), "Byzantine.ttf");


		prefs = PreferenceManager.getDefaultSharedPreferences(this);


		PackageManager manager = this.getPackageManager();
		String packageName = this.getPackageName();

		// Fallback that remains if the package lookup throws.
		this.appVersion = "n/a";
		try {
			this.appVersion = manager.getPackageInfo(packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {

			e.printStackTrace();
		}



		// Keeps AppState.appUid updated with every key emitted; the returned Disposable is not
		// kept, so the subscription lasts for the process.
		keyStream.subscribe(key -> onKeyReceived(key));

		// getAdvertisingIdInfo blocks and may not run on the main thread, so it runs on
		// Schedulers.io. The result reaches the main thread after a 33 ms delay. Any failure goes
		// to onError and leaves the key fields unset.
		Single.<String>create(emitter -> emitter.onSuccess(AdvertisingIdClient.getAdvertisingIdInfo(getInstance()).getId()))
				.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).delay(33, TimeUnit.MILLISECONDS).subscribe(new SingleObserver<String>() {
			@Override
			public void onSubscribe(Disposable disposable)
			{

			}

			@Override
			public void onSuccess(String adId)
			{

				Logger.info(logTag, "Splash checker adId OK: " + adId);
				// Dashes are removed before generateKey takes the first 15 characters.
				adId = adId.replace("-", "");

				generateKey(adId);
			}

			@Override
			public void onError(Throwable error) {
				Logger.error(logTag, "Splash checker onAdvertisingIdClientFail: ", error);
			}
		});

		// Adds two font entries and selects index 0; these entries are appended each time onCreate
		// runs.
		AppState.fontList.add(new FontItem(0, "f_gold", "Gold", true));
		AppState.fontList.add(new FontItem(1, "f_md", "Ανδρέας\nΠαράδειγμα", true));
		AppState.fontSelected = 0;
	}


}
