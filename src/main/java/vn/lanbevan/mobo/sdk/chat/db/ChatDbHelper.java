/*
 * Static helpers that read and write chat data through one DAO session taken from MoboSDK,
 * covering chat messages, recent group rows, admin and message entities, conversations and cached
 * friends. Each method makes a single DAO call. Saves use insert-or-replace, so a row whose key
 * already exists is overwritten, and the list variants run in one transaction.
 */
package vn.lanbevan.mobo.sdk.chat.db;

import java.util.List;

import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.chat.db.DAO.ChatMessageDAO;
import vn.lanbevan.mobo.sdk.chat.db.DAO.DAOSession;
import vn.lanbevan.mobo.sdk.chat.db.model.ChatConversation;
import vn.lanbevan.mobo.sdk.chat.db.model.CachedFriend;
import vn.lanbevan.mobo.sdk.chat.db.model.GroupInfo;
import vn.lanbevan.mobo.sdk.chat.db.model.MoboAdmin;
import vn.lanbevan.mobo.sdk.chat.db.model.MoboMessage;
import vn.lanbevan.mobo.sdk.chat.db.model.ChatMessage;

public class ChatDbHelper {
    /**
     * Fetched once when the class initializes, so every method uses this same session afterwards.
     */
    private static DAOSession daoSession = MoboSDK.getInstance().getDaoSession();

    /**
     * Insert a record to DB
     *
     * @param message
     */
    public static void saveMessage(ChatMessage message) {
        daoSession.getChatMessageDAO().insertOrReplace(message);
    }

    /**
     * Returns the newest message (highest Id) of type 0 in the group, or null when there is none.
     */
    public static ChatMessage getLastGroupMessage(String groupName) {
        List<ChatMessage> chats = daoSession.getChatMessageDAO().queryBuilder()
                .where(ChatMessageDAO.Properties.GroupId.eq(groupName), ChatMessageDAO.Properties.Type.eq(0))
                .orderDesc(ChatMessageDAO.Properties.Id)
                .limit(1)
                .list();

        if (chats.isEmpty())
            return null;

        return chats.get(0);

    }

    /**
     * Deletes every message of the group regardless of type; entities already loaded into the
     * session are not detached, so cached copies can still be seen after the delete.
     */
    public static void deleteGroupMessages(String groupName) {
        daoSession.getChatMessageDAO().queryBuilder()
                .where(ChatMessageDAO.Properties.GroupId.eq(groupName))
                .buildDelete()
                .executeDeleteWithoutDetachingEntities();
    }

    /**
     * Same bulk delete, keyed by Cid instead of group id.
     */
    public static void deleteMessagesByCid(String cid) {
        daoSession.getChatMessageDAO().queryBuilder()
                .where(ChatMessageDAO.Properties.Cid.eq(cid))
                .buildDelete()
                .executeDeleteWithoutDetachingEntities();
    }

    public static void saveMessages(List<ChatMessage> messages) {
        daoSession.getChatMessageDAO().insertOrReplaceInTx(messages);
    }


    public static void saveRecentChats(List<GroupInfo> recentGroups) {

        daoSession.getGroupInfoDAO().insertOrReplaceInTx(recentGroups);
    }

    public static void saveChatEntities(List<MoboAdmin> entities) {
        daoSession.getMoboAdminDAO().insertOrReplaceInTx(entities);
    }

    public static void saveChatRecords(List<MoboMessage> entities) {
        daoSession.getMoboMessageDAO().insertOrReplaceInTx(entities);
    }

    public static List<ChatConversation> loadAllChatItems() {
        return daoSession.getChatConversationDAO().loadAll();
    }

    public static List<GroupInfo> loadRecentChats() {
        return daoSession.getGroupInfoDAO().loadAll();
    }

    /**
     * Clears every GroupInfo row, the same table saveRecentChats writes and loadRecentChats reads.
     */
    public static void deleteRecentChats() {
        daoSession.getGroupInfoDAO().deleteAll();
    }

    /**
     * Reads CachedFriend rows, a different table from the MoboAdmin rows written by
     * saveChatEntities.
     */
    public static List<CachedFriend> loadAllChatEntities() {
        return daoSession.getCachedFriendDAO().loadAll();
    }

    public static List<MoboAdmin> loadAllChatRecords() {
        return daoSession.getMoboAdminDAO().loadAll();
    }

    public static List<MoboMessage> loadAllChatRecordItems() {
        return daoSession.getMoboMessageDAO().loadAll();
    }

    /**
     * Delete all chat records
     */
    public static void deleteAllChatRecords() {
        daoSession.getMoboMessageDAO().deleteAll();
    }

}
