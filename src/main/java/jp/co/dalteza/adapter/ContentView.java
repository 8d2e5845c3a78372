/*
 * Ties a ContentAdapter to the AdapterView it fills. setAdapterView must come first. setAdapter
 * then attaches the adapter at once if its data is ready, and always leaves a request so
 * ContentAdapter.endDataCreation attaches it when the last query returns.
 */
package jp.co.dalteza.adapter;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

public class ContentView {
	public static final String TAG = "ContentView";
	protected ContentAdapter mAdapter;
	protected AdapterView mAdapterView;
	protected int mColumnIndex;
	protected Context mContext;

	/**
	 * @param context
	 *            対象コンテキスト
	 */
	public ContentView(Context context) {
		mContext = context;
	}

	public void setAdapterView(AdapterView adaperView, ContentAdapter adapter) {
		mAdapter = adapter;
		mAdapterView = adaperView;
	}

	/**
	 * @return 一覧ビューを返します。
	 */
	public View getView() {
		return mAdapterView;
	}

	public void setAdapter() {
		synchronized (mAdapter) {
			if (mAdapter.mDataPreparedFlag) {
				mAdapterView.setAdapter(mAdapter);
			}
			mAdapter.mRequestSetAdapter = true;
		}
	}

	public void unsetAdapter() {
		mAdapterView.setAdapter(null);
	}

}
