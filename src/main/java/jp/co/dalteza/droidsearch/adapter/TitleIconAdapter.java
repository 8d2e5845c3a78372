/*
 * Supplies a spinner or list of title icons in which position 0 is an add button, followed by
 * user-picked images and then the built-in drawables. Touching the add item starts
 * HandleResultActivity with an image GET_CONTENT request. The result comes back as a
 * CALLBACK_ACTION broadcast, and putUserImageAsync turns it into a micro thumbnail on a worker
 * thread. The thumbnail is stored on the main thread, and then the observer and the listener are
 * told. Results arrive only between registerResultReceiver and unregisterResultReceiver, and each
 * view is tagged with its URI string or its resource key name.
 */
package jp.co.dalteza.droidsearch.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

import jp.co.dalteza.droidsearch.R;
import jp.co.dalteza.droidsearch.provider.SettingEntry;
import jp.co.dalteza.util.MediaUtil;

public class TitleIconAdapter extends BroadcastReceiver implements SpinnerAdapter, ListAdapter, View.OnTouchListener {
	/**
	 * Used both as the callback action sent with the picker request and as the receiver's filter,
	 * so both sides always match.
	 */
	private static final String CALLBACK_ACTION = "result.get_content";
	public static final String CHILD_VIEW_RESOURCE_NAME = "resource_name";
	/**
	 * Maps key names to drawable ids. HashMap order, not insertion order, fixes where each
	 * built-in icon appears, and keySet and values iterate in that same order.
	 */
	private static final HashMap<String, Integer> ICON_RESOURCE_MAP = new HashMap<String, Integer>();
	
	static{
		ICON_RESOURCE_MAP.put("R.drawable.home", R.drawable.home);
		ICON_RESOURCE_MAP.put("R.drawable.tea_time", R.drawable.tea_time);
		ICON_RESOURCE_MAP.put("R.drawable.audio_volume_muted", R.drawable.audio_volume_muted);
		ICON_RESOURCE_MAP.put("R.drawable.battery_caution", R.drawable.battery_caution);
		ICON_RESOURCE_MAP.put("R.drawable.battery_charging", R.drawable.battery_charging);
		ICON_RESOURCE_MAP.put("R.drawable.airplane", R.drawable.airplane);
	}

	/**
	 * User thumbnails keyed by content URI string, changed only on the main thread. Their order in
	 * the map sets their positions right after the add item.
	 */
	private HashMap<String, Bitmap> mUserImageBitmap = new HashMap<String, Bitmap>();
	private Context mContext;
	private Handler mHandler;
	/**
	 * Only one observer is held; registering another replaces it.
	 */
	private DataSetObserver mObserver;
	private OnSelectUserImageListener mOnSelectUserImageListener;

	public TitleIconAdapter(Context context, SettingEntry setting) {
		mContext = context;
		mHandler = new Handler(mContext.getMainLooper());
	}
	
	/**
	 * Returns 0 for a name not in the map, and UserSettingAdapter reads 0 as meaning the icon is a
	 * content URI.
	 */
	public static int getIconResourceId(String resName){
		Integer ret = ICON_RESOURCE_MAP.get(resName);
		
		if(ret == null){
			ret = 0;
		}
		
		return ret;
	}
	/**
	 * A content URI is loaded as a user image. Otherwise a built-in key is looked up and the
	 * listener gets its index, e.g. with two user images and the key third in map order, 2 + 2 + 1
	 * = 5. Null or unknown strings do nothing.
	 */
	public void setIconImage(String imageUri) {
		if(imageUri != null){
			if(imageUri.startsWith("content://")){
				putUserImageAsync(Uri.parse(imageUri));
			}else{
				int position = 0;
				Set<String> keys = ICON_RESOURCE_MAP.keySet();
				
				for(String key : keys){
					if(imageUri.equals(key)){
						// インデックスをどう持つべきか不明(+1だとアイコン画像のインデックスの不連続性を前提とした動きになる)
						if(mOnSelectUserImageListener != null){
							mOnSelectUserImageListener.onAddUserImage(mUserImageBitmap.size() + position + 1);
						}
						break;
					}
					position++;
				}
			}
		}
	}

	public void registerResultReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(CALLBACK_ACTION);
		// From Android 13 a runtime receiver must declare its export flag; not exported stops
		// other apps from delivering this action.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mContext.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mContext.registerReceiver(this, filter);
		}
	}

	/**
	 * Android throws IllegalArgumentException if the receiver is not registered, so call this once
	 * per registerResultReceiver.
	 */
	public void unregisterResultReceiver() {
		mContext.unregisterReceiver(this);
	}

	public void setOnSelectUserImageListener(OnSelectUserImageListener onSelectUserImageListener) {
		mOnSelectUserImageListener = onSelectUserImageListener;
	}

	public void putUserImageAsync(final Uri contentUri) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Decoding runs off the main thread; a null thumbnail drops the request without
				// notifying anyone.
				final Bitmap microThumbnail = MediaUtil.getMicroThumbnail(mContext, contentUri.toString(), null, null);
				if (microThumbnail != null) {
					// The map is changed only on the main thread, where getView also reads it.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							String uriString = contentUri.toString();
							Bitmap oldBitmap = mUserImageBitmap.put(uriString, microThumbnail);
							Collection<Bitmap> userImageBitmaps = mUserImageBitmap.values();
							DataSetObserver observer = mObserver;
							int position = 0;

							// Finds where the new bitmap landed in map order; the +1 below skips
							// the add item at position 0.
							for (Bitmap bitmap : userImageBitmaps) {
								if (bitmap.equals(microThumbnail)) {
									break;
								}
								position++;
							}

							// The observer is told before the recycle below, so views rebind to
							// the new bitmap before the replaced one is freed.
							if (observer != null) {
								observer.onChanged();
							}

							if (mOnSelectUserImageListener != null) {
								mOnSelectUserImageListener.onAddUserImage(position + 1);
							}

							// 置き換えられた画像があった場合、反映後すぐに解放する
							if (oldBitmap != null && oldBitmap != microThumbnail) {
								oldBitmap.recycle();
							}
						}
					});
				}
			}
		}).start();
	}

	@Override
	public int getCount() {
		// One extra slot for the add item, e.g. six built-ins and two user images give 9.
		return ICON_RESOURCE_MAP.size() + mUserImageBitmap.size() + 1;
	}

	@Override
	public Object getItem(int i) {
		// Position 0 and positions past the end give null. E.g. with two user images, position 3
		// becomes 2, then 0, which is the first built-in key.
		String ret = null;
		
		if(i != 0){
			i--;
			if (i < mUserImageBitmap.size()) {
				String[] keys = mUserImageBitmap.keySet().toArray(new String[0]);
				ret = keys[i];
			} else {
				i = i - mUserImageBitmap.size();
				if (i < ICON_RESOURCE_MAP.size()) {
					String[] keys = ICON_RESOURCE_MAP.keySet().toArray(new String[0]);
					ret = keys[i];
				}
			}
		}

		return ret;
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public int getItemViewType(int i) {
		return R.layout.title_icon_item;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		View ret = view;

		if (ret == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ret = inflater.inflate(R.layout.title_icon_item, viewGroup, false);
		}

		if (i == 0) { // 画像追加用
			ret.findViewById(R.id.tv_icon_add).setVisibility(View.VISIBLE);
			ret.findViewById(R.id.iv_icon_image).setVisibility(View.GONE);
			ret.setTag(CHILD_VIEW_RESOURCE_NAME.hashCode(), null);
			// Only the add item gets this listener; onTouch opens the picker from it.
			ret.setOnTouchListener(this);
		} else { // 画像セット用
			ret.findViewById(R.id.tv_icon_add).setVisibility(View.GONE);
			ret.findViewById(R.id.iv_icon_image).setVisibility(View.VISIBLE);
			// Drop the add slot so that i counts user images first, then built-ins.
			i = i - 1;

			if (i < mUserImageBitmap.size()) {
				// values() and keySet() of the same unchanged HashMap iterate in the same order,
				// so index i picks a matching bitmap and URI.
				Bitmap[] tempBitmaps = mUserImageBitmap.values().toArray(new Bitmap[0]);
				
				if (i < tempBitmaps.length) {
					((ImageView) ret.findViewById(R.id.iv_icon_image)).setImageBitmap(tempBitmaps[i]);
					ret.setTag(CHILD_VIEW_RESOURCE_NAME.hashCode(), mUserImageBitmap.keySet().toArray(new String[0])[i]);
				}
			} else {
				i = i - mUserImageBitmap.size();
				Integer[] tempResources = ICON_RESOURCE_MAP.values().toArray(new Integer[0]);
				
				if (i < tempResources.length) {
					((ImageView) ret.findViewById(R.id.iv_icon_image)).setImageResource(tempResources[i]);
					ret.setTag(CHILD_VIEW_RESOURCE_NAME.hashCode(), ICON_RESOURCE_MAP.keySet().toArray(new String[0])[i]);
				}
			}

			// Cleared because a recycled add-item view would otherwise still open the picker.
			ret.setOnTouchListener(null);
		}

		return ret;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver dataSetObserver) {
		mObserver = dataSetObserver;
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
		// Clears the single observer whatever argument is passed.
		mObserver = null;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int i) {
		return true;
	}

	@Override
	public View getDropDownView(int i, View view, ViewGroup viewGroup) {
		// Drop-down rows use the same layout, tags and touch handling as the closed view.
		return getView(i, view, viewGroup);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The picked content is the data URI of the intent nested under the transfer extra; a
		// missing intent or URI is ignored.
		if (CALLBACK_ACTION.equals(intent.getAction())) {
			Intent backToIntent = (Intent) intent.getParcelableExtra("INTENT_PARCERABLE_EXTRA_TRANSFER_INTENT");

			if (backToIntent != null) {
				Uri dataUri = backToIntent.getData();

				if (dataUri != null) {
					putUserImageAsync(dataUri);
				}
			}
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		// Acts on press and only when a listener is set. Returning false leaves the event to the
		// view as well.
		if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && mOnSelectUserImageListener != null) {
			Intent transferIntent = new Intent();
			transferIntent.setAction(Intent.ACTION_GET_CONTENT);
			transferIntent.setType("image/*");

			Intent handleResultIntent = new Intent();
			// The result returns to onReceive as a CALLBACK_ACTION broadcast, so the receiver must
			// be registered by then.
			handleResultIntent.setClassName("jp.co.dalteza.droidsearch", "jp.co.dalteza.activity.HandleResultActivity");
			handleResultIntent.putExtra("INTENT_INT_EXTRA_HOWTO_CALLBACK", 1);
			handleResultIntent.putExtra("INTENT_PARCERABLE_EXTRA_TRANSFER_INTENT", transferIntent);
			handleResultIntent.putExtra("INTENT_STRING_EXTRA_CALLBACK_ACTION", CALLBACK_ACTION);
			mContext.startActivity(handleResultIntent);
		}

		return false;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();

		// Recycles every user thumbnail when the adapter is collected; built-in icons are
		// resources and need no freeing.
		Bitmap[] tempBitmaps = mUserImageBitmap.values().toArray(new Bitmap[0]);
		
		for (Bitmap tempBitmap : tempBitmaps) {
			tempBitmap.recycle();
		}
	}

	/**
	 * Receives the list position of a newly added or matched icon, counting the add item as 0.
	 */
	public interface OnSelectUserImageListener {
		public void onAddUserImage(int index);
	}
}
