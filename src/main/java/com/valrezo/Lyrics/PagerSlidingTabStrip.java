/*
 * Builds one text tab per page of a ViewPager and keeps them in step with it. The strip installs
 * itself as the pager's page listener and forwards every call to the listener its owner sets.
 * Scroll events move the strip and redraw an underline that slides between tabs in proportion to
 * the scroll offset. Selection events mark the selected tab.
 */
package com.valrezo.Lyrics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrezo.Lyrics.support.app.view.PagerAdapter;
import com.valrezo.Lyrics.support.app.view.ViewPager;

/**
 * A scrolling row of tabs over a ViewPager, one per page title. A tap shows that page, and a bar
 * under the tabs follows the pager as it scrolls and rests under the selected tab.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
    /**
     * An adapter that gives a tab an icon beside its title.
     */
    public interface TabIconProvider {
        Drawable getTabIcon(int position);
    }

    /**
     * Holds only TextViews, which onDraw relies on when it takes the tab's text color.
     */
    private final LinearLayout tabsContainer;
    private final PageListener pageListener = new PageListener();
    private final Paint indicatorPaint = new Paint();
    /**
     * Both sizes are in pixels, worked out once from the screen density.
     */
    private final int indicatorHeight;
    private final int tabPadding;

    private ViewPager pager;
    // The owner's listener; the strip itself listens to the pager and passes every call on.
    private ViewPager.OnPageChangeListener delegatePageListener;
    private int currentPosition = 0;
    private float currentPositionOffset = 0f;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        // onDraw draws the indicator.
        setWillNotDraw(false);
        float density = getResources().getDisplayMetrics().density;
        // At density 2 the bar is 6 px high and each tab gets 32 px of side padding.
        indicatorHeight = (int) (3 * density);
        tabPadding = (int) (16 * density);
        tabsContainer = new LinearLayout(context);
        addView(tabsContainer, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Needs the pager's adapter set first. It replaces any page listener the pager had, so owners
     * must register theirs with setOnPageChangeListener here instead.
     */
    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        pager.setOnPageChangeListener(pageListener);
        // Calling it again rebuilds the tabs from scratch, so a changed adapter count can be shown
        // by calling it again.
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            addTab(i, adapter);
        }
        currentPosition = pager.getCurrentItem();
        // The bar starts under the current page before any scroll event arrives.
        selectTab(currentPosition);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        delegatePageListener = listener;
    }

    private void addTab(final int position, PagerAdapter adapter) {
        TextView tab = new TextView(getContext());
        tab.setText(adapter.getPageTitle(position));
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine();
        tab.setPadding(tabPadding, 0, tabPadding, 0);
        if (adapter instanceof TabIconProvider) {
            tab.setCompoundDrawablesWithIntrinsicBounds(((TabIconProvider) adapter).getTabIcon(position), null, null, null);
        }
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selecting the page is left to the pager; the tab is marked selected later,
                // through onPageSelected.
                pager.setCurrentItem(position);
            }
        });
        // The weight spreads the tabs over the strip when they are narrower than it.
        tabsContainer.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1f));
    }

    private void selectTab(int position) {
        // Exactly one tab ends up selected, or none when the position is out of range.
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            tabsContainer.getChildAt(i).setSelected(i == position);
        }
    }

    /**
     * Scrolls the strip so the tab (moved on by offset of its width) is in the middle, as far as
     * the strip scrolls.
     */
    private void scrollToChild(int position, float offset) {
        View tab = tabsContainer.getChildAt(position);
        if (tab != null) {
            // For example, with a tab at left 300 and width 100, offset 0.5 and a strip 400 wide,
            // this scrolls to 300 + 50 - 150 = 200.
            scrollTo(tab.getLeft() + (int) (offset * tab.getWidth()) - (getWidth() - tab.getWidth()) / 2, 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A position past the last tab, as with an empty adapter, draws no bar.
        View tab = tabsContainer.getChildAt(currentPosition);
        if (tab == null) {
            return;
        }
        float left = tab.getLeft();
        float right = tab.getRight();
        View next = tabsContainer.getChildAt(currentPosition + 1);
        // Between two pages the bar lies between their tabs in the same proportion.
        if (next != null && currentPositionOffset > 0f) {
            // For example, with left 0, a next tab starting at 100 and offset 0.25, the bar's left
            // edge lands at 25.
            left += currentPositionOffset * (next.getLeft() - left);
            right += currentPositionOffset * (next.getRight() - right);
        }
        // The bar takes the tab's current text color, so it follows the tab's selected-state
        // color.
        indicatorPaint.setColor(((TextView) tab).getCurrentTextColor());
        canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
    }

    private final class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Every scroll step moves the bar and the strip, but the selected tab changes only in
            // onPageSelected.
            currentPosition = position;
            currentPositionOffset = positionOffset;
            scrollToChild(position, positionOffset);
            invalidate();
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            selectTab(position);
            if (delegatePageListener != null) {
                delegatePageListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrollStateChanged(state);
            }
        }
    }
}
