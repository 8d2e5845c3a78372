/*
 * Base for dialogs that register or change the user's authentication secret. The constructor
 * places a subclass-supplied layout inside a shared layout, and setActionType then sets the button
 * labels. A positive click hands control to the subclass's registerUserAuthentication. Subclasses
 * share the main-looper handler, the spinner and the caller's current password, and report each
 * outcome through the listener together with the action type.
 */
package jp.co.dalteza.droidsearch.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import jp.co.dalteza.dialog.AbstractAdmobAlertDialog;
import jp.co.dalteza.droidsearch.R;
import jp.co.dalteza.view.SpinnerLoadingView;

public abstract class AbstractRegisterUserAuthenticationDialog extends AbstractAdmobAlertDialog implements DialogInterface.OnClickListener {
    /**
     * Action type values given to setActionType and passed back in onRegisterResult.
     * RegisterAuthenticationDialog uses these same constants as its own.
     */
    public static final int REGISTER_USER_AUTHENTICATION = 0;
    public static final int CHANGE_USER_AUTHENTICATION = 1;
    protected Handler mHandler;
    protected OnRegisterUserAuthenticationListener mListener;
    protected SpinnerLoadingView mRegProgress;
    /**
     * Current password as the caller handed it in, kept for subclasses. In
     * RegisterAuthenticationDialog's register flow this is null, because only a passed
     * current-password check assigns it there.
     */
    protected byte[] mCurrentPassword;
    protected int mActionType = REGISTER_USER_AUTHENTICATION;

    public AbstractRegisterUserAuthenticationDialog(Context context, byte[] currentPassword, int layoutId) {
        super(context, "YOUR_ADMOB_UNIT_ID");
        mCurrentPassword = currentPassword;
        // Bound to the main looper so that subclasses can post view updates from worker threads.
        mHandler = new Handler(context.getMainLooper());
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(true);
        setView(R.layout.register_user_authentication);
        mRegProgress = (SpinnerLoadingView) findViewById(R.id.RegisterProgress);

        FrameLayout registerUserAuthenticationContainer = (FrameLayout) findViewById(R.id.RegisterUserAuthenticationContainer);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with attachToRoot true, so the subclass views become children of the container
        // and findViewById can reach them.
        layoutInflater.inflate(layoutId, registerUserAuthenticationContainer, true);
    }

    public void setOnRegisterUserAuthenticationListener(OnRegisterUserAuthenticationListener listener) {
        mListener = listener;
    }

    /**
     * The constructor adds no buttons, so callers must call this before show. A value other than
     * the two constants adds none.
     */
    public void setActionType(int actionType) {
        mActionType = actionType;
        Context context = mContext;

        if (mActionType == REGISTER_USER_AUTHENTICATION) {
            mDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.register_str), this);
            mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(android.R.string.cancel), this);
        } else if (mActionType == CHANGE_USER_AUTHENTICATION) {
            mDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.change_str), this);
            mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(android.R.string.cancel), this);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Every button other than positive cancels the dialog, including negative.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                registerUserAuthentication();
                break;
            default:
                cancel();
                break;
        }
    }

    /**
     * Called on the main thread from onClick when the positive button is pressed.
     */
    protected abstract void registerUserAuthentication();

    public interface OnRegisterUserAuthenticationListener {
        public void onRegisterResult(int actionType, boolean result);
    }
}
