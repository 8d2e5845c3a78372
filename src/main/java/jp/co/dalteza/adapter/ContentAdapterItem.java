/*
 * Holds one merged row from ContentAdapter.getItem: its media type index, cursor position, _ID and
 * DATA.
 */
package jp.co.dalteza.adapter;

public class ContentAdapterItem {
	public int mediaType;
	public long mpId;
	public String filepath;
	public int cursorPosition;
}
