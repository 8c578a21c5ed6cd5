/*
 * Declares the recent-conversation operations a chat database must implement. Each works on
 * ChatRecentInfo and covers listing, updating, update-or-insert, and two delete variants.
 */
package com.video.chat.core.database.chat;

import com.video.chat.module.im.chat.ChatRecentInfo;

import java.util.List;

/**
 * define conversation data operator methods
 *
 * <p>you should implement this in database class
 */
public interface PrivateChatRecentConversationDAO {
  List<ChatRecentInfo> queryRecentConversations();

  void updateRecentConversation(final ChatRecentInfo conversation);

  boolean updateRecentConversationUserInformation(final ChatRecentInfo conversation);

  void updateOrInsertRecentConversation(final ChatRecentInfo conversation);

  void deleteRecentConversation(final ChatRecentInfo conversation);

  void deleteRecentConversationButKeepChatDetail(final ChatRecentInfo conversation);
}
