/*
 * Wraps a seek bar and a text label, inflated from one layout, into an alert dialog, and shifts
 * the bar's zero-based progress by a configurable minimum so callers work in the range [min, max].
 * Each bar event goes to one inner listener. That listener adds the minimum, writes the value and
 * optional unit into the label while auto-text mode is on, and forwards the shifted value to the
 * caller's optional listener. Calling setSeekBarText switches auto-text mode off for good.
 */
package jp.co.dalteza.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.co.dalteza.view.R;

public class SeekBarDialog extends AbstractAlertDialog {
    /**
     * Logical lower bound; the bar itself always starts at 0, so every value read from or written
     * to it is offset by this amount.
     */
    private int mMinimumValue = 0;
    private int mMaximumValue = 100;
    private SeekBar mSeekBar;
    private TextView mSeekBarText;
    /**
     * Only ever cleared, by setSeekBarText, so once the caller supplies text the label is no
     * longer overwritten on progress changes.
     */
    private boolean mAutoUpdateText = true;
    private String mUnitText = null;
    private SeekBarChangeImpl mSeekBarChangeImpl = new SeekBarChangeImpl();
    private OnSeekBarChangeListener mOnSeekBarChangeListener;

    public SeekBarDialog(Context context) {
        super(context);
        initialize(context);
    }

    public SeekBarDialog(Context context, int theme) {
        super(context, theme);
        initialize(context);
    }

    @SuppressLint("InflateParams")
    private void initialize(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent because the tree is handed to the dialog through setView
        // rather than attached here.
        ViewGroup tempViewGroup = (ViewGroup) inflater.inflate(R.layout.evl_seek_dialog_layout, null);

        mSeekBarText = (TextView) tempViewGroup.findViewById(R.id.Evl_SeekBarText);
        mSeekBar = (SeekBar) tempViewGroup.findViewById(R.id.Evl_SeekBar);
        mSeekBar.setOnSeekBarChangeListener(mSeekBarChangeImpl);

        mDialog.setView(tempViewGroup);
    }

    public void setMin(int min) {
        // Changing the bar's range is left to setMax or show; call this before setAbsProgress,
        // which reads the minimum immediately.
        mMinimumValue = min;
    }

    public void setMax(int max) {
        mMaximumValue = max;
        mSeekBar.setMax(mMaximumValue - mMinimumValue);
    }

    public void setProgress(int progress) {
        // Takes a bar-relative value: with min 10, setProgress(5) makes the label and listener
        // report 15.
        mSeekBar.setProgress(progress);
    }

    public void setAbsProgress(int absProgress) {
        // Converts an absolute value to bar progress: with min 10, 25 becomes 15; values outside
        // the range are clamped by the SeekBar.
        mSeekBar.setProgress(absProgress - mMinimumValue);
    }

    public void setUnitText(String unitText) {
        mUnitText = unitText;
    }

    @Override
    public void show() {
        // The bar's range is set here and in setMax, so setMin takes effect on the next show or
        // setMax. For example, min 10 and max 50 give the bar a max of 40.
        mSeekBar.setMax(mMaximumValue - mMinimumValue);

        if (mAutoUpdateText) {
            // The label is forced visible only in auto mode; with caller-supplied text, visibility
            // is left to setSeekBarText.
            mSeekBarText.setVisibility(View.VISIBLE);
        }

        super.show();
    }

    public void setSeekBarText(String seekbarText) {
        mSeekBarText.setText(seekbarText);

        // 文字列を設定しても、表示不可が設定できるようにする。
        mAutoUpdateText = false;
        // Empty or null text hides the label, and non-empty text shows it again if it was GONE; an
        // INVISIBLE label receiving non-empty text is left unchanged.
        if (mSeekBarText.getVisibility() == View.GONE) {
            if ((seekbarText != null) && (seekbarText.length() > 0)) {
                mSeekBarText.setVisibility(View.VISIBLE);
            }
        } else {
            if ((seekbarText == null) || (seekbarText.length() == 0)) {
                mSeekBarText.setVisibility(View.GONE);
            }
        }
    }

    public void setSeekBarText(int resId) {
        // Resolves the resource through the dialog's context and then follows the same visibility
        // rules as plain text.
        String seekbarText = mContext.getString(resId);
        setSeekBarText(seekbarText);
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        mOnSeekBarChangeListener = listener;
    }

    /**
     * progress is the absolute value, already shifted by the minimum.
     */
    public interface OnSeekBarChangeListener {
        public void onProgressChanged(SeekBarDialog seekDialog, int progress, boolean fromUser);

        public void onStartTrackingTouch(SeekBarDialog seekDialog);

        public void onStopTrackingTouch(SeekBarDialog seekDialog);
    }

    private class SeekBarChangeImpl implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // For example, with min 10 and bar progress 5 this gives 15, and unit "%" makes the
            // label "15%".
            int fixedProgress = progress + mMinimumValue;

            if (mAutoUpdateText) {
                String unitText = mUnitText;
                StringBuilder seekbarText = new StringBuilder();
                seekbarText.append(fixedProgress);
                if ((unitText != null) && (unitText.length() > 0)) {
                    seekbarText.append(unitText);
                }
                mSeekBarText.setText(seekbarText.toString());
            }

            // Read into a local once so the null check and the call use the same reference.
            OnSeekBarChangeListener listener = mOnSeekBarChangeListener;
            if (listener != null) {
                listener.onProgressChanged(SeekBarDialog.this, fixedProgress, fromUser);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            OnSeekBarChangeListener listener = mOnSeekBarChangeListener;
            if (listener != null) {
                listener.onStartTrackingTouch(SeekBarDialog.this);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            OnSeekBarChangeListener listener = mOnSeekBarChangeListener;
            if (listener != null) {
                listener.onStopTrackingTouch(SeekBarDialog.this);
            }
        }

    }
}
