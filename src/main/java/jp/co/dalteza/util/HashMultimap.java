package jp.co.dalteza.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Multimap backed by a LinkedHashMap, so keys keep the order in which they were first added and
 * each key's values keep their insertion order.
 */
public class HashMultimap<K, V> implements Multimap<K, V> {
	private final LinkedHashMap<K, List<V>> mMap = new LinkedHashMap<K, List<V>>();

	@Override
	public void add(K key, V value) {
		List<V> list = mMap.get(key);
		if (list == null) {
			list = new ArrayList<V>();
			mMap.put(key, list);
		}
		list.add(value);
	}

	@Override
	public void addAll(K key, List<V> valueList) {
		for (V value : valueList) {
			add(key, value);
		}
	}

	@Override
	public void clear(K key) {
		mMap.remove(key);
	}

	@Override
	public void clearAll() {
		mMap.clear();
	}

	@Override
	public boolean containsKey(Object key) {
		return mMap.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		for (List<V> list : mMap.values()) {
			if (list.contains(value)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public List<V> get(K key) {
		return mMap.get(key);
	}

	@Override
	public List<V> getByIndex(int index) {
		List<K> keys = keyList();
		return (index >= 0 && index < keys.size()) ? mMap.get(keys.get(index)) : null;
	}

	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	public List<V> getBySortedIndex(int index) {
		List keys = keyList();
		// keys must be Comparable with each other
		Collections.sort(keys);
		return (index >= 0 && index < keys.size()) ? mMap.get(keys.get(index)) : null;
	}

	@Override
	public boolean isEmpty() {
		return mMap.isEmpty();
	}

	/** 保持しているkeyのリストのコピーを取得(呼び出し側で並べ替えてよい)
	 * 
	 */
	@Override
	public List<K> keyList() {
		return new ArrayList<K>(mMap.keySet());
	}

	@Override
	public int keySize() {
		return mMap.size();
	}

	@Override
	public List<V> remove(K key) {
		return mMap.remove(key);
	}

	@Override
	public boolean removeValue(V value) {
		for (Map.Entry<K, List<V>> entry : mMap.entrySet()) {
			List<V> list = entry.getValue();
			if (list.remove(value)) {
				if (list.isEmpty()) {
					mMap.remove(entry.getKey());
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean replace(K key, V oldValue, V newValue) {
		List<V> list = mMap.get(key);
		int index = (list == null) ? -1 : list.indexOf(oldValue);
		if (index < 0) {
			return false;
		}
		list.set(index, newValue);
		return true;
	}

	@Override
	public int size() {
		return mMap.size();
	}
}
