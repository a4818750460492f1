/*
 * Base for players that, below Ice Cream Sandwich, are driven by starting the player's own service
 * with a command action instead of a media button broadcast. Subclass constructors fill
 * packageName, className and the three action strings, and sendKey combines them into an explicit
 * service intent. Label and icon are looked up on first use and cached per instance.
 */
package com.valrezo.Lyrics.players;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;

import com.valrezo.tools.ScreenUtils;

public abstract class ComponentPlayer extends MediaButtonPlayer
{

    /**
     * Filled by the first getLabel call. A null result is looked up again on the next call.
     */
    public String cachedLabel = null;
    public static String cachedName = null;
    public static String cachedKey = null;
    public static ComponentName cachedComponent = null;
    public Drawable cachedIcon = null;


    protected ComponentPlayer()
    {
        // Subclass constructors run after this one and set these fields.
        packageName = null;
        className = null;
        playPauseAction = null;
        nextAction = null;
        previousAction = null;
        activityName = null;
    }

    @Override
    public final String getPackageName()
    {
        return packageName;
    }

    @Override
    public final String getLabel(Context context)
    {
        if(cachedLabel == null)
            cachedLabel = resolveLabel(context);
        return cachedLabel;
    }

    @Override
    public final Drawable getIcon(Context context)
    {
        if(cachedIcon == null)
            cachedIcon = loadIcon(context);
        return cachedIcon;
    }

    @Override
    public final void sendKey(Context context, int keyCode)
    {
        // From Ice Cream Sandwich on, the media button path of MediaButtonPlayer is taken, and of
        // these fields it uses only packageName.
        if (ScreenUtils.isIceCreamSandwichOrNewer()) {
            super.sendKey(context, keyCode);
        }
        else {
            // Older systems: send the player's own service command instead of a media button.
            try {
                Intent intent = null;
                // Names the player's service by package and className, so the command goes only to
                // that service.
                ComponentName componentname = new ComponentName(packageName, className);
                // Only play/pause, next and previous map to an action. Any other key sends nothing.
                switch(keyCode)
                {
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        intent = new Intent(playPauseAction);
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        intent = new Intent(nextAction);
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        intent = new Intent(previousAction);
                        break;
                }

                if(intent != null) {
                    intent.setComponent(componentname);
                    // Any exception while starting the service is caught below and dropped, so the
                    // caller gets no sign that a press failed.
                    context.startService(intent);
                }
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public boolean supportsTrackInfo()
    {
        return false;
    }

    @Override
    public boolean supportsNowPlaying()
    {
        return false;
    }

    /**
     * An empty display name, so resolveLabel returns "" rather than null when no launcher entry
     * matches.
     */
    @Override
    public String getDisplayName() {
        return "";
    }

    protected String packageName;
    /**
     * Service class inside packageName that receives the command intents.
     */
    protected String className;
    protected String playPauseAction;
    protected String nextAction;
    protected String previousAction;
    protected String activityName;
}
