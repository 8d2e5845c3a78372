package jp.co.dalteza.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * 3x3 pattern pad. The dots passed by one stroke, in order, make the pattern code: dots are
 * numbered 1 to 9 from the top left, row by row, so the same stroke always gives the same code.
 * Releasing the finger reports the code to the listener.
 */
public class LockPatternView extends View {
    private static final int DotsPerLine = 3;
    private static final int DefaultSizeDip = 240;
    private static final int ColorDot = 0xFF808080;
    private static final int ColorPattern = 0xFF2090E0;
    private static final int ColorFailure = 0xFFE03020;

    /**
     * Dot indices (0 to 8) in the order they were passed.
     */
    private ArrayList<Integer> mPattern = new ArrayList<Integer>();
    private boolean mInputting = false;
    private boolean mFailure = false;
    private float mTouchX, mTouchY;
    private Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path mLinePath = new Path();
    private OnLockPatternListener mOnLockPatternListener;

    public static interface OnLockPatternListener {
        /**
         * Called when the finger leaves the pad after passing at least one dot.
         */
        public void onInputLockPattern(String patternCode);
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeCap(Paint.Cap.ROUND);
        mLinePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setOnLockPatternListener(OnLockPatternListener listener) {
        mOnLockPatternListener = listener;
    }

    /**
     * Shows the drawn pattern as accepted (true) or failed (false) until the next stroke or
     * clear().
     */
    public void setResult(boolean result) {
        mFailure = !result;
        invalidate();
    }

    /**
     * Erases the pattern and the result, ready for a new stroke.
     */
    public void clear() {
        mPattern.clear();
        mInputting = false;
        mFailure = false;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Square: the smaller of the offered sizes, or 240dp when nothing is imposed.
        int defaultSize = (int) (DefaultSizeDip * getResources().getDisplayMetrics().density);
        int width = resolveSize(defaultSize, widthMeasureSpec);
        int height = resolveSize(defaultSize, heightMeasureSpec);
        int size = Math.min(width, height);

        setMeasuredDimension(size, size);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                clear();
                mInputting = true;
                passPoint(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (mInputting) {
                    // Points between two move events are checked too, so a fast stroke misses no
                    // dot.
                    for (int index = 0, count = event.getHistorySize(); index < count; index++) {
                        passPoint(event.getHistoricalX(index), event.getHistoricalY(index));
                    }
                    passPoint(event.getX(), event.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mInputting) {
                    passPoint(event.getX(), event.getY());
                    mInputting = false;

                    OnLockPatternListener listener = mOnLockPatternListener;
                    if ((listener != null) && (mPattern.size() > 0)) {
                        listener.onInputLockPattern(getPatternCode());
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                clear();
                break;
        }
        invalidate();

        return true;
    }

    private void passPoint(float x, float y) {
        mTouchX = x;
        mTouchY = y;

        int dot = findDot(x, y);
        if ((dot < 0) || mPattern.contains(dot)) {
            return;
        }

        // A dot lying exactly between the last dot and this one (e.g. 1 to 3 passes 2) is passed
        // as well.
        if (mPattern.size() > 0) {
            int lastDot = mPattern.get(mPattern.size() - 1);
            int rowSum = (lastDot / DotsPerLine) + (dot / DotsPerLine);
            int columnSum = (lastDot % DotsPerLine) + (dot % DotsPerLine);

            if ((rowSum % 2 == 0) && (columnSum % 2 == 0)) {
                int middleDot = (rowSum / 2) * DotsPerLine + (columnSum / 2);
                if (!mPattern.contains(middleDot)) {
                    mPattern.add(middleDot);
                }
            }
        }
        mPattern.add(dot);
    }

    /**
     * Index of the dot whose touch circle holds the point, or -1.
     */
    private int findDot(float x, float y) {
        float cellSize = getCellSize();
        if (cellSize <= 0) {
            return -1;
        }

        int column = (int) (x / cellSize);
        int row = (int) (y / cellSize);
        if ((x < 0) || (y < 0) || (column >= DotsPerLine) || (row >= DotsPerLine)) {
            return -1;
        }

        float dx = x - getCenter(column);
        float dy = y - getCenter(row);
        float hitRadius = cellSize * 0.35f;
        if ((dx * dx + dy * dy) > (hitRadius * hitRadius)) {
            return -1;
        }

        return row * DotsPerLine + column;
    }

    private float getCellSize() {
        return Math.min(getWidth(), getHeight()) / (float) DotsPerLine;
    }

    private float getCenter(int cell) {
        return getCellSize() * (cell + 0.5f);
    }

    private String getPatternCode() {
        StringBuilder code = new StringBuilder();

        for (int dot : mPattern) {
            code.append(dot + 1);
        }

        return code.toString();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float cellSize = getCellSize();
        int patternColor = mFailure ? ColorFailure : ColorPattern;

        // The stroke: through the passed dots, and on to the finger while it is down.
        if (mPattern.size() > 0) {
            mLinePath.reset();
            for (int index = 0, count = mPattern.size(); index < count; index++) {
                int dot = mPattern.get(index);
                float x = getCenter(dot % DotsPerLine);
                float y = getCenter(dot / DotsPerLine);

                if (index == 0) {
                    mLinePath.moveTo(x, y);
                } else {
                    mLinePath.lineTo(x, y);
                }
            }
            if (mInputting) {
                mLinePath.lineTo(mTouchX, mTouchY);
            }
            mLinePaint.setColor(patternColor);
            mLinePaint.setStrokeWidth(cellSize * 0.08f);
            canvas.drawPath(mLinePath, mLinePaint);
        }

        for (int dot = 0; dot < DotsPerLine * DotsPerLine; dot++) {
            boolean passed = mPattern.contains(dot);

            mDotPaint.setColor(passed ? patternColor : ColorDot);
            canvas.drawCircle(getCenter(dot % DotsPerLine), getCenter(dot / DotsPerLine), cellSize * (passed ? 0.15f : 0.1f), mDotPaint);
        }
    }
}
