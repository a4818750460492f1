/*
 * Pages lie side by side, page n at n times the width, and the pager's own horizontal scroll
 * offset decides which one shows. populate keeps the items list in step with curItem by asking the
 * adapter to create or destroy pages, then calls finishUpdate; setAdapter, setOffscreenPageLimit
 * and setCurrentItem all go through it. onInterceptTouchEvent claims a gesture once it moves
 * mainly sideways past the slop. onTouchEvent then scrolls with the finger and, on release, picks
 * the page by velocity or offset, and a Scroller stepped each frame by settleStep animates the
 * rest.
 */
package com.valrezo.Lyrics.support.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Shows one page of its adapter at a time, side by side in a horizontal strip one page wide.
 * The page changes by setCurrentItem or by a horizontal swipe: a fling, or a drag past half a
 * page. Pages within the offscreen limit of the current one stay alive; the others are
 * destroyed through the adapter.
 */
public class ViewPager extends ViewGroup {
    /**
     * Callbacks for the scroll position, for each new selection, and for changes between the IDLE,
     * DRAGGING and SETTLING states.
     */
    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    private static final int INVALID_POINTER = -1;
    // dips per second
    private static final int MIN_FLING_VELOCITY = 400;

    /**
     * Pairs an adapter page object with its position; items holds one of these per live page.
     */
    private static final class ItemInfo {
        Object object;
        int position;
    }

    /**
     * Unordered; after populate it holds at most one entry per position in the kept range, and
     * lookups scan it linearly.
     */
    private final ArrayList<ItemInfo> items = new ArrayList<ItemInfo>();
    private PagerAdapter adapter;
    private int curItem = 0;
    private int offscreenPageLimit = 1;
    private OnPageChangeListener onPageChangeListener;
    private int scrollState = SCROLL_STATE_IDLE;

    private final Scroller scroller;
    private final int touchSlop;
    private final int minimumVelocity;
    private final int maximumVelocity;
    private VelocityTracker velocityTracker;
    /**
     * The pointer whose motion drives the drag, or INVALID_POINTER between gestures.
     */
    private int activePointerId = INVALID_POINTER;
    /**
     * x of the last motion used for scrolling, kept with its fraction so slow drags add up.
     */
    private float lastMotionX;
    /**
     * y where the gesture began; vertical drift is always measured from here.
     */
    private float initialMotionY;
    /**
     * isBeingDragged means the pager owns the gesture; isUnableToDrag means the gesture went
     * vertical first, so it is left to the page until it ends.
     */
    private boolean isBeingDragged;
    private boolean isUnableToDrag;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        // The pager takes focus only when no page wants it.
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        // The paging slop is how far a finger must move before a swipe is recognised.
        touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
        // Dips become pixels: at density 2.0, 400 becomes 800 pixels per second.
        minimumVelocity = (int) (MIN_FLING_VELOCITY * context.getResources().getDisplayMetrics().density);
        maximumVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public void setAdapter(PagerAdapter adapter) {
        this.adapter = adapter;
        // Starts over at page 0 and creates its neighbours right away.
        curItem = 0;
        populate();
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        onPageChangeListener = listener;
    }

    public void setOffscreenPageLimit(int limit) {
        // Takes effect at once, because populate destroys or creates pages to match the new range;
        // a limit of 0 keeps only the current page.
        offscreenPageLimit = limit;
        populate();
    }

    public int getCurrentItem() {
        return curItem;
    }

    public void setCurrentItem(int item) {
        setCurrentItem(item, true);
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        if (adapter == null || adapter.getCount() <= 0) {
            return;
        }
        // Out-of-range items are clamped: with 4 pages, 7 becomes 3 and -2 becomes 0.
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        // Taken before curItem changes, so onPageSelected fires only for a real change.
        boolean selected = item != curItem;
        curItem = item;
        populate();
        // With a width of 0 before layout, the scroll goes to 0, and onSizeChanged later moves it
        // to the right page.
        int destX = item * getWidth();
        if (smoothScroll) {
            smoothScrollTo(destX);
        } else {
            // Aborting makes settleStep stop moving the view, and the state goes straight to idle.
            scroller.abortAnimation();
            scrollTo(destX, 0);
            setScrollState(SCROLL_STATE_IDLE);
        }
        // The listener hears the selection when the scroll starts, not when it ends.
        if (selected && onPageChangeListener != null) {
            onPageChangeListener.onPageSelected(item);
        }
    }

    /**
     * Keeps the pages from curItem - offscreenPageLimit to curItem + offscreenPageLimit and
     * destroys the rest.
     */
    private void populate() {
        if (adapter == null) {
            return;
        }
        // Example: curItem 3, limit 1 and 10 pages keep pages 2 to 4, and curItem 0 keeps 0 to 1.
        // With an empty adapter, end is -1, so every page is destroyed and none is created.
        int start = Math.max(0, curItem - offscreenPageLimit);
        int end = Math.min(adapter.getCount() - 1, curItem + offscreenPageLimit);
        // Removals run first, so the destroyItem calls join the same adapter batch as the new
        // pages, and finishUpdate ends that batch.
        for (Iterator<ItemInfo> it = items.iterator(); it.hasNext();) {
            ItemInfo ii = it.next();
            if (ii.position < start || ii.position > end) {
                adapter.destroyItem(ii.object);
                it.remove();
            }
        }
        for (int pos = start; pos <= end; pos++) {
            if (infoForPosition(pos) == null) {
                ItemInfo ii = new ItemInfo();
                ii.position = pos;
                // items keeps the returned object, not a view; infoForChild later links it to a
                // child through isViewFromObject.
                ii.object = adapter.instantiateItem(this, pos);
                items.add(ii);
            }
        }
        adapter.finishUpdate(this);
        // Layout places any newly added page views at their positions.
        requestLayout();
    }

    private ItemInfo infoForPosition(int position) {
        for (ItemInfo ii : items) {
            if (ii.position == position) {
                return ii;
            }
        }
        return null;
    }

    private ItemInfo infoForChild(View child) {
        for (ItemInfo ii : items) {
            if (adapter.isViewFromObject(child, ii.object)) {
                return ii;
            }
        }
        return null;
    }

    /**
     * Repeated states are dropped, so the listener hears each change once.
     */
    private void setScrollState(int newState) {
        if (scrollState == newState) {
            return;
        }
        scrollState = newState;
        if (onPageChangeListener != null) {
            onPageChangeListener.onPageScrollStateChanged(newState);
        }
    }

    private void smoothScrollTo(int destX) {
        int sx = getScrollX();
        // Already at the target, there is nothing to animate.
        if (sx == destX) {
            setScrollState(SCROLL_STATE_IDLE);
            return;
        }
        setScrollState(SCROLL_STATE_SETTLING);
        // The Scroller runs with its default duration, and settleStep reads positions from it
        // frame by frame.
        scroller.startScroll(sx, 0, destX - sx, 0);
        ViewCompat.postOnAnimation(this, settleStep);
    }

    /**
     * Moves a settling page one animation frame on, and ends the settling when the scroller is
     * done or a touch stopped it.
     */
    private final Runnable settleStep = new Runnable() {
        @Override
        public void run() {
            // isFinished turns true when a touch aborts the scroller, which ends the loop;
            // otherwise each frame posts the next one.
            if (!scroller.isFinished() && scroller.computeScrollOffset()) {
                scrollTo(scroller.getCurrX(), 0);
                ViewCompat.postOnAnimation(ViewPager.this, this);
            } else if (scrollState == SCROLL_STATE_SETTLING) {
                setScrollState(SCROLL_STATE_IDLE);
            }
        }
    };

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int width = getWidth();
        if (width > 0 && onPageChangeListener != null) {
            // Example: width 1000 and scroll 2500 give page 2, offset 0.5 and 500 pixels.
            onPageChangeListener.onPageScrolled(l / width, (l % width) / (float) width, l % width);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The pager takes the size the parent offers (0 when unspecified) and gives every visible
        // page exactly that size.
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(childWidthSpec, childHeightSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // A child that belongs to no live page is left unplaced.
            ItemInfo ii = infoForChild(child);
            if (ii != null) {
                int left = ii.position * width;
                // Page 2 at width 1000 spans x 2000 to 3000, and scrolling brings it into view.
                child.layout(left, 0, left + width, b - t);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // After a resize the old offset is no longer a page edge, so the scroll jumps to curItem
        // at the new width.
        scroller.abortAnimation();
        scrollTo(curItem * w, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Masking drops the pointer-index bits that multi-touch actions carry.
        int action = ev.getAction() & MotionEvent.ACTION_MASK;
        // An ended gesture resets the drag state and is never intercepted.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            endDrag();
            return false;
        }
        if (action != MotionEvent.ACTION_DOWN) {
            // Once this gesture is decided either way, later events skip the checks.
            if (isBeingDragged) {
                return true;
            }
            if (isUnableToDrag) {
                return false;
            }
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastMotionX = ev.getX();
                initialMotionY = ev.getY();
                activePointerId = MotionEventCompat.getPointerId(ev, 0);
                isUnableToDrag = false;
                // A touch on a settling page catches it where it is.
                isBeingDragged = scrollState == SCROLL_STATE_SETTLING;
                if (isBeingDragged) {
                    scroller.abortAnimation();
                    setScrollState(SCROLL_STATE_DRAGGING);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (activePointerId == INVALID_POINTER) {
                    break;
                }
                int index = MotionEventCompat.findPointerIndex(ev, activePointerId);
                float x = MotionEventCompat.getX(ev, index);
                // Horizontal distance is measured from lastMotionX and vertical distance from the
                // gesture's start.
                float xDiff = Math.abs(x - lastMotionX);
                float yDiff = Math.abs(MotionEventCompat.getY(ev, index) - initialMotionY);
                // The move must pass the slop and be more than twice as wide as it is tall. With a
                // slop of 16, xDiff 30 and yDiff 10 start a drag, while xDiff 30 and yDiff 20 mark
                // the gesture vertical.
                if (xDiff > touchSlop && xDiff * 0.5f > yDiff) {
                    startDrag(x);
                } else if (yDiff > touchSlop) {
                    // A vertical move belongs to the page (its list).
                    isUnableToDrag = true;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                break;
        }
        // Velocity is tracked from the first event, so a fling that begins here has its full
        // history.
        trackVelocity(ev);
        // Returning true sends the rest of the gesture to onTouchEvent and cancels it for the
        // page.
        return isBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With no pages there is nothing to drag, so the touch is left to other views.
        if (adapter == null || adapter.getCount() == 0) {
            return false;
        }
        trackVelocity(ev);
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // A touch that reaches the pager directly also stops any settle in progress.
                scroller.abortAnimation();
                lastMotionX = ev.getX();
                initialMotionY = ev.getY();
                activePointerId = MotionEventCompat.getPointerId(ev, 0);
                break;
            case MotionEvent.ACTION_MOVE: {
                float x = MotionEventCompat.getX(ev, MotionEventCompat.findPointerIndex(ev, activePointerId));
                // A touch no page took starts dragging on the first move past the slop, with no
                // direction test.
                if (!isBeingDragged && Math.abs(x - lastMotionX) > touchSlop) {
                    startDrag(x);
                }
                if (isBeingDragged) {
                    // A finger moving left raises scrollX, and the result is clamped between the
                    // first and last page edges.
                    float scrollX = getScrollX() + lastMotionX - x;
                    scrollX = Math.max(0, Math.min(scrollX, (adapter.getCount() - 1) * getWidth()));
                    // Keeps the fraction scrollTo drops, so slow drags do not lag behind the finger.
                    lastMotionX = x + (scrollX - (int) scrollX);
                    scrollTo((int) scrollX, 0);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                if (isBeingDragged) {
                    // Velocity is in pixels per second, capped at the platform's maximum fling
                    // speed.
                    velocityTracker.computeCurrentVelocity(1000, maximumVelocity);
                    int velocity = (int) VelocityTrackerCompat.getXVelocity(velocityTracker, activePointerId);
                    // Guards against division by zero before the first layout.
                    int width = Math.max(1, getWidth());
                    int page = getScrollX() / width;
                    float offset = (getScrollX() % width) / (float) width;
                    int target;
                    // A fling decides by direction alone: positive velocity (finger moving right)
                    // lands on the left page. Example at width 1000 and scroll 1300: a fast fling
                    // right goes to page 1 and a fast fling left to page 2. A slow release at
                    // offset 0.3 stays on 1, and at scroll 1600 (0.6) moves to 2.
                    if (Math.abs(velocity) > minimumVelocity) {
                        target = velocity > 0 ? page : page + 1;
                    } else {
                        target = offset >= 0.5f ? page + 1 : page;
                    }
                    // setCurrentItem clamps page + 1 past the last page and animates the rest of
                    // the way.
                    setCurrentItem(target, true);
                }
                endDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (isBeingDragged) {
                    // A cancelled drag settles back to the current page's edge.
                    setCurrentItem(curItem, true);
                }
                endDrag();
                break;
            case MotionEvent.ACTION_POINTER_DOWN: {
                // A new finger takes over the drag from where it touched down.
                int index = MotionEventCompat.getActionIndex(ev);
                lastMotionX = MotionEventCompat.getX(ev, index);
                activePointerId = MotionEventCompat.getPointerId(ev, index);
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                // Resyncs lastMotionX to the pointer that now drives, so the scroll does not jump.
                lastMotionX = MotionEventCompat.getX(ev, MotionEventCompat.findPointerIndex(ev, activePointerId));
                break;
        }
        return true;
    }

    private void startDrag(float x) {
        isBeingDragged = true;
        lastMotionX = x;
        setScrollState(SCROLL_STATE_DRAGGING);
        if (getParent() != null) {
            // Stops ancestors from taking the gesture away mid-drag.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    private void endDrag() {
        isBeingDragged = false;
        isUnableToDrag = false;
        activePointerId = INVALID_POINTER;
        if (velocityTracker != null) {
            // The tracker goes back to the pool, and trackVelocity obtains a new one on the next
            // gesture.
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private void trackVelocity(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
    }

    /**
     * When the pointer that drags goes up, another one still down takes over the drag.
     */
    private void onSecondaryPointerUp(MotionEvent ev) {
        int pointerIndex = MotionEventCompat.getActionIndex(ev);
        if (MotionEventCompat.getPointerId(ev, pointerIndex) == activePointerId) {
            // With two pointers, the other index is the one still down; clearing the tracker keeps
            // the lifted pointer's history from skewing the fling.
            int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            lastMotionX = MotionEventCompat.getX(ev, newPointerIndex);
            activePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
            if (velocityTracker != null) {
                velocityTracker.clear();
            }
        }
    }

    /**
     * Left and right keys the page does not use turn the page.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Children see the key first, so a focused page can use the arrows itself.
        if (super.dispatchKeyEvent(event)) {
            return true;
        }
        // Only key-down events without modifier keys turn pages; a held key repeats as further
        // key-downs.
        if (adapter == null || event.getAction() != KeyEvent.ACTION_DOWN || !KeyEventCompat.hasNoModifiers(event)) {
            return false;
        }
        // At the first or last page the key falls through and false is returned.
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT && curItem > 0) {
            setCurrentItem(curItem - 1, true);
            return true;
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT && curItem < adapter.getCount() - 1) {
            setCurrentItem(curItem + 1, true);
            return true;
        }
        return false;
    }
}
