/*
 * Supplies the network group of the settings expandable list: a header row plus one switch per
 * data connection the device can toggle. A static block fills two parallel arrays, a text resource
 * and the name of a public int field of SettingEntry per child, so every index-based method reads
 * the same order. Child rows show and edit those entry fields by reflection, 1 meaning on and 0
 * off, while the static isEnableChild and setChildState read and change the live device state for
 * the child at an index through NetworkUtil or the default Bluetooth adapter.
 */
package jp.co.dalteza.droidsearch.adapter;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.dalteza.droidsearch.Common;
import jp.co.dalteza.droidsearch.R;
import jp.co.dalteza.droidsearch.provider.SettingEntry;
import jp.co.dalteza.util.LogUtil;
import jp.co.dalteza.util.NetworkUtil;

public class DataCommGroupAdapter extends SettingElvAdapter.GroupAdapter implements CompoundButton.OnCheckedChangeListener{
	private static final String NAME = "DataCommGroupAdapter";
	private static final String CHILD_VIEW_POSITION_TAG = "position";
	private static final String TAG = NAME;
	/**
	 * Index-aligned with CHILD_ENTRY_FIELDS; both are filled only in the static block below.
	 */
	private static final Integer[] CHILD_TEXT_RESOURCES;
	private static final String[] CHILD_ENTRY_FIELDS;
	
	/**
	 * Number of children in this build, 2 to 4 depending on API level and Bluetooth support.
	 */
	public static int switchableChildCount(){
		return CHILD_TEXT_RESOURCES.length;
	}
	
	public static int getChildNameResId(int childIndex){
		return CHILD_TEXT_RESOURCES[childIndex];
	}
	
	public static boolean isEnableChild(Context context, int childIndex){
		boolean ret = false;
		
		// Dispatch is on the resource id, not the index, so an index only has meaning through the
		// order built in the static block; on Lollipop or later index 1 is tethering, on earlier
		// versions it is mobile network.
		switch(CHILD_TEXT_RESOURCES[childIndex]){
		case R.string.EnableWiFi:
			ret = NetworkUtil.isEnableWiFi(context);
			break;
		case R.string.EnableMobileNetwork:
			ret = NetworkUtil.isEnableMobileNetwork(context);
			break;
		case R.string.EnableTethering:
			ret = NetworkUtil.isEnableTethering(context);
			break;
		case R.string.EnableBluetooth: 
		{
			// Without a Bluetooth adapter the child reports off.
			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
			if(btAdapter != null){
				ret = btAdapter.isEnabled();
			}
		}
		break;
		}
		
		return ret;
	}
	
	public static void setChildState(Context context, int childIndex, boolean enable){
		switch(CHILD_TEXT_RESOURCES[childIndex]){
		case R.string.EnableWiFi:
			NetworkUtil.enableWiFi(context, enable);
			break;
		case R.string.EnableMobileNetwork:
			NetworkUtil.enableMobileNetwork(context, enable);
			break;
		case R.string.EnableTethering:
			NetworkUtil.enableTethering(context, enable);
			break;
		case R.string.EnableBluetooth: 
		{
			// With no Bluetooth adapter the request is ignored.
			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
			if(btAdapter != null){
				if(enable){
					btAdapter.enable();
				}else{
					btAdapter.disable();
				}
			}
		}
		break;
		}
	}

	static{
		// The order of adds sets child positions; each text resource must be added together with
		// its field name to keep the two arrays aligned.
		ArrayList<Integer> childTextResourcesList = new ArrayList<Integer>();
		ArrayList<String> childEntryFieldsList = new ArrayList<String>();
		
		childTextResourcesList.add(R.string.EnableWiFi);
		childEntryFieldsList.add("enableWifi");
		
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
			// LOLLIPOPより前のバージョンであれば有効！
			childTextResourcesList.add(R.string.EnableMobileNetwork);
			childEntryFieldsList.add("enableMobileNetwork");
		}
		
		childTextResourcesList.add(R.string.EnableTethering);
		childEntryFieldsList.add("enableTethering");
		
		// Bluetooth is listed only when Common.isEnableBluetooth() is true, giving WiFi, tethering
		// and Bluetooth at positions 0 to 2 on Lollipop or later.
		if(Common.isEnableBluetooth()){
			childTextResourcesList.add(R.string.EnableBluetooth);
			childEntryFieldsList.add("enableBluetooth");
		}
		
		CHILD_TEXT_RESOURCES = childTextResourcesList.toArray(new Integer[0]);
		CHILD_ENTRY_FIELDS = childEntryFieldsList.toArray(new String[0]);
	}
	
	public DataCommGroupAdapter(Context context, SettingElvAdapter elvAdapter, SettingEntry entry) {
		super(context, elvAdapter, entry);
	}

	@Override
	public Object getChild(int childPosition) {
		return null;
	}

	@Override
	public long getChildId(int childPosition) {
		// The child id is the text resource id, distinct for each row.
		return CHILD_TEXT_RESOURCES[childPosition];
	}

	@Override
	public View getChildView(int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		Context context = mContext;
		// A new row is inflated on every call; convertView is not reused.
		ViewGroup ret = (ViewGroup) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.compoundbutton_child_item, parent, false);
		CompoundButton compoundButton = (CompoundButton) ret.findViewById(R.id.CompoundButtonItem);
		compoundButton.setText(CHILD_TEXT_RESOURCES[childPosition]);
		
		try {
			// the entry field for this child is read by name via reflection
			int checked = mEntry.getClass().getField(CHILD_ENTRY_FIELDS[childPosition]).getInt(mEntry);
			// Any stored value other than 1 shows as off; if the field can't be read, the error is
			// logged and the button keeps its layout default.
			compoundButton.setChecked((checked == 1) ? true : false);
		} catch (Exception e) {
			LogUtil.e(TAG, e.getLocalizedMessage());
		}
		
		compoundButton.setTag(CHILD_VIEW_POSITION_TAG.hashCode(),childPosition);
		// The listener is set after setChecked, so showing the stored value doesn't write it back.
		compoundButton.setOnCheckedChangeListener(this);
		
		return ret;
	}

	@Override
	public int getChildrenCount() {
		return CHILD_TEXT_RESOURCES.length;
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

		((TextView) ret.findViewById(R.id.TextViewItem)).setText(R.string.Networks);
		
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
		// The position stored in getChildView maps the button to its entry field.
		int childPosition = (int)buttonView.getTag(CHILD_VIEW_POSITION_TAG.hashCode());
		
		try {
			// Stores 1 or 0 in the entry field; the device setting itself is not changed by this
			// call.
			mEntry.getClass().getField(CHILD_ENTRY_FIELDS[childPosition]).setInt(mEntry, isChecked ? 1 : 0);
		} catch (Exception e) {
			LogUtil.e(TAG, e.getLocalizedMessage());
		}
	}
	
}
