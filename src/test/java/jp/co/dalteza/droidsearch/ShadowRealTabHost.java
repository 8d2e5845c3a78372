package jp.co.dalteza.droidsearch;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost and TabSpec shadows keep tabs in a list and put no indicator in the
 * TabWidget: these implement nothing, so TabHost runs its real code and draws its tabs.
 */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {
	@Implements(TabHost.TabSpec.class)
	public static class ShadowRealTabSpec {
	}
}
