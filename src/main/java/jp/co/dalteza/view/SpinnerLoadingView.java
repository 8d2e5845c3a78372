/*
 * Overlays a centered ProgressBar, sized by a SpinnerStyle layout, and shows or hides itself by
 * counting show and hide requests. init reads the loadingStyle attribute and builds the spinner
 * through setSpinnerStyle. showLoading and hideLoading keep mReferenceCount, so the view goes GONE
 * only when every show has been matched by a hide or a forced hide resets the count. onTouchEvent
 * consumes every touch that reaches it.
 */
package jp.co.dalteza.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class SpinnerLoadingView extends RelativeLayout {
    private SpinnerStyle mSpinnerStyle = SpinnerStyle.Medium;
    private ProgressBar mSpinnerProgress = null;
    /**
     * Number of unmatched showLoading calls; it starts at 1 when the view is created visible, so
     * one hideLoading then hides it.
     */
    private int mReferenceCount = 0;

    public SpinnerLoadingView(Context context) {
        super(context);
        init(null, 0);
    }

    public SpinnerLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public SpinnerLoadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SpinnerLoadingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs, defStyleAttr);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.SpinnerLoadingView, defStyle, 0);

        // Medium is kept when the attribute is absent or its lowercased value matches no type
        // name, so "Large" picks Large but "huge" stays Medium.
        SpinnerStyle spinnerStyle = SpinnerStyle.Medium;

        if (a.hasValue(R.styleable.SpinnerLoadingView_loadingStyle)) {
            String typeName = a.getString(R.styleable.SpinnerLoadingView_loadingStyle).toLowerCase();
            SpinnerStyle[] spinnerArray = SpinnerStyle.values();
            for (SpinnerStyle tempStyle : spinnerArray) {
                if (tempStyle.mTypeName.equals(typeName)) {
                    spinnerStyle = tempStyle;
                    break;
                }
            }
        }

        setSpinnerStyle(spinnerStyle);

        // A view declared visible counts as one show already, so the first hideLoading balances
        // it.
        if (getVisibility() == VISIBLE) {
            mReferenceCount++;
        }

        a.recycle();
    }

    /**
     * Builds a new spinner rather than restyling the old one: the old ProgressBar is removed and a
     * new one is inflated from the style's layout and centered at wrap_content size. The layout's
     * root must be a ProgressBar or the cast throws ClassCastException.
     */
    public void setSpinnerStyle(SpinnerStyle spinnerStyle) {
        mSpinnerStyle = spinnerStyle;
        if (mSpinnerProgress != null) {
            removeView(mSpinnerProgress);
        }

        mSpinnerProgress = (ProgressBar) View.inflate(getContext(), spinnerStyle.mLayoutResId, null);
        RelativeLayout.LayoutParams progressParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressParam.addRule(CENTER_IN_PARENT, RelativeLayout.TRUE);
        addView(mSpinnerProgress, progressParam);
    }

    /**
     * Unlike the attribute path, the string is not lowercased before the comparison; a string or
     * null that matches no name leaves the current spinner unchanged.
     */
    public void setSpinnerStyle(String spinnerStyleStr) {
        SpinnerStyle[] spinnerArray = SpinnerStyle.values();
        for (SpinnerStyle tempStyle : spinnerArray) {
            if (tempStyle.mTypeName.equals(spinnerStyleStr)) {
                setSpinnerStyle(tempStyle);
                break;
            }
        }
    }

    /**
     * The count rises on every call, even when the view is already visible. Example: show, show,
     * hide leaves the count at 1 and the view visible.
     */
    public synchronized void showLoading() {
        if (getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
        }

        mReferenceCount++;
    }

    public void hideLoading() {
        hideLoading(false);
    }

    /**
     * The count never drops below zero, and a hide with the count already at 0 still sets GONE.
     * forceHide clears the count regardless of outstanding shows.
     */
    public synchronized void hideLoading(boolean forceHide) {
        if (forceHide) {
            mReferenceCount = 0;
        } else {
            if (mReferenceCount > 0) {
                mReferenceCount--;
            }
        }

        if (mReferenceCount == 0) {
            setVisibility(GONE);
        }
    }

    /**
     * Returns true for every event, so touches end at this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    /**
     * Each constant pairs the lowercase name used for matching with the layout inflated for its
     * spinner.
     */
    public enum SpinnerStyle {
        Small("small", R.layout.evl_spinner_loading_small),
        Medium("medium", R.layout.evl_spinner_loading_medium),
        Large("large", R.layout.evl_spinner_loading_large);

        private String mTypeName;
        private int mLayoutResId;

        private SpinnerStyle(String typeName, int layoutResId) {
            mTypeName = typeName;
            mLayoutResId = layoutResId;
        }
    }
}
