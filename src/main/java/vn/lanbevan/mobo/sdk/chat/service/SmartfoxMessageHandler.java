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
import vn.lanbevan.mobo.sdk.chat.addfriend.GroupCreateLayer;
import vn.lanbevan.mobo.sdk.chat.addfriend.LayerMenuChatSetting;
import vn.lanbevan.mobo.sdk.chat.addfriend.LayerMenuChatSettingGroupMembers;
import vn.lanbevan.mobo.sdk.chat.addfriend.NotificationLayer;
import vn.lanbevan.mobo.sdk.chat.addfriend.SystemMessageLayer;
import vn.lanbevan.mobo.sdk.chat.db.ChatDbHelper;
import vn.lanbevan.mobo.sdk.chat.db.entity.CachedFriend;
import vn.lanbevan.mobo.sdk.chat.db.entity.ChatConversation;
import vn.lanbevan.mobo.sdk.chat.db.entity.ChatMessage;
import vn.lanbevan.mobo.sdk.chat.db.entity.GroupInfo;
import vn.lanbevan.mobo.sdk.chat.db.entity.MoboAdmin;
import vn.lanbevan.mobo.sdk.chat.db.entity.MoboMessage;
import vn.lanbevan.mobo.sdk.chat.manager.ChatDatabase;
import vn.lanbevan.mobo.sdk.chat.manager.ChatSessionManager;
import vn.lanbevan.mobo.sdk.chat.model.ChatEnvelope;
import vn.lanbevan.mobo.sdk.chat.model.ChatItem;
import vn.lanbevan.mobo.sdk.chat.model.ChatNotice;
import vn.lanbevan.mobo.sdk.chat.model.ChatPayload;
import vn.lanbevan.mobo.sdk.chat.model.ChatSettings;
import vn.lanbevan.mobo.sdk.chat.model.CurrentChatRoom;
import vn.lanbevan.mobo.sdk.chat.model.SystemConversationItem;
import vn.lanbevan.mobo.sdk.chat.model.SystemMessageSender;
import vn.lanbevan.mobo.sdk.chat.utils.ChatUtils;
import vn.lanbevan.mobo.util.AppUtils;
import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.mobo.view.ChatPopupView;
import vn.lanbevan.mobo.view.notice.ChatNoticeView;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.ResultListener;
import vn.lanbevan.sdk.lib.SecurityUtils;

public class SmartfoxMessageHandler implements ChatEventListener {
	private ResultListener<String> listener;
	private boolean isSyncChat = false;
	private static long reconnectDelay = 0;
	
	public SmartfoxMessageHandler(ResultListener<String> listener) {
		this.listener = listener;
	}
	
	private void processChat(SFSObject params) {
		try {
			String content = params.getUtfString("content");
			content = SecurityUtils.decryptRC4(ChatSettings.getInstance().getMessageKey(), content);
			String senderId = params.getUtfString("from");
	        ChatEnvelope envelope = new ChatEnvelope();
			envelope.setPayload(Message.GSON.fromJson(content, ChatPayload.class));
			envelope.setSenderId(senderId);

	        if (envelope.getPayload().getMessage() != null) {
	            String decodedMessage = URLDecoder.decode(envelope.getPayload().getMessage(), "UTF-8");
	            envelope.getPayload().setMessage(decodedMessage);
	        }
	        
	        String roomId = ChatUtils.buildRoomId(UserSession.getInstance().getUserId(),
					ChatSettings.getInstance().getCurrentRoom().getId());
			if (envelope.getPayload().getRoomId().equals(roomId)) {
				implementSupportChat(envelope, 0);
			} else {
				if (NotificationSettings.getInstance().isChat()) {
					ChatUtils.checkIsGroup(envelope.getPayload().getRoomId(), new ResultListener<Integer>() {
						@Override
						public void onSuccess(Integer response) {
							if (ChatDatabase.getInstance().getGroupInfo(envelope.getPayload().getRoomId()).getType() != 3) {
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
	
	private void implementSupportChat(ChatEnvelope envelope, int msgStatus) {
		try {
	        long creationTime = System.currentTimeMillis();
		    
		    ChatMessage message = new ChatMessage(creationTime, envelope.getPayload().getMessage(), 
		    		envelope.getSenderId(), envelope.getPayload().getRoomId(), creationTime, 
		            msgStatus, envelope.getPayload().getMessageId(), 
		            isSyncChat ? 0 : 1, 1);
		    
		    if ("<server_notify>issue done".equals(envelope.getPayload().getMessage())) {
		    	message.setType(7);
		    }

		    if (ChatSessionManager.getInstance().isChatOpen() 
		        && envelope.getPayload().getRoomId().equals(ChatSessionManager.getInstance().getOpenRoomId())) {
		        ChatBroadcaster.broadcastMessage(message);
		    }
		    isSyncChat = false;
		} catch (Exception e) {
			SdkLogger.getInstance().error("SmartfoxMessageHandler", "implementSupportChat Error: " + e.getMessage());
		}
	}
	
	private void implementGroupChat(ChatEnvelope envelope, int msgStatus, CachedFriend friend) {
		try {
	        long creationTime = System.currentTimeMillis();
		    
		    String lastMessage;
		    ChatMessage message;
		    if (envelope.getPayload().getMessage() == null) {
		        lastMessage = "<font color=#302C29>" + TextUtils.htmlEncode(friend.getName()) + "</font>: " 
		        		+ MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_compose_recent_multi_media_message"));
		        message = new ChatMessage(creationTime, "", envelope.getSenderId(), 
		        		envelope.getPayload().getRoomId(), creationTime, msgStatus, 
		                envelope.getPayload().getMessageId(), 6, 2);
		    } else {
		        String preMessage = "<font color=#302C29>" 
		        		+ TextUtils.htmlEncode(friend.getName()) + "</font>: ";
		        lastMessage = preMessage + TextUtils.htmlEncode(envelope.getPayload().getMessage().length() > 40 
		        		? envelope.getPayload().getMessage().substring(0, 40) + "..." 
		        				: envelope.getPayload().getMessage());
		        message = new ChatMessage(creationTime, envelope.getPayload().getMessage(), 
		        		envelope.getSenderId(), envelope.getPayload().getRoomId(), 
		        		creationTime, msgStatus, envelope.getPayload().getMessageId(), 
		        		isSyncChat ? 0 : 1, 1);
		    }

		    ChatConversation conversation = ChatDatabase.getInstance().getConversation(envelope.getPayload().getRoomId());
		    if (conversation != null) {
		        conversation.setTime(creationTime);
		        conversation.setLastMessage(lastMessage); 
		    } else {
		    	GroupInfo groupInfo = ChatDatabase.getInstance().getGroupInfo(envelope.getPayload().getRoomId());
		        conversation = new ChatConversation(creationTime, groupInfo.getGroupId(), 
		        		lastMessage, creationTime, 0, "", 0); 
		    }

		    if (!ChatSessionManager.getInstance().isChatOpen() 
		        || !envelope.getPayload().getRoomId().equals(ChatSessionManager.getInstance().getOpenRoomId())) {
		        if (conversation.getUnreadCount() == -1) {
		            conversation.setUnreadCount(conversation.getUnreadCount() + 2);
		        } else {
		            conversation.setUnreadCount(conversation.getUnreadCount() + 1);
		        }
    			if (!ChatSettings.getInstance().getUnreadRooms().contains(envelope.getPayload().getRoomId())) {
    				ChatSettings.getInstance().getUnreadRooms().add(envelope.getPayload().getRoomId());
    				ChatSettings.getInstance().setUnreadCount(String.valueOf(
                			Integer.parseInt(ChatSettings.getInstance().getUnreadCount()) + 1));
    			}
		    }
		    
		    ChatDatabase.getInstance().saveMessage(message);
		    if (ChatSessionManager.getInstance().isChatOpen()) {
		    	if (envelope.getPayload().getRoomId().equals(ChatSessionManager.getInstance().getOpenRoomId())) {
		    		if (message.getType() == 1 
		        	|| message.getType() == 6) {
		    			postSessionChangeNotice(envelope, friend);
		    		} else {
		    			ChatSettings.getInstance().setRoomSessionMap(new HashMap<String, String>());
		    		}
		    		ChatBroadcaster.broadcastMessage(message);
		    	}
		    } else {
		    	if (ChatSessionManager.getInstance().isPopupVisible()) {
		    		if (ChatSessionManager.getInstance().isNoticeVisible()) {
		    			ChatNoticeView.showConversation(conversation);
		    		}
		    		
	    	        ChatPopupView.showNewMessage();
		    	} else {
		    		updateNotifyMessage(message.getSenderId(), message.getMessage(), "CHAT");
		    	}
		    }
		    ChatDatabase.getInstance().save(conversation);
		    isSyncChat = false;
		} catch (Exception e) {
			SdkLogger.getInstance().error("SmartfoxMessageHandler", "implementGroupChat Error: " + e.getMessage());
		}
	}
	
	private void postSessionChangeNotice(ChatEnvelope envelope, CachedFriend friend) {
    	String roomId = envelope.getPayload().getRoomId();
    	HashMap<String, String> sessionMap = ChatSettings.getInstance().getRoomSessionMap();
		if (!envelope.getSenderId().equals(sessionMap.get(roomId))) {
			// Session changes
			sessionMap.put(roomId, envelope.getSenderId());
			
			// Send session change notice to view
			ChatMessage message = new ChatMessage();
        	message.setMessage(friend.getName());
        	message.setType(2);
        	message.setGroupId(roomId);

			ChatBroadcaster.broadcastMessage(message);
		}
	}
	
	private void processDeliver(SFSObject params) {
		try {
			int code = params.getInt("code");
			int isSend = params.getInt("issend");
			String cid = params.getUtfString("cid");
			ChatMessage message = ChatDatabase.getInstance().getMessageByCid(cid);
			
			if (message != null) {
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

		        ChatDatabase.getInstance().saveMessage(message);
		        
		        if (ChatSessionManager.getInstance().isChatOpen()) {
		            ChatBroadcaster.broadcastDelivery(message, "deliver");
		        }
			}
		} catch (Exception e) {
			SdkLogger.getInstance().error("SmartfoxMessageHandler", "processDeliver Error: " + e.getMessage());
		}
	}
	
	private void dispatchSingleChat(final ChatEnvelope envelope, final int msgStatus) {
		try {
			String uSenderId = envelope.getSenderId();
			if (isSyncChat) {
				List<String> userIds = Arrays.asList(envelope.getPayload().getRoomId().split("_"));
				if (userIds.get(0).equals(UserSession.getInstance().getUserId())) {
					uSenderId = userIds.get(1);
				} else {
					uSenderId = userIds.get(0);
				}
				envelope.setSenderId(uSenderId);
			}
			CachedFriend friend = ChatDatabase.getInstance().getFriend(Long.valueOf(uSenderId));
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
								String data = SecurityUtils.decryptRC4(ChatSettings.getInstance().getApiKey(), msgResponse.getData().toString());
								ChatItem item = Message.GSON.fromJson(data, ChatItem.class);
								if (item != null) {
									CachedFriend friend = new CachedFriend(Long.valueOf(item.getId()), 
											item.getFullName(), item.getAvatar(), item.getStatus(), 
											item.getRole(), item.getType(), ChatSessionManager.getInstance().getSessionId());
									ChatDatabase.getInstance().saveFriend(friend);
									chatSingle(envelope, msgStatus);
								}
							}
				        } catch (Exception ex) {
				        	SdkLogger.getInstance().error("SmartfoxMessageHandler", "getGeneralInfo Error: " + ex.getMessage());
				        }
					}
				});
			} else {
				chatSingle(envelope, msgStatus);
			}
		} catch (Exception e) {
			SdkLogger.getInstance().error("SmartfoxMessageHandler", "implementSingleChat Error: " + e.getMessage());
		}
	}
	
	private void processSyncChat(SFSObject params) {
		try {
			String content = params.getUtfString("content");
			content = SecurityUtils.decryptRC4(ChatSettings.getInstance().getMessageKey(), content);
			isSyncChat = true;
	        ChatEnvelope envelope = new ChatEnvelope();
			envelope.setPayload(Message.GSON.fromJson(content, ChatPayload.class));
			
	        if (envelope.getPayload() != null) {
	            String decodedMessage = URLDecoder.decode(envelope.getPayload().getMessage(), "UTF-8");
	            envelope.getPayload().setMessage(decodedMessage);

	            String uSenderId = UserSession.getInstance().getUserId();
	            envelope.setSenderId(uSenderId);
	            
				ChatUtils.checkIsGroup(envelope.getPayload().getRoomId(), new ResultListener<Integer>() {
					@Override
					public void onSuccess(Integer response) {
						if (ChatDatabase.getInstance().getGroupInfo(envelope.getPayload().getRoomId()).getType() != 3) {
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
	
	private void dispatchGroupChat(final ChatEnvelope envelope, final int msgStatus) {
		CachedFriend friend = ChatDatabase.getInstance().getFriend(Long.valueOf(envelope.getSenderId()));
		if (friend == null 
			|| !ChatSessionManager.getInstance().getSessionId().equals(friend.getSessionId())) {
			try {
				ChatApi.getInstance().getGeneralInfo(envelope.getSenderId(), new ResultListener<String>() {
					@Override
					public void onFail(String errorMessage) {
						SdkLogger.getInstance().error("SmartfoxMessageHandler", "getGeneralInfo onFail: " + errorMessage);
					}

					@Override
					public void onSuccess(String result) {
				        try {
				        	Message msgResponse = Message.GSON.fromJson(result, Message.class);
							if ("1".equals(msgResponse.getCode())) {
								String data = SecurityUtils.decryptRC4(ChatSettings.getInstance().getApiKey(), msgResponse.getData().toString());
								ChatItem item = Message.GSON.fromJson(data, ChatItem.class);
								if (item != null) {
									CachedFriend friend = new CachedFriend(Long.valueOf(item.getId()), 
											item.getFullName(), item.getAvatar(), item.getStatus(), 
											item.getRole(), item.getType(), ChatSessionManager.getInstance().getSessionId());
									ChatDatabase.getInstance().saveFriend(friend);
									implementGroupChat(envelope, msgStatus, friend);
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
			implementGroupChat(envelope, msgStatus, friend);
		}
	}
	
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
			        
			        if (ChatSessionManager.getInstance().isGroupScreenOpen()) {
			        	GroupCreateLayer.handleGroupResult(-3, null);
			        }
			        break;
			        
		        case -2:
			        SdkLogger.getInstance().error("SmartfoxMessageHandler", 
			        		"Create group chat fail because user doesn't exist");
			        
		        	if (ChatSessionManager.getInstance().isGroupScreenOpen()) {
			        	GroupCreateLayer.handleGroupResult(-2, null);
			        }
		        	break;
		        case -1:
			        SdkLogger.getInstance().error("SmartfoxMessageHandler", 
			        		"Create group chat fail because list id is empty");
			        
		        	if (ChatSessionManager.getInstance().isGroupScreenOpen()) {
			        	GroupCreateLayer.handleGroupResult(-1, null);
			        }
		        	break;
		        case 0:
			        SdkLogger.getInstance().error("SmartfoxMessageHandler", 
			        		"Create group chat fail because of server's error");
			        
		        	if (ChatSessionManager.getInstance().isGroupScreenOpen()) {
			        	GroupCreateLayer.handleGroupResult(1, null);
			        }
		        	break;
		        case 1:
		        	String groupId = params.getUtfString("groupId");
			        String groupName = params.getUtfString("name");
			        String avatar = params.getUtfString("avatar");
			        int isGroup = params.getInt("is_group");
			        
			        CurrentChatRoom currentRoom = ChatSettings.getInstance().getCurrentRoom();
        	    	if (currentRoom != null) {
            			if (!groupId.equals(ChatUtils.buildRoomId(UserSession.getInstance().getUserId(), 
                				currentRoom.getId()))) {
            				content = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_no_message_title"));
                            ChatConversation conversation = new ChatConversation(creationTime, groupId, 
                            		content, creationTime, 0, ChatSessionManager.getInstance().getUserId(), 
                            		0);
                            ChatDatabase.getInstance().save(conversation);
            				
                            GroupInfo addedGroup = new GroupInfo(creationTime, groupId, groupName, avatar, 
                            		isGroup, 0, 0, 0, sessionId);
                            ChatDatabase.getInstance().save(addedGroup);
                        }
            			GroupCreateLayer.updateGroupInfo(groupName, groupId, avatar, isGroup);
            		} else {
            			content = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_no_message_title"));
                        ChatConversation conversation = new ChatConversation(creationTime, groupId, content, 
                        		creationTime, 0, ChatSessionManager.getInstance().getUserId(), 0);
                        ChatDatabase.getInstance().save(conversation);
        				
                        GroupInfo addedGroup = new GroupInfo(creationTime, groupId, groupName, avatar, 
                        		isGroup, 0, 0, 0, sessionId);
                        ChatDatabase.getInstance().save(addedGroup);
            			
            			GroupCreateLayer.updateGroupInfo(groupName, groupId, avatar, isGroup);
            		}
		            break;
		            
		        case 2:
		        	String userId = params.getUtfString("groupId");
			        String displayName = params.getUtfString("name");
			        String displayAvatar = params.getUtfString("avatar");
			        int displayIsGroup = params.getInt("is_group");
			        String idList = params.getUtfString("blockUserIds");
			        
			        if (!userId.equals(ChatUtils.buildRoomId(UserSession.getInstance().getUserId(), 
        				ChatSettings.getInstance().getCurrentRoom().getId()))) {
			        	content = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_no_message_title"));
			            ChatConversation userConv = new ChatConversation(creationTime, userId, content, 
			            		creationTime, 0, ChatSessionManager.getInstance().getUserId(), 
			            		0);
			            ChatDatabase.getInstance().save(userConv);
	    				
			            GroupInfo addedUser = new GroupInfo(creationTime, userId, displayName, displayAvatar, 
			            		displayIsGroup, 0, 0, 0, 
			            		sessionId);
			            ChatDatabase.getInstance().save(addedUser);
			            
			            if (displayAvatar != null && !displayAvatar.isEmpty()) {
			                ChatSessionManager.getInstance().setGroupAvatar(displayAvatar);
			            }
			            if (!userId.isEmpty()) {
			                ChatSessionManager.getInstance().setGroupId(userId);
			            }
			            if (displayName != null && !displayName.isEmpty()) {
			                ChatSessionManager.getInstance().setGroupName(displayName);
			            }
			            if (displayIsGroup >= 0) {
			                ChatBroadcaster.isGroup = displayIsGroup;
			            }
			            
			            if (ChatSessionManager.getInstance().isGroupScreenOpen()) {
				        	GroupCreateLayer.handleGroupResult(2, idList);
				        }
	        		}
			        break;
		    }
		} catch (Exception e) {
			SdkLogger.getInstance().error("SmartfoxMessageHandler", "processCreateGroup Error: " + e.getMessage());
		}
	}
	
	private static void updateNotifyMessage(final String dataGroupId, final String dataMessage, final String type) {
		try {
	        CachedFriend group = ChatDatabase.getInstance().getFriend(Long.valueOf(dataGroupId));
	        if (group != null) {
	            ChatNotice notice = new ChatNotice();

	            String displayGroupName = "<font color='#FF8000'>";
	            if (dataGroupId.equals(ChatSettings.getInstance().getCurrentRoom().getId())) {
	            	displayGroupName += URLDecoder.decode(MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_gm_support_title")) + ": ", "UTF-8") + "</font>";
	            } else {
	            	displayGroupName += TextUtils.htmlEncode(URLDecoder.decode(group.getName() + ": ", "UTF-8")) + "</font>";
	            }

	            String displayMessage = URLDecoder.decode(dataMessage, "UTF-8");
	            if ("CHAT".equals(type)) {
	            	displayMessage = TextUtils.htmlEncode(displayMessage);
	            }
	            notice.setMessage(displayGroupName + displayMessage);

	            String unread = ChatSettings.getInstance().getUnreadCount();
	            int unreadNotice = 0;
	            
	            if (ChatUtils.isNumeric(unread)) {
	            	unreadNotice = Integer.parseInt(unread);
	            	unreadNotice = (unreadNotice < 0) ? 0 : unreadNotice;
	            }

	            if (unreadNotice > 0) {
	                notice.setBadgeCount(String.valueOf(unreadNotice));
	            } else {
	                notice.setBadgeCount("0");
	            }
	            notice.setType(type);

	            String note = Message.GSON.toJson(notice);
	            Intent intent = new Intent();
    	        intent.setAction(ChatUtils.getConstants().notifyAction);
    	        intent.putExtra("message", note);
    	        MoboSDK.getInstance().getActivity().sendBroadcast(intent);
	        }
		} catch (Exception e) {
			SdkLogger.getInstance().error("SmartfoxMessageHandler", "updateNotifyMessage Error: " + e.getMessage());
		}
	}
	
	private void chatSingle(final ChatEnvelope envelope, final int msgStatus) {
		try {
	        long creationTime = System.currentTimeMillis();
	        
	        String content = "";
	        ChatMessage message;
	        if (envelope.getPayload().getMessage() == null) {
	            message = new ChatMessage(creationTime, "", envelope.getSenderId(), 
	            		envelope.getPayload().getRoomId(), creationTime, msgStatus, 
	                envelope.getPayload().getMessageId(), 6, 2);
            	content = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_compose_recent_single_media_message"));
	        } else {
	            message = new ChatMessage(creationTime, envelope.getPayload().getMessage(), 
	            		envelope.getSenderId(), envelope.getPayload().getRoomId(), 
	            		creationTime, msgStatus, envelope.getPayload().getMessageId(), 
	                isSyncChat ? 0 : 1, 1);
	            content = (envelope.getPayload().getMessage().length() > 40) 
	            		? envelope.getPayload().getMessage().substring(0, 40) + "..." 
	            				: envelope.getPayload().getMessage();
	        }
	        ChatConversation conversation = ChatDatabase.getInstance().getConversation(envelope.getPayload().getRoomId());
	        if (conversation != null) {
	            conversation.setTime(creationTime);
	            conversation.setLastMessage(content);
	        } else {
	        	GroupInfo groupInfo = ChatDatabase.getInstance().getGroupInfo(envelope.getPayload().getRoomId());
	            conversation = new ChatConversation(creationTime, groupInfo.getGroupId(), content, 
	            		creationTime, 0, envelope.getSenderId(), 0);
	        }
	        if (!ChatSessionManager.getInstance().isChatOpen() 
	            || !envelope.getPayload().getRoomId().equals(ChatSessionManager.getInstance().getOpenRoomId())) {
	            if (conversation.getUnreadCount() == -1) {
	                conversation.setUnreadCount(1);
	            } else {
	                conversation.setUnreadCount(conversation.getUnreadCount() + 1);
	            }
    			if (!ChatSettings.getInstance().getUnreadRooms().contains(envelope.getPayload().getRoomId())) {
    				ChatSettings.getInstance().getUnreadRooms().add(envelope.getPayload().getRoomId());
    				ChatSettings.getInstance().setUnreadCount(String.valueOf(
                			Integer.parseInt(ChatSettings.getInstance().getUnreadCount()) + 1));
    			}
	        }
	        
	        ChatDatabase.getInstance().save(conversation);
	        if (ChatSessionManager.getInstance().isChatOpen()) {
	            if (envelope.getPayload().getRoomId().equals(ChatSessionManager.getInstance().getOpenRoomId())) {
	                ChatBroadcaster.broadcastMessage(message);
	            }
	        } else {
	        	if (ChatSessionManager.getInstance().isPopupVisible()) {
	        		if (ChatSessionManager.getInstance().isNoticeVisible()) {
	        			ChatNoticeView.showConversation(conversation);
	        		}
	        		
    	            ChatPopupView.showNewMessage();
	    		} else {
	    			updateNotifyMessage(message.getSenderId(), message.getMessage(), "CHAT");
	    		}
	        }
	        ChatDatabase.getInstance().saveMessage(message);
			isSyncChat = false;
		} catch (Exception e) {
			SdkLogger.getInstance().error("SmartfoxMessageHandler", "chatSingle Error: " + e.getMessage());
		}
	}
	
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
                ChatConversation convChat = ChatDatabase.getInstance().getConversation(groupId);
                if (convChat == null) {
                	CachedFriend inviterFriend = ChatDatabase.getInstance().getFriend(Long.valueOf(inviter));
                	if (inviterFriend != null && ChatSessionManager.getInstance().getSessionId().equals(inviterFriend.getSessionId())) {
                		content = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_no_message_title"));
                         ChatConversation conversation = new ChatConversation(creationTime, 
                         		groupId, content, creationTime, 0, inviter, 0);
                         ChatDatabase.getInstance().save(conversation);
     					
                         GroupInfo addedGroup = new GroupInfo(creationTime, groupId, groupName, avatar, 
                         		isGroup, 0, isGroupPage, 0, sessionId);
                         ChatDatabase.getInstance().save(addedGroup);
     					
                         ChatNoticeView.showConversation(conversation);
                	} else {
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
    									String data = SecurityUtils.decryptRC4(ChatSettings.getInstance().getApiKey(), msgResponse.getData().toString());
    									ChatItem item = Message.GSON.fromJson(data, ChatItem.class);
    									if (item != null) {
    										CachedFriend friend = new CachedFriend(Long.valueOf(item.getId()), 
    												item.getFullName(), item.getAvatar(), item.getStatus(), 
    												item.getRole(), item.getType(), ChatSessionManager.getInstance().getSessionId());
    										ChatDatabase.getInstance().saveFriend(friend);
    										
    										String content = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_no_message_title"));
                                            ChatConversation conversation = new ChatConversation(creationTime, groupId, content, 
                                            		creationTime, 0, inviter, 0);
                                            ChatDatabase.getInstance().save(conversation);
                    						
                                            GroupInfo addedGroup = new GroupInfo(creationTime, groupId, groupName, avatar, 
                                            		isGroup, 0, isGroupPage, 0, sessionId);
                                            ChatDatabase.getInstance().save(addedGroup);
                    						
                                            ChatNoticeView.showConversation(conversation);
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
				content = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_no_message_title"));
	            ChatConversation conversation = new ChatConversation(creationTime, groupId, content, 
	            		creationTime, 0, "", 0);
	            ChatDatabase.getInstance().save(conversation);
				
	            GroupInfo addedGroup = new GroupInfo(creationTime, groupId, groupName, avatar, 
	            		isGroup, 0, isGroupPage, 0, sessionId);
	            ChatDatabase.getInstance().save(addedGroup);
				
	            ChatNoticeView.showConversation(conversation);
	            ChatPopupView.showNewMessage();
	        }
		} catch (Exception e) {
			SdkLogger.getInstance().error("SmartfoxMessageHandler", "processGroupAdded Error: " + e.getMessage());
		}
	}
	
	private void processGroupInfoChanged(SFSObject params) {
		try {
			String groupId = params.getUtfString("groupId");
	        String groupName = params.getUtfString("name");
	        String avatar = params.getUtfString("avatar");
	        String userId = params.getUtfString("userId");
	        long creationTime = System.currentTimeMillis();
	        
	        GroupInfo groupInfo = ChatDatabase.getInstance().getGroupInfo(groupId);
	        if (groupInfo != null) {
	        	CachedFriend friend = ChatDatabase.getInstance().getFriend(Long.valueOf(userId));
	        	if (friend != null) {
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
		                if (ChatSessionManager.getInstance().isChatOpen()) {
		                	ChatSessionManager.getInstance().setGroupName(groupInfo.getName());
		                    ChatBroadcaster.broadcastMessage(groupInfoMsg);
		                }
		                if (ChatSessionManager.getInstance().isNoticeVisible()) {
		                    ChatNoticeView.showConversation(ChatDatabase.getInstance().getConversation(groupId));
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
		                ChatBroadcaster.latestNotice = groupInfoMsg;
		                ChatBroadcaster.broadcastMessage(groupInfoMsg);
		            }
		            ChatDatabase.getInstance().save(groupInfo);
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
									String data = SecurityUtils.decryptRC4(ChatSettings.getInstance().getApiKey(), msgResponse.getData().toString());
									ChatItem item = Message.GSON.fromJson(data, ChatItem.class);
									if (item != null) {
										CachedFriend friend = new CachedFriend(Long.valueOf(item.getId()), 
												item.getFullName(), item.getAvatar(), item.getStatus(), 
												item.getRole(), item.getType(), ChatSessionManager.getInstance().getSessionId());
										ChatDatabase.getInstance().saveFriend(friend);
										
										GroupInfo groupInfo = ChatDatabase.getInstance().getGroupInfo(groupId);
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
							                if (ChatSessionManager.getInstance().isChatOpen()) {
							                	ChatSessionManager.getInstance().setGroupName(groupInfo.getName());
							                    ChatBroadcaster.broadcastMessage(groupInfoMsg);
							                }
							                if (ChatSessionManager.getInstance().isNoticeVisible()) {
							                    ChatNoticeView.showConversation(ChatDatabase.getInstance().getConversation(groupId));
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
							                ChatBroadcaster.broadcastMessage(groupInfoMsg);
							            }
							            ChatDatabase.getInstance().save(groupInfo);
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
	
	private void processUserLeaveGroup(SFSObject params) {
		try {
			String groupId = params.getUtfString("groupId");
	        String userId = params.getUtfString("userId");
	        long creationTime = System.currentTimeMillis();

	        CachedFriend friend = ChatDatabase.getInstance().getFriend(Long.valueOf(userId));
        	if (friend != null) {
        		String content = "<b>" + TextUtils.htmlEncode(friend.getName()) 
            			+ "</b> " + MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_compose_chat_leave_group"))
            			+ " "
            			+ ChatUtils.formatTime(creationTime);
        		ChatMessage userLeaveGMsg = new ChatMessage(creationTime, content, "", 
            			groupId, creationTime, 0, String.valueOf(creationTime), 
            			3, 2);
        		ChatDbHelper.saveMessage(userLeaveGMsg);
        		
        		ChatBroadcaster.latestNotice = userLeaveGMsg;
        		if (ChatSessionManager.getInstance().isChatOpen()) {
        			ChatBroadcaster.broadcastMessage(userLeaveGMsg);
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
								String data = SecurityUtils.decryptRC4(ChatSettings.getInstance().getApiKey(), msgResponse.getData().toString());
								ChatItem item = Message.GSON.fromJson(data, ChatItem.class);
								if (item != null) {
									CachedFriend friend = new CachedFriend(Long.valueOf(item.getId()), 
											item.getFullName(), item.getAvatar(), item.getStatus(), 
											item.getRole(), item.getType(), ChatSessionManager.getInstance().getSessionId());
									ChatDatabase.getInstance().saveFriend(friend);
									
									String content = "<b>" + TextUtils.htmlEncode(friend.getName()) 
					            			+ "</b> " + MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_compose_chat_leave_group"))
					            			+ " "
					            			+ ChatUtils.formatTime(creationTime);
					        		ChatMessage userLeaveGMsg = new ChatMessage(creationTime, content, "", 
					            			groupId, creationTime, 0, String.valueOf(creationTime), 
					            			3, 2);
					        		ChatDbHelper.saveMessage(userLeaveGMsg);
					        		
					        		if (ChatSessionManager.getInstance().isChatOpen()) {
					        			ChatBroadcaster.broadcastMessage(userLeaveGMsg);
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
	
	private void processLeaveGroup(SFSObject params) {
		try {
			int result = params.getInt("result");
	        String groupId = params.getUtfString("groupId");
	        switch (result) {
	            case 1:
		        	ChatDbHelper.deleteGroupMessages(groupId);
		        	ChatDatabase.getInstance().deleteGroupInfo(groupId);
		        	ChatDatabase.getInstance().deleteConversation(groupId);
		        	ChatSettingGroupMenu.closeDialogOnUiThread();
	                break;
	            case 2:
	            	ChatDbHelper.deleteGroupMessages(groupId);
		        	ChatDatabase.getInstance().deleteGroupInfo(groupId);
		        	ChatDatabase.getInstance().deleteConversation(groupId);
		        	ChatSettingGroupMenu.closeDialogOnUiThread();
	                break;
	        }
		} catch (Exception e) {
			SdkLogger.getInstance().error("SmartfoxMessageHandler", "processLeaveGroup Error: " + e.getMessage());
		}
	}
	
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
	        ChatMessage userJoinGMsg = new ChatMessage(creationTime, content, "0", groupId, 
	        		creationTime, 1, String.valueOf(creationTime), 4, 2);
	        ChatDbHelper.saveMessage(userJoinGMsg);
	        ChatBroadcaster.latestNotice = userJoinGMsg;
	        ChatBroadcaster.broadcastMessage(userJoinGMsg);
		} catch (Exception e) {
			SdkLogger.getInstance().error("SmartfoxMessageHandler", "processUserJoinGroup Error: " + e.getMessage());
		}
	}
	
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
		                for (String friendId : ChatAddFriendLayer.selectedIds) {
		                	selectedNames.add(TextUtils.htmlEncode(ChatDatabase.getInstance().getFriend(Long.valueOf(friendId)).getName()));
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
		                ChatDatabase.getInstance().saveMessage(userGroupMsg);
		                ChatBroadcaster.latestNotice = userGroupMsg;
		                if (ChatSessionManager.getInstance().isAddFriendOpen()) {
		                    ChatAddFriendLayer.hideAddFriendLayer();
		                }
		            } catch (Exception ex) {
		            	SdkLogger.getInstance().error("SmartfoxMessageHandler", "processAddUserToGroup Error: " + ex.getMessage());
		            }
		            break;
		        case 0:
		            if (ChatSessionManager.getInstance().isAddFriendOpen()) {
		                ChatAddFriendLayer.showAddUserResult(0, null);
		            }
		            break;
		        case 2:
		            try {
		                long creationTime = System.currentTimeMillis();
		                List<String> userIdList = (userIds != null && !userIds.isEmpty()) 
		                		? Arrays.asList(userIds.split(";")) : new ArrayList<String>();
		                List<String> selectedIds = ChatAddFriendLayer.selectedIds;
		                selectedIds.removeAll(userIdList);
		                List<String> selectedNames = new ArrayList<>();
		                for (String friendId : selectedIds) {
		                	selectedNames.add(TextUtils.htmlEncode(ChatDatabase.getInstance().getFriend(Long.valueOf(friendId)).getName()));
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
		                ChatDatabase.getInstance().saveMessage(userGroupMsg);
		                
		                ChatBroadcaster.latestNotice = userGroupMsg;
		                if (ChatSessionManager.getInstance().isAddFriendOpen()) {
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
	
	private void processOnlineFriend(SFSObject params) {
		try {
			String userId = params.getUtfString("AUserId"); 
            
            CachedFriend friend = ChatDatabase.getInstance().getFriend(Long.valueOf(userId));
            if (friend != null 
            	&& ChatSessionManager.getInstance().getSessionId().equals(friend.getSessionId())) {
            	friend.setOnlineState(1);
	            ChatDatabase.getInstance().saveFriend(friend);
	            
	            if (ChatSessionManager.getInstance().isGroupScreenOpen()) {
		            GroupCreateLayer.updateFriendStatus(userId, 1);
	            } else if (ChatSessionManager.getInstance().isNoticeVisible()) {
	            	ChatNoticeView.updateFriendStatus(userId, 1);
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
								String data = SecurityUtils.decryptRC4(ChatSettings.getInstance().getApiKey(), msgResponse.getData().toString());
								ChatItem item = Message.GSON.fromJson(data, ChatItem.class);
								if (item != null) {
									CachedFriend friend = new CachedFriend(Long.valueOf(item.getId()), 
											item.getFullName(), item.getAvatar(), 1, 
											item.getRole(), item.getType(), ChatSessionManager.getInstance().getSessionId());
									ChatDatabase.getInstance().saveFriend(friend);
									
									if (ChatSessionManager.getInstance().isGroupScreenOpen()) {
							            GroupCreateLayer.updateFriendStatus(userId, 1);
						            } else if (ChatSessionManager.getInstance().isNoticeVisible()) {
						            	ChatNoticeView.updateFriendStatus(userId, 1);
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
	
	private void processOfflineFriend(SFSObject params) {
		try {
			String userId = params.getUtfString("AUserId");
            CachedFriend friend = ChatDatabase.getInstance().getFriend(Long.valueOf(userId));
            if (friend != null 
            	&& ChatSessionManager.getInstance().getSessionId().equals(friend.getSessionId())) {
            	friend.setOnlineState(0);
	            ChatDatabase.getInstance().saveFriend(friend);
	            
	            if (ChatSessionManager.getInstance().isGroupScreenOpen()) {
		            GroupCreateLayer.updateFriendStatus(userId, 0);
	            } else if (ChatSessionManager.getInstance().isNoticeVisible()) {
	            	ChatNoticeView.updateFriendStatus(userId, 0);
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
								String data = SecurityUtils.decryptRC4(ChatSettings.getInstance().getApiKey(), msgResponse.getData().toString());
								ChatItem item = Message.GSON.fromJson(data, ChatItem.class);
								if (item != null) {
									CachedFriend friend = new CachedFriend(Long.valueOf(item.getId()), 
											item.getFullName(), item.getAvatar(), 0, 
											item.getRole(), item.getType(), ChatSessionManager.getInstance().getSessionId());
									ChatDatabase.getInstance().saveFriend(friend);
									
									if (ChatSessionManager.getInstance().isGroupScreenOpen()) {
							            GroupCreateLayer.updateFriendStatus(userId, 0);
						            } else if (ChatSessionManager.getInstance().isNoticeVisible()) {
						            	ChatNoticeView.updateFriendStatus(userId, 0);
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
	
	private void processInviteFriend(SFSObject params) {
		try {
			String content = params.getUtfString("content");
	        String userId = params.getUtfString("user_id");
	        String fullName = params.getUtfString("full_name");
	        String avatar = params.getUtfString("avatar");
	        long timestamp = params.getLong("time");
	        ChatPayload chatPayload;

	        MoboAdmin admin = ChatDatabase.getInstance().getAdmin("1");
			if (admin != null) {
		        chatPayload = Message.GSON.fromJson(content, ChatPayload.class);
		        MoboMessage message = ChatDatabase.getInstance().getMessageByType("1");
		        if (message != null) {
					message.setStatus(0);
					ChatDatabase.getInstance().save(message);
					
                    MoboMessage moboMessage = new MoboMessage(timestamp, userId, fullName, avatar, 
                    		chatPayload.getRoomId(), URLDecoder.decode(chatPayload.getMessage(), "UTF-8"), 
                    		chatPayload.getTime().toString(), chatPayload.getMessageId(), 
                    		chatPayload.getContentType(), 1);
                    ChatDatabase.getInstance().save(moboMessage);

                    ChatConversation conversation = ChatDatabase.getInstance().getConversation(admin.getRoomId());
                    if (conversation != null) {
                        conversation.setLastMessage(URLDecoder.decode(chatPayload.getMessage(), "UTF-8"));
                        conversation.setTime(chatPayload.getTime());
                        conversation.setUnreadCount(conversation.getUnreadCount() + 1);
                    } else {
                        conversation = new ChatConversation(Long.valueOf(admin.getRoomId()), admin.getRoomId(), URLDecoder.decode(chatPayload.getMessage(), "UTF-8"),
                        		chatPayload.getTime(), 1, "", 1);
                    }
                    ChatDatabase.getInstance().save(conversation);
                    if (ChatSessionManager.getInstance().isPopupVisible()) {
                    	if (ChatSessionManager.getInstance().isNoticeVisible()) {
                			ChatNoticeView.showConversation(conversation);
                		}
                		
    	                ChatPopupView.showNewMessage();
                    }
                    if (ChatSessionManager.getInstance().isSystemScreenOpen()) {
                    	NotificationLayer.sendNotification(moboMessage);
                    }
		        } else {
		        	admin.setNotified(1);
                    ChatDatabase.getInstance().save(admin);

                    MoboMessage moboMessage = new MoboMessage(timestamp, userId, fullName, avatar, 
                    		chatPayload.getRoomId(), chatPayload.getMessage(), 
                    		chatPayload.getTime().toString(), chatPayload.getMessageId(), 
                    		chatPayload.getContentType(), 1);
                    ChatDatabase.getInstance().save(moboMessage);

                    ChatConversation conversation = ChatDatabase.getInstance().getConversation(admin.getRoomId());
                    if (conversation != null) {
                        conversation.setLastMessage(URLDecoder.decode(chatPayload.getMessage(), "UTF-8"));
                        conversation.setTime(chatPayload.getTime());
                        conversation.setUnreadCount(conversation.getUnreadCount() + 1);
                    } else {
                        conversation = new ChatConversation(Long.valueOf(admin.getRoomId()), admin.getRoomId(), URLDecoder.decode(chatPayload.getMessage(), "UTF-8"),
                        		chatPayload.getTime(), 1, "", 1);
                    }
                    ChatDatabase.getInstance().save(conversation); 
                    if (ChatSessionManager.getInstance().isPopupVisible()) {
                    	if (ChatSessionManager.getInstance().isNoticeVisible()) {
                			ChatNoticeView.showConversation(conversation);
                		}
                		
    	                ChatPopupView.showNewMessage();
                    } else {
                    	if (ChatSessionManager.getInstance().isNotifyScreenOpen()) {
                    		conversation.setUnreadCount(0);
                    		NotificationLayer.sendNotification(moboMessage);
                    	}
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
								String data = SecurityUtils.decryptRC4(ChatSettings.getInstance().getApiKey(), msgResponse.getData().toString());
								Type type = new TypeToken<List<SystemConversationItem>>(){}.getType();
								List<SystemConversationItem> items = Message.GSON.fromJson(data, type);
								if (items != null) {
									for (SystemConversationItem item : items) {
										MoboAdmin admin = item.getAdmin();
										if ("1".equals(admin.getRoomId())) {
											ChatPayload chatPayload;
											admin.setNotified(1);
											admin.setUnreadCount(0);
											ChatDatabase.getInstance().save(admin);
											
											SystemMessageSender sender = item.getSender();
											chatPayload = Message.GSON.fromJson(sender.getContent(), ChatPayload.class);
											MoboMessage moboMessage = new MoboMessage(chatPayload.getTime(), sender.getUserId(),
													sender.getFullname(), sender.getAvatar(), chatPayload.getRoomId(),
		                                            URLDecoder.decode(chatPayload.getMessage(), "UTF-8"), sender.getTimeString(),
		                                            chatPayload.getMessageId(), chatPayload.getContentType(), 1);
		                                    ChatDatabase.getInstance().save(moboMessage);

		                                    ChatConversation conversation = new ChatConversation(Long.valueOf(admin.getRoomId()), admin.getRoomId(), URLDecoder.decode(chatPayload.getMessage(), "UTF-8"),
		                                    		chatPayload.getTime(), 1, "", 1);
		                                    ChatDatabase.getInstance().save(conversation);
		                                    
		                                    if (ChatSessionManager.getInstance().isPopupVisible()) {
		                                    	if (ChatSessionManager.getInstance().isNoticeVisible()) {
		                                			ChatNoticeView.showConversation(conversation);
		                            			}
		                                		
		            	                        ChatPopupView.showNewMessage();
		                                    } else {
		                                    	if (ChatSessionManager.getInstance().isNotifyScreenOpen()) {
		                                    		conversation.setUnreadCount(0);
		                                    		NotificationLayer.sendNotification(moboMessage);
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
	
	private void processAcceptFriend(SFSObject params) {
		try {
			String content = params.getUtfString("content");
	        String userId = params.getUtfString("user_id");
	        String fullName = params.getUtfString("full_name");
	        String avatar = params.getUtfString("avatar");
	        long timestamp = params.getLong("time");
	        ChatPayload chatPayload;

	        CachedFriend cachedFriend = ChatDatabase.getInstance().getFriend(Long.valueOf(userId));
			if (cachedFriend != null) {
				cachedFriend.setFriendState(1);
				ChatDatabase.getInstance().saveFriend(cachedFriend);
			}

	        MoboAdmin admin = ChatDatabase.getInstance().getAdmin("1");
	        if (admin != null) {
	            chatPayload = Message.GSON.fromJson(content, ChatPayload.class);
	            MoboMessage message = ChatDatabase.getInstance().getMessageById(chatPayload.getMessageId());
	            if (message != null) {
	                ChatDatabase.getInstance().deleteMessageById(chatPayload.getMessageId());

	                MoboMessage moboMessage = new MoboMessage(timestamp, userId, fullName, avatar, 
	                		chatPayload.getRoomId(), chatPayload.getMessage(), 
	                		chatPayload.getTime().toString(), chatPayload.getMessageId(), 
	                		chatPayload.getContentType(), 1);
	                ChatDatabase.getInstance().save(moboMessage);

	                ChatConversation conversation = ChatDatabase.getInstance().getConversation(admin.getRoomId());
	                if (conversation != null) {
	                    conversation.setLastMessage(URLDecoder.decode(chatPayload.getMessage(), "UTF-8"));
	                    conversation.setTime(chatPayload.getTime());
	                    conversation.setUnreadCount(conversation.getUnreadCount() + 1);
	                } else {
	                    conversation = new ChatConversation(Long.valueOf(admin.getRoomId()), admin.getRoomId(), URLDecoder.decode(chatPayload.getMessage(), "UTF-8"),
	                    		chatPayload.getTime(), 1, "", 1);
	                }
	                ChatDatabase.getInstance().save(conversation);
	                
	                if (ChatSessionManager.getInstance().isPopupVisible()) {
	                	if (ChatSessionManager.getInstance().isNoticeVisible()) {
	                		ChatNoticeView.showConversation(conversation);
	                	}
	                	
	                    ChatPopupView.showNewMessage();
	                }
	                if (ChatSessionManager.getInstance().isSystemScreenOpen()) {
	                	NotificationLayer.sendNotification(moboMessage);
	                }
	            } else {
	            	admin.setNotified(1);
	                ChatDatabase.getInstance().save(admin);

	                MoboMessage moboMessage = new MoboMessage(timestamp, userId, fullName, avatar, 
	                		chatPayload.getRoomId(), URLDecoder.decode(chatPayload.getMessage(), "UTF-8"), 
	                		chatPayload.getTime().toString(), chatPayload.getMessageId(), 
	                		chatPayload.getContentType(), 1);
	                ChatDatabase.getInstance().save(moboMessage);

	                ChatConversation conversation = ChatDatabase.getInstance().getConversation(admin.getRoomId());
	                if (conversation != null) {
	                    conversation.setLastMessage(URLDecoder.decode(chatPayload.getMessage(), "UTF-8"));
	                    conversation.setTime(chatPayload.getTime());
	                    conversation.setUnreadCount(conversation.getUnreadCount() + 1);
	                } else {
	                    conversation = new ChatConversation(Long.valueOf(admin.getRoomId()), admin.getRoomId(), URLDecoder.decode(chatPayload.getMessage(), "UTF-8"),
	                    		chatPayload.getTime(), 1, "", 1);
	                }
	                ChatDatabase.getInstance().save(conversation);
	                
	                if (ChatSessionManager.getInstance().isPopupVisible()) {
	                	if (ChatSessionManager.getInstance().isNoticeVisible()) {
	                		ChatNoticeView.showConversation(conversation);
	                	}
	                	
	                    ChatPopupView.showNewMessage();
	                }
	                if (ChatSessionManager.getInstance().isSystemScreenOpen()) {
	                	NotificationLayer.sendNotification(moboMessage);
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
								String data = SecurityUtils.decryptRC4(ChatSettings.getInstance().getApiKey(), msgResponse.getData().toString());
								Type type = new TypeToken<List<SystemConversationItem>>(){}.getType();
								List<SystemConversationItem> items = Message.GSON.fromJson(data, type);
								if (items != null) {
									for (SystemConversationItem item : items) {
										MoboAdmin admin = item.getAdmin();
										if ("1".equals(admin.getRoomId())) {
											ChatPayload chatPayload;
											admin.setNotified(1);
											admin.setUnreadCount(0);
											ChatDatabase.getInstance().save(admin);
											
											SystemMessageSender sender = item.getSender();
											chatPayload = Message.GSON.fromJson(sender.getContent(), ChatPayload.class);
											MoboMessage moboMessage = new MoboMessage(chatPayload.getTime(), sender.getUserId(),
													sender.getFullname(), sender.getAvatar(), chatPayload.getRoomId(),
	                                                URLDecoder.decode(chatPayload.getMessage(), "UTF-8"), sender.getTimeString(),
	                                                chatPayload.getMessageId(), chatPayload.getContentType(), 1);
	                                        ChatDatabase.getInstance().save(moboMessage);

	                                        ChatConversation conversation = new ChatConversation(Long.valueOf(admin.getRoomId()), admin.getRoomId(), URLDecoder.decode(chatPayload.getMessage(), "UTF-8"),
	                                        		chatPayload.getTime(), 1, "", 1);
	                                        ChatDatabase.getInstance().save(conversation);
	                                        
	                                        if (ChatSessionManager.getInstance().isPopupVisible()) {
	                                        	if (ChatSessionManager.getInstance().isNoticeVisible()) {
	                                				ChatNoticeView.showConversation(conversation);
	                                			}
	                                    		
	                	                        ChatPopupView.showNewMessage();
	                                        }
	                                        if (ChatSessionManager.getInstance().isSystemScreenOpen()) {
	                                        	NotificationLayer.sendNotification(moboMessage);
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
	
	private void processRemoveFriend(SFSObject params) {
		try {
			String userId = params.getUtfString("AUserId");
			
			CachedFriend cachedFriend = ChatDatabase.getInstance().getFriend(Long.valueOf(userId));
			if (cachedFriend != null) {
				cachedFriend.setFriendState(0); // remove friend
				ChatDatabase.getInstance().saveFriend(cachedFriend);
			}
		} catch (Exception e) {
			SdkLogger.getInstance().error("SmartfoxMessageHandler", "processRemoveFriend Error: " + e.getMessage());
		}
	}
	
	private void processDeleteMessage(SFSObject params) {
		try {
			String roomId = params.getUtfString("groupId");
			int type = params.getInt("type");

			if (type == 1) {
				ChatDatabase.getInstance().deleteRoomMessages(roomId);
				MoboAdmin admin = ChatDatabase.getInstance().getAdmin(roomId);
				if (admin != null) {
					admin.setNotified(0);
					ChatDatabase.getInstance().save(admin);
					
					if (ChatSessionManager.getInstance().isNoticeVisible()) {
                    	ChatNoticeView.setUnreadBadge(true);
                    }
					if (ChatSessionManager.getInstance().isSystemScreenOpen()) {
					    NotificationLayer.updateBadge(false);
					}
				}
			} else {
				List<String> cids = Arrays.asList(params.getUtfString("cid").split(","));
                ChatDatabase.getInstance().deleteByCids(cids);

                MoboMessage message = ChatDatabase.getInstance().getMessageByGroup(roomId);
                if (message == null) {
                	MoboAdmin admin = ChatDatabase.getInstance().getAdmin(roomId);
                    if (admin != null) {
                    	admin.setNotified(0);
                        ChatDatabase.getInstance().save(admin);
                        if (ChatSessionManager.getInstance().isNoticeVisible()) {
                        	ChatNoticeView.setUnreadBadge(true);
                        }
                        if (ChatSessionManager.getInstance().isSystemScreenOpen()) {
						    NotificationLayer.updateBadge(false);
						}
                    }
                } else {
                    message.setStatus(1);
                    ChatDatabase.getInstance().save(message);
                    
                    if (ChatSessionManager.getInstance().isNoticeVisible()) {
                    	ChatNoticeView.setUnreadBadge(false);
                    }
				    if (ChatSessionManager.getInstance().isSystemScreenOpen()) {
					    NotificationLayer.updateBadge(false);
					}
                }
			}
		} catch (Exception e) {
			SdkLogger.getInstance().error("SmartfoxMessageHandler", "processDeleteMessage Error: " + e.getMessage());
		}
	}
	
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
                ChatDatabase.getInstance().save(admin);
			}
			
			MoboMessage moboMessage = new MoboMessage(chatPayload.getTime(), chatPayload.getUserId(),
					chatPayload.getFullname(), chatPayload.getAvatar(), chatPayload.getRoomId(),
                    URLDecoder.decode(chatPayload.getMessage(), "UTF-8"), String.valueOf(timestamp),
                    chatPayload.getMessageId(), chatPayload.getContentType(), 1);
            ChatDatabase.getInstance().save(moboMessage);

            ChatConversation conversation = ChatDatabase.getInstance().getConversation(admin.getRoomId());
            if (conversation != null) {
                if ("1".equals(chatPayload.getContentType())) {
                    latestMessage = URLDecoder.decode(chatPayload.getMessage(), "UTF-8");
                } else {
                    latestMessage = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_compose_recent_single_media_message"));
                }
                conversation.setLastMessage(latestMessage);
                conversation.setTime(chatPayload.getTime());
				conversation.setUnreadCount(conversation.getUnreadCount() + 1);
            } else {
                conversation = new ChatConversation(Long.valueOf(admin.getRoomId()), admin.getRoomId(),
                		URLDecoder.decode(chatPayload.getMessage(), "UTF-8"), 
                		chatPayload.getTime(), 1, "", 1);
            }
            ChatDatabase.getInstance().save(conversation);

            if (ChatSessionManager.getInstance().isPopupVisible()) {
            	if (ChatSessionManager.getInstance().isNoticeVisible()) {
            		ChatNoticeView.showConversation(conversation);
        		}
        		
                ChatPopupView.showNewMessage();
            } else {
            	if (ChatSessionManager.getInstance().isSystemScreenOpen()) {
            		if (conversation.getId() == 2) {
	            		conversation.setUnreadCount(0);
	            		SystemMessageLayer.sendNotification(moboMessage);
	            	}
	            } else {
            		if (ChatSessionManager.getInstance().isNotifyScreenOpen()) {
            			if (conversation.getId() == 1) {
		            		conversation.setUnreadCount(0);
		            		NotificationLayer.sendNotification(moboMessage);
		            	}
		            }
	            }
            }
		} catch (Exception e) {
			SdkLogger.getInstance().error("SmartfoxMessageHandler", "processSystemMessage Error: " + e.getMessage());
		}
	}
	
	private void processAdminMessage(SFSObject params) {
		try {
			String content = params.getUtfString("content");
	        String latestMessage;
	        ChatPayload chatPayload = Message.GSON.fromJson(content, ChatPayload.class);
	        MoboAdmin admin = ChatDatabase.getInstance().getAdmin(chatPayload.getRoomId().split("_")[0]);
			if (admin != null && !TextUtils.isEmpty(admin.getRoomId())) {
                ChatConversation conversation = ChatDatabase.getInstance().getConversation(admin.getRoomId());
                if ("1".equals(chatPayload.getContentType()) 
                	|| "5".equals(chatPayload.getContentType())) {
                    latestMessage = URLDecoder.decode(chatPayload.getMessage(), "UTF-8");
                } else {
                    latestMessage = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_compose_recent_single_media_message"));
                }
                if (conversation != null) {
                    conversation.setLastMessage(latestMessage);
                    conversation.setTime(chatPayload.getTime());
                    conversation.setUnreadCount(conversation.getUnreadCount() + 1);
                } else {
                    conversation = new ChatConversation(Long.valueOf(admin.getRoomId()), admin.getRoomId(), latestMessage,
                    		chatPayload.getTime(), 1, "", 1);
                    ChatDatabase.getInstance().save(conversation);
                }
                ChatDatabase.getInstance().save(conversation);
                
                if (ChatSessionManager.getInstance().isPopupVisible()) {
                	if (ChatSessionManager.getInstance().isNoticeVisible()) {
                		ChatNoticeView.showConversation(conversation);
                	}
            		
                    ChatPopupView.showNewMessage();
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
								String data = SecurityUtils.decryptRC4(ChatSettings.getInstance().getApiKey(), msgResponse.getData().toString());
								Type type = new TypeToken<List<SystemConversationItem>>(){}.getType();
								List<SystemConversationItem> items = Message.GSON.fromJson(data, type);
								if (items != null) {
									for (SystemConversationItem item : items) {
										MoboAdmin admin = item.getAdmin();
										if ("4".equals(admin.getCategory())
											&& admin.getRoomId().contains(chatPayload.getRoomId().split("_")[0])) {
											admin.setRoomId(chatPayload.getRoomId().split("_")[0]);
											admin.setNotified(1);
											admin.setUnreadCount(0);
											ChatDatabase.getInstance().save(admin);
											
											SystemMessageSender sender = item.getSender();
											ChatPayload senderPayload = Message.GSON.fromJson(sender.getContent(), ChatPayload.class);
											String latestMessage;
			                                if ("1".equals(senderPayload.getContentType()) 
			                                	|| "5".equals(senderPayload.getContentType())) {
			                                    latestMessage = URLDecoder.decode(senderPayload.getMessage(), "UTF-8");
			                                } else {
			                                    latestMessage = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_compose_recent_single_media_message"));
			                                }
			                                ChatConversation conversation = new ChatConversation(Long.valueOf(admin.getRoomId()), admin.getRoomId(), latestMessage,
		                                    		senderPayload.getTime(), 1, "", 1);
		                                    ChatDatabase.getInstance().save(conversation);
		                                    
		                                    if (ChatSessionManager.getInstance().isPopupVisible()) {
		                                    	if (ChatSessionManager.getInstance().isNoticeVisible()) {
		                                    		ChatNoticeView.showConversation(conversation);
		                                    	}
		                                		
		                                        ChatPopupView.showNewMessage();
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
	
	private void handlePingOk() {
		if (0 == ChatSettings.getInstance().getConnectionState()
			|| 2 == ChatSettings.getInstance().getConnectionState()) {
			if (!ChatSettings.getInstance().isLoggedIn()) {
				ChatSettings.getInstance().setLoggedIn(true);
			}
	        announceConnected();
		}
	}
	
	private void announceConnected() {
	    if (ChatSettings.getInstance().isReconnecting() 
	    	&& 2 != ChatSettings.getInstance().getConnectionState()
	        && 0 != ChatSettings.getInstance().getConnectionState()) {
	    	ChatSettings.getInstance().setConnectionState(3);
	    } else {
	    	ChatSettings.getInstance().setConnectionState(1);
	        if (ChatSessionManager.getInstance().isPopupVisible()) {
	            ChatPopupView.showConnectionState(1);
	            if (ChatSessionManager.getInstance().isNoticeVisible()) {
	                ChatNoticeView.showConnectionState(1);
	            }
	        } else if (ChatSessionManager.getInstance().isChatOpen()) {
	            ChatBroadcaster.showConnectionState(1);
	        } else if (ChatSessionManager.getInstance().isGroupMenuOpen()) {
	            ChatSettingGroupMenu.showConnectionState(1);
	        } else if (ChatSessionManager.getInstance().isSettingsOpen()) {
	            LayerMenuChatSetting.updateConnectionState(1);
	        } else if (ChatSessionManager.getInstance().isAddFriendOpen()) {
	            ChatAddFriendLayer.showConnectionState(1);
	        } else if (ChatSessionManager.getInstance().isGroupScreenOpen()) {
	            GroupCreateLayer.showConnectionState(1);
	        } else if (ChatSessionManager.getInstance().isSystemScreenOpen()) {
			    SystemMessageLayer.showConnectionState(1);
			} else if (ChatSessionManager.getInstance().isNotifyScreenOpen()) {
			    NotificationLayer.showConnectionState(1);
			} else if (ChatSessionManager.getInstance().isFriendListOpen()) {
			    ChatFriendView.showConnectionState(1);
			} else if (ChatSessionManager.getInstance().isPopupVisible()) {
			    ChatPopupView.showConnectionState(1);
			} else if (ChatSessionManager.getInstance().isContactScreenOpen()) {
			    ChatContactView.showConnectionState(1);
			} else if (ChatSessionManager.getInstance().isGroupViewOpen()) {
			    ChatGroupView.showConnectionState(1);
			} else if (ChatSessionManager.getInstance().isGroupMembersOpen()) {
			    LayerMenuChatSettingGroupMembers.updateConnectionStatus(1);
			}

	        try {
	        	Thread.sleep(1500);
	            ChatSettings.getInstance().setConnectionState(3);
	            if (ChatSessionManager.getInstance().isPopupVisible()) {
	                ChatPopupView.showConnectionState(3);
	                if (ChatSessionManager.getInstance().isNoticeVisible()) {
	                    ChatNoticeView.showConnectionState(3);
	                }
	            } else if (ChatSessionManager.getInstance().isChatOpen()) {
	                ChatBroadcaster.showConnectionState(3);
	            } else if (ChatSessionManager.getInstance().isGroupMenuOpen()) {
	            	ChatSettingGroupMenu.showConnectionState(3);
	            } else if (ChatSessionManager.getInstance().isSettingsOpen()) {
	                LayerMenuChatSetting.updateConnectionState(3);
	            } else if (ChatSessionManager.getInstance().isAddFriendOpen()) {
	                ChatAddFriendLayer.showConnectionState(3);
	            } else if (ChatSessionManager.getInstance().isGroupScreenOpen()) {
	                GroupCreateLayer.showConnectionState(3);
	            } else if (ChatSessionManager.getInstance().isSystemScreenOpen()) {
				    SystemMessageLayer.showConnectionState(3);
				} else if (ChatSessionManager.getInstance().isNotifyScreenOpen()) {
				    NotificationLayer.showConnectionState(3);
				} else if (ChatSessionManager.getInstance().isFriendListOpen()) {
				    ChatFriendView.showConnectionState(3);
				} else if (ChatSessionManager.getInstance().isContactScreenOpen()) {
				    ChatContactView.showConnectionState(3);
				} else if (ChatSessionManager.getInstance().isGroupViewOpen()) {
				    ChatGroupView.showConnectionState(3);
				} else if (ChatSessionManager.getInstance().isGroupMembersOpen()) {
				    LayerMenuChatSettingGroupMembers.updateConnectionStatus(3);
				}
	        } catch (Exception e) {
	            SdkLogger.getInstance().error("SmartfoxMessageHandler", "Error: " + e.getMessage());
	        }

	    }
	}
	
	private void handleDisconnected() {
	    if (!ChatSettings.getInstance().isReconnecting()) {
	    	ChatSettings.getInstance().setConnectionState(0);
	        if (ChatSessionManager.getInstance().isPopupVisible()) {
	            ChatPopupView.showConnectionState(0);
	            if (ChatSessionManager.getInstance().isNoticeVisible()) {
	                ChatNoticeView.showConnectionState(0);
	            }
	        } else if (ChatSessionManager.getInstance().isChatOpen()) {
	            ChatBroadcaster.showConnectionState(0);
	        } else if (ChatSessionManager.getInstance().isGroupMenuOpen()) {
	        	ChatSettingGroupMenu.showConnectionState(0);
	        } else if (ChatSessionManager.getInstance().isSettingsOpen()) {
	            LayerMenuChatSetting.updateConnectionState(0);
	        } else if (ChatSessionManager.getInstance().isAddFriendOpen()) {
	            ChatAddFriendLayer.showConnectionState(0);
	        } else if (ChatSessionManager.getInstance().isGroupScreenOpen()) {
	            GroupCreateLayer.showConnectionState(0);
	        } else if (ChatSessionManager.getInstance().isSystemScreenOpen()) {
			    SystemMessageLayer.showConnectionState(0);
			} else if (ChatSessionManager.getInstance().isNotifyScreenOpen()) {
			    NotificationLayer.showConnectionState(0);
			} else if (ChatSessionManager.getInstance().isFriendListOpen()) {
			    ChatFriendView.showConnectionState(0);
			} else if (ChatSessionManager.getInstance().isContactScreenOpen()) {
			    ChatContactView.showConnectionState(0);
			} else if (ChatSessionManager.getInstance().isGroupViewOpen()) {
			    ChatGroupView.showConnectionState(0);
			} else if (ChatSessionManager.getInstance().isGroupMembersOpen()) {
			    LayerMenuChatSettingGroupMembers.updateConnectionStatus(0);
			}
	        scheduleReconnect();
	    } else {
	    	ChatSettings.getInstance().setConnectionState(0);
	    }
	}
	
	private void scheduleReconnect() {
		// Back off: start at one second and double up to about a minute
		if (reconnectDelay == 0){
			reconnectDelay = 1000;
		} else if (reconnectDelay < 60000){
			reconnectDelay *= 2; 
		}
		
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				SdkLogger.getInstance().debug("SmartfoxMessageHandler", "Retry connect after: " + reconnectDelay + " ms delay");

				if (AppUtils.checkConn(MoboSDK.getInstance().getActivity())) {
					SmartfoxService.reconnect();
					ChatSettings.getInstance().setConnectionState(2);
				} else {
					SdkLogger.getInstance().debug("SmartfoxMessageHandler", "No internet connection!");
				}
			}
		}, reconnectDelay);
	}

	@Override
	public void onEvent(BaseEvent baseEvent) {
		SdkLogger.getInstance().debug("SmartfoxMessageHandler", 
				"Smartfox command: " + baseEvent.getType());
		switch (baseEvent.getType()) {
			case "login": {
				ChatSettings.getInstance().setLoggedIn(true);
				announceConnected();
				reconnectDelay = 0;
				if (ChatSettings.getInstance().isReconnecting()) {
					ChatSettings.getInstance().setReconnecting(false);
				}
				
				try {
		            Map<?, ?> evObj = baseEvent.getArguments();
		            SFSObject params = (SFSObject) evObj.get("data");
		            String sfskey = params.getUtfString("sfskey");
		            String sessionKey = SecurityUtils.decryptRC4(ChatSettings.getInstance().getApiKey(), sfskey);
		            ChatSettings.getInstance().setSessionKey(sessionKey);
	            } catch (Exception e) {
	            	SdkLogger.getInstance().error("SmartfoxMessageHandler", "LOGIN Error: " + e.getMessage());
	            }
	            
				break;
			}
			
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
	
	@Override
	public void onDisconnected() {
		SmartfoxService.stopPing();
		SmartfoxService.close();
	}

	@Override
	public void onConnected() {
		if (listener != null) {
			listener.onSuccess("OK");
		}
	}
}
