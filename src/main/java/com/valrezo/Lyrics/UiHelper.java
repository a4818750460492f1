/*
 * Static helpers used across the app's screens: they launch or restart activities, build and
 * transform bitmaps, look up other apps' icons, read text from URLs, search a view tree for text
 * and decide whether a banner ad loads. Most methods reach the application through
 * LyricApp.instance, so it must be set before they run. The activity launchers post their work to
 * LyricApp.mainHandler instead of starting it inline. Shared static state is small: a cached
 * memory class, a weakly held RenderScript context reused by blurBitmap, a shifted Stopwatch and a
 * wall-clock timestamp. getRandomImageBitmap downsamples a gallery image and then passes it to
 * toGrayscale.
 */
package com.valrezo.Lyrics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.valrezo.tools.AppConfig;
import com.valrezo.tools.HashUtils;
import com.valrezo.tools.Logger;
import com.valrezo.tools.NetworkUtils;
import com.valrezo.tools.ScreenUtils;
import com.valrezo.tools.Stopwatch;
import com.lyrics.on.android.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Random;

public final class UiHelper {
    /**
     * Stopwatch created once in the static initializer, with its startNanos moved earlier.
     */
    private static Stopwatch timeOffset;
    /**
     * Memory class in megabytes from ActivityManager; 0 means not read yet, so getMemoryClass
     * queries the system service on first use.
     */
    private static int cachedMemoryClass = 0;
    /**
     * Holds the RenderScript context weakly, so the garbage collector may drop it between blurs;
     * blurBitmap then creates a new one.
     */
    private static WeakReference<RenderScript> renderScriptRef = null;
    /**
     * Wall-clock milliseconds of the last resetTimestamp call; 0 until then.
     */
    private static long lastTimeMillis;

    static {
        // Shift the stopwatch's base value back by a large amount
        Stopwatch stopwatch = new Stopwatch();
        // The shift is 10,000,000,000,000 ns, which is 10,000 seconds (about 2.8 hours), so a time
        // measured as now minus startNanos reads that much larger.
        stopwatch.startNanos += -10000000000000L;
        UiHelper.timeOffset = stopwatch;
        UiHelper.lastTimeMillis = 0L;
    }

    /**
     * Lazily caches the per-app heap limit. A device reporting 0 would send every call back to
     * ActivityManager, since 0 is the not-yet-read marker.
     */
    public static int getMemoryClass() {
        if (UiHelper.cachedMemoryClass == 0) {
            UiHelper.cachedMemoryClass = ((ActivityManager) LyricApp.instance.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        }
        return UiHelper.cachedMemoryClass;
    }

    /**
     * Starts intent from activity on the main thread through LyricApp.mainHandler, so it can be
     * called from any thread, but the launch happens after this method returns. A null activity
     * does nothing.
     */
    @SuppressLint({"NewApi"})
    public static void startActivityWithTransition(final Activity activity, final Intent intent) {
        if (activity != null) {
            // Before Lollipop there are no scene transitions, so the push-left enter and exit
            // animations are applied right after startActivity, which is when
            // overridePendingTransition takes effect.
            if (!ScreenUtils.isLollipopOrNewer()) {
                LyricApp.mainHandler.post(new Runnable() {
                    public final void run() {
                        activity.startActivity(intent);
                        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    }
                });
            } else {
                LyricApp.mainHandler.post(new Runnable() {
                    public final void run() {
                        // On Lollipop and newer the options bundle carries the scene transition.
                        // If either the options or their bundle is null the intent is never
                        // started, and any exception from startActivity is dropped, so a failed
                        // launch leaves no trace.
                        final ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(activity);
                        if (options != null) {
                            final Bundle bundle = options.toBundle();
                            if (bundle != null) try {
                                activity.startActivity(intent, bundle);
                            } catch (Exception e) {
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Restarts the activity with no visible animation. The current intent is reused so its extras
     * carry over; only when getIntent returns null is a bare explicit intent for the same class
     * built. finish runs before startActivity and any exception is swallowed, so if startActivity
     * throws the activity is finishing with no replacement.
     */
    public static void restartActivity(final Activity activity) {
        try {
            Intent intent = activity.getIntent();
            if (intent == null) {
                intent = new Intent();
                intent.setComponent(new ComponentName(activity, activity.getClass()));
            }
            activity.overridePendingTransition(0, 0);
            // Together with overridePendingTransition(0, 0) around finish(), the restart shows no
            // transition.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            activity.finish();
            activity.overridePendingTransition(0, 0);
            activity.startActivity(intent);
        } catch (Exception ex) {
        }
    }

    public static void resetState() {
        ScreenUtils.isFroyoOrNewer();
    }

    /**
     * Picks a random image from the MediaStore, shrinks it while decoding and returns it in
     * grayscale. With no cursor or no rows it returns the app icon in color instead; the result is
     * null when the chosen file cannot be decoded.
     */
    public static Bitmap getRandomImageBitmap() {
        String path = null;
        final String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
        // Rows are ordered by _ID; column 0 of each row is the DATA path, because it comes first
        // in the projection.
        final Cursor cursor = LyricApp.instance.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media._ID);
        if (cursor != null) {
            try {
                final int count = cursor.getCount();
                // Java's % keeps the dividend's sign, so the remainder lies in -(count-1)..count-1
                // and Math.abs maps it into 0..count-1. Example: nextInt() = -7 and count = 5 give
                // -2, then row 2.
                if (count > 0 && cursor.moveToPosition(Math.abs(new Random().nextInt() % count))) {
                    path = cursor.getString(0);
                }
            } finally {
                // Closed in finally so the cursor is released even when moveToPosition or
                // getString throws.
                cursor.close();
            }
        }
        Bitmap bitmap;
        if (path != null) {
            final File file = new File(path);
            final BitmapFactory.Options opts = new BitmapFactory.Options();
            // First pass reads only the dimensions without allocating pixels, so the sample size
            // can be chosen before the real decode.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
            final int outHeight = opts.outHeight;
            final int outWidth = opts.outWidth;
            int inSampleSize;
            // The sample size divides the smaller side down to about 150 px. Example: 1200x900
            // gives round(900/150) = 6. A smaller side below 75 rounds to 0, which the decoder
            // treats like 1.
            if (outHeight <= 150 && outWidth <= 150) {
                inSampleSize = 1;
            } else if (outWidth > outHeight) {
                inSampleSize = Math.round(outHeight / 150.0f);
            } else {
                inSampleSize = Math.round(outWidth / 150.0f);
            }
            opts.inSampleSize = inSampleSize;
            // Second pass decodes the pixels at the chosen sample size; if it fails, toGrayscale
            // receives null and returns null.
            opts.inJustDecodeBounds = false;
            return toGrayscale(BitmapFactory.decodeFile(file.getAbsolutePath(), opts));
        } else {
            return BitmapFactory.decodeResource(LyricApp.instance.getResources(), R.drawable.icon);
        }
    }

    /**
     * Tries the action string literal first; if no activity handles it, startActivity throws and
     * the Settings constant is tried. An exception from that second attempt is not caught and
     * reaches the caller.
     */
    public static void openNotificationSettings(final Activity activity) {
        if (activity != null) {
            try {
                activity.startActivity(new Intent("android.settings.NOTIFICATION_LISTENER_SETTINGS"));
            } catch (Exception ex) {
                activity.startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
            }
        }
    }

    /**
     * Does nothing if either argument is null.
     */
    public static void updateAdVisibility(final Activity activity, final AdView adView) {
        if (adView != null && activity != null && adView != null) {
            // Ads load on every activity except ActivityMain, where the view is hidden.
            if (!(activity instanceof ActivityMain)) {
                loadAds(adView);
            } else {
                adView.setVisibility(View.GONE);
            }
        }
    }

    public static void openStorePage(String packageName) {
        // Opens the store through NetworkUtils with the package. The last argument is
        // AMAZON_MARKET when LyricPrefs.isAmazonStore is set, else 0.
        final int marketSource = LyricPrefs.isAmazonStore ? NetworkUtils.AMAZON_MARKET : 0;
        NetworkUtils.openStore(LyricApp.instance, packageName, marketSource);
    }

    /**
     * Scales by independent factors on each axis, so the aspect ratio is not kept. Example:
     * 200x100 to 100x100 uses 0.5 horizontally and 1.0 vertically. Filtering is off, so pixels are
     * sampled without smoothing.
     */
    public static Bitmap scaleBitmap(final Bitmap bitmap, final int newWidth, final int newHeight) {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final Matrix matrix = new Matrix();
        matrix.postScale((float) newWidth / width, (float) newHeight / height);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
    }

    /**
     * Returns a blurred copy and leaves the input untouched, or null when the input is null or the
     * blur fails; OutOfMemoryError is caught as well as ordinary exceptions, and both are logged.
     * Lollipop and newer use the RenderScript blur unless the bitmap is RGB_565, whose 16-bit
     * pixels do not match the four-byte U8_4 element the intrinsic is created with; everything
     * else takes the software path.
     */
    @SuppressLint({"NewApi"})
    public static Bitmap blurBitmap(final Context context, final Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }

        try {
            final Bitmap.Config config = bitmap.getConfig();
            // Mutable copy in the source's config; both paths write their result into it.
            final Bitmap copy = bitmap.copy(bitmap.getConfig(), true);
            if (ScreenUtils.isLollipopOrNewer() && config != Bitmap.Config.RGB_565) {
                RenderScript renderScript = null;
                if (UiHelper.renderScriptRef != null) {
                    renderScript = UiHelper.renderScriptRef.get();
                }
                // A cleared or never-set reference leads to a fresh context built from the
                // application context, so the cache keeps no activity alive.
                if (renderScript == null) {
                    renderScript = RenderScript.create(context.getApplicationContext());
                    UiHelper.renderScriptRef = new WeakReference<>(renderScript);
                }
                final Allocation inputAllocation = Allocation.createFromBitmap(renderScript, bitmap);
                final Allocation outputAllocation = Allocation.createFromBitmap(renderScript, copy);
                // Input and output are separate allocations because the blur reads neighbouring
                // input pixels while writing; radius 4.0 matches the software path's radius.
                final ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
                blurScript.setRadius(4.0f);
                blurScript.setInput(inputAllocation);
                blurScript.forEach(outputAllocation);
                outputAllocation.copyTo(copy);
                return copy;
            }
            // Software fallback: weighted blur with radius 4, a horizontal pass then a vertical pass
            final int width = copy.getWidth();
            final int height = copy.getHeight();
            final int[] pixels = new int[width * height];
            copy.getPixels(pixels, 0, width, 0, 0, width, height);
            // Edge indices used to clamp reads, so positions beyond a border repeat the border
            // pixel.
            final int widthMax = width - 1;
            final int heightMax = height - 1;
            final int pixelCount = width * height;
            // Channel planes written by the horizontal pass and read by the vertical pass; alpha
            // is not blurred and is kept from the original pixels.
            final int[] reds = new int[pixelCount];
            final int[] greens = new int[pixelCount];
            final int[] blues = new int[pixelCount];
            // Reused by both passes: column indices of the entering pixel in the horizontal pass,
            // then row start offsets in the vertical pass, hence the larger of width and height.
            final int[] offsets = new int[Math.max(width, height)];
            // Lookup table dividing a weighted sum by the total weight 25
            final int[] divide = new int[6400];
            // Weights run 1,2,3,4,5,4,3,2,1 and add up to 25; the largest weighted sum is 255 x 25
            // = 6375, which stays below the table size 6400.
            for (int i = 0; i < 6400; ++i) {
                divide[i] = i / 25;
            }
            // Ring buffer of the 9 pixels in the current window (radius 4 on each side plus the
            // centre), one RGB triple per slot.
            final int[][] stack = new int[9][3];
            int rowStart = 0;
            int index = 0;
            for (int y = 0; y < height; ++y) {
                int blueInSum = 0;
                int redInSum = 0;
                int blueOutSum = 0;
                int greenOutSum = 0;
                int redOutSum = 0;
                int blueSum = 0;
                int greenSum = 0;
                int redSum = 0;
                int greenInSum = 0;
                // Seeds the window for x = 0: offsets -4..0 all clamp to the row's first pixel, so
                // it counts five times. The out-sums hold the centre and left half (5 entries),
                // the in-sums the right half (4 entries).
                for (int offset = -4; offset <= 4; ++offset) {
                    final int pixel = pixels[Math.min(widthMax, Math.max(offset, 0)) + index];
                    final int[] entry = stack[offset + 4];
                    entry[0] = (pixel & 0xFF0000) >> 16;
                    entry[1] = (pixel & 0xFF00) >> 8;
                    entry[2] = (pixel & 0xFF);
                    final int weight = 5 - Math.abs(offset);
                    redSum += entry[0] * weight;
                    greenSum += entry[1] * weight;
                    blueSum += weight * entry[2];
                    if (offset > 0) {
                        redInSum += entry[0];
                        greenInSum += entry[1];
                        blueInSum += entry[2];
                    } else {
                        redOutSum += entry[0];
                        greenOutSum += entry[1];
                        blueOutSum += entry[2];
                    }
                }
                // Slot 4 holds the centre; slot (stackPointer - 4 + 9) % 9 is the oldest, leftmost
                // entry.
                int stackPointer = 4;
                for (int x = 0; x < width; ++x) {
                    reds[index] = divide[redSum];
                    greens[index] = divide[greenSum];
                    blues[index] = divide[blueSum];
                    // One step right: subtracting the out-sum lowers every left weight by one and
                    // drops the leftmost pixel; its slot is refilled with the pixel entering on
                    // the right, and adding the updated in-sum raises every right weight by one.
                    final int newRedSum = redSum - redOutSum;
                    final int newGreenSum = greenSum - greenOutSum;
                    final int newBlueSum = blueSum - blueOutSum;
                    final int[] entry = stack[(stackPointer - 4 + 9) % 9];
                    final int newRedOutSum = redOutSum - entry[0];
                    final int newGreenOutSum = greenOutSum - entry[1];
                    final int newBlueOutSum = blueOutSum - entry[2];
                    // The entering column depends only on x, so it is computed on the first row
                    // and reused; min clamps it to the last column. Example: width 10, x = 7 gives
                    // min(12, 9) = 9.
                    if (y == 0) {
                        offsets[x] = Math.min(x + 4 + 1, widthMax);
                    }
                    final int pixel = pixels[offsets[x] + rowStart];
                    entry[0] = (pixel & 0xFF0000) >> 16;
                    entry[1] = (pixel & 0xFF00) >> 8;
                    entry[2] = (pixel & 0xFF);
                    final int newRedInSum = redInSum + entry[0];
                    final int newGreenInSum = greenInSum + entry[1];
                    final int newBlueInSum = blueInSum + entry[2];
                    redSum = newRedSum + newRedInSum;
                    greenSum = newGreenSum + newGreenInSum;
                    blueSum = newBlueSum + newBlueInSum;
                    stackPointer++;
                    stackPointer %= 9;
                    // After the pointer advances, this slot is the new centre, which moves from
                    // the in-sums to the out-sums.
                    final int[] nextEntry = stack[stackPointer % 9];
                    redOutSum = newRedOutSum + nextEntry[0];
                    greenOutSum = newGreenOutSum + nextEntry[1];
                    blueOutSum = newBlueOutSum + nextEntry[2];
                    redInSum = newRedInSum - nextEntry[0];
                    greenInSum = newGreenInSum - nextEntry[1];
                    blueInSum = newBlueInSum - nextEntry[2];
                    index++;
                }
                rowStart += width;
            }
            // Vertical pass runs the same sliding window down each column over the horizontally
            // blurred planes and writes the final pixels.
            for (int x = 0; x < width; ++x) {
                int blueInSum = 0;
                int redInSum = 0;
                int blueOutSum = 0;
                int greenOutSum = 0;
                int redOutSum = 0;
                int blueSum = 0;
                int greenSum = 0;
                int redSum = 0;
                // Starts four rows above the top; max(0, rowOffset) clamps those reads to row 0.
                int rowOffset = width * -4;
                int greenInSum = 0;
                for (int offset = -4; offset <= 4; ++offset) {
                    final int source = Math.max(0, rowOffset) + x;
                    final int[] entry = stack[offset + 4];
                    entry[0] = reds[source];
                    entry[1] = greens[source];
                    entry[2] = blues[source];
                    final int weight = 5 - Math.abs(offset);
                    redSum += reds[source] * weight;
                    greenSum += greens[source] * weight;
                    blueSum += blues[source] * weight;
                    if (offset > 0) {
                        redInSum += entry[0];
                        greenInSum += entry[1];
                        blueInSum += entry[2];
                    } else {
                        redOutSum += entry[0];
                        greenOutSum += entry[1];
                        blueOutSum += entry[2];
                    }
                    // Stops advancing once offset reaches heightMax, which clamps reads to the
                    // bottom row for short images. Example: height 3 (heightMax 2) reads rows
                    // 0,0,0,0,0,1,2,2,2.
                    if (offset < heightMax) {
                        rowOffset += width;
                    }
                }
                int stackPointer = 4;
                int position = x;
                for (int y = 0; y < height; ++y) {
                    // Keeps each pixel's original alpha and replaces its RGB with the weighted
                    // sums divided by 25.
                    pixels[position] = ((pixels[position] & 0xFF000000) | divide[redSum] << 16 | divide[greenSum] << 8 | divide[blueSum]);
                    final int newRedSum = redSum - redOutSum;
                    final int newGreenSum = greenSum - greenOutSum;
                    final int newBlueSum = blueSum - blueOutSum;
                    final int[] entry = stack[(stackPointer - 4 + 9) % 9];
                    final int newRedOutSum = redOutSum - entry[0];
                    final int newGreenOutSum = greenOutSum - entry[1];
                    final int newBlueOutSum = blueOutSum - entry[2];
                    // Row offsets depend only on y, so they are filled during column 0 and reused;
                    // y + 5 is the row entering the window below, clamped to the last row.
                    if (x == 0) {
                        offsets[y] = Math.min(y + 5, heightMax) * width;
                    }
                    final int source = offsets[y] + x;
                    entry[0] = reds[source];
                    entry[1] = greens[source];
                    entry[2] = blues[source];
                    final int newRedInSum = redInSum + entry[0];
                    final int newGreenInSum = greenInSum + entry[1];
                    final int newBlueInSum = blueInSum + entry[2];
                    redSum = newRedSum + newRedInSum;
                    greenSum = newGreenSum + newGreenInSum;
                    blueSum = newBlueSum + newBlueInSum;
                    stackPointer++;
                    stackPointer %= 9;
                    final int[] nextEntry = stack[stackPointer];
                    redOutSum = newRedOutSum + nextEntry[0];
                    greenOutSum = newGreenOutSum + nextEntry[1];
                    blueOutSum = newBlueOutSum + nextEntry[2];
                    redInSum = newRedInSum - nextEntry[0];
                    greenInSum = newGreenInSum - nextEntry[1];
                    blueInSum = newBlueInSum - nextEntry[2];
                    position += width;
                }
            }
            // Writes the blurred pixels back into the copy, which is returned; the caller's bitmap
            // is unchanged.
            copy.setPixels(pixels, 0, width, 0, 0, width, height);
            return copy;
        } catch (OutOfMemoryError outOfMemoryError) {
            Logger.logException(outOfMemoryError);
        } catch (Exception ex) {
            Logger.logException(ex);
        }
        return null;
    }

    /**
     * Draws the input onto a new ARGB_8888 bitmap through a colour matrix with saturation 0, which
     * turns each pixel into its grey level and keeps alpha. The input is not modified, and null
     * gives null.
     */
    public static Bitmap toGrayscale(final Bitmap bitmap) {
        if (bitmap != null) {
            final Bitmap grayscale = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(grayscale);
            final Paint paint = new Paint();
            final ColorMatrix colorMatrix = new ColorMatrix();
            colorMatrix.setSaturation(0.0f);
            paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
            canvas.drawBitmap(bitmap, 0.0f, 0.0f, paint);
            return grayscale;
        }
        return null;
    }

    /**
     * Looks up another package's icon, preferring the highest-density version; with unscaled false
     * it is resized to the launcher icon size for this screen's density. If the per-density lookup
     * fails for any reason, the package manager's default icon is returned instead.
     */
    public static Drawable getAppIcon(String packageName, final Context context, final boolean unscaled) {
        final PackageManager packageManager = context.getPackageManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            try {
                final PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                final Context packageContext = context.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
                // Tried in this order and the first density that yields a drawable wins;
                // DENSITY_TV (213) comes after DENSITY_HIGH (240).
                final int[] densities = {DisplayMetrics.DENSITY_XXXHIGH, DisplayMetrics.DENSITY_XXHIGH, DisplayMetrics.DENSITY_XHIGH, DisplayMetrics.DENSITY_HIGH, DisplayMetrics.DENSITY_TV};
                for (int i = 0; i < densities.length; ++i) {
                    final int density = densities[i];
                    try {
                        final Drawable drawableForDensity = packageContext.getResources().getDrawableForDensity(packageInfo.applicationInfo.icon, density);
                        if (drawableForDensity != null) {
                            if (unscaled) {
                                return drawableForDensity;
                            }
                            int size;
                            // Sizes are 48 scaled by the density bucket: factors 0.75, 1, 1.5, 2,
                            // 3 and 4 give 36, 48, 72, 96, 144 and 192 pixels. Other densities use
                            // 72 times ScreenUtils.getDensity.
                            switch (LyricApp.instance.getResources().getDisplayMetrics().densityDpi) {
                                case DisplayMetrics.DENSITY_LOW:
                                    size = 36;
                                    break;
                                case DisplayMetrics.DENSITY_MEDIUM:
                                    size = 48;
                                    break;
                                case DisplayMetrics.DENSITY_HIGH:
                                    size = 72;
                                    break;
                                case DisplayMetrics.DENSITY_XHIGH:
                                    size = 96;
                                    break;
                                case DisplayMetrics.DENSITY_XXHIGH:
                                    size = 144;
                                    break;
                                case DisplayMetrics.DENSITY_XXXHIGH:
                                    size = 192;
                                    break;
                                default:
                                    size = (int) (72.0f * ScreenUtils.getDensity(LyricApp.instance));
                                    break;
                            }
                            // The cast fails for a drawable that is not a BitmapDrawable; that
                            // ClassCastException is not a NotFoundException, so the outer catch
                            // ends the density loop and the default icon below is used.
                            return new BitmapDrawable(
                                    LyricApp.instance.getResources(),
                                    Bitmap.createScaledBitmap(((BitmapDrawable) drawableForDensity).getBitmap(), size, size, false)
                            );
                        }
                    } catch (Resources.NotFoundException ex) {
                        // no icon for this density, try the next one
                    }
                }
            } catch (Exception ex) {
                // fall back to the default icon below
            }
        }
        try {
            // Returns null when the package is not installed.
            return packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).loadIcon(packageManager);
        } catch (PackageManager.NameNotFoundException ex) {
            return null;
        }
    }

    /**
     * Reads the whole response as text with line breaks kept. Any failure, from a malformed URL to
     * a read error, returns the empty string, so an empty page and a failure look the same.
     */
    public static String fetchUrlText(final String urlString) {
        try {
            final URL url = new URL(urlString);
            final URLConnection connection = NetworkUtils.openConnection(LyricApp.instance, url);
            return readLines(connection, true);
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Joins the lines with a newline between them and none after the last, or with no separator
     * when keepNewlines is false. Example: a body a\nb\n gives a\nb, or ab. readLine strips \n, \r
     * and \r\n alike, so CRLF input also comes back with plain \n.
     */
    public static String readLines(final URLConnection urlConnection, final boolean keepNewlines) throws IOException {
        final StringBuilder sb = new StringBuilder();
        // Always decodes as UTF-8, whatever charset the response declares. If getInputStream
        // throws, the reader is never created and the IOException goes to the caller.
        final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
        int lineCount = 0;
        String line;
        try {
            while ((line = bufferedReader.readLine()) != null) {
                // lineCount only marks whether the first line has been written, so the separator
                // goes before every later line.
                if (lineCount == 0) {
                    sb.append(line);
                    lineCount++;
                    continue;
                }
                if (keepNewlines) {
                    sb.append("\n");
                }

                sb.append(line);
            }
        } finally {
            // Closing the reader also closes the connection's input stream.
            bufferedReader.close();
        }
        return sb.toString();
    }

    // Depth-first search for the counter's n-th TextView with non-empty text
    public static String findFirstText(final View view, String found, final TextSkipCounter counter) {
        // view must be a ViewGroup, since it is cast without a check, and found must be non-null;
        // callers start with an empty string. counter is shared across the recursion, so TextViews
        // are numbered in depth-first order through nested groups. Empty TextViews before the n-th
        // still use up a count, and an empty one at the n-th position passes the turn to the next
        // TextView. Example: remaining 2 over A, empty, B gives B.
        if (counter.remaining != 0) {
            int i = 0;
            // The loop at each level stops as soon as found is non-empty, so the first match is
            // never overwritten.
            while (found.length() == 0 && i < ((ViewGroup) view).getChildCount()) {
                final View viewToCheck = ((ViewGroup) view).getChildAt(i);
                if (viewToCheck != null) {
                    if (viewToCheck instanceof TextView) {
                        // Any TextView subclass, such as a Button or an EditText, is counted here.
                        --counter.remaining;
                        if (counter.remaining == 0) {
                            final String text = ((TextView) viewToCheck).getText().toString();
                            if (text != null && text.length() != 0) {
                                found = text;
                            } else {
                                ++counter.remaining;
                            }
                        }
                    } else if (viewToCheck instanceof ViewGroup) {
                        found = findFirstText(viewToCheck, found, counter);
                    }
                }
                ++i;
            }
        }
        return found;
    }

    /**
     * Shows the banner only when the device is online, the subscription state is not the literal
     * kdl and the unlocker package from AppConfig is not installed; otherwise the view is set to
     * GONE (8). The checks run in that order.
     */
    public static void loadAds(final AdView adView) {
        if (adView == null) {
            return;
        }
        boolean b = false;
        if (NetworkUtils.isNetworkConnected(LyricApp.instance)) {
            b = true;
        }

        if ("kdl".equals(PurchaseManager.getSubscriptionState())) {
            b = false;
        }

        if (b) {
            LyricApp app = LyricApp.instance;
            LyricApp app2 = LyricApp.instance;
            if (NetworkUtils.isPackageInstalled(app, AppConfig.getUnlockerPackageName())) {
                b = false;
            }
        }

        if (b) {
            if ("playStore".contains("ad")) {
                final String string = Settings.Secure.getString(LyricApp.instance.getContentResolver(), "android_id");
                try {
                    final AdRequest build = new AdRequest.Builder().addTestDevice(HashUtils.md5Hex(string).toUpperCase(Locale.US)).build();
                    adView.setAdListener(new AdListener() {
                        public final void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                            final Context context = adView.getContext();
                            if (context != null && context instanceof Activity) {
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    public final void run() {
                                        try {
                                            adView.setVisibility(8);
                                        } catch (Exception ex) {
                                            Logger.logException(ex);
                                        }
                                    }
                                });
                            }
                        }
                    });
                    adView.loadAd(build);
                    adView.setVisibility(0);
                } catch (NoSuchAlgorithmException ex) {
                    ThrowableExtension.printStackTrace(ex);
                }
            } else {
                final AdRequest build2 = new AdRequest.Builder().build();
                // Hides the banner when loading fails. The change is posted with runOnUiThread on
                // the view's activity; if the view's context is not an Activity, the banner stays
                // visible.
                adView.setAdListener(new AdListener() {
                    public final void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        final Context context = adView.getContext();
                        if (context != null && context instanceof Activity) {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                public final void run() {
                                    try {
                                        adView.setVisibility(8);
                                    } catch (Exception ex) {
                                    }
                                }
                            });
                        }
                    }
                });
                adView.loadAd(build2);
                // Made visible as soon as the request is sent, before any ad has arrived; a later
                // failure hides it again through the listener.
                adView.setVisibility(0);
            }
        } else {
            adView.setVisibility(8);
        }
    }

    /**
     * Records the current wall-clock time, which can jump if the system clock is changed.
     */
    public static void resetTimestamp() {
        lastTimeMillis = System.currentTimeMillis();
    }

    /**
     * Mutable holder for the count findFirstText decrements; passing one object through the
     * recursion lets every level see and change the same count.
     */
    public static final class TextSkipCounter {
        int remaining;

        public TextSkipCounter(int remaining) {
            this.remaining = remaining;
        }
    }
}
