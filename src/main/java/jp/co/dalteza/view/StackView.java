/*
 * Shows up to four items of an Adapter as a stack of offset frames, with the selected item in the
 * front frame and the following items behind it. setAdapter and an adapter change reset the
 * selection and call setStackViewLayout, which builds or empties the four frames and fills them
 * from position 0 onward. setSelection, showNext and showPrevious go through changeFrameView,
 * which moves item views between frames and fetches new ones from the adapter as needed.
 * mStackViewType, chosen from the item count, decides how many frames are visible, and each filled
 * frame's id is the adapter position it holds.
 */
package jp.co.dalteza.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.Adapter;
import android.widget.FrameLayout;

import jp.co.dalteza.util.MediaUtil;

public class StackView extends FrameLayout {
    protected static final int NO_SELECTION = -1;
    /**
     * Rows are indexed by stack view type and columns by frame index. Example: FRAME_2 (1) shows
     * frames 0 and 1 and hides frames 2 and 3 with INVISIBLE.
     */
    protected static final int[][] FrameViewsVisibility = new int[][]{
            {View.VISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE},     // for frame 1
            {View.VISIBLE, View.VISIBLE, View.INVISIBLE, View.INVISIBLE},       // for frame 2
            {View.VISIBLE, View.VISIBLE, View.VISIBLE, View.INVISIBLE},         // for frame 3
            {View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE}            // for frame 4~
    };
    /**
     * Offsets for frame i before density scaling. x grows 0, 10, 20, 30 while y shrinks 30, 20, 10, 0, so
     * each later frame sits right of and above the one before. At density 2, frame 1 lands at (20,
     * 40) px.
     */
    protected static final int[] FrameViewsMarginX = new int[]{
            0, 20 / 2, 40 / 2, 60 / 2
    };
    protected static final int[] FrameViewsMarginY = new int[]{
            60 / 2, 40 / 2, 20 / 2, 0
    };
    protected Adapter mAdapter;
    /**
     * Adapter position shown in frame 0, or NO_SELECTION while the adapter is empty.
     */
    protected int mSelection = NO_SELECTION;
    protected StackViewDataSetObserver mDataSetObserver;
    protected AbsoluteLayout mStackViewLayout;
    protected int mStackViewType = StackViewType.FRAME_1;
    /**
     * Frame 0 is the front of the stack; the four frames are created once and reused by later
     * layouts.
     */
    protected FrameLayout[] mFrameViews;
    protected View.OnTouchListener mAppTouchListener;
    /**
     * Adapter count at the last setStackViewLayout; changeFrameView compares it with the current
     * count to catch changes that the posted observer has not yet applied.
     */
    private int mLayoutCount;

    /**
     * Each value is both a row index into FrameViewsVisibility and the highest visible frame
     * index.
     */
    protected interface StackViewType {
        public static final int FRAME_1 = 0;
        public static final int FRAME_2 = 1;
        public static final int FRAME_3 = 2;
        public static final int FRAME_4 = 3;
        /**
         * The number of frames: 4.
         */
        public static final int MAX_FRAME_SIZE = FRAME_4 + 1;
    }

    public StackView(Context context) {
        this(context, null);
    }

    public StackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The observer must exist before setAdapter, which registers this same instance.
        mDataSetObserver = new StackViewDataSetObserver(this);
        this.setClickable(true);
    }

    public StackView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mDataSetObserver = new StackViewDataSetObserver(this);
        this.setClickable(true);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public StackView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mDataSetObserver = new StackViewDataSetObserver(this);
        this.setClickable(true);
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    /**
     * Asks the adapter for mSelection with no convertView and no parent, so the result is whatever
     * the adapter returns for that call, not the child already placed in frame 0. Null when there
     * is no adapter or it is empty.
     */
    public View getSelectedView() {
        View ret = null;
        Adapter adapter = mAdapter;
        if (adapter != null && adapter.getCount() > 0) {
            ret = adapter.getView(mSelection, null, null);
        }
        return ret;
    }

    /**
     * Passing null only unregisters the observer, and the frames, mSelection and mStackViewType
     * stay as they were. A non-null adapter resets the selection to 0, or to NO_SELECTION when
     * empty, and rebuilds the frames.
     */
    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }

        mAdapter = adapter;

        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataSetObserver);


            int adapterCount = mAdapter.getCount();
            int newStackViewType = getStackViewType(adapterCount);

            if (adapterCount == 0) {
                mSelection = NO_SELECTION;
            } else {
                mSelection = 0;
            }

            mStackViewType = newStackViewType;

            setStackViewLayout();
        }
    }

    /**
     * Requires a non-null mAdapter. The AbsoluteLayout and the frames are made on the first call
     * only; later calls empty every frame and refill it, so the adapter is asked for every shown
     * view again.
     */
    protected void setStackViewLayout() {
        AbsoluteLayout stackViewLayout = mStackViewLayout;
        Context context = getContext();
        if (stackViewLayout == null) {
            final AbsoluteLayout absLayout = new AbsoluteLayout(context);
            stackViewLayout = absLayout;
            mStackViewLayout = absLayout;
            addView(absLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        final FrameLayout[] baseFrameViews = mFrameViews;
        boolean isNewFrameViews = baseFrameViews == null;

        // Four frames are made, one per column of FrameViewsVisibility.
        final int frameViewCount = FrameViewsVisibility.length;
        final int newStackViewType = mStackViewType;
        if (isNewFrameViews) {
            mFrameViews = new FrameLayout[frameViewCount];
        }

        final Adapter tempAdapter = mAdapter;
        final int adapterCount = tempAdapter.getCount();
        mLayoutCount = adapterCount;

        if (!isNewFrameViews) {
            for (int i = 0; i < frameViewCount; i++) {
                baseFrameViews[i].removeAllViews();
            }
        }

        // Frame 0 is added last, so it is drawn above the others as the front of the stack.
        for (int i = frameViewCount - 1; i >= 0; i--) {
            FrameLayout baseFrameLayout = null;

            if (isNewFrameViews) {
                mFrameViews[i] = new FrameLayout(context);
                baseFrameLayout = mFrameViews[i];

                // Offsets are scaled by screen density and truncated to int; at density 1.5, frame
                // 2 lands at (30, 15).
                AbsoluteLayout.LayoutParams param = new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, (int) (FrameViewsMarginX[i] * MediaUtil.getDensity(context)), (int) (FrameViewsMarginY[i] * MediaUtil.getDensity(context)));
                stackViewLayout.addView(baseFrameLayout, param);
                baseFrameLayout.setId(i);
            } else {
                baseFrameLayout = baseFrameViews[i];
                // Moves renumber the frames, so a refilled frame gets its position back as its id.
                baseFrameLayout.setId(i);
            }

            int visibility = FrameViewsVisibility[newStackViewType][i];
            baseFrameLayout.setVisibility(visibility);
            // Frame i holds position i, so with five or more items only positions 0 to 3 are
            // placed, and with fewer items the later frames stay empty.
            if (i < adapterCount) {
                baseFrameLayout.addView(tempAdapter.getView(i, null, null));
            }
        }
    }

    /**
     * Negative or out-of-range positions and a missing adapter are ignored.
     */
    public void setSelection(int position) {
        if (mAdapter != null && position >= 0) {
            int adapterCount = mAdapter.getCount();
            if (position < adapterCount) {
                changeFrameView(position);
            }
        }
    }

    public void showNext() {
        Adapter adapter = mAdapter;
        if (adapter != null) {
            int adapterCount = adapter.getCount();
            if (adapterCount > 0) {
                // Wraps from the last position to 0; with 5 items, selection 4 moves to 0.
                int nextSelection = (mSelection + 1) >= adapterCount ? 0 : (mSelection + 1);
                changeFrameView(nextSelection);
            }
        }
    }

    public void showPrevious() {
        Adapter adapter = mAdapter;
        if (adapter != null) {
            int adapterCount = adapter.getCount();
            if (adapterCount > 0) {
                // Wraps from 0 to the last position; with 5 items, selection 0 moves to 4.
                int nextSelection = (mSelection - 1) < 0 ? (adapterCount - 1) : (mSelection - 1);
                changeFrameView(nextSelection);
            }
        }
    }

    /**
     * A count changed since the last layout is laid out again first, from selection 0. With zero
     * or one item nothing else changes.
     */
    protected void changeFrameView(int nextPosition) {
        final Adapter tempAdapter = mAdapter;
        if (tempAdapter.getCount() != mLayoutCount) {
            mSelection = tempAdapter.getCount() == 0 ? NO_SELECTION : 0;
            mStackViewType = getStackViewType(tempAdapter.getCount());
            setStackViewLayout();
        }
        final AbsoluteLayout stackViewLayout = mStackViewLayout;
        final FrameLayout[] baseFrameViews = mFrameViews;
        // This is read after any relayout above, so in that case it is 0, and a move to 0 then
        // changes nothing further.
        final int currentPosition = mSelection;
        final int newStackViewType = mStackViewType;
        final int adapterCount = tempAdapter.getCount();

        switch (adapterCount) {
            case 0: {
                break;
            }
            case 1: {
                break;
            }
            case 2:
            case 3:
            case 4: {// スクロール位置に関係無く、画面上の全表示を入れ替え
                // With two to four items every item is already in a frame whose id is its
                // position, so views are gathered with findViewById instead of from the adapter.
                // Example: 3 items, selection 0, next 2: the views in the frames with ids 2, 0 and
                // 1 move to frames 0, 1 and 2.
                if (currentPosition != nextPosition) {
                    View viewInframeViews[] = null;
                    if (newStackViewType == StackViewType.FRAME_2) {
                        viewInframeViews = new View[2];
                        viewInframeViews[0] = ((FrameLayout) stackViewLayout.findViewById(nextPosition % adapterCount)).getChildAt(0);
                        viewInframeViews[1] = ((FrameLayout) stackViewLayout.findViewById((nextPosition + 1) % adapterCount)).getChildAt(0);
                    } else if (newStackViewType == StackViewType.FRAME_3) {
                        viewInframeViews = new View[3];
                        viewInframeViews[0] = ((FrameLayout) stackViewLayout.findViewById(nextPosition % adapterCount)).getChildAt(0);
                        viewInframeViews[1] = ((FrameLayout) stackViewLayout.findViewById((nextPosition + 1) % adapterCount)).getChildAt(0);
                        viewInframeViews[2] = ((FrameLayout) stackViewLayout.findViewById((nextPosition + 2) % adapterCount)).getChildAt(0);
                    } else {
                        viewInframeViews = new View[4];
                        viewInframeViews[0] = ((FrameLayout) stackViewLayout.findViewById(nextPosition % adapterCount)).getChildAt(0);
                        viewInframeViews[1] = ((FrameLayout) stackViewLayout.findViewById((nextPosition + 1) % adapterCount)).getChildAt(0);
                        viewInframeViews[2] = ((FrameLayout) stackViewLayout.findViewById((nextPosition + 2) % adapterCount)).getChildAt(0);
                        viewInframeViews[3] = ((FrameLayout) stackViewLayout.findViewById((nextPosition + 3) % adapterCount)).getChildAt(0);
                    }

                    // Views are gathered before removeAllViews, and are detached before addView,
                    // because a view that still has a parent cannot be added to another frame.
                    final int baseFrameSize = baseFrameViews.length;
                    for (int i = 0; i < baseFrameSize; i++) {
                        baseFrameViews[i].setVisibility(FrameViewsVisibility[newStackViewType][i]);
                        baseFrameViews[i].removeAllViews();
                    }

                    final int copyTargetFrameSize = viewInframeViews.length;
                    for (int i = 0; i < copyTargetFrameSize; i++) {
                        baseFrameViews[i].addView(viewInframeViews[i]);
                        // Each frame is renumbered to the position it now holds, so later lookups
                        // by id stay correct.
                        baseFrameViews[i].setId((nextPosition + i) % adapterCount);
                    }

                    mSelection = nextPosition;
                }
                break;
            }
            default: {
                if (currentPosition != nextPosition) {
                    // The difference is not taken modulo the count, so wrapping counts as a long
                    // jump. Example: 6 items, 5 to 0 gives -5, and all four views come from the
                    // adapter.
                    int diffPosition = nextPosition - currentPosition;
                    int diffAbsPosition = Math.abs(diffPosition);
                    View[] viewInframeViews = new View[StackViewType.MAX_FRAME_SIZE];

                    // A jump of four or more shares no position with the current frames.
                    if (diffAbsPosition >= StackViewType.MAX_FRAME_SIZE) {
                        for (int i = 0; i < StackViewType.MAX_FRAME_SIZE; i++) {
                            viewInframeViews[i] = tempAdapter.getView((nextPosition + i) % adapterCount, null, null);
                        }
                    } else {
                        // Moving forward by d slides frames d onward to the front. Example: 10
                        // items, 2 to 3: frames 0 to 2 take positions 3 to 5 from frames 1 to 3,
                        // and frame 3 gets position 6 from the adapter.
                        if (diffPosition > 0) {
                            int maxCopyCount = StackViewType.MAX_FRAME_SIZE - diffAbsPosition;

                            for (int i = 0; i < maxCopyCount; i++) {
                                viewInframeViews[i] = baseFrameViews[diffAbsPosition + i].getChildAt(0);
                            }

                            for (int i = maxCopyCount; i < StackViewType.MAX_FRAME_SIZE; i++) {
                                viewInframeViews[i] = tempAdapter.getView((nextPosition + i) % adapterCount, null, null);
                            }
                        } else {
                            // Moving back by d asks the adapter for the first d slots; the views
                            // from frames 0 onward follow them.
                            int maxCreateCount = diffAbsPosition;

                            for (int i = 0; i < maxCreateCount; i++) {
                                viewInframeViews[i] = tempAdapter.getView((nextPosition + i) % adapterCount, null, null);
                            }

                            // Example: 10 items, 5 to 3: positions 3 and 4 come from the adapter,
                            // and frames 0 and 1 (positions 5 and 6) move to frames 2 and 3.
                            for (int i = maxCreateCount; i < StackViewType.MAX_FRAME_SIZE; i++) {
                                viewInframeViews[i] = baseFrameViews[i - diffAbsPosition].getChildAt(0);
                            }
                        }
                    }

                    final int baseFrameSize = baseFrameViews.length;
                    for (int i = 0; i < baseFrameSize; i++) {
                        baseFrameViews[i].setVisibility(FrameViewsVisibility[newStackViewType][i]);
                        baseFrameViews[i].removeAllViews();
                    }

                    final int copyTargetFrameSize = viewInframeViews.length;
                    for (int i = 0; i < copyTargetFrameSize; i++) {
                        baseFrameViews[i].addView(viewInframeViews[i]);
                        baseFrameViews[i].setId((nextPosition + i) % adapterCount);
                    }

                    mSelection = nextPosition;
                }
                break;
            }
        }
    }

    /**
     * Counts 0 and 1 give FRAME_1, 2 gives FRAME_2, 3 gives FRAME_3, and any other value gives
     * FRAME_4.
     */
    private static int getStackViewType(int areaSize) {
        int newStackViewType = StackViewType.FRAME_1;

        switch (areaSize) {
            case 0:
            case 1: {
                newStackViewType = StackViewType.FRAME_1;
                break;
            }
            case 2: {
                newStackViewType = StackViewType.FRAME_2;
                break;
            }
            case 3: {
                newStackViewType = StackViewType.FRAME_3;
                break;
            }
            default: {
                newStackViewType = StackViewType.FRAME_4;
                break;
            }
        }

        return newStackViewType;
    }

    /**
     * <p>A <code>DataSetObserver</code> used to receive notifications about a
     * {@link Adapter}'s data set changing.</p>
     */
    private static class StackViewDataSetObserver extends DataSetObserver {
        private StackView mStackView;

        public StackViewDataSetObserver(StackView stackView) {
            // Fails at construction instead of at the first notification.
            if (stackView == null) {
                throw new NullPointerException();
            }
            mStackView = stackView;
        }

        @Override
        public void onChanged() {
            // The rebuild is posted to the view's message queue rather than run inside the
            // callback, so it happens later on the UI thread; until it runs, changeFrameView
            // relies on mLayoutCount.
            mStackView.post(new Runnable() {
                @Override
                public void run() {
                    // setAdapter(null) may have cleared the adapter after this runnable was
                    // posted.
                    if (mStackView.mAdapter == null) {
                        return;
                    }
                    int adapterCount = mStackView.mAdapter.getCount();
                    int newFrameViewType = getStackViewType(adapterCount);

                    // Like setAdapter, any change sends the selection back to position 0 and
                    // refills the frames from there.
                    if (adapterCount == 0) {
                        mStackView.mSelection = NO_SELECTION;
                    } else {
                        mStackView.mSelection = 0;
                    }

                    mStackView.mStackViewType = newFrameViewType;

                    mStackView.setStackViewLayout();
                }
            });
        }

        @Override
        public void onInvalidated() {
            mStackView.post(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }

}
