/*
 * Runs the top-up screen, which shows a gold coin balance and a vertical product list inside a
 * StateFrameLayout that switches between loading, content and failure states. Clicks on the close
 * icon, the gold root area, product rows and retry are all passed to the presenter. The presenter
 * answers through the IView callbacks at the end of the class. Those callbacks use the views and
 * adapter assigned in initViews, so they depend on it having run first. open() builds the launch
 * intent and adds the chat id, which the presenter reads back.
 */
package com.video.chat.controller.activity.topup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.video.chat.baseui.base.OnBaseClickListener;
import com.video.chat.baseui.base.StateFrameLayout;
import com.video.chat.baseui.base.mvp.BaseMVPFrameActivity;
import com.video.chat.controller.adapter.topup.TopUpProductsAdapter;
import com.video.chat.data.product.ProductEntity;
import com.yikt.tc.R;

import java.util.List;

public final class TopUpActivity extends BaseMVPFrameActivity<TopUpContract.IPresenter, TopUpContract.IModel>
		implements TopUpContract.IView {
	
	/**
	 * @param context 可以是任意Context，若不是Activity启动flag将添加FLAG_ACTIVITY_NEW_TASK，建议最好传递Activity
	 * @param chatId 从哪个聊天窗口列表打开的
	 */
	public static void open(@Nullable Context context, @Nullable final String chatId) {
		// A null context starts nothing and returns silently.
		if (context == null) {
			return;
		}
		final Intent intent = new Intent(context, TopUpActivity.class);
		// Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a non-Activity
		// context, such as an application or service context.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		// The "chat_id" key must match the key TopUpPresenter reads. A null id is allowed, and the
		// presenter ignores null or empty values.
		intent.putExtra("chat_id", chatId);
		context.startActivity(intent);
	}
	
	private FrameLayout topUpActivity_tv_goldRoot;
	private StateFrameLayout topUpActivity_sfl_content;
	private ImageView topUpActivity_iv_close;
	private TextView topUpActivity_tv_goldCoinNumber;
	private RecyclerView topUpActivity_rv_products;
	private TopUpProductsAdapter mProductsAdapter;
	
	private final View.OnClickListener mClickListener = new OnBaseClickListener() {
		@Override
		public void onBaseClick(View v) {
			// Both the close icon and the gold root area close the screen through the same
			// presenter call.
			if (v == topUpActivity_iv_close) {
				mPresenter.handleBackPressed();
			} else if (v == topUpActivity_tv_goldRoot) {
				mPresenter.handleBackPressed();
			}
		}
	};
	
	
	@NonNull
	@Override
	protected TopUpContract.IPresenter providePresenter() {
		return new TopUpPresenter();
	}
	
	@NonNull
	@Override
	protected TopUpContract.IModel provideModel() {
		return new TopUpModel();
	}
	
	@Override
	protected void onInitFuture() {
		supportStatusBar(false);
	}
	
	@Override
	protected void initViews() {
		setContentView(R.layout.activity_top_up);
		
		topUpActivity_tv_goldRoot = findViewById(R.id.topUpActivity_tv_goldRoot);
		topUpActivity_sfl_content = findViewById(R.id.topUpActivity_sfl_content);
		topUpActivity_iv_close = findViewById(R.id.topUpActivity_iv_close);
		topUpActivity_tv_goldCoinNumber = findViewById(R.id.topUpActivity_tv_goldCoinNumber);
		topUpActivity_rv_products = findViewById(R.id.topUpActivity_rv_products);
		
		// With no item animator, each full refresh of the adapter redraws rows without change
		// animations.
		topUpActivity_rv_products.setItemAnimator(null);
		topUpActivity_rv_products.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
		// A tapped product goes straight to the presenter, which opens the payment screen for it.
		mProductsAdapter = new TopUpProductsAdapter(getResources(), new TopUpProductsAdapter.TopUpProductsAdapterListener() {
			@Override
			public void onProductClicked(@NonNull ProductEntity productEntity) {
				mPresenter.buyProduct(productEntity);
			}
		});
		topUpActivity_rv_products.setAdapter(mProductsAdapter);
		
		topUpActivity_iv_close.setOnClickListener(mClickListener);
		topUpActivity_tv_goldRoot.setOnClickListener(mClickListener);
		
		// Retry sets the loading state itself, because the presenter's retry() only requests the
		// products again and does not notify the view.
		topUpActivity_sfl_content.resetOnRetryListener(new StateFrameLayout.OnRetryListener() {
			@Override
			public void onRetry() {
				// 同正在加载
				if (topUpActivity_sfl_content != null) {
					topUpActivity_sfl_content.setState(StateFrameLayout.STATE_LOADING);
				}
				mPresenter.retry();
			}
		});
	}
	
	@Override
	protected void initData() {
		// nothing need to do
	}
	
	@Override
	public void onReceivedMyGoldCoinUpdated(long goldCoinCount) {
		topUpActivity_tv_goldCoinNumber.setText(String.valueOf(goldCoinCount));
	}
	
	@Override
	public void onReceivedRequestingProducts() {
		// 加载中显示空项目
		mProductsAdapter.refresh(null);
		// This is also called before every reload that a wallet-change event triggers, not only on
		// first entry.
		topUpActivity_sfl_content.setState(StateFrameLayout.STATE_LOADING);
	}
	
	@Override
	public void onReceivedProducts(@Nullable List<ProductEntity> products) {
		// Products may be null here, and the content state is still shown.
		mProductsAdapter.refresh(products);
		topUpActivity_sfl_content.setState(StateFrameLayout.STATE_CONTENT);
	}
	
	@Override
	public void onReceivedRequestFailed() {
		// Clearing the list keeps stale products from staying behind the failure state.
		mProductsAdapter.refresh(null);
		topUpActivity_sfl_content.setState(StateFrameLayout.STATE_FAILURE);
	}
}
