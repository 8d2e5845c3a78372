package jp.co.dalteza.util;

import java.util.List;

/**
 * Maps each key to a list of values, so get and remove by key work on the whole list rather than
 * on a single value.
 */
public interface Multimap<K, V> {
	/** (key, value)を追加
	 * 
	 * @param key
	 * @param value
	 */
	public void add(K key, V value);

	/** keyに対してvalueListを追加
	 * 
	 * @param key
	 * @param valueList
	 */
	public void addAll(K key, List<V> valueList);

	/** keyを対象にした、それまで持っているvalueを削除
	 * 
	 * @param key
	 */
	public void clear(K key);

	/** 保持しているすべて (key, value)を削除
	 * 
	 */
	public void clearAll();

	/** 指定したkeyがあるか判定
	 * 
	 * @param key
	 * @return
	 */
	public boolean containsKey(Object key);

	/** 指定したvalueが一つでも存在するか判定
	 * 
	 * @param value
	 * @return
	 */
	public boolean containsValue(Object value);

	/** 指定したkeyに対するvalueリストを取得
	 * 
	 * @param key
	 * @return
	 */
	public List<V> get(K key);

	/** 指定されたindex位置のvalueリストを取得
	 * 
	 * @param index
	 * @return 取得できない場合はnullが戻る
	 */
	public List<V> getByIndex(int index);

	/** key同士を比較ソートした内容で、指定されたindex位置のvalueリストを取得
	 * 
	 * @param index
	 * @return 取得できない場合はnullが戻る
	 */
	public List<V> getBySortedIndex(
			int index);

	/** 保持するキーリストが空か判定
	 * 
	 * @return
	 */
	public boolean isEmpty();

	/** 保持しているkeyのリストを取得
	 * 
	 * @return
	 */
	public List<K> keyList();

	/** 保持しているkeyのサイズを取得
	 * 
	 * @return
	 */
	public int keySize();

	/** keyに対するvalueリストを削除
	 * 
	 * @param key
	 * @return
	 */
	public List<V> remove(K key);

	/** valueを削除(一致するものが見つかったら、処理を終える)
	 * 
	 * @param value
	 * @return
	 */
	public boolean removeValue(V value);

	/**keyに対するリストの内、oldValueがあれば、newValueに変更する
	 */
	public boolean replace(K key, V oldValue, V newValue);

	/**保持しているkeyの個数を取得
	 * 
	 * @return
	 */
	public int size();
}
