/*
 * Shows a full-screen, translucent dialog that lists phone accounts through an AccountAdapter and
 * reports the user's choice to a listener. Tapping a row passes that row's mobo ID, retype passes
 * "-1", and cancel makes no listener call. Every one of these paths then cancels the dialog.
 */
package vn.lanbevan.mobo.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.sdk.lib.ResultListener;

public class MultiAccountDialog extends Dialog implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private TextView retypeButton, cancelButton;
	private ListView accountList;
	private AccountAdapter adapter;
	private ResultListener<String> listenner;
	private ArrayList<LayerInputPhone.PhoneAccount> accounts;

	public MultiAccountDialog(Context context,
			ArrayList<LayerInputPhone.PhoneAccount> accounts, ResultListener<String> listenner) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		// The window resizes when the soft keyboard opens instead of being covered by it.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		this.listenner = listenner;
		this.accounts = accounts;
		setContentView(ResourceHelper.getLayoutId("sdk_mobo_dialog_multi_account"));
		initView();
		// The adapter is attached after initView, because accountList is assigned there.
		adapter = new AccountAdapter(MoboSDK.getInstance().getActivity(), accounts);
		accountList.setAdapter(adapter);
	}

	private void initView() {
		cancelButton = (TextView) findViewById(ResourceHelper.getIdId("multi_account_btn_cancel"));
		retypeButton = (TextView) findViewById(ResourceHelper.getIdId("multi_account_btn_retype"));
		accountList = (ListView) findViewById(ResourceHelper.getIdId("multi_account_list_country"));

		cancelButton.setOnClickListener(this);
		retypeButton.setOnClickListener(this);
		accountList.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == cancelButton) {
			cancel();
		} else if (v == retypeButton) {
			// The value "-1" lets the listener tell the retype request apart from a real mobo ID.
			listenner.onSuccess("-1");
			cancel();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int i, long arg3) {
		// The row position is mapped to an ID through the adapter, and the listener runs before
		// the dialog is cancelled.
		listenner.onSuccess(adapter.getMoboIdAt(i));
		cancel();
	}

}
