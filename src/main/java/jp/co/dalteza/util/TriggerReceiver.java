package jp.co.dalteza.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Registers, at run time, a receiver per (action, listener) pair, for broadcasts such as
 * ACTION_SCREEN_ON/OFF that a manifest receiver does not get. unregisterReceiver removes all
 * actions registered for the listener.
 */
public class TriggerReceiver extends BroadcastReceiver {
	// 登録中のレシーバ
	private static final ArrayList<TriggerReceiver> sReceivers = new ArrayList<TriggerReceiver>();

	public interface OnTriggerListener {
		void onReceive(Context context, Intent intent);
	}

	private final OnTriggerListener mListener;

	private TriggerReceiver(OnTriggerListener listener) {
		mListener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		mListener.onReceive(context, intent);
	}

	public static void registerReceiver(Context context, String action, OnTriggerListener listener) {
		TriggerReceiver receiver = new TriggerReceiver(listener);
		IntentFilter filter = new IntentFilter(action);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
		synchronized (sReceivers) {
			sReceivers.add(receiver);
		}
	}

	public static void unregisterReceiver(Context context, OnTriggerListener listener) {
		synchronized (sReceivers) {
			Iterator<TriggerReceiver> iterator = sReceivers.iterator();
			while (iterator.hasNext()) {
				TriggerReceiver receiver = iterator.next();
				if (receiver.mListener == listener) {
					iterator.remove();
					context.unregisterReceiver(receiver);
				}
			}
		}
	}
}
