package com.valrezo.Lyrics.support.app.view;

import android.database.DataSetObservable;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base for adapters that supply pages. Subclasses must implement getCount and isViewFromObject,
 * and must override instantiateItem and destroyItem, whose defaults throw
 * UnsupportedOperationException. The other hooks default to doing nothing or returning null.
 */
public abstract class PagerAdapter {

    public DataSetObservable dataSetObservable = new DataSetObservable();

    public abstract int getCount();

    public abstract boolean isViewFromObject(View view, Object object);

    public void finishUpdate(Object container) {}

    public CharSequence getPageTitle(int position) {return null;}

    public Object instantiateItem(ViewGroup container, int position) {throw new UnsupportedOperationException("Required method instantiateItem was not overridden");}

    public void destroyItem(Object object) {throw new UnsupportedOperationException("Required method destroyItem was not overridden");}

    public void notifyDataSetChanged() {}
}
