/*
 * Drives the top-up screen. On creation it subscribes to the model, puts the view into loading and
 * requests products, then passes the balance and the list, or the failure, to the view. It also
 * listens for wallet-change events and, on each valid one, updates the balance and reloads the
 * products. onIViewDestroyed undoes both registrations made in onIViewCreated. The chat id from
 * the launch intent is kept and passed to the payment screen.
 */
package com.video.chat.controller.activity.topup;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.video.chat.controller.activity.topup.pay.TopUpPayActivity;
import com.video.chat.data.product.ProductEntity;
import com.video.chat.module.im.IMOutEventConstant;
import com.video.chat.util.event.EventObserver;
import com.video.chat.util.event.EventProxy;
import com.video.chat.util.subscribe.Subscription;
import com.yikt.tc.R;

import java.util.List;

final class TopUpPresenter extends TopUpContract.IPresenter {
	
	private Subscription mRequestSubscription;
	// 哪里启动的TopUpActivity
	@Nullable
	private String mChatId;
	
	@Override
	protected void onIViewReceivedIntent(Intent intent, boolean isRestore, Bundle savedInstanceState) {
		if (intent != null) {
			// 哪个聊天页启动了自己
			final String chatId = intent.getStringExtra("chat_id");
			// An absent or empty id leaves mChatId unchanged, which is null unless it was set
			// before.
			if (chatId != null && chatId.length() > 0) {
				mChatId = chatId;
			}
		}
	}
	
	@Override
	protected void onIViewCreated() {
		// The subscriber is registered before the request is sent, so a quick callback still finds
		// a listener.
		mRequestSubscription = mModel.subscribe(new TopUpContract.IModel.RequestSubscriber() {
			@Override
			public void onRequestProductsSucceed(long goldCoin, @Nullable List<ProductEntity> products) {
				mView.onReceivedMyGoldCoinUpdated(goldCoin);
				mView.onReceivedProducts(products);
			}
			
			@Override
			public void onRequestProductsFailed(int errno, @Nullable String errMsg) {
				mView.onReceivedRequestFailed();
			}
		});
		
		// 一开始需要显示加载中
		mView.onReceivedRequestingProducts();
		mModel.requestTopUpProducts(mView.onProvideActivity());
		
		// 2051：钱包金额更新事件
		EventProxy.addEventListener(mWalletChangedObserver, IMOutEventConstant.EVENT_WALLET_CHANGE);
	}
	
	@Override
	protected void onIViewDestroyed() {
		// The field is cleared before unsubscribing, so a repeated destroy call finds nothing left
		// to unsubscribe.
		final Subscription requestSubscription = mRequestSubscription;
		mRequestSubscription = null;
		if (requestSubscription != null) {
			requestSubscription.unsubscribe();
		}
		
		EventProxy.removeEventListener(IMOutEventConstant.EVENT_WALLET_CHANGE, mWalletChangedObserver);
	}
	
	@Override
	void handleBackPressed() {
		// overridePendingTransition only applies when called right after finish or startActivity,
		// which is why it follows the finish instruction.
		mView.onReceivedFinishInstructions();
		// 关闭动画
		mView.onProvideActivity().overridePendingTransition(R.anim.dialog_exit_anim, R.anim.dialog_exit_anim);
	}
	
	@Override
	public void retry() {
		// 再试一次充值产品获取
		mModel.requestTopUpProducts(mView.onProvideActivity());
	}
	
	@Override
	public void buyProduct(ProductEntity productEntity) {
		// 选现在要支付的Product
		TopUpPayActivity.open(mView.onProvideActivity(), productEntity, mChatId);
	}
	
	private final EventObserver mWalletChangedObserver = new EventObserver() {
		@Override
		public void onNotify(Object sender, int eventCode, Object... args) {
			if (eventCode != IMOutEventConstant.EVENT_WALLET_CHANGE) {
				return;
			}
			// The event must carry exactly three arguments, and the first must be a Long holding
			// the new total. Any other shape is ignored.
			if (args == null || args.length != 3) {
				return;
			}
			if (!(args[0] instanceof Long)) {
				return;
			}
			// 新的金币总数
			final long total = (long) args[0];
			// The view updates and the reload run through the view's onPostToUi, not directly
			// inside the event notification.
			mView.onPostToUi(new Runnable() {
				@Override
				public void run() {
					// 更新当前用户的金币汇总数
					mView.onReceivedMyGoldCoinUpdated(total);
					// 同时需要显示加载中
					mView.onReceivedRequestingProducts();
					// 再试一次充值产品获取
					mModel.requestTopUpProducts(mView.onProvideActivity());
				}
			});
		}
	};
}
