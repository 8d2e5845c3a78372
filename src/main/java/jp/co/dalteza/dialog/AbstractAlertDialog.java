/*
 * Wraps an AlertDialog built at construction and forwards titles, messages, views, listeners,
 * buttons and visibility calls to it; AbstractAdmobAlertDialog overrides several of these to
 * reroute them. The last view passed to any setView overload is kept in mView. findViewById
 * searches that view, using the dialog's window only when no view was set.
 */
package jp.co.dalteza.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class AbstractAlertDialog {
	protected Context mContext;
	protected AlertDialog mDialog;
	/**
	 * Null until a setView overload is called.
	 */
	protected View mView;

	public AbstractAlertDialog(Context context) {
		mContext = context;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// The dialog is created at once, so later setters act on the AlertDialog rather than on
		// the builder.
		mDialog = builder.create();
	}

	public AbstractAlertDialog(Context context, int theme) {
		mContext = context;
		AlertDialog.Builder builder = new AlertDialog.Builder(context, theme);
		mDialog = builder.create();
	}

	/**
	 * 原則AlertDialogに同じ。
	 */
	public void setTitle(String title) {
		mDialog.setTitle(title);
	}

	/**
	 * 原則AlertDialogに同じ。
	 */
	public void setMessage(String message) {
		mDialog.setMessage(message);
	}

	/**
	 * 原則AlertDialogに同じ。
	 */
	public void setView(View view) {
		mView = view;
		mDialog.setView(view);
	}

	/**
	 * 原則AlertDialogに同じ。
	 */
	public void setView(int resourceId) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so the resource root's layout_ attributes are dropped; that
		// root must be a ViewGroup for the cast.
		ViewGroup tempLayout = (ViewGroup) inflater.inflate(resourceId, null);
		mView = tempLayout;
		mDialog.setView(tempLayout);
	}

	/**
	 * 原則AlertDialogに同じ。
	 */
	public void setView(View view, int viewSpacingLeft, int viewSpacingTop, int viewSpacingRight, int viewSpacingBottom) {
		mView = view;
		mDialog.setView(view, viewSpacingLeft, viewSpacingTop, viewSpacingRight, viewSpacingBottom);
	}

	/**
	 * 原則AlertDialogに同じ。 自分が保持しているViewからViewを探す。
	 */
	public View findViewById(int resourceId) {
		View ret = null;

		if (mView != null) {
			ret = mView.findViewById(resourceId);
		} else {
			ret = mDialog.findViewById(resourceId);
		}

		return ret;
	}

	/**
	 * 原則AlertDialogに同じ。
	 */
	public boolean isShowing() {
		return mDialog.isShowing();
	}

	/**
	 * 原則AlertDialogに同じ。
	 */
	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		mDialog.setOnDismissListener(listener);
	}

	/**
	 * 原則AlertDialogに同じ。
	 */
	public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
		mDialog.setOnCancelListener(listener);
	}

	/**
	 * 原則AlertDialogに同じ。
	 */
	public void setOnKeyListener(DialogInterface.OnKeyListener listener) {
		mDialog.setOnKeyListener(listener);
	}

	/**
	 * 原則AlertDialogに同じ。
	 */
	public void setOnShowListener(DialogInterface.OnShowListener listener) {
		mDialog.setOnShowListener(listener);
	}

	/**
	 * 原則AlertDialogに同じ。
	 * 
	 */
	public void show() {
		mDialog.show();
	}

	/**
	 * 原則AlertDialogに同じ。
	 * 
	 */
	public void hide() {
		// hide keeps the dialog object available for a later show.
		mDialog.hide();
	}

	/**
	 * 原則AlertDialogに同じ。
	 * 
	 */
	public void cancel() {
		// Unlike hide, cancel dismisses the dialog and notifies any OnCancelListener.
		mDialog.cancel();
	}

	/**
	 * 原則AlertDialogに同じ。
	 */
	public void setButton(int whichButton, CharSequence text, DialogInterface.OnClickListener listener) {
		// whichButton takes DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL.
		mDialog.setButton(whichButton, text, listener);
	}

	/**
	 * 同じダイアログかチェックする
	 * 
	 * @param dialog
	 * @return dialogが同じならtrue
	 */
	public boolean isSameDialog(DialogInterface dialog) {
		boolean ret = false;

		// Compares against the DialogInterface that a listener callback receives; a null argument
		// gives false.
		if (mDialog.equals(dialog)) {
			ret = true;
		}

		return ret;
	}
}
