/*
 * Places the caller's content inside a frame taken from a library base layout, and keeps an ad
 * attached to the activity. Each setContentView variant first makes sure the base layout is
 * installed, then swaps the frame's children for the new content. After that it detaches the ad
 * and attaches it again through ExtendViewLibraryCommon, using the key the subclass supplies.
 * onDestroy detaches the ad.
 */
package jp.co.dalteza.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import jp.co.dalteza.ExtendViewLibraryCommon;
import jp.co.dalteza.view.R;

@SuppressLint("InflateParams")
public abstract class AbstractAdmobActivity extends Activity {
    private FrameLayout mWindowFrame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Each call clears the frame first, so repeated calls replace the earlier content.
        setBaseLayout();
        mWindowFrame.removeAllViews();
        getLayoutInflater().inflate(layoutResID, mWindowFrame);

        // The ad is detached and attached again after every content change, so it is set up
        // against the layout now in place.
        ExtendViewLibraryCommon.unsetAdMob(this);
        ExtendViewLibraryCommon.setAdMob(this, getAdmobKey());
    }

    @Override
    public void setContentView(View view) {
        setBaseLayout();
        mWindowFrame.removeAllViews();
        mWindowFrame.addView(view);

        ExtendViewLibraryCommon.unsetAdMob(this);
        ExtendViewLibraryCommon.setAdMob(this, getAdmobKey());
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        setBaseLayout();
        mWindowFrame.removeAllViews();
        mWindowFrame.addView(view, layoutParams);

        ExtendViewLibraryCommon.unsetAdMob(this);
        ExtendViewLibraryCommon.setAdMob(this, getAdmobKey());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ExtendViewLibraryCommon.unsetAdMob(this);
    }

    /**
     * Installs the base layout only once: later calls find mWindowFrame already set and do
     * nothing. It goes through super.setContentView so it does not re-enter the overrides above.
     */
    private void setBaseLayout() {
        LayoutInflater inflater = getLayoutInflater();
        synchronized (this) {
            if (mWindowFrame == null) {
                // The layout is inflated with no parent, which is why the InflateParams lint
                // warning is suppressed on the class.
                ViewGroup mainLayout = (ViewGroup) inflater.inflate(R.layout.evl_admob_activity_layout, null);
                mWindowFrame = (FrameLayout) mainLayout.findViewById(R.id.evl_window_frame);
                super.setContentView(mainLayout);
            }
        }
    }

    /**
     * Subclasses supply the ad key passed to ExtendViewLibraryCommon.setAdMob each time content is
     * set.
     */
    protected abstract String getAdmobKey();
}
