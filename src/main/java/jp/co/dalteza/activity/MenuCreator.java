/*
 * Declares the options, panel and context menu callbacks of an Android Activity, each taking as
 * its first parameter the Context the call belongs to; the remaining parameters and return types
 * match the Activity callback of the same name.
 */
package jp.co.dalteza.activity;

import android.content.Context;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public interface MenuCreator {
	boolean onCreateOptionsMenu(Context context, Menu menu);

	boolean onOptionsItemSelected(Context context, MenuItem item);

	void onOptionsMenuClosed(Context context, Menu menu);

	boolean onCreatePanelMenu(Context context, int featureId, Menu menu);

	View onCreatePanelView(Context context, int featureId);

	boolean onMenuOpened(Context context, int featureId, Menu menu);

	void onPanelClosed(Context context, int featureId, Menu menu);

	void onCreateContextMenu(Context context, ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo);

	boolean onContextItemSelected(Context context, MenuItem item);

	void onContextMenuClosed(Context context, Menu menu);
}
