/*
 * Records which lifecycle callback ran last as an integer that subclasses can read, and passes
 * menu callbacks to an optional MenuCreator. For each menu callback that returns a value, the
 * creator is asked first. The framework's default runs only if the creator returns false, or null
 * for the panel view. Callbacks without a result call super first and then notify the creator.
 * onPause also empties the shared bitmap cache.
 */
package jp.co.dalteza.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import jp.co.dalteza.util.MediaUtil;

public class BaseActivity extends Activity {
    /**
     * Values: 0 before onCreate, then 1 create, 2 start, 3 resume, 4 restart, 5 pause, 6 stop, 7
     * destroy. Restart is 4 even though it falls between stop and start. Coming back from the
     * background gives 6 → 4 → 2 → 3, so 4 is seen only briefly.
     */
    private int mActivityStatus = 0;
    /**
     * Subclasses assign this; when it is null every menu callback behaves like a plain Activity.
     */
    protected MenuCreator mMenuCreator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivityStatus = 1;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mActivityStatus = 7;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mActivityStatus = 5;

        // BitmapPoolに抱えていたビットマップキャッシュ全削除
        MediaUtil.BitmapPool.removeAllCache();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mActivityStatus = 3;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        mActivityStatus = 4;
    }

    @Override
    protected void onStart() {
        super.onStart();
        mActivityStatus = 2;
    }

    @Override
    protected void onStop() {
        super.onStop();
        mActivityStatus = 6;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // super runs first, so the creator sees the menu after the default setup.
        super.onCreateContextMenu(menu, v, menuInfo);

        if (mMenuCreator != null) {
            mMenuCreator.onCreateContextMenu(this, menu, v, menuInfo);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Example: if the creator returns true the item counts as handled and super is skipped; if
        // it returns false, super's result is returned.
        boolean ret = false;

        if (mMenuCreator != null) {
            ret = mMenuCreator.onContextItemSelected(this, item);
        }

        if (!ret) {
            ret = super.onContextItemSelected(item);
        }

        return ret;
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        super.onContextMenuClosed(menu);

        if (mMenuCreator != null) {
            mMenuCreator.onContextMenuClosed(this, menu);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A false from the creator means "not handled" here, not "hide the menu": super's result
        // then decides whether the menu is shown.
        boolean ret = false;

        if (mMenuCreator != null) {
            ret = mMenuCreator.onCreateOptionsMenu(this, menu);
        }

        if (!ret) {
            ret = super.onCreateOptionsMenu(menu);
        }

        return ret;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;

        if (mMenuCreator != null) {
            ret = mMenuCreator.onOptionsItemSelected(this, item);
        }

        if (!ret) {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);

        if (mMenuCreator != null) {
            mMenuCreator.onOptionsMenuClosed(this, menu);
        }
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        boolean ret = false;

        if (mMenuCreator != null) {
            ret = mMenuCreator.onCreatePanelMenu(this, featureId, menu);
        }

        if (!ret) {
            ret = super.onCreatePanelMenu(featureId, menu);
        }

        return ret;
    }

    @Override
    public View onCreatePanelView(int featureId) {
        // A null view from the creator falls back to the framework's panel view.
        View ret = null;

        if (mMenuCreator != null) {
            ret = mMenuCreator.onCreatePanelView(this, featureId);
        }

        if (ret == null) {
            ret = super.onCreatePanelView(featureId);
        }

        return ret;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        boolean ret = false;

        if (mMenuCreator != null) {
            ret = mMenuCreator.onMenuOpened(this, featureId, menu);
        }

        if (!ret) {
            ret = super.onMenuOpened(featureId, menu);
        }

        return ret;
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        super.onPanelClosed(featureId, menu);

        if (mMenuCreator != null) {
            mMenuCreator.onPanelClosed(this, featureId, menu);
        }
    }

    /**
     * Returns the last recorded stage, using the values listed on the field.
     */
    protected int getActivityStatus() {
        return mActivityStatus;
    }
}
