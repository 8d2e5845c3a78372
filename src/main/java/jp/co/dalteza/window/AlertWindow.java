/*
 * Message dialog: a TextView in the base frame shows the text. Each button choice, or an outside
 * tap reported as negative, goes to the listener before the window hides.
 */
package jp.co.dalteza.window;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

public class AlertWindow extends AbstractWindow {
	private TextView mMessage;
	private OnButtonSelectListener mListener;

	public static interface OnButtonSelectListener {
		public abstract void onButtonSelect(AlertWindow alertWindow, int which);
	}

	public AlertWindow(Context context){
		super(context);
		mMessage = new TextView(context);
		ViewGroup mainView = getWindowFrame();
		mainView.addView(mMessage);
	}

	public void setOnButtonSelectListener(OnButtonSelectListener listener){
		mListener = listener;
	}

	public void setMessage(CharSequence charSeq){
		mMessage.setText(charSeq);
	}

	public void setMessage(int textResId){
		// getText keeps any styling in the string resource.
		mMessage.setText(mContext.getText(textResId));
	}

	@Override
	protected void selectButton(int which) {
		if(mListener != null){
			mListener.onButtonSelect(this, which);
		}
		hide();
	}

}
