/*
 * Shows a list of accounts passed in by the caller and lets the user pick one or move on to phone
 * entry. Tapping a row copies that account's details into the shared UserSession, persists them
 * and constructs a WelcomeLayer. The next button instead shows LayerInputPhone through
 * AppGuiManager.
 */
package vn.lanbevan.mobo.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.List;

import vn.lanbevan.mobo.model.ModelAuthorizeDevice;
import vn.lanbevan.mobo.model.ServerResponse;
import vn.lanbevan.mobo.model.UserSession;
import vn.lanbevan.mobo.util.AppGuiManager;
import vn.lanbevan.mobo.util.AppUtils;
import vn.lanbevan.mobo.util.ResourceHelper;

public class AccountSelectView extends LayerBase {

    private static Context mContext;
    private ListView accountList;

    /**
     * Public methods
     */
    @SuppressLint("InflateParams")
    public AccountSelectView(Context context, List<ModelAuthorizeDevice> accountList) {
        super(context);

        mContext = context;
        parentView = LayoutInflater.from(mContext).inflate(
                ResourceHelper.getLayoutId("sdk_mobo_single_sign_on"), null);

        this.addView(parentView);

        this.accountList = (ListView) this.parentView
                .findViewById(ResourceHelper.getIdId("listView1"));

        // The constructor parameter accountList, the list of ModelAuthorizeDevice, shadows the
        // ListView field here: this.accountList is the ListView, and the bare name is the data
        // handed to the adapter.
        PhoneAccountAdapter mAdapter = new PhoneAccountAdapter(mContext, accountList);
        this.accountList.setAdapter(mAdapter);
        AppUtils.applyFontToViews(parentView);

        Button button = (Button) findViewById(ResourceHelper.getIdId("well_come_bt_next"));
        button.setOnClickListener(this);

        this.accountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The cast relies on the adapter holding ModelAuthorizeDevice items, as built from
                // the constructor list.
                ModelAuthorizeDevice item = (ModelAuthorizeDevice) parent.getItemAtPosition(position);
                // Save the selected account
                UserSession.getInstance().setPhoneNumber(item.getPhone());
                UserSession.getInstance().setUserId(item.getMoboId());
                UserSession.getInstance().setAccessToken(item.getAccessToken());
                UserSession.getInstance().setFullname(item.getFullName());
                UserSession.getInstance().setActive(item.isActive());
                // Every setter runs before saveToPreferences, so the persisted session holds the
                // chosen account in full rather than a mix with the previous one.
                UserSession.getInstance().saveToPreferences();
                // Move to WelcomeLayer
                new WelcomeLayer(getContext());
            }
        });
    }

    @Override
    public void checkResponse(ServerResponse response) {
        super.checkResponse(response);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // The view is matched by resource id because the button was looked up by the same id in
        // the constructor.
        if (view.getId() == ResourceHelper.getIdId("well_come_bt_next")) {
            AppGuiManager.getInstance().showLayer(new LayerInputPhone(getContext()));
        }
    }
}
