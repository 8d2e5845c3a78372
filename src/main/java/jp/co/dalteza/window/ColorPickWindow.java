/*
 * Color picker with one seek bar and one spinner per ARGB channel, both holding the channel value
 * divided by unit. When the user drags a seek bar, the matching spinner moves. Each spinner
 * selection sets its seek bar and sends the rebuilt color to onPickColor for a live preview. OK
 * sends the rebuilt color to onResult, Cancel or an outside tap sends the color given at
 * construction, and the window then closes.
 */
package jp.co.dalteza.window;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import jp.co.dalteza.view.R;

/**
 * A pick window for ARGB.
 */
public class ColorPickWindow extends AbstractPickWindow implements OnSeekBarChangeListener, OnItemSelectedListener{
	/**
	 * Separate from the base class's mMainView; it holds the picker layout returned by
	 * getPickView().
	 */
	protected LinearLayout mMainView;
	protected SeekBar mSeekAlpha, mSeekRed, mSeekGreen, mSeekBlue;
	protected Spinner mSpinnerAlpha, mSpinnerRed, mSpinnerGreen, mSpinnerBlue;
	protected TextView mTextAlpha, mTextRed, mTextGreen, mTextBlue;
	/**
	 * Step between selectable channel values: controls store channel/unit and colors are rebuilt
	 * as value*unit, so it must be nonzero.
	 */
	protected int mUnit = 1;
	protected OnPickColorListener mPickColorListener;
	protected int mOriginalColor;
	
	public static interface OnPickColorListener{
		public void onPickColor(int argbColor);
		public void onResult(int argbColor);
	};
	
	/**
	 * Lists the numbers 0 to the seek bar's max, so a spinner position and its seek bar progress
	 * are the same number. The items never change, so observers are not kept.
	 */
	private static class ColorSpinnerAdapter implements SpinnerAdapter{
		private SeekBar mRelatedSeekBar;
		
		public ColorSpinnerAdapter(SeekBar relatedSeekBar) {
			mRelatedSeekBar = relatedSeekBar;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public int getCount() {
			// Read from the seek bar on each call; a max of 63 gives 64 items at positions 0 to
			// 63.
			return (mRelatedSeekBar.getMax() + 1);
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
            TextView retView = null;
            if (convertView != null && convertView instanceof TextView) {
            	retView = (TextView)convertView;
            }else{
                LayoutInflater inflater = (LayoutInflater) mRelatedSeekBar.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The layout id from getItemViewType is also the resource inflated here; with one
                // view type, any TextView can be reused.
                retView = (TextView) inflater.inflate(getItemViewType(position), null);
            }
            // Right-aligned to three characters, so 7 shows as "  7".
            retView.setText(String.format("%1$3d", position));
            return retView;
		}

		@Override
		public int getItemViewType(int position) {
			return R.layout.evl_argb_spinner_item;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean isEmpty() {
			return false;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return getView(position, convertView, parent);
		}
		
	};

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param initColor ウィンドウ表示時に設定された色情報
	 * @param unit 色の刻み単位
	 */
	@SuppressLint("InflateParams")
	public ColorPickWindow(Context context, int initColor, int unit) {
		super(context);
		mOriginalColor = initColor;
		mUnit = unit;
		
		mMainView = (LinearLayout)getPickView();
		
        mSeekAlpha = (SeekBar)mMainView.findViewById(R.id.Evl_AlphaSeek);
        // The shift copies the sign bit, so the mask keeps only the alpha byte: 0x80FF4020 >> 24
        // is 0xFFFFFF80, masked to 0x80 (128), and with unit 4 both controls start at 32.
        int color = initColor >> 24;
        color &= 0xFF;
        mSeekAlpha.setProgress(color / unit);
        mSpinnerAlpha = (Spinner)mMainView.findViewById(R.id.Evl_AlphaSpinner);
		mSpinnerAlpha.setAdapter(new ColorSpinnerAdapter(mSeekAlpha));
        mSpinnerAlpha.setSelection(color / unit);
        mSpinnerAlpha.setOnItemSelectedListener(this);
        
        mSeekRed = (SeekBar)mMainView.findViewById(R.id.Evl_RedSeek);
        color = initColor >> 16;
        color &= 0xFF;
        mSeekRed.setProgress(color / unit);
        mSpinnerRed = (Spinner)mMainView.findViewById(R.id.Evl_RedSpinner);
		mSpinnerRed.setAdapter(new ColorSpinnerAdapter(mSeekRed));
        mSpinnerRed.setSelection(color / unit);
        mSpinnerRed.setOnItemSelectedListener(this);
        
        mSeekGreen = (SeekBar)mMainView.findViewById(R.id.Evl_GreenSeek);
        color = initColor >> 8;
        color &= 0xFF;
        mSeekGreen.setProgress(color / unit);
        mSpinnerGreen = (Spinner)mMainView.findViewById(R.id.Evl_GreenSpinner);
		mSpinnerGreen.setAdapter(new ColorSpinnerAdapter(mSeekGreen));
        mSpinnerGreen.setSelection(color / unit);
        mSpinnerGreen.setOnItemSelectedListener(this);
        
        mSeekBlue = (SeekBar)mMainView.findViewById(R.id.Evl_BlueSeek);
        color = initColor >> 0;
        color &= 0xFF;
        mSeekBlue.setProgress(color / unit);
        mSpinnerBlue = (Spinner)mMainView.findViewById(R.id.Evl_BlueSpinner);
		mSpinnerBlue.setAdapter(new ColorSpinnerAdapter(mSeekBlue));
        mSpinnerBlue.setSelection(color / unit);
        mSpinnerBlue.setOnItemSelectedListener(this);
        
        mSeekAlpha.setOnSeekBarChangeListener(this);
        mSeekRed.setOnSeekBarChangeListener(this);
        mSeekGreen.setOnSeekBarChangeListener(this);
        mSeekBlue.setOnSeekBarChangeListener(this);
        
        setShowButtonType(Show_Button_OkCancel);
        setTitle(R.string.Evl_change_argb);
	}
	
	public void setOnPickColorListener(OnPickColorListener listener){
		mPickColorListener = listener;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean byuser) {
		// Only user drags are forwarded; setProgress from onItemSelected arrives with byuser
		// false, which stops the two controls from calling each other in a loop.
		if(byuser){
			int id = seekBar.getId();
			if(id == R.id.Evl_AlphaSeek){
				mSpinnerAlpha.setSelection(progress);
			}else if(id == R.id.Evl_RedSeek){
				mSpinnerRed.setSelection(progress);
			}else if(id == R.id.Evl_GreenSeek){
				mSpinnerGreen.setSelection(progress);
			}else if(id == R.id.Evl_BlueSeek){
				mSpinnerBlue.setSelection(progress);
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	protected void selectButton(int which) {
		OnPickColorListener listener = mPickColorListener;
		if(listener != null){
			int unit = mUnit;
			
			switch(which){
			// Cancel reports the starting color unchanged, whatever the controls now show.
			case DialogInterface.BUTTON_NEGATIVE:
				listener.onResult(mOriginalColor);
				break;
			case DialogInterface.BUTTON_POSITIVE:
				// Multiplication binds tighter than the shift, so each product lands in its own
				// byte: progress 32, 63, 16 and 8 with unit 4 gives 0x80FC4020.
				listener.onResult(((mSeekAlpha.getProgress() * unit << 24) |
						(mSeekRed.getProgress() * unit << 16) |
						(mSeekGreen.getProgress() * unit << 8) |
						(mSeekBlue.getProgress() * unit << 0)));
				break;
			}
		}
		// Like every pick window, it closes when any button is selected.
		super.selectButton(which);
	}

	@Override
	protected int getPickViewResId() {
		return R.layout.evl_argb_seek_window_layout;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		int parentId = parent.getId();
		OnPickColorListener listener = mPickColorListener;

		if(parentId == R.id.Evl_AlphaSpinner){
			// The position equals the stored value, because the adapter lists 0 to max in order.
			mSeekAlpha.setProgress(position);
		}else if(parentId == R.id.Evl_RedSpinner){
			mSeekRed.setProgress(position);
		}else if(parentId == R.id.Evl_GreenSpinner){
			mSeekGreen.setProgress(position);
		}else if(parentId == R.id.Evl_BlueSpinner){
			mSeekBlue.setProgress(position);
		}

		// Every color preview goes through here, including seek bar drags, which reach it through
		// setSelection in onProgressChanged.
		if(listener != null){
			int unit = mUnit;
			
			listener.onPickColor(((mSeekAlpha.getProgress() * unit << 24) |
					(mSeekRed.getProgress() * unit << 16) |
					(mSeekGreen.getProgress() * unit << 8) |
					(mSeekBlue.getProgress() * unit << 0)));
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {
	}
}
