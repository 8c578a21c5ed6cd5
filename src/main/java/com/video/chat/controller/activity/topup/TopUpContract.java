/*
 * Defines the MVP contract for the top-up screen. The view receives balance updates and
 * product-list states (requesting, loaded, failed). The presenter handles closing, retry and
 * purchase. The model runs the product request and reports the result to a RequestSubscriber,
 * registered through subscribe(). The Subscription returned there is how the presenter later
 * detaches from the model.
 */
package com.video.chat.controller.activity.topup;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.video.chat.baseui.base.BaseActivity;
import com.video.chat.baseui.base.mvp.MVPFrameContract;
import com.video.chat.data.product.ProductEntity;
import com.video.chat.util.subscribe.Subscription;

import java.util.List;

interface TopUpContract {
	
	interface IView extends MVPFrameContract.IView<BaseActivity> {
		/**
		 * 收到当前用户的金币数改变了
		 * @param goldCoinCount 金币数
		 */
		void onReceivedMyGoldCoinUpdated(long goldCoinCount);
		
		/**
		 * 托付Model请求后，收到产品列表正在请求网络
		 */
		void onReceivedRequestingProducts();
		
		/**
		 * 托付Model请求后，收到产品列表
		 * @param products 可以是null
		 */
		void onReceivedProducts(@Nullable List<ProductEntity> products);
		
		/**
		 * 托付Model请求后，收到产品列表请求失败
		 */
		void onReceivedRequestFailed();
	}
	
	abstract class IPresenter extends MVPFrameContract.IPresenter<IView, IModel> {
		
		/**
		 * IView右上角关闭按钮被点击
		 */
		abstract void handleBackPressed();
		
		/**
		 * 重试充值项获取
		 */
		public abstract void retry();
		
		/**
		 * 有产品被点击了
		 */
		public abstract void buyProduct(ProductEntity productEntity);
	}
	
	interface IModel extends MVPFrameContract.IModel {
		/**
		 * Only one subscriber is held at a time, so a new call replaces the previous one.
		 */
		Subscription subscribe(@NonNull RequestSubscriber requestSubscriber);
		
		void requestTopUpProducts(@Nullable Context context);
		
		interface RequestSubscriber {
			/**
			 * The gold coin count arrives with the product list, which lets one request update
			 * both the balance and the items.
			 */
			void onRequestProductsSucceed(long goldCoin, @Nullable List<ProductEntity> products);
			
			void onRequestProductsFailed(int errno, @Nullable String errMsg);
		}
	}
	
}
