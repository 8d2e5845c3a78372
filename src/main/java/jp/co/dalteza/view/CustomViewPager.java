package jp.co.dalteza.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * ViewPager that tells its OnOverScrollListener when a drag pulls past the first or the last page.
 * The listener hears once per touch: scrollX is the scroll position the drag asked for, beyond the
 * last page (greater than the current scroll) or before the first (negative).
 */
public class CustomViewPager extends ViewPager {
    private OnOverScrollListener mOnOverScrollListener;
    private boolean mOverScrollReported = false;
    private float mDownX;
    private int mTouchSlop;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnOverScrollListener(OnOverScrollListener listener) {
        mOnOverScrollListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Watched here rather than in onTouchEvent, so drags that start on a page's own views
        // count too.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mOverScrollReported = false;
                break;
            case MotionEvent.ACTION_MOVE:
                int deltaX = (int) (mDownX - ev.getX());
                OnOverScrollListener listener = mOnOverScrollListener;

                // A finger moving left (deltaX > 0) asks for the next page.
                if (!mOverScrollReported && (listener != null) && (Math.abs(deltaX) > mTouchSlop)
                        && (getAdapter() != null) && !canScrollHorizontally(deltaX)) {
                    mOverScrollReported = true;
                    listener.onOverScrolled(this, getScrollX() + deltaX, getScrollY(), true, false);
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
