/*
 * Base for players controlled by sending a down and up pair of media button broadcasts straight to
 * the player's own receiver. Label and icon are resolved through MusicApp on every call, with no
 * caching. Defaults are BASIC kind, not service based, restricted below Jelly Bean MR2, an empty
 * instructions URL and media button support, and subclasses override them as needed.
 */
package com.valrezo.Lyrics.players;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.valrezo.tools.ScreenUtils;

import java.util.List;

public abstract class MediaButtonPlayer extends MusicApp
{

    @Override
    public String getLabel(Context context)
    {
        // Unlike ComponentPlayer, this queries the package manager again on each call.
        return resolveLabel(context);
    }

    @Override
    public Drawable getIcon(Context context)
    {
        return loadIcon(context);
    }

    // Sends a key down and key up media button event to the player's receiver.
    @Override
    public void sendKey(Context context, int key)
    {
        // Lists every receiver of ACTION_MEDIA_BUTTON and takes the first one in this player's
        // package.
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        // Stays empty when the package has none of those receivers, and the component below is
        // then built with an empty class name.
        String receiverName = "";
        if(receivers != null)
        {
            int size = receivers.size();
            int index = 0;
            // Walks the list by index until a match or the end; an empty list leaves at once.
            do
                {
                    if(index < size)
                    {
                        ActivityInfo activityinfo = receivers.get(index).activityInfo;
                        String receiverPackage = activityinfo.packageName;
                        if(getPackageName().equals(receiverPackage))
                        {
                            receiverName = activityinfo.name;
                            break;
                        }
                    } else
                    {
                        break;
                    }
                    index++;
                } while(true);
        }
        // The down event is stamped 1000 ms before now and the up event now.
        long uptimeMillis = SystemClock.uptimeMillis();
        Intent mediaButtonIntent = new Intent();
        mediaButtonIntent.setComponent(new ComponentName(getPackageName(), receiverName));
        mediaButtonIntent.setAction(Intent.ACTION_MEDIA_BUTTON);
        // The down event is sent first.
        mediaButtonIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(uptimeMillis - 1000L, uptimeMillis - 1000L, KeyEvent.ACTION_DOWN, key, 0));
        context.sendOrderedBroadcast(mediaButtonIntent, null);
        // The same intent is reused; putExtra replaces the down event with the up event before the
        // second send.
        mediaButtonIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(uptimeMillis, uptimeMillis, KeyEvent.ACTION_UP, key, 0));
        context.sendOrderedBroadcast(mediaButtonIntent, null);
    }

    @Override
    public int getKind()
    {
        return MusicAppKind.BASIC;
    }

    @Override
    public boolean isServiceBased()
    {
        return false;
    }

    @Override
    public boolean isRestricted()
    {
        // Default cutoff: restricted below Jelly Bean MR2; some subclasses override it.
        return !ScreenUtils.isJellyBeanMr2OrNewer();
    }

    @Override
    public String getInstructionsUrl() {
        return "";
    }

    @Override
    public boolean supportsMediaButton() {
        return true;
    }
}
