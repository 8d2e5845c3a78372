/*
 * Pick window whose content is a subclass-chosen layout inflated into the base frame; any button
 * press closes it.
 */
package jp.co.dalteza.window;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class AbstractPickWindow extends AbstractWindow {
	private View mPickView;
	
	@SuppressLint("InflateParams")
	public AbstractPickWindow(Context context) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup pickView = getWindowFrame();
        // getPickViewResId runs here, before the subclass constructor body, so it must not depend
        // on subclass fields.
        inflater.inflate(getPickViewResId(), pickView);
        mPickView = pickView.getChildAt(0);
	}

	protected View getPickView(){
		return mPickView;
	}

	protected abstract int getPickViewResId();

	@Override
	protected void selectButton(int where) {
		hide();
	}

}
