/*
 * Shows a floating search panel on top of AbstractWindow, holding a one-line text box, a search
 * button and a close button. The constructor inflates the panel and adds it to the window frame.
 * The text is submitted from either the search button or the keyboard's search/done action: it
 * goes to the OnSearchWordListener, and then the state-change listener is asked to hide the
 * window. The close button only asks for hiding. These handlers hide the window only through the
 * listener given to setOnStateChangeListener, so nothing hides from these paths until one is set.
 */
package jp.co.dalteza.droidsearch.window;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.dalteza.droidsearch.R;
import jp.co.dalteza.window.AbstractWindow;

@SuppressLint("InflateParams")
public class SearchWindow extends AbstractWindow implements TextView.OnEditorActionListener {
	private EditText mSearchET = null;
	private AbstractWindow.OnStateChangeListener mOnStateChangeListener;
	private OnSearchWordListener mListener = null;

	/**
	 * Left empty because the constructor turns the button bar off; this window's own buttons are
	 * handled in onClick instead.
	 */
	protected void selectButton(int aButtonType) {
		// 処理なし
	}

	public SearchWindow(Context context) {
		super(context);

		// CONFIRMメニューをキャンセル
		setShowButtonType(Show_Button_None);

		// タイトルの設定
		setTitle(R.string.search_str);

		// レイアウトファイルを読み出して基本命令メニューとして使用する設定
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout mainLayout = (LinearLayout) inflater.inflate(
				R.layout.search_menu, null);

		// 検索キーワード入力用のテキストボックスの設定
		mSearchET = (EditText) mainLayout.findViewById(R.id.SearchWordET);
		mSearchET.setSingleLine(true); // 一行制限
		// Editor actions go to onEditorAction, which treats the keyboard's search and done keys
		// like the search button.
		mSearchET.setOnEditorActionListener(this);

		// キャンセルボタン
		ImageButton imgBtn = (ImageButton) mainLayout.findViewById(R.id.CloseSearchMenuBtn);
		// Both image buttons share this window's onClick, which tells them apart by view id.
		imgBtn.setOnClickListener(this);
		// 決定ボタン
		imgBtn = (ImageButton) mainLayout.findViewById(R.id.SearchBtn);
		imgBtn.setOnClickListener(this);

		// キーイベントを抜き取るレイアウトオブジェクトを作成
		WindowManager.LayoutParams keyevent_layout_params = new WindowManager.LayoutParams();
		keyevent_layout_params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		keyevent_layout_params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		keyevent_layout_params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
		keyevent_layout_params.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

		getWindowFrame().addView(mainLayout);
	}

	@Override
	public void onClick(View view) {
		// Base-class handling runs first; after it, only the two ids below are acted on, and any
		// other id falls through the switch.
		super.onClick(view);

		switch (view.getId()) {
		case R.id.SearchBtn: // 検索ボタン
			// The text is passed on before hiding is asked for; with no search listener set, the
			// text is dropped but the window is still hidden.
			if (mListener != null) {
				mListener.onSearchWordInputted(this, mSearchET.getEditableText()
						.toString());
			}
			// 画面を隠す
			if (mOnStateChangeListener != null) {
				mOnStateChangeListener.onStateChange(this, State_Hide);
			}
			break;
		case R.id.CloseSearchMenuBtn: // 閉じるボタン
			// 画面を隠す
			if (mOnStateChangeListener != null) {
				mOnStateChangeListener.onStateChange(this, State_Hide);
			}
			break;
		}
	}

	@Override
	public void setOnStateChangeListener(AbstractWindow.OnStateChangeListener aListener) {
		super.setOnStateChangeListener(aListener);
		// A copy is kept because onClick and onEditorAction call this listener directly to request
		// hiding.
		mOnStateChangeListener = aListener;
	}

	public void setOnSearchWordListener(OnSearchWordListener aListener) {
		mListener = aListener;
	}

	// 画面を表示しない状態で操作に使用するものを取得。
	public View getRootView() {
		View result = null;

		// A show/hide cycle runs before mMainView is read, so the view returned has been through
		// the superclass's show path; the window ends up hidden.
		show();
		hide();

		result = mMainView;

		return (result);
	}

	public WindowManager.LayoutParams getRootViewLayoutParam() {
		return mParams;
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		// Stays false for every action, so the editor action is reported as not consumed.
		boolean result = false;

		switch (actionId) {
		case EditorInfo.IME_ACTION_SEARCH:
		// Search and done both submit like the search button; any other action id does nothing.
		case EditorInfo.IME_ACTION_DONE:
			if (mListener != null) {
				mListener.onSearchWordInputted(this, mSearchET.getEditableText()
						.toString());
			}

			// 画面を隠す
			if (mOnStateChangeListener != null) {
				mOnStateChangeListener.onStateChange(this, State_Hide);
			}
			break;
		}

		return (result);
	}

	/**
	 * 検索ワード入力の通知をするインタフェースです。
	 * 
	 */
	public interface OnSearchWordListener {
		/**
		 * 入力された文字列を通知します。
		 * 
		 * @param aWindow
		 *            当イベントを通知した本クラスのオブジェクト
		 * @param aSearchWord
		 *            入力された文字列
		 */
		public abstract void onSearchWordInputted(AbstractWindow aWindow,
				String aSearchWord);
	}
}
