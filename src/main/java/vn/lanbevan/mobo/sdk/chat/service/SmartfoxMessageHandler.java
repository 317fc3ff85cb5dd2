/*
 * Receives SmartFox client events and turns each server extension command into changes to the chat
 * cache, the counters in ChatSettings and ChatSessionManager, and whichever chat view is on
 * screen. onEvent sends login, connectionLost and loginError into a connection state kept in
 * ChatSettings (values 0, 1, 2 and 3) with a doubling reconnect timer, and routes
 * extensionResponse by its cmd string to one handler each. Chat text is decrypted with the session
 * key, parsed into a ChatPayload and URL-decoded, then split into support, group or one-to-one
 * paths. Senders missing from the cache, or cached under an older session id, are first fetched
 * with ChatApi.getGeneralInfo.
 */
package vn.lanbevan.mobo.sdk.chat.service;

import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.smartfoxserver.v2.entities.data.SFSObject;

import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Collections;
import java.util.WeakHashMap;
import java.util.Timer;
import java.util.TimerTask;

import sfs2x.client.core.BaseEvent;

import vn.lanbevan.mobo.common.SdkLogger;
import vn.lanbevan.mobo.model.NotificationSettings;
import vn.lanbevan.mobo.model.UserSession;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.chat.ChatApi;
import vn.lanbevan.mobo.sdk.chat.addfriend.ChatAddFriendLayer;
import vn.lanbevan.mobo.sdk.chat.addfriend.ChatBroadcaster;
import vn.lanbevan.mobo.sdk.chat.addfriend.ChatContactView;
import vn.lanbevan.mobo.sdk.chat.addfriend.ChatFriendView;
import vn.lanbevan.mobo.sdk.chat.addfriend.ChatGroupView;
import vn.lanbevan.mobo.sdk.chat.addfriend.ChatSettingGroupMenu;
import vn.lanbevan.mobo.sdk.chat.addfriend.LayerMenuChatComposeMessage;
import vn.lanbevan.mobo.sdk.chat.addfriend.LayerMenuChatSetting;
import vn.lanbevan.mobo.sdk.chat.addfriend.LayerMenuChatSettingGroupMembers;
import vn.lanbevan.mobo.sdk.chat.addfriend.ChatHandlerC;
import vn.lanbevan.mobo.sdk.chat.addfriend.LayerMenuChatAdminMobo;
import vn.lanbevan.mobo.sdk.chat.db.ChatDbHelper;
import vn.lanbevan.mobo.sdk.chat.db.model.CachedFriend;
import vn.lanbevan.mobo.sdk.chat.db.model.ChatConversation;
import vn.lanbevan.mobo.sdk.chat.db.model.ChatMessage;
import vn.lanbevan.mobo.sdk.chat.db.model.GroupInfo;
import vn.lanbevan.mobo.sdk.chat.db.model.MoboAdmin;
import vn.lanbevan.mobo.sdk.chat.db.model.MoboMessage;
import vn.lanbevan.mobo.sdk.chat.cache.ChatDatabase;
import vn.lanbevan.mobo.sdk.chat.cache.ChatSessionManager;
import vn.lanbevan.mobo.sdk.chat.core.ChatEnvelope;
import vn.lanbevan.mobo.sdk.chat.core.ChatItem;
import vn.lanbevan.mobo.sdk.chat.core.ChatPayload;
import vn.lanbevan.mobo.sdk.chat.core.ChatSettings;
import vn.lanbevan.mobo.sdk.chat.core.CurrentChatRoom;
import vn.lanbevan.mobo.sdk.chat.core.SystemConversationItem;
import vn.lanbevan.mobo.sdk.chat.core.SystemMessageSender;
import vn.lanbevan.mobo.sdk.chat.utils.ChatUtils;
import vn.lanbevan.mobo.util.AppUtils;
import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.mobo.view.ChatPopupView;
import vn.lanbevan.mobo.view.chat.ChatNoticeView;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.ResultListener;
import vn.lanbevan.sdk.lib.SecurityUtils;

/**
 * Apart from its three fields it holds no state of its own: handlers read and write the singletons
 * ChatSettings, ChatSessionManager and ChatDatabase, so the order of writes inside a handler is
 * the order in which views observe changes. Most handlers wrap their body in try/catch, so a
 * failing command is logged rather than passed on to the SmartFox client. Work continued in
 * ChatApi or ChatUtils callbacks runs only when those reply, after the handler that started it has
 * returned.
 */
public class SmartfoxMessageHandler implements ChatEventListener {
	/**
	 * Receives "OK" from onConnected. It may be null, and onConnected checks for that before use.
	 */
	private ResultListener<String> listener;
	/**
	 * Payloads that arrived through the synchat command. Membership is tested later, after the
	 * payload has passed through the checkIsGroup and getGeneralInfo callbacks. It changes the
	 * value given as the eighth ChatMessage constructor argument (0 instead of 1), and in
	 * dispatchSingleChat it makes the sender be recovered from the room id. Weak keys let an entry
	 * drop once nothing else holds the payload. The synchronized wrapper matters because the set
	 * is touched both from onEvent and from those callbacks.
	 */
	private final Set<ChatPayload> syncPayloads = Collections.synchronizedSet(
			Collections.newSetFromMap(new WeakHashMap<ChatPayload, Boolean>()));
	/**
	 * Current reconnect back-off in milliseconds. It is static, so every handler instance shares
	 * one sequence. scheduleReconnect grows it, and a login event resets it to 0, so the next
	 * retry starts again at one second.
	 */
	private static long reconnectDelay = 0;
	
	/**
	 * Only keeps the callback that onConnected notifies; no connection work happens at
	 * construction.
	 */
	public SmartfoxMessageHandler(ResultListener<String> listener) {
		this.listener = listener;
	}
	
	/**
	 * Handles the chat command. The content field is decrypted, parsed as JSON into a ChatPayload
	 * and wrapped with the sender from the from field. A room id equal to the one generated from
	 * the current user and the support user goes to implementSupportChat. Any other room is
	 * dropped unless chat notifications are on; otherwise it waits for ChatUtils.checkIsGroup to
	 * choose the group or single path. Any exception, including a decrypt or parse failure, is
	 * logged and the message goes no further.
	 */
	private void processChat(SFSObject params) {
		try {
			String content = params.getUtfString("content");
			// The key read here is the one the login event replaced with the decrypted sfskey, so
			// decoding chat depends on that login step having run first.
			content = SecurityUtils.decryptRC4(ChatSettings.getInstance().getSessionKey(), content);
			String senderId = params.getUtfString("from");
	        ChatEnvelope envelope = new ChatEnvelope();
			envelope.setContent(Message.GSON.fromJson(content, ChatPayload.class));
			envelope.setFrom(senderId);

	        // Message text arrives URL-encoded and is decoded once here, so the later paths store
	        // and display plain text. A null message is left null; the storage methods treat that
	        // as a media message.
	        if (envelope.getContent().getMessage() != null) {
	            String decodedMessage = URLDecoder.decode(envelope.getContent().getMessage(), "UTF-8");
	            envelope.getContent().setMessage(decodedMessage);
	        }
	        
	        // Support chats are recognised purely by room id. getSupportUser must be set by now: a
	        // null support user throws here, and the whole message is logged and dropped.
	        String roomId = ChatUtils.generateGroupId(UserSession.getInstance().getUserId(),
					ChatSettings.getInstance().getSupportUser().getId());
			if (envelope.getContent().getRoomId().equals(roomId)) {
				implementSupportChat(envelope, 0);
			} else {
				// Only non-support rooms are gated by the chat notification setting; support
				// messages pass regardless of it.
				if (NotificationSettings.getInstance().isChat()) {
					ChatUtils.checkIsGroup(envelope.getContent().getRoomId(), new ResultListener<Integer>() {
						@Override
						public void onSuccess(Integer response) {
							// Rooms whose cached GroupInfo has group type 3 are skipped entirely,
							// and nothing is stored or shown for them. The lookup runs inside the
							// callback, so it sees the room cache as it is when checkIsGroup
							// answers, not as it was when the message arrived.
							if (ChatDatabase.getInstance().getRoom(envelope.getContent().getRoomId()).getGroupType() != 3) {
								// checkIsGroup reports 1 for a group, and the group path is called
								// with isGroup 1. Every other answer is handled as a one-to-one
								// chat with isGroup 0.
								if (response == 1) {
								    dispatchGroupChat(envelope, 1);
								} else {
								    dispatchSingleChat(envelope, 0);
								}
							}
						}

						@Override
						public void onFail(String errorMessage) {
							SdkLogger.getInstance().error("SmartfoxMessageHandler", 
									"checkIsGroup Error: " + errorMessage);
						}
					});
				}
			}
		} catch (Exception e) {
			SdkLogger.getInstance().error("SmartfoxMessageHandler", "processChat Error: " + e.getMessage());
		}
	}
	
	/**
	 * Builds a ChatMessage for the support room and hands it to the open chat view only when that
	 * exact room is the one shown. No conversation entry, unread count, pending id or notification
	 * is touched on this path.
	 */
	private void implementSupportChat(ChatEnvelope envelope, int isGroup) {
		try {
	        long creationTime = System.currentTimeMillis();
		    
		    // Membership in syncPayloads picks the eighth constructor argument: 0 when
		    // processSyncChat recorded this payload, 1 otherwise. One timestamp fills both time
		    // positions.
		    ChatMessage message = new ChatMessage(creationTime, envelope.getContent().getMessage(), 
		    		envelope.getFrom(), envelope.getContent().getRoomId(), creationTime, 
		            isGroup, envelope.getContent().getChatId(), 
		            syncPayloads.contains(envelope.getContent()) ? 0 : 1, 1);
		    
		    // Only an exact match on this server text sets type 7. Any other text keeps the type
		    // the constructor gave it.
		    if ("<server_notify>issue done".equals(envelope.getContent().getMessage())) {
		    	message.setType(7);
		    }

		    // The broadcast needs both a shown chat room and a matching group id; a different open
		    // room, or no open room, receives nothing.
		    if (ChatSessionManager.getInstance().isChatRoomShown() 
		        && envelope.getContent().getRoomId().equals(ChatSessionManager.getInstance().getGroupId())) {
		        ChatBroadcaster.onNewMessage(message);
		    }
		} catch (Exception e) {
			SdkLogger.getInstance().error("SmartfoxMessageHandler", "implementSupportChat Error: " + e.getMessage());
		}
	}
	
	/**
	 * Stores and displays one group message once its sender is cached. It builds an HTML preview
	 * for the conversation list and updates or creates the ChatConversation. It raises unread
	 * counts when the room is not on screen, then saves the message. Finally it updates the open
	 * room, the popup list and badge, or an app-wide broadcast. friend must be non-null, because
	 * its name is used both in the preview and in postSessionChangeNotice.
	 */
	private void implementGroupChat(ChatEnvelope envelope, int isGroup, CachedFriend friend) {
		try {
	        long creationTime = System.currentTimeMillis();
		    
		    String lastMessage;
		    ChatMessage message;
		    // A null message is a media message. The stored text is empty, the constructor gets 6
		    // and 2 in its last two positions, and the preview is the sender's name followed by
		    // the multi-media resource string.
		    if (envelope.getContent().getMessage() == null) {
		        lastMessage = "<font color=#302C29>" + TextUtils.htmlEncode(friend.getName()) + "</font>: " 
		        		+ MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_compose_recent_multi_media_message"));
		        message = new ChatMessage(creationTime, "", envelope.getFrom(), 
		        		envelope.getContent().getRoomId(), creationTime, isGroup, 
		                envelope.getContent().getChatId(), 6, 2);
		    } else {
		        String preMessage = "<font color=#302C29>" 
		        		+ TextUtils.htmlEncode(friend.getName()) + "</font>: ";
		        // Text longer than 40 characters is cut to the first 40 plus "..." before
		        // HTML-encoding. A 50-character message keeps characters 0 to 39 and becomes 43
		        // characters. Encoding can then lengthen it further when it contains characters
		        // such as < or &. The sender name is encoded separately and wrapped in a dark font
		        // tag.
		        lastMessage = preMessage + TextUtils.htmlEncode(envelope.getContent().getMessage().length() > 40 
		        		? envelope.getContent().getMessage().substring(0, 40) + "..." 
		        				: envelope.getContent().getMessage());
		        message = new ChatMessage(creationTime, envelope.getContent().getMessage(), 
		        		envelope.getFrom(), envelope.getContent().getRoomId(), 
		        		creationTime, isGroup, envelope.getContent().getChatId(), 
		        		syncPayloads.contains(envelope.getContent()) ? 0 : 1, 1);
		    }

		    // An existing conversation only gets its time and preview replaced, and it keeps its
		    // unread count. A missing one is built from the cached GroupInfo, so the room must
		    // already be in ChatDatabase; otherwise getGroupId throws and the message is logged
		    // and dropped.
		    ChatConversation conversation = ChatDatabase.getInstance().getGroup(envelope.getContent().getRoomId());
		    if (conversation != null) {
		        conversation.setLastTime(creationTime);
		        conversation.setLastMessage(lastMessage); 
		    } else {
		    	GroupInfo groupInfo = ChatDatabase.getInstance().getRoom(envelope.getContent().getRoomId());
		        conversation = new ChatConversation(creationTime, groupInfo.getGroupId(), 
		        		lastMessage, creationTime, 0, "", 0); 
		    }

		    // Unread bookkeeping happens only when the user is not looking at this room, meaning
		    // either no chat room is shown or a different one is.
		    if (!ChatSessionManager.getInstance().isChatRoomShown() 
		        || !envelope.getContent().getRoomId().equals(ChatSessionManager.getInstance().getGroupId())) {
		        // isRead works as an unread counter here, with -1 treated like 0. A counter of -1
		        // becomes 1 (-1 + 2), and a counter of 0 also becomes 1 (0 + 1).
		        if (conversation.getIsRead() == -1) {
		            conversation.setIsRead(conversation.getIsRead() + 2);
		        } else {
		            conversation.setIsRead(conversation.getIsRead() + 1);
		        }
    			// pendingIds records the rooms already counted, so numberOfChat counts rooms with
    			// unread messages rather than messages: three messages to one unseen room raise it
    			// by 1. numberOfChat is kept as a string and must parse as an integer here;
    			// otherwise the exception ends the method before the message is saved.
    			if (!ChatSettings.getInstance().getPendingIds().contains(envelope.getContent().getRoomId())) {
    				ChatSettings.getInstance().getPendingIds().add(envelope.getContent().getRoomId());
    				ChatSettings.getInstance().setNumberOfChat(String.valueOf(
                			Integer.parseInt(ChatSettings.getInstance().getNumberOfChat()) + 1));
    			}
		    }
		    
		    // The message is saved before any view is told, so a view that reloads from
		    // ChatDatabase on the broadcast already finds it.
		    ChatDatabase.getInstance().addChatMessage(message);
		    // The open room is updated only when it is this room, and a different open room gets
		    // nothing. When no room is open, the popup (if shown) refreshes its badge, and also
		    // the conversation row when the notice list is visible. Otherwise updateNotifyMessage
		    // sends a broadcast.
		    if (ChatSessionManager.getInstance().isChatRoomShown()) {
		    	if (envelope.getContent().getRoomId().equals(ChatSessionManager.getInstance().getGroupId())) {
		    		// For type 1 or 6 the sender-change check runs before the message is
		    		// broadcast, so the name notice arrives ahead of the first message from a new
		    		// sender. Any other type empties the per-room sender map, so the next type 1
		    		// or 6 message shows a name notice again.
		    		if (message.getType() == 1 
		        	|| message.getType() == 6) {
		    			postSessionChangeNotice(envelope, friend);
		    		} else {
		    			ChatSettings.getInstance().setRoomSessionMap(new HashMap<String, String>());
		    		}
		    		ChatBroadcaster.onNewMessage(message);
		    	}
		    } else {
		    	if (ChatSessionManager.getInstance().isChatPopupShown()) {
		    		if (ChatSessionManager.getInstance().isNoticeViewShown()) {
		    			ChatNoticeView.addChatToList(conversation);
		    		}
		    		
	    	        ChatPopupView.updateNotifyBadge();
		    	} else {
		    		updateNotifyMessage(message.getFromUserId(), message.getMessage(), "CHAT");
		    	}
		    }
		    // The conversation is written last, after the view updates, carrying the time, preview
		    // and unread values set above.
		    ChatDatabase.getInstance().putGroup(conversation);
		} catch (Exception e) {
			SdkLogger.getInstance().error("SmartfoxMessageHandler", "implementGroupChat Error: " + e.getMessage());
		}
	}
	
	/**
	 * Emits a sender-name notice when consecutive group messages change author.
	 * ChatSettings.getRoomSessionMap keeps the last sender id per room. For senders A, A, B in one
	 * room, notices come before the first A and before B, but not before the second A. The notice
	 * is only broadcast and is not stored.
	 */
	private void postSessionChangeNotice(ChatEnvelope envelope, CachedFriend friend) {
    	String roomId = envelope.getContent().getRoomId();
    	HashMap<String, String> sessionMap = ChatSettings.getInstance().getRoomSessionMap();
		// A room missing from the map yields null, which never equals the sender id, so the first
		// message after the map is emptied always produces a notice.
		if (!envelope.getFrom().equals(sessionMap.get(roomId))) {
			// Session changes
			sessionMap.put(roomId, envelope.getFrom());
			
			// Send session change notice to view
			ChatMessage message = new ChatMessage();
        	message.setMessage(friend.getName());
        	message.setType(2);
        	message.setGroupId(roomId);

			// The notice carries the name as its text, type 2 and the room id; no sender or time
			// is set on it.
			ChatBroadcaster.onNewMessage(message);
		}
	}
	
	/**
	 * Applies a delivery receipt to the stored message found by its cid; receipts for unknown cids
	 * are ignored. The updated status is saved and, while a chat room is open, pushed to it as a
	 * deliver update.
	 */
	private void processDeliver(SFSObject params) {
		try {
			int code = params.getInt("code");
			int isSend = params.getInt("issend");
			String cid = params.getUtfString("cid");
			ChatMessage message = ChatDatabase.getInstance().getChatMessage(cid);
			
			if (message != null) {
				// Mapping: code -1 gives status -2. Code 1 gives status 1, 2 or 0 for issend 0, 1
				// or 2. Any other code or issend leaves the status as it was, but the message is
				// still saved again and, with a room open, sent to the view again.
				if (code == -1) {
					message.setStatus(-2);
				} else if (code == 1) {
					if (isSend == 0) {
						message.setStatus(1);
					} else if (isSend == 1) {
						message.setStatus(2);
					} else if (isSend == 2) {
						message.setStatus(0);
					}
				}

		        ChatDatabase.getInstance().addChatMessage(message);
		        
		        if (ChatSessionManager.getInstance().isChatRoomShown()) {
		            ChatBroadcaster.updateMessageStatus(message, "deliver");
		        }
			}
		} catch (Exception e) {
			SdkLogger.getInstance().error("SmartfoxMessageHandler", "processDeliver Error: " + e.getMessage());
		}
	}
	
	/**
	 * Resolves the other party of a one-to-one message and makes sure that user is cached for the
	 * current session before chatSingle stores the message. A cache miss, or an entry written
	 * under another session id, triggers getGeneralInfo. Only a reply with code "1" and a parsable
	 * item leads on to chatSingle, so any other reply leaves the message unstored.
	 */
	private void dispatchSingleChat(final ChatEnvelope envelope, final int isGroup) {
		try {
			String uSenderId = envelope.getFrom();
			// For synced payloads, processSyncChat set the sender to the current user. The room id
			// is split on underscores, and whichever of the first two parts is not the current
			// user becomes the sender. For example, room "12_34" seen by user 12 gives 34, and
			// seen by anyone else gives 12. The envelope is rewritten, so chatSingle stores the
			// peer's id as the sender.
			if (syncPayloads.contains(envelope.getContent())) {
				List<String> userIds = Arrays.asList(envelope.getContent().getRoomId().split("_"));
				if (userIds.get(0).equals(UserSession.getInstance().getUserId())) {
					uSenderId = userIds.get(1);
				} else {
					uSenderId = userIds.get(0);
				}
				envelope.setFrom(uSenderId);
			}
			// Sender ids must be numeric: Long.valueOf throws on anything else, and the catch
			// below logs it.
			CachedFriend friend = ChatDatabase.getInstance().getUser(Long.valueOf(uSenderId));
			if (friend == null 
				|| !ChatSessionManager.getInstance().getSessionId().equals(friend.getSessionId())) {
				ChatApi.getInstance().getGeneralInfo(uSenderId, new ResultListener<String>() {
					@Override
					public void onFail(String errorMessage) {
						SdkLogger.getInstance().error("SmartfoxMessageHandler", "getGeneralInfo onFail: " + errorMessage);
					}

					@Override
					public void onSuccess(String result) {
				        try {
				        	Message msgResponse = Message.GSON.fromJson(result, Message.class);
							if ("1".equals(msgResponse.getCode())) {
								// The reply is a Message wrapper whose data field is encrypted
								// with the same session key as chat content. It is decrypted and
								// parsed into a ChatItem before caching.
								String data = SecurityUtils.decryptRC4(ChatSettings.getInstance().getSessionKey(), msgResponse.getData().toString());
								ChatItem item = Message.GSON.fromJson(data, ChatItem.class);
								if (item != null) {
									// The cache entry is stamped with the current session id,
									// which lets later lookups in this session skip the network
									// call.
									CachedFriend friend = new CachedFriend(Long.valueOf(item.getId()), 
											item.getFullName(), item.getAvatar(), item.getOnline(), 
											Integer.valueOf(item.getIsFriend()), Integer.valueOf(item.getIsRequest()), ChatSessionManager.getInstance().getSessionId());
									ChatDatabase.getInstance().addUser(friend);
									// chatSingle runs only after addUser, so updateNotifyMessage,
									// which looks the sender up in the cache again, finds this
									// entry.
									chatSingle(envelope, isGroup);
								}
							}
				        } catch (Exception ex) {
				        	SdkLogger.getInstance().error("SmartfoxMessageHandler", "getGeneralInfo Error: " + ex.getMessage());
				        }
					}
				});
			} else {
				chatSingle(envelope, isGroup);
			}
		} catch (Exception e) {
			SdkLogger.getInstance().error("SmartfoxMessageHandler", "implementSingleChat Error: " + e.getMessage());
		}
	}
	
	/**
	 * Handles synchat, a copy of a message the current user sent. It mirrors processChat, but it
	 * records the payload in syncPayloads, sets the sender to the current user and has no
	 * support-room branch, then uses the same checkIsGroup split. onEvent only calls it while chat
	 * notifications are on.
	 */
	private void processSyncChat(SFSObject params) {
		try {
			String content = params.getUtfString("content");
			content = SecurityUtils.decryptRC4(ChatSettings.getInstance().getSessionKey(), content);
	        ChatEnvelope envelope = new ChatEnvelope();
			envelope.setContent(Message.GSON.fromJson(content, ChatPayload.class));
			
	        // A payload that parses to null, as GSON returns for empty JSON text, is ignored.
	        if (envelope.getContent() != null) {
	            // Added before any asynchronous step, so the later contains checks in
	            // dispatchSingleChat, implementGroupChat and chatSingle find it.
	            syncPayloads.add(envelope.getContent());
	            if (envelope.getContent().getMessage() != null) {
	                String decodedMessage = URLDecoder.decode(envelope.getContent().getMessage(), "UTF-8");
	                envelope.getContent().setMessage(decodedMessage);
	            }

	            // The sender is the current user. In one-to-one rooms dispatchSingleChat later
	            // replaces it with the peer; in group rooms it stays the current user.
	            String uSenderId = UserSession.getInstance().getUserId();
	            envelope.setFrom(uSenderId);
	            
				// Same classification as processChat: rooms of group type 3 are skipped, an answer
				// of 1 takes the group path, and anything else takes the one-to-one path.
				ChatUtils.checkIsGroup(envelope.getContent().getRoomId(), new ResultListener<Integer>() {
					@Override
					public void onSuccess(Integer response) {
						if (ChatDatabase.getInstance().getRoom(envelope.getContent().getRoomId()).getGroupType() != 3) {
							if (response == 1) {
							    dispatchGroupChat(envelope, 1);
							} else {
							    dispatchSingleChat(envelope, 0);
							}
						}
					}

					@Override
					public void onFail(String errorMessage) {
						SdkLogger.getInstance().error("SmartfoxMessageHandler", "checkIsGroup Error: " + errorMessage);
					}
				});
	        }
		} catch (Exception e) {
			SdkLogger.getInstance().error("SmartfoxMessageHandler", "processSyncChat Error: " + e.getMessage());
		}
	}
	
	/**
	 * Group counterpart of dispatchSingleChat. The envelope's sender id is used as is, looked up
	 * in the cache, and fetched and cached through getGeneralInfo when missing or from an older
	 * session. It is then passed with its CachedFriend to implementGroupChat.
	 */
	private void dispatchGroupChat(final ChatEnvelope envelope, final int isGroup) {
		CachedFriend friend = ChatDatabase.getInstance().getUser(Long.valueOf(envelope.getFrom()));
		if (friend == null 
			|| !ChatSessionManager.getInstance().getSessionId().equals(friend.getSessionId())) {
			try {
				ChatApi.getInstance().getGeneralInfo(envelope.getFrom(), new ResultListener<String>() {
					@Override
					public void onFail(String errorMessage) {
						SdkLogger.getInstance().error("SmartfoxMessageHandler", "getGeneralInfo onFail: " + errorMessage);
					}

					@Override
					public void onSuccess(String result) {
				        try {
				        	Message msgResponse = Message.GSON.fromJson(result, Message.class);
							if ("1".equals(msgResponse.getCode())) {
								String data = SecurityUtils.decryptRC4(ChatSettings.getInstance().getSessionKey(), msgResponse.getData().toString());
								ChatItem item = Message.GSON.fromJson(data, ChatItem.class);
								if (item != null) {
									CachedFriend friend = new CachedFriend(Long.valueOf(item.getId()), 
											item.getFullName(), item.getAvatar(), item.getOnline(), 
											Integer.valueOf(item.getIsFriend()), Integer.valueOf(item.getIsRequest()), ChatSessionManager.getInstance().getSessionId());
									ChatDatabase.getInstance().addUser(friend);
									implementGroupChat(envelope, isGroup, friend);
								}
							}
				        } catch (Exception ex) {
				        	SdkLogger.getInstance().error("SmartfoxMessageHandler", "getGeneralInfo Error: " + ex.getMessage());
				        }
					}
				});
			} catch (Exception e) {
				SdkLogger.getInstance().error("SmartfoxMessageHandler", "implementGroupChat Error: " + e.getMessage());
			}
		} else {
			implementGroupChat(envelope, isGroup, friend);
		}
	}
	
	/**
	 * Handles the server's answer to a create-group request. Results -3 to 0 are failures; each is
	 * logged and, while the compose screen is open, reported to it. Result 1 caches a new empty
	 * conversation and room and opens the chat. Result 2 does the same caching, also points
	 * ChatSessionManager at the new room, and passes the blockUserIds list to the compose screen.
	 * Other results are ignored.
	 */
	private void processCreateGroup(SFSObject params) {
		try {
			int result = params.getInt("result");
			long creationTime = System.currentTimeMillis();
	        String sessionId = ChatSessionManager.getInstance().getSessionId();
			String content;
			
			switch (result) {
		        case -3:
			        SdkLogger.getInstance().error("SmartfoxMessageHandler", 
			        		"Create group chat fail because of self-creating group");
			        
			        if (ChatSessionManager.getInstance().isComposeShown()) {
			        	LayerMenuChatComposeMessage.showCreateGroupError(-3, null);
			        }
			        break;
			        
		        case -2:
			        SdkLogger.getInstance().error("SmartfoxMessageHandler", 
			        		"Create group chat fail because user doesn't exist");
			        
		        	if (ChatSessionManager.getInstance().isComposeShown()) {
			        	LayerMenuChatComposeMessage.showCreateGroupError(-2, null);
			        }
		        	break;
		        case -1:
			        SdkLogger.getInstance().error("SmartfoxMessageHandler", 
			        		"Create group chat fail because list id is empty");
			        
		        	if (ChatSessionManager.getInstance().isComposeShown()) {
			        	LayerMenuChatComposeMessage.showCreateGroupError(-1, null);
			        }
		        	break;
		        case 0:
			        SdkLogger.getInstance().error("SmartfoxMessageHandler", 
			        		"Create group chat fail because of server's error");
			        
		        	if (ChatSessionManager.getInstance().isComposeShown()) {
			        	LayerMenuChatComposeMessage.showCreateGroupError(1, null);
			        }
		        	break;
		        case 1:
		        	// On success the new room is cached with the no-message placeholder as its
		        	// preview and the current session id. The same is_group value fills both
		        	// integer positions after the avatar in GroupInfo.
		        	String groupId = params.getUtfString("groupId");
			        String groupName = params.getUtfString("name");
			        String avatar = params.getUtfString("avatar");
			        int isGroup = params.getInt("is_group");
			        
			        CurrentChatRoom currentRoom = ChatSettings.getInstance().getSupportUser();
        	    	// With a support user configured, the cache writes are skipped when the new
        	    	// room is the support room itself, but the chat still opens. Without a support
        	    	// user, the room is always cached.
        	    	if (currentRoom != null) {
            			if (!groupId.equals(ChatUtils.generateGroupId(UserSession.getInstance().getUserId(), 
                				currentRoom.getId()))) {
            				content = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_no_message_title"));
                            ChatConversation conversation = new ChatConversation(creationTime, groupId, 
                            		content, creationTime, 0, ChatSessionManager.getInstance().getUserId(), 
                            		0);
                            ChatDatabase.getInstance().putGroup(conversation);
            				
                            GroupInfo addedGroup = new GroupInfo(creationTime, groupId, groupName, avatar, 
                            		isGroup, isGroup, 0, 0, sessionId);
                            ChatDatabase.getInstance().putRoom(addedGroup);
                        }
            			LayerMenuChatComposeMessage.openChatWithInfo(groupName, groupId, avatar, isGroup);
            		} else {
            			content = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_no_message_title"));
                        ChatConversation conversation = new ChatConversation(creationTime, groupId, content, 
                        		creationTime, 0, ChatSessionManager.getInstance().getUserId(), 0);
                        ChatDatabase.getInstance().putGroup(conversation);
        				
                        GroupInfo addedGroup = new GroupInfo(creationTime, groupId, groupName, avatar, 
                        		isGroup, isGroup, 0, 0, sessionId);
                        ChatDatabase.getInstance().putRoom(addedGroup);
            			
            			LayerMenuChatComposeMessage.openChatWithInfo(groupName, groupId, avatar, isGroup);
            		}
		            break;
		            
		        // Result 2 reads the new room id from the groupId field and caches the room unless
		        // it is the support room; for the support room nothing at all happens in this
		        // case.
		        case 2:
		        	String userId = params.getUtfString("groupId");
			        String displayName = params.getUtfString("name");
			        String displayAvatar = params.getUtfString("avatar");
			        int displayIsGroup = params.getInt("is_group");
			        String idList = params.getUtfString("blockUserIds");
			        
			        if (!userId.equals(ChatUtils.generateGroupId(UserSession.getInstance().getUserId(), 
        				ChatSettings.getInstance().getSupportUser().getId()))) {
			        	content = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_no_message_title"));
			            ChatConversation userConv = new ChatConversation(creationTime, userId, content, 
			            		creationTime, 0, ChatSessionManager.getInstance().getUserId(), 
			            		0);
			            ChatDatabase.getInstance().putGroup(userConv);
	    				
			            GroupInfo addedUser = new GroupInfo(creationTime, userId, displayName, displayAvatar, 
			            		displayIsGroup, displayIsGroup, 0, 0, 
			            		sessionId);
			            ChatDatabase.getInstance().putRoom(addedUser);
			            
			            // Each session field is overwritten only with a usable value: a non-empty
			            // avatar, a non-empty room id, a non-empty name (stored through
			            // setUserId), and a non-negative is_group for ChatBroadcaster.chatType.
			            if (displayAvatar != null && !displayAvatar.isEmpty()) {
			                ChatSessionManager.getInstance().setAvatar(displayAvatar);
			            }
			            if (!userId.isEmpty()) {
			                ChatSessionManager.getInstance().setGroupId(userId);
			            }
			            if (displayName != null && !displayName.isEmpty()) {
			                ChatSessionManager.getInstance().setUserId(displayName);
			            }
			            if (displayIsGroup >= 0) {
			                ChatBroadcaster.chatType = displayIsGroup;
			            }
			            
			            if (ChatSessionManager.getInstance().isComposeShown()) {
				        	// The compose screen gets code 2 together with the raw blockUserIds
				        	// string, unparsed.
				        	LayerMenuChatComposeMessage.showCreateGroupError(2, idList);
				        }
	        		}
			        break;
		    }
		} catch (Exception e) {
			SdkLogger.getInstance().error("SmartfoxMessageHandler", "processCreateGroup Error: " + e.getMessage());
		}
	}
	
	/**
	 * Sends an app-wide broadcast describing a chat, login or logout event for the given user id.
	 * Nothing is sent when that user is not in the cache. The text is an orange HTML prefix
	 * followed by the message: the support title for the support user, otherwise the user's name.
	 * The badge number comes from ChatSettings.numberOfChat. The payload is a core ChatMessage
	 * serialised with GSON into the message extra of an intent, using ChatUtils' chat action name.
	 */
	private static void updateNotifyMessage(final String dataGroupId, final String dataMessage, final String type) {
		try {
	        CachedFriend group = ChatDatabase.getInstance().getUser(Long.valueOf(dataGroupId));
	        if (group != null) {
	            vn.lanbevan.mobo.sdk.chat.core.ChatMessage notice = new vn.lanbevan.mobo.sdk.chat.core.ChatMessage();

	            String displayGroupName = "<font color='#FF8000'>";
	            // The support user is named by the support-title resource string instead of its
	            // cached name. Both forms are URL-decoded, but only the cached name is
	            // HTML-encoded.
	            if (dataGroupId.equals(ChatSettings.getInstance().getSupportUser().getId())) {
	            	displayGroupName += URLDecoder.decode(MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_gm_support_title")) + ": ", "UTF-8") + "</font>";
	            } else {
	            	displayGroupName += TextUtils.htmlEncode(URLDecoder.decode(group.getName() + ": ", "UTF-8")) + "</font>";
	            }

	            // Every type is URL-decoded, but only CHAT text is HTML-encoded. The LOGIN and
	            // LOGOUT callers pass resource strings, which go into the notice unencoded.
	            String displayMessage = URLDecoder.decode(dataMessage, "UTF-8");
	            if ("CHAT".equals(type)) {
	            	displayMessage = TextUtils.htmlEncode(displayMessage);
	            }
	            notice.setMessage(displayGroupName + displayMessage);

	            // The count is parsed only when ChatUtils.isNumeric accepts it, and a negative
	            // result is clamped, so the number sent is never below zero: "5" stays 5 and "-2"
	            // becomes "0".
	            String unread = ChatSettings.getInstance().getNumberOfChat();
	            int unreadNotice = 0;
	            
	            if (ChatUtils.isNumeric(unread)) {
	            	unreadNotice = Integer.parseInt(unread);
	            	unreadNotice = (unreadNotice < 0) ? 0 : unreadNotice;
	            }

	            if (unreadNotice > 0) {
	                notice.setNumber(String.valueOf(unreadNotice));
	            } else {
	                notice.setNumber("0");
	            }
	            notice.setType(type);

	            // The intent has no explicit target; its action string alone decides which
	            // receivers get it.
	            String note = Message.GSON.toJson(notice);
	            Intent intent = new Intent();
    	        intent.setAction(ChatUtils.getInstance().chatActionName);
    	        intent.putExtra("message", note);
    	        MoboSDK.getInstance().getActivity().sendBroadcast(intent);
	        }
		} catch (Exception e) {
			SdkLogger.getInstance().error("SmartfoxMessageHandler", "updateNotifyMessage Error: " + e.getMessage());
		}
	}
	
	/**
	 * Stores and displays one one-to-one message. It follows the same flow as implementGroupChat,
	 * but the preview is plain text without the sender's name, and the conversation is saved
	 * before the message.
	 */
	private void chatSingle(final ChatEnvelope envelope, final int isGroup) {
		try {
	        long creationTime = System.currentTimeMillis();
	        
	        String content = "";
	        ChatMessage message;
	        // A null message is a media message: the text is empty, the last two constructor
	        // positions get 6 and 2, and the preview is the single-media resource string.
	        if (envelope.getContent().getMessage() == null) {
	            message = new ChatMessage(creationTime, "", envelope.getFrom(), 
	            		envelope.getContent().getRoomId(), creationTime, isGroup, 
	                envelope.getContent().getChatId(), 6, 2);
            	content = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_compose_recent_single_media_message"));
	        } else {
	            message = new ChatMessage(creationTime, envelope.getContent().getMessage(), 
	            		envelope.getFrom(), envelope.getContent().getRoomId(), 
	            		creationTime, isGroup, envelope.getContent().getChatId(), 
	                syncPayloads.contains(envelope.getContent()) ? 0 : 1, 1);
	            // Text longer than 40 characters keeps the first 40 plus "...", so a 41-character
	            // message becomes 43 characters. Unlike the group preview, no HTML encoding is
	            // applied.
	            content = (envelope.getContent().getMessage().length() > 40) 
	            		? envelope.getContent().getMessage().substring(0, 40) + "..." 
	            				: envelope.getContent().getMessage();
	        }
	        // As in the group path, a missing conversation is built from the cached GroupInfo,
	        // which must exist. Here the envelope's sender is stored in the conversation's user
	        // position.
	        ChatConversation conversation = ChatDatabase.getInstance().getGroup(envelope.getContent().getRoomId());
	        if (conversation != null) {
	            conversation.setLastTime(creationTime);
	            conversation.setLastMessage(content);
	        } else {
	        	GroupInfo groupInfo = ChatDatabase.getInstance().getRoom(envelope.getContent().getRoomId());
	            conversation = new ChatConversation(creationTime, groupInfo.getGroupId(), content, 
	            		creationTime, 0, envelope.getFrom(), 0);
	        }
	        if (!ChatSessionManager.getInstance().isChatRoomShown() 
	            || !envelope.getContent().getRoomId().equals(ChatSessionManager.getInstance().getGroupId())) {
	            // A -1 counter is set straight to 1, and any other value is incremented.
	            // pendingIds then makes numberOfChat count this room only once, however many
	            // messages arrive.
	            if (conversation.getIsRead() == -1) {
	                conversation.setIsRead(1);
	            } else {
	                conversation.setIsRead(conversation.getIsRead() + 1);
	            }
    			if (!ChatSettings.getInstance().getPendingIds().contains(envelope.getContent().getRoomId())) {
    				ChatSettings.getInstance().getPendingIds().add(envelope.getContent().getRoomId());
    				ChatSettings.getInstance().setNumberOfChat(String.valueOf(
                			Integer.parseInt(ChatSettings.getInstance().getNumberOfChat()) + 1));
    			}
	        }
	        
	        // The conversation is saved before the views update, so the notice list and badge read
	        // the new unread count.
	        ChatDatabase.getInstance().putGroup(conversation);
	        if (ChatSessionManager.getInstance().isChatRoomShown()) {
	            if (envelope.getContent().getRoomId().equals(ChatSessionManager.getInstance().getGroupId())) {
	                ChatBroadcaster.onNewMessage(message);
	            }
	        } else {
	        	if (ChatSessionManager.getInstance().isChatPopupShown()) {
	        		if (ChatSessionManager.getInstance().isNoticeViewShown()) {
	        			ChatNoticeView.addChatToList(conversation);
	        		}
	        		
    	            ChatPopupView.updateNotifyBadge();
	    		} else {
	    			updateNotifyMessage(message.getFromUserId(), message.getMessage(), "CHAT");
	    		}
	        }
	        // The message is written after the views have been told, which is the reverse of the
	        // order in implementGroupChat.
	        ChatDatabase.getInstance().addChatMessage(message);
		} catch (Exception e) {
			SdkLogger.getInstance().error("SmartfoxMessageHandler", "chatSingle Error: " + e.getMessage());
		}
	}
	
	/**
	 * Handles being added to a room. For a one-to-one room (is_group 0) it acts only when no
	 * conversation exists yet, and it needs the inviter cached, fetching the inviter first when
	 * absent or stale. For a group room (is_group 1) it writes a fresh conversation with the
	 * no-message placeholder and also updates the badge. Other is_group values do nothing. Both
	 * cases cache the room with isGroupPage and add the conversation to the notice list.
	 */
	private void processGroupAdded(SFSObject params) {
		try {
			String groupId = params.getUtfString("groupId");
	        String groupName = params.getUtfString("name");
	        String avatar = params.getUtfString("avatar");
	        int isGroup = params.getInt("is_group");
	        String inviter = params.getUtfString("inviter");
	        int isGroupPage = params.getInt("isGroupPage");
	        long creationTime = System.currentTimeMillis();
	        String sessionId = ChatSessionManager.getInstance().getSessionId();
	        String content;
			if (isGroup == 0) { // this is an individual chat
                ChatConversation convChat = ChatDatabase.getInstance().getGroup(groupId);
                if (convChat == null) {
                	CachedFriend inviterFriend = ChatDatabase.getInstance().getUser(Long.valueOf(inviter));
                	// The one-to-one conversation stores the inviter in its user position, and the
                	// cached GroupInfo gets 0 in the second is_group position.
                	if (inviterFriend != null && ChatSessionManager.getInstance().getSessionId().equals(inviterFriend.getSessionId())) {
                		content = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_no_message_title"));
                         ChatConversation conversation = new ChatConversation(creationTime, 
                         		groupId, content, creationTime, 0, inviter, 0);
                         ChatDatabase.getInstance().putGroup(conversation);
     					
                         GroupInfo addedGroup = new GroupInfo(creationTime, groupId, groupName, avatar, 
                         		isGroup, 0, isGroupPage, 0, sessionId);
                         ChatDatabase.getInstance().putRoom(addedGroup);
     					
                         ChatNoticeView.addChatToList(conversation);
                	} else {
                		// creationTime and the room fields were read before the network call, so
                		// the conversation carries the time of the event, not of the reply.
                		ChatApi.getInstance().getGeneralInfo(inviter, new ResultListener<String>() {
    						@Override
    						public void onFail(String errorMessage) {
    							SdkLogger.getInstance().error("SmartfoxMessageHandler", "getGeneralInfo onFail: " + errorMessage);
    						}

    						@Override
    						public void onSuccess(String result) {
    					        try {
    					        	Message msgResponse = Message.GSON.fromJson(result, Message.class);
    								if ("1".equals(msgResponse.getCode())) {
    									String data = SecurityUtils.decryptRC4(ChatSettings.getInstance().getSessionKey(), msgResponse.getData().toString());
    									ChatItem item = Message.GSON.fromJson(data, ChatItem.class);
    									if (item != null) {
    										CachedFriend friend = new CachedFriend(Long.valueOf(item.getId()), 
    												item.getFullName(), item.getAvatar(), item.getOnline(), 
    												Integer.valueOf(item.getIsFriend()), Integer.valueOf(item.getIsRequest()), ChatSessionManager.getInstance().getSessionId());
    										ChatDatabase.getInstance().addUser(friend);
    										
    										String content = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_no_message_title"));
                                            ChatConversation conversation = new ChatConversation(creationTime, groupId, content, 
                                            		creationTime, 0, inviter, 0);
                                            ChatDatabase.getInstance().putGroup(conversation);
                    						
                                            GroupInfo addedGroup = new GroupInfo(creationTime, groupId, groupName, avatar, 
                                            		isGroup, 0, isGroupPage, 0, sessionId);
                                            ChatDatabase.getInstance().putRoom(addedGroup);
                    						
                                            ChatNoticeView.addChatToList(conversation);
    									}
    								}
    					        } catch (Exception ex) {
    					        	SdkLogger.getInstance().error("SmartfoxMessageHandler", "getGeneralInfo Error: " + ex.getMessage());
    					        }
    						}
    					});
                	}
                }
            } else if (isGroup == 1) {
				// Unlike the one-to-one branch, there is no existence check: any group
				// conversation already stored under this id is replaced by the one built here,
				// with the placeholder preview.
				content = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_no_message_title"));
	            ChatConversation conversation = new ChatConversation(creationTime, groupId, content, 
	            		creationTime, 0, "", 0);
	            ChatDatabase.getInstance().putGroup(conversation);
				
	            GroupInfo addedGroup = new GroupInfo(creationTime, groupId, groupName, avatar, 
	            		isGroup, isGroup, isGroupPage, 0, sessionId);
	            ChatDatabase.getInstance().putRoom(addedGroup);
				
	            ChatNoticeView.addChatToList(conversation);
	            ChatPopupView.updateNotifyBadge();
	        }
		} catch (Exception e) {
			SdkLogger.getInstance().error("SmartfoxMessageHandler", "processGroupAdded Error: " + e.getMessage());
		}
	}
	
	/**
	 * Handles a change of a room's name or avatar made by userId; unknown rooms are ignored. A
	 * non-empty name wins: when both fields arrive, only the name is applied. The change is
	 * written to the room cache, recorded as a type-5 system message through ChatDbHelper, and
	 * broadcast. An uncached author is fetched with getGeneralInfo, and the same steps then run in
	 * its callback.
	 */
	private void processGroupInfoChanged(SFSObject params) {
		try {
			String groupId = params.getUtfString("groupId");
	        String groupName = params.getUtfString("name");
	        String avatar = params.getUtfString("avatar");
	        String userId = params.getUtfString("userId");
	        long creationTime = System.currentTimeMillis();
	        
	        GroupInfo groupInfo = ChatDatabase.getInstance().getRoom(groupId);
	        if (groupInfo != null) {
	        	CachedFriend friend = ChatDatabase.getInstance().getUser(Long.valueOf(userId));
	        	if (friend != null) {
		            // The notice is HTML: the author and the new name in bold, followed by the at
		            // resource string and the formatted time. While a room is open,
		            // ChatSessionManager.setUserId receives the new name, the same field
		            // processCreateGroup fills with a room name.
		            if (!TextUtils.isEmpty(groupName)) {
		            	groupInfo.setName(groupName);
		            	
		            	String content = "<b>" + TextUtils.htmlEncode(friend.getName()) 
		            			+ "</b> " + MoboSDK.getInstance().getActivity().getString(ResourceHelper.getStringId("menu_chat_compose_chat_group_name_changed"))
		            			+ " <b>'"
		            			+ TextUtils.htmlEncode(groupInfo.getName()) 
		            			+ "'</b>" 
		            			+ MoboSDK.getInstance().getActivity().getString(ResourceHelper.getStringId("menu_chat_compose_chat_at"))
		            			+ " "
		            			+ ChatUtils.formatTime(creationTime);
		            	ChatMessage groupInfoMsg = new ChatMessage(creationTime, content, "", 
		            			groupId, creationTime, 1, String.valueOf(creationTime), 
		            			5, 2);
		                ChatDbHelper.saveMessage(groupInfoMsg);
		                if (ChatSessionManager.getInstance().isChatRoomShown()) {
		                	ChatSessionManager.getInstance().setUserId(groupInfo.getName());
		                    ChatBroadcaster.onNewMessage(groupInfoMsg);
		                }
		                if (ChatSessionManager.getInstance().isNoticeViewShown()) {
		                    ChatNoticeView.addChatToList(ChatDatabase.getInstance().getGroup(groupId));
		                }
		            } else if (!TextUtils.isEmpty(avatar)) {
		            	// An avatar change is announced with the author's name, the avatar
		            	// resource string and the time, without the new value.
		            	groupInfo.setAvatar(avatar);
		            	
		            	String content = "<b>" + TextUtils.htmlEncode(friend.getName()) 
		            			+ "</b> " + MoboSDK.getInstance().getActivity().getString(ResourceHelper.getStringId("menu_chat_compose_chat_group_avatar_changed")) 
		            			+ MoboSDK.getInstance().getActivity().getString(ResourceHelper.getStringId("menu_chat_compose_chat_at"))
		            			+ " " 
		            			+ ChatUtils.formatTime(creationTime);
		            	ChatMessage groupInfoMsg = new ChatMessage(creationTime, content, "", 
		            			groupId, creationTime, 1, String.valueOf(creationTime), 
		            			5, 2);
		            	ChatDbHelper.saveMessage(groupInfoMsg);
		                // For an avatar change the message is also kept in
		                // ChatBroadcaster.pendingSystemMessage, and it is broadcast whether or not
		                // a chat room is open.
		                ChatBroadcaster.pendingSystemMessage = groupInfoMsg;
		                ChatBroadcaster.onNewMessage(groupInfoMsg);
		            }
		            // The room is saved after either branch. When neither field is set, it is
		            // written back unchanged.
		            ChatDatabase.getInstance().putRoom(groupInfo);
	        	} else {
	        		ChatApi.getInstance().getGeneralInfo(userId, new ResultListener<String>() {
						@Override
						public void onFail(String errorMessage) {
							SdkLogger.getInstance().error("SmartfoxMessageHandler", "getGeneralInfo onFail: " + errorMessage);
						}

						@Override
						public void onSuccess(String result) {
					        try {
					        	Message msgResponse = Message.GSON.fromJson(result, Message.class);
								if ("1".equals(msgResponse.getCode())) {
									String data = SecurityUtils.decryptRC4(ChatSettings.getInstance().getSessionKey(), msgResponse.getData().toString());
									ChatItem item = Message.GSON.fromJson(data, ChatItem.class);
									if (item != null) {
										CachedFriend friend = new CachedFriend(Long.valueOf(item.getId()), 
												item.getFullName(), item.getAvatar(), item.getOnline(), 
												Integer.valueOf(item.getIsFriend()), Integer.valueOf(item.getIsRequest()), ChatSessionManager.getInstance().getSessionId());
										ChatDatabase.getInstance().addUser(friend);
										
										// The room is read from the cache again inside the
										// callback rather than reusing the outer lookup, so it
										// reflects the cache at reply time.
										GroupInfo groupInfo = ChatDatabase.getInstance().getRoom(groupId);
										if (!TextUtils.isEmpty(groupName)) {
							            	groupInfo.setName(groupName);
							            	
							            	String content = "<b>" + TextUtils.htmlEncode(friend.getName()) 
							            			+ "</b> " + MoboSDK.getInstance().getActivity().getString(ResourceHelper.getStringId("menu_chat_compose_chat_group_name_changed"))
							            			+ " <b>'"
							            			+ TextUtils.htmlEncode(groupInfo.getName()) 
							            			+ "'</b>" 
							            			+ MoboSDK.getInstance().getActivity().getString(ResourceHelper.getStringId("menu_chat_compose_chat_at"))
							            			+ " "
							            			+ ChatUtils.formatTime(creationTime);
							            	ChatMessage groupInfoMsg = new ChatMessage(creationTime, content, "", 
							            			groupId, creationTime, 1, String.valueOf(creationTime), 
							            			5, 2);
							                ChatDbHelper.saveMessage(groupInfoMsg);
							                if (ChatSessionManager.getInstance().isChatRoomShown()) {
							                	ChatSessionManager.getInstance().setUserId(groupInfo.getName());
							                    ChatBroadcaster.onNewMessage(groupInfoMsg);
							                }
							                if (ChatSessionManager.getInstance().isNoticeViewShown()) {
							                    ChatNoticeView.addChatToList(ChatDatabase.getInstance().getGroup(groupId));
							                }
							            } else if (!TextUtils.isEmpty(avatar)) {
							            	groupInfo.setAvatar(avatar);
							            	
							            	String content = "<b>" + TextUtils.htmlEncode(friend.getName()) 
							            			+ "</b> " + MoboSDK.getInstance().getActivity().getString(ResourceHelper.getStringId("menu_chat_compose_chat_group_avatar_changed")) 
							            			+ MoboSDK.getInstance().getActivity().getString(ResourceHelper.getStringId("menu_chat_compose_chat_at"))
							            			+ " " 
							            			+ ChatUtils.formatTime(creationTime);
							            	ChatMessage groupInfoMsg = new ChatMessage(creationTime, content, "", 
							            			groupId, creationTime, 1, String.valueOf(creationTime), 
							            			5, 2);
							            	ChatDbHelper.saveMessage(groupInfoMsg);
							                ChatBroadcaster.onNewMessage(groupInfoMsg);
							            }
							            ChatDatabase.getInstance().putRoom(groupInfo);
									}
								}
					        } catch (Exception ex) {
					        	SdkLogger.getInstance().error("SmartfoxMessageHandler", "getGeneralInfo Error: " + ex.getMessage());
					        }
						}
					});
	        	}
	        }
		} catch (Exception e) {
			SdkLogger.getInstance().error("SmartfoxMessageHandler", "processGroupInfoChanged Error: " + e.getMessage());
		}
	}
	
	private void processChangeGroupInfo(SFSObject params) {
		
	}
	
	/**
	 * Records that a member left the room. A type-3 system message, made of the member's bold
	 * name, the leave resource string and the time, is saved and broadcast while a room is open.
	 * An uncached member is fetched with getGeneralInfo first, and the same message is built in
	 * the callback.
	 */
	private void processUserLeaveGroup(SFSObject params) {
		try {
			String groupId = params.getUtfString("groupId");
	        String userId = params.getUtfString("userId");
	        long creationTime = System.currentTimeMillis();

	        CachedFriend friend = ChatDatabase.getInstance().getUser(Long.valueOf(userId));
        	if (friend != null) {
        		String content = "<b>" + TextUtils.htmlEncode(friend.getName()) 
            			+ "</b> " + MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_compose_chat_leave_group"))
            			+ " "
            			+ ChatUtils.formatTime(creationTime);
        		ChatMessage userLeaveGMsg = new ChatMessage(creationTime, content, "", 
            			groupId, creationTime, 0, String.valueOf(creationTime), 
            			3, 2);
        		ChatDbHelper.saveMessage(userLeaveGMsg);
        		
        		// pendingSystemMessage is set whether or not a room is open, so the message stays
        		// available after the broadcast decision.
        		ChatBroadcaster.pendingSystemMessage = userLeaveGMsg;
        		if (ChatSessionManager.getInstance().isChatRoomShown()) {
        			ChatBroadcaster.onNewMessage(userLeaveGMsg);
        		}
        	} else {
        		ChatApi.getInstance().getGeneralInfo(userId, new ResultListener<String>() {
					@Override
					public void onFail(String errorMessage) {
						SdkLogger.getInstance().error("SmartfoxMessageHandler", "getGeneralInfo onFail: " + errorMessage);
					}

					@Override
					public void onSuccess(String result) {
				        try {
				        	Message msgResponse = Message.GSON.fromJson(result, Message.class);
							if ("1".equals(msgResponse.getCode())) {
								String data = SecurityUtils.decryptRC4(ChatSettings.getInstance().getSessionKey(), msgResponse.getData().toString());
								ChatItem item = Message.GSON.fromJson(data, ChatItem.class);
								if (item != null) {
									CachedFriend friend = new CachedFriend(Long.valueOf(item.getId()), 
											item.getFullName(), item.getAvatar(), item.getOnline(), 
											Integer.valueOf(item.getIsFriend()), Integer.valueOf(item.getIsRequest()), ChatSessionManager.getInstance().getSessionId());
									ChatDatabase.getInstance().addUser(friend);
									
									String content = "<b>" + TextUtils.htmlEncode(friend.getName()) 
					            			+ "</b> " + MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_compose_chat_leave_group"))
					            			+ " "
					            			+ ChatUtils.formatTime(creationTime);
					        		ChatMessage userLeaveGMsg = new ChatMessage(creationTime, content, "", 
					            			groupId, creationTime, 0, String.valueOf(creationTime), 
					            			3, 2);
					        		ChatDbHelper.saveMessage(userLeaveGMsg);
					        		
					        		if (ChatSessionManager.getInstance().isChatRoomShown()) {
					        			ChatBroadcaster.onNewMessage(userLeaveGMsg);
					        		}
								}
							}
				        } catch (Exception ex) {
				        	SdkLogger.getInstance().error("SmartfoxMessageHandler", "getGeneralInfo Error: " + ex.getMessage());
				        }
					}
				});
        	}
		} catch (Exception e) {
			SdkLogger.getInstance().error("SmartfoxMessageHandler", "processUserLeaveGroup Error: " + e.getMessage());
		}
	}
	
	/**
	 * Confirms that the current user left a room. Results 1 and 2 both delete the room's messages,
	 * room entry and conversation from the cache, then close the group settings dialog on the UI
	 * thread. Other results change nothing.
	 */
	private void processLeaveGroup(SFSObject params) {
		try {
			int result = params.getInt("result");
	        String groupId = params.getUtfString("groupId");
	        switch (result) {
	            case 1:
		        	ChatDbHelper.deleteGroupMessages(groupId);
		        	ChatDatabase.getInstance().removeRoom(groupId);
		        	ChatDatabase.getInstance().removeGroup(groupId);
		        	ChatSettingGroupMenu.closeDialogOnUiThread();
	                break;
	            case 2:
	            	ChatDbHelper.deleteGroupMessages(groupId);
		        	ChatDatabase.getInstance().removeRoom(groupId);
		        	ChatDatabase.getInstance().removeGroup(groupId);
		        	ChatSettingGroupMenu.closeDialogOnUiThread();
	                break;
	        }
		} catch (Exception e) {
			SdkLogger.getInstance().error("SmartfoxMessageHandler", "processLeaveGroup Error: " + e.getMessage());
		}
	}
	
	/**
	 * Announces new members. members is a JSON array of ChatItem, and their HTML-encoded names
	 * make up the text. Each name is appended as " name,", and the final comma is then cut, so Ann
	 * and Bo give " Ann, Bo". An empty array makes the end index -1; substring then throws, and
	 * the catch logs it with nothing saved.
	 */
	private void processUserJoinGroup(SFSObject params) {
		try {
			String groupId = params.getUtfString("groupId");
	        String members = params.getUtfString("members");
	        long creationTime = System.currentTimeMillis();
	        
	        Type type = new TypeToken<List<ChatItem>>(){}.getType();
			List<ChatItem> users = Message.GSON.fromJson(members, type);

			String displayNames = "";
			for (ChatItem item : users) {
				displayNames = displayNames + " " + TextUtils.htmlEncode(item.getName()) + ",";
			}

			String content = displayNames.substring(0, displayNames.length() - 1)
					+ " " 
					+ MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_setting_user_join_group"))
					+ " "
					+ ChatUtils.formatTime(creationTime);
	        // Stored as a type-4 message with sender "0", kept as pendingSystemMessage, and
	        // broadcast unconditionally, whichever room is open.
	        ChatMessage userJoinGMsg = new ChatMessage(creationTime, content, "0", groupId, 
	        		creationTime, 1, String.valueOf(creationTime), 4, 2);
	        ChatDbHelper.saveMessage(userJoinGMsg);
	        ChatBroadcaster.pendingSystemMessage = userJoinGMsg;
	        ChatBroadcaster.onNewMessage(userJoinGMsg);
		} catch (Exception e) {
			SdkLogger.getInstance().error("SmartfoxMessageHandler", "processUserJoinGroup Error: " + e.getMessage());
		}
	}
	
	/**
	 * Handles the answer to adding members. Results -4 to -1 go to ChatAddFriendLayer as they are,
	 * and 0 is shown only while that layer is open. Result 1 and result 2 (some ids listed back by
	 * the server) build a notice naming the added friends and store it as a type-4 message. They
	 * keep it as pendingSystemMessage and close the add-friend layer if open. The notice is not
	 * broadcast here.
	 */
	private void processAddUserToGroup(SFSObject params) {
		try {
			int result = params.getInt("result");
	        String groupId = params.getUtfString("groupId");
	        String userIds = params.getUtfString("userIds");
	        
	        switch (result) {
		        case -4:
		            ChatAddFriendLayer.showAddUserResult(-4, null);
		            break;
		        case -3:
		            ChatAddFriendLayer.showAddUserResult(-3, null);
		            break;
		        case -2:
		            ChatAddFriendLayer.showAddUserResult(-2, null);
		            break;
		        case -1:
		            ChatAddFriendLayer.showAddUserResult(-1, null);
		            break;
		        case 1:
		            try {
		                long creationTime = System.currentTimeMillis();
		                List<String> selectedNames = new ArrayList<>();
		                // Names come from ChatAddFriendLayer.selectedIds, so the layer's selection
		                // must still hold the ids that were sent. Each id must be numeric and
		                // already in the user cache; otherwise the lookup throws and the inner
		                // catch logs it.
		                for (String friendId : ChatAddFriendLayer.selectedIds) {
		                	selectedNames.add(TextUtils.htmlEncode(ChatDatabase.getInstance().getUser(Long.valueOf(friendId)).getName()));
		                }
		                String content = TextUtils.join(", ", selectedNames);
		                // The last comma is replaced by the and resource string. For "A, B, C" the
		                // result is "A, B", a space, the and word, a space, then " C" with its
		                // leading space kept. A single name has no comma and is left unchanged.
		                int index = content.lastIndexOf(",");
		                if (index >= 0 && index < content.length()) {
		                	content = content.substring(0, index)
		    	            		+ " "
		    	            		+ MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_setting_add_friend_to_group_notice_and"))
		    	            		+ " "
		    	            		+ content.substring(index + 1);
		                }
		                // The final notice is the top resource string, the names in bold, the
		                // bottom string, then the at string and the formatted time.
		                content = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_setting_add_friend_to_group_notice_top")) 
		                		+ " <b>"
		                		+ content
		                		+ "</b> " 
		                		+ MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_setting_add_friend_to_group_notice_bottom"))
		                		+ " "
		                		+ MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_compose_chat_at"))
		    	            	+ " "
		    	            	+ ChatUtils.formatTime(creationTime);
		                ChatMessage userGroupMsg = new ChatMessage(creationTime, content, "", groupId, 
		                		creationTime, 1, String.valueOf(creationTime), 
		                		4, 1);
		                ChatDatabase.getInstance().addChatMessage(userGroupMsg);
		                ChatBroadcaster.pendingSystemMessage = userGroupMsg;
		                if (ChatSessionManager.getInstance().isAddFriendShown()) {
		                    ChatAddFriendLayer.hideAddFriendLayer();
		                }
		            } catch (Exception ex) {
		            	SdkLogger.getInstance().error("SmartfoxMessageHandler", "processAddUserToGroup Error: " + ex.getMessage());
		            }
		            break;
		        case 0:
		            if (ChatSessionManager.getInstance().isAddFriendShown()) {
		                ChatAddFriendLayer.showAddUserResult(0, null);
		            }
		            break;
		        case 2:
		            try {
		                long creationTime = System.currentTimeMillis();
		                // Result 2 lists ids separated by ';', and a null or empty field gives an
		                // empty list. removeAll changes ChatAddFriendLayer.selectedIds itself: a
		                // selection of 1, 2, 3 with userIds "2" leaves 1 and 3, both for the
		                // notice and for the layer afterwards.
		                List<String> userIdList = (userIds != null && !userIds.isEmpty()) 
		                		? Arrays.asList(userIds.split(";")) : new ArrayList<String>();
		                List<String> selectedIds = ChatAddFriendLayer.selectedIds;
		                selectedIds.removeAll(userIdList);
		                List<String> selectedNames = new ArrayList<>();
		                for (String friendId : selectedIds) {
		                	selectedNames.add(TextUtils.htmlEncode(ChatDatabase.getInstance().getUser(Long.valueOf(friendId)).getName()));
		                }
		                String content = TextUtils.join(", ", selectedNames);
		                int index = content.lastIndexOf(",");
		                if (index >= 0 && index < content.length()) {
		                	content = content.substring(0, index)
		    	            		+ " "
		    	            		+ MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_setting_add_friend_to_group_notice_and"))
		    	            		+ " "
		    	            		+ content.substring(index + 1);
		                }
		                content = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_setting_add_friend_to_group_notice_top")) 
		                		+ " <b>"
		                		+ content
		                		+ "</b> " 
		                		+ MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_setting_add_friend_to_group_notice_bottom"))
		                		+ " "
		                		+ MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_compose_chat_at"))
		    	            	+ " "
		    	            	+ ChatUtils.formatTime(creationTime);
		                ChatMessage userGroupMsg = new ChatMessage(creationTime, content, "", groupId, 
		                		creationTime, 1, String.valueOf(creationTime), 
		                		4, 1);
		                ChatDatabase.getInstance().addChatMessage(userGroupMsg);
		                
		                ChatBroadcaster.pendingSystemMessage = userGroupMsg;
		                if (ChatSessionManager.getInstance().isAddFriendShown()) {
		                    ChatAddFriendLayer.hideAddFriendLayer();
		                }
		            } catch (Exception ex) {
		            	SdkLogger.getInstance().error("SmartfoxMessageHandler", "processAddUserToGroup Error: " + ex.getMessage());
		            }
		            break;
	        }
		} catch (Exception e) {
			SdkLogger.getInstance().error("SmartfoxMessageHandler", "processAddUserToGroup Error: " + e.getMessage());
		}
	}
	
	/**
	 * Marks a user online. A user cached for this session is updated in place; otherwise the
	 * profile is fetched and cached. Then the first of these that applies is told: the compose
	 * screen, then the notice list. With neither open, an app broadcast is built by
	 * updateNotifyMessage with the online resource string and type LOGIN.
	 */
	private void processOnlineFriend(SFSObject params) {
		try {
			String userId = params.getUtfString("AUserId"); 
            
            CachedFriend friend = ChatDatabase.getInstance().getUser(Long.valueOf(userId));
            // Only a cache entry from the current session is used directly; a stale or missing one
            // is replaced by a fresh fetch.
            if (friend != null 
            	&& ChatSessionManager.getInstance().getSessionId().equals(friend.getSessionId())) {
            	friend.setIsOnline(1);
	            ChatDatabase.getInstance().addUser(friend);
	            
	            if (ChatSessionManager.getInstance().isComposeShown()) {
		            LayerMenuChatComposeMessage.updateOnlineStatus(userId, 1);
	            } else if (ChatSessionManager.getInstance().isNoticeViewShown()) {
	            	ChatNoticeView.updateChatState(userId, 1);
	            } else {
	            	String content = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_notification_online"));
	            	updateNotifyMessage(userId, content, "LOGIN");
	            }
            } else {
            	ChatApi.getInstance().getGeneralInfo(userId, new ResultListener<String>() {
					@Override
					public void onFail(String errorMessage) {
						SdkLogger.getInstance().error("SmartfoxMessageHandler", "getGeneralInfo onFail: " + errorMessage);
					}

					@Override
					public void onSuccess(String result) {
				        try {
				        	Message msgResponse = Message.GSON.fromJson(result, Message.class);
							if ("1".equals(msgResponse.getCode())) {
								String data = SecurityUtils.decryptRC4(ChatSettings.getInstance().getSessionKey(), msgResponse.getData().toString());
								ChatItem item = Message.GSON.fromJson(data, ChatItem.class);
								if (item != null) {
									// The fetched profile's own online field is not used; 1 is
									// stored, matching the event being handled.
									CachedFriend friend = new CachedFriend(Long.valueOf(item.getId()), 
											item.getFullName(), item.getAvatar(), 1, 
											Integer.valueOf(item.getIsFriend()), Integer.valueOf(item.getIsRequest()), ChatSessionManager.getInstance().getSessionId());
									ChatDatabase.getInstance().addUser(friend);
									
									if (ChatSessionManager.getInstance().isComposeShown()) {
							            LayerMenuChatComposeMessage.updateOnlineStatus(userId, 1);
						            } else if (ChatSessionManager.getInstance().isNoticeViewShown()) {
						            	ChatNoticeView.updateChatState(userId, 1);
						            } else {
						            	String content = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_notification_online"));
						            	updateNotifyMessage(userId, content, "LOGIN");
						            }
								}
							}
				        } catch (Exception ex) {
				        	SdkLogger.getInstance().error("SmartfoxMessageHandler", "getGeneralInfo Error: " + ex.getMessage());
				        }
					}
				});
            }
		} catch (Exception e) {
			SdkLogger.getInstance().error("SmartfoxMessageHandler", "processOnlineFriend Error: " + e.getMessage());
		}
	}
	
	/**
	 * Mirror of processOnlineFriend for going offline: the online flag becomes 0, the views get
	 * state 0, and the broadcast uses the offline resource string with type LOGOUT.
	 */
	private void processOfflineFriend(SFSObject params) {
		try {
			String userId = params.getUtfString("AUserId");
            CachedFriend friend = ChatDatabase.getInstance().getUser(Long.valueOf(userId));
            if (friend != null 
            	&& ChatSessionManager.getInstance().getSessionId().equals(friend.getSessionId())) {
            	friend.setIsOnline(0);
	            ChatDatabase.getInstance().addUser(friend);
	            
	            if (ChatSessionManager.getInstance().isComposeShown()) {
		            LayerMenuChatComposeMessage.updateOnlineStatus(userId, 0);
	            } else if (ChatSessionManager.getInstance().isNoticeViewShown()) {
	            	ChatNoticeView.updateChatState(userId, 0);
	            } else {
	            	String content = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_notification_offline"));
	            	updateNotifyMessage(userId, content, "LOGOUT");
	            }
            } else {
            	ChatApi.getInstance().getGeneralInfo(userId, new ResultListener<String>() {
					@Override
					public void onFail(String errorMessage) {
						SdkLogger.getInstance().error("SmartfoxMessageHandler", "getGeneralInfo onFail: " + errorMessage);
					}

					@Override
					public void onSuccess(String result) {
				        try {
				        	Message msgResponse = Message.GSON.fromJson(result, Message.class);
							if ("1".equals(msgResponse.getCode())) {
								String data = SecurityUtils.decryptRC4(ChatSettings.getInstance().getSessionKey(), msgResponse.getData().toString());
								ChatItem item = Message.GSON.fromJson(data, ChatItem.class);
								if (item != null) {
									CachedFriend friend = new CachedFriend(Long.valueOf(item.getId()), 
											item.getFullName(), item.getAvatar(), 0, 
											Integer.valueOf(item.getIsFriend()), Integer.valueOf(item.getIsRequest()), ChatSessionManager.getInstance().getSessionId());
									ChatDatabase.getInstance().addUser(friend);
									
									if (ChatSessionManager.getInstance().isComposeShown()) {
							            LayerMenuChatComposeMessage.updateOnlineStatus(userId, 0);
						            } else if (ChatSessionManager.getInstance().isNoticeViewShown()) {
						            	ChatNoticeView.updateChatState(userId, 0);
						            } else {
						            	String content = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_notification_offline"));
						            	updateNotifyMessage(userId, content, "LOGOUT");
						            }
								}
							}
				        } catch (Exception ex) {
				        	SdkLogger.getInstance().error("SmartfoxMessageHandler", "getGeneralInfo Error: " + ex.getMessage());
				        }
					}
				});
            }
		} catch (Exception e) {
			SdkLogger.getInstance().error("SmartfoxMessageHandler", "processOfflineFriend Error: " + e.getMessage());
		}
	}
	
	/**
	 * Handles a friend invitation, shown in the system conversation whose admin id is "1". With
	 * that admin cached, the content is parsed as a ChatPayload and stored as a new MoboMessage.
	 * The admin conversation's preview, time and unread count are then updated, or the
	 * conversation is created. Without the admin, the system conversation list is fetched, and the
	 * entry with admin id "1" is rebuilt from its server-side last message instead of from this
	 * event's fields.
	 */
	private void processInviteFriend(SFSObject params) {
		try {
			String content = params.getUtfString("content");
	        String userId = params.getUtfString("user_id");
	        String fullName = params.getUtfString("full_name");
	        String avatar = params.getUtfString("avatar");
	        long timestamp = params.getLong("time");
	        ChatPayload chatPayload;

	        // Whether admin "1" is cached decides between updating locally and rebuilding from the
	        // server list.
	        MoboAdmin admin = ChatDatabase.getInstance().getAdmin("1");
			if (admin != null) {
		        chatPayload = Message.GSON.fromJson(content, ChatPayload.class);
		        // When room "1" already has a message, that message's isLast flag is cleared and
		        // saved before the new message is stored.
		        MoboMessage message = ChatDatabase.getInstance().getMessageByGroup("1");
		        if (message != null) {
					message.setIsLast(0);
					ChatDatabase.getInstance().putMember(message);
					
                    MoboMessage moboMessage = new MoboMessage(timestamp, userId, fullName, avatar, 
                    		chatPayload.getRoomId(), URLDecoder.decode(chatPayload.getMessage(), "UTF-8"), 
                    		chatPayload.getTime().toString(), chatPayload.getChatId(), 
                    		chatPayload.getActivityType(), 1);
                    ChatDatabase.getInstance().putMember(moboMessage);

                    ChatConversation conversation = ChatDatabase.getInstance().getGroup(admin.getAdminId());
                    if (conversation != null) {
                        conversation.setLastMessage(URLDecoder.decode(chatPayload.getMessage(), "UTF-8"));
                        conversation.setLastTime(chatPayload.getTime());
                        // Each invitation adds one to the admin conversation's unread counter. A
                        // new conversation takes the admin id, parsed as a long, as its numeric
                        // id.
                        conversation.setIsRead(conversation.getIsRead() + 1);
                    } else {
                        conversation = new ChatConversation(Long.valueOf(admin.getAdminId()), admin.getAdminId(), URLDecoder.decode(chatPayload.getMessage(), "UTF-8"),
                        		chatPayload.getTime(), 1, "", 1);
                    }
                    ChatDatabase.getInstance().putGroup(conversation);
                    if (ChatSessionManager.getInstance().isChatPopupShown()) {
                    	if (ChatSessionManager.getInstance().isNoticeViewShown()) {
                			ChatNoticeView.addChatToList(conversation);
                		}
                		
    	                ChatPopupView.updateNotifyBadge();
                    }
                    if (ChatSessionManager.getInstance().isAssistantShown()) {
                    	ChatHandlerC.prependMessage(moboMessage);
                    }
		        } else {
		        	// No message in room "1" is the state processDeleteMessage leaves behind when
		        	// it hides this admin, so the admin is marked shown again before the message
		        	// is added.
		        	admin.setIsShown(1);
                    ChatDatabase.getInstance().putAdmin(admin);

                    MoboMessage moboMessage = new MoboMessage(timestamp, userId, fullName, avatar, 
                    		chatPayload.getRoomId(), URLDecoder.decode(chatPayload.getMessage(), "UTF-8"), 
                    		chatPayload.getTime().toString(), chatPayload.getChatId(), 
                    		chatPayload.getActivityType(), 1);
                    ChatDatabase.getInstance().putMember(moboMessage);

                    ChatConversation conversation = ChatDatabase.getInstance().getGroup(admin.getAdminId());
                    if (conversation != null) {
                        conversation.setLastMessage(URLDecoder.decode(chatPayload.getMessage(), "UTF-8"));
                        conversation.setLastTime(chatPayload.getTime());
                        conversation.setIsRead(conversation.getIsRead() + 1);
                    } else {
                        conversation = new ChatConversation(Long.valueOf(admin.getAdminId()), admin.getAdminId(), URLDecoder.decode(chatPayload.getMessage(), "UTF-8"),
                        		chatPayload.getTime(), 1, "", 1);
                    }
                    ChatDatabase.getInstance().putGroup(conversation); 
                    if (ChatSessionManager.getInstance().isChatPopupShown()) {
                    	if (ChatSessionManager.getInstance().isNoticeViewShown()) {
                			ChatNoticeView.addChatToList(conversation);
                		}
                		
    	                ChatPopupView.updateNotifyBadge();
                    } else {
                    	if (ChatSessionManager.getInstance().isAssistantShown()) {
                    		conversation.setIsRead(0);
                    		ChatHandlerC.prependMessage(moboMessage);
                    	}
                    }
		        }
			} else {
				// The reply is decrypted with the session key and parsed as a list of
				// SystemConversationItem. Only the room with admin id "1" is used; others are
				// skipped.
				ChatApi.getInstance().getSystemConversation(new ResultListener<String>() {
					@Override
					public void onFail(String errorMessage) {
						SdkLogger.getInstance().error("SmartfoxMessageHandler", "getSystemConversation onFail: " + errorMessage);
					}

					@Override
					public void onSuccess(String result) {
				        try {
				        	Message msgResponse = Message.GSON.fromJson(result, Message.class);
							if ("1".equals(msgResponse.getCode())) {
								String data = SecurityUtils.decryptRC4(ChatSettings.getInstance().getSessionKey(), msgResponse.getData().toString());
								Type type = new TypeToken<List<SystemConversationItem>>(){}.getType();
								List<SystemConversationItem> items = Message.GSON.fromJson(data, type);
								if (items != null) {
									for (SystemConversationItem item : items) {
										MoboAdmin admin = item.getRoom();
										if ("1".equals(admin.getAdminId())) {
											ChatPayload chatPayload;
											admin.setIsShown(1);
											admin.setIsRead(0);
											ChatDatabase.getInstance().putAdmin(admin);
											
											SystemMessageSender sender = item.getLastMessage();
											chatPayload = Message.GSON.fromJson(sender.getContent(), ChatPayload.class);
											// This message is built from the server's last message
											// for the room: its sender fields and time come from
											// SystemMessageSender, not from the event's params.
											MoboMessage moboMessage = new MoboMessage(chatPayload.getTime(), sender.getUserId(),
													sender.getFullname(), sender.getAvatar(), chatPayload.getRoomId(),
		                                            URLDecoder.decode(chatPayload.getMessage(), "UTF-8"), sender.getTime(),
		                                            chatPayload.getChatId(), chatPayload.getActivityType(), 1);
		                                    ChatDatabase.getInstance().putMember(moboMessage);

		                                    ChatConversation conversation = new ChatConversation(Long.valueOf(admin.getAdminId()), admin.getAdminId(), URLDecoder.decode(chatPayload.getMessage(), "UTF-8"),
		                                    		chatPayload.getTime(), 1, "", 1);
		                                    ChatDatabase.getInstance().putGroup(conversation);
		                                    
		                                    if (ChatSessionManager.getInstance().isChatPopupShown()) {
		                                    	if (ChatSessionManager.getInstance().isNoticeViewShown()) {
		                                			ChatNoticeView.addChatToList(conversation);
		                            			}
		                                		
		            	                        ChatPopupView.updateNotifyBadge();
		                                    } else {
		                                    	if (ChatSessionManager.getInstance().isAssistantShown()) {
		                                    		conversation.setIsRead(0);
		                                    		ChatHandlerC.prependMessage(moboMessage);
		                                    	}
		                                    }
										}
									}
								}
							}
				        } catch (Exception ex) {
				        	SdkLogger.getInstance().error("SmartfoxMessageHandler", "getSystemConversations Error: " + ex.getMessage());
				        }
					}
				});
			}
		} catch (Exception e) {
			SdkLogger.getInstance().error("SmartfoxMessageHandler", "processInviteFriend Error: " + e.getMessage());
		}
	}
	
	/**
	 * Handles an accepted friend request. The cached user, if any, is flagged as a friend. The
	 * system conversation with admin id "1" then receives the acceptance the same way
	 * processInviteFriend adds an invitation, or it is rebuilt from the server list when that
	 * admin is not cached.
	 */
	private void processAcceptFriend(SFSObject params) {
		try {
			String content = params.getUtfString("content");
	        String userId = params.getUtfString("user_id");
	        String fullName = params.getUtfString("full_name");
	        String avatar = params.getUtfString("avatar");
	        long timestamp = params.getLong("time");
	        ChatPayload chatPayload;

	        CachedFriend cachedFriend = ChatDatabase.getInstance().getUser(Long.valueOf(userId));
			if (cachedFriend != null) {
				cachedFriend.setIsFriend(1);
				ChatDatabase.getInstance().addUser(cachedFriend);
			}

	        MoboAdmin admin = ChatDatabase.getInstance().getAdmin("1");
	        if (admin != null) {
	            chatPayload = Message.GSON.fromJson(content, ChatPayload.class);
	            // A stored message with this payload's chat id is removed first, so the acceptance
	            // replaces that entry instead of sitting beside it. Without such a message, the
	            // admin is marked shown before the new message is stored.
	            MoboMessage message = ChatDatabase.getInstance().getMember(chatPayload.getChatId());
	            if (message != null) {
	                ChatDatabase.getInstance().removeMember(chatPayload.getChatId());

	                MoboMessage moboMessage = new MoboMessage(timestamp, userId, fullName, avatar, 
	                		chatPayload.getRoomId(), URLDecoder.decode(chatPayload.getMessage(), "UTF-8"), 
	                		chatPayload.getTime().toString(), chatPayload.getChatId(), 
	                		chatPayload.getActivityType(), 1);
	                ChatDatabase.getInstance().putMember(moboMessage);

	                ChatConversation conversation = ChatDatabase.getInstance().getGroup(admin.getAdminId());
	                if (conversation != null) {
	                    conversation.setLastMessage(URLDecoder.decode(chatPayload.getMessage(), "UTF-8"));
	                    conversation.setLastTime(chatPayload.getTime());
	                    conversation.setIsRead(conversation.getIsRead() + 1);
	                } else {
	                    conversation = new ChatConversation(Long.valueOf(admin.getAdminId()), admin.getAdminId(), URLDecoder.decode(chatPayload.getMessage(), "UTF-8"),
	                    		chatPayload.getTime(), 1, "", 1);
	                }
	                ChatDatabase.getInstance().putGroup(conversation);
	                
	                if (ChatSessionManager.getInstance().isChatPopupShown()) {
	                	if (ChatSessionManager.getInstance().isNoticeViewShown()) {
	                		ChatNoticeView.addChatToList(conversation);
	                	}
	                	
	                    ChatPopupView.updateNotifyBadge();
	                }
	                if (ChatSessionManager.getInstance().isAssistantShown()) {
	                	ChatHandlerC.prependMessage(moboMessage);
	                }
	            } else {
	            	admin.setIsShown(1);
	                ChatDatabase.getInstance().putAdmin(admin);

	                MoboMessage moboMessage = new MoboMessage(timestamp, userId, fullName, avatar, 
	                		chatPayload.getRoomId(), URLDecoder.decode(chatPayload.getMessage(), "UTF-8"), 
	                		chatPayload.getTime().toString(), chatPayload.getChatId(), 
	                		chatPayload.getActivityType(), 1);
	                ChatDatabase.getInstance().putMember(moboMessage);

	                ChatConversation conversation = ChatDatabase.getInstance().getGroup(admin.getAdminId());
	                if (conversation != null) {
	                    conversation.setLastMessage(URLDecoder.decode(chatPayload.getMessage(), "UTF-8"));
	                    conversation.setLastTime(chatPayload.getTime());
	                    conversation.setIsRead(conversation.getIsRead() + 1);
	                } else {
	                    conversation = new ChatConversation(Long.valueOf(admin.getAdminId()), admin.getAdminId(), URLDecoder.decode(chatPayload.getMessage(), "UTF-8"),
	                    		chatPayload.getTime(), 1, "", 1);
	                }
	                ChatDatabase.getInstance().putGroup(conversation);
	                
	                if (ChatSessionManager.getInstance().isChatPopupShown()) {
	                	if (ChatSessionManager.getInstance().isNoticeViewShown()) {
	                		ChatNoticeView.addChatToList(conversation);
	                	}
	                	
	                    ChatPopupView.updateNotifyBadge();
	                }
	                if (ChatSessionManager.getInstance().isAssistantShown()) {
	                	ChatHandlerC.prependMessage(moboMessage);
	                }
	            }
	        } else {
	        	ChatApi.getInstance().getSystemConversation(new ResultListener<String>() {
					@Override
					public void onFail(String errorMessage) {
						SdkLogger.getInstance().error("SmartfoxMessageHandler", "getSystemConversation onFail: " + errorMessage);
					}

					@Override
					public void onSuccess(String result) {
				        try {
				        	Message msgResponse = Message.GSON.fromJson(result, Message.class);
							if ("1".equals(msgResponse.getCode())) {
								String data = SecurityUtils.decryptRC4(ChatSettings.getInstance().getSessionKey(), msgResponse.getData().toString());
								Type type = new TypeToken<List<SystemConversationItem>>(){}.getType();
								List<SystemConversationItem> items = Message.GSON.fromJson(data, type);
								if (items != null) {
									for (SystemConversationItem item : items) {
										MoboAdmin admin = item.getRoom();
										if ("1".equals(admin.getAdminId())) {
											ChatPayload chatPayload;
											admin.setIsShown(1);
											admin.setIsRead(0);
											ChatDatabase.getInstance().putAdmin(admin);
											
											SystemMessageSender sender = item.getLastMessage();
											chatPayload = Message.GSON.fromJson(sender.getContent(), ChatPayload.class);
											MoboMessage moboMessage = new MoboMessage(chatPayload.getTime(), sender.getUserId(),
													sender.getFullname(), sender.getAvatar(), chatPayload.getRoomId(),
	                                                URLDecoder.decode(chatPayload.getMessage(), "UTF-8"), sender.getTime(),
	                                                chatPayload.getChatId(), chatPayload.getActivityType(), 1);
	                                        ChatDatabase.getInstance().putMember(moboMessage);

	                                        ChatConversation conversation = new ChatConversation(Long.valueOf(admin.getAdminId()), admin.getAdminId(), URLDecoder.decode(chatPayload.getMessage(), "UTF-8"),
	                                        		chatPayload.getTime(), 1, "", 1);
	                                        ChatDatabase.getInstance().putGroup(conversation);
	                                        
	                                        if (ChatSessionManager.getInstance().isChatPopupShown()) {
	                                        	if (ChatSessionManager.getInstance().isNoticeViewShown()) {
	                                				ChatNoticeView.addChatToList(conversation);
	                                			}
	                                    		
	                	                        ChatPopupView.updateNotifyBadge();
	                                        }
	                                        if (ChatSessionManager.getInstance().isAssistantShown()) {
	                                        	ChatHandlerC.prependMessage(moboMessage);
	                                        }
										}
									}
								}
							}
				        } catch (Exception ex) {
				        	SdkLogger.getInstance().error("SmartfoxMessageHandler", "getSystemConversations Error: " + ex.getMessage());
				        }
					}
				});
	        }
		} catch (Exception e) {
			SdkLogger.getInstance().error("SmartfoxMessageHandler", "processAcceptFriend Error: " + e.getMessage());
		}
	}
	
	/**
	 * Only clears the friend flag on a cached user; a user not in the cache is not fetched.
	 */
	private void processRemoveFriend(SFSObject params) {
		try {
			String userId = params.getUtfString("AUserId");
			
			CachedFriend cachedFriend = ChatDatabase.getInstance().getUser(Long.valueOf(userId));
			if (cachedFriend != null) {
				cachedFriend.setIsFriend(0); // remove friend
				ChatDatabase.getInstance().addUser(cachedFriend);
			}
		} catch (Exception e) {
			SdkLogger.getInstance().error("SmartfoxMessageHandler", "processRemoveFriend Error: " + e.getMessage());
		}
	}
	
	/**
	 * Handles deletion in a system room. Type 1 removes every message of the room, and the admin,
	 * if cached, is hidden. Any other type removes the listed cids. When no message then remains,
	 * the cached admin is hidden; when one remains, the message returned by getMessageByGroup is
	 * flagged as last. The notice list is refreshed with true when hiding and false when a message
	 * remains, and the assistant view reloads in each of these branches.
	 */
	private void processDeleteMessage(SFSObject params) {
		try {
			String roomId = params.getUtfString("groupId");
			int type = params.getInt("type");

			if (type == 1) {
				ChatDatabase.getInstance().removeMembersByGroupId(roomId);
				MoboAdmin admin = ChatDatabase.getInstance().getAdmin(roomId);
				if (admin != null) {
					admin.setIsShown(0);
					ChatDatabase.getInstance().putAdmin(admin);
					
					if (ChatSessionManager.getInstance().isNoticeViewShown()) {
                    	ChatNoticeView.removeSystemChats(true);
                    }
					if (ChatSessionManager.getInstance().isAssistantShown()) {
					    ChatHandlerC.refreshMessages(false);
					}
				}
			} else {
				// cid holds ids separated by commas, so "a,b" removes two stored messages.
				List<String> cids = Arrays.asList(params.getUtfString("cid").split(","));
                ChatDatabase.getInstance().removeMembers(cids);

                MoboMessage message = ChatDatabase.getInstance().getMessageByGroup(roomId);
                if (message == null) {
                	MoboAdmin admin = ChatDatabase.getInstance().getAdmin(roomId);
                    if (admin != null) {
                    	admin.setIsShown(0);
                        ChatDatabase.getInstance().putAdmin(admin);
                        if (ChatSessionManager.getInstance().isNoticeViewShown()) {
                        	ChatNoticeView.removeSystemChats(true);
                        }
                        if (ChatSessionManager.getInstance().isAssistantShown()) {
						    ChatHandlerC.refreshMessages(false);
						}
                    }
                } else {
                    message.setIsLast(1);
                    ChatDatabase.getInstance().putMember(message);
                    
                    if (ChatSessionManager.getInstance().isNoticeViewShown()) {
                    	ChatNoticeView.removeSystemChats(false);
                    }
				    if (ChatSessionManager.getInstance().isAssistantShown()) {
					    ChatHandlerC.refreshMessages(false);
					}
                }
			}
		} catch (Exception e) {
			SdkLogger.getInstance().error("SmartfoxMessageHandler", "processDeleteMessage Error: " + e.getMessage());
		}
	}
	
	/**
	 * Handles a system message for the admin with id "2". The admin entry is created from the
	 * payload's sender when missing. The message is stored, and the admin conversation is updated
	 * or created. Then the popup, the admin notices view or the assistant view is told, checked in
	 * that order.
	 */
	private void processSystemMessage(SFSObject params) {
		try {
			long timestamp = params.getLong("time");
	        String content = params.getUtfString("content");
	        String latestMessage;
	        ChatPayload chatPayload;

	        chatPayload = Message.GSON.fromJson(content, ChatPayload.class);
	        MoboAdmin admin = ChatDatabase.getInstance().getAdmin("2");
			if (admin == null) {
				admin = new MoboAdmin(chatPayload.getUserId(), chatPayload.getFullname(), "2", chatPayload.getAvatar(),
                        String.valueOf(0), String.valueOf(1), "0", "0", 0, 1);
                ChatDatabase.getInstance().putAdmin(admin);
			}
			
			MoboMessage moboMessage = new MoboMessage(chatPayload.getTime(), chatPayload.getUserId(),
					chatPayload.getFullname(), chatPayload.getAvatar(), chatPayload.getRoomId(),
                    URLDecoder.decode(chatPayload.getMessage(), "UTF-8"), String.valueOf(timestamp),
                    chatPayload.getChatId(), chatPayload.getActivityType(), 1);
            ChatDatabase.getInstance().putMember(moboMessage);

            ChatConversation conversation = ChatDatabase.getInstance().getGroup(admin.getAdminId());
            if (conversation != null) {
                // For an existing conversation, only activity type "1" previews the decoded text;
                // any other type previews the single-media string.
                if ("1".equals(chatPayload.getActivityType())) {
                    latestMessage = URLDecoder.decode(chatPayload.getMessage(), "UTF-8");
                } else {
                    latestMessage = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_compose_recent_single_media_message"));
                }
                conversation.setLastMessage(latestMessage);
                conversation.setLastTime(chatPayload.getTime());
				conversation.setIsRead(conversation.getIsRead() + 1);
            } else {
                conversation = new ChatConversation(Long.valueOf(admin.getAdminId()), admin.getAdminId(),
                		URLDecoder.decode(chatPayload.getMessage(), "UTF-8"), 
                		chatPayload.getTime(), 1, "", 1);
            }
            ChatDatabase.getInstance().putGroup(conversation);

            if (ChatSessionManager.getInstance().isChatPopupShown()) {
            	if (ChatSessionManager.getInstance().isNoticeViewShown()) {
            		ChatNoticeView.addChatToList(conversation);
        		}
        		
                ChatPopupView.updateNotifyBadge();
            } else {
            	if (ChatSessionManager.getInstance().isAdminNoticesShown()) {
            		// The views are matched by conversation id: the admin notices view takes id 2
            		// and the assistant view takes id 1. A conversation created above for admin
            		// "2" gets id 2 from Long.valueOf.
            		if (conversation.getId() == 2) {
	            		conversation.setIsRead(0);
	            		LayerMenuChatAdminMobo.prependMessage(moboMessage);
	            	}
	            } else {
            		if (ChatSessionManager.getInstance().isAssistantShown()) {
            			if (conversation.getId() == 1) {
		            		conversation.setIsRead(0);
		            		ChatHandlerC.prependMessage(moboMessage);
		            	}
		            }
	            }
            }
		} catch (Exception e) {
			SdkLogger.getInstance().error("SmartfoxMessageHandler", "processSystemMessage Error: " + e.getMessage());
		}
	}
	
	/**
	 * Handles a message for an admin room. The admin id is the part of the room id before the
	 * first underscore, so "55_123" gives "55". A cached admin with a non-empty id gets its
	 * conversation preview, time and unread count updated, or the conversation is created.
	 * Otherwise the system conversation list is fetched, and rooms of type "4" whose admin id
	 * contains that prefix are stored under the prefix and given a conversation built from their
	 * last message.
	 */
	private void processAdminMessage(SFSObject params) {
		try {
			String content = params.getUtfString("content");
	        String latestMessage;
	        ChatPayload chatPayload = Message.GSON.fromJson(content, ChatPayload.class);
	        // split("_")[0] on a room id without an underscore returns the whole id.
	        MoboAdmin admin = ChatDatabase.getInstance().getAdmin(chatPayload.getRoomId().split("_")[0]);
			if (admin != null && !TextUtils.isEmpty(admin.getAdminId())) {
                ChatConversation conversation = ChatDatabase.getInstance().getGroup(admin.getAdminId());
                // Activity types "1" and "5" preview the decoded text; every other type shows the
                // single-media string.
                if ("1".equals(chatPayload.getActivityType()) 
                	|| "5".equals(chatPayload.getActivityType())) {
                    latestMessage = URLDecoder.decode(chatPayload.getMessage(), "UTF-8");
                } else {
                    latestMessage = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_compose_recent_single_media_message"));
                }
                if (conversation != null) {
                    conversation.setLastMessage(latestMessage);
                    conversation.setLastTime(chatPayload.getTime());
                    conversation.setIsRead(conversation.getIsRead() + 1);
                } else {
                    conversation = new ChatConversation(Long.valueOf(admin.getAdminId()), admin.getAdminId(), latestMessage,
                    		chatPayload.getTime(), 1, "", 1);
                    ChatDatabase.getInstance().putGroup(conversation);
                }
                ChatDatabase.getInstance().putGroup(conversation);
                
                if (ChatSessionManager.getInstance().isChatPopupShown()) {
                	if (ChatSessionManager.getInstance().isNoticeViewShown()) {
                		ChatNoticeView.addChatToList(conversation);
                	}
            		
                    ChatPopupView.updateNotifyBadge();
                }
			} else {
				ChatApi.getInstance().getSystemConversation(new ResultListener<String>() {
					@Override
					public void onFail(String errorMessage) {
						SdkLogger.getInstance().error("SmartfoxMessageHandler", "processAdminMessage onFail: " + errorMessage);
					}

					@Override
					public void onSuccess(String result) {
				        try {
				        	Message msgResponse = Message.GSON.fromJson(result, Message.class);
							if ("1".equals(msgResponse.getCode())) {
								String data = SecurityUtils.decryptRC4(ChatSettings.getInstance().getSessionKey(), msgResponse.getData().toString());
								Type type = new TypeToken<List<SystemConversationItem>>(){}.getType();
								List<SystemConversationItem> items = Message.GSON.fromJson(data, type);
								if (items != null) {
									for (SystemConversationItem item : items) {
										MoboAdmin admin = item.getRoom();
										// The match is a substring test on the server's admin id;
										// the stored admin is then given exactly the prefix as its
										// id.
										if ("4".equals(admin.getRoomType())
											&& admin.getAdminId().contains(chatPayload.getRoomId().split("_")[0])) {
											admin.setAdminId(chatPayload.getRoomId().split("_")[0]);
											admin.setIsShown(1);
											admin.setIsRead(0);
											ChatDatabase.getInstance().putAdmin(admin);
											
											SystemMessageSender sender = item.getLastMessage();
											ChatPayload senderPayload = Message.GSON.fromJson(sender.getContent(), ChatPayload.class);
											String latestMessage;
			                                if ("1".equals(senderPayload.getActivityType()) 
			                                	|| "5".equals(senderPayload.getActivityType())) {
			                                    latestMessage = URLDecoder.decode(senderPayload.getMessage(), "UTF-8");
			                                } else {
			                                    latestMessage = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_compose_recent_single_media_message"));
			                                }
			                                ChatConversation conversation = new ChatConversation(Long.valueOf(admin.getAdminId()), admin.getAdminId(), latestMessage,
		                                    		senderPayload.getTime(), 1, "", 1);
		                                    ChatDatabase.getInstance().putGroup(conversation);
		                                    
		                                    if (ChatSessionManager.getInstance().isChatPopupShown()) {
		                                    	if (ChatSessionManager.getInstance().isNoticeViewShown()) {
		                                    		ChatNoticeView.addChatToList(conversation);
		                                    	}
		                                		
		                                        ChatPopupView.updateNotifyBadge();
		                                    }
										}
									}
								}
							}
				        } catch (Exception ex) {
				        	SdkLogger.getInstance().error("SmartfoxMessageHandler", "getSystemConversations Error: " + ex.getMessage());
				        }
					}
				});
		    }
		} catch (Exception e) {
			SdkLogger.getInstance().error("SmartfoxMessageHandler", "processAdminMessage error: " + e.getMessage());
		}
	}
	
	/**
	 * Handles pingOK, and acts only while the state is 0 or 2. announceConnected's first branch
	 * excludes those states, so a ping here always runs its full sequence of 1 then 3. In states 1
	 * or 3 the ping does nothing.
	 */
	private void handlePingOk() {
		if (0 == ChatSettings.getInstance().getConnectionState()
			|| 2 == ChatSettings.getInstance().getConnectionState()) {
			if (!ChatSettings.getInstance().isLoggedIn()) {
				ChatSettings.getInstance().setLoggedIn(true);
			}
	        announceConnected();
		}
	}
	
	/**
	 * Publishes that the link is up. While reconnecting in a state other than 0 or 2, it jumps
	 * straight to state 3 with no view update. Otherwise it sets state 1 and tells the first
	 * matching visible view, sleeps 1.5 seconds on the calling thread, then sets state 3 and tells
	 * the first matching view again. Because of the if/else-if chains, only one view is updated
	 * each time, checked in the order written.
	 */
	private void announceConnected() {
	    if (ChatSettings.getInstance().isReconnecting() 
	    	&& 2 != ChatSettings.getInstance().getConnectionState()
	        && 0 != ChatSettings.getInstance().getConnectionState()) {
	    	ChatSettings.getInstance().setConnectionState(3);
	    } else {
	    	ChatSettings.getInstance().setConnectionState(1);
	        // The popup is checked first; when it is open, the notice list inside it may also be
	        // updated, and no other view is considered.
	        if (ChatSessionManager.getInstance().isChatPopupShown()) {
	            ChatPopupView.updateComposeVisibility(1);
	            if (ChatSessionManager.getInstance().isNoticeViewShown()) {
	                ChatNoticeView.showConnectionStatus(1);
	            }
	        } else if (ChatSessionManager.getInstance().isChatRoomShown()) {
	            ChatBroadcaster.updateConnectionStatus(1);
	        } else if (ChatSessionManager.getInstance().isGroupSettingsShown()) {
	            ChatSettingGroupMenu.showConnectionState(1);
	        } else if (ChatSessionManager.getInstance().isChatSettingsShown()) {
	            LayerMenuChatSetting.updateConnectionState(1);
	        } else if (ChatSessionManager.getInstance().isAddFriendShown()) {
	            ChatAddFriendLayer.showConnectionState(1);
	        } else if (ChatSessionManager.getInstance().isComposeShown()) {
	            LayerMenuChatComposeMessage.updateConnectionStatus(1);
	        } else if (ChatSessionManager.getInstance().isAdminNoticesShown()) {
			    LayerMenuChatAdminMobo.showConnectionStatus(1);
			} else if (ChatSessionManager.getInstance().isAssistantShown()) {
			    ChatHandlerC.updateConnectionStatus(1);
			} else if (ChatSessionManager.getInstance().isFriendViewShown()) {
			    ChatFriendView.showConnectionStatus(1);
			} else if (ChatSessionManager.getInstance().isChatPopupShown()) {
			    ChatPopupView.updateComposeVisibility(1);
			} else if (ChatSessionManager.getInstance().isGroupPageListShown()) {
			    ChatContactView.showConnectionStatus(1);
			} else if (ChatSessionManager.getInstance().isEventViewShown()) {
			    ChatGroupView.updateConnectionStatus(1);
			} else if (ChatSessionManager.getInstance().isGroupMembersShown()) {
			    LayerMenuChatSettingGroupMembers.updateConnectionStatus(1);
			}

	        // Thread.sleep blocks whichever thread delivered the event for 1500 ms, so status 1
	        // stays visible for that long before 3 replaces it. An interrupt skips the second
	        // update and is logged.
	        try {
	        	Thread.sleep(1500);
	            ChatSettings.getInstance().setConnectionState(3);
	            if (ChatSessionManager.getInstance().isChatPopupShown()) {
	                ChatPopupView.updateComposeVisibility(3);
	                if (ChatSessionManager.getInstance().isNoticeViewShown()) {
	                    ChatNoticeView.showConnectionStatus(3);
	                }
	            } else if (ChatSessionManager.getInstance().isChatRoomShown()) {
	                ChatBroadcaster.updateConnectionStatus(3);
	            } else if (ChatSessionManager.getInstance().isGroupSettingsShown()) {
	            	ChatSettingGroupMenu.showConnectionState(3);
	            } else if (ChatSessionManager.getInstance().isChatSettingsShown()) {
	                LayerMenuChatSetting.updateConnectionState(3);
	            } else if (ChatSessionManager.getInstance().isAddFriendShown()) {
	                ChatAddFriendLayer.showConnectionState(3);
	            } else if (ChatSessionManager.getInstance().isComposeShown()) {
	                LayerMenuChatComposeMessage.updateConnectionStatus(3);
	            } else if (ChatSessionManager.getInstance().isAdminNoticesShown()) {
				    LayerMenuChatAdminMobo.showConnectionStatus(3);
				} else if (ChatSessionManager.getInstance().isAssistantShown()) {
				    ChatHandlerC.updateConnectionStatus(3);
				} else if (ChatSessionManager.getInstance().isFriendViewShown()) {
				    ChatFriendView.showConnectionStatus(3);
				} else if (ChatSessionManager.getInstance().isGroupPageListShown()) {
				    ChatContactView.showConnectionStatus(3);
				} else if (ChatSessionManager.getInstance().isEventViewShown()) {
				    ChatGroupView.updateConnectionStatus(3);
				} else if (ChatSessionManager.getInstance().isGroupMembersShown()) {
				    LayerMenuChatSettingGroupMembers.updateConnectionStatus(3);
				}
	        } catch (Exception e) {
	            SdkLogger.getInstance().error("SmartfoxMessageHandler", "Error: " + e.getMessage());
	        }

	    }
	}
	
	/**
	 * Handles a lost connection or a failed login. If no reconnect is in progress, state 0 is
	 * published to the first matching view and a retry is scheduled. During a reconnect, only the
	 * state is set to 0 and no retry is added.
	 */
	private void handleDisconnected() {
	    if (!ChatSettings.getInstance().isReconnecting()) {
	    	ChatSettings.getInstance().setConnectionState(0);
	        if (ChatSessionManager.getInstance().isChatPopupShown()) {
	            ChatPopupView.updateComposeVisibility(0);
	            if (ChatSessionManager.getInstance().isNoticeViewShown()) {
	                ChatNoticeView.showConnectionStatus(0);
	            }
	        } else if (ChatSessionManager.getInstance().isChatRoomShown()) {
	            ChatBroadcaster.updateConnectionStatus(0);
	        } else if (ChatSessionManager.getInstance().isGroupSettingsShown()) {
	        	ChatSettingGroupMenu.showConnectionState(0);
	        } else if (ChatSessionManager.getInstance().isChatSettingsShown()) {
	            LayerMenuChatSetting.updateConnectionState(0);
	        } else if (ChatSessionManager.getInstance().isAddFriendShown()) {
	            ChatAddFriendLayer.showConnectionState(0);
	        } else if (ChatSessionManager.getInstance().isComposeShown()) {
	            LayerMenuChatComposeMessage.updateConnectionStatus(0);
	        } else if (ChatSessionManager.getInstance().isAdminNoticesShown()) {
			    LayerMenuChatAdminMobo.showConnectionStatus(0);
			} else if (ChatSessionManager.getInstance().isAssistantShown()) {
			    ChatHandlerC.updateConnectionStatus(0);
			} else if (ChatSessionManager.getInstance().isFriendViewShown()) {
			    ChatFriendView.showConnectionStatus(0);
			} else if (ChatSessionManager.getInstance().isGroupPageListShown()) {
			    ChatContactView.showConnectionStatus(0);
			} else if (ChatSessionManager.getInstance().isEventViewShown()) {
			    ChatGroupView.updateConnectionStatus(0);
			} else if (ChatSessionManager.getInstance().isGroupMembersShown()) {
			    LayerMenuChatSettingGroupMembers.updateConnectionStatus(0);
			}
	        scheduleReconnect();
	    } else {
	    	ChatSettings.getInstance().setConnectionState(0);
	    }
	}
	
	/**
	 * Schedules one reconnect attempt after reconnectDelay. Successive calls give 1000, 2000,
	 * 4000, 8000, 16000, 32000 and 64000 ms, then stay at 64000, because 64000 is not below 60000.
	 * A login resets the delay to 0.
	 */
	private void scheduleReconnect() {
		// Back off: start at one second and double up to about a minute
		if (reconnectDelay == 0){
			reconnectDelay = 1000;
		} else if (reconnectDelay < 60000){
			reconnectDelay *= 2; 
		}
		
		// A new Timer is created for each attempt, and its task runs once. If AppUtils.checkConn
		// reports no network, the attempt is only logged and no further retry is scheduled from
		// here.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				SdkLogger.getInstance().debug("SmartfoxMessageHandler", "Retry connect after: " + reconnectDelay + " ms delay");

				if (AppUtils.checkConn(MoboSDK.getInstance().getActivity())) {
					SmartfoxService.reconnect();
					// State 2 is set after reconnect is called; handlePingOk accepts state 2, so a
					// later ping still announces the connection.
					ChatSettings.getInstance().setConnectionState(2);
				} else {
					SdkLogger.getInstance().debug("SmartfoxMessageHandler", "No internet connection!");
				}
			}
		}, reconnectDelay);
	}

	/**
	 * Entry point for SmartFox events. login, connectionLost, loginError and extensionResponse are
	 * handled; every other event type is only logged.
	 */
	@Override
	public void onEvent(BaseEvent baseEvent) {
		SdkLogger.getInstance().debug("SmartfoxMessageHandler", 
				"Smartfox command: " + baseEvent.getType());
		switch (baseEvent.getType()) {
			case "login": {
				ChatSettings.getInstance().setLoggedIn(true);
				// announceConnected runs before the reconnecting flag is cleared below. A login
				// that ends a reconnect while in state 1 or 3 therefore takes the short path
				// straight to state 3.
				announceConnected();
				// Resetting the back-off here makes the next disconnect start again at one second.
				reconnectDelay = 0;
				if (ChatSettings.getInstance().isReconnecting()) {
					ChatSettings.getInstance().setReconnecting(false);
				}
				
				try {
		            Map<?, ?> evObj = baseEvent.getArguments();
		            SFSObject params = (SFSObject) evObj.get("data");
		            String sfskey = params.getUtfString("sfskey");
		            // sfskey is decrypted with the current session key and replaces it, so every
		            // later decryption in this class uses the new key. If this step fails, the old
		            // key stays in place and the error is logged.
		            String sessionKey = SecurityUtils.decryptRC4(ChatSettings.getInstance().getSessionKey(), sfskey);
		            ChatSettings.getInstance().setSessionKey(sessionKey);
	            } catch (Exception e) {
	            	SdkLogger.getInstance().error("SmartfoxMessageHandler", "LOGIN Error: " + e.getMessage());
	            }
	            
				break;
			}
			
			// connectionLost and loginError both clear the logged-in flag before
			// handleDisconnected decides whether to retry.
			case "connectionLost": {
				ChatSettings.getInstance().setLoggedIn(false);
				handleDisconnected();
				break;
			}
			
			case "loginError": {
				ChatSettings.getInstance().setLoggedIn(false);
				handleDisconnected();
				break;
			}
			
			// extensionResponse carries a cmd name and an SFSObject of params. cmd is matched
			// exactly and case-sensitively, and an unknown command falls through with nothing
			// done.
			case "extensionResponse": {
				Map<?, ?> evObj = baseEvent.getArguments();
	            String cmd = evObj.get("cmd").toString();
	            SFSObject params = (SFSObject) evObj.get("params");
				SdkLogger.getInstance().debug("SmartfoxMessageHandler", 
						"Smartfox data: " + cmd + params.getDump());
				if (cmd.equals("chat")) {
					processChat(params);
				} else if (cmd.equals("deliver")) {
					processDeliver(params);
				} else if (cmd.equals("synchat") && NotificationSettings.getInstance().isChat()) {
					processSyncChat(params);
				} else if (cmd.equals("createGroup")) {
					processCreateGroup(params);
				} else if (cmd.equals("groupAdded") && NotificationSettings.getInstance().isChat()) {
					processGroupAdded(params);
				} else if (cmd.equals("addUserToGroup") && NotificationSettings.getInstance().isChat()) {
					processAddUserToGroup(params);
				} else if (cmd.equals("userJoinGroup") && NotificationSettings.getInstance().isChat()) {
					processUserJoinGroup(params);
				} else if (cmd.equals("leaveGroup")) {
					processLeaveGroup(params);
				} else if (cmd.equals("userLeaveGroup") && NotificationSettings.getInstance().isChat()) {
					processUserLeaveGroup(params);
				} else if (cmd.equals("changeGroupInfo")) {
					processChangeGroupInfo(params);
				} else if (cmd.equals("groupInfoChanged") && NotificationSettings.getInstance().isChat()) {
					processGroupInfoChanged(params);
				} else if (cmd.equals("OnlFriend") && NotificationSettings.getInstance().isChat()) {
					processOnlineFriend(params);
				} else if (cmd.equals("OffFriend") && NotificationSettings.getInstance().isChat()) {
					processOfflineFriend(params);
				} else if (cmd.equals("InviteFriend") && NotificationSettings.getInstance().isChat()) {
					processInviteFriend(params);
				} else if (cmd.equals("AcceptFriend") && NotificationSettings.getInstance().isChat()) {
					processAcceptFriend(params);
				} else if (cmd.equals("RemoveFriend")) {
					processRemoveFriend(params);
				} else if (cmd.equals("deletemessage")) {
					processDeleteMessage(params);
				} else if (cmd.equals("pingOK")) {
					handlePingOk();
				} else if (cmd.equals("SystemMessage")) {
					processSystemMessage(params);
				} else if (cmd.equals("AdminMessage")) {
					processAdminMessage(params);
				}
				break;
			}
		}
	}	
	
	/**
	 * Stops the ping before closing the service.
	 */
	@Override
	public void onDisconnected() {
		SmartfoxService.stopPing();
		SmartfoxService.close();
	}

	/**
	 * Reports "OK" to the listener given at construction, if there is one.
	 */
	@Override
	public void onConnected() {
		if (listener != null) {
			listener.onSuccess("OK");
		}
	}
}
