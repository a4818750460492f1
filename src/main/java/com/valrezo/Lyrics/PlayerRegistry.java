/*
 * Builds, once per process, the array of known players and a map from package name to player; the
 * array's contents and order depend on whether the system is Lollipop or newer. LyricsManager
 * finds a package's player through findPlayer. When two players report the same package name, the
 * one later in the array holds the map entry.
 */
package com.valrezo.Lyrics;

import com.valrezo.Lyrics.players.*;
import com.valrezo.tools.ScreenUtils;

import java.util.HashMap;

public final class PlayerRegistry
{

    /**
     * Returns null for a package that is unknown or null; HashMap accepts a null key.
     */
    public static MusicApp findPlayer(String packageName)
    {
        return playersById.containsKey(packageName) ? playersById.get(packageName) : null;
    }

    public static boolean hasPlayer(String packageName)
    {
        return playersById.containsKey(packageName);
    }

    public static HashMap<String, MusicApp> playersById = new HashMap<>();
    /**
     * Keeps every constructed player, including any whose package entry in the map was taken by a
     * later player.
     */
    public static MusicApp players[];

    static
    {
        // The Lollipop and newer array (27 players) adds SimpleMusicPlayer, which the older array
        // (26) lacks, and orders the rest differently.
        if(ScreenUtils.isLollipopOrNewer())
            players = (new MusicApp[] {
                new GoneMadPlayer(), new RocketPlayer(), new MusicPlayerForAndroid(), new ChameleonPlayer(), new SimpleMusicPlayer(), new SamsungMusicPlayer(), new StockMusicPlayer(), new HtcMusicPlayer(), new AndroidMusicPlayer(), new RealPlayer(), 
                new SonyEricssonPlayer(), new PlayMusicPlayer(), new SpotifyPlayer(), new PandoraPlayer(), new BeatsPlayer(), new IHeartRadioPlayer(), new RdioPlayer(), new SongzaPlayer(), new MilkMusicPlayer(), new PowerAmpPlayer(), 
                new ShuttlePlayer(), new ShuttleAmpProPlayer(), new PlayerProTrialPlayer(), new PlayerProPlayer(), new DoubleTwistPlayer(), new PhonographPlayer(), new ZimmePlayer()
            });
        else
        {
            players = (new MusicApp[] {
                new GoneMadPlayer(), new RocketPlayer(), new MusicPlayerForAndroid(), new ChameleonPlayer(), new SamsungMusicPlayer(), new StockMusicPlayer(), new HtcMusicPlayer(), new AndroidMusicPlayer(), new RealPlayer(), new SonyEricssonPlayer(), 
                new PlayMusicPlayer(), new SpotifyPlayer(), new RdioPlayer(), new MilkMusicPlayer(), new PowerAmpPlayer(), new ShuttlePlayer(), new ShuttleAmpProPlayer(), new PlayerProTrialPlayer(), new PlayerProPlayer(), new DoubleTwistPlayer(), 
                new PhonographPlayer(), new ZimmePlayer(), new BeatsPlayer(), new IHeartRadioPlayer(), new SongzaPlayer(), new PandoraPlayer()
            });
        }
            // Each player is keyed by its own getPackageName. AndroidMusicPlayer comes after
            // StockMusicPlayer in both arrays, so it holds the com.android.music entry.
            // RocketPlayer's key comes from AppConfig when its class loads.
            for(int i = 0; i < players.length; i++)
            {
                MusicApp player = players[i];
                playersById.put(player.getPackageName(), player);
            }

    }
}
