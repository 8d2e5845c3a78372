package jp.co.dalteza.droidsearch.adapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import jp.co.dalteza.droidsearch.R;
import jp.co.dalteza.droidsearch.provider.AccountsSyncEntry;
import jp.co.dalteza.droidsearch.provider.SettingEntry;
import jp.co.dalteza.droidsearch.provider.UserSettingProvider;

/**
 * Settings group with one checkbox per account on the device. A checked account has an
 * AccountsSyncEntry in the SettingEntry; new entries get temporary ids until the setting is saved.
 */
public class AccountsSyncGroupAdapter extends SettingElvAdapter.GroupAdapter implements CompoundButton.OnCheckedChangeListener {
	private static final String NAME = "AccountsSyncGroupAdapter";
	private static final String CHILD_ACCOUNT = "Account";

	private Account[] mAccounts;

	public AccountsSyncGroupAdapter(Context context, SettingElvAdapter elvAdapter, SettingEntry entry) {
		super(context, elvAdapter, entry);

		mAccounts = AccountManager.get(context).getAccounts();
	}

	@Override
	public Object getChild(int childPosition) {
		return mAccounts[childPosition];
	}

	@Override
	public long getChildId(int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.compoundbutton_child_item, parent, false);
		CompoundButton tempCompButton = (CompoundButton) layout.findViewById(R.id.CompoundButtonItem);
		Account account = mAccounts[childPosition];

		tempCompButton.setText(account.name);
		tempCompButton.setChecked(findAccountsSyncEntry(account.name) != null);
		tempCompButton.setTag(CHILD_ACCOUNT.hashCode(), account);
		// Attached after setChecked so the initial state is not written back.
		tempCompButton.setOnCheckedChangeListener(this);

		return layout;
	}

	@Override
	public int getChildrenCount() {
		return mAccounts.length;
	}

	@Override
	public View getGroupView(boolean isExpanded, View convertView, ViewGroup parent) {
		ViewGroup layout = null;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layout = (ViewGroup) inflater.inflate(R.layout.textview_item, parent, false);
		} else {
			layout = (ViewGroup) convertView;
		}

		((TextView) layout.findViewById(R.id.TextViewItem)).setText(R.string.accounts_sync_group);

		return layout;
	}

	@Override
	public boolean isChildSelectable(int childPosition) {
		return true;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Account account = (Account) buttonView.getTag(CHILD_ACCOUNT.hashCode());
		AccountsSyncEntry accountEntry = findAccountsSyncEntry(account.name);

		if (isChecked && accountEntry == null) {
			accountEntry = new AccountsSyncEntry();
			accountEntry.id = UserSettingProvider.getNextTempAccountsId(mContext);
			accountEntry.accountName = account.name;
			accountEntry.settingId = mEntry.id;
			mEntry.mAccountsSyncEntryList.add(accountEntry);
		} else if (!isChecked && accountEntry != null) {
			mEntry.mAccountsSyncEntryList.remove(accountEntry);
		}
	}

	private AccountsSyncEntry findAccountsSyncEntry(String accountName) {
		AccountsSyncEntry ret = null;

		for (AccountsSyncEntry accountEntry : mEntry.mAccountsSyncEntryList) {
			if (accountName.equals(accountEntry.accountName)) {
				ret = accountEntry;
				break;
			}
		}

		return ret;
	}
}
