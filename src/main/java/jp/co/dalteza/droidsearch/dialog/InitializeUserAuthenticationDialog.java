/*
 * Confirms and then wipes all data held by PasswordManager. On each show, a worker thread lists
 * the stored item names, or a no-data message, in the dialog while a progress bar is visible. The
 * positive button asks the listener whether to go ahead. A second worker then calls removeAllData
 * and, back on the main thread, reports success and hides the dialog. The progress bar's
 * visibility doubles as a busy flag: onClick ignores clicks unless it is GONE.
 */
package jp.co.dalteza.droidsearch.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.co.dalteza.dialog.AbstractAdmobAlertDialog;
import jp.co.dalteza.droidsearch.R;
import jp.co.dalteza.secure.PasswordManager;

public class InitializeUserAuthenticationDialog extends AbstractAdmobAlertDialog implements DialogInterface.OnClickListener {
    private Handler mHandler;
    private ProgressBar mWorkingProgress;
    private OnWorkListener mListener;

    public InitializeUserAuthenticationDialog(Context context) {
        super(context, "YOUR_ADMOB_UNIT_ID");
        mHandler = new Handler(context.getMainLooper());
        setTitle(context.getString(R.string.initialize_authentication_password));
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(true);
        setView(R.layout.initialize_user_password);
        // Positive starts the wipe and negative cancels. Both route through onClick.
        mDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.Delete), this);
        mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(android.R.string.cancel), this);
        mWorkingProgress = (ProgressBar) findViewById(R.id.WorkingProgress);
    }

    public void setOnWorkListener(OnWorkListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // While the list is loading or data is being removed, every click is ignored, cancel
        // included.
        if (mWorkingProgress.getVisibility() == View.GONE) {
            OnWorkListener workListener = mListener;
            // With no listener set, the wipe goes ahead by default.
            boolean needRemoveData = true;

            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    if (workListener != null) {
                        needRemoveData = workListener.onStartInitialize(this);
                    }

                    // If the listener vetoes, it receives onEndInitialize with false and nothing
                    // is removed.
                    if (needRemoveData) {
                        removeUserPasswordAsync();
                    } else if (workListener != null) {
                        workListener.onEndInitialize(this, false);
                    }
                    break;
                default:
                    this.cancel();
                    break;
            }
        }
    }

    @Override
    public void show() {
        super.show();

        // The list is reloaded on each show, so it reflects the data at that moment.
        new Thread(new CheckPasswordRunnable()).start();
    }

    @Override
    public void hide() {
        // The list view is then set to GONE, so the next show does not display old names before
        // the reload fills it.
        super.hide();
        ((TextView) findViewById(R.id.tvRemovedDataList)).setVisibility(View.GONE);
    }

    private void removeUserPasswordAsync() {
        // The bar is brought in front of the list while removal runs. The thread starts even when
        // the bar was already visible.
        if (mWorkingProgress.getVisibility() == View.GONE) {
            mWorkingProgress.setVisibility(View.VISIBLE);
            mWorkingProgress.bringToFront();
        }

        new Thread(new RemovePasswordRunnable()).start();
    }

    public interface OnWorkListener {
        /**
         * 初期化処理が開始される際に呼ばれます
         *
         * @return falseの場合、初期化処理を行いません
         */
        boolean onStartInitialize(InitializeUserAuthenticationDialog source);

        void onEndInitialize(InitializeUserAuthenticationDialog source, boolean isSuccess);
    }

    /**
     * Reads the cursor off the main thread and routes every view change through mHandler.
     */
    private class CheckPasswordRunnable implements Runnable {
        @Override
        public void run() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mWorkingProgress.setVisibility(View.VISIBLE);
                }
            });

            PasswordManager passwordManager = PasswordManager.getInstance(mContext);
            Cursor itemData = passwordManager.getItems(null, null);
            StringBuilder fDataList = new StringBuilder();

            // A null cursor leaves the text empty, while an empty cursor gives the no-registration
            // message.
            if (itemData != null) {
                try {
                    if (itemData.getCount() > 0) {
                        itemData.moveToFirst();
                        while (!itemData.isAfterLast()) {
                            // Each row becomes one bullet line from its item_name column. For
                            // example, items "a" and "b" give "・a\n・b\n".
                            fDataList.append("・").append(itemData.getString(itemData.getColumnIndex("item_name"))).append("\n");
                            itemData.moveToNext();
                        }
                    } else {
                        fDataList.append(mContext.getString(R.string.no_registration_data));
                    }
                } finally {
                    // Closed in finally, so the cursor is released even if reading a row throws.
                    itemData.close();
                }
            }

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    TextView removeData = ((TextView) findViewById(R.id.tvRemovedDataList));
                    removeData.setText(fDataList.toString());
                    removeData.setVisibility(View.VISIBLE);

                    // Hiding the bar here makes onClick accept button presses again.
                    mWorkingProgress.setVisibility(View.GONE);
                }

            });
        }
    }

    private class RemovePasswordRunnable implements Runnable {
        @Override
        public void run() {
            PasswordManager passwordManager = PasswordManager.getInstance(mContext);
            // Runs on the worker thread. No failure is detected, so the listener is always told
            // that the run succeeded.
            passwordManager.removeAllData();

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    OnWorkListener workListener = mListener;
                    if (workListener != null) {
                        workListener.onEndInitialize(InitializeUserAuthenticationDialog.this, true);
                    }

                    // The dialog is hidden after the listener runs, and hide also sets the list
                    // view back to GONE.
                    InitializeUserAuthenticationDialog.this.hide();
                }
            });
        }
    }
}
