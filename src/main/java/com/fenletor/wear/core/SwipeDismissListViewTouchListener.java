/*
 * Turns horizontal drags on list rows into a swipe-to-dismiss gesture. ACTION_DOWN records the
 * start point, and records the row too when the callbacks allow dismissing it. ACTION_MOVE starts
 * a swipe once horizontal travel passes the touch slop and outweighs vertical travel, then slides
 * the row with the finger. ACTION_UP dismisses the row if the drag exceeded half its width. The
 * scroll listener from makeScrollListener pauses swipes during scrolling and must be attached to
 * the list as well. While no swipe is under way, onTouch returns false so the list handles taps
 * and scrolls itself.
 */
package com.fenletor.wear.core;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Lets a row of the list be swiped sideways. A swipe across more than half the row's width on a
 * row that may be dismissed calls onDismiss; anything else stays a normal touch of the list.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    public interface DismissCallbacks {
        boolean canDismiss(int position);
        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private final ListView listView;
    private final DismissCallbacks callbacks;
    private final int slop;
    private boolean paused;
    private float downX;
    private float downY;
    private int downPosition = ListView.INVALID_POSITION;
    private View downView;
    private boolean swiping;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        this.listView = listView;
        this.callbacks = callbacks;
        // The touch slop is the system's minimum movement before a touch counts as a drag, already
        // scaled for the screen density.
        this.slop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
    }

    /** Swipes are ignored while the list scrolls. */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                paused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                reset();
                // A press that arrives while the list is being scrolled by touch cannot start a
                // swipe.
                if (paused) return false;
                downX = event.getRawX();
                downY = event.getRawY();
                // Raw coordinates measure the drag across the screen; the event's local
                // coordinates locate the row within the list.
                int position = listView.pointToPosition((int) event.getX(), (int) event.getY());
                if (position != ListView.INVALID_POSITION && callbacks.canDismiss(position)) {
                    downPosition = position;
                    // getChildAt takes an index among the visible children, so the first visible
                    // position is subtracted: position 7 with first visible 5 gives child 2.
                    downView = listView.getChildAt(position - listView.getFirstVisiblePosition());
                }
                return false;

            case MotionEvent.ACTION_MOVE:
                if (downView == null || paused) return false;
                float deltaX = event.getRawX() - downX;
                // For example, with a slop of 8, a move with dx 12 and dy 5 starts a swipe, while
                // dx 12 and dy 15 stays a scroll.
                if (!swiping && Math.abs(deltaX) > slop && Math.abs(deltaX) > Math.abs(event.getRawY() - downY)) {
                    swiping = true;
                    // Stops parents from intercepting the touch and sends the list a cancel, so it
                    // drops its pressed state and does not turn this touch into a click or a
                    // scroll.
                    listView.requestDisallowInterceptTouchEvent(true);
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    listView.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (swiping) {
                    downView.setTranslationX(deltaX);
                    // Consuming the move keeps the list from scrolling while the row follows the
                    // finger.
                    return true;
                }
                return false;

            case MotionEvent.ACTION_UP:
                // The threshold is half the row width: a 300-px row needs more than 150 px of
                // horizontal travel at release.
                boolean dismiss = swiping && Math.abs(event.getRawX() - downX) > rowWidth() / 2f;
                int dismissPosition = downPosition;
                boolean wasSwiping = swiping;
                // The values needed afterwards are saved first, because reset clears them and
                // moves the row back to 0 before onDismiss runs.
                reset();
                if (dismiss) {
                    callbacks.onDismiss(listView, new int[]{dismissPosition});
                }
                // Returns true only after a swipe, so a plain tap still reaches the list as a
                // click.
                return wasSwiping;

            case MotionEvent.ACTION_CANCEL:
                reset();
                return false;

            default:
                return false;
        }
    }

    private int rowWidth() {
        // Falls back to the list's width when the row has no measured width yet.
        return downView.getWidth() > 0 ? downView.getWidth() : listView.getWidth();
    }

    private void reset() {
        if (downView != null) downView.setTranslationX(0);
        downView = null;
        downPosition = ListView.INVALID_POSITION;
        swiping = false;
    }
}
