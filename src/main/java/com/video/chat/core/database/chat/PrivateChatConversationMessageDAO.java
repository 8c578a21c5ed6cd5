/*
 * Declares the message operations a chat database must implement. They cover inserting and
 * deleting messages, updating status, ext, read state and translation, and several queries that
 * return PrivateAbstractMessage objects.
 */
package com.video.chat.core.database.chat;

import com.video.chat.data.entity.BaseUserEntity;
import com.video.chat.module.im.message.PrivateAbstractMessage;

import java.util.List;

/**
 * define chat message data operator methods
 *
 * <p>you should implement this in database class
 */
public interface PrivateChatConversationMessageDAO {
  boolean insertConversationMessage(
      final int userId,
      final PrivateAbstractMessage message,
      final PrivateAbstractMessage lastMessage);

  boolean deleteConversationMessage(final int userId, final int peerId, long msgId);

  boolean updateConversationMessageStatus(
      final int userId, final long date, final int tag, final PrivateAbstractMessage.Status status);

  boolean updateConversationMessageExt(
      final int userId, final long date, final int tag, final String ext);

  boolean updateConversationMessagesReadStatus(
      int userId,
      PrivateAbstractMessage.ReadStatus fromStatus,
      PrivateAbstractMessage.ReadStatus toStatus);

  boolean updateConversationTranslateMessage(
      int userId, long id, final int tag, final String translating, String language);

  PrivateAbstractMessage queryLastSpecifiedTypeConversationMessage(
      BaseUserEntity peerUserId, final BaseUserEntity selfUserId);

  /**
   * Takes self before peer, while the other two-user queries here take peer before self, so check
   * the argument order when calling.
   */
  List<PrivateAbstractMessage> queryMessagesBetween(
      BaseUserEntity selfUserId, BaseUserEntity peerUserId, long start, long end);

  List<PrivateAbstractMessage> queryMoreMessages(
      BaseUserEntity peerUserId,
      BaseUserEntity selfUserId,
      long messageId,
      int limit,
      boolean before);

  List<PrivateAbstractMessage> queryNewestMessages(
      BaseUserEntity peerUserId, BaseUserEntity selfUserId, int tag, int limit, boolean before);

  /**
   * Returns an int id, while deleteConversationMessage and queryMoreMessages take a long message
   * id.
   */
  int queryLastConversationMessageId(final int userId);
}
