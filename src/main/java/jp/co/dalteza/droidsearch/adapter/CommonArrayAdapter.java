/*
 * Adapter over a List that can be replaced from any thread through updateArray. On the main thread
 * the list is swapped and observers are notified at once; from another thread the swap is posted
 * to a main-looper Handler and the caller waits on the adapter's monitor until the posted task has
 * run.
 */
package jp.co.dalteza.droidsearch.adapter;

import android.content.Context;
import android.os.Handler;

import java.util.List;

public class CommonArrayAdapter extends AbstractCommonAdapter {
	protected List<?> mList;
	protected Handler mHandler;

	public CommonArrayAdapter(Context context, CommonAdapterCallback callback){
		super(context, callback);
		
		mHandler = new Handler(context.getMainLooper());
	}
	
	public void updateArray(final List<?> tempList){
		if (Thread.currentThread().equals(mContext.getMainLooper().getThread())) {
			// A null list keeps the current one but still notifies observers.
			if(tempList != null){
				mList = tempList;
			}
			notifyDataSetChanged();
		} else {
			// apply the update on the UI thread and block until it has been done
			synchronized (this) {
				// Posting while holding the monitor means the task cannot enter its synchronized
				// block, and so cannot call notify, until wait releases the monitor, so the
				// wake-up isn't lost.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (CommonArrayAdapter.this) {
							if(tempList != null){
								mList = tempList;
							}

							notifyDataSetChanged();
							CommonArrayAdapter.this.notify();
						}
						
						notifyDataSetChanged();
					}
				});
				try {
					wait();
				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Each group's child is the group's own item; childPosition is not used.
		return getItem(groupPosition);
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
