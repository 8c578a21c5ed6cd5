/*
 * Runs a one-to-one chat screen: a header with the other user's profile, online dot and prices, a
 * pull-to-refresh message list, and a bottom bar for input, sending, video calling and
 * translation. As the view half of an MVP pair, it hands every click, list-item callback and
 * pull-down to the presenter. The presenter answers through the onReceived methods, which redraw
 * the header, replace, prepend, append, update or delete list items, and resize the list for the
 * soft keyboard. The layout manager and adapter created in initViews are shared by those
 * callbacks, so initViews has to run before any callback that uses them.
 */
package com.video.chat.controller.activity.chat;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.image.ImageLoaderManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.video.chat.baseui.base.BaseTextView;
import com.video.chat.baseui.base.OnBaseClickListener;
import com.video.chat.baseui.base.StateFrameLayout;
import com.video.chat.baseui.base.mvp.BaseMVPFrameActivity;
import com.video.chat.baseui.pullToRefresh.PullToRefreshBase;
import com.video.chat.baseui.pullToRefresh.PullToRefreshRecyclerView;
import com.video.chat.baseui.tools.hint.dialog.DialogConfig;
import com.video.chat.baseui.tools.hint.dialog.DialogHint;
import com.video.chat.controller.adapter.chat.ChatPrivateDetailAdapter;
import com.video.chat.data.entity.BaseUserEntity;
import com.video.chat.data.user.UserDataManager;
import com.video.chat.module.im.message.AbsConversationMessage;
import com.video.chat.module.im.message.PrivateAbstractMessage;
import com.video.chat.module.im.message.PrivateBurnReadMessage;
import com.video.chat.module.user.entity.UserInformationInfo;
import com.video.chat.tool.helper.HelperUtil;
import com.video.chat.util.ToastUtils;
import com.video.chat.util.sysbar.StatusBarUtil;
import com.yikt.tc.R;

import java.util.List;

public class ChatDetailActivity extends BaseMVPFrameActivity<ChatDetailContract.IPresenter,
        ChatDetailContract.IModel> implements ChatDetailContract.IView {

    private View titleView;
    private ImageView ivBackView;
    private ImageView ivAvatar;
    private ImageView ivOnlineState;
    private BaseTextView tvNickname;
    private LinearLayout llNormalUser;
    private BaseTextView tvAge;
    private ImageView ivCountry;
    private ImageView ivGender;
    private BaseTextView tvAnchorChatPrice;
    private ImageView ivSendChatPrice;
    private BaseTextView tvForbadeHint;
    private ImageView ivChatMore;

    /**
     * Starts in whatever state the layout gives it and is switched to the content state each time
     * a first or older page of messages arrives.
     */
    private StateFrameLayout stateFrameLayout;
    private PullToRefreshRecyclerView ptrRecyclerView;
    private ChatPrivateDetailAdapter mChatPrivateDetailAdapter;

    private ImageView ivVideoChat;
    private BaseTextView tvInputView;
    private BaseTextView tvSendChatPrice;
    private LinearLayout llSendView;
    private BaseTextView tvTranslate;

    /**
     * Inner RecyclerView of the pull-to-refresh wrapper; its bottom margin is changed to make room
     * for the soft keyboard.
     */
    private RecyclerView refreshableView;
    /**
     * Kept as a field because it is used both to scroll and to ask which item is fully visible at
     * the bottom.
     */
    private LinearLayoutManager mLayoutManager;

    /**
     * Starts the chat with the given user, who travels in the intent under the key
     * base_user_entity.
     */
    public static void open(Activity activity, BaseUserEntity user) {
        Intent intent = new Intent();
        intent.putExtra("base_user_entity", user);
        intent.setClass(activity, ChatDetailActivity.class);
        // CLEAR_TOP closes activities above an existing instance of this screen in the task, so
        // opening a chat from deeper screens does not stack a second chat on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    @Override
    protected ChatDetailContract.IPresenter providePresenter() {
        return new ChatDetailPresenter();
    }

    @Override
    protected ChatDetailContract.IModel provideModel() {
        return new ChatDetailModel();
    }

    @Override
    protected void initViews() {
        StatusBarUtil.setStatusBarMode(this, R.color.white);
        // The layout must be set before the findViewById calls below, or they would all return
        // null.
        setContentView(R.layout.activity_chat);

        titleView = findViewById(R.id.titleView);
        ivBackView = findViewById(R.id.ivBackView);
        ivAvatar = findViewById(R.id.ivAvatar);
        ivOnlineState = findViewById(R.id.ivOnlineState);
        tvNickname = findViewById(R.id.tvNickname);
        llNormalUser = findViewById(R.id.llNormalUser);
        tvAge = findViewById(R.id.tvAge);
        ivCountry = findViewById(R.id.ivCountry);
        ivGender = findViewById(R.id.ivGender);
        tvAnchorChatPrice = findViewById(R.id.tvAnchorChatPrice);
        ivSendChatPrice = findViewById(R.id.ivSendChatPrice);
        tvForbadeHint = findViewById(R.id.tvForbadeHint);
        ivChatMore = findViewById(R.id.ivChatMore);

        stateFrameLayout = findViewById(R.id.stateFrameLayout);
        ptrRecyclerView = findViewById(R.id.ptrRecyclerView);
        // Pulling down from the top asks the presenter for older history; pull-up does nothing,
        // and whether pulling is allowed at all is set later through setMode.
        ptrRecyclerView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<RecyclerView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<RecyclerView> refreshView) {
                mPresenter.loadMorePrivateMessages();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<RecyclerView> refreshView) {

            }
        });
        refreshableView = ptrRecyclerView.getRefreshableView();
        // Vertical and not reversed, so the newest message sits at the last adapter position;
        // scrollToBottom and the auto-scroll check in onReceivedMessageInserted rely on this.
        mLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        refreshableView.setLayoutManager(mLayoutManager);

        // Most item callbacks go straight to the presenter; only the burn-after-read button is
        // decided here, against server time and the user's gold.
        mChatPrivateDetailAdapter = new ChatPrivateDetailAdapter(new ChatPrivateDetailAdapter.IChatPrivateListener() {

            @Override
            public void onUnreadMessageDisplayed(PrivateAbstractMessage msg) {
                mPresenter.updateMessageReadStatus(msg);
            }

            @Override
            public void onResendMessage(PrivateAbstractMessage msg) {
                mPresenter.onResendMessage(msg);
            }

            @Override
            public void onOpenAnchorDetail(BaseUserEntity baseUserEntity) {
                mPresenter.onEnterAnchorDetail(baseUserEntity);
            }

            @Override
            public void onMessageLongClick(PrivateAbstractMessage item, View anchor) {
                mPresenter.onMessageLongClick(item, anchor);
            }

            @Override
            public void onItemLinkClick(String link) {
                mPresenter.onItemLinkClick(link);
            }

            @Override
            public void onItemClick(PrivateAbstractMessage item) {
            }

            @Override
            public void translateText(PrivateAbstractMessage item) {
                mPresenter.translateText(item);
            }

            @Override
            public void onBurnReadBtnClick(PrivateBurnReadMessage item, int position) {
                // Expiry is measured against the server clock mapped to local time, not the raw
                // device clock. An expired message only shows a dialog and redraws its row.
                if (item.getExpireDate() < HelperUtil.App().getServerTimeMillisByLocal()) {
                    showTipAndRefreshAdapter(position);
                    return;
                }

                // A bought message is opened only while still unread; a bought, already read
                // message ignores the tap.
                if (item.isBuy()){
                    if (!item.isRead()){
                       mPresenter.openBurnRead(item);
                    }
                    return;
                }
                // Buying is blocked only when the price is strictly greater than the gold balance:
                // with an amount of 50, a balance of 30 opens recharge, while a balance of exactly
                // 50 goes on to buy.
                if (item.getAmount() > UserDataManager.ins().getGold()) {
                    mPresenter.openRechargeNoDiscount();
                } else {
                    mPresenter.buyBurnReadMsg(item, position);
                }
            }
        });
        refreshableView.setAdapter(mChatPrivateDetailAdapter);

        ivVideoChat = findViewById(R.id.ivVideoChat);
        tvInputView = findViewById(R.id.tvInputView);
        tvSendChatPrice = findViewById(R.id.tvSendChatPrice);
        llSendView = findViewById(R.id.llSendView);
        tvTranslate = findViewById(R.id.tvTranslate);

        initListener();
    }

    /**
     * Every clickable view shares one listener that dispatches on view id. It is called at the end
     * of initViews, after all the lookups, so none of the views is null here.
     */
    private void initListener() {
        titleView.setOnClickListener(mOnBaseClickListener);
        ivBackView.setOnClickListener(mOnBaseClickListener);
        ivAvatar.setOnClickListener(mOnBaseClickListener);
        ivChatMore.setOnClickListener(mOnBaseClickListener);
        ivVideoChat.setOnClickListener(mOnBaseClickListener);
        tvInputView.setOnClickListener(mOnBaseClickListener);
        llSendView.setOnClickListener(mOnBaseClickListener);
        // The translate row is only looked up to attach the listener; the label inside it is kept
        // in tvTranslate.
        findViewById(R.id.llTranslate).setOnClickListener(mOnBaseClickListener);
    }

    private final OnBaseClickListener mOnBaseClickListener = new OnBaseClickListener() {

        @Override
        public void onBaseClick(View view) {
            // Guards the id switch against a null view.
            if (view == null) {
                return;
            }

            switch (view.getId()) {
                case R.id.titleView:
                    mPresenter.onUserTitleClick();
                    break;
                case R.id.ivBackView:
                    // Back closes the screen directly without telling the presenter.
                    finish();
                    break;
                case R.id.ivAvatar:
                    mPresenter.onUserAvatarClick();
                    break;
                case R.id.ivChatMore:
                    mPresenter.onChatMoreClick();
                    break;
                case R.id.ivVideoChat:
                    mPresenter.onOpenCallVideoChat();
                    break;
                case R.id.tvInputView:
                    mPresenter.onOpenInputView();
                    break;
                case R.id.llSendView:
                    mPresenter.onSendMessage();
                    break;
                case R.id.llTranslate:
                    mPresenter.switchTranslate();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void initData() {
        // Passing -1 shows a blank price until real data arrives, because onReceivedSendChatPrice
        // prints nothing for negative prices. A remaining free-message count is still shown.
        onReceivedSendChatPrice(-1);
    }

    @Override
    public void onReceivedTargetUserInformation(UserInformationInfo userInformationInfo) {
        // A null result leaves the header as it was.
        if (userInformationInfo == null) {
            return;
        }

        updateUserInfo(userInformationInfo.getUser());

        // The header shows the video price with its unit, while the chat price per message goes to
        // the send bar.
        tvAnchorChatPrice.setText(getString(R.string.chat_message_price,
                userInformationInfo.getVideoSalary(),
                userInformationInfo.getVideoSalaryUnit()));
        onReceivedSendChatPrice(userInformationInfo.getChatSalary());

        /**
         * 获取在线状态
         * online 空闲
         * chatting 忙碌
         * offline 离线
         * working:开播
         */
        String status = userInformationInfo.getStatus();
        // With no status the online dot keeps its current image.
        if (status == null) {
            return;
        }
        // Only working and chatting get their own dot images (codes 0 and 1). Online, offline and
        // any unknown status reach codes 3, 2 and -1, which showImageView draws with the same
        // default image.
        switch (status) {
            case "online":
                showImageView(3);
                break;
            case "working":
                showImageView(0);
                break;
            case "offline":
                showImageView(2);
                break;
            case "chatting":
                showImageView(1);
                break;
            default:
                showImageView(-1);
                break;
        }
    }

    /**
     * Codes 0 and 1 pick distinct images; 2, 3 and any other value share the default image.
     */
    private void showImageView(int state) {
        switch (state) {
            case 0:
                ivOnlineState.setImageResource(R.drawable.shape_oval_solid_78ff3c_size_10dp);
                break;
            case 1:
                ivOnlineState.setImageResource(R.drawable.shape_oval_solid_ff2424_size_10dp);
                break;
            case 2:
            case 3:
            default:
                ivOnlineState.setImageResource(R.drawable.shape_oval_solid_989898_size_10dp);
                break;
        }
    }

    /**
     * This overload only refreshes the profile fields; prices and the online dot are left
     * untouched.
     */
    @Override
    public void onReceivedTargetUserInformation(BaseUserEntity targetUser) {
        updateUserInfo(targetUser);
    }

    /**
     * Ignores a null user. Otherwise it fills name, age, avatar, flag and gender and passes the
     * avatar URL on to the adapter.
     */
    private void updateUserInfo(BaseUserEntity targetUser) {
        if (null == targetUser) {
            return;
        }

        tvNickname.setText(targetUser.getNickname());
        tvAge.setText(String.valueOf(targetUser.getAge()));

        // The avatar is drawn as a circle, with the round default profile image as the builder's
        // drawable.
        ImageLoader.getInstance().displayImage(targetUser.getAvatar(), ivAvatar,
                ImageLoaderManager.getBuilder(com.video.chat2c.R.drawable.profile_default_round).displayer(new CircleBitmapDisplayer()).build());

        // The flag is hidden when the user has no country code or when no icon URL is found for
        // it.
        String country_code = targetUser.getCountry();
        if (!TextUtils.isEmpty(country_code)) {
            String countryDrawableUrl = HelperUtil.App().getCountryIcon(country_code);
            if (!TextUtils.isEmpty(countryDrawableUrl)) {
                ivCountry.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(countryDrawableUrl, ivCountry);
            } else {
                ivCountry.setVisibility(View.GONE);
            }
        } else {
            ivCountry.setVisibility(View.GONE);
        }

        ivGender.setImageResource(targetUser.isMale() ? com.video.chat2c.R.drawable.public_male : com.video.chat2c.R.drawable.public_female);

        // The adapter is given the other user's avatar URL as well.
        mChatPrivateDetailAdapter.updateTargetAvatar(targetUser.getAvatar());
    }

    /**
     * Replaces the whole list and jumps to the newest message. Pull-down stays enabled only while
     * the presenter reports older messages remain.
     */
    @Override
    public void onReceivedMessages(List<AbsConversationMessage> msgList, boolean hasMoreMsg) {
        mChatPrivateDetailAdapter.setData(msgList);
        scrollToBottom();

        stateFrameLayout.setState(StateFrameLayout.STATE_CONTENT);
        if (hasMoreMsg) {
            ptrRecyclerView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        } else {
            ptrRecyclerView.setMode(PullToRefreshBase.Mode.DISABLED);
        }
    }

    @Override
    public void onReceivedMoreMessages(List<AbsConversationMessage> msgList, boolean hasMoreMsg) {
        // The refresh spinner is ended before the older page is put on top. The list is not
        // scrolled, so the reader stays near where they pulled.
        ptrRecyclerView.onRefreshComplete();
        mChatPrivateDetailAdapter.appendTop(msgList);

        stateFrameLayout.setState(StateFrameLayout.STATE_CONTENT);
        if (hasMoreMsg) {
            ptrRecyclerView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        } else {
            ptrRecyclerView.setMode(PullToRefreshBase.Mode.DISABLED);
        }
    }

    @Override
    public void onReceivedMessageInserted(PrivateAbstractMessage msg, boolean promiseScrollDown) {
        // Unless the presenter forces a scroll, the list follows the new message only if the user
        // was already looking at the last item.
        boolean scrollDown = promiseScrollDown;
        if (!scrollDown) {
            // Checked before appending, because afterwards the item count has grown. With 10 items
            // and index 9 fully visible, 9 == 10 - 1, so the list scrolls; at index 6 it stays
            // put.
            int lastVisibleIndex = mLayoutManager.findLastCompletelyVisibleItemPosition();
            scrollDown = lastVisibleIndex == mChatPrivateDetailAdapter.getItemCount() - 1;
        }

        mChatPrivateDetailAdapter.appendItem(msg);

        if (scrollDown) {
            scrollToBottom();
        }
    }

    @Override
    public void onReceivedMessageDeleted(PrivateAbstractMessage msg) {
        mChatPrivateDetailAdapter.deleteItem(msg);
    }

    @Override
    public void onReceivedMessageStatusUpdated(PrivateAbstractMessage msg) {
        mChatPrivateDetailAdapter.updateItem(msg);
    }

    @Override
    public void onReceivedSavedTextChanged(String savedText) {
        tvInputView.setText(savedText);
    }

    /**
     * Exactly one of the normal profile row and the blocked hint is visible after this call.
     */
    @Override
    public void onReceivedBlackStatusChanged(boolean blacked, boolean showTip) {
        if (showTip) {
            ToastUtils.showShortToast(R.string.str_operation_success);
        }

        if (blacked) {
            llNormalUser.setVisibility(View.GONE);
            tvForbadeHint.setVisibility(View.VISIBLE);
        } else {
            llNormalUser.setVisibility(View.VISIBLE);
            tvForbadeHint.setVisibility(View.GONE);
        }
    }

    @Override
    public void onReceivedSoftKeyboardStatusChanged(int softKeyboardHeight, boolean scrollDown) {
        // The keyboard callback can arrive before initViews has found the list; that case is
        // ignored.
        if (null == refreshableView) {
            return;
        }

        ViewGroup.LayoutParams layoutParams = refreshableView.getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin = softKeyboardHeight;
            // The changed params must be set back so the view lays itself out again with the new
            // bottom margin.
            refreshableView.setLayoutParams(layoutParams);
        }

        if (scrollDown) {
            scrollToBottom();
        }
    }

    @Override
    public void onReceivedClearMsgInput() {
        tvInputView.setText("");
    }

    /**
     * Free messages override the price. With 3 free of 5 left, the coin icon is hidden and the
     * free-send text shows 3 and 5; at 0 free, the icon returns and the price is shown.
     */
    @Override
    public void onReceivedSendChatPrice(long msgSalary) {
        int freeMsgNumTotal = UserDataManager.ins().getFreeMsgNumTotal();
        int freeMsgNum = UserDataManager.ins().getFreeMsgNum();
        if (freeMsgNum > 0) {
            ivSendChatPrice.setVisibility(View.GONE);
            tvSendChatPrice.setText(getString(R.string.chat_message_free_send, freeMsgNum, freeMsgNumTotal));
        } else {
            ivSendChatPrice.setVisibility(View.VISIBLE);
            // A negative price becomes an empty string, so -1 shows nothing and 20 shows "20".
            tvSendChatPrice.setText(String.valueOf(msgSalary >= 0 ? msgSalary : ""));
        }
    }

    @Override
    public void onReceivedSwitchTranslate(boolean isOpen, String sysLanguage) {
        // Updates the label and passes both the on/off flag and the system language to the
        // adapter.
        if (isOpen) {
            tvTranslate.setText(R.string.chat_message_translate_on);
        } else {
            tvTranslate.setText(R.string.chat_message_translate_off);
        }
        mChatPrivateDetailAdapter.switchTranslate(isOpen, sysLanguage);
    }

    /**
     * Jumps without animation to the last position, which holds the newest message.
     */
    private void scrollToBottom() {
        mLayoutManager.scrollToPosition(mChatPrivateDetailAdapter.getItemCount() - 1);
    }

    /**
     * Shows a success toast and redraws the bought message from its new state.
     */
    @Override
    public void onReceivedBuyBurnReadMsg(PrivateBurnReadMessage msg, int position) {
        ToastUtils.showShortToast(R.string.str_operation_success);
        if (mChatPrivateDetailAdapter != null) {
            mChatPrivateDetailAdapter.updateItem(msg);
        }
    }

    /**
     * Stops the adapter's per-item timers when the presenter reports teardown.
     */
    @Override
    public void onReceivedDestroyed() {
        if (mChatPrivateDetailAdapter != null) {
            mChatPrivateDetailAdapter.cancelAllTimers();
        }
    }

    /**
     * Shows a cancelable expired-message dialog; its callback redraws the row at the given
     * position so it shows the expired state.
     */
    private void showTipAndRefreshAdapter(int position) {
        DialogHint.make(DialogConfig.Type.Cancelable, ChatDetailActivity.this, R.string.burn_read_send_message_has_expired, R.string.close_str, () -> {
            if (mChatPrivateDetailAdapter != null) {
                mChatPrivateDetailAdapter.notifyItemChanged(position);
            }
        }).show();
    }
}
