/*
 * A GridView that reports two gestures to optional listeners: reaching the last item while
 * scrolling down, and pulling down past a threshold while already at the top. The bottom check
 * lives in a scroll listener that the constructor installs. The top check watches raw touches in
 * dispatchTouchEvent before passing them on.
 */
package com.sydalia.www.Classes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.GridView;

public class LazyGridView extends GridView {
    public interface OnScrollTopListener {
        void onScrollTop();
    }

    public interface OnScrollBottomListener {
        void onScrollBottom();
    }

    private static final int PULL_THRESHOLD = 100;
    private OnScrollTopListener onScrollTopListener = null;
    private OnScrollBottomListener onScrollBottomListener = null;
    /**
     * Whether the last check saw the end. The bottom listener fires only when this changes from
     * false to true, so repeated onScroll calls at the end make one call.
     */
    private boolean bottomReached = false;
    /**
     * Y in pixels of the latest ACTION_DOWN. A move more than 100 px below it triggers the top
     * listener: down at 200 and a move at 301 gives 101.
     */
    private float downY = 0;

    public LazyGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // the last item came into view after the grid left its top: once per reach
                boolean atBottom = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
                        && view.canScrollVertically(-1);
                if (atBottom && !bottomReached && onScrollBottomListener != null) {
                    onScrollBottomListener.onScrollBottom();
                }
                bottomReached = atBottom;
            }
        });
    }

    public void setOnScrollTopListener(OnScrollTopListener onScrollTopListener) {
        this.onScrollTopListener = onScrollTopListener;
    }

    public void setOnScrollBottomListener(OnScrollBottomListener onScrollBottomListener) {
        this.onScrollBottomListener = onScrollBottomListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && event.getY() - downY > PULL_THRESHOLD
                && !canScrollVertically(-1)) {
            downY = Float.MAX_VALUE; // once per pull
            if (onScrollTopListener != null) {
                onScrollTopListener.onScrollTop();
            }
        }
        // Always passed on, so the grid still scrolls and takes clicks as usual.
        return super.dispatchTouchEvent(event);
    }
}
