/*
 * Shows one private chat as a RecyclerView list. The adapter keeps its own ordered list of
 * messages and maps each message's icon type, together with the simple flag, to one of nine
 * view-type codes. It then creates the matching holder to bind the row. Every holder that calls
 * the shared base bind reports unread received messages to the listener and, when translation is
 * on, asks it to translate received text. Clicks and long clicks go through two adapter-level
 * handlers, which read the message, sender or position from view tags set at bind time and forward
 * them to the listener interface. Burn-after-read receive rows run countdown timers kept in an
 * adapter-owned map, so cancelAllTimers can stop the running ones.
 */
package com.video.chat.controller.adapter.chat;

import android.graphics.Outline;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.image.ImageLoaderManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.video.chat.baseui.base.BaseTextView;
import com.video.chat.baseui.base.InfiniteRotateImageView;
import com.video.chat.baseui.base.OnBaseClickListener;
import com.video.chat.baseui.base.OnBaseLongClickListener;
import com.video.chat.baseui.emoji.BaseEmojiTextView;
import com.video.chat.data.entity.BaseUserEntity;
import com.video.chat.module.im.message.AbsConversationMessage;
import com.video.chat.module.im.message.PrivateAbstractMessage;
import com.video.chat.module.im.message.PrivateBurnReadMessage;
import com.video.chat.module.im.message.PrivateTextMessage;
import com.video.chat.module.im.message.PrivateTipTextMessage;
import com.video.chat.module.im.message.PrivateVideoCallEndMessage;
import com.video.chat.module.im.message.PrivateVideoCallStartMessage;
import com.video.chat.tool.ServerTime;
import com.video.chat.tool.helper.HelperUtil;
import com.video.chat.util.CollectionUtil;
import com.video.chat.util.DipPxConversion;
import com.video.chat.util.TimeFormat;
import com.yikt.tc.R;

import java.util.ArrayList;
import java.util.List;

public class ChatPrivateDetailAdapter extends RecyclerView.Adapter<ChatPrivateDetailAdapter.BaseChatHolder> {

    /**
     * View-type codes returned by getItemViewType and switched on in onCreateViewHolder. They are
     * final fields with constant initializers, so they count as constant expressions and can serve
     * as case labels. 100 has no case of its own; it falls to the default branch, which builds the
     * forbidden-text holder.
     */
    private final int TAG_VIEW_TYPE_DEFAULT = 100;
    private final int TAG_TEXT_VIEW_TYPE_SEND = 101;
    private final int TAG_TEXT_VIEW_TYPE_RECEIVE = 102;
    private final int TAG_TEXT_VIEW_TYPE_FORBIDDEN = 103;
    private final int TAG_TEXT_VIEW_TYPE_SEND_SIMPLE = 104;
    private final int TAG_TEXT_VIEW_TYPE_RECEIVE_SIMPLE = 105;
    private final int TAG_TEXT_VIEW_TYPE_SEND_BURN_READ = 106;
    private final int TAG_TEXT_VIEW_TYPE_RECEIVE_BURN_READ = 107;
    private final int TAG_TEXT_VIEW_TYPE_RECEIVE_BURN_SIMPLE = 108;

    /**
     * When true, every mapped icon type is drawn with one of the compact holders (send simple,
     * receive simple or burn-read simple) instead of the full bubble layouts. It is fixed at
     * construction.
     */
    private final boolean isSimple;
    private final IChatPrivateListener mChatPrivateListener;
    /**
     * The list behind the adapter. Callers' lists are only copied in with addAll and never kept.
     * updateItem and deleteItem match items by reference.
     */
    private final List<AbsConversationMessage> mData;
    /**
     * Shared by the receive holders to load avatars as circles. The full send holder is given null
     * instead, because its parent never loads an avatar for sent rows.
     */
    private final DisplayImageOptions mOptions;
    /**
     * Avatar URL that replaces each sender's own avatar when it is not empty. It changes only
     * through updateTargetAvatar.
     */
    private String mAvatarOfFriend;
    /**
     * Set together with sysLanguage by switchTranslate and passed to every bind. sysLanguage is
     * compared with the language each text message stored for its translation.
     */
    private boolean isTranslate;
    private String sysLanguage;
    /**
     * Timers started by burn-after-read receive holders, keyed by the hash code of the holder's
     * expiry text view. Each holder owns one key, and a rebind overwrites it.
     */
    private final SparseArray<CountDownTimer> countDownMap;

    /**
     * Full layout mode.
     */
    public ChatPrivateDetailAdapter(IChatPrivateListener listener) {
        this(listener, false);
    }

    public ChatPrivateDetailAdapter(IChatPrivateListener listener, boolean isSimple) {
        mChatPrivateListener = listener;
        mData = new ArrayList<>();
        // A circle displayer rounds every loaded avatar. The options are built once and shared by
        // every holder that needs them.
        mOptions = ImageLoaderManager.getBuilder(com.video.chat2c.R.drawable.profile_default_round)
                .displayer(new CircleBitmapDisplayer())
                .build();
        this.isSimple = isSimple;
        this.countDownMap = new SparseArray<>();
    }

    /**
     * Cancels each timer still held in the map. The entries themselves are left in place.
     */
    public void cancelAllTimers() {
        if (countDownMap == null) {
            return;
        }
        final int size = countDownMap.size();
        for (int i = 0; i < size; i++) {
            CountDownTimer countDownTimer = countDownMap.get(countDownMap.keyAt(i));
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
        }
    }

    /**
     * Replaces the rows with a copy of list and posts a refresh only if something was removed or
     * added. Empty old and empty new posts nothing. An empty list over existing rows clears them
     * and refreshes.
     */
    public void setData(List<AbsConversationMessage> list) {
        boolean needUpdate = false;
        if (mData.size() > 0) {
            needUpdate = true;
            mData.clear();
        }
        if (!CollectionUtil.isEmpty(list)) {
            needUpdate = true;
            mData.addAll(list);
        }

        if (needUpdate) {
            notifyDataSetChanged();
        }
    }

    /**
     * Puts list ahead of the existing rows and keeps both orders: rows [C, D] plus [A, B] give [A,
     * B, C, D]. The whole list is redrawn rather than notifying an inserted range.
     */
    public void appendTop(List<AbsConversationMessage> list) {
        if (CollectionUtil.isEmpty(list)) {
            return;
        }
        if (mData.size() <= 0) {
            mData.addAll(list);
        } else {
            // The copy is needed because mData is cleared before the new rows go in.
            ArrayList<AbsConversationMessage> temp = new ArrayList<>(mData);
            mData.clear();
            mData.addAll(list);
            mData.addAll(temp);
        }

        notifyDataSetChanged();
    }

    /**
     * Adds one message at the end and animates just that row. A null message is ignored, but the
     * result is true either way.
     */
    public boolean appendItem(AbsConversationMessage message) {
        if (message != null) {
            mData.add(message);
            notifyItemInserted(mData.size() - 1);
        }
        return true;
    }

    /**
     * Finds the message by identity, not equals, and rebinds its row. A message that isn't in the
     * list, including an equal copy of one that is, changes nothing.
     */
    public void updateItem(AbsConversationMessage message) {
        int position = -1;
        if (mData != null) {
            for (int i = 0; i < mData.size(); i++) {
                AbsConversationMessage msg = mData.get(i);
                if (msg == message) {
                    position = i;
                    break;
                }
            }

            if (position != -1) {
                notifyItemChanged(position);
            }
        }
    }

    /**
     * Removes the first row holding this exact object and reports whether one was found.
     */
    public boolean deleteItem(AbsConversationMessage msg) {
        boolean isDelete = false;

        if (mData != null) {
            int position = -1;
            for (int i = 0; i < mData.size(); i++) {
                AbsConversationMessage message = mData.get(i);
                if (message == msg) {
                    position = i;
                    break;
                }
            }

            if (position != -1) {
                mData.remove(position);
                notifyItemRemoved(position);
                // When the head row goes, the row that moved into position 0 is also rebound, so
                // its holder binds again with its new position.
                if (position == 0) {
                    notifyItemChanged(0);
                }

                isDelete = true;
            }
        }
        return isDelete;
    }

    /**
     * Sets the avatar shown for the other side and redraws all rows. Null and empty count as
     * equal: null against an empty current value returns at the first check, and the same URL
     * returns at the second. An empty value over a URL still goes through, after which holders
     * fall back to each sender's avatar.
     */
    public void updateTargetAvatar(String avatar) {
        if (TextUtils.isEmpty(avatar) && TextUtils.isEmpty(mAvatarOfFriend)) {
            return;
        }

        if (TextUtils.equals(avatar, mAvatarOfFriend)) {
            return;
        }

        mAvatarOfFriend = avatar;
        //为了更新所有头像
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @NonNull
    @Override
    public BaseChatHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        BaseChatHolder holder;
        switch (viewType) {
            case TAG_TEXT_VIEW_TYPE_RECEIVE:
                holder = new TextReceiveViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_chat_text_receive, parent, false), this.mChatPrivateListener,
                        this.mOptions, this.mClickListener, this.mLongClickListener);
                break;
            case TAG_TEXT_VIEW_TYPE_SEND:
                holder = new TextSendViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_chat_text_send, parent, false), this.mChatPrivateListener,
                        this.mClickListener, this.mLongClickListener);
                break;
            case TAG_TEXT_VIEW_TYPE_SEND_SIMPLE:
                holder = new TextSendSimpleViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_chat_text_send_simple, parent, false), this.mChatPrivateListener,
                        this.mClickListener);
                break;
            case TAG_TEXT_VIEW_TYPE_RECEIVE_SIMPLE:
                holder = new TextReceiveSimpleViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_chat_text_receive_simple, parent, false), this.mChatPrivateListener);
                break;
            case TAG_TEXT_VIEW_TYPE_SEND_BURN_READ:
                holder = new TextSendBurnReadViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_chat_burn_read_send, parent, false), this.mChatPrivateListener);
                break;
            case TAG_TEXT_VIEW_TYPE_RECEIVE_BURN_READ:
                holder = new TextSendBurnReceiveViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_chat_burn_read_receive, parent, false), this.mChatPrivateListener,
                        this.mOptions, this.mClickListener, this.countDownMap);
                break;
            case TAG_TEXT_VIEW_TYPE_RECEIVE_BURN_SIMPLE:
                holder = new TextBurnReadSimpleViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_chat_text_send_simple, parent, false), this.mChatPrivateListener);
                break;
            case TAG_TEXT_VIEW_TYPE_FORBIDDEN:
            default:
                holder = new TextForbiddenHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_chat_text_forbidden, parent, false), this.mChatPrivateListener,
                        this.mLongClickListener);
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ChatPrivateDetailAdapter.BaseChatHolder holder, int position) {
        AbsConversationMessage info = getItem(position);
        if (info instanceof PrivateAbstractMessage) {
            holder.onBindView(((PrivateAbstractMessage) info), position, mAvatarOfFriend, isTranslate, sysLanguage);
        }
    }

    @Override
    public int getItemViewType(int viewPosition) {
        int itemViewType = TAG_VIEW_TYPE_DEFAULT;

        AbsConversationMessage info = getItem(viewPosition);
        if (info instanceof PrivateAbstractMessage) {
            PrivateAbstractMessage privateInfo = ((PrivateAbstractMessage) info);
            // For example, a TEXT_TIP message with isSimple false yields 103 and is drawn by the
            // forbidden-text holder. With isSimple true it yields 104 and is drawn by the
            // send-simple holder.
            switch (privateInfo.getIconType()) {
                case TEXT_RECEIVE:
                case TEXT_VIDEO_CALL_RECEIVE:
                    itemViewType = isSimple ? TAG_TEXT_VIEW_TYPE_RECEIVE_SIMPLE : TAG_TEXT_VIEW_TYPE_RECEIVE;
                    break;
                case TEXT_SEND:
                case TEXT_VIDEO_CALL_SEND:
                    itemViewType = isSimple ? TAG_TEXT_VIEW_TYPE_SEND_SIMPLE : TAG_TEXT_VIEW_TYPE_SEND;
                    break;
                case TEXT_TIP:
                    itemViewType = isSimple ? TAG_TEXT_VIEW_TYPE_SEND_SIMPLE : TAG_TEXT_VIEW_TYPE_FORBIDDEN;
                    break;
                case BURN_READ_SEND:
                    itemViewType = isSimple ? TAG_TEXT_VIEW_TYPE_RECEIVE_BURN_SIMPLE : TAG_TEXT_VIEW_TYPE_SEND_BURN_READ;
                    break;
                case BURN_READ_RECEIVE:
                    itemViewType = isSimple ? TAG_TEXT_VIEW_TYPE_RECEIVE_BURN_SIMPLE : TAG_TEXT_VIEW_TYPE_RECEIVE_BURN_READ;
                    break;
                default:
                    break;
            }
        }

        return itemViewType;
    }

    /**
     * Returns null instead of throwing for a position outside the list.
     */
    private AbsConversationMessage getItem(int position) {
        return position >= 0 && position < mData.size() ? mData.get(position) : null;
    }

    /**
     * Stores both values and redraws, so receive holders can swap in stored translations or
     * request new ones. With no rows there is nothing to redraw.
     */
    public void switchTranslate(boolean isTranslate, String sysLanguage) {
        this.isTranslate = isTranslate;
        this.sysLanguage = sysLanguage;
        if (mData.size() > 0) {
            notifyDataSetChanged();
        }
    }

    /**
     * Single click handler shared by all holders. It dispatches on view id and reads its payload
     * from tag_0 (and tag_1), which the holders set at bind time. As a field initializer it is
     * assigned before the constructor body runs, so it is ready when holders are created.
     */
    private final OnBaseClickListener mClickListener = new OnBaseClickListener() {

        @Override
        public void onBaseClick(View v) {
            if (v == null) {
                return;
            }

            IChatPrivateListener listener = mChatPrivateListener;
            switch (v.getId()) {
                // The tag holds the sender entity. If it is null, nothing is opened.
                case R.id.ivAvatar:
                    Object object = v.getTag(R.id.tag_0);
                    if (listener != null && object instanceof BaseUserEntity) {
                        listener.onOpenAnchorDetail((BaseUserEntity) object);
                    }
                    break;
                case R.id.ivChatSendFailed:
                    Object tag = v.getTag(R.id.tag_0);
                    if (listener != null && tag instanceof PrivateAbstractMessage) {
                        listener.onResendMessage((PrivateAbstractMessage) tag);
                    }
                    break;
                // Needs both the burn-read message and its bind-time position. If either tag is
                // missing or of the wrong type, the click is dropped.
                case R.id.llBurnReadBtn:
                    Object tag0 = v.getTag(R.id.tag_0);
                    Object tag1 = v.getTag(R.id.tag_1);
                    if (listener != null && tag0 instanceof PrivateBurnReadMessage && tag1 instanceof Integer) {
                        listener.onBurnReadBtnClick((PrivateBurnReadMessage) tag0, (Integer) tag1);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Long-press handler for message text views. When the view's tag is a message, it consumes the
     * event by returning true even without a listener. Otherwise the base class decides.
     */
    private final OnBaseLongClickListener mLongClickListener = new OnBaseLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            IChatPrivateListener listener = mChatPrivateListener;
            switch (v.getId()) {
                case R.id.tvChatMessage:
                    Object tag = v.getTag(R.id.tag_0);
                    if (tag instanceof PrivateAbstractMessage) {
                        if (listener != null) {
                            listener.onMessageLongClick((PrivateAbstractMessage) tag, v);
                        }
                        return true;
                    }
                    break;
                default:
                    break;
            }
            return super.onLongClick(v);
        }
    };

    /**
     * Callbacks the adapter and its holders use to hand user actions and display events back to
     * the owning screen.
     */
    public interface IChatPrivateListener {

        void onItemClick(PrivateAbstractMessage info);

        void onMessageLongClick(PrivateAbstractMessage message, View v);

        void onOpenAnchorDetail(BaseUserEntity user);

        void onResendMessage(PrivateAbstractMessage info);

        void onUnreadMessageDisplayed(PrivateAbstractMessage info);

        void translateText(PrivateAbstractMessage info);

        void onItemLinkClick(String link);

        void onBurnReadBtnClick(PrivateBurnReadMessage message, int position);
    }

    /**
     * Common base of all holders. isSend is fixed once per holder by the overridable isSend(). The
     * overrides return constants, so calling it from this constructor, before subclass fields are
     * set, still gives the subclass value.
     */
    abstract static class BaseChatHolder extends RecyclerView.ViewHolder {

        final boolean isSend;
        private final IChatPrivateListener mListener;

        private BaseChatHolder(View itemView, IChatPrivateListener listener) {
            super(itemView);
            isSend = isSend();
            mListener = listener;
        }

        /**
         * Shared first step of every bind that calls super. Sent rows stop at once. Received rows
         * report an unread message and, with translation on, may ask the listener to translate.
         * Subclasses call this before their own work, so their spinner check already sees any
         * status this step sets.
         */
        protected void onBindView(PrivateAbstractMessage message, int position, String
                avatarOfFriend, boolean isTranslate, String sysLanguage) {
            // Sent rows skip both the unread report and translation.
            if (isSend) {
                return;
            }

            // Fires on every bind while the message stays UNREAD. This code does not change the
            // read status itself.
            if (message != null && message.getReadStatus() == PrivateAbstractMessage.ReadStatus.UNREAD) {
                if (mListener != null) {
                    mListener.onUnreadMessageDisplayed(message);
                }
            }

            if (isTranslate && message instanceof PrivateTextMessage) {
                PrivateTextMessage privateMessage = (PrivateTextMessage) message;
                // Without a listener, no status is set and no request is made.
                if (mListener != null) {
                    int translateStatus = privateMessage.getTranslateStatus();
                    // 1 is the status this method sets before requesting. Rows already at 1 or 2
                    // are not requested again.
                    if (translateStatus == 2 || translateStatus == 1) {
                        return;
                    }

                    String translateLanguage = privateMessage.getTranslateLanguage();
                    // A request needs non-empty text and a stored translation that is missing or
                    // in another language. For example, stored language "es" with sysLanguage "en"
                    // sends a request; stored language "en" with a stored translation sends
                    // nothing.
                    if (!TextUtils.isEmpty(privateMessage.getText()) &&
                            (TextUtils.isEmpty(translateLanguage) ||
                                    TextUtils.isEmpty(privateMessage.getTranslateTextContent()) ||
                                    !TextUtils.equals(sysLanguage, translateLanguage))) {
                        // Set before the call so the subclass spinner check, which runs right
                        // after, shows the spinner on this bind, and later binds skip the request.
                        privateMessage.setTranslateStatus(1);
                        mListener.translateText(privateMessage);
                    }
                }
            }
        }

        /**
         * Default is a received row; send holders override this to return true.
         */
        protected boolean isSend() {
            return false;
        }
    }

    /**
     * Sent text or video-call bubble. It reuses the receive holder with isSend true, so the parent
     * wires no avatar click, loads no avatar and never looks up the translation spinner.
     */
    private static class TextSendViewHolder extends TextReceiveViewHolder {

        private final View ivChatSendFailed;

        TextSendViewHolder(View convertView, IChatPrivateListener listener,
                                   OnBaseClickListener clickListener,
                                   OnBaseLongClickListener longClickListener) {
            // Null image options are fine here because the parent only loads avatars for received
            // rows.
            super(convertView, listener, null, clickListener, longClickListener);
            ivChatSendFailed = convertView.findViewById(R.id.ivChatSendFailed);
            ivChatSendFailed.setOnClickListener(clickListener);
        }

        @Override
        protected boolean isSend() {
            return true;
        }

        @Override
        public void onBindView(PrivateAbstractMessage info, int position, String
                avatarOfFriend, boolean isTranslate, String sysLanguage) {
            super.onBindView(info, position, avatarOfFriend, isTranslate, sysLanguage);
            // Tags the message so the shared click handler can pass it to onResendMessage.
            ivChatSendFailed.setTag(R.id.tag_0, info);
            PrivateAbstractMessage.Status status = info.getStatus();
            // The retry icon shows only on SEND_FAIL, and never for video-call start or end
            // messages. GONE removes the icon's space when hidden.
            switch (status) {
                case SEND_FAIL:
                    if (info instanceof PrivateVideoCallStartMessage || info instanceof PrivateVideoCallEndMessage) {
                        ivChatSendFailed.setVisibility(View.GONE);
                    } else {
                        ivChatSendFailed.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    ivChatSendFailed.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * Compact sent row. In simple mode, tips also come here.
     */
    private static class TextSendSimpleViewHolder extends TextReceiveSimpleViewHolder {

        private final View ivChatSendFailed;

        TextSendSimpleViewHolder(View convertView, IChatPrivateListener listener,
                                         OnBaseClickListener clickListener) {
            super(convertView, listener);
            ivChatSendFailed = convertView.findViewById(R.id.ivChatSendFailed);
            ivChatSendFailed.setOnClickListener(clickListener);
        }

        @Override
        protected boolean isSend() {
            return true;
        }

        @Override
        public void onBindView(PrivateAbstractMessage info, int position, String
                avatarOfFriend, boolean isTranslate, String sysLanguage) {
            super.onBindView(info, position, avatarOfFriend, isTranslate, sysLanguage);
            ivChatSendFailed.setTag(R.id.tag_0, info);
            PrivateAbstractMessage.Status status = info.getStatus();
            // Same rule as the full send holder, with tips excluded too. Here the hidden icon is
            // INVISIBLE, so it keeps its space and the row width does not change between states.
            switch (status) {
                case SEND_FAIL:
                    if (info instanceof PrivateVideoCallStartMessage ||
                            info instanceof PrivateVideoCallEndMessage ||
                            info instanceof PrivateTipTextMessage) {
                        ivChatSendFailed.setVisibility(View.INVISIBLE);
                    } else {
                        ivChatSendFailed.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    ivChatSendFailed.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    }

    /**
     * Full-size bubble for text and video-call messages in either direction. Because it is also
     * the base of the send holder, it checks isSend before wiring views used only by received
     * rows.
     */
    private static class TextReceiveViewHolder extends BaseChatHolder {

        private final BaseTextView tvChatTime;
        private final BaseEmojiTextView tvChatMessage;
        private final ImageView ivAvatar;
        private final ImageView ivChatVideoTag;
        private final DisplayImageOptions mOptions;
        private InfiniteRotateImageView ivTranslateLoading;

        TextReceiveViewHolder(View convertView, IChatPrivateListener listener,
                              DisplayImageOptions options,
                              OnBaseClickListener clickListener,
                              OnBaseLongClickListener longClickListener) {
            super(convertView, listener);
            mOptions = options;
            ivAvatar = convertView.findViewById(R.id.ivAvatar);
            // The avatar may be absent from the layout, hence the null check. Clicks are wired
            // only for received rows.
            if (ivAvatar != null && !isSend) {
                ivAvatar.setOnClickListener(clickListener);
            }

            ivChatVideoTag = convertView.findViewById(R.id.ivChatVideoTag);

            tvChatTime = convertView.findViewById(R.id.tvChatTime);
            tvChatMessage = convertView.findViewById(R.id.tvChatMessage);
            tvChatMessage.setOnLongClickListener(longClickListener);
            tvChatMessage.setLinkClickable(true);
            tvChatMessage.setMovementMethod(new BaseEmojiTextView.LocalLinkMovementMethod());
            // Links in the message are made clickable. The callback ignores empty URLs and
            // forwards the rest to onItemLinkClick.
            tvChatMessage.setOnLinkClickListener(url -> {
                if (TextUtils.isEmpty(url)) {
                    return;
                }
                if (listener != null) {
                    listener.onItemLinkClick(url);
                }
            });
            // The spinner is looked up only for received rows. For sent rows the field stays null
            // and the bind skips it.
            if (!isSend) {
                this.ivTranslateLoading = convertView.findViewById(R.id.ivTranslateLoading);
            }
        }

        @Override
        public void onBindView(PrivateAbstractMessage info, int position, String
                avatarOfFriend, boolean isTranslate, String sysLanguage) {
            // Runs the base step first (unread report and possible translation request), then
            // takes text and send time from the concrete message type. Video-call start and end
            // messages show their text with the video tag visible.
            super.onBindView(info, position, avatarOfFriend, isTranslate, sysLanguage);
            long sendTime = 0L;
            String text = "";
            boolean hasInfo = false;

            if (info instanceof PrivateTextMessage) {
                ivChatVideoTag.setVisibility(View.GONE);
                PrivateTextMessage infoTemp = (PrivateTextMessage) info;
                sendTime = infoTemp.getSendTime();
                // For a received text message with translation on, the stored translation is shown
                // only when it is not empty and its language equals sysLanguage. Example: "hello"
                // stored for "en" with sysLanguage "en" shows "hello". With sysLanguage "fr" the
                // original text shows while the base step has already asked again.
                if (!isSend && isTranslate) {
                    String translateTextContent = infoTemp.getTranslateTextContent();
                    if (TextUtils.isEmpty(translateTextContent) ||
                            !TextUtils.equals(infoTemp.getTranslateLanguage(), sysLanguage)) {
                        text = infoTemp.getText();
                    } else {
                        text = translateTextContent;
                    }
                } else {
                    text = infoTemp.getText();
                }
                hasInfo = true;
            } else if (info instanceof PrivateVideoCallStartMessage) {
                ivChatVideoTag.setVisibility(View.VISIBLE);
                PrivateVideoCallStartMessage infoTemp = (PrivateVideoCallStartMessage) info;
                sendTime = infoTemp.getSendTime();
                text = infoTemp.getText();
                hasInfo = true;
            } else if (info instanceof PrivateVideoCallEndMessage) {
                ivChatVideoTag.setVisibility(View.VISIBLE);
                PrivateVideoCallEndMessage infoTemp = (PrivateVideoCallEndMessage) info;
                sendTime = infoTemp.getSendTime();
                text = infoTemp.getText();
                hasInfo = true;
            }

            // The spinner mirrors status 1, which the base step may have just set on this bind.
            if (!this.isSend && this.ivTranslateLoading != null) {
                int translateStatus = info.getTranslateStatus();
                if (translateStatus == 1) {
                    this.ivTranslateLoading.setVisibility(View.VISIBLE);
                } else {
                    this.ivTranslateLoading.setVisibility(View.GONE);
                }
            }

            if (hasInfo) {
                tvChatMessage.setText(text);
                tvChatMessage.setTag(R.id.tag_0, info);
                // The time is formatted against ServerTime's current value, not the device clock.
                tvChatTime.setText(TimeFormat.getCommonFormatTime(sendTime, ServerTime.getServerTimeMillisByLocal()));
                if (ivAvatar != null && !isSend) {
                    BaseUserEntity sender = info.getSender();
                    String avatarSmall = "";
                    // The avatar override wins when not empty. Otherwise the sender's avatar is
                    // used, or an empty string if there is no sender. The sender, possibly null,
                    // is tagged for the click handler.
                    if (TextUtils.isEmpty(avatarOfFriend)) {
                        if (sender != null) {
                            avatarSmall = sender.getAvatar();
                        }
                    } else {
                        avatarSmall = avatarOfFriend;
                    }

                    ImageLoader.getInstance().displayImage(avatarSmall, ivAvatar, this.mOptions);
                    ivAvatar.setTag(R.id.tag_0, sender);
                }

                // Visibility is reset both ways because one holder is reused for different
                // messages of the same view type.
                if (tvChatMessage.getVisibility() != View.VISIBLE) {
                    tvChatMessage.setVisibility(View.VISIBLE);
                }
            } else {
                // Any other message class hides both the text and the video tag.
                if (tvChatMessage.getVisibility() != View.GONE) {
                    tvChatMessage.setVisibility(View.GONE);
                }

                if (ivChatVideoTag.getVisibility() != View.GONE) {
                    ivChatVideoTag.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Compact row for text and tip messages. On received rows the text is prefixed with the
     * sender's nickname.
     */
    private static class TextReceiveSimpleViewHolder extends BaseChatHolder {

        private final BaseEmojiTextView tvChatMessage;
        private InfiniteRotateImageView ivTranslateLoading;

        TextReceiveSimpleViewHolder(View convertView, IChatPrivateListener listener) {
            super(convertView, listener);
            tvChatMessage = convertView.findViewById(R.id.tvChatMessage);
            if (!isSend) {
                this.ivTranslateLoading = convertView.findViewById(R.id.ivTranslateLoading);
            }
        }

        @Override
        public void onBindView(PrivateAbstractMessage info, final int position, String
                avatarOfFriend, boolean isTranslate, String sysLanguage) {
            super.onBindView(info, position, avatarOfFriend, isTranslate, sysLanguage);
            String text = "";
            boolean hasInfo = false;

            if (info instanceof PrivateTextMessage) {
                PrivateTextMessage infoTemp = (PrivateTextMessage) info;
                // Same translation choice as the full receive holder: the stored translation is
                // shown only when non-empty and in sysLanguage.
                if (!isSend && isTranslate) {
                    String translateTextContent = infoTemp.getTranslateTextContent();
                    if (TextUtils.isEmpty(translateTextContent) ||
                            !TextUtils.equals(infoTemp.getTranslateLanguage(), sysLanguage)) {
                        text = infoTemp.getText();
                    } else {
                        text = translateTextContent;
                    }
                } else {
                    text = infoTemp.getText();
                }
                hasInfo = true;
            } else if (info instanceof PrivateTipTextMessage) {
                text = ((PrivateTipTextMessage) info).getText();
                hasInfo = true;
            }

            if (!this.isSend && this.ivTranslateLoading != null) {
                int translateStatus = info.getTranslateStatus();
                if (translateStatus == 1) {
                    this.ivTranslateLoading.setVisibility(View.VISIBLE);
                } else {
                    this.ivTranslateLoading.setVisibility(View.GONE);
                }
            }

            if (hasInfo) {
                if (isSend) {
                    tvChatMessage.setText(text);
                } else {
                    // A received row is rebuilt as "nickname:" followed by the message. The prefix
                    // is bold and drawn in color_ffcc32.
                    BaseUserEntity sender = info.getSender();
                    if (sender != null) {
                        final SpannableStringBuilder span = new SpannableStringBuilder(sender.getNickname());
                        span.append(":");
                        final int color = ContextCompat.getColor(tvChatMessage.getContext(), R.color.color_ffcc32);
                        final ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
                        final StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
                        // The spans are set before the message is appended and are
                        // EXCLUSIVE_EXCLUSIVE, so they cover only the prefix. Nickname "Ann" gives
                        // spans over 0..4 ("Ann:"), and the appended text stays unstyled.
                        span.setSpan(colorSpan, 0, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        span.setSpan(boldSpan, 0, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        span.append(text);
                        tvChatMessage.setText(span);
                    }
                }

                if (tvChatMessage.getVisibility() != View.VISIBLE) {
                    tvChatMessage.setVisibility(View.VISIBLE);
                }
            } else {
                if (tvChatMessage.getVisibility() != View.GONE) {
                    tvChatMessage.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Row for tip messages in full mode, and the fallback for unmatched codes. Its bind does not
     * call the base step, so it never reports unread or requests translation.
     */
    private static class TextForbiddenHolder extends BaseChatHolder {

        private final BaseEmojiTextView tvChatMessage;

        TextForbiddenHolder(View view, IChatPrivateListener listener,
                            OnBaseLongClickListener longClickListener) {
            super(view, listener);
            tvChatMessage = view.findViewById(R.id.tvChatMessage);
            tvChatMessage.setOnLongClickListener(longClickListener);
        }

        @Override
        protected void onBindView(PrivateAbstractMessage message, int position,
                                  String avatarOfFriend, boolean isTranslate, String
                                          sysLanguage) {
            // Non-tip messages leave the view as it was. A tip with empty text shows a fixed hint
            // string resource instead.
            if (message instanceof PrivateTipTextMessage) {
                String text = ((PrivateTipTextMessage) message).getText();
                // The tag lets the long-click handler pass the tip to onMessageLongClick.
                tvChatMessage.setTag(R.id.tag_0, message);
                if (!TextUtils.isEmpty(text)) {
                    tvChatMessage.setText(text);
                } else {
                    int textRes = R.string.chat_message_forbidden_by_target_user_hint;
                    tvChatMessage.setText(textRes);
                }
            }
        }
    }

    /**
     * Sent burn-after-read message. Send time, time left and amount are computed once per bind; no
     * timer runs here.
     */
    private static class TextSendBurnReadViewHolder extends BaseChatHolder {

        private final BaseTextView tvChatTime;
        private final BaseTextView tvBurnReadExpireDate;
        private final BaseTextView tvBurnReadPrice;

        TextSendBurnReadViewHolder(View convertView, IChatPrivateListener listener) {
            super(convertView, listener);
            tvChatTime = convertView.findViewById(R.id.tvChatTime);
            tvBurnReadExpireDate = convertView.findViewById(R.id.tvBurnReadExpireDate);
            tvBurnReadPrice = convertView.findViewById(R.id.tvBurnReadPrice);
        }

        @Override
        protected void onBindView(PrivateAbstractMessage message, int position, String avatarOfFriend, boolean isTranslate, String sysLanguage) {
            super.onBindView(message, position, avatarOfFriend, isTranslate, sysLanguage);

            if (message instanceof PrivateBurnReadMessage) {
                final PrivateBurnReadMessage tempMess = (PrivateBurnReadMessage) message;
                // Remaining time is the expiry date minus current server time. An expiry 10,000 ms
                // ahead gives 10000, which is shown through formatDurationMillisWithHour.
                long validity = tempMess.getExpireDate() - HelperUtil.App().getServerTimeMillisByLocal();
                tvChatTime.setText(TimeFormat.getCommonFormatTime(message.getSendTime(), ServerTime.getServerTimeMillisByLocal()));
                tvBurnReadExpireDate.setText(TimeFormat.formatDurationMillisWithHour(validity));
                tvBurnReadPrice.setText(String.valueOf(tempMess.getAmount()));
            }
        }

        @Override
        protected boolean isSend() {
            return true;
        }
    }

    /**
     * Received burn-after-read card with price, a live countdown and an action button. The card's
     * look depends on whether the message is bought, read or expired. isSend is false, so the base
     * step reports it while unread.
     */
    private static class TextSendBurnReceiveViewHolder extends BaseChatHolder {

        private final BaseTextView tvChatTime;
        private final ImageView ivAvatar;
        private final BaseTextView tvBurnReadExpireDate;
        private final BaseTextView tvBurnReadPrice;
        private final ImageView ivBurnReadBg;
        private final LinearLayout llBurnReadBtn;
        private final ConstraintLayout clBurnReadRoot;
        private final BaseTextView tvBurnReadTitle;
        private final BaseTextView tvBurnReadDesc;
        private final BaseTextView tvBurnReadPriceDesc;
        private final ImageView ivBurnReadCenterIcon;
        private final ImageView ivBurnReadCenterIconDestroy;
        private final DisplayImageOptions mOptions;
        private final SparseArray<CountDownTimer> countDownMap;
        /**
         * Timer for the message currently bound. It is cancelled at the next bind, so this holder
         * runs at most one countdown.
         */
        public CountDownTimer countDownTimer;

        private final OnBaseClickListener clickListener;

        TextSendBurnReceiveViewHolder(View convertView,
                                      IChatPrivateListener listener,
                                      DisplayImageOptions options,
                                      OnBaseClickListener clickListener,
                                      SparseArray<CountDownTimer> countDownMap) {
            super(convertView, listener);
            clBurnReadRoot = convertView.findViewById(R.id.clBurnReadRoot);
            tvChatTime = convertView.findViewById(R.id.tvChatTime);
            ivAvatar = convertView.findViewById(R.id.ivAvatar);
            tvBurnReadExpireDate = convertView.findViewById(R.id.tvBurnReadExpireDate);
            tvBurnReadPrice = convertView.findViewById(R.id.tvBurnReadPrice);
            llBurnReadBtn = convertView.findViewById(R.id.llBurnReadBtn);

            tvBurnReadTitle = convertView.findViewById(R.id.tvBurnReadTitle);
            tvBurnReadDesc = convertView.findViewById(R.id.tvBurnReadDesc);
            tvBurnReadPriceDesc = convertView.findViewById(R.id.tvBurnReadPriceDesc);
            ivBurnReadCenterIcon = convertView.findViewById(R.id.ivBurnReadCenterIcon);
            ivBurnReadBg = convertView.findViewById(R.id.ivBurnReadBg);
            ivBurnReadCenterIconDestroy = convertView.findViewById(R.id.ivBurnReadCenterIconDestroy);

            mOptions = options;
            this.clickListener = clickListener;
            this.countDownMap = countDownMap;

            // Button clicks go to the shared handler, which reads the message and position tags
            // set in bind.
            llBurnReadBtn.setOnClickListener(clickListener);

            // Clips the card to a rounded rectangle with a 5 dp radius, computed from the view's
            // size each time the outline is queried. setClipToOutline makes the clip take effect.
            clBurnReadRoot.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    int width = view.getWidth();
                    int height = view.getHeight();

                    int radius = DipPxConversion.dip2px(view.getContext(), 5.0F);

                    outline.setRoundRect(0, 0, width, height, radius);
                }
            });
            clBurnReadRoot.setClipToOutline(true);
        }

        @Override
        protected void onBindView(final PrivateAbstractMessage message, int position, String avatarOfFriend, boolean isTranslate, String sysLanguage) {
            super.onBindView(message, position, avatarOfFriend, isTranslate, sysLanguage);

            if (message instanceof PrivateBurnReadMessage) {
                // The position is stored as of this bind and is what onBurnReadBtnClick receives.
                llBurnReadBtn.setTag(R.id.tag_1, position);
                llBurnReadBtn.setTag(R.id.tag_0, message);
                final PrivateBurnReadMessage tempMess = (PrivateBurnReadMessage) message;

                // Milliseconds left until expiry by server time. Zero or less counts as expired
                // both here and in dealUi.
                final long validity = tempMess.getExpireDate() - HelperUtil.App().getServerTimeMillisByLocal();
                tvChatTime.setText(TimeFormat.getCommonFormatTime(message.getSendTime(), ServerTime.getServerTimeMillisByLocal()));

                tvBurnReadExpireDate.setText(TimeFormat.formatDurationMillisWithHour(validity));
                tvBurnReadPrice.setText(String.valueOf(tempMess.getAmount()));
                // dealUi runs before the timer decision because the timer starts only if dealUi
                // left the expiry text VISIBLE. That happens only for an unread message with time
                // left.
                dealUi(tempMess, validity);
                if (null != ivAvatar && !this.isSend) {
                    //显示头像
                    BaseUserEntity sender = message.getSender();
                    String avatarSmall = "";
                    if (!TextUtils.isEmpty(avatarOfFriend)) {
                        avatarSmall = avatarOfFriend;
                    } else {
                        if (null != sender) {
                            avatarSmall = sender.getAvatar();
                        }
                    }
                    ImageLoader.getInstance().displayImage(avatarSmall, ivAvatar, this.mOptions);
                    ivAvatar.setTag(R.id.tag_0, sender);
                    // Here the avatar listener is set on every bind, while the text holder sets it
                    // once in its constructor.
                    ivAvatar.setOnClickListener(clickListener);
                }

                // Holders are recycled, so the previous message's countdown must stop before a new
                // one starts; otherwise it would keep rewriting this row's expiry text.
                if (null != countDownTimer) {
                    countDownTimer.cancel();
                }
                if (validity > 0 && tvBurnReadExpireDate.getVisibility() == View.VISIBLE) {
                    // Ticks once a second starting from the remaining time. When it ends, the card
                    // is redrawn in the expired state by passing 0 as validity to dealUi for the
                    // message captured at this bind.
                    countDownTimer = new CountDownTimer(validity, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            tvBurnReadExpireDate.setText(TimeFormat.formatDurationMillisWithHour(millisUntilFinished));
                        }

                        @Override
                        public void onFinish() {
                            dealUi((PrivateBurnReadMessage) message, 0);
                        }
                    }.start();
                    // Keyed by this holder's expiry view, so the entry replaces this holder's
                    // previous timer and cancelAllTimers can reach the running one.
                    countDownMap.put(tvBurnReadExpireDate.hashCode(), countDownTimer);
                } else {
                    dealUi(tempMess, validity);
                }
            }
        }

        /**
         * Sets every part of the card for one of five states. Bought and read shows the destroyed
         * icon with no button. Bought and unread shows a read prompt while time remains, otherwise
         * an expired notice. Not bought shows price and unlock prompt while time remains,
         * otherwise an expired notice. Each branch sets visibility explicitly because the holder
         * is reused across messages.
         */
        private void dealUi(PrivateBurnReadMessage tempMess, long validity) {
            if (tempMess.isBuy()) {
                if (tempMess.isRead()) {
                    tvBurnReadExpireDate.setVisibility(View.INVISIBLE);
                    ivBurnReadCenterIconDestroy.setVisibility(View.VISIBLE);
                    tvBurnReadPrice.setVisibility(View.GONE);
                    ivBurnReadCenterIcon.setVisibility(View.GONE);
                    tvBurnReadTitle.setVisibility(View.GONE);
                    tvBurnReadDesc.setVisibility(View.GONE);
                    tvBurnReadPriceDesc.setVisibility(View.GONE);
                    // A color resource is loaded as a drawable to give the flat background that
                    // the expired states also use.
                    ivBurnReadBg.setImageDrawable(ContextCompat.getDrawable(ivBurnReadBg.getContext(),
                            R.color.color_dfdfdf));
                    llBurnReadBtn.setVisibility(View.GONE);
                } else {
                    // Bought but not yet read: the price is hidden and the prompt and button stay
                    // while time remains.
                    if (validity > 0) {
                        tvBurnReadExpireDate.setVisibility(View.VISIBLE);
                        ivBurnReadCenterIconDestroy.setVisibility(View.GONE);
                        tvBurnReadPrice.setVisibility(View.GONE);
                        ivBurnReadCenterIcon.setVisibility(View.VISIBLE);
                        ivBurnReadCenterIcon.setImageResource(com.video.chat2c.R.drawable.burn_read_img);
                        tvBurnReadTitle.setVisibility(View.VISIBLE);
                        tvBurnReadTitle.setText(R.string.burn_read_send_secret_message);
                        tvBurnReadDesc.setVisibility(View.VISIBLE);
                        tvBurnReadDesc.setText(R.string.burn_read_send_burn_after_reading);
                        tvBurnReadPriceDesc.setVisibility(View.VISIBLE);
                        tvBurnReadPriceDesc.setText(R.string.burn_read_send_read);
                        ivBurnReadBg.setImageResource(com.video.chat2c.R.drawable.burn_read_bg);
                        llBurnReadBtn.setVisibility(View.VISIBLE);
                    } else {
                        tvBurnReadExpireDate.setVisibility(View.INVISIBLE);
                        ivBurnReadCenterIconDestroy.setVisibility(View.GONE);
                        ivBurnReadCenterIcon.setVisibility(View.VISIBLE);
                        ivBurnReadCenterIcon.setImageResource(com.video.chat2c.R.drawable.burn_read_img);
                        tvBurnReadTitle.setVisibility(View.GONE);
                        tvBurnReadDesc.setVisibility(View.VISIBLE);
                        tvBurnReadDesc.setText(R.string.burn_read_send_message_has_expired);
                        ivBurnReadBg.setImageDrawable(ContextCompat.getDrawable(ivBurnReadBg.getContext(),
                                R.color.color_dfdfdf));
                        llBurnReadBtn.setVisibility(View.GONE);
                    }
                }
            } else {
                // Not bought: with time left, the price and the unlock prompt are shown along with
                // the button.
                if (validity > 0) {
                    tvBurnReadExpireDate.setVisibility(View.VISIBLE);
                    ivBurnReadCenterIconDestroy.setVisibility(View.GONE);
                    tvBurnReadPrice.setVisibility(View.VISIBLE);
                    ivBurnReadCenterIcon.setVisibility(View.VISIBLE);
                    ivBurnReadCenterIcon.setImageResource(com.video.chat2c.R.drawable.burn_read_img);
                    tvBurnReadTitle.setVisibility(View.VISIBLE);
                    tvBurnReadTitle.setText(R.string.burn_read_send_secret_message);
                    tvBurnReadDesc.setVisibility(View.VISIBLE);
                    tvBurnReadDesc.setText(R.string.burn_read_send_burn_after_reading);
                    tvBurnReadPriceDesc.setVisibility(View.VISIBLE);
                    tvBurnReadPriceDesc.setText(R.string.burn_read_send_unlock);
                    ivBurnReadBg.setImageResource(com.video.chat2c.R.drawable.burn_read_bg);
                    llBurnReadBtn.setVisibility(View.VISIBLE);
                } else {
                    tvBurnReadExpireDate.setVisibility(View.INVISIBLE);
                    ivBurnReadCenterIconDestroy.setVisibility(View.GONE);
                    tvBurnReadPrice.setVisibility(View.INVISIBLE);
                    ivBurnReadCenterIcon.setVisibility(View.VISIBLE);
                    ivBurnReadCenterIcon.setImageResource(com.video.chat2c.R.drawable.burn_read_img);
                    tvBurnReadTitle.setVisibility(View.GONE);
                    // The title text is cleared as well as hidden in this state only.
                    tvBurnReadTitle.setText("");
                    tvBurnReadDesc.setVisibility(View.VISIBLE);
                    tvBurnReadDesc.setText(R.string.burn_read_send_message_has_expired);
                    tvBurnReadPriceDesc.setVisibility(View.VISIBLE);
                    tvBurnReadPriceDesc.setText(R.string.burn_read_send_unlock);
                    ivBurnReadBg.setImageDrawable(ContextCompat.getDrawable(ivBurnReadBg.getContext(),
                            R.color.color_dfdfdf));
                    llBurnReadBtn.setVisibility(View.GONE);
                }
            }
        }

        @Override
        protected boolean isSend() {
            return false;
        }
    }

    /**
     * Compact placeholder for burn-after-read messages in both directions in simple mode. It never
     * shows the content, only a fixed text resource in color_ffcc32. isSend is true, so the base
     * step does nothing.
     */
    private static class TextBurnReadSimpleViewHolder extends BaseChatHolder {
        private final BaseEmojiTextView tvChatMessage;

        TextBurnReadSimpleViewHolder(View convertView, IChatPrivateListener listener) {
            super(convertView, listener);
            tvChatMessage = convertView.findViewById(R.id.tvChatMessage);
        }

        @Override
        public void onBindView(PrivateAbstractMessage info, final int position, String
                avatarOfFriend, boolean isTranslate, String sysLanguage) {
            super.onBindView(info, position, avatarOfFriend, isTranslate, sysLanguage);
            tvChatMessage.setTextColor(ContextCompat.getColor(tvChatMessage.getContext(), R.color.color_ffcc32));
            tvChatMessage.setText(tvChatMessage.getContext().getString(R.string.text_secret_message_content));
        }

        @Override
        protected boolean isSend() {
            return true;
        }
    }
}
