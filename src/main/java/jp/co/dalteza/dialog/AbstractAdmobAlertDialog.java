/*
 * Wraps an AlertDialog so that, when ads are enabled and the context is an Activity, the dialog's
 * view is an inflated root layout carrying an AdMob ad, with caller content placed in a frame
 * inside it. Each setView overload and findViewById use that frame while mWindowFrame is set, and
 * defer to AbstractAlertDialog otherwise. show attaches the ad before showing, and hide removes
 * it.
 */
package jp.co.dalteza.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import jp.co.dalteza.ExtendViewLibraryCommon;
import jp.co.dalteza.util.LogUtil;
import jp.co.dalteza.view.R;

/**
 * AlertDialogに類似したクラスでAdmobを利用した広告表示を行うことができます。<br>
 * サポート対象Activityは{@link Activity}のサブクラスであること。<br>
 */
@SuppressLint("InflateParams")
public abstract class AbstractAdmobAlertDialog extends AbstractAlertDialog {
	private static final String TAG = "AbstractAdmobAlertDialog";
	/**
	 * Non-null marks ad mode; it is set only in the constructors.
	 */
	private FrameLayout mWindowFrame = null;
	private ViewGroup mRootView;
	private String mAdmobKey;

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 *            Admob広告表示はactivityに制限
	 */
	public AbstractAdmobAlertDialog(Context context, String admobKey) {
		super(context);

		// Otherwise every field stays null and the dialog acts as AbstractAlertDialog.
		if (ExtendViewLibraryCommon.enableAodMob()) {
			// Admobにはcontextがactivityである必要がある
			if (context instanceof Activity) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				mRootView = (ViewGroup) inflater.inflate(R.layout.evl_dialog_layout, null);
				mWindowFrame = (FrameLayout) mRootView.findViewById(R.id.Evl_WindowFrame);
				mAdmobKey = admobKey;
				// Calls the superclass directly, because the override would add the root into its
				// own frame.
				super.setView(mRootView);
			}
		}
	}

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 *            Admob広告表示はactivityに制限
	 */
	public AbstractAdmobAlertDialog(Context context, String admobKey, int theme) {
		super(context, theme);

		if (ExtendViewLibraryCommon.enableAodMob()) {
			// Admobにはcontextがactivityである必要がある
			if (context instanceof Activity) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				mRootView = (ViewGroup) inflater.inflate(R.layout.evl_dialog_layout, null);
				mWindowFrame = (FrameLayout) mRootView.findViewById(R.id.Evl_WindowFrame);
				super.setView(mRootView);

				mAdmobKey = admobKey;
			}
		}
	}

	@Override
	public void setView(View view) {
		if (mWindowFrame != null) {
			// Each call adds another child rather than replacing earlier content.
			mWindowFrame.addView(view);
		} else {
			super.setView(view);
		}
	}

	@Override
	public void setView(int resourceId) {
		if (mWindowFrame != null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent, so the resource root's layout_ attributes are dropped.
			ViewGroup tempLayout = (ViewGroup) inflater.inflate(resourceId, null);
			mWindowFrame.addView(tempLayout);
		} else {
			super.setView(resourceId);
		}
	}

	@Override
	public void setView(View view, int viewSpacingLeft, int viewSpacingTop, int viewSpacingRight, int viewSpacingBottom) {
		if (mWindowFrame != null) {
			// The spacing values become the margins of a wrap-content child.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			params.leftMargin = viewSpacingLeft;
			params.rightMargin = viewSpacingRight;
			params.topMargin = viewSpacingTop;
			params.bottomMargin = viewSpacingBottom;
			mWindowFrame.addView(view, params);
		} else {
			super.setView(view, viewSpacingLeft, viewSpacingTop, viewSpacingRight, viewSpacingBottom);
		}
	}

	/**
	 * 原則superクラスに同じ。
	 * 
	 */
	@Override
	public View findViewById(int resourceId) {
		View ret = null;
		if (mWindowFrame != null) {
			// In ad mode, only the frame's subtree is searched.
			ret = mWindowFrame.findViewById(resourceId);
		} else {
			ret = super.findViewById(resourceId);
		}
		return ret;
	}

	/**
	 * 原則superクラスに同じ。 変更点：Admob広告の表示を行う。<br>
	 */
	@Override
	public void show() {
		if (mWindowFrame != null) {
			try {
				ExtendViewLibraryCommon.unsetAdMob(mRootView);
				ExtendViewLibraryCommon.setAdMob((Activity) mContext, mRootView, mAdmobKey);
			} catch (ClassCastException e) { // activityじゃないとエラー
				LogUtil.e(TAG, e.getLocalizedMessage());
				// Later calls use plain behaviour, but content already added stays in the frame
				// within the root view, and the dialog is still shown below.
				mWindowFrame = null;
			}
		}
		super.show();
	}

	/**
	 * 原則superクラスに同じ。<br>
	 * 変更点：Admobの停止に伴いこのクラスでhideのオーバーライド
	 */
	@Override
	public void hide() {
		if (mWindowFrame != null) {
			ExtendViewLibraryCommon.unsetAdMob(mRootView);
		}
		// mWindowFrame is kept, so the next show attaches the ad again.
		mDialog.hide();
	}
}
