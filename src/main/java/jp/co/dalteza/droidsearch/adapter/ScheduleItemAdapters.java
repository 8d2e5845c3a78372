/*
 * Hands out three shared ArrayAdapters for schedule editing: the show-me-as choices and the
 * repetition choices come from string-array resources, and the time zones come from
 * TimeZone.getAvailableIDs. Each adapter is built lazily on first request under its own lock and
 * then returned to every caller. As a result, all screens share one adapter instance and the
 * Context passed on the first call.
 */
package jp.co.dalteza.droidsearch.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.TimeZone;

import jp.co.dalteza.droidsearch.R;

public class ScheduleItemAdapters
{
	// 可視設定のadapter
	private final static Object sShowMeAsMutex = new Object();
	private static ArrayAdapter<String> sShowMeAsAdapter = null;

	// タイムゾーンのadapter
	private final static Object sTimezoneMutex = new Object();
	private static ArrayAdapter<String> sTimezoneAdapter = null;

	// 繰り返しのadapter
	private final static Object sRepetitionMutex = new Object();
	private static ArrayAdapter<String> sRepetitionAdapter = null;

	public static BaseAdapter getShowMeAsAdapter(Context context)
	{
		synchronized( sShowMeAsMutex )
		{
			// Later calls skip creation and ignore their context argument.
			if( sShowMeAsAdapter == null )
			{
				sShowMeAsAdapter = new ArrayAdapter<String>( context , R.layout.schedule_item_adapter_item , R.id.tvAdapterItem ,
						context.getResources().getStringArray( R.array.ShowMeAsArray ) );
			}
		}
		return sShowMeAsAdapter;
	}

	public static BaseAdapter getTimezoneAdapter(Context context)
	{
		synchronized( sTimezoneMutex )
		{
			if( sTimezoneAdapter == null )
			{
				sTimezoneAdapter = new ArrayAdapter<String>( context , R.layout.schedule_item_adapter_item , R.id.tvAdapterItem ,
						TimeZone.getAvailableIDs() );
			}
		}
		return sTimezoneAdapter;
	}

	public static BaseAdapter getRepetitionAdapter(Context context)
	{
		synchronized( sRepetitionMutex )
		{
			if( sRepetitionAdapter == null )
			{
				sRepetitionAdapter = new ArrayAdapter<String>( context , R.layout.schedule_item_adapter_item , R.id.tvAdapterItem ,
						context.getResources().getStringArray( R.array.ScheduleRepetitionArray ) );
			}
		}
		return sRepetitionAdapter;
	}
}
