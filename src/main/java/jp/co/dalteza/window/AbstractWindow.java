/*
 * Dialog-like window added straight to the WindowManager instead of through an Activity. The
 * constructor inflates a shared layout with a title, header icons, a content frame and OK, Cancel
 * and Close buttons. Subclasses fill the frame and implement selectButton. Button clicks and
 * outside taps both end in selectButton with a DialogInterface button constant. show() and hide()
 * add or remove the root view and report State_Show or State_Hide to the state listener, and
 * mDisplayedWindow makes repeated calls harmless.
 */
package jp.co.dalteza.window;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.co.dalteza.util.LogUtil;
import jp.co.dalteza.view.R;

@SuppressLint("InlinedApi")
public abstract class AbstractWindow implements OnTouchListener, OnClickListener {
	// window param for default
	private static final WindowManager.LayoutParams WindowParams = new WindowManager.LayoutParams();

	public static final int State_Show = 1;
	public static final int State_Hide = 2;

	public static final int Show_Button_None = 0;	// hide all button from dialog
	public static final int Show_Button_OkCancel = 1;	// show Button OK and Cancel
	public static final int Show_Button_Close = 2;	// show Button Close

	public static final int MessageType_Normal = 1;
	public static final int MessageType_Warning = 2;
	public static final int MessageType_Error = 3;

	protected Context mContext;
	private WindowManager mWindowManager;
	protected RelativeLayout mMainView;

	private FrameLayout mWindowFrame;

	private LinearLayout mHeaderIconLayout;
	private TextView mTextViewTitle;
	private Button mButtonCancel, mButtonOk, mButtonClose;

	protected OnNotifyMessageListener mOnNotifyMessageListener;
	private OnStateChangeListener mOnStateChangeListener;

	static {
		WindowParams.width = LayoutParams.WRAP_CONTENT;
		WindowParams.height = LayoutParams.MATCH_PARENT;
		// The system-error overlay type lets the window sit above other apps; width wraps the
		// content while height fills the screen.
		WindowParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
		WindowParams.format = PixelFormat.TRANSLUCENT;
	}

	public static interface OnStateChangeListener {
		public abstract void onStateChange(AbstractWindow window, int newState);
	}

	public static interface OnNotifyMessageListener {
		public abstract void onNotifyMessage(AbstractWindow window, int messageType, String message);
	}

	/**
	 * True from a completed addView until removeViewImmediate; it guards show, hide and live
	 * layout updates.
	 */
	private boolean mDisplayedWindow = false;
	private boolean mCancelable = true;	// true=キャンセル可能
	protected WindowManager.LayoutParams mParams;

	/**
	 * Leaves every field at its default, so any method that touches the views needs the Context
	 * constructor.
	 */
	protected AbstractWindow() {

	}

	@SuppressLint("InflateParams")
	public AbstractWindow(Context context) {
		mContext = context;
		mWindowManager = (WindowManager) context.getSystemService(android.content.Context.WINDOW_SERVICE);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so the root's size comes from the window params passed at show
		// time.
		mMainView = (RelativeLayout)inflater.inflate(R.layout.evl_window_layout, null);
		mWindowFrame = (FrameLayout)mMainView.findViewById(R.id.Evl_WindowFrame);
		// Both the root and the visible window send touches to onTouch, which decides by position
		// whether a tap was outside.
		mMainView.setOnTouchListener(this);
		mMainView.findViewById(R.id.Evl_VisibleWindow).setOnTouchListener(this);
		mHeaderIconLayout = (LinearLayout)mMainView.findViewById(R.id.Evl_HeaderIconList);
		mTextViewTitle = (TextView)mMainView.findViewById(R.id.Evl_WindowTitle);
		mButtonCancel = (Button)mMainView.findViewById(R.id.Evl_ButtonCancel);
		mButtonCancel.setOnClickListener(this);
		mButtonOk = (Button)mMainView.findViewById(R.id.Evl_ButtonOk);
		mButtonOk.setOnClickListener(this);
		mButtonClose = (Button)mMainView.findViewById(R.id.Evl_ButtonClose);
		mButtonClose.setOnClickListener(this);
	}

	public void setOnStateChangeListener(OnStateChangeListener listener) {
		mOnStateChangeListener = listener;
	}

	public void setOnNotifyMessageListener(OnNotifyMessageListener listener) {
		mOnNotifyMessageListener = listener;
	}

	/**
	 * ウィンドウ外をタッチしたときに以下の処理を行うかどうか設定
	 * <ul>
	 * <li>ウィンドウを閉じる
	 * <li>キャンセルをタッチしたものとして処理
	 * </ul>
	 * @param cancelable true=以下の処理を行う（デフォルト）, false=以下の処理を行わない
	 */
	public void setCanceledOnTouchOutside(boolean cancelable){
		mCancelable = cancelable;
	}

	public void setTitle(int resId){
		mTextViewTitle.setText(resId);
	}

	public void setTitle(String title){
		mTextViewTitle.setText(title);
	}

	public void addHeaderIcon(View headerIconView){
		mHeaderIconLayout.addView(headerIconView);
	}

	public void removeHeaderIcon(View headerIconView){
		mHeaderIconLayout.removeView(headerIconView);
	}

	public void removeAllHeaderIcon(){
		mHeaderIconLayout.removeAllViews();
	}

	public void setShowButtonType(int showReservation){
		// Any value other than Close or OkCancel, including Show_Button_None, hides both button
		// groups.
		switch(showReservation){
		case Show_Button_Close:
			mMainView.findViewById(R.id.Evl_ButtonGroupOkCancel).setVisibility(View.GONE);
			mMainView.findViewById(R.id.Evl_ButtonGroupClose).setVisibility(View.VISIBLE);
			break;
		case Show_Button_OkCancel:
			mMainView.findViewById(R.id.Evl_ButtonGroupOkCancel).setVisibility(View.VISIBLE);
			mMainView.findViewById(R.id.Evl_ButtonGroupClose).setVisibility(View.GONE);
			break;
		case Show_Button_None:
		default:
			mMainView.findViewById(R.id.Evl_ButtonGroupOkCancel).setVisibility(View.GONE);
			mMainView.findViewById(R.id.Evl_ButtonGroupClose).setVisibility(View.GONE);
			break;
		}
	}

	public void setButtonText(int which, int textResId){
		switch(which){
		case DialogInterface.BUTTON_NEGATIVE:
			mButtonCancel.setText(textResId);
			break;
		// Close also reports BUTTON_POSITIVE in onClick, so the positive label goes on both OK and
		// Close; other values of which are ignored.
		case DialogInterface.BUTTON_POSITIVE:
			mButtonOk.setText(textResId);
			mButtonClose.setText(textResId);
			break;
		}
	}

	public void setButtonText(int which, CharSequence text){
		switch(which){
		case DialogInterface.BUTTON_NEGATIVE:
			mButtonCancel.setText(text);
			break;
		case DialogInterface.BUTTON_POSITIVE:
			mButtonOk.setText(text);
			mButtonClose.setText(text);
			break;
		}
	}

	public TextView getTitleTextView(){
		return mTextViewTitle;
	}

	public ViewGroup getWindowFrame(){
		return mWindowFrame;
	}

	public void setLayoutParam(android.view.WindowManager.LayoutParams params){
		mParams = params;
		// When shown, the new params apply at once; otherwise they are kept for the next show(),
		// and null there falls back to the shared defaults.
		if(mDisplayedWindow){
			mWindowManager.updateViewLayout(mMainView, params);
		}
	}

	public void show(){
		if(!mDisplayedWindow){
			LayoutParams showParams = null;

			if(mParams != null){
				showParams = mParams;
			}else{
				showParams = WindowParams;
			}

			mWindowManager.addView(mMainView, showParams);
			// The flag is set only after addView returns, so a failing add leaves the window
			// marked as hidden.
			mDisplayedWindow = true;
			if(mOnStateChangeListener != null){
				mOnStateChangeListener.onStateChange(this, State_Show);
			}
		}
	}

	public void hide(){
		if(mDisplayedWindow){
			try {
				// キーボードを表示している場合、閉じるようにする
				InputMethodManager imManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Errors from the input method service are swallowed so the view is still removed.
				imManager.hideSoftInputFromWindow(mMainView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			} catch (Exception e) {
			}

			// Detaches synchronously, so the view is gone before the listener hears State_Hide.
			mWindowManager.removeViewImmediate(mMainView);
			mDisplayedWindow = false;
			if(mOnStateChangeListener != null){
				mOnStateChangeListener.onStateChange(this, State_Hide);
			}
		}
	}

	public boolean isShowing(){
		return mDisplayedWindow;
	}

	@Override
	public void onClick(View v) {
		LogUtil.d(AbstractWindow.class.getSimpleName(), "v=" + v.toString());
		// Close counts as positive like OK; clicks on any other view do nothing.
		int id = v.getId();
		if(id == R.id.Evl_ButtonOk){
			selectButton(DialogInterface.BUTTON_POSITIVE);
		}else if(id == R.id.Evl_ButtonCancel){
			selectButton(DialogInterface.BUTTON_NEGATIVE);
		}else if(id == R.id.Evl_ButtonClose){
			selectButton(DialogInterface.BUTTON_POSITIVE);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean ret = false;
		LogUtil.d(AbstractWindow.class.getSimpleName(), "v=" + v.toString() + ", event=" + event.toString());
		// Raw coordinates are screen-based. The tested rectangle is the visible window, the root's
		// first child (Evl_VisibleWindow with its title, or what a subclass put in its place), at its
		// place on screen. A tap outside it counts as Cancel and hides the window. The event is
		// consumed only then.
		if(mCancelable){
			int tapX = (int)event.getRawX();
			int tapY = (int)event.getRawY();
			View visibleWindow = mMainView.getChildAt(0);
			int[] windowPos = new int[2];
			visibleWindow.getLocationOnScreen(windowPos);
			Rect windowDrawingRect = new Rect(windowPos[0], windowPos[1], windowPos[0] + visibleWindow.getWidth(), windowPos[1] + visibleWindow.getHeight());
			if(!windowDrawingRect.contains(tapX, tapY)){
				// selectButton runs first, so a subclass that already hides itself there makes
				// this hide() a no-op through the flag.
				selectButton(DialogInterface.BUTTON_NEGATIVE);
				hide();
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Called with BUTTON_POSITIVE or BUTTON_NEGATIVE from onClick and onTouch; each implementation
	 * decides whether the window closes.
	 */
	protected abstract void selectButton(int which);

}
