package vn.lanbevan.sdk.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vn.lanbevan.mobo.model.CountryInfoHolder;
import vn.lanbevan.mobo.model.ModelAuthorizeDevice;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {

	@Test
	public void dataAsObject() {
		Message message = Message.fromJson("{\"code\":\"1\",\"message\":\"ok\",\"data\":{\"device_id\":84012345678901,"
				+ "\"kick_user\":{\"duration\":30,\"status\":true},\"country\":{\"phone\":\"+84\"}}}", Message.class);

		assertEquals("1", message.getCode());
		assertEquals("ok", message.getMessage());
		CountryInfoHolder info = message.getDataObject(CountryInfoHolder.class);
		assertEquals("84012345678901", info.getDeviceId());
		assertEquals(30, info.getKickUser().getDuration());
		assertTrue(info.getKickUser().isStatus());
		assertEquals("+84", info.getCountry().getPrefix());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void dataAsList() {
		Message message = Message.fromJson("{\"code\":\"500010\",\"msg\":\"two accounts\",\"data\":["
				+ "{\"mobo_id\":\"11\",\"access_token\":\"t11\",\"is_active\":true},"
				+ "{\"mobo_id\":\"12\",\"access_token\":\"t12\",\"is_active\":false}]}", Message.class);

		assertEquals("500010", message.getCode());
		assertEquals("two accounts", message.getMsg());
		List<ModelAuthorizeDevice> accounts = (List<ModelAuthorizeDevice>) message.getDataObject(
				new TypeToken<List<ModelAuthorizeDevice>>() {
				}.getType());
		assertEquals(2, accounts.size());
		assertEquals("t11", accounts.get(0).getAccessToken());
		assertEquals("12", accounts.get(1).getMoboId());
		assertFalse(accounts.get(1).isActive());
	}

	@Test
	public void dataAsCipherString() {
		String cipher = SecurityUtils.encryptRC4("api-key", "{\"friends\":[]}");
		Message message = Message.fromJson("{\"code\":\"1\",\"data\":\"" + cipher + "\"}", Message.class);

		assertEquals("1", message.getCode());
		assertEquals("{\"friends\":[]}", SecurityUtils.decryptRC4("api-key", message.getData().toString()));
	}

	@Test
	public void replyThatIsNotJsonGivesNull() {
		assertNull(Message.fromJson("<html>502 Bad Gateway</html>", Message.class));
	}
}
