/*
 * Runs an in-app payment dialog. openPaymentDialog asks the server for a signed payment list, and
 * showPaymentDialog builds a square dialog from that list; taps then move between sub-screens by
 * showing and hiding views. All state lives in the one instance: pos, adapter.type, flags such as
 * isMopay and isSelectedItem, and paymentModel. The back handler in mOnClickListener reads that
 * state to choose where to return. Requests pass through getAPI or getAPI_Mopay, which add device
 * fields, an OTP and a token. setJson must run first because it loads the signing key and clock
 * offset.
 */
package vn.lanbevan.paymentsdk;

import static vn.lanbevan.paymentsdk.MoboDialog.DialogType.DIALOG_OK;
import static vn.lanbevan.paymentsdk.MoboDialog.DialogType.DIALOG_WAITING;
import static vn.lanbevan.paymentsdk.MoboDialog.DialogType.DIALOG_YES_NO;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.me.billing.MeBillingActivity;
import com.me.model.BaseModel;
import com.me.model.FormItemModel;
import com.me.model.ItemModel;
import com.me.model.MopayBankPriceModel;
import com.me.model.PaymentINAPPModel;
import com.me.model.PaymentItemModel;
import com.me.model.PaymentModel;
import com.me.model.PaymentSMSModel;
import com.me.model.PaymentWapModel;
import com.me.model.PromotionItemModel;
import com.me.model.RateItemModel;
import com.me.model.RateListModel;
import com.me.model.VerifyModel;
import com.me.model.WalletModel;
import com.me.provider.BaseProvider;
import com.me.provider.DownloadPaymentListProvider;
import com.me.provider.VerifyURLProvider;
import com.me.utils.ImageLoader;
import com.me.utils.Log;
import com.me.utils.Utilities;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.sdk.lib.Logger;
import vn.lanbevan.sdk.lib.OnSdkNotify;
import vn.lanbevan.sdk.lib.TOTPUtils;

/**
 * Only getInstance constructs it, so every caller shares one instance. A second openPaymentDialog
 * reuses and overwrites the same view fields, models and navigation flags.
 */
public class Payment {
    /**
     * Pay-type keys compared with each item's getPayType() in mapIndex. KEY_SCREEN_SALE and
     * KEY_SCREEN_WALLET also map to the fixed TYPE_SCREEN_SALE and TYPE_SCREEN_WALLET values when
     * no list item carries them.
     */
    public static final String KEY_SCREEN_BANK = "banking";
    public static final String KEY_SCREEN_CARDMOBILE = "card";
    public static final String KEY_SCREEN_INAPPPURCHASE = "inapp_google";
    public static final String KEY_SCREEN_MOPAY = "mopaysdk";
    public static final String KEY_SCREEN_PAYMENT = "payment";
    public static final String KEY_SCREEN_RATELIST = "ratelist";
    public static final String KEY_SCREEN_SALE = "sale";
    public static final String KEY_SCREEN_SMS = "sms";
    public static final String KEY_SCREEN_WALLET = "wallet";
    public static final String KEY_SCREEN_WAPSITE = "wap";
    /**
     * Fixed adapter.type values for screens that are not a row of the payment list. Sub-screens
     * opened from the list use the row's index as adapter.type instead (see switchSubView). The
     * click and back handlers test mapIndex results before these constants.
     */
    public static final int TYPE_SCREEN_PAYMENT = 10;
    public static final int TYPE_SCREEN_RATELIST = 12;
    public static final int TYPE_SCREEN_SALE = 11;
    public static final int TYPE_SCREEN_WALLET = 13;
    private static final String VERSION_BUILD = "PaymentSDK_V1.0.0_201602261000";
    public static final String TAG = "PaymentSDK";
    public static final boolean LOGTest = false;
    public static final boolean bGetNewOrderID = false;
    private static Payment instance;
    private Activity activity;
    /**
     * True while a detail form (card or bank) is open on top of a sub-list. The back handler then
     * returns to the sub-list rather than to the main list.
     */
    public boolean isSelectedItem;
    /**
     * When true, every payment request adds jsonUserInput and proItemModel's service id to both
     * the signed string and the URL. showPaymentDialog and switchMainView reset it to false.
     */
    public boolean isPayListPromotion;
    /**
     * Makes mapIndex search mopayModel, sends requests to MOPAY_DN and makes getAPI delegate to
     * getAPI_Mopay. switchMopaySubView sets it; the back and continue handlers clear it.
     */
    public boolean isMopay;
    /**
     * True while the result screen from switchMyCoinsView is shown. Back then leaves that screen
     * instead of the form beneath it.
     */
    private boolean isMycoinsView;

    /**
     * Base addresses for the main, Mopay and graph services. setDomainName replaces all three at
     * once.
     */
    public String DOMAIN_NAME = "https://service.mobo.vn";
    public String MOPAY_DN = "https://payment.mopay.vn";
    public String GRAPH_DOMAIN = "https://graph.mobo.vn";
    /**
     * Secret that TOTPUtils uses for both the OTP and the token. setJson fills it from
     * PaymentSDKProperties, and every signed request depends on it.
     */
    private String TOTPUtils_KEY = "";

    // View SDK
    Dialog mainDialog;
    RelativeLayout rlMainTitle, rlSubTitle, rlFooter, rlFooterSub, rlFooterPromotion, rlHeader, rlFooterRateList;
    RelativeLayout relaCard, relaFormInput, relaFormSelect, relaBank, relaBankCardOTP, rlRateList, rlBankChangeMoney2, rlRateList_selectbox, rlUnActive;
    ScrollView svWallet, svBankCardInput;
    LinearLayout llHeaderMoboID, llMyCoins, llMoPayWallet_setting, llSeri, llPin;
    FrameLayout flBack, fraSeriPinLine;
    ClearableEditText editSeri, editCodePin, editFormInput, editMoPayWallet_Price, editBankCardInput_number, editBankCardInput_name, editBankCardOTP_pass;
    EditText etBankCardInput_year, etBankCardInput_month;
    ImageView ivHeaderLogoMopay, ivMoPayWallet_Avatar;
    TextView tvMainTitle, tvSubTitle, tvFormInput, tvFormInputInfo, tvFormSelectTitle, tvFormSelectValue, tvFormSelectInfo, tvMoPayWallet_Name, tvMoPayWallet_Price, tvMoPayWallet_Money, tvMyCoins, tvDescCoinUnActive;
    TextView tvBankDisplayMoney, tvRateList_title, tvRateList_selectText, tvCoinMessage, tvDescCoin, tvUnActiveWarning;
    ListView lvContent, lvFormSelectValue, lvMoney, lvRateList_Money;
    TableLayout tbRateList_Money;
    TextView tvListHeader;
    Button btnCardAccept, btnFormSelectSubmit, btnFormInputSubmit, btnMoPayWallet_Continue;
    Button btnBankAccept, btnBankCardContinue, btnBankCardOTP_continue, btnMyCoinsContinue, btnUnActiveSkip, btnUnActive_Active;
    PaymentArrayAdapter adapter;
    FormItemModel formItemModel;
    MoboDialog dialogConfirm, dlWaiting;
    Runnable runnableWaiting;
    ImageLoader imageLoader;
    Typeface regular_font;
    WebView wvWapsite;
    int nFormInput = 0;
    PromotionItemModel proItemModel;
    JSONObject jsonUserInput;
    /**
     * Row data for the main list and for each sub-list. mItemClickListener rebuilds the sub-lists
     * on every tap, and the back handler reuses the stored list to restore a sub-list.
     */
    ArrayList<PaymentListModel> listPayment, listCardMobile, listBank, listSMS, listInappPurchase;
    /**
     * paymentModel is the list on screen and points at either payModel (main list) or mopayModel
     * (Mopay list). The fields are static, so the models outlive one dialog and are shared by all
     * code in the process.
     */
    static PaymentModel paymentModel;
    static PaymentModel payModel;
    static PaymentModel mopayModel;
    static RateListModel rateListModel = null;
    static WalletModel walletModel = null;
    // Payment
    int pos;
    /**
     * preTitle keeps the sub-title shown before a detail screen, so back can restore it.
     * mopayTitle keeps the Mopay list title for switchMainView.
     */
    String preTitle, mopayTitle;

    private WebViewClient yourWebViewClient;

    private Payment() {
    }

    /**
     * Lazy creation without locking; the first call also creates HandlerWaiting and logger through
     * the field initialisers.
     */
    public static Payment getInstance() {
        if (instance == null) {
            instance = new Payment();
        }
        return instance;
    }

    public Logger getLogger() {
        return logger;
    }

    /**
     * Logger tagged with the build string and returned by getLogger.
     */
    Logger logger = new Logger(VERSION_BUILD);

    /**
     * Server code 110 is the success value shared by the rate list, wallet, card, bank and SMS
     * endpoints.
     */
    final int VERIFY_SUCCESS = 110;
    final int VERIFY_FAIL = 111;
    /**
     * new Handler() binds to the Looper of the thread that builds the instance. The first
     * getInstance call must therefore run on a thread with a Looper, normally the main thread, and
     * the 20-second auto-hide runs there.
     */
    Handler HandlerWaiting = new Handler();

    /**
     * Handles taps in lvContent. adapter.type says which list is showing: TYPE_SCREEN_PAYMENT for
     * the main or Mopay list, otherwise the index of the payment row whose sub-list is open.
     */
    private ListView.OnItemClickListener mItemClickListener = new ListView.OnItemClickListener() {
        PaymentListModel model;

        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            // Position 0 is the list header
            if (position == 0)
                return;

            // The header takes position 0, so a tap on the third visible row (position 3) gives
            // pos 2. That value indexes paymentModel.items in the main list, or the rows of the
            // open sub-list.
            pos = position - 1;
            Log.debug("Pos=" + pos);
            if (adapter.type == TYPE_SCREEN_PAYMENT) {
                // Payment
                if (pos == (mapIndex(KEY_SCREEN_MOPAY))) {
                    // Mopay
                    if (mopayModel == null) {
                        // The background Mopay load has not arrived yet, so it is requested again
                        // with a loading dialog. That callback builds and shows the Mopay list
                        // itself, using payModel.items[pos] for the title.
                        getPaymentList(true, true);
                    } else {
                        setMopayList();
                        // pos is still the Mopay row of the main list here, so payModel gives its
                        // title for the sub-screen.
                        switchMopaySubView(payModel.items[pos].getTitle());
                    }
                } else if (pos == mapIndex(KEY_SCREEN_INAPPPURCHASE)) {
                    // GPlay
                    listInappPurchase = new ArrayList<PaymentListModel>();
                    // The cast assumes the server sends the model class that matches this pay
                    // type; a different class throws ClassCastException.
                    PaymentINAPPModel inappPurchaseModel = (PaymentINAPPModel) paymentModel.items[pos];
                    for (int j = 0; j < inappPurchaseModel.itemsLen; j++) {
                        model = new PaymentListModel();
                        model.sTitle = inappPurchaseModel.items[j].getMessage();
                        model.sPrice = inappPurchaseModel.items[j].getMoney();
                        model.nImageLogoID = inappPurchaseModel.getImageLogoID();
                        listInappPurchase.add(model);
                    }
                    // The rows are set before switchSubView, which calls notifyDataSetChanged, so
                    // the new sub-list is drawn.
                    adapter.setLists(listInappPurchase);
                    switchSubView(pos, KEY_SCREEN_INAPPPURCHASE);
                } else if (pos == mapIndex(KEY_SCREEN_CARDMOBILE)) {
                    // Card
                    listCardMobile = new ArrayList<PaymentListModel>();
                    PaymentItemModel cardModel = (PaymentItemModel) paymentModel.items[pos];
                    for (int j = 0; j < cardModel.itemsLen; j++) {
                        model = new PaymentListModel();
                        model.sTitle = cardModel.items[j].getMessage();
                        model.sIcon = cardModel.items[j].getIcon();
                        model.nImageLogoID = cardModel.items[j].getImageLogoID();
                        listCardMobile.add(model);
                    }
                    adapter.setLists(listCardMobile);
                    switchSubView(pos, KEY_SCREEN_CARDMOBILE);
                } else if (pos == mapIndex(KEY_SCREEN_SMS)) {
                    // SMS
                    listSMS = new ArrayList<PaymentListModel>();
                    PaymentSMSModel smsModel = (PaymentSMSModel) paymentModel.items[pos];
                    for (int j = 0; j < smsModel.itemsLen; j++) {
                        model = new PaymentListModel();
                        model.sTitle = smsModel.items[j].getMessage();
                        model.sSubTitle = smsModel.items[j].getDescription();
                        model.sPrice = smsModel.items[j].getMoney();
                        model.nImageLogoID = smsModel.getImageLogoID();
                        listSMS.add(model);
                    }
                    adapter.setLists(listSMS);
                    switchSubView(pos, KEY_SCREEN_SMS);
                } else if (pos == mapIndex(KEY_SCREEN_BANK)) {
                    // Bank
                    listBank = new ArrayList<PaymentListModel>();
                    PaymentItemModel bankModel = (PaymentItemModel) paymentModel.items[pos];
                    for (int j = 0; j < bankModel.itemsLen; j++) {
                        model = new PaymentListModel();
                        model.sTitle = bankModel.items[j].getMessage();
                        model.sIcon = bankModel.items[j].getIcon();
                        model.nImageLogoID = bankModel.items[j].getImageLogoID();
                        listBank.add(model);
                    }
                    adapter.setLists(listBank);
                    switchSubView(pos, KEY_SCREEN_BANK);
                } else if (pos == mapIndex(KEY_SCREEN_WAPSITE)) {
                    // WAP
                    if (Utilities.checkNetworkConnected(activity, false)) {
                        switchSubView(pos, KEY_SCREEN_WAPSITE);
                        lvContent.setVisibility(View.GONE);
                        wvWapsite.setVisibility(View.VISIBLE);
                        PaymentWapModel wapModel = (PaymentWapModel) paymentModel.items[pos];
                        openWapSite(wapModel.getLink());
                    } else {
                        showNetworkErrorDialog();
                    }
                } else if (pos == mapIndex(KEY_SCREEN_WALLET)) {
                    // Web wallet
                    verifyWalletGetBalance();
                }
            } else if (adapter.type == mapIndex(KEY_SCREEN_INAPPPURCHASE)) {
                // GPlay
                PaymentINAPPModel inappPurchaseModel = (PaymentINAPPModel) paymentModel.items[mapIndex(KEY_SCREEN_INAPPPURCHASE)];
                // In a sub-list, pos is the row within it, and the model comes from the pay row
                // found by mapIndex.
                String message = inappPurchaseModel.items[pos].getConfirm();
                String item_id = inappPurchaseModel.items[pos].getCode();
                String transaction_id = inappPurchaseModel.items[pos].getTransactionID();
                showComfirmInappDialog(message, item_id, transaction_id);
            } else if (adapter.type == mapIndex(KEY_SCREEN_CARDMOBILE)) {
                // Card
                isSelectedItem = true;
                // preTitle keeps the sub-list title so back can restore it. setInputTypeForCard
                // then shows only the fields this card needs.
                preTitle = tvSubTitle.getText().toString();
                tvSubTitle.setText(listCardMobile.get(pos).sTitle);
                lvContent.setVisibility(View.GONE);
                relaCard.setVisibility(View.VISIBLE);
                relaBank.setVisibility(View.GONE);
                setInputTypeForCard();
            } else if (adapter.type == mapIndex(KEY_SCREEN_BANK)) {
                // Bank
                if (isMopay) {
                    verifyWalletBankingPrice();
                } else {
                    switchBankingPriceView();
                }
            } else if (adapter.type == mapIndex(KEY_SCREEN_SMS)) {
                // SMS
                PaymentSMSModel smsModel = (PaymentSMSModel) paymentModel.items[mapIndex(KEY_SCREEN_SMS)];
                String message = smsModel.items[pos].getConfirm();
                String phone = smsModel.items[pos].getPhone();
                String body = smsModel.items[pos].getContent();
                // Outside Mopay mode the phone and content come straight from the list item. In
                // Mopay mode verifyConfirmSMS asks the server for them.
                if (!isMopay) {
                    showComfirmSMSDialog(message, phone, body);
                } else {
                    verifyConfirmSMS(phone);
                }
            } else if (adapter.type == mapIndex(KEY_SCREEN_SALE)) {
                // SALE TODO
            }
        }
    };

    /**
     * Opens wallet settings. If walletModel names a package, the app is launched when installed,
     * otherwise the name goes to Utilities.ratingApp. With no package it opens the website, and
     * with neither it shows "Empty data".
     */
    private void callWalletSetting() {
        String packagename = walletModel.moreModel.getPackage_name();
        if (packagename.length() > 0) {
            if (Utilities.checkInstalledPackage(activity, walletModel.moreModel.getPackage_name())) {
                Intent LaunchIntent = activity.getPackageManager().getLaunchIntentForPackage(walletModel.moreModel
                        .getPackage_name());
                activity.startActivity(LaunchIntent);
            } else {
                Utilities.ratingApp(activity, packagename);
            }
        } else {
            String website = walletModel.moreModel.getWebsite();
            if (website.length() > 0) {
                Utilities.openBrowser(activity, website);
            } else {
                showInfoDialog("Empty data");
            }
        }
    }

    /**
     * Returns the index of the first item in the active model whose pay type equals key. With no
     * match, sale gives 11, wallet gives 13 and any other key gives -1. Example: if the third item
     * is "card", mapIndex("card") is 2. The model for the current mode must already be loaded.
     */
    private int mapIndex(String key) {
        int iResult = -1;
        if (isMopay) {
            for (int i = 0; i < mopayModel.len; i++) {
                if (key.equals(mopayModel.items[i].getPayType())) {
                    return i;
                }
            }
        } else {
            for (int i = 0; i < paymentModel.len; i++) {
                if (key.equals(paymentModel.items[i].getPayType())) {
                    return i;
                }
            }
        }
        // mapping SUB
        if (key.equals(KEY_SCREEN_SALE)) {
            iResult = TYPE_SCREEN_SALE;
        } else if (key.equals(KEY_SCREEN_WALLET)) {
            iResult = TYPE_SCREEN_WALLET;
        }
        return iResult;
    }

    private void showComfirmBankDialog(final int pos) {
        String message = activity.getResources().getString(ResourceHelper.getStringId("paymentsdk_dialog_vuilongchonsotien"));
        // An amount must be picked first; the amount list in addListMoney fills this text and its
        // tag.
        if (tvBankDisplayMoney.getText().length() == 0) {
            showInfoDialog(message);
        } else {
            final PaymentItemModel bankModel = (PaymentItemModel) paymentModel.items[mapIndex(KEY_SCREEN_BANK)];
            // The resource text is formatted with the amount shown on screen, then the bank's own
            // message is appended.
            message = String.format(activity.getResources().getString(ResourceHelper.getStringId("paymentsdk_dialog_bancomuonnapthongquataikhoan")), tvBankDisplayMoney.getText().toString());
            message += " " + bankModel.items[pos].getMessage();
            dialogConfirm = new MoboDialog(activity, DIALOG_YES_NO, nSquareSize);
            dialogConfirm.setCancelable(true);
            dialogConfirm.setYesNoListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // "mbanking" banks go through the in-dialog steps: create order, card input,
                    // then OTP. Other banks go through verifyBank, which opens a link. The tag of
                    // tvBankDisplayMoney holds the amount value sent to the server.
                    if ("mbanking".equals(bankModel.getSubtitle())) {
                        verifyBank_CreateOrder(bankModel.items[pos].getType(), bankModel.items[pos].getCode(),
                                tvBankDisplayMoney.getTag().toString());
                    } else {
                        verifyBank(bankModel.items[pos].getType(), bankModel.items[pos].getCode(),
                                tvBankDisplayMoney.getTag().toString());
                    }
                }
            }, new View.OnClickListener() {
                public void onClick(View v) {
                }
            });
            dialogConfirm.setMessage(message);
            dialogConfirm.show();
        }
    }

    private void showComfirmCardDialog(final int index) {
        String message = activity.getResources().getString(ResourceHelper.getStringId("paymentsdk_dialog_vuilongnhapdayduthongtin"));
        // Only visible fields are required, so a card that uses a PIN alone passes with an empty
        // serial.
        if (llSeri.getVisibility() == View.VISIBLE && editSeri.getText().length() == 0) {
            showInfoDialog(message);
        } else if (llPin.getVisibility() == View.VISIBLE && editCodePin.getText().length() == 0) {
            showInfoDialog(message);
        } else {
            final PaymentItemModel cardModel = (PaymentItemModel) paymentModel.items[mapIndex(KEY_SCREEN_CARDMOBILE)];
            message = cardModel.items[index].getConfirm();
            // The card code is stored as editSeri's tag; verifyCard here and updateJson later read
            // it from there.
            editSeri.setTag(cardModel.items[index].getCard());
            dialogConfirm = new MoboDialog(activity, DIALOG_YES_NO, nSquareSize);
            dialogConfirm.setCancelable(true);
            dialogConfirm.setYesNoListener(new View.OnClickListener() {
                public void onClick(View v) {
                    verifyCard(editSeri.getText().toString(), editCodePin.getText().toString(), editSeri.getTag()
                            .toString());
                }
            }, new View.OnClickListener() {
                public void onClick(View v) {
                }
            });
            dialogConfirm.setMessage(message);
            dialogConfirm.show();
        }
    }

    private void showComfirmInappDialog(String message, final String itemID, final String transactionID) {
        // On yes, starts MeBillingActivity with the item id, the transaction id and the public key
        // string from resources.
        dialogConfirm = new MoboDialog(activity, DIALOG_YES_NO, nSquareSize);
        dialogConfirm.setCancelable(true);
        dialogConfirm.setYesNoListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(activity, MeBillingActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("item_id", itemID);
                bundle.putString("transaction_id", transactionID);
                bundle.putString("google_inapp_public_key",
                        activity.getResources().getString(ResourceHelper.getStringId("google_inapp_public_key")));
                intent.putExtras(bundle);
                activity.startActivity(intent);
            }
        }, new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
        dialogConfirm.setMessage(message);
        dialogConfirm.show();
    }

    /**
     * Warning shown when the list has a warning_message_before. OK notifies the host with code 106
     * and the mobo ID, then closes the payment dialog. No listener is given for the cancel button.
     */
    private void showComfirmPayUnactive(String message) {
        dialogConfirm = new MoboDialog(activity, DIALOG_YES_NO, nSquareSize);
        dialogConfirm.setCancelable(true);
        dialogConfirm.setYesNoListener(new View.OnClickListener() {
            // Ok - kich hoat
            public void onClick(View v) {
                if (onSdkNotify != null) {
                    onSdkNotify.onSdkNotify(VERSION_BUILD, 106, PaymentSDKProperties.getInstance().getMoboID());
                }
                closePaymentDialog(false);
            }
        }, null);
        String canceltext = activity.getResources().getString(ResourceHelper.getStringId("paymentsdk_dialog_tieptucnaptien"));
        String oktext = activity.getResources().getString(ResourceHelper.getStringId("paymentsdk_dialog_kichhoat"));
        String titletext = activity.getResources().getString(ResourceHelper.getStringId("paymentsdk_dialog_canhbao"));
        dialogConfirm.setCancelText(canceltext);
        dialogConfirm.setOkText(oktext);
        dialogConfirm.setTitle(titletext);
        dialogConfirm.setMessage(message);
        dialogConfirm.show();
    }

    /**
     * Confirms an SMS payment. On yes, the phone and body go to sendSMS, whatever the mode.
     */
    private void showComfirmSMSDialog(String message, final String _phone, final String _body) {
        dialogConfirm = new MoboDialog(activity, DIALOG_YES_NO, nSquareSize);
        dialogConfirm.setCancelable(true);
        dialogConfirm.setYesNoListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!isMopay) {
                    sendSMS(_phone, _body);
                } else {
                    sendSMS(_phone, _body);
                }
            }
        }, new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
        dialogConfirm.setMessage(message);
        dialogConfirm.show();
    }

    private void showInfoDialog(String message) {
        // Each info dialog replaces the dialogConfirm reference; its OK listener does nothing
        // beyond closing.
        dialogConfirm = new MoboDialog(activity, DIALOG_OK, nSquareSize);
        dialogConfirm.setCancelable(true);
        dialogConfirm.setOKListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
        dialogConfirm.setMessage(message);
        dialogConfirm.show();
    }

    private void showLoading() {
        String message = activity.getResources().getString(ResourceHelper.getStringId("paymentsdk_dialog_dangtai"));
        // A waiting dialog that is already showing only gets new text, so nested calls don't stack
        // dialogs. Unlike the message overload, this version sets no auto-hide.
        if (dlWaiting != null && dlWaiting.isShowing()) {
            dlWaiting.setMessage(message);
        } else {
            dlWaiting = new MoboDialog(activity, DIALOG_WAITING, nSquareSize);
            dlWaiting.setMessage(message);
            dlWaiting.show();
        }
    }

    private void showLoading(String message) {
        if (dlWaiting != null && dlWaiting.isShowing()) {
            dlWaiting.setMessage(message);
        } else {
            dlWaiting = new MoboDialog(activity, DIALOG_WAITING, nSquareSize);
            dlWaiting.setMessage(message);
            dlWaiting.show();
            // Only a newly created waiting dialog schedules the auto-hide, so a callback that
            // never comes cannot leave it open for good. Reusing a showing dialog posts nothing
            // new.
            runnableWaiting = new Runnable() {
                @Override
                public void run() {
                    Log.debug("HandlerWaiting hideLoading");
                    hideLoading();
                }
            };
            HandlerWaiting.postDelayed(runnableWaiting, 20000); // 20s
        }
    }

    private void hideLoading() {
        if (dlWaiting != null) {
            // The pending auto-hide is cancelled before dismissing, so a later dialog is not
            // closed by an old timer. dlWaiting must already exist, because dismiss is called on
            // it directly.
            HandlerWaiting.removeCallbacks(runnableWaiting);
        }
        dlWaiting.dismiss();
    }

    private void showNetworkErrorDialog() {
        dialogConfirm = new MoboDialog(activity, DIALOG_OK, nSquareSize);
        dialogConfirm.setCancelable(true);
        dialogConfirm.setOKListener(new View.OnClickListener() {
            public void onClick(View v) {
                // On OK, a device that is online again notifies the host with -4 and
                // "DOMAIN_FAIL". An offline device notifies nothing.
                if (Utilities.checkNetworkConnected(activity, false)) {
                    if (onSdkNotify != null) {
                        onSdkNotify.onSdkNotify(VERSION_BUILD, -4, "DOMAIN_FAIL");
                    }
                }
            }
        });
        String message = activity.getResources().getString(ResourceHelper.getStringId("paymentsdk_dialog_khongtheketnoimaychu"));
        dialogConfirm.setMessage(message);
        dialogConfirm.show();
    }

    /**
     * Reads the card at pos. Its input string picks the fields: containing "serial" shows the
     * serial row and containing "pin" shows the PIN row, so "serial,pin" shows both plus the
     * divider. A keyboard_state of "number" gives numeric keyboards.
     */
    private void setInputTypeForCard() {
        final PaymentItemModel cardModel = (PaymentItemModel) paymentModel.items[mapIndex(KEY_SCREEN_CARDMOBILE)];
        cardModel.items[pos].getCard();
        String keyboard_state = cardModel.items[pos].getKeyboardState();
        String input = cardModel.items[pos].getInput();
        if (input.indexOf("serial") < 0) {
            llSeri.setVisibility(View.GONE);
        } else {
            llSeri.setVisibility(View.VISIBLE);
        }

        if (input.indexOf("pin") < 0) {
            llPin.setVisibility(View.GONE);
        } else {
            llPin.setVisibility(View.VISIBLE);
        }
        if (llSeri.getVisibility() == View.VISIBLE && llPin.getVisibility() == View.VISIBLE) {
            fraSeriPinLine.setVisibility(View.VISIBLE);
        } else {
            fraSeriPinLine.setVisibility(View.GONE);
        }
        if ("number".equals(keyboard_state)) {
            editSeri.setInputType(InputType.TYPE_CLASS_NUMBER);
            editCodePin.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            editSeri.setInputType(InputType.TYPE_CLASS_TEXT);
            editCodePin.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        // Both fields are cleared so text typed for another card does not carry over.
        editSeri.setText("");
        editCodePin.setText("");
    }

    /**
     * Points paymentModel at mopayModel and refills listPayment in place, the same list object the
     * adapter holds, then rebinds it. From here mapIndex and row taps index the Mopay items.
     */
    private void setMopayList() {
        paymentModel = mopayModel;
        tvListHeader.setText(paymentModel.getDescription());
        listPayment.clear();
        PaymentListModel model;
        for (int i = 0; i < paymentModel.len; i++) {
            model = new PaymentListModel();
            model.sTitle = paymentModel.items[i].getTitle();
            model.sIcon = "";
            model.nImageLogoID = paymentModel.items[i].getImageLogoID();
            listPayment.add(model);
        }
        adapter.setLists(listPayment);
    }

    /**
     * Points paymentModel back at payModel and builds a new listPayment without handing it to the
     * adapter. switchMainView does the binding, so callers run it straight after.
     */
    private void setPaymentList() {
        paymentModel = payModel;
        tvListHeader.setText(paymentModel.getDescription());
        lvContent.setOnItemClickListener(mItemClickListener);
        listPayment = new ArrayList<PaymentListModel>();
        PaymentListModel model;
        for (int i = 0; i < paymentModel.len; i++) {
            model = new PaymentListModel();
            model.sTitle = paymentModel.items[i].getTitle();
            model.sIcon = "";
            model.nImageLogoID = paymentModel.items[i].getImageLogoID();
            listPayment.add(model);
        }
    }

    /**
     * Back step from the card-input form to the bank amount form; the keyboard is hidden first so
     * it does not stay over the form.
     */
    private void switchBank() {
        hideSoftKeyboard();
        svBankCardInput.setVisibility(View.GONE);
        relaBankCardOTP.setVisibility(View.GONE);
        relaBank.setVisibility(View.VISIBLE);
    }

    /**
     * clearText is false when coming back from the OTP step, so the card data already typed stays
     * in place.
     */
    private void switchBankCardInputInfo(boolean clearText) {
        hideSoftKeyboard();
        if (clearText) {
            editBankCardInput_number.setText("");
            editBankCardInput_name.setText("");
            etBankCardInput_year.setText("");
            etBankCardInput_month.setText("");
        }
        relaBankCardOTP.setVisibility(View.GONE);
        relaBank.setVisibility(View.GONE);
        svBankCardInput.setVisibility(View.VISIBLE);
    }

    /**
     * Third bank step; the OTP field starts empty on every visit.
     */
    private void switchBankCardOTP() {
        editBankCardOTP_pass.setText("");
        svBankCardInput.setVisibility(View.GONE);
        relaBank.setVisibility(View.GONE);
        relaBankCardOTP.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the amount form for the bank at pos over the sub-list. The shown amount is cleared, so
     * a new one must be picked before confirming.
     */
    private void switchBankingPriceView() {
        isSelectedItem = true;
        preTitle = tvSubTitle.getText().toString();
        tvSubTitle.setText(listBank.get(pos).sTitle);
        tvBankDisplayMoney.setText("");
        lvContent.setVisibility(View.GONE);
        relaCard.setVisibility(View.GONE);
        relaBank.setVisibility(View.VISIBLE);
    }

    private void switchMainView() {
        // In Mopay mode this returns to the Mopay list instead. Callers that want the main list
        // clear isMopay and call setPaymentList first.
        if (isMopay) {
            setMopayList();
            switchMopaySubView(mopayTitle);
        } else {
            isMycoinsView = false;
            isSelectedItem = false;
            isPayListPromotion = false;
            isMopay = false;

            wvWapsite.setVisibility(View.GONE);

            rlMainTitle.setVisibility(View.VISIBLE);
            rlSubTitle.setVisibility(View.INVISIBLE);
            rlFooterSub.setVisibility(View.GONE);
            rlFooterRateList.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rlFooter.getLayoutParams();
            // Footer height on the main list is 60 design units; sub-screens use 90.
            layoutParams.height = getPX(60);
            rlFooter.setLayoutParams(layoutParams);

            tvMainTitle.setTextColor(0xff3e3e3e);
            llHeaderMoboID.setVisibility(View.VISIBLE);
            ivHeaderLogoMopay.setImageResource(ResourceHelper.getDrawableId("sdk_payment_ico_logo"));

            lvContent.setVisibility(View.VISIBLE);
            lvContent.setHeaderDividersEnabled(true);
            tvListHeader.setHeight(getPX(72));
            adapter.setLists(listPayment);
            adapter.setType(TYPE_SCREEN_PAYMENT, KEY_SCREEN_PAYMENT);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the Mopay list as a sub-screen. adapter.type stays TYPE_SCREEN_PAYMENT, so taps go
     * through the main-list branch, while isMopay makes mapIndex search mopayModel.
     */
    private void switchMopaySubView(String title) {
        isMopay = true;
        mopayTitle = title;

        rlMainTitle.setVisibility(View.INVISIBLE);
        rlSubTitle.setVisibility(View.VISIBLE);
        rlFooterRateList.setVisibility(View.INVISIBLE);
        rlFooterSub.setVisibility(View.VISIBLE);
        rlFooterPromotion.setVisibility(View.GONE);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rlFooter.getLayoutParams();
        layoutParams.height = getPX(90);
        rlFooter.setLayoutParams(layoutParams);

        lvContent.setVisibility(View.VISIBLE);
        lvContent.setHeaderDividersEnabled(true);
        tvListHeader.setHeight(getPX(72));
        tvSubTitle.setText(title);
        adapter.setType(TYPE_SCREEN_PAYMENT, KEY_SCREEN_PAYMENT);
        adapter.notifyDataSetChanged();
    }

    /**
     * Result screen after a payment. data is a JSON string with credit and message, plus currency
     * or unit; currency wins when both exist. An empty warning_message_after fills llMyCoins;
     * otherwise rlUnActive shows the warning and a single HTML line, and verifyDownloadMoboIDInfo
     * starts.
     */
    private void switchMyCoinsView(String title, String data) {
        isMycoinsView = true;
        preTitle = tvSubTitle.getText().toString();
        tvSubTitle.setText(title);
        relaCard.setVisibility(View.GONE);
        lvContent.setVisibility(View.GONE);
        relaBankCardOTP.setVisibility(View.GONE);
        if (TextUtils.isEmpty(paymentModel.getWarning_message_after())) {
            llMyCoins.setVisibility(View.VISIBLE);
            try {
                JSONObject dataJson = new JSONObject(data);
                tvMyCoins.setText(dataJson.getString("credit"));
                tvCoinMessage.setText(dataJson.getString("message"));
                if (dataJson.has("currency")) {
                    tvDescCoin.setText(dataJson.getString("currency"));
                } else if (dataJson.has("unit")) {
                    tvDescCoin.setText(dataJson.getString("unit"));
                } else {
                    tvDescCoin.setText("");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            rlUnActive.setVisibility(View.VISIBLE);
            tvUnActiveWarning.setText(Html.fromHtml(paymentModel.getWarning_message_after()));
            try {
                JSONObject dataJson = new JSONObject(data);
                String msg = "";
                // Example: {"message":"Balance","credit":"500","unit":"coins"} gives "Balance
                // <b>500</b> coins", with the credit shown in bold by Html.fromHtml.
                msg = dataJson.getString("message") + " <b>" + dataJson.getString("credit") + "</b> ";
                if (dataJson.has("currency")) {
                    msg += dataJson.getString("currency");
                } else if (dataJson.has("unit")) {
                    msg += dataJson.getString("unit");
                }
                tvDescCoinUnActive.setText(Html.fromHtml(msg));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Load QR
            verifyDownloadMoboIDInfo(PaymentSDKProperties.getInstance().getMoboID());
        }
    }

    private void switchRatelistView() {
        // With zero rate groups nothing changes and the current screen stays. Otherwise
        // adapter.type becomes TYPE_SCREEN_RATELIST, so back hides the table.
        int nItem = rateListModel.itemsLen;
        if (nItem == 0) {
            // Empty
        } else {
            initRateList();
            adapter.type = TYPE_SCREEN_RATELIST;

            rlMainTitle.setVisibility(View.INVISIBLE);
            rlSubTitle.setVisibility(View.VISIBLE);
            rlFooterSub.setVisibility(View.VISIBLE);
            rlFooterRateList.setVisibility(View.INVISIBLE);
            rlFooterPromotion.setVisibility(View.GONE);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rlFooter.getLayoutParams();
            layoutParams.height = getPX(90);
            rlFooter.setLayoutParams(layoutParams);

            lvContent.setVisibility(View.GONE);
            rlRateList.setVisibility(View.VISIBLE);
            tvSubTitle.setText(paymentModel.getRate());
        }
    }

    /**
     * Fills the drop-down with each group's title and preselects group 0. At least one group is
     * needed, which switchRatelistView checks before calling.
     */
    private void initRateList() {
        final String[] values = new String[rateListModel.itemsLen];
        for (int i = 0; i < rateListModel.itemsLen; i++) {
            values[i] = rateListModel.items[i].getTitle();
        }
        ArrayAdapter adapterLocal = new ArrayAdapter(activity, ResourceHelper.getLayoutId("ratelist_item"), ResourceHelper.getIdId("tvMoney"),
                values);
        lvRateList_Money.setAdapter(adapterLocal);
        lvRateList_Money.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                tvRateList_selectText.setText((values[position]).toString()); // Display
                lvRateList_Money.setVisibility(View.GONE);
                selectRateList(position);
            }
        });
        // Init
        tvRateList_selectText.setText(rateListModel.items[0].getTitle());
        selectRateList(0);
    }

    /**
     * Rebuilds the table for one rate group: each row is message, a one-pixel-wide divider, then
     * description. An out-of-range position leaves the table empty.
     */
    private void selectRateList(int position) {
        int nEnd = rateListModel.itemsLen;
        tbRateList_Money.removeAllViews();
        if (position < nEnd) {
            int nLen = rateListModel.items[position].itemsLen;
            for (int i = 0; i < nLen; i++) {
                // i always stays below nLen, so i % nLen is just i.
                RateItemModel item = rateListModel.items[position].items[i % nLen];
                TableRow tableRow = new TableRow(activity);

                // Odd rows get the border_ratio background, which stripes the table: row 0 plain,
                // row 1 drawn, row 2 plain.
                if (i % 2 == 1) {
                    tableRow.setBackgroundResource(ResourceHelper.getDrawableId("border_ratio"));
                }
                tableRow.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT));

                TextView tvTableChangeMoneyRowSoTien = new TextView(activity);
                tvTableChangeMoneyRowSoTien.setText(item.getMessage());
                tvTableChangeMoneyRowSoTien.setTypeface(regular_font);
                tvTableChangeMoneyRowSoTien.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(32));
                tvTableChangeMoneyRowSoTien.setTextColor(0xff3d3d3d);
                tvTableChangeMoneyRowSoTien.setHeight(getPX(60));
                tvTableChangeMoneyRowSoTien.setSingleLine();
                tvTableChangeMoneyRowSoTien.setGravity(Gravity.CENTER);
                tvTableChangeMoneyRowSoTien
                        .setLayoutParams(new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));

                DisplayMetrics metrics = activity.getApplicationContext().getResources().getDisplayMetrics();
                // Divider width is about 1 dp, rounded: density 2.0 gives (int) 2.5 = 2 px, 1.5
                // gives 2 px and 0.75 gives 1 px.
                int DIVIDED_SIZE = (int) (1.0f * metrics.density + 0.5f);
                View divSoTien = new View(activity);
                divSoTien.setLayoutParams(new TableRow.LayoutParams(DIVIDED_SIZE, LayoutParams.MATCH_PARENT));
                divSoTien.setBackgroundColor(Color.parseColor("#b1bcbe"));

                TextView tvTableChangeMoneyRowTienGame = new TextView(activity);
                tvTableChangeMoneyRowTienGame.setText(item.getDescription());
                tvTableChangeMoneyRowTienGame.setTypeface(regular_font);
                tvTableChangeMoneyRowTienGame.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(32));
                tvTableChangeMoneyRowTienGame.setTextColor(0xff3d3d3d);
                tvTableChangeMoneyRowTienGame.setHeight(getPX(60));
                tvTableChangeMoneyRowTienGame.setSingleLine();
                tvTableChangeMoneyRowTienGame.setGravity(Gravity.CENTER);
                tvTableChangeMoneyRowTienGame.setLayoutParams(new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT,
                                1.0f));

                tableRow.addView(tvTableChangeMoneyRowSoTien);
                tableRow.addView(divSoTien);
                tableRow.addView(tvTableChangeMoneyRowTienGame);

                TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT);
                tbRateList_Money.addView(tableRow, layoutParams);
            }

        }
    }

    /**
     * adapter.type becomes TYPE_SCREEN_WALLET, so back runs the wallet branch. The title comes
     * from the main-list row at pos, the row that was tapped.
     */
    private void switchWalletView() {
        adapter.type = TYPE_SCREEN_WALLET;
        preTitle = tvSubTitle.getText().toString();
        tvSubTitle.setText(listPayment.get(pos).sTitle);
        svWallet.setVisibility(View.VISIBLE);
        lvContent.setVisibility(View.GONE);

        // Set data
        tvMoPayWallet_Name.setText(walletModel.accountModel.getFullname());
        String strBalance = walletModel.getBalance();
        tvMoPayWallet_Price.setText(strBalance.trim());
        imageLoader.DisplayImage(walletModel.accountModel.getAvatar(), ivMoPayWallet_Avatar);
        // The converted amount starts at 0 until the TextWatcher on editMoPayWallet_Price computes
        // it from typed text.
        tvMoPayWallet_Money.setText("0" + " " + walletModel.exchangeModel.getUnit());
        editMoPayWallet_Price.setText("");
    }

    /**
     * Turns the list into the sub-list for one payment row. adapter.setType stores the row index,
     * and mItemClickListener and the back handler compare that index with mapIndex.
     */
    private void switchSubView(int index, String type) {
        rlMainTitle.setVisibility(View.INVISIBLE);
        rlSubTitle.setVisibility(View.VISIBLE);
        rlFooterSub.setVisibility(View.VISIBLE);
        rlFooterRateList.setVisibility(View.INVISIBLE);
        rlFooterPromotion.setVisibility(View.GONE);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rlFooter.getLayoutParams();
        layoutParams.height = getPX(90);
        rlFooter.setLayoutParams(layoutParams);

        lvContent.setHeaderDividersEnabled(false);
        // Height 0 hides the header, but it still takes position 0, so pos = position - 1 still
        // holds.
        tvListHeader.setHeight(0);
        tvSubTitle.setText(listPayment.get(index).sTitle);
        adapter.setType(index, type);
        adapter.notifyDataSetChanged();
    }

    /**
     * Asks the host for a new order: shows a waiting dialog with the 20-second auto-hide and
     * notifies code 3 with paymentID. With no listener it does nothing at all.
     */
    private void getGameInfoWithNewOrderID(String paymentID) {
        if (onSdkNotify != null) {
            String message = activity.getResources().getString(ResourceHelper.getStringId("paymentsdk_dialog_taophienthanhtoan"));
            showLoading(message);
            onSdkNotify.onSdkNotify(VERSION_BUILD, 3, paymentID);
        }
    }

    /**
     * Replaces the three base addresses and the listener. openPaymentDialog later overwrites the
     * listener with its own argument.
     */
    public void setDomainName(String domain_name, String mopay_dn, String graph_domain, OnSdkNotify onsdkNotify) {
        DOMAIN_NAME = domain_name;
        MOPAY_DN = mopay_dn;
        GRAPH_DOMAIN = graph_domain;
        onSdkNotify = onsdkNotify;
    }

    /**
     * Second step of the in-dialog bank flow. It sends the order_value from verifyBank_CreateOrder
     * with the card fields, and code 200062 opens the OTP form.
     */
    private void verifyBank_CheckOut(String _order_value, String _cardnumber, String _cardname, String _cardyear,
            String _cardmonth) {
        String domain_name = DOMAIN_NAME;
        String api = "payment_bank_checkout";
        if (isMopay) {
            domain_name = MOPAY_DN;
        }
        // Every endpoint uses this form. apiArgs starts as "payment" plus the function name, then
        // gets each argument in the order it joins the URL, and getAPI signs the result.
        String URL = domain_name + "/v2?control=payment&func=" + api;
        String apiArgs = "payment" + api;
        // Each value is encoded once and used in both apiArgs and the URL. getAPI decodes the
        // joined string again before hashing, so the token covers the raw values.
        _cardnumber = Utilities.encodeParam(_cardnumber);
        _cardname = Utilities.encodeParam(_cardname);
        _cardyear = Utilities.encodeParam(_cardyear);
        _cardmonth = Utilities.encodeParam(_cardmonth);
        apiArgs += _order_value + _cardnumber + _cardname + _cardyear + _cardmonth;
        // Promotion payments sign the raw JSON string but send it encoded in the URL.
        if (isPayListPromotion) {
            apiArgs += jsonUserInput.toString();
            apiArgs += proItemModel.getServiceID();
        }
        URL += "&order_value=" + _order_value;
        URL += "&cardnumber=" + _cardnumber;
        URL += "&cardname=" + _cardname;
        URL += "&cardyear=" + _cardyear;
        URL += "&cardmonth=" + _cardmonth;
        if (isPayListPromotion) {
            URL += "&data=" + Utilities.encodeParam(jsonUserInput.toString());
            URL += "&service_id=" + proItemModel.getServiceID();
        }

        final String urlLink = getAPI(URL, apiArgs);

        showLoading();
        VerifyURLProvider providerVerify = new VerifyURLProvider();
        providerVerify.setUrl(urlLink);
        providerVerify.getData(new BaseProvider.DataReceivedHandler() {

            @Override
            public void onDataReceived(BaseModel models) {
                hideLoading();
                if (models != null) {
                    VerifyModel vModel = (VerifyModel) models;
                    if (vModel.getInt("code") == 200062) {
                        switchBankCardOTP();
                    } else {
                        // Only the URL part before "&cardnumber=" is sent to the log, so the card
                        // fields and signing parameters stay out of it.
                        Log.sendLog("Payment: " + urlLink.substring(0, urlLink.indexOf("&cardnumber=")), "Fail reason = " + vModel.getString("desc"));
                        Log.debug("verifyBank_CheckOut Fail: " + vModel.getString("desc"));
                        // Codes 104 and 106 go to the host with the server message and close the
                        // dialog. Any other failure shows the message from the response's data.
                        if (vModel.getInt("code") == 104 || vModel.getInt("code") == 106) {
                            if (onSdkNotify != null) {
                                onSdkNotify.onSdkNotify(VERSION_BUILD, vModel.getInt("code"), vModel.getString("message"));
                            }
                            closePaymentDialog(false);
                        } else {
                            showInfoDialog(vModel.getStringOnData("message"));
                        }
                    }
                }
            }

            @Override
            public void onNetworkError() {
                hideLoading();
                showNetworkErrorDialog();
            }
        });
    }

    /**
     * Last step of the in-dialog bank flow. It sends the order_value with the OTP, and code 200064
     * shows the result screen with the response data.
     */
    private void verifyBank_ConfirmOTP(String _order_value, String _otp_user) {
        String domain_name = DOMAIN_NAME;
        String api = "payment_bank_confirm";
        if (isMopay) {
            domain_name = MOPAY_DN;
        }

        String URL = domain_name + "/v2?control=payment&func=" + api;
        String apiArgs = "payment" + api;
        _order_value = Utilities.encodeParam(_order_value);
        _otp_user = Utilities.encodeParam(_otp_user);
        apiArgs += _order_value + _otp_user;
        if (isPayListPromotion) {
            apiArgs += jsonUserInput.toString();
            apiArgs += proItemModel.getServiceID();
        }
        URL += "&order_value=" + _order_value;
        URL += "&otp_user=" + _otp_user;
        if (isPayListPromotion) {
            URL += "&data=" + Utilities.encodeParam(jsonUserInput.toString());
            URL += "&service_id=" + proItemModel.getServiceID();
        }

        final String urlLink = getAPI(URL, apiArgs);

        showLoading();
        VerifyURLProvider providerVerify = new VerifyURLProvider();
        providerVerify.setUrl(urlLink);
        providerVerify.getData(new BaseProvider.DataReceivedHandler() {

            @Override
            public void onDataReceived(BaseModel models) {
                hideLoading();
                if (models != null) {
                    VerifyModel vModel = (VerifyModel) models;
                    if (vModel.getInt("code") == 200064) {
                        Log.debug("verifyBank_ConfirmOTP ok: " + vModel.getString("desc"));
                        String message = activity.getResources().getString(ResourceHelper.getStringId("paymentsdk_dialog_thongbao"));
                        // Display info
                        switchMyCoinsView(message, vModel.getString("data"));
                    } else {
                        Log.sendLog("Payment: " + urlLink, "Fail reason = " + vModel.getString("desc"));
                        Log.debug("verifyBank_ConfirmOTP Fail: " + vModel.getString("desc"));
                        if (vModel.getInt("code") == 104 || vModel.getInt("code") == 106) {
                            if (onSdkNotify != null) {
                                onSdkNotify.onSdkNotify(VERSION_BUILD, vModel.getInt("code"), vModel.getString("message"));
                            }
                            closePaymentDialog(false);
                        } else {
                            showInfoDialog(vModel.getStringOnData("message"));
                        }
                    }
                }
            }

            @Override
            public void onNetworkError() {
                hideLoading();
                showNetworkErrorDialog();
            }
        });
    }

    /**
     * First step of the in-dialog bank flow. It creates an order for the bank type, code and
     * amount; code 200060 opens the card form.
     */
    private void verifyBank_CreateOrder(String _type, String _code, String _amount) {
        String domain_name = DOMAIN_NAME;
        String api = "payment_bank_create_order";
        if (isMopay) {
            domain_name = MOPAY_DN;
        }
        String URL = domain_name + "/v2?control=payment&func=" + api;
        String apiArgs = "payment" + api;
        Log.debug("Bank type: " + _type);
        Log.debug("Bank code: " + _code);
        Log.debug("Bank amount: " + _amount);

        _type = Utilities.encodeParam(_type);
        _code = Utilities.encodeParam(_code);
        _amount = Utilities.encodeParam(_amount);
        apiArgs += _type + _code + _amount;
        if (isPayListPromotion) {
            apiArgs += jsonUserInput.toString();
            apiArgs += proItemModel.getServiceID();
        }
        URL += "&type=" + _type;
        URL += "&code=" + _code;
        URL += "&amount=" + _amount;
        if (isPayListPromotion) {
            URL += "&data=" + Utilities.encodeParam(jsonUserInput.toString());
            URL += "&service_id=" + proItemModel.getServiceID();
        }

        final String urlLink = getAPI(URL, apiArgs);

        showLoading();
        VerifyURLProvider providerVerify = new VerifyURLProvider();
        providerVerify.setUrl(urlLink);
        providerVerify.getData(new BaseProvider.DataReceivedHandler() {

            @Override
            public void onDataReceived(BaseModel models) {
                hideLoading();
                if (models != null) {
                    VerifyModel vModel = (VerifyModel) models;
                    if (vModel.getInt("code") == 200060) {
                        // Input info
                        String order_value = vModel.getStringOnData("order_value");
                        Log.debug("Bank Success, order_value=" + order_value);
                        // The order_value lives in the card-number field's tag.
                        // checkBank_InputCardInfo and checkBank_InputCardOTP read it from there
                        // for the next two requests.
                        editBankCardInput_number.setTag(order_value);
                        switchBankCardInputInfo(true);
                    } else {
                        Log.sendLog("Payment: " + urlLink, "Fail reason = " + vModel.getString("desc"));
                        Log.debug("verifyBank_CreateOrder Fail: " + vModel.getString("desc"));
                        if (vModel.getInt("code") == 104 || vModel.getInt("code") == 106) {
                            if (onSdkNotify != null) {
                                onSdkNotify.onSdkNotify(VERSION_BUILD, vModel.getInt("code"), vModel.getString("message"));
                            }
                            closePaymentDialog(false);
                        } else {
                            showInfoDialog(vModel.getStringOnData("message"));
                        }
                    }
                }
            }

            @Override
            public void onNetworkError() {
                hideLoading();
                showNetworkErrorDialog();
            }
        });
    }

    /**
     * Builds a signed request for the mobo ID's QR image on the graph service. The URL, a dialog
     * with the hotline and the ID, and the file name "<moboid>.jpg" go to
     * Utilities.DownloadAndSaveFileToSDCard.
     */
    private void verifyDownloadMoboIDInfo(String moboid) {
        String URL = GRAPH_DOMAIN + "/qr/" + moboid;
        String api = "qr";
        String URL_api = URL + "?control=payment&func=" + api;
        String apiArgs = "payment" + api;

        final String urlLink = getAPI(URL_api, apiArgs);
        Dialog customDialog = new Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
        customDialog.setContentView(ResourceHelper.getLayoutId("moboid_dialog"));
        // Dialog is as wide as the square and three quarters as tall: with nSquareSize 972 that is
        // 972 by 729.
        customDialog.getWindow().setLayout(nSquareSize, nSquareSize - nSquareSize / 4);

        TextView tv_hot_line_value = (TextView) customDialog.findViewById(ResourceHelper.getIdId("tv_hot_line_value"));
        TextView tv_moboid_value = (TextView) customDialog.findViewById(ResourceHelper.getIdId("tv_moboid_value"));
        tv_hot_line_value.setText(paymentModel.getHotline());
        tv_moboid_value.setText(moboid);

        // The dialog is shown and cancelled at once, so it is already closed when it reaches the
        // download helper.
        customDialog.show();
        customDialog.cancel();
        Utilities.DownloadAndSaveFileToSDCard(customDialog, urlLink, moboid + ".jpg");
    }

    /**
     * Fetches the rate table for strId; the footer passes an empty string. On code 110 the data
     * becomes rateListModel and the table shows. Other codes are only logged.
     */
    private void verifyRateList(final String strId) {
        String domain_name = DOMAIN_NAME;
        String api = "get_payment_exchange";
        String URL = domain_name + "/v2?control=payment&func=" + api;
        String apiArgs = "payment" + api;
        apiArgs += strId;
        URL += "&type=" + strId;

        final String urlLink = getAPI(URL, apiArgs);
        showLoading();
        VerifyURLProvider providerVerify = new VerifyURLProvider();
        providerVerify.setUrl(urlLink);
        providerVerify.getData(new BaseProvider.DataReceivedHandler() {
            @Override
            public void onDataReceived(BaseModel models) {
                hideLoading();
                if (models != null) {
                    VerifyModel vModel = (VerifyModel) models;
                    if (vModel.getInt("code") == VERIFY_SUCCESS) {
                        // Bad JSON is only printed, and the screen stays as it was.
                        try {
                            rateListModel = new RateListModel(vModel.getString("data"));
                            switchRatelistView();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        Log.debug("ratelist: " + vModel.getString("data"));
                    } else {
                        Log.debug("ratelist fail: " + vModel.getString("data"));
                    }
                }
            }

            @Override
            public void onNetworkError() {
                hideLoading();
                showNetworkErrorDialog();
            }
        });
    }

    private void verifyWalletGetBalance() {
        String domain_name = MOPAY_DN;
        String api = "balance";
        String URL = domain_name + "/v2?control=payment&func=" + api;

        String apiArgs = "payment" + api;
        // Sent as the text "true" in both the signed string and the URL.
        boolean infomation = true;
        apiArgs += infomation;
        URL += "&infomation=" + infomation;

        // Always signed with getAPI_Mopay and sent to MOPAY_DN, whatever isMopay holds.
        final String urlLink = getAPI_Mopay(URL, apiArgs);

        showLoading();
        VerifyURLProvider providerVerify = new VerifyURLProvider();
        providerVerify.setUrl(urlLink);
        providerVerify.getData(new BaseProvider.DataReceivedHandler() {
            @Override
            public void onDataReceived(BaseModel models) {
                hideLoading();
                if (models != null) {
                    VerifyModel vModel = (VerifyModel) models;
                    if (vModel.getInt("code") == VERIFY_SUCCESS) {
                        try {
                            walletModel = new WalletModel(vModel.getString("data"));
                            switchWalletView();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        Log.debug("wallet: " + vModel.getString("data"));
                    } else {
                        Log.debug("wallet fail: " + vModel.getString("data"));
                    }
                }
            }

            @Override
            public void onNetworkError() {
                hideLoading();
                showNetworkErrorDialog();
            }
        });
    }

    /**
     * Exchanges the typed credit through the Mopay service. On code 110 the wallet form closes and
     * the result screen shows; otherwise the data message appears in an info dialog.
     */
    private void verifyWalletExchangeCredit(String credit) {
        String domain_name = MOPAY_DN;
        String api = "exchange_credit";
        String URL = domain_name + "/v2?control=payment&func=" + api;

        String apiArgs = "payment" + api;
        apiArgs += credit;
        URL += "&credit=" + credit;

        final String urlLink = getAPI_Mopay(URL, apiArgs);

        showLoading();
        VerifyURLProvider providerVerify = new VerifyURLProvider();
        providerVerify.setUrl(urlLink);
        providerVerify.getData(new BaseProvider.DataReceivedHandler() {
            @Override
            public void onDataReceived(BaseModel models) {
                hideLoading();
                if (models != null) {
                    VerifyModel vModel = (VerifyModel) models;
                    if (vModel.getInt("code") == VERIFY_SUCCESS) {
                        svWallet.setVisibility(View.GONE);
                        String message = activity.getResources().getString(ResourceHelper.getStringId("paymentsdk_dialog_thongbao"));
                        // Display info
                        switchMyCoinsView(message, vModel.getString("data"));

                        Log.debug("wallet: " + vModel.getString("data"));
                    } else {
                        Log.debug("wallet fail: " + vModel.getString("data"));
                        showInfoDialog(vModel.getStringOnData("message"));
                    }
                }
            }

            @Override
            public void onNetworkError() {
                hideLoading();
                showNetworkErrorDialog();
            }
        });
    }

    /**
     * Fetches the amount list for the bank at pos from the Mopay service. On code 110 it replaces
     * that bank's prices, then opens the amount form.
     */
    private void verifyWalletBankingPrice() {
        String bankCode = ((PaymentItemModel) paymentModel.items[mapIndex(KEY_SCREEN_BANK)]).items[pos].getCode();
        String domain_name = MOPAY_DN;
        String api = "get_banking_price";

        String URL = domain_name + "/v2?control=payment&func=" + api;
        String apiArgs = "payment" + api;
        apiArgs += bankCode;
        URL += "&bank_code=" + bankCode;

        final String urlLink = getAPI_Mopay(URL, apiArgs);

        showLoading();
        VerifyURLProvider providerVerify = new VerifyURLProvider();
        providerVerify.setUrl(urlLink);
        providerVerify.getData(new BaseProvider.DataReceivedHandler() {
            @Override
            public void onDataReceived(BaseModel models) {
                hideLoading();
                if (models != null) {
                    VerifyModel vModel = (VerifyModel) models;
                    if (vModel.getInt("code") == VERIFY_SUCCESS) {
                        try {
                            MopayBankPriceModel mopayBankModel = new MopayBankPriceModel(vModel.getString("data"));
                            PaymentItemModel bankModel = (PaymentItemModel) paymentModel.items[mapIndex(KEY_SCREEN_BANK)];
                            // Each price's message is set from the server item's identify value
                            // and its description from the item's message. addListMoney shows the
                            // description and sends the message as the amount.
                            bankModel.pricesLen = mopayBankModel.itemsLen;
                            bankModel.prices = new ItemModel[bankModel.pricesLen];
                            for(int i = 0; i < bankModel.pricesLen; i++) {
                                bankModel.prices[i] = new ItemModel(null);
                                bankModel.prices[i].setMessage(mopayBankModel.items[i].getIdentify());
                                bankModel.prices[i].setDescription(mopayBankModel.items[i].getMessage());
                            }
                            switchBankingPriceView();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        Log.debug("wallet: " + vModel.getString("data"));
                    } else {
                        Log.debug("wallet fail: " + vModel.getString("data"));
                        showInfoDialog(vModel.getStringOnData("message"));
                    }
                }
            }

            @Override
            public void onNetworkError() {
                hideLoading();
                showNetworkErrorDialog();
            }
        });
    }

    /**
     * Card payment. In Mopay mode the request goes to MOPAY_DN with function verify_card instead
     * of payment_card. Serial and PIN are trimmed before encoding.
     */
    private void verifyCard(String _serial, String _pin, String _card) {
        String domain_name = DOMAIN_NAME;
        String api = "payment_card";
        if (isMopay) {
            domain_name = MOPAY_DN;
            api = "verify_card";
        }
        String URL = domain_name + "/v2?control=payment&func=" + api;
        String apiArgs = "payment" + api;
        _serial = Utilities.encodeParam(_serial.trim());
        _pin = Utilities.encodeParam(_pin.trim());
        _card = Utilities.encodeParam(_card);
        apiArgs += _serial + _pin + _card;
        if (isPayListPromotion) {
            apiArgs += jsonUserInput.toString();
            apiArgs += proItemModel.getServiceID();
        }
        URL += "&serial=" + _serial;
        URL += "&pin=" + _pin;
        URL += "&card=" + _card;
        if (isPayListPromotion) {
            URL += "&data=" + Utilities.encodeParam(jsonUserInput.toString());
            URL += "&service_id=" + proItemModel.getServiceID();
        }

        final String urlLink = getAPI(URL, apiArgs);

        showLoading();
        VerifyURLProvider providerVerify = new VerifyURLProvider();
        providerVerify.setUrl(urlLink);
        providerVerify.getData(new BaseProvider.DataReceivedHandler() {
            @Override
            public void onDataReceived(BaseModel models) {
                hideLoading();
                if (models != null) {
                    VerifyModel vModel = (VerifyModel) models;
                    // Both 100010 and 110 count as success and open the result screen with the
                    // response data.
                    if (vModel.getInt("code") == 100010
                            || vModel.getInt("code") == VERIFY_SUCCESS) {
                        Log.debug("Card Success: " + vModel.getString("desc"));
                        String message = activity.getResources().getString(ResourceHelper.getStringId("paymentsdk_dialog_thongbao"));
                        // Display info
                        switchMyCoinsView(message, vModel.getString("data"));
                    } else {
                        // The log gets only the URL before "&serial=", leaving the serial, PIN and
                        // signing parameters out.
                        Log.sendLog("Payment: " + urlLink.substring(0, urlLink.indexOf("&serial=")), "Fail reason = " + vModel.getString("desc"));
                        Log.debug("Card Fail: " + vModel.getString("desc"));
                        if (vModel.getInt("code") == 104 || vModel.getInt("code") == 106) {
                            if (onSdkNotify != null) {
                                onSdkNotify.onSdkNotify(VERSION_BUILD, vModel.getInt("code"), vModel.getString("message"));
                            }
                            closePaymentDialog(false);
                        } else {
                            showInfoDialog(vModel.getStringOnData("message"));
                        }
                    }
                }
            }

            @Override
            public void onNetworkError() {
                hideLoading();
                showNetworkErrorDialog();
            }
        });
    }

    /**
     * Bank payment that ends in a browser. Success codes 100060 and 110 open the returned link and
     * close the dialog. In Mopay mode the function is get_link_banking.
     */
    private void verifyBank(String _type, String _code, String _amount) {
        String domain_name = DOMAIN_NAME;
        String api = "payment_bank";
        if (isMopay) {
            domain_name = MOPAY_DN;
            api = "get_link_banking";
        }
        String URL = domain_name + "/v2?control=payment&func=" + api;
        String apiArgs = "payment" + api;
        Log.debug("Bank type: " + _type);
        Log.debug("Bank code: " + _code);
        Log.debug("Bank amount: " + _amount);

        _type = Utilities.encodeParam(_type);
        _code = Utilities.encodeParam(_code);
        _amount = Utilities.encodeParam(_amount);
        apiArgs += _type + _code + _amount;
        if (isPayListPromotion) {
            apiArgs += jsonUserInput.toString();
            apiArgs += proItemModel.getServiceID();
        }
        // Same three values under different parameter names: bank_type, bank_code and money for
        // Mopay; type, code and amount otherwise.
        if (isMopay) {
            URL += "&bank_type=" + _type;
            URL += "&bank_code=" + _code;
            URL += "&money=" + _amount;
        } else {
            URL += "&type=" + _type;
            URL += "&code=" + _code;
            URL += "&amount=" + _amount;
        }
        if (isPayListPromotion) {
            URL += "&data=" + Utilities.encodeParam(jsonUserInput.toString());
            URL += "&service_id=" + proItemModel.getServiceID();
        }

        final String urlLink = getAPI(URL, apiArgs);

        showLoading();
        VerifyURLProvider providerVerify = new VerifyURLProvider();
        providerVerify.setUrl(urlLink);
        providerVerify.getData(new BaseProvider.DataReceivedHandler() {

            @Override
            public void onDataReceived(BaseModel models) {
                hideLoading();
                if (models != null) {
                    VerifyModel vModel = (VerifyModel) models;
                    if (vModel.getInt("code") == 100060
                            || vModel.getInt("code") == VERIFY_SUCCESS) {
                        Log.debug("Bank Success: " + vModel.getString("desc"));
                        Log.debug("Bank link: " + vModel.getStringOnData("link"));
                        Utilities.openBrowser(activity, vModel.getStringOnData("link"));
                        closePaymentDialog(true);
                    } else {
                        Log.sendLog("Payment: " + urlLink, "Fail reason = " + vModel.getString("desc"));
                        Log.debug("Bank Fail: " + vModel.getString("desc"));
                        // Codes other than 104 and 106 end here after logging, with no dialog.
                        if (vModel.getInt("code") == 104 || vModel.getInt("code") == 106) {
                            if (onSdkNotify != null) {
                                onSdkNotify.onSdkNotify(VERSION_BUILD, vModel.getInt("code"), vModel.getString("message"));
                            }
                            closePaymentDialog(false);
                        }
                    }
                }
            }

            @Override
            public void onNetworkError() {
                hideLoading();
                showNetworkErrorDialog();
            }
        });
    }

    /**
     * Asks the server for SMS details. Code 200070 sends the SMS straight away, code 110 first
     * shows a confirm dialog with the server's message, and other codes follow the usual failure
     * handling.
     */
    private void verifyConfirmSMS(String _service_number) {
        String domain_name = DOMAIN_NAME;
        String api = "get_sms_content";
        if (isMopay) {
            domain_name = MOPAY_DN;
        }
        String URL = domain_name + "/v2?control=payment&func=" + api;
        // The signed string starts with "paymentconfirm" and ends with the text "service_number".
        // The URL carries the number's value under that name.
        String apiArgs = "paymentconfirm";
        if (isPayListPromotion) {
            apiArgs += jsonUserInput.toString();
            apiArgs += proItemModel.getServiceID();
        }
        if (isPayListPromotion) {
            URL += "&data=" + Utilities.encodeParam(jsonUserInput.toString());
            URL += "&service_id=" + proItemModel.getServiceID();
        }
        apiArgs += "service_number";
        URL += "&service_number=" + _service_number;

        final String urlLink = getAPI(URL, apiArgs);

        showLoading();
        VerifyURLProvider providerVerify = new VerifyURLProvider();
        providerVerify.setUrl(urlLink);
        providerVerify.getData(new BaseProvider.DataReceivedHandler() {
            @Override
            public void onDataReceived(BaseModel models) {
                hideLoading();
                if (models != null) {
                    VerifyModel vModel = (VerifyModel) models;
                    if (vModel.getInt("code") == 200070) {
                        String _phone = vModel.getStringOnData("phone");
                        String _content = vModel.getStringOnData("content");
                        Log.debug(_phone + " " + _content);
                        sendSMS(_phone, _content);
                    } else if (vModel.getInt("code") == VERIFY_SUCCESS) {
                        String _phone = vModel.getStringOnData("phone");
                        String _content = vModel.getStringOnData("content");
                        String _message = vModel.getStringOnData("message");
                        showComfirmSMSDialog(_message, _phone, _content);
                    } else {
                        Log.sendLog("Payment: " + urlLink, "Fail reason = " + vModel.getString("desc"));
                        Log.debug("Confirm SMS Fail: " + vModel.getString("desc"));
                        if (vModel.getInt("code") == 104 || vModel.getInt("code") == 106) {
                            if (onSdkNotify != null) {
                                onSdkNotify.onSdkNotify(VERSION_BUILD, vModel.getInt("code"), vModel.getString("message"));
                            }
                            closePaymentDialog(false);
                        } else {
                            showInfoDialog(vModel.getStringOnData("message"));
                        }
                    }
                }
            }

            @Override
            public void onNetworkError() {
                hideLoading();
                showNetworkErrorDialog();
            }
        });
    }

    private void sendSMS(String _phone, String _body) {
        Log.debug("sendSMS to: " + _phone + " with body: " + _body);
        // The phone and body go to PaymentService, built from the current activity.
        PaymentService.getInstance(activity).sendBackgroudSMS(_phone, _body);
    }

    /**
     * Every close path ends here. It notifies the host with code 0 and the mobo ID, then dismisses
     * the main dialog.
     */
    private void closePaymentDialog(boolean bCallBack) {
        if (onSdkNotify != null) {
            onSdkNotify.onSdkNotify(VERSION_BUILD, 0, PaymentSDKProperties.getInstance().getMoboID());
        }
        mainDialog.dismiss();
    }

    /**
     * Side of the square dialog in pixels, set by getSquareSize in openPaymentDialog. sInfoEncode
     * is the encoded payment JSON that every signed request carries as info.
     */
    public int nSquareSize = 0;
    String sInfoEncode = "";

    /**
     * Scales design units on a 640-unit square to pixels. With nSquareSize 972, getPX(60) = 60 *
     * 972 / 640 = 91 after integer division.
     */
    private int getPX(int DP) {
        return (DP * nSquareSize / 640);
    }

    /**
     * Builds the dialog from paymentModel, which getPaymentList sets before calling this. It runs
     * on the main thread, binds every view and listener, adds the list header, then shows the main
     * list.
     */
    private void showPaymentDialog() {
        imageLoader = new ImageLoader(activity, "Icon");
        isPayListPromotion = false;
        isMopay = false;
        // Create custom dialog object
        mainDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        WindowManager.LayoutParams lp = mainDialog.getWindow().getAttributes();
        // Dims the activity behind the dialog to 60 percent.
        lp.dimAmount = 0.6f;
        mainDialog.getWindow().setAttributes(lp);
        mainDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        mainDialog.setContentView(ResourceHelper.getLayoutId("payment_dialog"));
        mainDialog.setCancelable(true);
        // The window is nSquareSize wide and tall; the later getPX sizes are all fractions of that
        // side.
        mainDialog.getWindow().setLayout(nSquareSize, nSquareSize);
        mainDialog.show();

        mainDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                // Only key-down events other than BACK are passed on
                boolean bHandled = true;
                // Back is turned into a click on flBack, so the hardware key and the on-screen
                // back button follow the same path. Key-up events return true and are consumed.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // Button BACK
                        mOnClickListener.onClick(flBack);
                    } else {
                        bHandled = false;
                    }
                }
                return bHandled;
            }
        });

        flBack = (FrameLayout) mainDialog.findViewById(ResourceHelper.getIdId("flBack"));
        flBack.setOnClickListener(mOnClickListener);

        // Views are looked up by name through ResourceHelper, so the payment_dialog layout must
        // define each id; findViewById returns null for a missing one and the next call on it
        // throws.
        lvContent = (ListView) mainDialog.findViewById(ResourceHelper.getIdId("lvContent"));
        relaCard = (RelativeLayout) mainDialog.findViewById(ResourceHelper.getIdId("relaCard"));
        relaBank = (RelativeLayout) mainDialog.findViewById(ResourceHelper.getIdId("relaBank"));
        rlRateList = (RelativeLayout) mainDialog.findViewById(ResourceHelper.getIdId("rlRateList"));
        relaFormInput = (RelativeLayout) mainDialog.findViewById(ResourceHelper.getIdId("relaFormInput"));
        relaFormSelect = (RelativeLayout) mainDialog.findViewById(ResourceHelper.getIdId("relaFormSelect"));
        svBankCardInput = (ScrollView) mainDialog.findViewById(ResourceHelper.getIdId("svBankCardInput"));
        relaBankCardOTP = (RelativeLayout) mainDialog.findViewById(ResourceHelper.getIdId("relaBankCardOTP"));
        rlBankChangeMoney2 = (RelativeLayout) mainDialog.findViewById(ResourceHelper.getIdId("rlBankChangeMoney2"));
        rlBankChangeMoney2.setOnClickListener(mOnClickListener);
        rlRateList_selectbox = (RelativeLayout) mainDialog.findViewById(ResourceHelper.getIdId("rlRateList_selectbox"));
        rlRateList_selectbox.setOnClickListener(mOnClickListener);
        tbRateList_Money = (TableLayout) mainDialog.findViewById(ResourceHelper.getIdId("tbRateList_Money"));
        wvWapsite = (WebView) mainDialog.findViewById(ResourceHelper.getIdId("wvWapsite"));

        ImageView ivClose = (ImageView) mainDialog.findViewById(ResourceHelper.getIdId("ivClose"));
        FrameLayout.LayoutParams laCloseParams = (FrameLayout.LayoutParams) ivClose.getLayoutParams();
        laCloseParams.height = getPX(40);
        ivClose.setLayoutParams(laCloseParams);
        ImageView ivBack = (ImageView) mainDialog.findViewById(ResourceHelper.getIdId("ivBack"));
        FrameLayout.LayoutParams laBackParams = (FrameLayout.LayoutParams) ivBack.getLayoutParams();
        laBackParams.height = getPX(40);
        ivBack.setLayoutParams(laBackParams);
        FrameLayout flClose = (FrameLayout) mainDialog.findViewById(ResourceHelper.getIdId("flClose"));
        flClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                closePaymentDialog(true);
            }
        });
        // Init layout

        // rlHeader
        rlHeader = (RelativeLayout) mainDialog.findViewById(ResourceHelper.getIdId("rlHeader"));
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rlHeader.getLayoutParams();
        layoutParams.height = getPX(88);
        rlHeader.setLayoutParams(layoutParams);

        // rlMainTitle
        rlMainTitle = (RelativeLayout) mainDialog.findViewById(ResourceHelper.getIdId("rlMainTitle"));
        // rlSubTitle
        rlSubTitle = (RelativeLayout) mainDialog.findViewById(ResourceHelper.getIdId("rlSubTitle"));
        // ivHeaderLogoMopay
        ivHeaderLogoMopay = (ImageView) mainDialog.findViewById(ResourceHelper.getIdId("ivHeaderLogoMopay"));
        FrameLayout.LayoutParams laParams = (FrameLayout.LayoutParams) ivHeaderLogoMopay.getLayoutParams();
        laParams.height = getPX(52);
        ivHeaderLogoMopay.setLayoutParams(laParams);

        // tvMainTitle
        tvMainTitle = (TextView) mainDialog.findViewById(ResourceHelper.getIdId("tvMainTitle"));
        // Both titles start from the list title; switchSubView and the detail screens replace the
        // sub-title.
        tvMainTitle.setText(paymentModel.getTitle());
        tvMainTitle.setTypeface(regular_font, Typeface.BOLD);
        tvMainTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(28));
        tvMainTitle.setTextColor(0xff3e3e3e);
        tvMainTitle.setHeight(getPX(38));

        // tvHeaderMoboID
        TextView tvHeaderMoboID = (TextView) mainDialog.findViewById(ResourceHelper.getIdId("tvHeaderMoboID"));
        tvHeaderMoboID.setText("moboID: " + PaymentSDKProperties.getInstance().getMoboID());
        tvHeaderMoboID.setTypeface(regular_font, Typeface.BOLD);
        tvHeaderMoboID.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(20));
        tvHeaderMoboID.setTextColor(0xff8d8d8d);

        TextView tvHeaderMoboID_Start = (TextView) mainDialog.findViewById(ResourceHelper.getIdId("tvHeaderMoboID_Start"));
        tvHeaderMoboID_Start.setTypeface(regular_font, Typeface.BOLD);
        tvHeaderMoboID_Start.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(20));
        tvHeaderMoboID_Start.setTextColor(0xff8d8d8d);

        TextView tvHeaderMoboID_End = (TextView) mainDialog.findViewById(ResourceHelper.getIdId("tvHeaderMoboID_End"));
        tvHeaderMoboID_End.setTypeface(regular_font, Typeface.BOLD);
        tvHeaderMoboID_End.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(20));
        tvHeaderMoboID_End.setTextColor(0xff8d8d8d);

        // ivHeaderSet
        ImageView ivHeaderSet = (ImageView) mainDialog.findViewById(ResourceHelper.getIdId("ivHeaderSet"));
        LinearLayout.LayoutParams laParamsHS = (LinearLayout.LayoutParams) ivHeaderSet.getLayoutParams();
        laParamsHS.height = getPX(24);
        ivHeaderSet.setLayoutParams(laParamsHS);
        // llHeaderMoboID
        llHeaderMoboID = (LinearLayout) mainDialog.findViewById(ResourceHelper.getIdId("llHeaderMoboID"));
        // Tapping the mobo ID header notifies the host with code 1 and the mobo ID, then closes
        // the dialog.
        llHeaderMoboID.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (onSdkNotify != null) {
                    onSdkNotify.onSdkNotify(VERSION_BUILD, 1, PaymentSDKProperties.getInstance().getMoboID());
                }
                closePaymentDialog(false);
            }
        });
        // tvSubTitle
        tvSubTitle = (TextView) mainDialog.findViewById(ResourceHelper.getIdId("tvSubTitle"));
        tvSubTitle.setText(paymentModel.getTitle());
        tvSubTitle.setTypeface(regular_font, Typeface.BOLD);
        tvSubTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(36));
        tvSubTitle.setTextColor(0xff8d8d8d);

        tvSubTitle.setHeight(getPX(48));

        // rlFooter
        rlFooter = (RelativeLayout) mainDialog.findViewById(ResourceHelper.getIdId("rlFooter"));
        layoutParams = (RelativeLayout.LayoutParams) rlFooter.getLayoutParams();
        layoutParams.height = getPX(60);
        rlFooter.setLayoutParams(layoutParams);
        // rlFooterSub
        rlFooterSub = (RelativeLayout) mainDialog.findViewById(ResourceHelper.getIdId("rlFooterSub"));
        // ivFooterLogoMopay
        ImageView ivFooterLogoMopay = (ImageView) mainDialog.findViewById(ResourceHelper.getIdId("ivFooterLogoMopay"));
        FrameLayout.LayoutParams laParams2 = (FrameLayout.LayoutParams) ivFooterLogoMopay.getLayoutParams();
        laParams2.height = getPX(52);
        ivFooterLogoMopay.setLayoutParams(laParams2);
        // tvFooterTitle
        TextView tvFooterTitle = (TextView) mainDialog.findViewById(ResourceHelper.getIdId("tvFooterTitle"));
        String title = "Hotline: " + paymentModel.getHotline();
        tvFooterTitle.setText(title);
        tvFooterTitle.setTypeface(regular_font, Typeface.BOLD);
        tvFooterTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(28));
        tvFooterTitle.setTextColor(0xff3e3e3e);
        tvFooterTitle.setHeight(getPX(38));
        tvFooterTitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the dialer with the hotline from the current paymentModel, read at tap
                // time.
                Utilities.openCallScreen(activity, paymentModel.getHotline());
            }
        });

        // rlFooterRateList
        rlFooterRateList = (RelativeLayout) mainDialog.findViewById(ResourceHelper.getIdId("rlFooterRateList"));

        layoutParams = (RelativeLayout.LayoutParams) rlFooterRateList.getLayoutParams();
        layoutParams.height = getPX(60);
        rlFooterRateList.setLayoutParams(layoutParams);

        TextView tvFooterTitleRateList = (TextView) mainDialog.findViewById(ResourceHelper.getIdId("tvFooterRateList_Hotline"));

        String title4 = "Hotline: " + paymentModel.getHotline();
        tvFooterTitleRateList.setText(title4);
        tvFooterTitleRateList.setTypeface(regular_font, Typeface.BOLD);
        tvFooterTitleRateList.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(28));
        tvFooterTitleRateList.setTextColor(0xff3e3e3e);

        tvFooterTitleRateList.setHeight(getPX(38));
        tvFooterTitleRateList.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Utilities.openCallScreen(activity, paymentModel.getHotline());
            }
        });

        TextView tvFooterTitleRateList2 = (TextView) mainDialog.findViewById(ResourceHelper.getIdId("tvFooterRateList_RateList"));
        String title2 = paymentModel.getRate();
        tvFooterTitleRateList2.setText(title2);
        tvFooterTitleRateList2.setTypeface(regular_font, Typeface.BOLD);
        tvFooterTitleRateList2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(28));
        tvFooterTitleRateList2.setTextColor(0xff3e3e3e);

        tvFooterTitleRateList2.setHeight(getPX(38));
        tvFooterTitleRateList2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rate list with an empty type parameter.
                verifyRateList(""); // view rateList
            }
        });

        // rlFooterPromotion
        rlFooterPromotion = (RelativeLayout) mainDialog.findViewById(ResourceHelper.getIdId("rlFooterPromotion"));
        // The promotion footer is hidden when the list has no promotion; sub-screens hide it again
        // on entry.
        if (paymentModel.promotionModel == null) {
            Log.debug("paymentModel.promotionModel GONE");
            rlFooterPromotion.setVisibility(View.GONE);
        } else {
            Log.debug("paymentModel.promotionModel VISIBLE");
        }

        // svWallet
        svWallet = (ScrollView) mainDialog.findViewById(ResourceHelper.getIdId("svWallet"));
        // ivMoPayWallet_Avatar
        ivMoPayWallet_Avatar = (ImageView) mainDialog.findViewById(ResourceHelper.getIdId("ivMoPayWallet_Avatar"));
        // tvMoPayWallet_Name
        tvMoPayWallet_Name = (TextView) mainDialog.findViewById(ResourceHelper.getIdId("tvMoPayWallet_Name"));
        tvMoPayWallet_Name.setTypeface(regular_font, Typeface.BOLD);
        tvMoPayWallet_Name.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(34));
        tvMoPayWallet_Name.setTextColor(0xff3e3e3e);

        tvMoPayWallet_Name.setHeight(getPX(46));
        // tvMoPayWallet_Price
        tvMoPayWallet_Price = (TextView) mainDialog.findViewById(ResourceHelper.getIdId("tvMoPayWallet_Price"));
        tvMoPayWallet_Price.setTypeface(regular_font);
        tvMoPayWallet_Price.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(40));
        tvMoPayWallet_Price.setTextColor(0xffff3e3e);
        tvMoPayWallet_Price.setHeight(getPX(48));
        // tvMoPayWallet_MCoin
        TextView tvMoPayWallet_MCoin = (TextView) mainDialog.findViewById(ResourceHelper.getIdId("tvMoPayWallet_MCoin"));
        tvMoPayWallet_MCoin.setTypeface(regular_font);
        tvMoPayWallet_MCoin.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(30));
        tvMoPayWallet_MCoin.setTextColor(0xff8d8d8d);
        tvMoPayWallet_MCoin.setHeight(getPX(48));
        // tvMoPayWallet_Info1
        TextView tvMoPayWallet_Desc11 = (TextView) mainDialog.findViewById(ResourceHelper.getIdId("tvMoPayWallet_Info1"));
        tvMoPayWallet_Desc11.setTypeface(regular_font, Typeface.BOLD);
        tvMoPayWallet_Desc11.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(24));
        tvMoPayWallet_Desc11.setTextColor(0xff8d8d8d);
        tvMoPayWallet_Desc11.setHeight(getPX(48));
        // llMoPayWallet_setting
        llMoPayWallet_setting = (LinearLayout) mainDialog.findViewById(ResourceHelper.getIdId("llMoPayWallet_setting"));
        llMoPayWallet_setting.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Config
                callWalletSetting();
            }
        });
        // editMoPayWallet_Price
        editMoPayWallet_Price = (ClearableEditText) mainDialog.findViewById(ResourceHelper.getIdId("editMoPayWallet_Price"));
        editMoPayWallet_Price.setTypeface(regular_font, Typeface.BOLD);
        editMoPayWallet_Price.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(34));
        editMoPayWallet_Price.setTextColor(0xff3b3939);
        editMoPayWallet_Price.addTextChangedListener(new TextWatcher() {
            // Recomputes the converted amount on every edit, from the amount typed times the
            // exchange rate. For example "50000" at rate "0.01" gives 500.0, which
            // Utilities.getPrice formats with the unit. An empty field shows "0 " plus the unit.
            public void afterTextChanged(Editable s) {
                String strPrice = editMoPayWallet_Price.getText().toString();
                if (strPrice.length() == 0) {
                    tvMoPayWallet_Money.setText("0 " + walletModel.exchangeModel.getUnit());
                } else {
                    // The field must hold a whole number that fits in a long, since Long.parseLong
                    // accepts nothing else.
                    double nPrice = Long.parseLong(strPrice);
                    nPrice *= Double.parseDouble(walletModel.exchangeModel.getRate());
                    String strPrice2 = Utilities.getPrice(nPrice, walletModel.exchangeModel.getUnit());
                    tvMoPayWallet_Money.setText(strPrice2);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        // tvMoPayWallet_Info2
        TextView tvMoPayWallet_Desc5 = (TextView) mainDialog.findViewById(ResourceHelper.getIdId("tvMoPayWallet_Info2"));
        tvMoPayWallet_Desc5.setTypeface(regular_font);
        tvMoPayWallet_Desc5.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(30));
        tvMoPayWallet_Desc5.setTextColor(0xff8d8d8d);
        tvMoPayWallet_Desc5.setHeight(getPX(42));
        // tvMoPayWallet_Money
        tvMoPayWallet_Money = (TextView) mainDialog.findViewById(ResourceHelper.getIdId("tvMoPayWallet_Money"));
        tvMoPayWallet_Money.setTypeface(regular_font, Typeface.BOLD);
        tvMoPayWallet_Money.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(30));
        tvMoPayWallet_Money.setTextColor(0xff3e3e3e);
        tvMoPayWallet_Money.setHeight(getPX(42));
        // btnMoPayWallet_Continue
        btnMoPayWallet_Continue = (Button) mainDialog.findViewById(ResourceHelper.getIdId("btnMoPayWallet_Continue"));
        btnMoPayWallet_Continue.setOnClickListener(mOnClickListener);
        btnMoPayWallet_Continue.setTypeface(regular_font);
        btnMoPayWallet_Continue.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(36));
        btnMoPayWallet_Continue.setTextColor(0xffffffff);
        btnMoPayWallet_Continue.setHeight(getPX(72));

        // tvFormInputInfo
        tvFormInputInfo = (TextView) mainDialog.findViewById(ResourceHelper.getIdId("tvFormInputInfo"));

        // tvFormSelectInfo
        tvFormSelectInfo = (TextView) mainDialog.findViewById(ResourceHelper.getIdId("tvFormSelectInfo"));

        // tvFormSelectTitle
        tvFormSelectTitle = (TextView) mainDialog.findViewById(ResourceHelper.getIdId("tvFormSelectTitle"));
        tvFormSelectTitle.setTypeface(regular_font);
        tvFormSelectTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(34));
        tvFormSelectTitle.setTextColor(0xff494949);

        // tvFormSelectValue
        tvFormSelectValue = (TextView) mainDialog.findViewById(ResourceHelper.getIdId("tvFormSelectValue"));
        tvFormSelectValue.setTypeface(regular_font, Typeface.BOLD);
        tvFormSelectValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(34));
        tvFormSelectValue.setTextColor(0xff3b3939);

        // lvFormSelectValue
        lvFormSelectValue = (ListView) mainDialog.findViewById(ResourceHelper.getIdId("lvFormSelectValue"));

        // tvFormInput
        tvFormInput = (TextView) mainDialog.findViewById(ResourceHelper.getIdId("tvFormInput"));
        tvFormInput.setTypeface(regular_font);
        tvFormInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(34));
        tvFormInput.setTextColor(0xff494949);

        // editFormInput
        editFormInput = (ClearableEditText) mainDialog.findViewById(ResourceHelper.getIdId("editFormInput"));
        editFormInput.setTypeface(regular_font, Typeface.BOLD);
        editFormInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(34));
        editFormInput.setTextColor(0xff3b3939);

        // btnFormSelectSubmit
        btnFormSelectSubmit = (Button) mainDialog.findViewById(ResourceHelper.getIdId("btnFormSelectSubmit"));
        btnFormSelectSubmit.setOnClickListener(mOnClickListener);
        btnFormSelectSubmit.setTypeface(regular_font);
        btnFormSelectSubmit.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(36));
        btnFormSelectSubmit.setTextColor(0xffffffff);
        btnFormSelectSubmit.setHeight(getPX(72));

        // btnFormInputSubmit
        btnFormInputSubmit = (Button) mainDialog.findViewById(ResourceHelper.getIdId("btnFormInputSubmit"));
        btnFormInputSubmit.setOnClickListener(mOnClickListener);
        btnFormInputSubmit.setTypeface(regular_font);
        btnFormInputSubmit.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(36));
        btnFormInputSubmit.setTextColor(0xffffffff);
        btnFormInputSubmit.setHeight(getPX(72));

        // -----------------------------------
        // Card

        // tvCardDesc
        TextView tvCardDesc = (TextView) mainDialog.findViewById(ResourceHelper.getIdId("tvCard_desc"));
        tvCardDesc.setTypeface(regular_font);
        tvCardDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(28));
        tvCardDesc.setTextColor(0xff8d8d8d);
        tvCardDesc.setHeight(getPX(48));
        // tvSeri
        TextView tvSeri = (TextView) mainDialog.findViewById(ResourceHelper.getIdId("tvSeri"));
        tvSeri.setTypeface(regular_font);
        tvSeri.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(34));
        tvSeri.setTextColor(0xff494949);
        // tvCodePin
        TextView tvCodePin = (TextView) mainDialog.findViewById(ResourceHelper.getIdId("tvCodePin"));
        tvCodePin.setTypeface(regular_font);
        tvCodePin.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(34));
        tvCodePin.setTextColor(0xff494949);
        fraSeriPinLine = (FrameLayout) mainDialog.findViewById(ResourceHelper.getIdId("fraSeriPinLine"));

        // llSeri
        llSeri = (LinearLayout) mainDialog.findViewById(ResourceHelper.getIdId("llSeri"));
        // editSeri
        editSeri = (ClearableEditText) mainDialog.findViewById(ResourceHelper.getIdId("editSeri"));
        editSeri.setTypeface(regular_font, Typeface.BOLD);
        editSeri.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(34));
        editSeri.setTextColor(0xff3b3939);
        // llPin
        llPin = (LinearLayout) mainDialog.findViewById(ResourceHelper.getIdId("llPin"));
        // editCodePin
        editCodePin = (ClearableEditText) mainDialog.findViewById(ResourceHelper.getIdId("editCodePin"));
        editCodePin.setTypeface(regular_font, Typeface.BOLD);
        editCodePin.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(34));
        editCodePin.setTextColor(0xff3b3939);
        editCodePin.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                Log.debug("editCodePin");
                if (view.getId() == ResourceHelper.getIdId("editCodePin")) {
                    if (!hasFocus) {
                        InputMethodManager imm = (InputMethodManager) activity
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
            }
        });

        // btnCardAccept
        btnCardAccept = (Button) mainDialog.findViewById(ResourceHelper.getIdId("btnCardAccept"));
        btnCardAccept.setOnClickListener(mOnClickListener);
        btnCardAccept.setTypeface(regular_font);
        btnCardAccept.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(36));
        btnCardAccept.setTextColor(0xffffffff);
        btnCardAccept.setHeight(getPX(72));

        // tvBankMoney
        TextView tvBankMoney = (TextView) mainDialog.findViewById(ResourceHelper.getIdId("tvBankMoney"));
        tvBankMoney.setTypeface(regular_font);
        tvBankMoney.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(34));
        tvBankMoney.setTextColor(0xff494949);
        tvBankDisplayMoney = (TextView) mainDialog.findViewById(ResourceHelper.getIdId("tvBankDisplayMoney"));
        tvBankDisplayMoney.setTypeface(regular_font, Typeface.BOLD);
        tvBankDisplayMoney.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(34));
        tvBankDisplayMoney.setTextColor(0xff3b3939);
        // btnBankAccept
        btnBankAccept = (Button) mainDialog.findViewById(ResourceHelper.getIdId("btnBankAccept"));
        btnBankAccept.setOnClickListener(mOnClickListener);
        btnBankAccept.setTypeface(regular_font);
        btnBankAccept.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(36));
        btnBankAccept.setTextColor(0xffffffff);
        btnBankAccept.setHeight(getPX(72));
        // lvMoney
        lvMoney = (ListView) mainDialog.findViewById(ResourceHelper.getIdId("lvMoney"));

        // lv RateList Money
        lvRateList_Money = (ListView) mainDialog.findViewById(ResourceHelper.getIdId("lvRateList_Money"));

        // rate list
        tvRateList_title = (TextView) mainDialog.findViewById(ResourceHelper.getIdId("tvRateList_title"));
        tvRateList_title.setTypeface(regular_font, Typeface.BOLD);
        tvRateList_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(24));
        tvRateList_title.setTextColor(0xff8d8d8d);
        tvRateList_title.setHeight(getPX(48));
        tvRateList_selectText = (TextView) mainDialog.findViewById(ResourceHelper.getIdId("tvRateList_selectText"));
        tvRateList_selectText.setTypeface(regular_font, Typeface.BOLD);
        tvRateList_selectText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(34));
        tvRateList_selectText.setTextColor(0xff3b3939);

        // tvTableChangeMoney_SoTien
        TextView tvTableChangeMoneyRowSoTien = (TextView) mainDialog.findViewById(ResourceHelper.getIdId("tvTableChangeMoney_SoTien"));
        tvTableChangeMoneyRowSoTien.setTypeface(regular_font, Typeface.BOLD);
        tvTableChangeMoneyRowSoTien.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(32));
        tvTableChangeMoneyRowSoTien.setTextColor(0xff3d3d3d);
        tvTableChangeMoneyRowSoTien.setHeight(getPX(68));
        // tvTableChangeMoney_TienGame
        TextView tvTableChangeMoneyRowTienGame = (TextView) mainDialog.findViewById(ResourceHelper.getIdId("tvTableChangeMoney_TienGame"));
        tvTableChangeMoneyRowTienGame.setTypeface(regular_font, Typeface.BOLD);
        tvTableChangeMoneyRowTienGame.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(32));
        tvTableChangeMoneyRowTienGame.setTextColor(0xff3d3d3d);
        tvTableChangeMoneyRowTienGame.setHeight(getPX(68));

        // tvBankCardInput_Desc
        TextView tvBankCardInputDesc = (TextView) mainDialog.findViewById(ResourceHelper.getIdId("tvBankCardInput_Desc"));
        tvBankCardInputDesc.setTypeface(regular_font, Typeface.BOLD);
        tvBankCardInputDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(22));
        tvBankCardInputDesc.setTextColor(0xff8d8d8d);
        // editBankCardInput_number
        editBankCardInput_number = (ClearableEditText) mainDialog.findViewById(ResourceHelper.getIdId("editBankCardInput_number"));
        editBankCardInput_number.setTypeface(regular_font, Typeface.BOLD);
        editBankCardInput_number.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(34));
        // editBankCardInput_name
        editBankCardInput_name = (ClearableEditText) mainDialog.findViewById(ResourceHelper.getIdId("editBankCardInput_name"));
        editBankCardInput_name.setTypeface(regular_font, Typeface.BOLD);
        editBankCardInput_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(34));
        // tvBankCardInput_dateinfo
        TextView tvBankCardInputDateinfo = (TextView) mainDialog.findViewById(ResourceHelper.getIdId("tvBankCardInput_dateinfo"));
        tvBankCardInputDateinfo.setTypeface(regular_font, Typeface.BOLD);
        tvBankCardInputDateinfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(34));
        // tvBankCardInput_phancachnam
        TextView tvBankCardInputY = (TextView) mainDialog.findViewById(ResourceHelper.getIdId("tvBankCardInput_phancachnam"));
        tvBankCardInputY.setTypeface(regular_font, Typeface.BOLD);
        tvBankCardInputY.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(34));
        // etBankCardInput_month
        etBankCardInput_month = (EditText) mainDialog.findViewById(ResourceHelper.getIdId("etBankCardInput_month"));
        etBankCardInput_month.setTypeface(regular_font, Typeface.BOLD);
        etBankCardInput_month.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(34));
        etBankCardInput_month.setWidth(getPX(72));
        // etBankCardInput_year
        etBankCardInput_year = (EditText) mainDialog.findViewById(ResourceHelper.getIdId("etBankCardInput_year"));
        etBankCardInput_year.setTypeface(regular_font, Typeface.BOLD);
        etBankCardInput_year.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(34));
        etBankCardInput_year.setWidth(getPX(72));
        // btnBankCardContinue
        btnBankCardContinue = (Button) mainDialog.findViewById(ResourceHelper.getIdId("btnBankCardContinue"));
        btnBankCardContinue.setOnClickListener(mOnClickListener);
        btnBankCardContinue.setTypeface(regular_font);
        btnBankCardContinue.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(36));
        btnBankCardContinue.setTextColor(0xffffffff);
        btnBankCardContinue.setHeight(getPX(72));

        // tvBankCardOTP_Desc
        TextView tvBankCardOTPDesc = (TextView) mainDialog.findViewById(ResourceHelper.getIdId("tvBankCardOTP_Desc"));
        tvBankCardOTPDesc.setTypeface(regular_font, Typeface.BOLD);
        tvBankCardOTPDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(22));
        tvBankCardOTPDesc.setTextColor(0xff8d8d8d);
        // editBankCardOTP_pass
        editBankCardOTP_pass = (ClearableEditText) mainDialog.findViewById(ResourceHelper.getIdId("editBankCardOTP_pass"));
        editBankCardOTP_pass.setTypeface(regular_font, Typeface.BOLD);
        editBankCardOTP_pass.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(34));
        // btnBankCardOTP_continue
        btnBankCardOTP_continue = (Button) mainDialog.findViewById(ResourceHelper.getIdId("btnBankCardOTP_continue"));
        btnBankCardOTP_continue.setOnClickListener(mOnClickListener);
        btnBankCardOTP_continue.setTypeface(regular_font);
        btnBankCardOTP_continue.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(36));
        btnBankCardOTP_continue.setTextColor(0xffffffff);
        btnBankCardOTP_continue.setHeight(getPX(72));

        // llMyCoins
        llMyCoins = (LinearLayout) mainDialog.findViewById(ResourceHelper.getIdId("llMyCoins"));
        // tvCoinMessage
        tvCoinMessage = (TextView) mainDialog.findViewById(ResourceHelper.getIdId("tvCoinMessage"));
        tvCoinMessage.setTypeface(regular_font);
        tvCoinMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(30));
        tvCoinMessage.setTextColor(0xff494949);
        // tvMyCoins
        tvMyCoins = (TextView) mainDialog.findViewById(ResourceHelper.getIdId("tvMyCoins"));
        tvMyCoins.setTypeface(regular_font, Typeface.BOLD);
        tvMyCoins.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(48));
        tvMyCoins.setTextColor(0xff3b3939);
        tvMyCoins.setHeight(getPX(80));
        // tvDescCoin
        tvDescCoin = (TextView) mainDialog.findViewById(ResourceHelper.getIdId("tvDescCoin"));
        tvDescCoin.setTypeface(regular_font);
        tvDescCoin.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(30));
        tvDescCoin.setTextColor(0xff494949);
        tvDescCoin.setHeight(getPX(72));
        // btnMyCoinsContinue
        btnMyCoinsContinue = (Button) mainDialog.findViewById(ResourceHelper.getIdId("btnMyCoinsContinue"));
        btnMyCoinsContinue.setOnClickListener(mOnClickListener);
        btnMyCoinsContinue.setTypeface(regular_font);
        btnMyCoinsContinue.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(36));
        btnMyCoinsContinue.setTextColor(0xffffffff);
        btnMyCoinsContinue.setHeight(getPX(72));

        // UnActive
        rlUnActive = (RelativeLayout) mainDialog.findViewById(ResourceHelper.getIdId("rlUnActive"));
        // tvDescCoinUnActive
        tvDescCoinUnActive = (TextView) mainDialog.findViewById(ResourceHelper.getIdId("tvDescCoinUnActive"));
        tvDescCoinUnActive.setTypeface(regular_font);
        tvDescCoinUnActive.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(30));
        tvDescCoinUnActive.setTextColor(0xff494949);
        // tvUnActiveWarning
        tvUnActiveWarning = (TextView) mainDialog.findViewById(ResourceHelper.getIdId("tvUnActiveWarning"));
        tvUnActiveWarning.setTypeface(regular_font);
        tvUnActiveWarning.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(30));
        tvUnActiveWarning.setTextColor(0xff494949);
        // btnUnActiveSkip
        btnUnActiveSkip = (Button) mainDialog.findViewById(ResourceHelper.getIdId("btnUnActiveSkip"));
        btnUnActiveSkip.setOnClickListener(mOnClickListener);
        btnUnActiveSkip.setTypeface(regular_font);
        btnUnActiveSkip.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(36));
        btnUnActiveSkip.setHeight(getPX(72));
        // btnUnActive_Active
        btnUnActive_Active = (Button) mainDialog.findViewById(ResourceHelper.getIdId("btnUnActive_Active"));
        btnUnActive_Active.setOnClickListener(mOnClickListener);
        btnUnActive_Active.setTypeface(regular_font);
        btnUnActive_Active.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(36));
        btnUnActive_Active.setTextColor(0xffffffff);
        btnUnActive_Active.setHeight(getPX(72));
        // Init LIST
        // List header
        tvListHeader = new TextView(activity.getBaseContext());
        tvListHeader.setText(paymentModel.getDescription());
        tvListHeader.setGravity(Gravity.CENTER);
        tvListHeader.setTypeface(regular_font, Typeface.BOLD);
        tvListHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(22));
        tvListHeader.setTextColor(0xff8d8d8d);
        tvListHeader.setHeight(getPX(72));

        // The header is added before setAdapter; Android versions below API level 19 reject a
        // header added after the adapter is set.
        lvContent.addHeaderView(tvListHeader);
        adapter = new PaymentArrayAdapter(activity, nSquareSize);

        // The main list is built before switchMainView binds it, and the adapter is attached last.
        setPaymentList();
        switchMainView();
        lvContent.setAdapter(adapter);
        // The warning dialog opens on top of the finished list.
        if (!TextUtils.isEmpty(paymentModel.getWarning_message_before())) {
            showComfirmPayUnactive(paymentModel.getWarning_message_before());
        }
    }

    /**
     * One listener for back and for every form button. For back, the branch follows adapter.type,
     * then which panel is visible, then isSelectedItem and isMycoinsView, so each step returns one
     * level.
     */
    private OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == flBack) {
                // In-app and SMS sub-lists have no detail form, so back goes straight to the main
                // list.
                if (adapter.type == mapIndex(KEY_SCREEN_INAPPPURCHASE)
                        || adapter.type == mapIndex(KEY_SCREEN_SMS)) {
                    switchMainView();
                } else if (adapter.type == mapIndex(KEY_SCREEN_CARDMOBILE)) {
                    // Closes the rate table that was opened over the card form and shows the form
                    // again.
                    if (rlRateList.getVisibility() == View.VISIBLE) {
                        rlRateList.setVisibility(View.GONE);
                        // GO TO Payment CARD
                        {
                            isSelectedItem = true;
                            tvSubTitle.setText(listCardMobile.get(pos).sTitle);
                            lvContent.setVisibility(View.GONE);
                            relaCard.setVisibility(View.VISIBLE);
                            relaBank.setVisibility(View.GONE);
                        }
                    } else if (isSelectedItem) {
                        isSelectedItem = false;
                        if (isMycoinsView) {
                            // After a card result, back reopens the card form. The saved title
                            // goes back on screen, and preTitle becomes the card row's title for
                            // the next back step.
                            isMycoinsView = false;
                            {
                                // GO TO Payment CARD
                                isSelectedItem = true;
                                tvSubTitle.setText(preTitle);
                                preTitle = listPayment.get(mapIndex(KEY_SCREEN_CARDMOBILE)).sTitle;
                                lvContent.setVisibility(View.GONE);
                                relaCard.setVisibility(View.VISIBLE);
                                relaBank.setVisibility(View.GONE);
                                llMyCoins.setVisibility(View.GONE);
                                rlUnActive.setVisibility(View.GONE);
                            }
                        } else {
                            // From the card form back to the card sub-list, restoring the saved
                            // title and the sub-list's type.
                            hideSoftKeyboard();
                            lvContent.setVisibility(View.VISIBLE);
                            relaCard.setVisibility(View.GONE);
                            relaBank.setVisibility(View.GONE);
                            tvSubTitle.setText(preTitle);
                            adapter.setLists(listCardMobile);
                            adapter.setType(mapIndex(KEY_SCREEN_CARDMOBILE), KEY_SCREEN_CARDMOBILE);
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // Nothing is selected, so back leaves the card sub-list.
                        switchMainView();
                    }
                }
                // Bank
                else if (adapter.type == mapIndex(KEY_SCREEN_BANK)) {
                    // Back order for banks: OTP form to card form, card form to amount form, then
                    // the open amount list, rate table, result screen, amount form and sub-list.
                    if (svBankCardInput.getVisibility() == View.VISIBLE) {
                        switchBank();
                    } else if (relaBankCardOTP.getVisibility() == View.VISIBLE) {
                        switchBankCardInputInfo(false);
                    } else {
                        if (lvMoney.getVisibility() == View.VISIBLE) {
                            // Close list
                            lvMoney.setVisibility(View.GONE);
                            btnBankAccept.setVisibility(View.VISIBLE);
                        } else if (rlRateList.getVisibility() == View.VISIBLE) {
                            // Close rate Screen
                            {
                                isSelectedItem = true;
                                rlRateList.setVisibility(View.GONE);
                                tvSubTitle.setText(listBank.get(pos).sTitle);
                                relaBank.setVisibility(View.VISIBLE);
                            }
                        } else if (isSelectedItem) {
                            isSelectedItem = false;
                            // After a bank result, back resets to the full main list, even in
                            // Mopay mode.
                            if (isMycoinsView) {
                                llMyCoins.setVisibility(View.GONE);
                                rlUnActive.setVisibility(View.GONE);
                                isMycoinsView = false;
                                isSelectedItem = false;
                                isMopay = false;
                                setPaymentList();
                                switchMainView();
                            } else {
                                lvContent.setVisibility(View.VISIBLE);
                                relaCard.setVisibility(View.GONE);
                                relaBank.setVisibility(View.GONE);
                                tvSubTitle.setText(preTitle);
                                adapter.setLists(listBank);
                                adapter.setType(mapIndex(KEY_SCREEN_BANK), KEY_SCREEN_BANK);
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            switchMainView();
                        }
                    }
                } else if (adapter.type == mapIndex(KEY_SCREEN_WAPSITE)) {
                    // GO TO Payment SCREEN
                    wvWapsite.setVisibility(View.GONE);
                    // Leaving the web page returns to the main list, or to the Mopay list when
                    // isMopay is set.
                    switchMainView();
                } else if (adapter.type == mapIndex(KEY_SCREEN_SALE)) {
                    // SALE TODO
                    if (!isSelectedItem) {
                        switchMainView();
                    }
                } else if (adapter.type == TYPE_SCREEN_PAYMENT) {
                    // MAIN SCREEN Payment
                    if (isMopay) {
                        // Back from the Mopay list restores the main list; back from the main list
                        // closes the dialog.
                        isMopay = false;
                        setPaymentList();
                        switchMainView();
                    } else {
                        closePaymentDialog(true);
                    }
                } else if (adapter.type == TYPE_SCREEN_RATELIST) {
                    rlRateList.setVisibility(View.GONE);
                    switchMainView();
                } else if (adapter.type == TYPE_SCREEN_WALLET) {
                    // Back from a wallet result reloads the balance, which opens the wallet form
                    // again with the new figure.
                    if (isMycoinsView) {
                        isMycoinsView = false;
                        llMyCoins.setVisibility(View.GONE);
                        rlUnActive.setVisibility(View.GONE);
                        verifyWalletGetBalance();
                    } else {
                        hideSoftKeyboard();
                        svWallet.setVisibility(View.GONE);
                        switchMainView();
                    }
                }
            }
            // CARD
            else if (v == btnCardAccept) {
                // Confirms the card at pos, the row picked in the card sub-list.
                showComfirmCardDialog(pos);
            }
            // BANK
            else if (v == btnBankAccept) {
                showComfirmBankDialog(pos);
            } else if (v == rlBankChangeMoney2) {
                // The amount field opens or closes the amount list.
                addListMoney();
            } else if (v == rlRateList_selectbox) {
                if (lvRateList_Money.getVisibility() == View.VISIBLE) {
                    lvRateList_Money.setVisibility(View.GONE);
                } else {
                    lvRateList_Money.setVisibility(View.VISIBLE);
                }
            } else if (v == btnMyCoinsContinue || v == btnUnActiveSkip) {
                // Continue or skip on the result screen resets everything to the main list,
                // leaving Mopay mode.
                llMyCoins.setVisibility(View.GONE);
                rlUnActive.setVisibility(View.GONE);
                isMycoinsView = false;
                isSelectedItem = false;
                isMopay = false;
                setPaymentList();
                switchMainView();
            } else if (v == btnBankCardOTP_continue) {
                // View OTP
                checkBank_InputCardOTP();
            } else if (v == btnBankCardContinue) {
                // View card info - accept to verify and get OTP from
                // provider
                checkBank_InputCardInfo();
            }
            // MoPay
            else if (v == btnMoPayWallet_Continue) {
                // The amount typed in the wallet field is sent as the credit.
                verifyWalletExchangeCredit(editMoPayWallet_Price.getText().toString());
            } else if (v == btnUnActive_Active) {
                if (onSdkNotify != null) {
                    // Same as the OK of showComfirmPayUnactive: notifies code 106 with the mobo ID
                    // and closes.
                    onSdkNotify.onSdkNotify(VERSION_BUILD, 106, PaymentSDKProperties.getInstance().getMoboID());
                }
                closePaymentDialog(false);
            }
        }
    };

    /**
     * All four card fields must be non-empty after trimming. The order_value comes from the tag
     * that verifyBank_CreateOrder set on the card-number field.
     */
    private void checkBank_InputCardInfo() {
        String order_value = editBankCardInput_number.getTag().toString().trim();
        String cardnumber = editBankCardInput_number.getText().toString().trim();
        String cardname = editBankCardInput_name.getText().toString().trim();
        String cardyear = etBankCardInput_year.getText().toString().trim();
        String cardmonth = etBankCardInput_month.getText().toString().trim();
        if (cardnumber.isEmpty() || cardname.isEmpty() || cardyear.isEmpty() || cardmonth.isEmpty()) {
            String message = activity.getResources().getString(ResourceHelper.getStringId("paymentsdk_dialog_vuilongnhapdayduthongtin"));
            showInfoDialog(message);
        } else {
            verifyBank_CheckOut(order_value, cardnumber, cardname, cardyear, cardmonth);
        }
    }

    /**
     * The OTP must be non-empty after trimming; it is sent with the order_value kept in the
     * card-number field's tag.
     */
    private void checkBank_InputCardOTP() {
        String order_value = editBankCardInput_number.getTag().toString().trim();
        String otp_user = editBankCardOTP_pass.getText().toString().trim();
        if (otp_user.isEmpty()) {
            String message = activity.getResources().getString(ResourceHelper.getStringId("paymentsdk_dialog_vuilongnhapmatkhauotp"));
            showInfoDialog(message);
        } else {
            verifyBank_ConfirmOTP(order_value, otp_user);
        }
    }

    /**
     * Toggles the amount list and hides the accept button while the list is open. The list is
     * rebuilt from the bank's prices each time it opens, so prices loaded by
     * verifyWalletBankingPrice appear.
     */
    private void addListMoney() {
        if (lvMoney.getVisibility() == View.VISIBLE) {
            // Close list
            lvMoney.setVisibility(View.GONE);
            btnBankAccept.setVisibility(View.VISIBLE);
        } else {
            // Display list
            lvMoney.setVisibility(View.VISIBLE);
            btnBankAccept.setVisibility(View.GONE);
            // Init Data
            final PaymentItemModel bankModel = (PaymentItemModel) paymentModel.items[mapIndex(KEY_SCREEN_BANK)];
            final String[] values = new String[bankModel.pricesLen];
            for (int i = 0; i < bankModel.pricesLen; i++) {
                values[i] = bankModel.prices[i].getDescription();
            }
            ArrayAdapter adapterLocal = new ArrayAdapter(activity, ResourceHelper.getLayoutId("money_item"), ResourceHelper.getIdId("tvMoney"),
                    values);
            lvMoney.setAdapter(adapterLocal);
            lvMoney.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    tvBankDisplayMoney.setText((values[position]).toString()); // Display
                    // The tag holds the price's message, the value sent as the amount. The text
                    // shows the description.
                    tvBankDisplayMoney.setTag(((PaymentItemModel) paymentModel.items[mapIndex(KEY_SCREEN_BANK)]).prices[position].getMessage());
                    lvMoney.setVisibility(View.GONE);
                    btnBankAccept.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Entry point. It stores the activity and listener, loads the font, encodes paymentJson and
     * sizes the square before requesting the list on the main thread. setJson must already have
     * run so the signing key is set.
     */
    public void openPaymentDialog(Activity activ, String paymentJson, OnSdkNotify onsdkNotify) {
        // Define global
        activity = activ;
        onSdkNotify = onsdkNotify;

        Log.debug(TAG, VERSION_BUILD);
        Log.debug("openPaymentDialog: " + paymentJson);

        // init font
        regular_font = Typeface.createFromAsset(activity.getAssets(), "fonts/HelveticaNeue-Regular.ttf");

        sInfoEncode = Utilities.encodeParam(paymentJson);
        // Get square screen size
        nSquareSize = getSquareSize();

        isMopay = false;

        // get Paymentlist from Server
        activ.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A finishing activity gets no dialog and no request.
                    if (!activity.isFinishing()) {
                        getPaymentList(false, false);
                        // Starts the retry timer so any in-app receipt stored by an earlier
                        // failure is sent again.
                        postDelayVerifyRecallGoogleInapp(true);
                    }
                } catch (WindowManager.BadTokenException e) {
                    Log.debug("Could not display dialog: " + e);
                    if (onSdkNotify != null) {
                        onSdkNotify.onSdkNotify(VERSION_BUILD, 0, PaymentSDKProperties.getInstance().getMoboID());
                    }
                } catch (IllegalStateException e) {
                    Log.debug("Could not display dialog: " + e);
                    if (onSdkNotify != null) {
                        onSdkNotify.onSdkNotify(VERSION_BUILD, 0, PaymentSDKProperties.getInstance().getMoboID());
                    }
                }
            }
        });
    }

    /**
     * Loads the main list or the Mopay list. isReload is true only when the user tapped the Mopay
     * row before its background load arrived. The main list opens the dialog and then starts the
     * silent Mopay load when hasMopay() is true.
     */
    private void getPaymentList(final boolean isMopayList, final boolean isReload) {
        String domain_name = DOMAIN_NAME;
        String api = "payment_list";
        if (isMopayList) {
            domain_name = MOPAY_DN;
        }
        String URL = domain_name + "/v2?control=payment&func=" + api;
        String apiArgs = "payment" + api;

        final String urlLink;
        if (isMopayList) {
            urlLink = getAPI_Mopay(URL, apiArgs);
        } else {
            urlLink = getAPI(URL, apiArgs);
        }
        // The Mopay list is loaded silently in the background unless reloaded on demand
        if (!isMopayList || isReload) {
            showLoading();
        }
        final DownloadPaymentListProvider providerPay = new DownloadPaymentListProvider();
        providerPay.setUrl(urlLink);
        providerPay.getData(new BaseProvider.DataReceivedHandler() {
            @Override
            public void onDataReceived(BaseModel models) {
                if (!isMopayList) {
                    // The main list callback hides its loading dialog first. A null model shows
                    // nothing and notifies nothing.
                    hideLoading();
                    payModel = (PaymentModel) models;
                    paymentModel = payModel;
                    if (paymentModel != null) {
                        Log.debug("title = " + paymentModel.getTitle());
                        Log.debug("desc = " + providerPay.getDesc());
                        showPaymentDialog();
                        if (paymentModel.hasMopay()) {
                            getPaymentList(true, false);
                        }
                    }
                } else {
                    mopayModel = (PaymentModel) models;
                    // A silent load only stores mopayModel for later. A reload shows the list at
                    // once, using pos from the tap on the Mopay row.
                    if (isReload) {
                        setMopayList();
                        switchMopaySubView(payModel.items[pos].getTitle());
                        hideLoading();
                    }
                }
            }

            @Override
            public void onNetworkError() {
                // hideLoading runs on every failure, including silent loads that showed no dialog.
                hideLoading();
                if (!isMopayList && !isReload) {
                    // A failed main list notifies the host: -4 "DOMAIN_FAIL" when online, then 2
                    // "PAYMENT_NETWORK_ERROR". Provider codes 104 and 106 pass through with the
                    // provider's message.
                    if (providerPay.getCode() != 104 && providerPay.getCode() != 106) {
                        if (onSdkNotify != null) {
                            if (Utilities.checkNetworkConnected(activity, false)) {
                                onSdkNotify.onSdkNotify(VERSION_BUILD, -4, "DOMAIN_FAIL");
                            }
                            onSdkNotify.onSdkNotify(VERSION_BUILD, 2, "PAYMENT_NETWORK_ERROR");
                        }
                    } else if (onSdkNotify != null) {
                        onSdkNotify.onSdkNotify(VERSION_BUILD, providerPay.getCode(), providerPay.getMsg());
                    }
                } else if (isReload) {
                    showNetworkErrorDialog();
                } else if (onSdkNotify != null && Utilities.checkNetworkConnected(activity, false)) {
                    onSdkNotify.onSdkNotify(VERSION_BUILD, -4, "DOMAIN_FAIL");
                }
                // Every failure is logged with the full signed URL.
                Log.sendLog("Payment: " + urlLink, "Fail reason = " + providerPay.getDesc());
            }
        });
    }

    /**
     * Stores the new JSON in PaymentSDKProperties, then repeats the pending action for typePay
     * using pos, the bank amount tag and the card fields still on screen. Any typePay other than
     * bank, card or in-app is treated as SMS.
     */
    public void updateJson(String value, String typePay) {
        Log.debug("updateJson " + typePay);
        PaymentSDKProperties.getInstance().setJson(value);
        // Recall the pending payment action
        if (KEY_SCREEN_BANK.equals(typePay)) {
            final PaymentItemModel bankModel = (PaymentItemModel) paymentModel.items[mapIndex(KEY_SCREEN_BANK)];
            if ("mbanking".equals(bankModel.getSubtitle())) {
                verifyBank_CreateOrder(bankModel.items[pos].getType(), bankModel.items[pos].getCode(), tvBankDisplayMoney.getTag().toString());
            } else {
                verifyBank(bankModel.items[pos].getType(), bankModel.items[pos].getCode(), tvBankDisplayMoney.getTag().toString());
            }
        } else if (KEY_SCREEN_CARDMOBILE.equals(typePay)) {
            verifyCard(editSeri.getText().toString(), editCodePin.getText().toString(), editSeri.getTag().toString());
        } else if (KEY_SCREEN_INAPPPURCHASE.equals(typePay)) {
            // A waiting dialog must exist for hideLoading here, since it dismisses dlWaiting
            // directly.
            hideLoading();
            PaymentINAPPModel inappPurchaseModel = (PaymentINAPPModel) paymentModel.items[mapIndex(KEY_SCREEN_INAPPPURCHASE)];
            String item_id = inappPurchaseModel.items[pos].getCode();
            String transaction_id = inappPurchaseModel.items[pos].getTransactionID();
            Intent intent = new Intent(activity, MeBillingActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("item_id", item_id);
            bundle.putString("transaction_id", transaction_id);
            bundle.putString("google_inapp_public_key",
                    activity.getResources().getString(ResourceHelper.getStringId("google_inapp_public_key")));
            intent.putExtras(bundle);
            activity.startActivity(intent);
        } else {
            PaymentSMSModel smsModel = (PaymentSMSModel) paymentModel.items[mapIndex(KEY_SCREEN_SMS)];
            String phone = smsModel.items[pos].getPhone();
            verifyConfirmSMS(phone);
        }
    }

    /**
     * Checks an in-app receipt with the server: code 100030 shows the data message. On network
     * failure the signed request is stored for retry and the user is told the transaction was
     * recorded.
     */
    public void verifyGoogleInapp(String _signed_data, String transcationId) {
        String domain_name = DOMAIN_NAME;
        String api = "payment_google";
        if (isMopay) {
            domain_name = MOPAY_DN;
        }
        String URL = domain_name + "/v2?control=payment&func=" + api;
        String apiArgs = "payment" + api;
        _signed_data = Utilities.encodeParam(_signed_data);
        // The transaction id is encoded into a separate local, so the raw argument stays
        // unchanged.
        String para_transcationId = Utilities.encodeParam(transcationId);
        apiArgs += _signed_data + para_transcationId;
        if (isPayListPromotion) {
            apiArgs += jsonUserInput.toString();
            apiArgs += proItemModel.getServiceID();
        }
        URL += "&receipt_data=" + _signed_data;
        URL += "&transaction_id=" + para_transcationId;
        if (isPayListPromotion) {
            URL += "&data=" + Utilities.encodeParam(jsonUserInput.toString());
            URL += "&service_id=" + proItemModel.getServiceID();
        }

        final String urlLink = getAPI(URL, apiArgs);

        showLoading();
        VerifyURLProvider providerVerify = new VerifyURLProvider();
        providerVerify.setUrl(urlLink);
        providerVerify.getData(new BaseProvider.DataReceivedHandler() {
            @Override
            public void onDataReceived(BaseModel models) {
                hideLoading();
                if (models != null) {
                    VerifyModel vModel = (VerifyModel) models;
                    Log.debug("Inapp message: " + vModel.getInt("code") + " - " + vModel.getString("message"));
                    if (vModel.getInt("code") == 100030) {
                        Log.debug("Inapp Success: " + vModel.getString("desc"));
                        showInfoDialog(vModel.getStringOnData("message"));
                    } else {
                        Log.sendLog("Payment: " + urlLink, "Fail reason = " + vModel.getString("desc"));
                        Log.debug("Inapp Fail: " + vModel.getString("desc"));
                        if (vModel.getInt("code") == 104 || vModel.getInt("code") == 106) {
                            if (onSdkNotify != null) {
                                onSdkNotify.onSdkNotify(VERSION_BUILD, vModel.getInt("code"), vModel.getString("message"));
                            }
                            closePaymentDialog(false);
                        }
                    }
                }
            }

            @Override
            public void onNetworkError() {
                hideLoading();
                // recallURL and recallParamToken are read when this callback runs, so they hold
                // whichever request getAPI built last. The stored pair is signed again with a
                // fresh OTP on retry.
                PaymentSDKProperties.getInstance().pushRecall(activity, recallURL, recallParamToken);
                postDelayVerifyRecallGoogleInapp(true);
                String message = activity.getResources().getString(ResourceHelper.getStringId("paymentsdk_dialog_giaodichghinhan"));
                Log.sendLog("Payment: VerifyGoogleInapp failed " + urlLink,
                        "Fail reason = " + "server timeout");
                showInfoDialog(message);
            }
        });
    }

    /**
     * Seconds added to the device clock when making OTPs; setJson loads it from
     * PaymentSDKProperties.
     */
    static long dTime = 0;

    /**
     * Must run before any request. It stores the JSON and loads the TOTP secret and clock offset
     * that getSecretKey and the tokens use.
     */
    public void setJson(String json) {
        PaymentSDKProperties.getInstance().setJson(json);
        TOTPUtils_KEY = PaymentSDKProperties.getInstance().getSecretKey();
        dTime = PaymentSDKProperties.getInstance().getDTime();
    }

    /**
     * Parts of the last signed request without OTP or token, kept so a retry can sign them again.
     */
    String recallParamToken, recallURL;

    /**
     * Signs a request. In Mopay mode it hands off to getAPI_Mopay. Otherwise it appends every
     * device property, the request time and sInfoEncode to strParam in the same order as the query
     * parameters below, and computes the token over that string plus the OTP. Changing either
     * order changes the token.
     */
    private String getAPI(String url, String strParam) {
        String result = "";
        if (isMopay) {
            result = getAPI_Mopay(url, strParam);
        } else {
            // The request time comes from PaymentSDKProperties, not the device clock, and goes
            // into both the signed string and the URL.
            String request_time = PaymentSDKProperties.getInstance().getRequestTime();
            String opt = getSecretKey();
            strParam = strParam + PaymentSDKProperties.getInstance().getAccessToken()
                    + PaymentSDKProperties.getInstance().getChannel() + PaymentSDKProperties.getInstance().getPlatform()
                    + PaymentSDKProperties.getInstance().getUserAgent() + PaymentSDKProperties.getInstance().getTelco()
                    + PaymentSDKProperties.getInstance().getLang() + PaymentSDKProperties.getInstance().getIPUser()
                    + PaymentSDKProperties.getInstance().getVersion() + PaymentSDKProperties.getInstance().getSDKVersion()
                    + PaymentSDKProperties.getInstance().getApp() + PaymentSDKProperties.getInstance().getDeviceID()
                    + PaymentSDKProperties.getInstance().getLocation() + PaymentSDKProperties.getInstance().getPackageName()
                    + PaymentSDKProperties.getInstance().getTrackingInfo() + PaymentSDKProperties.getInstance().getChannelCfg()
                    + request_time + sInfoEncode;

            // Kept without the OTP so a recall can sign it again with a fresh one
            recallParamToken = strParam;
            String token = TOTPUtils.getToken(TOTPUtils_KEY, Utilities.decodeParam(strParam + opt));

            result = url + "&access_token=" + PaymentSDKProperties.getInstance().getAccessToken()
                    + "&channel=" + PaymentSDKProperties.getInstance().getChannel()
                    + "&platform=" + PaymentSDKProperties.getInstance().getPlatform()
                    + "&user_agent=" + PaymentSDKProperties.getInstance().getUserAgent()
                    + "&telco=" + PaymentSDKProperties.getInstance().getTelco()
                    + "&lang=" + PaymentSDKProperties.getInstance().getLang()
                    + "&ip_user=" + PaymentSDKProperties.getInstance().getIPUser()
                    + "&version=" + PaymentSDKProperties.getInstance().getVersion()
                    + "&sdk_version=" + PaymentSDKProperties.getInstance().getSDKVersion()
                    + "&app=" + PaymentSDKProperties.getInstance().getApp()
                    + "&device_id=" + PaymentSDKProperties.getInstance().getDeviceID()
                    + "&location=" + PaymentSDKProperties.getInstance().getLocation()
                    + "&package_name=" + PaymentSDKProperties.getInstance().getPackageName()
                    + "&tracking_info=" + PaymentSDKProperties.getInstance().getTrackingInfo()
                    + "&channel_cfg=" + PaymentSDKProperties.getInstance().getChannelCfg()
                    + "&request_time=" + request_time
                    + "&info=" + sInfoEncode;
            // Saved before the OTP and token are added, matching recallParamToken for
            // getRecallAPI.
            recallURL = result;
            result += "&otp=" + opt;
            result += "&token=" + token;

            Log.debug("url = " + result);
        }
        return result;
    }

    /**
     * Mopay signing. Unlike getAPI it adds "1" after the function arguments, matching "&direct=1",
     * and uses language and ip instead of lang and ip_user. Request time, OTP and token work the
     * same way.
     */
    private String getAPI_Mopay(String url, String strParam) {
        String result = "";
        String request_time = PaymentSDKProperties.getInstance().getRequestTime();
        String opt = getSecretKey();
        strParam = strParam + "1" + PaymentSDKProperties.getInstance().getAccessToken()
                + PaymentSDKProperties.getInstance().getChannel() + PaymentSDKProperties.getInstance().getPlatform()
                + PaymentSDKProperties.getInstance().getUserAgent() + PaymentSDKProperties.getInstance().getTelco()
                + PaymentSDKProperties.getInstance().getLanguage() + PaymentSDKProperties.getInstance().getIP()
                + PaymentSDKProperties.getInstance().getVersion() + PaymentSDKProperties.getInstance().getSDKVersion()
                + PaymentSDKProperties.getInstance().getApp() + PaymentSDKProperties.getInstance().getDeviceID()
                + PaymentSDKProperties.getInstance().getLocation() + PaymentSDKProperties.getInstance().getPackageName()
                + PaymentSDKProperties.getInstance().getTrackingInfo() + PaymentSDKProperties.getInstance().getChannelCfg()
                + request_time + sInfoEncode;
        recallParamToken = strParam;
        String token = TOTPUtils.getToken(TOTPUtils_KEY, Utilities.decodeParam(strParam + opt));

        result = url + "&direct=1"
                + "&access_token=" + PaymentSDKProperties.getInstance().getAccessToken()
                + "&channel=" + PaymentSDKProperties.getInstance().getChannel()
                + "&platform=" + PaymentSDKProperties.getInstance().getPlatform()
                + "&user_agent=" + PaymentSDKProperties.getInstance().getUserAgent()
                + "&telco=" + PaymentSDKProperties.getInstance().getTelco()
                + "&language=" + PaymentSDKProperties.getInstance().getLanguage()
                + "&ip=" + PaymentSDKProperties.getInstance().getIP()
                + "&version=" + PaymentSDKProperties.getInstance().getVersion()
                + "&sdk_version=" + PaymentSDKProperties.getInstance().getSDKVersion()
                + "&app=" + PaymentSDKProperties.getInstance().getApp()
                + "&device_id=" + PaymentSDKProperties.getInstance().getDeviceID()
                + "&location=" + PaymentSDKProperties.getInstance().getLocation()
                + "&package_name=" + PaymentSDKProperties.getInstance().getPackageName()
                + "&tracking_info=" + PaymentSDKProperties.getInstance().getTrackingInfo()
                + "&channel_cfg=" + PaymentSDKProperties.getInstance().getChannelCfg()
                + "&request_time=" + request_time
                + "&info=" + sInfoEncode;
        recallURL = result;
        result += "&otp=" + opt;
        result += "&token=" + token;
        Log.debug("url = " + result);
        return result;
    }

    /**
     * The dialog side is 90 percent of the shorter screen side. For example 1080x1920 gives 1080 -
     * 108 = 972, and 1920x1080 also gives 972.
     */
    private int getSquareSize() {
        int maxWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
        int maxHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
        Log.debug("getSquareSize: " + maxWidth + " - " + maxHeight);
        int tempWidth = maxWidth - (maxWidth / 10);
        if (maxHeight < maxWidth) {
            tempWidth = maxHeight - (maxHeight / 10);
        }
        return tempWidth;
    }

    /**
     * Loads a payment web page in the dialog's WebView. Redirects carrying an action query
     * parameter become native steps such as an SMS confirm, a message or closing the dialog.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void openWapSite(String url) {
        // WebView settings
        wvWapsite.getSettings().setJavaScriptEnabled(true);
        wvWapsite.getSettings().setAllowFileAccess(true);
        wvWapsite.getSettings().setAppCacheEnabled(true);
        wvWapsite.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        wvWapsite.getSettings().setSavePassword(false);
        wvWapsite.setVerticalScrollBarEnabled(false);
        wvWapsite.getSettings().setUseWideViewPort(true);
        wvWapsite.getSettings().setSupportZoom(true);
        wvWapsite.getSettings().setBuiltInZoomControls(true);
        wvWapsite.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String strRedirectUrl) {
                boolean bHandle = false;
                Log.debug("Redirect URL: " + strRedirectUrl);
                // Redirect query parameters become a Bundle; a URL without an action parameter is
                // loaded as usual.
                Bundle params = Utilities.decodeUrl(strRedirectUrl);
                String action = params.getString("action");
                if (action != null) {
                    Log.debug("action: " + action);
                    if("pay_sms".equalsIgnoreCase(action)) {
                        String phone = params.getString("phone");
                        String body = params.getString("content");
                        showComfirmSMSDialog("SMS: " + body + "\n" + phone, phone, body);
                        bHandle = true;
                    }
                    else if ("pay_inapp_apple".equalsIgnoreCase(action)) {
                        Log.debug("code: " + params.getString("code"));
                        showInfoDialog("pay_inapp_apple: " + params.getString("code"));
                        bHandle = true;
                    }
                    else if ("pay_inapp_google".equalsIgnoreCase(action)) {
                        Log.debug("code: " + params.getString("code"));
                        showInfoDialog("pay_inapp_google: " + params.getString("code"));
                        bHandle = true;
                    }
                    else if ("open_browser_inside".equalsIgnoreCase(action)) {
                        // Loads the given URL in the same WebView. bHandle stays false here, so
                        // the WebView also carries on with the redirect itself.
                        Log.debug("url: " + params.getString("url"));
                        view.loadUrl(params.getString("url"));
                    }
                    else if ("open_browser_outside".equalsIgnoreCase(action)) {
                        // The dialog closes before the external browser opens.
                        closePaymentDialog(true);
                        Utilities.openBrowser(activity, params.getString("url"));
                        bHandle = true;
                    }
                    else if ("close_browser_with_message".equalsIgnoreCase(action)) {
                        Log.debug("message: " + params.getString("message"));
                        closePaymentDialog(true);
                        showInfoDialog(params.getString("message"));
                        bHandle = true;
                    }
                    else if ("message".equalsIgnoreCase(action)) {
                        Log.debug("message: " + params.getString("message"));
                        showInfoDialog(params.getString("message"));
                        bHandle = true;
                    }
                    else if ("open_payment_list".equalsIgnoreCase(action)) {
                        // Acts like the back button, which on the web-page screen returns to the
                        // list.
                        mOnClickListener.onClick(flBack);
                    }
                    else if ("close_browser".equalsIgnoreCase(action)) {
                        closePaymentDialog(true);
                        bHandle = true;
                    } else {
                        // Unknown actions return false, so the WebView loads the URL itself.
                        bHandle = false;
                    }
                }
                return bHandle;
            }

            @Override
            public void onPageStarted(WebView view, String strURL, Bitmap arg2) {
                Log.debug("onPageStarted URL: " + strURL);
                // This waiting dialog has no 20-second timer; onPageFinished, onReceivedError or
                // onReceivedSslError hides it.
                showLoading();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.debug("onReceivedError URL: " + failingUrl);
                hideLoading();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.debug("onPageFinished URL: " + url);
                super.onPageFinished(view, url);
                hideLoading();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Log.debug("onReceivedSslError URL.");
                // The default WebViewClient cancels the load on an SSL error; the waiting dialog
                // is then hidden.
                super.onReceivedSslError(view, handler, error);
                hideLoading();
            }
        });
        wvWapsite.loadUrl(url);
    }

    /**
     * Sends again a stored in-app receipt check, if one exists. Any server reply, success or not,
     * deletes it and checks again after 15 s. A network error keeps it and waits longer.
     */
    private void verifyRecallGoogleInapp() {
        if (PaymentSDKProperties.getInstance().loadRecall(activity)) {
            String URL = getRecallAPI(PaymentSDKProperties.getInstance().recallURL, PaymentSDKProperties.getInstance().recallParamToken);
            VerifyURLProvider providerVerify = new VerifyURLProvider();
            providerVerify.setUrl(URL);
            providerVerify.getData(new BaseProvider.DataReceivedHandler() {
                @Override
                public void onDataReceived(BaseModel models) {
                    if (models != null) {
                        VerifyModel vModel = (VerifyModel) models;
                        if (vModel.getInt("code") == 100030) {
                            Log.debug(TAG, "Recall Inapp Success: " + vModel.getString("desc"));
                        } else {
                            Log.debug(TAG, "Recall Inapp Fail: " + vModel.getString("desc"));
                        }
                    } else {
                        Log.debug(TAG, "Recall Inapp onDataReceived models=null");
                    }
                    PaymentSDKProperties.getInstance().delRecall(activity);
                    postDelayVerifyRecallGoogleInapp(true);
                }

                @Override
                public void onNetworkError() {
                    postDelayVerifyRecallGoogleInapp(false);
                }
            });
        }
    }

    /**
     * Without a reset, each failure doubles the delay while it is below 600000 ms: 15, 30, 60,
     * 120, 240, 480, then 960 s. Once at 960 s it stops growing. A reset starts again at 15 s.
     */
    private void postDelayVerifyRecallGoogleInapp(boolean bResetDelay) {
        if (recallPostDelay != 0 && !bResetDelay) {
            // Double the delay after each failure, up to 10 minutes
            if (recallPostDelay < (30 * 20 * 1000)) {
                recallPostDelay = recallPostDelay * 2;
            }
        } else {
            // first delay 15 seconds
            recallPostDelay = (15 * 1000);
        }
        // Each call makes a new Handler on the calling thread's Looper, so retries run on the
        // thread where the previous step finished.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                verifyRecallGoogleInapp();
            }
        }, recallPostDelay);
    }

    /**
     * Current retry delay in milliseconds; 0 until the first schedule.
     */
    int recallPostDelay = 0;

    /**
     * Host callback; every notify call checks it for null first.
     */
    OnSdkNotify onSdkNotify = null;

    /**
     * Signs a stored request again with a fresh OTP. The stored string plus the new OTP is decoded
     * and hashed, then otp and token are added to the stored URL, as getAPI does.
     */
    private String getRecallAPI(String url, String strParam) {
        String opt = getSecretKey();
        strParam = strParam + opt;
        String token = TOTPUtils.getToken(TOTPUtils_KEY, Utilities.decodeParam(strParam));
        url += "&otp=" + opt;
        url += "&token=" + token;
        Log.debug("recall url = " + url);
        return url;
    }

    /**
     * OTP for the current time, shifted by dTime. For example a clock at 1000000000000 ms with
     * dTime 5 gives time 1000000005 s for TOTPUtils.getCode.
     */
    private String getSecretKey() {
        long ntime = (System.currentTimeMillis()/1000) + dTime;
        return TOTPUtils.getCode(TOTPUtils_KEY, ntime);
    }

    /**
     * Hides the keyboard for both card fields; views that aren't shown have no window token, and
     * the call does nothing for them.
     */
    private void hideSoftKeyboard() {
        // Hide soft keyboard when open Card form
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editSeri.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(editCodePin.getWindowToken(), 0);
    }

}
