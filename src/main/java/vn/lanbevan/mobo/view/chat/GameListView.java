/*
 * Scrollable game catalogue that pages through the chat API's game list. It shows the games in a
 * list adapter in portrait or a grid adapter in landscape, a choice fixed once at construction.
 * The constructor inflates the layout and requests page 0, and each load-more from the XListView
 * advances pageIndex and requests the next page, with the loading flag blocking overlapping
 * requests. Each successful page is Base64-decoded, and its games array is appended to the shared
 * games list and pushed to the active adapter together with the installed package list. A
 * maintenance response is stored in ChatSettings and reported to the result listener, after which
 * no further requests are sent.
 */
package vn.lanbevan.mobo.view.chat;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import vn.lanbevan.mobo.common.SdkLogger;
import vn.lanbevan.mobo.model.DomainConfig;
import vn.lanbevan.mobo.model.ModelGame;
import vn.lanbevan.mobo.model.ModelGameMessage;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.chat.ChatApi;
import vn.lanbevan.mobo.sdk.chat.core.ChatSettings;
import vn.lanbevan.mobo.sdk.chat.utils.XListView;
import vn.lanbevan.mobo.util.AppGuiManager;
import vn.lanbevan.mobo.util.AppUtils;
import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.sdk.lib.Logger;
import vn.lanbevan.sdk.lib.ResultListener;

public class GameListView extends RelativeLayout implements XListView.OnListListener {

    /**
     * One logger shared by all instances; each constructor points it at the SDK log domain.
     */
    private static Logger logger = new Logger(AppUtils.getSdkVersion());

    private final String TAG = "GameListView";
    private Context context;

    private XListView listView;
    private GameListAdapter2 gridAdapter;
    private GameListAdapter listAdapter;

    private List<ModelGame> games = new ArrayList<ModelGame>();
    /**
     * Zero-based page sent to the API. It is raised before each load-more request and lowered
     * again when that request fails.
     */
    private int pageIndex = 0;
    private String imageBaseUrl;

    /**
     * Set when a load-more starts and cleared when the response or failure arrives, so repeated
     * pull gestures do not fire parallel requests.
     */
    private Boolean loading = false;
    /**
     * Taken from the server's last-page flag. Once true, load-more turns pulling off instead of
     * sending a request.
     */
    private Boolean noMoreData = false;

    private List<PackageInfo> installedApps = new ArrayList<PackageInfo>();
    private Boolean hasLoaded = false;

    private int orientation = 0;

    // Response listener to activity
    private ResultListener<Boolean> resultListener;

    private final int refreshWhat = 1000;

    // resets the paging state
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Only refreshWhat is handled: it returns paging to page 0 with a fresh empty games
            // list and clears the end-of-data and loaded flags. Every message, including unknown
            // ones, is reported as handled.
            switch (message.what) {
                case refreshWhat:
                    noMoreData = false;
                    pageIndex = 0;
                    hasLoaded = false;
                    games = new ArrayList<ModelGame>();
                    break;
                default:
                    break;
            }
            return true;
        }
    });

    /**
     * initView must run before getData, because the response callbacks use listView and both
     * adapters.
     */
    public GameListView(Context context, ResultListener<Boolean> resultListener) {
        super(context);
        this.resultListener = resultListener;
        this.context = context;
        logger.setDomainURL(DomainConfig.getInstance().getLogSdkUrl());
        initView(context);
        getData();
    }


    private void initView(Context context) {
        // Orientation is read only here, so the adapter choice and every later data push follow
        // this value rather than the current configuration.
        orientation = this.getResources().getConfiguration().orientation;
        LayoutInflater.from(context).inflate(ResourceHelper.getLayoutId("sdk_mobo_gamelist_game_list"), this);
        listView = (XListView) findViewById(ResourceHelper.getIdId("rotate_header_grid_view_frame"));
        // Both adapters start on the same empty games list and installed list. imageBaseUrl is
        // still null here and is set when the first page arrives.
        gridAdapter = new GameListAdapter2(context, games, imageBaseUrl, installedApps);
        listAdapter = new GameListAdapter(context, games, imageBaseUrl, installedApps);
        listView.setXListViewListener(this);
        listView.setPullLoadEnable(true);
        // Only pull-up loading is enabled, and onRefresh does nothing.
        listView.setPullRefreshEnable(false);
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            listView.setAdapter(listAdapter);
        } else {
            listView.setAdapter(gridAdapter);
        }
    }

    private void getData() {
        // the API is not called again once the server reported maintenance
        if(!ChatSettings.getInstance().isGameListMaintenance()){
            SdkLogger.getInstance().warning(TAG, String.valueOf(pageIndex));
            // pageIndex is read when the call is made, so it already includes the increment done
            // by loadNextPage.
            ChatApi.getInstance().getGameList(pageIndex, 2, "hdpi", new ResultListener<String>() {

                @Override
                public void onSuccess(String data) {
                    listView.stopLoadMore();
                    loading = false;
                    JSONObject json = null;
                    ModelGameMessage message = vn.lanbevan.sdk.lib.Message.GSON.fromJson(data, ModelGameMessage.class);
                    // Code 1 is success, -12 shows a missing-API dialog and -1000 marks
                    // maintenance. Any other code only stops the load-more footer and clears
                    // loading.
                    if ("1".equals(message.getCode())) {
                        noMoreData = message.isLastPage();
                        data = message.getData();
                        if (data != null) {
                            // The data field is Base64 text of a JSON object, and the parse below
                            // reads the array under its games key.
                            data = new String(Base64.decode(data, Base64.DEFAULT));
                            SdkLogger.getInstance().warning(TAG, data);
                            Type listType = new TypeToken<List<ModelGame>>() {
                            }.getType();
                            try {
                                json = new JSONObject(data);
                                String mediaUrl = DomainConfig.getInstance().getMoboMediaUrl();
                                data = json.getString("games");
                                // Both adapters receive the media base URL as their image base URL.
                                imageBaseUrl = mediaUrl;
                                // Installed packages are re-read on every page so the adapters see
                                // the current install state.
                                installedApps = getListApp();
                                gridAdapter.setBaseUrl(imageBaseUrl);
                                listAdapter.setImageBaseUrl(imageBaseUrl);

                                List<ModelGame> tempData = vn.lanbevan.sdk.lib.Message.GSON.fromJson(data, listType);

                                if (tempData != null) {
                                    // Pages accumulate: each parsed page is appended to games, and
                                    // the whole list is handed to the adapter again.
                                    games.addAll(tempData);
                                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                                        listAdapter.updateData(games, imageBaseUrl, installedApps);
                                        listAdapter.notifyDataSetChanged();
                                    } else {
                                        gridAdapter.setData(games, imageBaseUrl, installedApps);
                                        gridAdapter.notifyDataSetChanged();
                                    }
                                    loading = false;
                                }
                                if (!hasLoaded) {
                                    hasLoaded = true;
                                }
                            } catch (Exception e) {
                                SdkLogger.getInstance().error(TAG, "gameList Error: " + e.getMessage());
                            }
                        }
                    } else if("-12".equals(message.getCode())){
                        logger.e(TAG, "Cannot find api G_GAME_LIST_SDK [Code = -12]");
                        final String title = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("error_dialog_title"));
                        final  String button = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("error_dialog_button"));
                        final String message_api = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("error_server_not_found_api"));
                        AppGuiManager.getInstance().createOkDialog(message_api,title,button).show();
                    }else if("-1000".equals(message.getCode())){
                        logger.e(TAG,"Server maintain [Code = -1000]");
                        // With this flag set, every later getData call skips the API and reports
                        // true at once.
                        ChatSettings.getInstance().setGameListMaintenance(true);
                        ChatSettings.getInstance().setGameListMaintenanceMessage(message.getMessage());
                        resultListener.onSuccess(true);
                    }
                }

                @Override
                public void onFail(String msgError) {
                    SdkLogger.getInstance().error(TAG, "Get game list error: " + msgError);
                    listView.stopLoadMore();
                    if (!hasLoaded) {
                        hasLoaded = true;
                    }
                    loading = false;
                    // The failed page is given back, so the next load-more asks for the same page
                    // again; page 0 stays at 0.
                    if (pageIndex > 0) {
                        pageIndex--;
                    }
                }
            });
        }else{
            resultListener.onSuccess(true);
        }
    }

    /**
     * Flag 0 asks for basic PackageInfo only. That still carries packageName and versionName, the
     * fields GameListUtils.checkInstalled compares.
     */
    private List<PackageInfo> getListApp() {
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> packages = packageManager.getInstalledPackages(0);
        return packages;
    }

    private void loadNextPage() {
        if (!noMoreData) {
            pageIndex++;
            getData();
        } else {
            // Once the last page has been seen, the footer is closed and pull loading is switched
            // off for the rest of the view's life.
            listView.stopLoadMore();
            listView.setPullLoadEnable(false);
        }
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {
        // A load-more while a request is in flight just closes the footer without asking again.
        if (!loading) {
            loading = true;
            loadNextPage();
        } else {
            listView.stopLoadMore();

        }
    }

    /**
     * Re-reads installed packages and redraws the games already loaded, without a network request.
     * Install and update states then reflect apps added or removed since the last page load.
     */
    public void refreshAdapters() {
        installedApps = getListApp();
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            listAdapter.updateData(games, imageBaseUrl, installedApps);
            listAdapter.notifyDataSetChanged();
        } else {
            gridAdapter.setData(games, imageBaseUrl, installedApps);
            gridAdapter.notifyDataSetChanged();
        }
    }
}
