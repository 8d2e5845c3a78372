/*
 * When ExtendViewLibraryCommon reports ads enabled, onCreate inflates an ad container and passes
 * it to setAdMob with the subclass key. It then lays the container over the preference screen with
 * addContentView. onDestroy hands the same container to unsetAdMob and drops the reference. If ads
 * are disabled the container stays null.
 */
package jp.co.dalteza.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.ViewGroup;

import jp.co.dalteza.ExtendViewLibraryCommon;
import jp.co.dalteza.view.R;

@SuppressLint("InflateParams")
public abstract class AbstractAdmobPreferenceActivity extends PreferenceActivity {
    private ViewGroup mAdmobContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (ExtendViewLibraryCommon.enableAodMob()) {
            mAdmobContainer = (ViewGroup) getLayoutInflater().inflate(R.layout.evl_admob_layout_screen_bottom, null);
            // The container spans the whole window and is added on top of the existing preference
            // content rather than replacing it.
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            ExtendViewLibraryCommon.setAdMob(this, mAdmobContainer, getAdmobKey());
            addContentView(mAdmobContainer, lp);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ExtendViewLibraryCommon.unsetAdMob(mAdmobContainer);
        mAdmobContainer = null;
    }

    protected abstract String getAdmobKey();
}
