package jp.co.dalteza.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Panel at the left edge of its parent. hideEdgeView() slides it out to the left, leaving a thin
 * strip at the edge; touching that strip pulls the panel back in.
 */
public class EdgePullView extends FrameLayout {
    private static final int EdgeWidthDip = 16;

    private int mEdgeWidth;
    private boolean mEdgeViewHidden = false;

    public EdgePullView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mEdgeWidth = (int) (EdgeWidthDip * getResources().getDisplayMetrics().density);
    }

    public void hideEdgeView() {
        mEdgeViewHidden = true;
        updatePosition();
    }

    private void showEdgeView() {
        mEdgeViewHidden = false;
        updatePosition();
    }

    private void updatePosition() {
        // Before the first layout the width is 0; onSizeChanged applies the position again.
        setTranslationX(mEdgeViewHidden ? -Math.max(0, getWidth() - mEdgeWidth) : 0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updatePosition();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While hidden, the children under the strip get no touches: the strip belongs to the
        // panel.
        return mEdgeViewHidden || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mEdgeViewHidden) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                showEdgeView();
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
