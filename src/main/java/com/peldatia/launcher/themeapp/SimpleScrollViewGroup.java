/*
 * Horizontal pager that lays its children side by side and moves between them by touch, one page
 * per gesture. onInterceptTouchEvent and handleDrag decide when a gesture becomes a horizontal
 * drag. onTouchEvent then follows the finger with scrollBy, and on release picks the next page
 * from drag distance or fling speed and animates there with a Scroller that computeScroll plays
 * out through scrollTo. With infinite paging, moving back from the first page lands on the last
 * and forward from the last lands on the first. While such a wrap runs, PagingPolicy holds the
 * edge state that changes how scrollBy maps finger motion and makes dispatchDraw draw only the
 * first and last child. A row of page indicators, once built by createIndicators, is rebuilt
 * whenever children are added or removed.
 */
package com.peldatia.launcher.themeapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.peldatia.launcher.LauncherUtils;
import com.peldatia.launcher.PagingPolicy;
import com.peldatia.launcher.PageEdge;

public class SimpleScrollViewGroup extends ViewGroup {

    private static final String TAG = "SimpleScrollViewGroup";

    private static final int INVALID_PAGE = -1;
    private static final int INVALID_POINTER = -1;
    /**
     * The initial touch state is SCROLLING, so the first gesture is handled as a drag even before
     * interception has run.
     */
    private static final int TOUCH_STATE_SCROLLING = 0;
    private static final int TOUCH_STATE_NORMAL = 1;
    /**
     * Fraction of the page width a drag must exceed to change page; a 1080 px page needs more than
     * 324 px of net movement.
     */
    private static final float SIGNIFICANT_MOVE_THRESHOLD = 0.3f;
    /**
     * Length in px of the accumulated finger path below which no velocity counts as a fling.
     */
    private static final int MIN_LENGTH_FOR_FLING = 25;
    public static final String BOTTOM = "bottom";
    public static final String TOP = "top";
    private int touchSlop;
    private int pagingTouchSlop;
    private int maxFlingVelocity;
    private VelocityTracker velocityTracker = null;
    /**
     * Sum of absolute horizontal movement since the last DOWN, fed by MOVE, handleDrag and the
     * final UP segment.
     */
    private float totalDragDistance;
    /**
     * Pointer id captured at DOWN; handleDrag only follows this pointer.
     */
    private int activePointerId = INVALID_POINTER;
    private Scroller scroller = null;
    /**
     * Last point consumed by a MOVE, so each MOVE scrolls only the increment since the previous
     * one.
     */
    private PointF lastTouch = null;
    /**
     * X of the DOWN event; UP subtracts it to get the net drag.
     */
    private float lastTouchX = 0f;
    /**
     * Scroll offset of the last page, computed in onMeasure from the first child's width.
     */
    private int maxScrollX = 0;
    /**
     * Last x passed to scrollTo; scrollBy and the release animation start from it rather than from
     * getScrollX.
     */
    private int scrollPosition = 0;
    /**
     * Snapshot of scrollPosition taken by getCachedScrollX(false).
     */
    private int cachedScrollX = 0;
    private int currentPage = 0;
    private int touchState = TOUCH_STATE_SCROLLING;
    /**
     * Page being animated to; set on release and reset in computeScroll when the animation ends,
     * which also ends any edge transition.
     */
    private int targetPage = INVALID_PAGE;
    private Drawable unselectedIndicator = null;
    private Drawable selectedIndicator = null;
    private LinearLayout indicatorContainer;
    private LinearLayout indicatorLayout;
    private boolean indicatorsCreated = false;
    /**
     * TOP or BOTTOM as last passed to createIndicators, reused when refreshIndicators rebuilds the
     * row.
     */
    private String indicatorPosition = TOP;
    private boolean topIndicator;
    private PagingPolicy pagingPolicy;

    public SimpleScrollViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public SimpleScrollViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SimpleScrollViewGroup(Context context) {
        super(context);
        init();
    }

    /**
     * Passing drawables here keeps createIndicators from loading the default ones, since it only
     * loads them when both are null.
     */
    public SimpleScrollViewGroup(Context context, boolean top, Drawable selectedDrawable, Drawable unSelectedDrawable) {
        super(context);
        this.selectedIndicator = selectedDrawable;
        this.unselectedIndicator = unSelectedDrawable;
        init();
    }

    /**
     * Every constructor runs this, so the scroller, touch point and paging policy are never null
     * afterwards; slops and maximum fling velocity are density-scaled px.
     */
    private void init() {
        scroller = new Scroller(getContext());
        lastTouch = new PointF();
        pagingPolicy = new PagingPolicy();

        ViewConfiguration conf = ViewConfiguration.get(getContext());
        touchSlop = conf.getScaledTouchSlop();
        pagingTouchSlop = conf.getScaledPagingTouchSlop();
        maxFlingVelocity = conf.getScaledMaximumFlingVelocity();

    }

    /**
     * Each child is measured with this view's own specs. maxScrollX assumes every page is as wide
     * as the first: 3 children 1080 px wide give 2160; no children give 0.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
        }
        if (childCount > 0) {
            maxScrollX = (getChildAt(0).getMeasuredWidth()) * (childCount - 1);
        } else {
            maxScrollX = 0;
        }
    }

    /**
     * Child i is placed at i times its own measured width from the top-left, ignoring padding, so
     * equal-width pages end up contiguous.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            final int childLeft = i * getChildAt(i).getMeasuredWidth();
            getChildAt(i).layout(childLeft, 0,
                    childLeft + getChildAt(i).getMeasuredWidth(), getChildAt(i).getMeasuredHeight());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        long drawingTime = getDrawingTime();

        // During a wrap only the first and last child are drawn, shifted so they sit next to each
        // other. With 3 pages of 1000 px and scrollX 1000, the first child lands at screen x 500
        // and the last at -500.
        if (isInfinitePaging() && pagingPolicy.isEdgeTransition() && getChildCount() > 1) {
            View lastChild = getChildAt(getChildCount() - 1);
            View firstChild = getChildAt(0);

            int maxWidthToStop = (getWidth() - getPaddingLeft()) * (getChildCount() - 1);
            if (getScrollX() < maxWidthToStop) {
                // Dividing by childCount - 1 undoes the scaling scrollBy applies during a wrap, so
                // the first page moves exactly as far as the finger.
                canvas.translate(getScrollX() + getScrollX() / (getChildCount() - 1), 0);
            }
            drawChild(canvas, firstChild, drawingTime);
            if (getScrollX() < maxWidthToStop) {
                // Cancels the first shift and moves the last child so its right edge meets the
                // first child's left edge.
                canvas.translate(-getScrollX() / (getChildCount() - 1) - maxWidthToStop - (maxWidthToStop - getScrollX()) / (getChildCount() - 1), 0);
            }
            drawChild(canvas, lastChild, drawingTime);
        } else {
            // Normal drawing: every visible child at its laid-out position, in index order.
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i).getVisibility() == VISIBLE) {
                    drawChild(canvas, getChildAt(i), drawingTime);
                }
            }
        }
    }

    @Override
    public void scrollBy(int x, int y) {
        int childCount = getChildCount();
        // During a wrap the request is mapped to scrollPosition - x * (childCount - 1). Check at
        // 146 always refreshes the snapshot first, so the cached value equals scrollPosition. With
        // 3 pages, a 10 px drag to the right from 0 scrolls to 20, which dispatchDraw shows as a
        // 10 px shift.
        if (isInfinitePaging() && pagingPolicy.isEdgeTransition()) {
            if (getCachedScrollX(false) + x >= 0 && !pagingPolicy.isToLast()) {
                // A move that stays within 0..maxScrollX and is not flagged toward first or last
                // is applied normally.
                if (getCachedScrollX(false) + x <= maxScrollX && !pagingPolicy.isToFirst()) {
                    scrollTo(getCachedScrollX(false) + x, getScrollY() + y);
                } else {
                    scrollTo(getCachedScrollX(true) - x * (childCount - 1), getScrollY() + y);
                }
            } else {
                scrollTo(getCachedScrollX(true) - x * (childCount - 1), getScrollY() + y);
            }
        } else {
            // Without a wrap the step is added to the last requested position, not to getScrollX.
            scrollTo(getCachedScrollX(false) + x, getScrollY() + y);
        }
    }

    /**
     * Every scroll, including the Scroller animation, passes through here, so scrollPosition
     * always holds the last requested x.
     */
    @Override
    public void scrollTo(int x, int y) {
        this.scrollPosition = x;
        super.scrollTo(x, y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The tracker is created lazily and recycled at the end of each UP.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        int action = ev.getAction();

        switch (action) {
            // A new touch stops a settle animation where it is and starts a fresh gesture from
            // this point.
            case MotionEvent.ACTION_DOWN:
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }

                lastTouch.set(ev.getX(), ev.getY());
                lastTouchX = ev.getX();
                totalDragDistance = 0f;
                break;
            case MotionEvent.ACTION_UP:
                // Release only pages when the gesture is in the scrolling state; the touch state
                // is reset at 276.
                if (touchState == TOUCH_STATE_SCROLLING && getChildCount() > 0) {
                    float x;
                    try {
                        x = ev.getX();
                    } catch (Exception e) {
                        // no usable position: leave the touch state and tracker as they are
                        break;
                    }
                    // Positive when the finger ended to the right of where it went down, which
                    // means moving toward the previous page.
                    final float dragDistance = x - lastTouchX;
                    final int xDist = (int) (dragDistance);

                    // Velocity in px per second, capped at the system maximum fling velocity.
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    int velocity = (int) velocityTracker.getXVelocity();

                    final int width = getChildAt(currentPage).getMeasuredWidth();
                    // Adds the last segment since the final MOVE to the path length used by the
                    // fling test.
                    totalDragDistance += Math.abs(lastTouch.x - x);

                    final boolean isSignificantMove = Math.abs(xDist) > width
                            * SIGNIFICANT_MOVE_THRESHOLD;
                    // A fling needs a path over 25 px and a speed over 300 px/s. When it counts,
                    // its direction overrides the direction of the net drag.
                    final boolean isFling = totalDragDistance > MIN_LENGTH_FOR_FLING
                            && Math.abs(velocity) > 300;
                    int newPage = currentPage;

                    int pageCount = getChildCount();

                    if (isSignificantMove || isFling) {
                        if ((xDist > 0 && !isFling) || (isFling && velocity > 0)) {
                            // On the first page, going back wraps to the last page only with
                            // infinite paging; otherwise the page stays.
                            if (currentPage == 0) {
                                if (isInfinitePaging()) {
                                    newPage = pageCount - 1;
                                    pagingPolicy.startEdgeTransition(PageEdge.TO_LAST);
                                } else {
                                    pagingPolicy.clearEdgeTransition();
                                }
                            } else {
                                newPage--;
                                pagingPolicy.clearEdgeTransition();
                            }
                        } else if ((xDist < 0 && !isFling) || (isFling && velocity < 0)) {
                            // On the last page, going forward wraps to the first page only with
                            // infinite paging.
                            if (currentPage == pageCount - 1) {
                                if (isInfinitePaging()) {
                                    newPage = 0;
                                    pagingPolicy.startEdgeTransition(PageEdge.TO_FIRST);
                                } else {
                                    pagingPolicy.clearEdgeTransition();
                                }
                            } else {
                                newPage++;
                                pagingPolicy.clearEdgeTransition();
                            }
                        }
                    }

                    int dx;
                    // On a page change the target is newPage * child width measured from
                    // scrollPosition. Otherwise the view snaps back to the current page using the
                    // view width and the actual scrollX.
                    if (currentPage != newPage) {
                        int childWidth = getChildAt(0).getMeasuredWidth();
                        dx = childWidth * newPage - getCachedScrollX(false);
                    } else {
                        dx = getWidth() * currentPage - getScrollX();
                    }

                    int duration = 0;
                    int startX = getCachedScrollX(false);
                    int gapWidth = getChildAt(0).getMeasuredWidth();

                    // Duration in ms is the distance left after removing whole page widths. A 1980
                    // px move on 1000 px pages takes 980 ms; an exact multiple takes 0 ms and
                    // lands on the next computeScroll.
                    int remain = dx;
                    if (gapWidth > 0) {
                        while (Math.abs(remain) >= gapWidth) {
                            remain = remain % gapWidth;
                        }
                    }
                    duration += Math.abs(remain);

                    scroller.startScroll(startX, 0, dx, 0, duration);

                    // Keeps the edge transition alive until computeScroll sees the animation
                    // finish.
                    targetPage = newPage;

                    invalidate();

                    // The old indicator is cleared here because highlightIndicator only ever sets
                    // the selected drawable.
                    if (indicatorLayout != null) {
                        ImageView preIndicatorView = (ImageView) indicatorLayout.getChildAt(currentPage);
                        if (preIndicatorView != null) {
                            preIndicatorView.setImageDrawable(unselectedIndicator);
                        }

                    }

                    setCurrentPage(newPage);
                    highlightIndicator(currentPage);
                }

                // After any release, dragging must be detected again by interception or handleDrag
                // before a MOVE scrolls.
                touchState = TOUCH_STATE_NORMAL;
                velocityTracker.recycle();
                velocityTracker = null;
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchState == TOUCH_STATE_SCROLLING) {
                    // Positive when the finger moves left, which scrolls toward higher pages.
                    final int x = (int) (lastTouch.x - ev.getX());
                    totalDragDistance += Math.abs(x);

                    // Starts a wrap as soon as the drag would pass the first or last page, so
                    // scrollBy switches to the wrap mapping for this step.
                    if (isInfinitePaging()) {
                        if (currentPage == 0 && getCachedScrollX(false) + x < 0) {
                            pagingPolicy.startEdgeTransition(PageEdge.TO_LAST);
                        } else if (currentPage == getChildCount() - 1 && (getCachedScrollX(false) + x) > maxScrollX) {
                            pagingPolicy.startEdgeTransition(PageEdge.TO_FIRST);
                        }
                    }

                    scrollBy(x, 0);
                    invalidate();

                    // Updated after each step so the next MOVE scrolls only its own increment.
                    lastTouch.set(ev.getX(), ev.getY());
                } else {
                    // Until the slop is exceeded, movement only updates the touch state and does
                    // not scroll.
                    handleDrag(ev);
                }
                break;
        }

        return true;
    }

    /**
     * Called while drawing. Each frame applies the Scroller position and invalidates again; after
     * the last frame, targetPage and the edge transition are cleared once so dispatchDraw draws
     * all pages again.
     */
    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            if (getScrollX() != scroller.getCurrX() || getScrollY() != scroller.getCurrY()) {
                scrollTo(scroller.getCurrX(), scroller.getCurrY());
            }
            invalidate();
        } else if (targetPage != INVALID_PAGE) {
            targetPage = INVALID_PAGE;
            pagingPolicy.clearEdgeTransition();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only single-pointer events are fed to the velocity tracker here.
        if (ev.getPointerCount() <= 1) {
            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
            }
            velocityTracker.addMovement(ev);
        }

        if (getChildCount() <= 0) {
            return super.onInterceptTouchEvent(ev);
        }

        final int action = ev.getAction();
        final int x = (int) ev.getX();
        final int y = (int) ev.getY();

        // Once dragging, moves are taken from the children and go to onTouchEvent.
        if (action == MotionEvent.ACTION_MOVE && touchState == TOUCH_STATE_SCROLLING) {
            return true;
        }

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                totalDragDistance = 0f;
                lastTouchX = x;
                lastTouch.set(x, y);
                activePointerId = ev.getPointerId(0);

                // Distance still left in a running settle animation.
                int xDistance = Math.abs(scroller.getFinalX() - scroller.getCurrX());

                // If at least touchSlop of animation remains, the touch is taken, and the same
                // DOWN then reaches onTouchEvent, which stops the animation. Otherwise the
                // animation is dropped, leaving the content within touchSlop of its target.
                if (!scroller.isFinished() && xDistance >= touchSlop) {
                    touchState = TOUCH_STATE_SCROLLING;
                } else {
                    touchState = TOUCH_STATE_NORMAL;
                    scroller.abortAnimation();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (activePointerId != INVALID_POINTER) {
                    handleDrag(ev);
                }
                break;
            default:
                break;
        }

        return touchState == TOUCH_STATE_SCROLLING;
    }

    /**
     * Switches to scrolling once the active pointer has moved horizontally more than the smaller
     * of the two slops from lastTouch. Advancing lastTouch.x here makes the first scroll step
     * start from this point instead of jumping by the slop distance.
     */
    private void handleDrag(MotionEvent ev) {
        if (ev.getPointerCount() <= 1) {
            final int index = ev.findPointerIndex(activePointerId);
            // findPointerIndex returns -1 when the pointer is absent, the same value as
            // INVALID_POINTER.
            if (index != INVALID_POINTER) {
                final float x = ev.getX(index);
                final int xDiff = (int) Math.abs(x - lastTouch.x);
                boolean xMoved = xDiff > touchSlop;
                boolean xPaged = xDiff > pagingTouchSlop;

                if (xMoved || xPaged) {
                    touchState = TOUCH_STATE_SCROLLING;

                    totalDragDistance += Math.abs(lastTouch.x - x);
                    lastTouch.x = x;
                }
            }
        }
    }

    /**
     * Only marks the new indicator as selected; it neither scrolls nor clears the previous
     * indicator.
     */
    public void setCurrentPage(int page) {
        currentPage = page;
        highlightIndicator(currentPage);
    }

    /**
     * Each structural change rebuilds the indicator row so it has one dot per child.
     */
    @Override
    public void addView(View child) {
        super.addView(child);
        refreshIndicators();
    }

    @Override
    public void removeView(View view) {
        super.removeView(view);
        refreshIndicators();
    }

    @Override
    public void removeViewAt(int index) {
        super.removeViewAt(index);
        refreshIndicators();
    }

    @Override
    public void removeAllViews() {
        super.removeAllViews();
        refreshIndicators();
    }

    /**
     * Clamps the current page to the last remaining index, or to 0 when empty; removing the fifth
     * of five pages while on it gives index 3. Dropping the container reference forces
     * createIndicators to look it up again and rebuild.
     */
    private void refreshIndicators() {
        currentPage = Math.min(currentPage, Math.max(getChildCount() - 1, 0));
        if (indicatorsCreated) {
            if (indicatorContainer != null) {
                indicatorContainer.removeAllViews();
                indicatorContainer = null;
            }

            createIndicators(indicatorPosition);
        }
    }

    /**
     * Needs this view to be attached to a ViewGroup parent that holds the container, looked up by
     * resource name. When a container is already held, nothing is rebuilt and that container is
     * returned.
     */
    public final LinearLayout createIndicators(String position) {
        ViewGroup parent = (ViewGroup) getParent();
        topIndicator = position.equals(TOP);

        if (indicatorContainer == null) {
            if (topIndicator) {
                indicatorContainer = (LinearLayout) parent.findViewById(LauncherUtils.getResourceIdentifier(getContext(), "id", "paged_view_indicator_container_top"));
            } else {
                indicatorContainer = (LinearLayout) parent.findViewById(LauncherUtils.getResourceIdentifier(getContext(), "id", "paged_view_indicator_container"));
            }

            // Default drawables are loaded only when neither drawable was supplied.
            if (selectedIndicator == null && unselectedIndicator == null) {
                int selIndId = LauncherUtils.getResourceIdentifier(getContext(), "drawable", "themeapp_indicator_selected");
                int unselIndId = LauncherUtils.getResourceIdentifier(getContext(), "drawable", "themeapp_indicator_unselected");

                selectedIndicator = getResources().getDrawable(selIndId);
                unselectedIndicator = getResources().getDrawable(unselIndId);
            }
            
            if (indicatorContainer != null) {
                indicatorContainer.setVisibility(VISIBLE);
            }

            indicatorLayout = new LinearLayout(getContext());

            LinearLayout.LayoutParams indicatorLayoutParameters = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            indicatorLayoutParameters.gravity = Gravity.CENTER_HORIZONTAL;

            indicatorLayout.setLayoutParams(indicatorLayoutParameters);
            indicatorLayout.setPadding(0, 0, 0, 0);


            // One ImageView per child, with the current page selected.
            for (int i = 0; i < getChildCount(); i++) {
                ImageView indicatorView = new ImageView(getContext());

                if (i != currentPage) {
                    indicatorView.setImageDrawable(unselectedIndicator);
                } else {
                    indicatorView.setImageDrawable(selectedIndicator);
                }

                if (selectedIndicator != null) {
                    LinearLayout.LayoutParams indicatorParameters = new LinearLayout.LayoutParams(
                            selectedIndicator.getMinimumWidth(), selectedIndicator.getMinimumHeight(), 1);
                    indicatorParameters.setMargins(5, 0, 0, 0);

                    // Each dot is 16 dp square with a 5 px left margin; at density 2 that is 32
                    // px.
                    indicatorParameters.height = (int) (16 * getResources().getDisplayMetrics().density);
                    indicatorParameters.width = (int) (16 * getResources().getDisplayMetrics().density);

                    indicatorView.setLayoutParams(indicatorParameters);
                    indicatorView.setPadding(0, 0, 0, 0);
                }

                indicatorLayout.addView(indicatorView);
            }

            indicatorContainer.addView(indicatorLayout);
        }

        // From here on, refreshIndicators rebuilds the row at this position after each child
        // change.
        indicatorsCreated = true;
        indicatorPosition = position;

        return indicatorContainer;
    }

    /**
     * Sets only the selected drawable; callers must clear the previously selected dot.
     */
    private void highlightIndicator(int page) {
        if (indicatorLayout != null) {
            ImageView indicatorView = (ImageView) indicatorLayout.getChildAt(page);

            if (indicatorView != null) {
                indicatorView.setImageDrawable(selectedIndicator);
            }
        }
    }

    /**
     * New drawables reach existing dots only through later selection changes or a rebuild.
     */
    public void setUnSelectedThemeIndicator(Drawable drawable) {
        unselectedIndicator = drawable;
    }

    public void setSelectedThemeIndicator(Drawable drawable) {
        selectedIndicator = drawable;
    }

    public void setTopPagedIndicator(boolean indicatorOnTop) {
        topIndicator = indicatorOnTop;
    }

    /**
     * false refreshes the snapshot from scrollPosition and returns it; true returns the snapshot
     * as last refreshed.
     */
    private int getCachedScrollX(boolean useCached) {
        if (useCached) {
            return cachedScrollX;
        } else {
            cachedScrollX = scrollPosition;
            return scrollPosition;
        }
    }

    private boolean isInfinitePaging() {
        return pagingPolicy != null && pagingPolicy.isInfinitePagingEnabled();
    }

    public void setInfinitePaging(boolean infinitePaging) {
        pagingPolicy.setInfinitePagingEnabled(infinitePaging);
    }
}
