package com.valrezo.tools;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

public final class NetworkUtils {
	public static final int AMAZON_MARKET = 1;

	/**
	 * Wait in 10 ms steps until the stopwatch has run for the given time.
	 *
	 * @param delayMs the length of the delay
	 */
	public static void waitFor(int delayMs, Stopwatch stopwatch) {
		// Restarting makes the delay count from this call. Interrupts are swallowed and the wait
		// continues, with about 10 ms granularity.
		stopwatch.restart();
		while (delayMs > stopwatch.elapsedMillis()) {
			// wait some msecs
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Open a network connection.
	 * <p/>
	 * Note: You cannot use this method if you're opening a new connection in the main thread.
	 *
	 * @param url the address that data is going to be sourced from
	 * @return a handle to the connection
	 * @throws java.net.SocketTimeoutException
	 * @throws java.io.IOException
	 */
	public static URLConnection openConnection(Context context, URL url) throws IOException {
		// Checked before anything else, so even the no-network case throws this on the main
		// thread.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new NetworkOnMainThreadException();
		}

		if (isNetworkConnected(context)) {
			// Debug builds add a fixed 10-second wait before every connection.
			if (LocaleUtils.isDebug) {
				Stopwatch sw = new Stopwatch();
				waitFor(10000, sw);
			}
			URLConnection con = url.openConnection();
			if (con != null) {
				// Ten-second defaults; callers may override them on the returned connection.
				con.setConnectTimeout(10000);
				con.setReadTimeout(10000);
			}
			return con;
		} else {
			// With no active network nothing is attempted, and the failure appears as a timeout.
			throw new SocketTimeoutException("Timeout because no internet is available");
		}
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMgr.getActiveNetworkInfo();

		// No active network counts as disconnected.
		return (netInfo != null && netInfo.isConnected());
	}

	/**
	 * Open the appropriate market application.
	 *
	 * @param productID    the id of the product to open
	 * @param marketSource which application to open
	 */
	public static boolean openStore(Context context, String productID, int marketSource) {
		// Any failure to start the store, such as no app handling the link, returns false rather
		// than throwing.
		try {
			switch (marketSource) {
				case AMAZON_MARKET:
					Intent amazonIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + productID));
					// Needed because context may not be an Activity.
					amazonIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(amazonIntent);
					break;

				default: // get the default market
					Intent android_market = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=" + productID));
					android_market.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(android_market);
					break;
			}

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Check of a package is installed.
	 *
	 * @param packageName the package we are interested in
	 * @return true if the package is installed
	 */
	public static boolean isPackageInstalled(Context context, String packageName) {
		try {
			PackageManager pm = context.getApplicationContext().getPackageManager();
			pm.getApplicationInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		} catch (RuntimeException e) {
			// Runtime failures of the package manager also count as not installed.
			return false;
		}
		return true;
	}

	public static Intent getLaunchIntent(Context context, String packageName, int flags) {
		PackageManager pm = context.getApplicationContext().getPackageManager();
		Intent intent = pm.getLaunchIntentForPackage(packageName);
		if (intent != null) {
			// Only the component, the MAIN action and the LAUNCHER category are kept. Extras and
			// flags of the package's own intent are dropped.
			Intent launchIntent = new Intent(intent.getAction());

			launchIntent.setComponent(intent.getComponent());
			launchIntent.setAction(Intent.ACTION_MAIN);
			launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent = launchIntent;
		} else {
			// Null when the package is missing or has no launcher activity.
			intent = null;
		}

		if (intent != null) {
			intent.addFlags(flags);
		}
		return intent;
	}

	public static synchronized boolean isGarbageCollected() {
		Object testObject = new Object();
		WeakReference testReference = new WeakReference(testObject);
		// System.gc is only a request, so false does not prove the object is still reachable. True
		// means the reference was cleared.
		System.gc();
		return testReference.get() == null;
	}

}
