/*
 * A TabHost that adds only the two-argument constructor, so a layout file can inflate it.
 */
package com.valrezo.Lyrics;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

/**
 * The tab host of the search tabs layout. Its tabs are the PagerSlidingTabStrip's, so it is never
 * set up with tab specs.
 */
public class SearchTabHost extends TabHost {
    public SearchTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
