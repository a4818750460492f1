/*
 * Bridges the pager's page calls to one FragmentManager transaction at a time. instantiateItem and
 * destroyItem each open curTransaction if none is open, then record an attach, add or detach in
 * it. finishUpdate commits the transaction and runs it at once. Each batch must end with
 * finishUpdate, or the recorded changes are never committed.
 */
package com.valrezo.Lyrics.support.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import com.valrezo.Lyrics.support.app.view.PagerAdapter;

/**
 * A PagerAdapter whose pages are fragments. A page that leaves the pager is detached, not removed,
 * so the fragment manager keeps it and its state for when it comes back.
 */
public abstract class SupportFragmentPagerAdapter extends PagerAdapter {
    private final FragmentManager fragmentManager;
    private FragmentTransaction curTransaction = null;

    public SupportFragmentPagerAdapter(FragmentManager fm) {
        fragmentManager = fm;
    }

    /**
     * Builds the fragment of a page the fragment manager does not hold yet.
     */
    public abstract Fragment getItem(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (curTransaction == null) {
            curTransaction = fragmentManager.beginTransaction();
        }
        // The tag finds a page the manager kept (after detach or a configuration change); the
        // owner of the pager looks pages up by it as well.
        String tag = "android:switcher:" + container.getId() + ":" + position;
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            curTransaction.attach(fragment);
        } else {
            // getItem is asked only when no fragment holds this tag, so it runs once per position
            // for as long as the manager keeps the page.
            fragment = getItem(position);
            curTransaction.add(container.getId(), fragment, tag);
        }
        return fragment;
    }

    @Override
    public void destroyItem(Object object) {
        if (curTransaction == null) {
            curTransaction = fragmentManager.beginTransaction();
        }
        curTransaction.detach((Fragment) object);
    }

    @Override
    public void finishUpdate(Object container) {
        if (curTransaction != null) {
            // commitAllowingStateLoss allows the commit after the activity saved its state, but
            // the change is lost if that saved state is later restored.
            curTransaction.commitAllowingStateLoss();
            curTransaction = null;
            // Run now so the pages can be found by tag right after the pager changed them.
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page's object is its fragment, so a view matches only when it is that fragment's root
        // view.
        return ((Fragment) object).getView() == view;
    }
}
