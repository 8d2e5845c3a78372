/*
 * Takes the same constructor forms as GestureDetector but handles only ACTION_DOWN: it keeps a
 * copy of the last down event and forwards the event to the listener's onDown.
 */
package jp.co.dalteza.droidsearch;

import android.content.Context;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class DroidGestureDetector {
	private MotionEvent mDownEvent;
	private GestureDetector.OnGestureListener mListener;
	
	public DroidGestureDetector(GestureDetector.OnGestureListener listener){
		mListener = listener;
	}
	
	/**
	 * The forms with context, handler or boolean ignore those arguments and only store the
	 * listener.
	 */
	public DroidGestureDetector(GestureDetector.OnGestureListener listener, Handler handler){
		this(listener);
	}
	
	public DroidGestureDetector(Context context, GestureDetector.OnGestureListener listener){
		this(listener);
	}
	
	public DroidGestureDetector(Context context, GestureDetector.OnGestureListener listener, Handler handler){
		this(listener);
	}
	
	public DroidGestureDetector(Context context, GestureDetector.OnGestureListener listener, Handler handler, boolean unused){
		this(listener);
	}
	
	public boolean onTouchEvent(MotionEvent evt){
		boolean ret = false;
		
		switch(evt.getAction()){
		case MotionEvent.ACTION_DOWN:
			// The previous copy is recycled before a new one is obtained, so only one copy is
			// held.
			if(mDownEvent != null){
				mDownEvent.recycle();
				mDownEvent = null;
			}
			mDownEvent = MotionEvent.obtain(evt);
			if(mListener != null){
				mListener.onDown(evt);
			}
			break;
		}
	
		// Always returns false, whatever the action.
		return ret;
	}
}
