package vn.lanbevan.mobo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.google.gson.annotations.SerializedName;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.Random;
import java.util.function.Consumer;

import standin.server.AccountRoutes;
import standin.server.StandInServer;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.ResultListener;

@RunWith(RobolectricTestRunner.class)
public class MoboApiTest {

    /** The reply part that MoboSDK.checkNtpTime reads (ModelNTP). */
    static class Ntp {
        @SerializedName("timestamps")
        long timestamps;
    }

    @Before
    public void setUp() {
        StandInServer.start();
        ResourceHelper.setContext(RuntimeEnvironment.getApplication());
        MoboApi.setUrl(RuntimeEnvironment.getApplication().getString(ResourceHelper.getStringId("url_graph_mobo")));
    }

    @Test
    public void registeredPhoneIsGivenPasswordAndLogsIn() {
        String phone = newPhone();
        boolean[] onMain = new boolean[1];
        Message registered = call(l -> MoboApi.getInstance().registerQuickly(phone, l), onMain);
        assertEquals("500020", registered.getCode());
        assertTrue("reply on the main thread", onMain[0]);
        Map<?, ?> data = (Map<?, ?>) registered.getData();
        String token = (String) data.get("access_token");
        assertFalse(token.isEmpty());

        giveRegisteredPassword(phone, (String) data.get("mobo_id"), token, "secret-1");

        assertEquals("100", call(l -> MoboApi.getInstance().registerQuickly(phone, l), onMain).getCode());
        Message login = call(l -> MoboApi.getInstance().login(phone, "secret-1", l), onMain);
        assertEquals("500010", login.getCode());
        assertEquals(data.get("mobo_id"), ((Map<?, ?>) login.getData()).get("mobo_id"));
    }

    @Test
    public void wrongPasswordGivesErrorCodeAndMessage() {
        String phone = newPhone();
        Map<?, ?> data = (Map<?, ?>) call(l -> MoboApi.getInstance().registerQuickly(phone, l), new boolean[1]).getData();
        giveRegisteredPassword(phone, (String) data.get("mobo_id"), (String) data.get("access_token"), "secret-1");

        Message login = call(l -> MoboApi.getInstance().login(phone, "secret-2", l), new boolean[1]);
        assertEquals("500012", login.getCode());
        assertFalse(login.getMessage().isEmpty());
    }

    @Test
    public void ntpReplyGivesServerTimeInSeconds() {
        Message ntp = call(l -> MoboApi.getInstance().getNtpTime(l), new boolean[1]);
        assertEquals("103", ntp.getCode());
        long seconds = ntp.getDataObject(Ntp.class).timestamps;
        assertTrue(Math.abs(seconds - System.currentTimeMillis() / 1000L) < 5);
    }

    /** Activation: a PIN is sent to the phone, then the PIN and the password activate the account. */
    private void giveRegisteredPassword(String phone, String moboId, String token, String password) {
        assertEquals("500030", call(l -> MoboApi.getInstance().sendCodeActive(phone, token, l), new boolean[1]).getCode());
        String pin = AccountRoutes.lastSms(phone).replaceAll("[^0-9]", "");
        assertEquals("500070", call(l -> MoboApi.getInstance().activeAccount(moboId, pin, password, token, l),
                new boolean[1]).getCode());
    }

    private static String newPhone() {
        return String.format("09%08d", new Random().nextInt(100000000));
    }

    private static Message call(Consumer<ResultListener<String>> request, boolean[] onMain) {
        String[] reply = new String[1];
        request.accept(new ResultListener<String>() {
            @Override
            public void onSuccess(String result) {
                onMain[0] = Looper.myLooper() == Looper.getMainLooper();
                reply[0] = result;
            }

            @Override
            public void onFail(String message) {
                reply[0] = "fail: " + message;
            }
        });
        long end = System.currentTimeMillis() + 10000;
        while (reply[0] == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                break;
            }
        }
        Message message = Message.fromJson(reply[0], Message.class);
        assertNotNull(reply[0], message);
        return message;
    }
}
