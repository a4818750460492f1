/*
 * Checks the platform version and reads screen density and height in dp. On KitKat and newer,
 * getDensity and getScreenHeightDp read the current resources directly. On older releases both
 * fill one shared static cache of density and dp sizes from the default display. The cache is
 * refilled only when it is empty or the application's orientation differs from the one recorded
 * with it.
 */
package com.valrezo.tools;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public final class ScreenUtils
{
	private static final Class[] EMPTY_CLASSES = new Class[0];
	private static final Class[] EMPTY_CLASS_ARRAY = new Class[0];
	/**
	 * Shared by getDensity and getScreenHeightDp below KitKat; a 0 width or height marks the cache
	 * as not yet filled.
	 */
	private static int cachedWidthDp = 0;
	private static int cachedHeightDp = 0;
	private static float cachedDensity = 0f;
	private static boolean cachedOrientationPortrait = false;

	public static boolean isFroyoOrNewer()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	public static boolean isGingerbreadOrNewer()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	public static boolean isHoneycombOrNewer()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean isIceCreamSandwichOrNewer()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	public static boolean isJellyBeanOrNewer()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	public static boolean isJellyBeanMr1OrNewer()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
	}

	public static boolean isJellyBeanMr2OrNewer()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
	}

	public static boolean isKitKatOrNewer()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	public static boolean isLollipopOrNewer()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	public static boolean isMarshmallowOrNewer()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	public static boolean isNougatOrNewer()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
	}

	/**
	 * Serves as the cache key below KitKat: a change between portrait and landscape forces a
	 * refill, since the display's width and height swap.
	 */
	private static boolean isApplicationPortrait(Context context)
	{
		// The application configuration is read here, not an activity's.
		return context.getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	public static boolean isPortrait(Activity activity)
	{
		return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * Below KitKat the density comes from the shared cache, so calling this also refreshes the
	 * cached dp sizes. If the application context is null and the cache was never filled, 0 is
	 * returned.
	 */
	public static float getDensity(Context context)
	{
		float density;
		Context applicationContext = context.getApplicationContext();
		if (isKitKatOrNewer())
		{
			density = applicationContext.getResources().getDisplayMetrics().density;
		}
		else
		{

			if (applicationContext != null)
			{
				boolean isPortrait = isApplicationPortrait(applicationContext);
				// Either the empty marker or an orientation change triggers a refill; otherwise
				// the cached values are reused without reading the display.
				if (cachedHeightDp == 0 || cachedWidthDp == 0 || isPortrait != cachedOrientationPortrait)
				{

					Display defaultDisplay = ((WindowManager) applicationContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
					DisplayMetrics metrics = new DisplayMetrics();
					defaultDisplay.getMetrics(metrics);
					cachedDensity = applicationContext.getResources().getDisplayMetrics().density;
					// Pixels are divided by density and truncated, e.g. 1280 px at density 2.0
					// gives 640 dp, and 1281 px also gives 640.
					cachedHeightDp = (int) (metrics.heightPixels / cachedDensity);
					cachedWidthDp = (int) (metrics.widthPixels / cachedDensity);
					cachedOrientationPortrait = isPortrait;
				}
			}
			density = cachedDensity;
		}
		return density;
	}

	/**
	 * Below KitKat the height comes from the whole default display. It can therefore differ from
	 * screenHeightDp, which is the screen space available to the app.
	 */
	public static int getScreenHeightDp(Activity activity)
	{
		int heightDp;
		if (isKitKatOrNewer())
		{
			heightDp = activity.getResources().getConfiguration().screenHeightDp;
		}
		else
		{
			// The orientation key comes from the application configuration, as in getDensity, so
			// both methods agree on when the shared cache is stale.
			boolean isPortrait = isApplicationPortrait(activity);
			if (cachedHeightDp == 0 || cachedWidthDp == 0 || isPortrait != cachedOrientationPortrait)
			{
				Display defaultDisplay = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				DisplayMetrics metrics = new DisplayMetrics();
				defaultDisplay.getMetrics(metrics);
				// Density is read from the activity's resources here but from the application
				// context's in getDensity; both write the same cache.
				cachedDensity = activity.getResources().getDisplayMetrics().density;
				cachedHeightDp = (int) (metrics.heightPixels / cachedDensity);
				cachedWidthDp = (int) (metrics.widthPixels / cachedDensity);
				cachedOrientationPortrait = isPortrait;
			}
			heightDp = cachedHeightDp;
		}
		return heightDp;
	}


}
