package vn.lanbevan.mobo.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import vn.lanbevan.mobo.common.MoboLogger;
import vn.lanbevan.mobo.model.LayerResponse;
import vn.lanbevan.mobo.model.LoginData;
import vn.lanbevan.mobo.model.MemberData;
import vn.lanbevan.mobo.model.UserInfo;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.util.MoboApi;
import vn.lanbevan.mobo.util.LayerManager;
import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.mobo.util.ViewUtils;
import vn.lanbevan.mobo.view.uis.MessageDialog;
import vn.lanbevan.mobo.view.uis.MessageDialog.DialogListener;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.ResultListener;

public class WelcomeView extends LayerBase implements View.OnClickListener, DialogListener {

    private TextView text;
    private EditText phoneInput;
    private ImageView clearButton;
    private TextView nextButton;
    private TextView backButton;
    private TextView forgetButton;

    private boolean isBusy = false;

    /**
     * ************************************************************************
     * <p/>
     * <p/>
     * Public method
     */

    @SuppressLint("InflateParams")
    public WelcomeView(Context context) {
        super(context);
        parentView = LayoutInflater.from(context).inflate(ResourceHelper.getLayoutId("sdk_mobo_wellcome"), null);
        this.addView(parentView);
        this.initViews();
        this.setListeners();
    }

    /**
     * ************************************************************************
     * <p/>
     * <p/>
     * private method
     */

    private void setListeners() {
        nextButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        forgetButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);

        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s != null && "".equals(s.toString())) {
                    clearButton.setVisibility(View.GONE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void initViews() {
        this.phoneInput = (EditText) this.findViewById(ResourceHelper.getIdId("well_come_ed_phone"));
        this.clearButton = (ImageView) this.findViewById(ResourceHelper.getIdId("well_come_bt_clear"));
        this.nextButton = (Button) this.findViewById(ResourceHelper.getIdId("well_come_bt_next"));
        this.backButton = (TextView) this.findViewById(ResourceHelper.getIdId("well_come_back"));
        this.forgetButton = (TextView) this.findViewById(ResourceHelper.getIdId("well_come_forget"));
        this.text = (TextView) parentView.findViewById(ResourceHelper.getIdId("well_come_text_header"));

        String displayName = UserInfo.getInstance().getDisplayName();
        text.setText(String.format(getResources().getString(ResourceHelper.getStringId("LayerLogin_greeting")), displayName));
        bold(text, displayName);
        ViewUtils.applyFont(parentView);
    }

    @Override
    public void checkResponse(LayerResponse response) {
        super.checkResponse(response);
        switch (response.getTag()) {
            case 102:
                if ("500013".equals(response.getResult().getCode())) {
                    MemberData data = response.getResult().getDataObject(MemberData.class);

                    UserInfo.getInstance().setAccessToken(data.getAccessToken());
                    UserInfo.getInstance().setFullName(data.getFullname());
                    UserInfo.getInstance().setPhone(data.getPhone());
                    UserInfo.getInstance().setMoboId(data.getMoboId());
                    UserInfo.getInstance().setActive(data.isActive());
                    UserInfo.getInstance().setLoggedIn(true);
                    UserInfo.getInstance().save();

                    String name = data.getFullname();
                    if (name == null || "".equals(name)) {
                        name = data.getMoboId();
                    }

                    LayerManager.getInstance().showLayer(new WelcomeLayer(getContext()));
                } else {
                    String title = getResources().getString(ResourceHelper.getStringId("error_dialog_title"));
                    String buttonText = getResources().getString(ResourceHelper.getStringId("error_dialog_button"));
                    LayerManager.getInstance().showOKDialog(response.getResult().getMessage(), title, buttonText);
                }
                break;
            case 112:
                if ("500010".equals(response.getResult().getCode())) {
                    UserInfo.getInstance().setPassword(phoneInput.getText().toString());

                    LoginData data = response.getResult().getDataObject(LoginData.class);

                    if (data.getAccessToken() != null && !"".equals(data.getAccessToken())) {
                        UserInfo.getInstance().setAccessToken(data.getAccessToken());
                    }
                    if (data.getFullName() != null && !"".equals(data.getFullName())) {
                        UserInfo.getInstance().setFullName(data.getFullName());
                    }
                    if (data.getMoboId() != null && !"".equals(data.getMoboId())) {
                        UserInfo.getInstance().setMoboId(data.getMoboId());
                    }
                    UserInfo.getInstance().setActive(true);
                    UserInfo.getInstance().save();
                    LayerManager.getInstance().showLayer(new WelcomeLayer(getContext()));
                } else {
                    String title = getResources().getString(ResourceHelper.getStringId("error_dialog_title"));
                    String buttonText = getResources().getString(ResourceHelper.getStringId("error_dialog_button"));
                    MessageDialog messageDialog = new MessageDialog(MoboSDK.getInstance().getActivity(), title,
                            response.getResult().getMessage(), buttonText, this);
                    messageDialog.tag = -1;
                    messageDialog.show();
                }
                break;
            case 104:
                if ("500120".equals(response.getResult().getCode())) {
                    MoboSDK.getInstance().sendDimensionGA();
                    MoboApi.getInstance().authorizeFacebookV2(UserInfo.getInstance().getFacebookToken(), new ResultListener<String>() {
                        @Override
                        public void onFail(String message) {
                            MoboLogger.getInstance().error("LayerLogin", "Authorize Facebook error: " + message);
                        }

                        @Override
                        public void onSuccess(String data) {
                            Message msg = Message.GSON.fromJson(data, Message.class);
                            LayerManager.getInstance().getCurrentLayer().checkResponse(new LayerResponse(102, msg));
                        }
                    });
                } else {
                    String title = getResources().getString(ResourceHelper.getStringId("error_dialog_title"));
                    String buttonText = getResources().getString(ResourceHelper.getStringId("error_dialog_button"));
                    MessageDialog messageDialog = new MessageDialog(MoboSDK.getInstance().getActivity(), title,
                            response.getResult().getMessage(), buttonText, this);
                    messageDialog.tag = -1;
                    messageDialog.show();
                }
                break;
            case 113:
                if ("500010".equals(response.getResult().getCode())) {
                    UserInfo.getInstance().setPassword(phoneInput.getText().toString());
                    LoginData data = response.getResult().getDataObject(LoginData.class);

                    if (data.getAccessToken() != null && !"".equals(data.getAccessToken())) {
                        UserInfo.getInstance().setAccessToken(data.getAccessToken());
                    }
                    if (data.getFullName() != null && !"".equals(data.getFullName())) {
                        UserInfo.getInstance().setFullName(data.getFullName());
                    }
                    if (data.getMoboId() != null && !"".equals(data.getMoboId())) {
                        UserInfo.getInstance().setMoboId(data.getMoboId());
                    }
                    UserInfo.getInstance().setActive(true);
                    UserInfo.getInstance().save();
                    LayerManager.getInstance().showLayer(new WelcomeLayer(getContext()));
                } else {
                    String title = getResources().getString(ResourceHelper.getStringId("error_dialog_title"));
                    String buttonText = getResources().getString(ResourceHelper.getStringId("error_dialog_button"));
                    MessageDialog messageDialog = new MessageDialog(MoboSDK.getInstance().getActivity(), title,
                            response.getResult().getMessage(), buttonText, this);
                    messageDialog.tag = -1;
                    messageDialog.show();
                }
                break;
        }
    }

    @Override
    public void onDialogResult(MessageDialog dialog, int buttonPress, int tag) {
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        isBusy = ViewUtils.isNetworkConnected();
        if (isBusy) {
        } else if (view == backButton) {
            LayerManager.getInstance().showLayer(new LayerInputPhone(getContext()));
        } else if (view == clearButton) {
            phoneInput.setText("");
        } else if (view == forgetButton) {
            LayerManager.getInstance().showLayer(new ForgetPasswordLayer(getContext()));
        } else if (view == nextButton) {
            String title = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("error_dialog_title"));
            String buttonText = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("error_dialog_button"));
            if ("".equals(phoneInput.getText().toString())) {
                String message = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("LayerLogin_password"));
                LayerManager.getInstance().showOKDialog(message, title, buttonText);
            } else if (UserInfo.getInstance().isFacebookLinked()) {
                MoboApi.getInstance().mapFacebookAccount(UserInfo.getInstance().getPhone(), phoneInput.getText().toString(), UserInfo.getInstance().getFacebookToken(),
                        new ResultListener<String>() {
                            @Override
                            public void onFail(String message) {
                                MoboLogger.getInstance().error("LayerLogin", "Mapp account Facebook error: " + message);
                            }

                            @Override
                            public void onSuccess(String data) {
                                Message msg = Message.GSON.fromJson(data, Message.class);
                                LayerManager.getInstance().getCurrentLayer().checkResponse(new LayerResponse(104, msg));
                            }
                        });
            } else if (UserInfo.getInstance().isNeedAuthorize()) {
                UserInfo.getInstance().setNeedAuthorize(false);
                MoboApi.getInstance().authorizeServiceMap(UserInfo.getInstance().getPhone(), phoneInput.getText().toString(),
                        UserInfo.getInstance().getAuthorizeToken(), new ResultListener<String>() {
                            @Override
                            public void onFail(String message) {
                                MoboLogger.getInstance().error("LayerLogin", "Authorize error: " + message);
                            }

                            @Override
                            public void onSuccess(String data) {
                                Message msg = Message.GSON.fromJson(data, Message.class);
                                LayerManager.getInstance().getCurrentLayer().checkResponse(new LayerResponse(113, msg));
                            }
                        });
            } else {
                String phone = UserInfo.getInstance().getPhone();
                MoboApi.getInstance().login(phone, phoneInput.getText().toString(), new ResultListener<String>() {
                    @Override
                    public void onFail(String message) {
                        MoboLogger.getInstance().error("LayerLogin", "Authorize error: " + message);
                    }

                    @Override
                    public void onSuccess(String data) {
                        Message msg = Message.GSON.fromJson(data, Message.class);
                        LayerManager.getInstance().getCurrentLayer().checkResponse(new LayerResponse(112, msg));
                    }
                });
            }
        }
    }
}
