package com.valrezo.tools;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

/**
 * Screen helpers. Before KitKat, density and dp sizes come from a static cache shared by
 * getDensity and getScreenHeightDp. The cache is refilled when it is empty or the orientation has
 * changed.
 */
public final class ScreenUtils
{
	private static final Class[] EMPTY_CLASSES = new Class[0];
	private static final Class[] EMPTY_CLASS_ARRAY = new Class[0];
	private static int cachedWidthDp = 0;
	private static int cachedHeightDp = 0;
	private static float cachedDensity = 0f;
	private static boolean cachedOrientationPortrait = false;

	/**
	 * Each check compares the running API level with the first level of that release, for example
	 * 19 for KitKat.
	 */
	public static boolean isFroyoOrNewer()
	{
		return android.os.Build.VERSION.SDK_INT >= 8;
	}

	public static boolean isGingerbreadOrNewer()
	{
		return android.os.Build.VERSION.SDK_INT >= 9;
	}

	public static boolean isHoneycombOrNewer()
	{
		return android.os.Build.VERSION.SDK_INT >= 11;
	}

	public static boolean isIceCreamSandwichOrNewer()
	{
		return android.os.Build.VERSION.SDK_INT >= 14;
	}

	public static boolean isJellyBeanOrNewer()
	{
		return android.os.Build.VERSION.SDK_INT >= 16;
	}

	public static boolean isJellyBeanMr1OrNewer()
	{
		return android.os.Build.VERSION.SDK_INT >= 17;
	}

	public static boolean isJellyBeanMr2OrNewer()
	{
		return android.os.Build.VERSION.SDK_INT >= 18;
	}

	public static boolean isKitKatOrNewer()
	{
		return android.os.Build.VERSION.SDK_INT >= 19;
	}

	public static boolean isLollipopOrNewer()
	{
		return android.os.Build.VERSION.SDK_INT >= 21;
	}

	public static boolean isMarshmallowOrNewer()
	{
		return android.os.Build.VERSION.SDK_INT >= 23;
	}

	public static boolean isNougatOrNewer()
	{
		return android.os.Build.VERSION.SDK_INT >= 24;
	}

	private static boolean isApplicationPortrait(Context context)
	{
		// 1 is Configuration.ORIENTATION_PORTRAIT. The application configuration is read here, not
		// an activity's.
		return context.getApplicationContext().getResources().getConfiguration().orientation == 1;
	}

	public static boolean isPortrait(Activity activity)
	{
		return activity.getResources().getConfiguration().orientation == 1;
	}

	public static float getDensity(Context context)
	{
		float length;
		Context applicationContext = context.getApplicationContext();
		if (isKitKatOrNewer())
		{
			length = applicationContext.getResources().getDisplayMetrics().density;
		}
		else
		{

			if (applicationContext != null)
			{
				boolean isPortrait = isApplicationPortrait(applicationContext);
				// Width and height swap on rotation, so a change of orientation invalidates the
				// cached sizes.
				if (cachedHeightDp == 0 || cachedWidthDp == 0 || isPortrait != cachedOrientationPortrait)
				{

					Display defaultDisplay = ((WindowManager) applicationContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
					DisplayMetrics displayMetrics2 = new DisplayMetrics();
					defaultDisplay.getMetrics(displayMetrics2);
					float length2 = applicationContext.getResources().getDisplayMetrics().density;
					cachedDensity = length2;
					// Pixels divided by density and truncated: 1920 px at density 3.0 gives 640
					// dp.
					cachedHeightDp = (int) (((float) displayMetrics2.heightPixels) / length2);
					cachedWidthDp = (int) (((float) displayMetrics2.widthPixels) / length2);
					cachedOrientationPortrait = isPortrait;
				}
			}
			// If applicationContext is null and the cache was never filled, this returns 0.
			length = cachedDensity;
		}
		return length;
	}

	public static int getScreenHeightDp(Activity activity)
	{
		int i;
		if (isKitKatOrNewer())
		{
			i = activity.getResources().getConfiguration().screenHeightDp;
		}
		else
		{
			// Same cache as getDensity; either method may fill it for the other.
			boolean isPortrait = isApplicationPortrait((Context) activity);
			if (cachedHeightDp == 0 || cachedWidthDp == 0 || isPortrait != cachedOrientationPortrait)
			{
				Display defaultDisplay = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				DisplayMetrics displayMetrics2 = new DisplayMetrics();
				defaultDisplay.getMetrics(displayMetrics2);
				float length2 = activity.getResources().getDisplayMetrics().density;
				cachedDensity = length2;
				cachedHeightDp = (int) (((float) displayMetrics2.heightPixels) / length2);
				cachedWidthDp = (int) (((float) displayMetrics2.widthPixels) / length2);
				cachedOrientationPortrait = isPortrait;
			}
			i = cachedHeightDp;
		}
		return i;
	}


}
