package vn.lanbevan.mobo.sdk.chat.db.DAO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vn.lanbevan.mobo.sdk.chat.db.model.CachedFriend;
import vn.lanbevan.mobo.sdk.chat.db.model.ChatConversation;
import vn.lanbevan.mobo.sdk.chat.db.model.ChatMessage;
import vn.lanbevan.mobo.sdk.chat.db.model.GroupInfo;
import vn.lanbevan.mobo.sdk.chat.db.model.MoboAdmin;
import vn.lanbevan.mobo.sdk.chat.db.model.MoboMessage;

@RunWith(RobolectricTestRunner.class)
public class DAOSessionTest {
    private DAOSession session;

    @Before
    public void openAsMoboSdkDoes() {
        DAOMaster.DevOpenHelper helper = new DAOMaster.DevOpenHelper(RuntimeEnvironment.getApplication(), "sdk-db", null);
        session = new DAOMaster(helper.getWritableDatabase()).newDefaultSession();
    }

    private static ChatMessage message(long id, String text, String room, int type) {
        return new ChatMessage(id, text, "u1", room, id, 1, "c" + id, type, 0);
    }

    private void storeTwoRooms() {
        session.getChatMessageDAO().insertOrReplaceInTx(Arrays.asList(
                message(1, "a1", "A", 0), message(3, "a3", "A", 0), message(5, "a5", "A", 0),
                message(6, "a6", "A", 1), message(4, "b4", "B", 0)));
    }

    @Test
    public void oneRoomsMessagesComeBackNewestFirstAndLimited() {
        storeTwoRooms();
        List<ChatMessage> chats = session.getChatMessageDAO().queryBuilder()
                .where(ChatMessageDAO.Properties.GroupId.eq("A"), ChatMessageDAO.Properties.Type.eq(0))
                .orderDesc(ChatMessageDAO.Properties.Id)
                .limit(2)
                .list();
        assertEquals(2, chats.size());
        assertEquals(5, chats.get(0).getId());
        assertEquals("a5", chats.get(0).getMessage());
        assertEquals("c5", chats.get(0).getCid());
        assertEquals(3, chats.get(1).getId());
    }

    @Test
    public void deletingOneRoomsMessagesKeepsTheOthers() {
        storeTwoRooms();
        session.getChatMessageDAO().queryBuilder()
                .where(ChatMessageDAO.Properties.GroupId.eq("A"))
                .buildDelete()
                .executeDeleteWithoutDetachingEntities();
        List<ChatMessage> left = session.getChatMessageDAO().loadAll();
        assertEquals(1, left.size());
        assertEquals("B", left.get(0).getGroupId());
    }

    @Test
    public void insertOrReplaceOfTheSameKeyReplacesTheRow() {
        session.getChatMessageDAO().insertOrReplace(message(7, "first", "A", 0));
        session.getChatMessageDAO().insertOrReplace(message(7, "second", "A", 0));
        List<ChatMessage> chats = session.getChatMessageDAO().loadAll();
        assertEquals(1, chats.size());
        assertEquals("second", chats.get(0).getMessage());

        // MoboAdmin has no long id: its key is adminId.
        session.getMoboAdminDAO().insertOrReplace(new MoboAdmin("9", "old", "1", null, "0", "1", "2", "1", 0, 1));
        session.getMoboAdminDAO().insertOrReplace(new MoboAdmin("9", "new", "1", null, "0", "1", "2", "1", 1, 1));
        List<MoboAdmin> admins = session.getMoboAdminDAO().loadAll();
        assertEquals(1, admins.size());
        assertEquals("new", admins.get(0).getName());
        assertEquals(1, admins.get(0).getIsRead());
    }

    @Test
    public void clearDataEmptiesEveryTable() {
        storeTwoRooms();
        session.getGroupInfoDAO().insertOrReplaceInTx(Arrays.asList(new GroupInfo(1, "A", "Room", "av", 1, 0, 0, 3, "s")));
        session.getMoboAdminDAO().insertOrReplaceInTx(Arrays.asList(new MoboAdmin("9", "GM", "1", "av", "0", "1", "2", "1", 0, 1)));
        session.getMoboMessageDAO().insertOrReplaceInTx(Arrays.asList(new MoboMessage(1, "u", "n", "av", "9", "hi", "1", "c", "0", 1)));
        session.getChatConversationDAO().insertOrReplace(new ChatConversation(1, "A", "hi", 1, 2, "u", 0));
        session.getCachedFriendDAO().insertOrReplace(new CachedFriend(2, "Bo", "av", 1, 1, 0, "s"));
        assertEquals(3, session.getGroupInfoDAO().loadAll().get(0).getTotal());
        assertEquals(1, session.getMoboMessageDAO().loadAll().size());
        assertEquals(2, session.getChatConversationDAO().loadAll().get(0).getIsRead());
        assertEquals("Bo", session.getCachedFriendDAO().loadAll().get(0).getName());

        session.clearData();

        assertTrue(session.getChatMessageDAO().loadAll().isEmpty());
        assertTrue(session.getGroupInfoDAO().loadAll().isEmpty());
        assertTrue(session.getMoboAdminDAO().loadAll().isEmpty());
        assertTrue(session.getMoboMessageDAO().loadAll().isEmpty());
        assertTrue(session.getChatConversationDAO().loadAll().isEmpty());
        assertTrue(session.getCachedFriendDAO().loadAll().isEmpty());
    }
}
