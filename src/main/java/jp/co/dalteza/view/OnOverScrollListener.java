/*
 * Callback that receives a view group's scroll position and whether each axis was clamped.
 */
package jp.co.dalteza.view;

import android.view.ViewGroup;

public interface OnOverScrollListener {
    void onOverScrolled(ViewGroup vg, int scrollX, int scrollY, boolean clampedX, boolean clampedY);
}
