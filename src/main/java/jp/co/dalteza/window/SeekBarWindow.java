/*
 * Shows a seek bar in a pick window, with a text label under the caller's control. Bar positions
 * run from zero, and every value shown or reported has the minimum added to it. While auto-update
 * is on, each bar change rewrites the label as the value plus the optional unit. Each bar event is
 * then passed to the registered listener. Calling setMin before setMax matters, because setMax
 * sizes the bar from the current minimum; show applies both again.
 */
package jp.co.dalteza.window;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.co.dalteza.view.R;

public class SeekBarWindow extends AbstractPickWindow{
	private TextView mSeekBarText;
	private SeekBar mSeekBar;
	private int mMinimumValue = 0;
	private int mMaximumValue = 100;
	/**
	 * Decimal digit count of the maximum, used as the label's width in ems; 100 gives 3.
	 */
	private int mNumberOfMaxDigit = updateNumberOfMaxDigit(mMaximumValue);
	private boolean mAutoUpdateText = true;
	private String mUnitText = null;
	private SeekBarChangeImpl mSeekBarChangeImpl = new SeekBarChangeImpl();
	private OnSeekBarChangeListener mOnSeekBarChangeListener;

	public SeekBarWindow(Context context) {
		super(context);
		initialize(context);
	}

	private void initialize(Context context){
		ViewGroup tempViewGroup = (ViewGroup) getPickView();

		mSeekBarText = (TextView)tempViewGroup.findViewById(R.id.Evl_SeekBarText);
		mSeekBar = (SeekBar)tempViewGroup.findViewById(R.id.Evl_SeekBar);

		mSeekBar.setOnSeekBarChangeListener(mSeekBarChangeImpl);
	}

	public void setMin(int min){
		mMinimumValue = min;
	}

	/**
	 * Uses the minimum already set, so a later setMin leaves the bar range stale until show.
	 */
	public void setMax(int max){
		mMaximumValue = max;
		mNumberOfMaxDigit = updateNumberOfMaxDigit(max);
		mSeekBar.setMax(mMaximumValue - mMinimumValue);
	}

	/**
	 * Takes a raw bar position, with no minimum offset.
	 */
	public void setProgress(int progress){
		mSeekBar.setProgress(progress);
	}

	/**
	 * Takes a value on the min-to-max scale; with min 10, a value of 25 becomes position 15.
	 */
	public void setAbsProgress(int absProgress){
		mSeekBar.setProgress(absProgress - mMinimumValue);
	}

	public void setUnitText(String unitText){
		mUnitText = unitText;
	}

	@Override
	public void show(){
		// Bar positions run from 0 to max minus min, and min and max are applied to the bar here. With
		// min 10 and max 50, the bar spans 0 to 40, and position 15 is shown as 25.
		mSeekBar.setMax(mMaximumValue - mMinimumValue);

		if(mAutoUpdateText) {
			mSeekBarText.setVisibility(View.VISIBLE);
			updateText(mSeekBar.getProgress() + mMinimumValue);
		}

		super.show();
	}

	/**
	 * Turns auto-update off for good, since nothing here sets it back. Null or empty text hides
	 * the label, and other text shows it again.
	 */
	public void setSeekBarText(String seekbarText){
		mSeekBarText.setText(seekbarText);
		mAutoUpdateText = false;

		if(mSeekBarText.getVisibility() == View.GONE){
			if(!(seekbarText == null || seekbarText.length() == 0)){
				mSeekBarText.setVisibility(View.VISIBLE);
			}
		} else if(seekbarText == null || seekbarText.length() == 0){
			mSeekBarText.setVisibility(View.GONE);
		}
	}

	public void setSeekBarText(int resId){
		String seekbarText = mContext.getString(resId);
		setSeekBarText(seekbarText);
	}

	public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener){
		mOnSeekBarChangeListener = listener;
	}

	private void updateText(int progress){
		String unitText = mUnitText;
		StringBuilder seekbarText = new StringBuilder();

		seekbarText.append(progress);

		if(unitText != null && unitText.length() > 0){
			seekbarText.append(unitText);
		}

		mSeekBarText.setText(seekbarText.toString());
		// Sizing by the digits of the maximum keeps the width steady as the value changes; the
		// unit text is not counted.
		mSeekBarText.setEms(mNumberOfMaxDigit);
	}

	/**
	 * Divides by ten until nothing is left, so 1234 takes four passes; zero or a negative number
	 * gives 0.
	 */
	private static int updateNumberOfMaxDigit(int max){
		int numberOfMaxDigit = 0;

		while(max > 0){
			max /= 10;
			numberOfMaxDigit++;
		}

		return numberOfMaxDigit;
	}

	@Override
	protected void selectButton(int where){
		// Every button just hides the window.
		hide();
	}

	@Override
	protected int getPickViewResId(){
		return R.layout.evl_seek_dialog_layout;
	}

	private class SeekBarChangeImpl implements SeekBar.OnSeekBarChangeListener{

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Listeners and the label receive the offset value, not the raw position.
			int fixedProgress = progress + mMinimumValue;

			if(mAutoUpdateText) {
				updateText(fixedProgress);
			}

			OnSeekBarChangeListener listener = mOnSeekBarChangeListener;

			if(listener != null){
				listener.onProgressChanged(SeekBarWindow.this, fixedProgress, fromUser);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			OnSeekBarChangeListener listener = mOnSeekBarChangeListener;

			if(listener != null){
				listener.onStartTrackingTouch(SeekBarWindow.this);
			}
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			OnSeekBarChangeListener listener = mOnSeekBarChangeListener;

			if(listener != null){
				listener.onStopTrackingTouch(SeekBarWindow.this);
			}
		}
	}

	public interface OnSeekBarChangeListener{
		void onProgressChanged(SeekBarWindow window, int progress, boolean fromUser);
		void onStartTrackingTouch(SeekBarWindow window);
		void onStopTrackingTouch(SeekBarWindow window);
	}
}
