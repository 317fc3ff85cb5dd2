/*
 * Asks the server for the user's level using the session access token. On success it stores the
 * parsed UserLevel as the shared instance and shows the LayerState layer. On failure it only logs,
 * and no layer is shown. The constructor does all the work and keeps no state.
 */
package vn.lanbevan.mobo.view;

import android.content.Context;

import vn.lanbevan.mobo.common.SdkLogger;
import vn.lanbevan.mobo.model.UserLevel;
import vn.lanbevan.mobo.model.UserSession;
import vn.lanbevan.mobo.util.MoboApi;
import vn.lanbevan.mobo.util.AppGuiManager;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.ResultListener;

public class WelcomeLayer{
    public WelcomeLayer(final Context c) {
        MoboApi.getInstance().checkLevel(UserSession.getInstance().getAccessToken(), new ResultListener<String>() {
            @Override
            public void onFail(String message) {
                SdkLogger.getInstance().error("LayerWelcomeMessage", "Fail: " + message);
            }

            @Override
            public void onSuccess(String messageString) {
                Message message = Message.GSON.fromJson(messageString, Message.class);
                // If parsing yields null, no level is stored, but the next layer is still shown.
                if (message != null) {
                    UserLevel userLevel = message.getDataObject(UserLevel.class);
                    UserLevel.setInstance(userLevel);
                }
                AppGuiManager.getInstance().showLayer(new LayerState(c));
            }
        });

    }

}
