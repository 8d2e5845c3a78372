/*
 * Keeps a bounded key-to-value cache in which a HashMap holds the entries and a key list records
 * use order, oldest at index 0. get and put move a key to the end of that list, and put then
 * starts a background thread that evicts from the front until at most mSize keys remain. Any value
 * that is replaced, removed or evicted and implements CacheDataInterface is told its key on a
 * separate thread, outside the lock. All map and list access is synchronized on the instance.
 */
package jp.co.dalteza.util;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * キャッシュ用のクラスです。
 * 
 * @param <KEY>
 *            キャッシュデータを作成するキーの型
 * @param <VALUE>
 *            キャッシュするデータの型
 */
public class CacheDataList<KEY, VALUE> {
	protected HashMap<KEY, VALUE> mCacheSearchMap;
	/**
	 * Use order of keys: a key moves to the end each time it is read or written, so the front is
	 * the next to evict.
	 */
	protected ArrayList<KEY> mCacheKeyList;
	protected ArrayList<KEY> mDiskCacheKeyList;
	/**
	 * Capacity in keys; the 100 default is always replaced by the constructor argument.
	 */
	protected int mSize = 100;

	public CacheDataList(int size) {
		mCacheSearchMap = new HashMap<KEY, VALUE>();
		mCacheKeyList = new ArrayList<KEY>();
		mDiskCacheKeyList = new ArrayList<KEY>();
		mSize = size;
	}

	/**
	 * キーにオブジェクトを検索する。
	 * 
	 * @return 見つかったらオブジェクトを返す。
	 */
	public VALUE get(KEY key) {
		VALUE ret = null;
		synchronized (CacheDataList.this) {
			ret = mCacheSearchMap.get(key);
			// Removing and then re-appending moves a hit to the most recent end; on a miss, or for
			// a key stored with a null value, the key just leaves the order list.
			mCacheKeyList.remove(key);
			if (ret != null) {
				mCacheKeyList.add(key);
			}
		}
		return ret;
	}

	/**
	 * オブジェクトを追加する。
	 */
	public VALUE put(KEY key, VALUE value) {
		VALUE ret = null;

		synchronized (CacheDataList.this) {
			ret = mCacheSearchMap.put(key, value);
			mCacheKeyList.remove(key);
			mCacheKeyList.add(key);
		}
		// The displaced value, if any, is notified after the lock is released.
		removedCacheData(key, ret);
		// Trimming runs on its own thread, so just after put returns the cache may still hold more
		// than mSize keys.
		restructCacheData();

		return ret;
	}

	/**
	 * オブジェクトを削除する。
	 */
	public VALUE remove(KEY key) {
		VALUE ret = null;

		synchronized (CacheDataList.this) {
			ret = mCacheSearchMap.remove(key);
			mCacheKeyList.remove(key);
		}
		removedCacheData(key, ret);

		return ret;
	}

	/**
	 * 全てのデータを削除する
	 */
	public void removeAll() {
		synchronized (CacheDataList.this) {
			// The count is read once and the head is taken on each pass, because each remove
			// shrinks the list; remove re-enters this same monitor, which Java allows. With three
			// keys, three passes remove them oldest first.
			for (int index = 0, size = mCacheKeyList.size(); index < size; index++) {
				KEY removeKey = mCacheKeyList.get(0);

				remove(removeKey);
			}
		}
	}

	/**
	 * マップに格納されたKEYの配列を返す
	 */
	public KEY[] toArray(KEY[] keyType) {
		synchronized (CacheDataList.this) {
			return mCacheSearchMap.keySet().toArray(keyType);
		}
	}

	/**
	 * キャッシュを規定サイズ内に収める
	 */
	protected void restructCacheData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// はみ出したデータを別領域に確保してから、ハンドラーを呼び出す
				ArrayList<KEY> tempKeyList = new ArrayList<KEY>();
				ArrayList<VALUE> tempValueList = new ArrayList<VALUE>();
				int removeSize = 0;

				synchronized (CacheDataList.this) {
					int cacheSize = mCacheKeyList.size();
					// Example: with mSize 100 and 103 keys, removeSize is 3, and the three oldest
					// keys leave both the list and the map.
					if (mSize < cacheSize) {
						int removeIndex = 0;
						removeSize = cacheSize - mSize;

						for (removeIndex = 0; removeIndex < removeSize; removeIndex++) {
							KEY key = mCacheKeyList.remove(0);

							if (key != null) {
								VALUE value = mCacheSearchMap.remove(key);

								tempKeyList.add(key);
								tempValueList.add(value);
							}
						}
					}
				}

				// Callbacks run on this trim thread after the lock is dropped, in eviction order.
				for (int index = 0; index < removeSize; index++) {
					VALUE value = tempValueList.get(index);

					if (value != null && value instanceof CacheDataInterface) {
						((CacheDataInterface) value).removedCacheData(tempKeyList.get(index));
					}
				}
			}
		}).start();

	}
	
	/**
	 * The callback runs on a new thread, so put and remove never run a value's callback on the
	 * caller's thread.
	 */
	protected void removedCacheData(final KEY key, final VALUE value) {
		if (value != null && value instanceof CacheDataInterface) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					((CacheDataInterface) value).removedCacheData(key);
				}
			}).start();
		}
	}
	
	/**
	 * Implemented by cached values that need to hear when they leave the cache, whether by
	 * replacement, removal or eviction.
	 */
	public interface CacheDataInterface {
		public abstract void removedCacheData(Object key);
	}
}
