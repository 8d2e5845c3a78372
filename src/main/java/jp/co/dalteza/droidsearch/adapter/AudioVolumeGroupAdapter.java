/*
 * Supplies the audio-volume group of the settings expandable list: a header row plus one radio
 * button per ringer mode known to UserSettingProvider. getChildView inflates a fresh row for each
 * position, keeps its button in mRingerModeRBs, checks it when its mode equals the one saved in
 * mEntry.settingAudioVolume and tags it with its position. When a button turns on,
 * onCheckedChanged writes that mode's string back into the entry and unchecks the other stored
 * buttons, so the array does the work of a radio group.
 */
package jp.co.dalteza.droidsearch.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import jp.co.dalteza.droidsearch.R;
import jp.co.dalteza.droidsearch.provider.SettingEntry;
import jp.co.dalteza.droidsearch.provider.UserSettingProvider;
import jp.co.dalteza.util.LogUtil;

public class AudioVolumeGroupAdapter extends SettingElvAdapter.GroupAdapter implements CompoundButton.OnCheckedChangeListener{
	private static final String NAME = "AudioVolumeGroupAdapter";
	private static final String CHILD_VIEW_POSITION_TAG = "position";
	private static final String TAG = NAME;
	private static final int RINGER_MODE_SIZE = UserSettingProvider.getRingerModeSize();
	
	/**
	 * One slot per ringer mode, indexed by child position; a slot is filled only once getChildView
	 * has built that position, and a later call for the same position replaces it.
	 */
	private RadioButton[] mRingerModeRBs = new RadioButton[RINGER_MODE_SIZE];
	
	public AudioVolumeGroupAdapter(Context context, SettingElvAdapter elvAdapter, SettingEntry entry) {
		super(context, elvAdapter, entry);
	}

	@Override
	public Object getChild(int childPosition) {
		return null;
	}

	@Override
	public long getChildId(int childPosition) {
		// The child id is the mode's text resource id, so each row keeps a distinct id.
		return UserSettingProvider.getRingerModeResource(childPosition);
	}

	@Override
	public View getChildView(int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		Context context = mContext;
		// The ringer mode for this row, compared below with the mode parsed from the saved entry
		// string.
		int ringerMode=UserSettingProvider.getRingerMode(childPosition);
		ViewGroup ret = (ViewGroup) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.radiobutton_child_item, parent, false);
		
		mRingerModeRBs[childPosition] = (RadioButton)ret.findViewById(R.id.RadioButtonItem);
		mRingerModeRBs[childPosition].setText(UserSettingProvider.getRingerModeResource(childPosition));
		
		// If the saved string can't be turned into a mode, the error is logged and the button
		// keeps the checked state from its layout.
		try {
			int savedPos=UserSettingProvider.getRingerMode(mEntry.settingAudioVolume);
			mRingerModeRBs[childPosition].setChecked(savedPos==ringerMode);
		} catch (Exception e) {
			LogUtil.e(TAG, e.getLocalizedMessage());
		}
		
		// The same key is read back in onCheckedChanged to turn the clicked button into a
		// ringer-mode position.
		mRingerModeRBs[childPosition].setTag(CHILD_VIEW_POSITION_TAG.hashCode(),childPosition);
		// The listener is attached only after setChecked, so restoring the saved state doesn't
		// write the entry or uncheck other buttons.
		mRingerModeRBs[childPosition].setOnCheckedChangeListener(this);
		
		return ret;
	}

	@Override
	public int getChildrenCount() {
		return RINGER_MODE_SIZE;
	}

	@Override
	public View getGroupView(boolean isExpanded, View convertView, ViewGroup parent) {
		Context context = mContext;
		ViewGroup ret;
		
		if(convertView == null){
			ret = (ViewGroup) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.textview_item, parent, false);
		}else{
			ret = (ViewGroup) convertView;
		}

		((TextView) ret.findViewById(R.id.TextViewItem)).setText(R.string.AudioVolume);
		
		return ret;
	}

	@Override
	public boolean isChildSelectable(int childPosition) {
		return true;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Unchecking another button fires this listener too; only the newly checked button updates
		// the entry.
		if(isChecked){
			mEntry.settingAudioVolume=UserSettingProvider.getRingerModeStr((int)buttonView.getTag(CHILD_VIEW_POSITION_TAG.hashCode()));
			// radio group behaviour: uncheck every other ringer mode button
			for(RadioButton rb : mRingerModeRBs){
				if((rb != buttonView) && rb.isChecked()){
					rb.setChecked(false);
				}
			}
		}
	}
}
