package vn.lanbevan.mobo.sdk.chat.db.DAO;

import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;
import java.util.List;

/**
 * The chat DAOs over one open database.
 */
public class DAOSession {
    private final ChatMessageDAO chatMessageDAO;
    private final GroupInfoDAO groupInfoDAO;
    private final MoboAdminDAO moboAdminDAO;
    private final MoboMessageDAO moboMessageDAO;
    private final ChatConversationDAO chatConversationDAO;
    private final CachedFriendDAO cachedFriendDAO;
    final List<AbstractDAO<?>> allDAOs;

    DAOSession(SQLiteDatabase db) {
        chatMessageDAO = new ChatMessageDAO(db);
        groupInfoDAO = new GroupInfoDAO(db);
        moboAdminDAO = new MoboAdminDAO(db);
        moboMessageDAO = new MoboMessageDAO(db);
        chatConversationDAO = new ChatConversationDAO(db);
        cachedFriendDAO = new CachedFriendDAO(db);
        allDAOs = Arrays.<AbstractDAO<?>>asList(chatMessageDAO, groupInfoDAO, moboAdminDAO, moboMessageDAO,
                chatConversationDAO, cachedFriendDAO);
    }

    /**
     * Empties every chat table.
     */
    public void clearData() {
        for (AbstractDAO<?> dao : allDAOs) {
            dao.deleteAll();
        }
    }

    public ChatMessageDAO getChatMessageDAO() {
        return chatMessageDAO;
    }

    public GroupInfoDAO getGroupInfoDAO() {
        return groupInfoDAO;
    }

    public MoboAdminDAO getMoboAdminDAO() {
        return moboAdminDAO;
    }

    public MoboMessageDAO getMoboMessageDAO() {
        return moboMessageDAO;
    }

    public ChatConversationDAO getChatConversationDAO() {
        return chatConversationDAO;
    }

    public CachedFriendDAO getCachedFriendDAO() {
        return cachedFriendDAO;
    }
}
