/*
 * Supplies the Security group of the settings list, which has one child: a compound button for the
 * screen-lock setting. The button's state is read from and written to the entry's public int field
 * named in CHILD_ENTRY_FIELDS, through reflection. A value of 1 means checked and any other value
 * means unchecked. The three CHILD_* arrays are indexed by child position and must stay the same
 * length.
 */
package jp.co.dalteza.droidsearch.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.lang.reflect.Field;

import jp.co.dalteza.droidsearch.R;
import jp.co.dalteza.droidsearch.provider.SettingEntry;
import jp.co.dalteza.util.LogUtil;

public class SecurityGroupAdapter extends SettingElvAdapter.GroupAdapter implements CompoundButton.OnCheckedChangeListener
{
	private final static String TAG = "SecurityAdapter";
	private static final String CHILD_VIEW_POSITION_TAG = "position";

	private final static int[] CHILD_LAYOUT_RESOURCES = { R.layout.compoundbutton_child_item };
	private final static int[] CHILD_TEXT_RESOURCES = { R.string.EnableScreenLock };
	private static final String[] CHILD_ENTRY_FIELDS = { "enableKeyguard" };

	private final static String NAME = "SecurityAdapter";

	public SecurityGroupAdapter(Context context, SettingElvAdapter elvAdapter, SettingEntry entry)
	{
		super(context, elvAdapter, entry);
	}

	@Override
	public Object getChild(int childPosition)
	{
		return null;
	}

	@Override
	public long getChildId(int childPosition)
	{
		// The child's string resource id doubles as its id.
		return CHILD_TEXT_RESOURCES[childPosition];
	}

	@Override
	public View getChildView(int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		LayoutInflater inflater = ( ( LayoutInflater ) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE ) );
		// A new view is inflated for each call and convertView is not reused, so every bind starts
		// from a fresh button without an old listener.
		ViewGroup layout = (ViewGroup) inflater.inflate( CHILD_LAYOUT_RESOURCES[childPosition], null );
		View ret = layout;

		switch( CHILD_LAYOUT_RESOURCES[childPosition] )
		{
			case R.layout.compoundbutton_child_item:
				CompoundButton tempCompButton = (CompoundButton) layout.findViewById( R.id.CompoundButtonItem );
				// The child position is tagged on the button so onCheckedChanged can find which
				// entry field to update.
				tempCompButton.setTag( CHILD_VIEW_POSITION_TAG.hashCode(), childPosition );
				tempCompButton.setText( CHILD_TEXT_RESOURCES[childPosition] );
				try
				{
					// 設定項目の値はフィールド名で取得する
					int checked = mEntry.getClass().getField( CHILD_ENTRY_FIELDS[childPosition] ).getInt( mEntry );
					tempCompButton.setChecked( checked == 1 );
					// The listener is attached after setChecked, so loading the stored value does
					// not fire onCheckedChanged and write the value back.
					tempCompButton.setOnCheckedChangeListener( this );
				}
				catch( Exception e )
				{
					// A missing or non-int field is only logged; the button then keeps its default
					// state and gets no listener.
					LogUtil.e( TAG, e.getLocalizedMessage() );
				}
				break;
		}

		ret.setTag( CHILD_VIEW_POSITION_TAG.hashCode(), childPosition );

		return ret;
	}

	@Override
	public int getChildrenCount()
	{
		return CHILD_TEXT_RESOURCES.length;
	}

	@Override
	public View getGroupView(boolean isExpanded, View convertView, ViewGroup parent)
	{
		ViewGroup layout = null;
		ViewGroup ret = null;
		Context context = mContext;

		if( convertView != null )
		{
			layout = (ViewGroup) convertView;
		}
		else
		{
			LayoutInflater inflater = ( ( LayoutInflater ) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE ) );
			layout = (ViewGroup) inflater.inflate( R.layout.textview_item, parent, false );
		}
		ret = layout;

		TextView tv = (TextView) layout.findViewById( R.id.TextViewItem );
		tv.setText( R.string.Security );

		return ret;
	}

	@Override
	public boolean isChildSelectable(int childPosition)
	{
		return true;
	}

	@Override
	public String getName()
	{
		return NAME;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// Relies on the position tag set in getChildView, which uses the same string hash code as
		// its key.
		int position = ( (Integer) buttonView.getTag( CHILD_VIEW_POSITION_TAG.hashCode() ) ).intValue();

		try
		{
			Field field = mEntry.getClass().getField( CHILD_ENTRY_FIELDS[position] );
			// Only the in-memory entry changes here: true stores 1 and false stores 0.
			field.setInt( mEntry, isChecked ? 1 : 0 );
		}
		catch( Exception e )
		{
			LogUtil.e( TAG, e.getLocalizedMessage() );
		}
	}

}
