/*
 * Lets the user pick a country dialing code from a list fetched from the server, then moves to one
 * of four phone-related layers chosen by mode. The constructor inflates the layout, wires
 * listeners in initViews, then requests the list; a successful reply fills allCountries and
 * creates the adapter. Tapping the search area filters allCountries into filteredCountries, and
 * clearing the search text restores the full list. Tapping a row stores the chosen prefix and flag
 * in CountryInfoHolder before leaving. The adapter and the row handler both read
 * filteredCountries, so a row position always refers to the list currently shown.
 */
package vn.lanbevan.mobo.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import vn.lanbevan.mobo.model.CountryInfoHolder;
import vn.lanbevan.mobo.model.ModelCountryCode;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.util.MoboApi;
import vn.lanbevan.mobo.util.AppGuiManager;
import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.ResultListener;

public class CountryCodeView extends LayerBase implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Rows shown right now; position N in the ListView maps to filteredCountries.get(N).
     */
    private List<ModelCountryCode> filteredCountries;
    /**
     * Full list from the server; null until a reply with code 700010 arrives.
     */
    private List<ModelCountryCode> allCountries;

    private RelativeLayout backLayout;
    private LinearLayout searchLayout;
    private EditText searchInput;
    private ListView countryList;

    private CountryCodeAdapter countryAdapter;

    private int mode = 0; // Selects the layer that openNextScreen shows

    /**
     * ************************************************************************
     * <p/>
     * <p/>
     * Public method
     */

    @SuppressLint("InflateParams")
    public CountryCodeView(Context context, int mode) {
        super(context);
        this.mode = mode;
        parentView = LayoutInflater.from(context).inflate(
                ResourceHelper.getLayoutId("sdk_mobo_select_country_code"), null);
        this.addView(parentView);
        // initViews runs before the request so countryList and its listeners exist when the reply
        // sets the adapter.
        this.initViews();
        this.getCountryListFromServer();
    }

    /**
     * ************************************************************************
     * <p/>
     * <p/>
     * private method
     */

    private void getCountryListFromServer() {

        MoboApi.getInstance().getPhoneCode(new ResultListener<String>() {
            @Override
            public void onFail(String message) {
            }

            @Override
            public void onSuccess(String data) {
                Message msg = Message.GSON.fromJson(data, Message.class);
                // Only code 700010 is handled; any other code leaves allCountries and
                // countryAdapter null, which the search click and the text watcher both check
                // before use.
                if ("700010".equals(msg.getCode())) {
                    Type type = new TypeToken<List<ModelCountryCode>>() {
                    }.getType();
                    allCountries = (List<ModelCountryCode>) msg.getDataObject(type);
                    // Both fields point at the same list until a search replaces filteredCountries
                    // with a new ArrayList, so filtering never alters allCountries.
                    filteredCountries = allCountries;
                    countryAdapter = new CountryCodeAdapter(MoboSDK.getInstance().getActivity(),
                            filteredCountries);
                    countryList.setAdapter(countryAdapter);
                }
            }
        });
    }

    private void openNextScreen(String path, String code) {
        // Modes 0 to 3 each pick one layer to show; any other mode value shows nothing and the
        // view stays.
        if (mode == 0)
            AppGuiManager.getInstance().showLayer(new LayerInputPhone(MoboSDK.getInstance().getActivity()));
        else if (mode == 1) {
            AppGuiManager.getInstance().showLayer(new GuestInputPhoneLayer(MoboSDK.getInstance().getActivity()));
        } else if (mode == 2) {
            AppGuiManager.getInstance().showLayer(new ActivePhoneInvalidLayer(MoboSDK.getInstance().getActivity()));
        } else if (mode == 3) {
            AppGuiManager.getInstance().showLayer(new PhoneActivationLayer(MoboSDK.getInstance().getActivity()));
        }
    }

    private void initViews() {
        backLayout = (RelativeLayout) parentView
                .findViewById(ResourceHelper.getIdId("layout_select_contry_back"));
        searchLayout = (LinearLayout) parentView
                .findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_compose_message_ll_search"));
        countryList = (ListView) parentView.findViewById(ResourceHelper.getIdId("listview_country"));
        searchInput = (EditText) parentView
                .findViewById(ResourceHelper.getIdId("sdk_mobo_message_et_search"));

        countryList.setOnItemClickListener(this);
        searchLayout.setOnClickListener(this);
        backLayout.setOnClickListener(this);

        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // Typing does not filter on its own; only an emptied box restores the full list,
                // and filtering waits for a tap on the search area.
                if (arg0.toString().equals("") && countryAdapter != null) {
                    filteredCountries = allCountries;
                    countryAdapter.setCountries(filteredCountries);
                    countryAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view == backLayout) {
            // Back returns to the mode's layer without changing the saved country.
            openNextScreen("", "");
        } else if (view == searchLayout && allCountries != null) {
            String key = searchInput.getText().toString();
            int number = -1;
            try {
                // A key that parses as an integer is matched against the dialing code, anything
                // else against the names. For example, "84" keeps rows whose getCountryCode
                // contains "84", while "viet" fails to parse, leaves number at -1 and keeps rows
                // whose getCountry or getCountryName contains it ignoring case.
                number = Integer.parseInt(key);
            } catch (Exception e) {
            }
            // An empty key fails to parse and every name contains the empty string, so all
            // countries are kept.
            filteredCountries = new ArrayList<ModelCountryCode>();
            for (int index = 0; index < allCountries.size(); index++) {
                if (number != -1) {
                    if (allCountries.get(index).getCountryCode().contains(key)) {
                        filteredCountries.add(allCountries.get(index));
                    }
                } else if (allCountries.get(index).getCountry().toLowerCase()
                        .contains(key.toLowerCase())
                        || allCountries.get(index).getCountryName().toLowerCase()
                        .contains(key.toLowerCase())) {
                    filteredCountries.add(allCountries.get(index));
                }
            }
            countryAdapter.setCountries(filteredCountries);
            countryAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        // Positions past the end of filteredCountries are ignored.
        if (position < filteredCountries.size()) {
            ModelCountryCode item = filteredCountries.get(position);
            // The country, prefix and flag are saved before the next layer is built.
            AppGuiManager.getInstance().saveCountry(item.getCountry());
            CountryInfoHolder.getInstance().getCountry().setPrefix(item.getCountryCode());
            CountryInfoHolder.getInstance().getCountry().setAvatar(item.getCountryFlag());
            openNextScreen(item.getCountryFlag(), item.getCountryCode());
        }
    }
}
