package com.valrezo.Lyrics;

import com.valrezo.tools.Logger;

/**
 * Helper class for forcing a data update
 */
final class ForceUpdateTask implements Runnable
{
    /**
     * Fragment this is running in
     */
    private final LyricsFragment fragment;
    
    /**
     * Constructor
     * @param _fragment fragment whose lyrics are reloaded
     */
    ForceUpdateTask(LyricsFragment _fragment)
    {
    	fragment = _fragment;
    }
    
    @Override
    public void run()
    {
        try
        {
			// Waits one second before reloading. An interrupt only cuts the wait short.
			Thread.sleep(1000);
		}
        catch (InterruptedException e)
		{
		}
        Logger.logError("trying to force update current song");
    	// The cache is trimmed before the fragment reloads its lyrics.
    	LyricProvider.trimCache(true);
        fragment.loadLyrics();
    }
}
