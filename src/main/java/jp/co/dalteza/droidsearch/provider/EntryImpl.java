/*
 * Base class of the provider entries; its changeTable changes nothing and always returns true.
 */
package jp.co.dalteza.droidsearch.provider;

import jp.co.dalteza.provider.Entry;

public abstract class EntryImpl extends Entry {

    public static boolean changeTable(TalkDataProvider provider, Integer oldVersion, Integer newVersion) {
		boolean ret = true;

		return ret;
	}
}
