/*
 * A preference row holding an integer from 0 to 99, changed with press-and-hold decrease and
 * increase buttons in its widget layout. A touch sets the step on a shared runnable and runs it
 * once. The runnable then reposts itself on a main-looper handler, with a shrinking delay, until
 * the button is released or a bound is reached. The value is written to shared preferences on
 * release or cancel and read back on each bind. It is carried in saved instance state only when
 * the preference is not persistent.
 */
package jp.co.dalteza.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import jp.co.dalteza.view.R;

public class NumberPickerPreference extends Preference implements View.OnTouchListener {
    /**
     * Starting delay between repeats while a button is held.
     */
    private static final int DefaultDelayMS = 500;
    private Handler mHandler;
    private TextView mNumberTextView;
    private int mNumber = 0;
    /**
     * One runnable serves both buttons, so the single removeCallbacks in onTouch cancels whichever
     * repeat is pending.
     */
    private ChangeNumberRunnable mChangeNumberRunnable = new ChangeNumberRunnable();

    public NumberPickerPreference(Context context) {
        super(context);
        mHandler = new Handler(context.getMainLooper());
        init();
    }

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHandler = new Handler(context.getMainLooper());
        init();
    }

    public NumberPickerPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mHandler = new Handler(context.getMainLooper());
        init();
    }

    private void init() {
        setWidgetLayoutResource(R.layout.evl_numberpicker_preference);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // Reloads on every bind, defaulting to 0 when the key is absent, so the shown number
        // matches the last value written on release.
        mNumber = getSharedPreferences().getInt(getKey(), 0);
        Button decreaseButton = (Button) view.findViewById(R.id.Evl_DecreaseButton);
        Button increaseButton = (Button) view.findViewById(R.id.Evl_IncreaseButton);
        mNumberTextView = (TextView) view.findViewById(R.id.Evl_NumberText);
        mNumberTextView.setText(String.valueOf(mNumber));

        // Touch listeners rather than click listeners, so that press and release can start and
        // stop the repeat.
        decreaseButton.setOnTouchListener(this);
        increaseButton.setOnTouchListener(this);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        int number = a.getInteger(index, 0);

        return number;
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
            // Falls back to the current mNumber, which is 0 unless already changed, when nothing
            // is persisted.
            mNumber = getPersistedInt(mNumber);
        } else {
            // The default arrives as the Integer returned by onGetDefaultValue and is unboxed
            // here.
            mNumber = (int) defaultValue;
            persistInt(mNumber);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        // ストレージ領域に情報を保存している場合は保存不要
        if (!isPersistent()) {
            final SavedState myState = new SavedState(superState);

            // 自分が管理している値をここで設定
            myState.mNumber = mNumber;

            return myState;
        }

        return superState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only an exact SavedState is unpacked; any other state goes straight to the superclass.
        if (!state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
        } else {
            SavedState myState = (SavedState) state;
            super.onRestoreInstanceState(myState.getSuperState());

            mNumber = myState.mNumber;
            notifyChanged();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (v.getId() == R.id.Evl_IncreaseButton) {
                    mChangeNumberRunnable.difference = 1;
                } else {
                    mChangeNumberRunnable.difference = -1;
                }
                mChangeNumberRunnable.delayMS = DefaultDelayMS;
                // Calling run directly applies the first step at once; later steps arrive through
                // the handler.
                mChangeNumberRunnable.run();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mHandler.removeCallbacks(mChangeNumberRunnable);
                // Persists once per press rather than per step; apply writes asynchronously.
                getSharedPreferences().edit().putInt(getKey(), mNumber).apply();
                break;
        }
        // Returning false leaves the event to the button, so its own touch handling still runs.
        return false;
    }

    private static class SavedState extends BaseSavedState {
        int mNumber;

        // Standard creator object using an instance of this class
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        public SavedState(Parcel source) {
            super(source);

            mNumber = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);

            dest.writeInt(mNumber);
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }
    }

    private class ChangeNumberRunnable implements Runnable {
        private int difference = 0;
        private int delayMS = DefaultDelayMS;

        @Override
        public void run() {
            boolean needContinue = true;
            mNumber += difference;
            // Reaching a bound clamps the value and stops reposting. For example, holding decrease
            // at 0 gives -1, which is clamped to 0, and no repeat is scheduled.
            if (mNumber < 0) {
                mNumber = 0;
                needContinue = false;
            } else if (mNumber > 99) {
                mNumber = 99;
                needContinue = false;
            }
            mNumberTextView.setText(String.valueOf(mNumber));

            if (needContinue) {
                mHandler.postDelayed(this, delayMS);

                // The delay shortens after each post: 500, 450, and so on down to 150 and then
                // 100, where it stays.
                if (delayMS > 100) {
                    delayMS -= 50;
                }
            }
        }
    }
}
