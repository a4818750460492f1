/*
 * Fetches lyrics for a track from a content provider and turns the JSON reply into a LyricsResult.
 * It also answers whether a country code is in a fixed supported list. queryLyrics runs only off
 * the main thread on Ice Cream Sandwich or newer, and only when the com.lyrics.on.android package
 * is installed. It then queries the provider with the track fields as selection arguments and
 * passes the first cell of the first row to the LyricsResult constructor. isCountrySupported fills
 * a static set on first use and then looks the code up case-insensitively.
 */
package com.valrezo.Lyrics;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LyricsLookup
{
	/**
	 * Fields keep their defaults (code 0, arrays null) when the matching key is missing from the
	 * JSON.
	 */
	public final static class LyricsResult
	{
		String errorMessage;
		/**
		 * Zero when the reply has no "code" key or reports success. The constructor sets it to 5
		 * when parsing fails.
		 */
		int code;
		String lyrics;
		/**
		 * Parallel arrays: index i holds the text and the timestamp of the same entry in the
		 * "lines" array.
		 */
		String[] lines;
		int[] timestamps;

		/**
		 * Every JSONException is caught below, whether from malformed text or from a missing
		 * "emessage", "line" or "timestamp" key. Fields assigned before the failure keep their
		 * values.
		 */
		public LyricsResult(String json)
		{
			try
			{
				final JSONObject jo = new JSONObject(json);
				if (jo.has("code"))
				{
					this.code = jo.getInt("code");
					if (this.code != 0)
					{
						this.errorMessage = jo.getString("emessage");
					}
				}

				if (jo.has("lyrics"))
				{
					this.lyrics = jo.getString("lyrics");
				}

				if (jo.has("lines"))
				{
					final JSONArray ja = jo.getJSONArray("lines");
					// Both arrays are sized from the JSON array before any entry is read, so a
					// two-entry reply gives length-2 arrays even if a later entry fails to parse.
					this.lines = new String[ja.length()];
					this.timestamps = new int[ja.length()];
					for (int i = 0; i < ja.length(); i++)
					{
						final JSONObject item = ja.getJSONObject(i);
						if (item != null)
						{
							this.lines[i] = item.getString("line");
							this.timestamps[i] = item.getInt("timestamp");
						}
					}
				}
			}
			catch (final JSONException e)
			{
				ThrowableExtension.printStackTrace(e);
				// A parse failure is reported through code 5 instead of being thrown, so a caller
				// always gets an object back.
				this.code = 5;
			}
		}

		public final boolean hasLines()
		{
			return this.lines != null;
		}

		/**
		 * Returns 0 without a "lines" key. Otherwise it returns the timestamps length, which
		 * equals the lines length because both arrays are allocated together.
		 */
		public final int getLineCount()
		{
			int count = 0;
			if (this.hasLines())
			{
				count = this.timestamps.length;
			}
			return count;
		}
	}

	/**
	 * Returns null in several cases: API level below Ice Cream Sandwich, package not installed,
	 * null track or artist, null or empty cursor, empty first cell, or any exception from the
	 * query. Otherwise it returns the parsed result, which can still carry a nonzero code.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static LyricsResult queryLyrics(Context context, String track, String artist, String album, String appId, String sig)
	{
		LyricsResult result = null;

		// Must be > Honeycomb
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			// The provider query is treated as network work, so a call from the main thread throws
			// instead of blocking the UI.
			if (Looper.myLooper() == Looper.getMainLooper())
			{
		    	throw new android.os.NetworkOnMainThreadException();
			}

			if ((LyricsLookup.isPackageInstalled(context, "com.lyrics.on.android")) && (track != null) && (artist != null))
			{
				// The arguments are positional (artist, track, album, appId, sig), and a null
				// album becomes an empty string.
				String[] arguments = {
						(artist == null ? "" : artist),
						(track == null ? "" : track),
						(album == null ? "" : album),
						appId,
						sig
				};

				try
				{
					final Uri contentUri = Uri.parse("content://com.valrezo.lyrics/");
					Cursor cur = context.getContentResolver().query(contentUri, new String[] { "_lyric" }, null, arguments, null);
					if (cur != null)
					{
						try
						{
							if (cur.moveToFirst())
							{
								String json = cur.getString(0);
								if (json != null && json.length() > 0)
								{
									result = new LyricsResult(json);
								}
							}
						}
						finally
						{
							// The cursor is closed in finally, so it is released even if reading
							// or parsing throws.
							cur.close();
						}

					}
				}
				catch (Exception e)
				{
					// Any resolver failure, including a missing provider, is logged under the
					// "Lyrics" tag and leaves the result null.
					Log.e("Lyrics", Log.getStackTraceString(e));
				}
			}
		}
		return result;
	}

    private static boolean isPackageInstalled(Context context, String packagename)
    {
    	boolean installed = false;
        PackageManager pm = context.getApplicationContext().getPackageManager();
        try {
            // getApplicationInfo is used as an existence probe: it returns for an installed
            // package and throws NameNotFoundException otherwise.
            pm.getApplicationInfo(packagename, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    private static final HashSet<String> countryCodes = new HashSet<String>();

    /**
     * Throws NullPointerException for a null code. Locale.US upper-casing lets "us" match "US"
     * whatever the device locale. Below Ice Cream Sandwich it always returns false, though the set
     * is still filled.
     */
    public static boolean isCountrySupported(String countryCode)
    {
    	// The set is filled whenever it is empty, so the first call populates it. The check and
    	// the adds are not synchronized.
    	if (LyricsLookup.countryCodes.size() == 0)
    	{
    		LyricsLookup.countryCodes.add("AG");
    		LyricsLookup.countryCodes.add("AR");
    		LyricsLookup.countryCodes.add("AM");
    		LyricsLookup.countryCodes.add("AU");
    		LyricsLookup.countryCodes.add("AT");
    		LyricsLookup.countryCodes.add("BH");
    		LyricsLookup.countryCodes.add("BB");
    		LyricsLookup.countryCodes.add("BY");
    		LyricsLookup.countryCodes.add("BE");
    		LyricsLookup.countryCodes.add("BZ");
    		LyricsLookup.countryCodes.add("BO");
    		LyricsLookup.countryCodes.add("BR");
    		LyricsLookup.countryCodes.add("BG");
    		LyricsLookup.countryCodes.add("KH");
    		LyricsLookup.countryCodes.add("CA");
    		LyricsLookup.countryCodes.add("CL");
    		LyricsLookup.countryCodes.add("CN");
    		LyricsLookup.countryCodes.add("CO");
    		LyricsLookup.countryCodes.add("CR");
    		LyricsLookup.countryCodes.add("HR");
    		LyricsLookup.countryCodes.add("CU");
    		LyricsLookup.countryCodes.add("CY");
    		LyricsLookup.countryCodes.add("CZ");
    		LyricsLookup.countryCodes.add("DK");
    		LyricsLookup.countryCodes.add("DO");
    		LyricsLookup.countryCodes.add("EC");
    		LyricsLookup.countryCodes.add("EG");
    		LyricsLookup.countryCodes.add("SV");
    		LyricsLookup.countryCodes.add("EE");
    		LyricsLookup.countryCodes.add("FJ");
    		LyricsLookup.countryCodes.add("FI");
    		LyricsLookup.countryCodes.add("FR");
    		LyricsLookup.countryCodes.add("DE");
    		LyricsLookup.countryCodes.add("GH");
    		LyricsLookup.countryCodes.add("GR");
    		LyricsLookup.countryCodes.add("GT");
    		LyricsLookup.countryCodes.add("HN");
    		LyricsLookup.countryCodes.add("HK");
    		LyricsLookup.countryCodes.add("HU");
    		LyricsLookup.countryCodes.add("IS");
    		LyricsLookup.countryCodes.add("IN");
    		LyricsLookup.countryCodes.add("ID");
    		LyricsLookup.countryCodes.add("IR");
    		LyricsLookup.countryCodes.add("IE");
    		LyricsLookup.countryCodes.add("IL");
    		LyricsLookup.countryCodes.add("IT");
    		LyricsLookup.countryCodes.add("JM");
    		LyricsLookup.countryCodes.add("JP");
    		LyricsLookup.countryCodes.add("JO");
    		LyricsLookup.countryCodes.add("KZ");
    		LyricsLookup.countryCodes.add("KE");
    		LyricsLookup.countryCodes.add("KR");
    		LyricsLookup.countryCodes.add("LV");
    		LyricsLookup.countryCodes.add("LB");
    		LyricsLookup.countryCodes.add("LT");
    		LyricsLookup.countryCodes.add("LU");
    		LyricsLookup.countryCodes.add("MY");
    		LyricsLookup.countryCodes.add("MT");
    		LyricsLookup.countryCodes.add("MU");
    		LyricsLookup.countryCodes.add("MX");
    		LyricsLookup.countryCodes.add("MC");
    		LyricsLookup.countryCodes.add("MA");
    		LyricsLookup.countryCodes.add("NL");
    		LyricsLookup.countryCodes.add("NZ");
    		LyricsLookup.countryCodes.add("NI");
    		LyricsLookup.countryCodes.add("NE");
    		LyricsLookup.countryCodes.add("NG");
    		LyricsLookup.countryCodes.add("NO");
    		LyricsLookup.countryCodes.add("OM");
    		LyricsLookup.countryCodes.add("PK");
    		LyricsLookup.countryCodes.add("PA");
    		LyricsLookup.countryCodes.add("PY");
    		LyricsLookup.countryCodes.add("PE");
    		LyricsLookup.countryCodes.add("PH");
    		LyricsLookup.countryCodes.add("PL");
    		LyricsLookup.countryCodes.add("PT");
    		LyricsLookup.countryCodes.add("PR");
    		LyricsLookup.countryCodes.add("RO");
    		LyricsLookup.countryCodes.add("RU");
    		LyricsLookup.countryCodes.add("KN");
    		LyricsLookup.countryCodes.add("SA");
    		LyricsLookup.countryCodes.add("SG");
    		LyricsLookup.countryCodes.add("SK");
    		LyricsLookup.countryCodes.add("SI");
    		LyricsLookup.countryCodes.add("ZA");
    		LyricsLookup.countryCodes.add("ES");
    		LyricsLookup.countryCodes.add("SE");
    		LyricsLookup.countryCodes.add("CH");
    		LyricsLookup.countryCodes.add("TW");
    		LyricsLookup.countryCodes.add("TH");
    		LyricsLookup.countryCodes.add("TT");
    		LyricsLookup.countryCodes.add("TR");
    		LyricsLookup.countryCodes.add("UG");
    		LyricsLookup.countryCodes.add("UA");
    		LyricsLookup.countryCodes.add("AE");
    		LyricsLookup.countryCodes.add("GB");
    		LyricsLookup.countryCodes.add("US");
    		LyricsLookup.countryCodes.add("VE");
    		LyricsLookup.countryCodes.add("VN");
    		LyricsLookup.countryCodes.add("ZW");
    	}

    	boolean supported = false;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    	{
    		supported = LyricsLookup.countryCodes.contains(countryCode.toUpperCase(Locale.US));
    	}
    	return supported;
    }
}
