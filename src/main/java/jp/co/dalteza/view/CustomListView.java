package jp.co.dalteza.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * ListView that tells its OnOverScrollListener when a drag pulls past either end. The listener
 * hears once per touch: scrollY is the scroll position the drag asked for, positive past the last
 * row and negative above the first.
 */
public class CustomListView extends ListView {
    private OnOverScrollListener mOnOverScrollListener;
    private boolean mOverScrollReported = false;

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnOverScrollListener(OnOverScrollListener listener) {
        mOnOverScrollListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mOverScrollReported = false;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
            int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        boolean clamped = super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX,
                maxOverScrollY, isTouchEvent);

        // The list calls this only when a drag is at an end; deltaY tells which end.
        OnOverScrollListener listener = mOnOverScrollListener;
        if (isTouchEvent && (deltaY != 0) && !mOverScrollReported && (listener != null)) {
            mOverScrollReported = true;
            listener.onOverScrolled(this, scrollX, scrollY + deltaY, false, true);
        }

        return clamped;
    }
}
