/*
 * An EditText that tracks whether the soft keyboard is believed to be showing and reports each
 * change to a single ImeStatusListener. It installs its own touch, focus and editor-action
 * listeners once through the superclass setters. The public setters are overridden so that caller
 * listeners are only stored and then called from inside these listeners. The flag turns on at the
 * first touch or focus gain, and off at the Done action or at a back-key release seen before the
 * keyboard.
 */
package jp.co.dalteza.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

public class ImeHandleEditText extends EditText {
    /**
     * True while the keyboard is believed shown. It guards every notification, so repeats of the
     * same event notify only once.
     */
    private boolean mShowIME = false;
    private View.OnTouchListener mRootTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean ret = false;
            if (!mShowIME) {
                mShowIME = true;
                InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Only touch asks for the keyboard explicitly; a focus gain just updates the flag.
                inputMethodManager.showSoftInputFromInputMethod(getWindowToken(), InputMethodManager.SHOW_FORCED);

                if(mImeStatusListener != null){
                    mImeStatusListener.onImeStatusChange(mShowIME);
                }
            }

            if (mUserTouchListener != null) {
                ret = mUserTouchListener.onTouch(v, event);
            }

            // Returns the caller's result, or false when none is set, so the EditText's own touch
            // handling still runs.
            return ret;
        }
    };
    private View.OnFocusChangeListener mRootFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus && !mShowIME) {
                mShowIME = true;

                if(mImeStatusListener != null){
                    mImeStatusListener.onImeStatusChange(mShowIME);
                }
            }

            if (mUserFocusChangeListener != null) {
                mUserFocusChangeListener.onFocusChange(v, hasFocus);
            }
        }
    };
    private TextView.OnEditorActionListener mRootEditActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean ret = false;
            // Only the Done action clears the flag; other actions such as Next leave it set.
            if (actionId == EditorInfo.IME_ACTION_DONE && mShowIME) {
                mShowIME = false;

                if (mImeStatusListener != null) {
                    mImeStatusListener.onImeStatusChange(mShowIME);
                }
            }

            if (mUserEditActionListener != null) {
                ret = mUserEditActionListener.onEditorAction(v, actionId, event);
            }

            return ret;
        }
    };
    /**
     * Caller listeners, stored by the overridden setters and called after this class's own
     * handling.
     */
    private OnTouchListener mUserTouchListener;
    private View.OnFocusChangeListener mUserFocusChangeListener;
    private TextView.OnEditorActionListener mUserEditActionListener;
    private ImeStatusListener mImeStatusListener;

    public ImeHandleEditText(Context context) {
        super(context);

        initialize();
    }

    public ImeHandleEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize();
    }

    public ImeHandleEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initialize();
    }

    @TargetApi(21)
    public ImeHandleEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initialize();
    }

    private void initialize() {
        // The superclass setters are needed because the overrides below only store the listener.
        // The listener fields are field initializers, which have run by the time the constructor
        // body calls this.
        super.setOnTouchListener(mRootTouchListener);
        super.setOnFocusChangeListener(mRootFocusChangeListener);
        super.setOnEditorActionListener(mRootEditActionListener);
    }

    /**
     * Runs before the keyboard handles the key. Checking for ACTION_UP limits it to one
     * notification per back press.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // バックキー押下時にIME表示ステータスが「表示」になっていたら、ステータスを終了にする
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && mShowIME) {
            mShowIME = false;

            if (mImeStatusListener != null) {
                mImeStatusListener.onImeStatusChange(mShowIME);
            }
        }

        // The super result is returned, so the back key still reaches the keyboard and closes it.
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        mUserTouchListener = l;
    }

    @Override
    public void setOnFocusChangeListener(View.OnFocusChangeListener l) {
        mUserFocusChangeListener = l;
    }

    @Override
    public void setOnEditorActionListener(TextView.OnEditorActionListener l) {
        mUserEditActionListener = l;
    }

    public void setImeStatusListener(ImeStatusListener l) {
        mImeStatusListener = l;
    }

    public interface ImeStatusListener {
        void onImeStatusChange(boolean showIme);
    }
}
