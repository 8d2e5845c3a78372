/*
 * Shows saved password entries in an expandable list, lets the user copy an entry's decrypted
 * secret to the clipboard, and forwards requests to register a new entry. Rows come from
 * PasswordAdapter, which calls back into this window through PasswordAdapter.OnActionListener; the
 * change and remove callbacks are accepted but do nothing. Registering is delegated to this
 * window's OnActionListener, and updatePasswordList rebuilds the adapter so the list can be
 * refreshed afterwards.
 */
package jp.co.dalteza.droidsearch.window;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import jp.co.dalteza.droidsearch.R;
import jp.co.dalteza.droidsearch.adapter.PasswordAdapter;
import jp.co.dalteza.secure.PasswordManager;
import jp.co.dalteza.window.AbstractWindow;

public class PasswordListWindow extends AbstractWindow implements PasswordAdapter.OnActionListener {
    private ExpandableListView mListView;
    private OnActionListener mListener;

    public PasswordListWindow(Context context, Cursor listCursor) {
        super(context);

        setTitle(R.string.manage_password_list);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup windowFrame = getWindowFrame();
        inflater.inflate(R.layout.manage_password_layout, windowFrame);

        mListView = (ExpandableListView) windowFrame
                .findViewById(R.id.password_list);

        // The register button reports to this window's onClick, which forwards to mListener.
        windowFrame.findViewById(R.id.btn_register_new_item).setOnClickListener(
                this);

        setShowButtonType(Show_Button_Close);

        updatePasswordList();
    }

    @Override
    protected void selectButton(int buttonId) {
        hide();
    }

    public void setOnActionListener(OnActionListener listener) {
        mListener = listener;
    }

    public void updatePasswordList() {
        // Each call replaces the adapter with a new PasswordAdapter that has this window as its
        // action listener.
        mListView.setAdapter(new PasswordAdapter(mContext, this,
                3));
    }

    @Override
    public void onClickCopyButton(String encryptString) {
        Context context = mContext;
        PasswordManager passwordManager = PasswordManager
                .getInstance(context);
        // The adapter supplies the stored encrypted string; it is decrypted only at copy time and
        // placed on the clipboard as plain text with an empty label.
        String decryptString = passwordManager.getDecryptData(encryptString);

        ClipboardManager clipboardManager = (ClipboardManager) context
                .getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("", new String(
                decryptString));
        clipboardManager.setPrimaryClip(clipData);
    }

    @Override
    public void onClickChangeButton(int groupPosition) {
        // does not support
    }

    @Override
    public void onClickRemoveButton(int groupPosition) {
        // does not support
    }

    @Override
    public void onClick(View v) {
        // The base window keeps its own click handling for other views.
        super.onClick(v);

        if (v.getId() == R.id.btn_register_new_item) {
            if (mListener != null) {
                mListener.onRegisterNewItem(this);
            }
        }
    }

    public interface OnActionListener {
        public void onRegisterNewItem(AbstractWindow window);
    }
}
