package vn.lanbevan.mobo.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.List;

import vn.lanbevan.mobo.model.LayerResponse;
import vn.lanbevan.mobo.model.SsoAccount;
import vn.lanbevan.mobo.model.UserInfo;
import vn.lanbevan.mobo.util.LayerManager;
import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.mobo.util.ViewUtils;

public class AccountSelectView extends LayerBase {

    private static Context mContext;
    private ListView accountList;

    /**
     * Public methods
     */
    @SuppressLint("InflateParams")
    public AccountSelectView(Context context, List<SsoAccount> accountList) {
        super(context);

        mContext = context;
        parentView = LayoutInflater.from(mContext).inflate(
                ResourceHelper.getLayoutId("sdk_mobo_single_sign_on"), null);

        this.addView(parentView);

        this.accountList = (ListView) this.parentView
                .findViewById(ResourceHelper.getIdId("listView1"));

        AccountAdapter mAdapter = new AccountAdapter(mContext, accountList);
        this.accountList.setAdapter(mAdapter);
        ViewUtils.applyFont(parentView);

        Button button = (Button) findViewById(ResourceHelper.getIdId("well_come_bt_next"));
        button.setOnClickListener(this);

        this.accountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                SsoAccount item = (SsoAccount) parent.getItemAtPosition(position);
                // Save the selected account
                UserInfo.getInstance().setPhone(item.getPhone());
                UserInfo.getInstance().setMoboId(item.getMoboId());
                UserInfo.getInstance().setAccessToken(item.getAccessToken());
                UserInfo.getInstance().setFullName(item.getFullName());
                UserInfo.getInstance().setActive(item.isActive());
                UserInfo.getInstance().save();
                // Move to WelcomeLayer
                LayerManager.getInstance().showLayer(new WelcomeLayer(getContext()));
            }
        });
    }

    @Override
    public void checkResponse(LayerResponse response) {
        super.checkResponse(response);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == ResourceHelper.getIdId("well_come_bt_next")) {
            LayerManager.getInstance().showLayer(new LayerInputPhone(getContext()));
        }
    }
}
