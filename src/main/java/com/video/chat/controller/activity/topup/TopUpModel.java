/*
 * Fetches top-up products through VCSdk and forwards each result to the single subscriber
 * registered at the moment the callback runs. A RequestSubscription holds only weak references to
 * the model and the subscriber. Unsubscribing clears the model's field only while that subscriber
 * is still the current one, so an old subscription cannot detach a newer subscriber. A result that
 * arrives after unsubscribe finds no subscriber and is dropped.
 */
package com.video.chat.controller.activity.topup;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.video.chat.VCSdk;
import com.video.chat.data.product.ProductEntity;
import com.video.chat.module.product.ProductCallback;
import com.video.chat.util.subscribe.Subscription;

import java.lang.ref.WeakReference;
import java.util.List;

final class TopUpModel implements TopUpContract.IModel {
	
	private TopUpContract.IModel.RequestSubscriber mRequestSubscriber;
	
	@Override
	public Subscription subscribe(@NonNull TopUpContract.IModel.RequestSubscriber requestSubscriber) {
		// Replacing the field makes any earlier Subscription report isUnsubscribed() as true,
		// because the identity check below no longer matches.
		mRequestSubscriber = requestSubscriber;
		return new RequestSubscription(this, requestSubscriber);
	}
	
	private static final class RequestSubscription implements Subscription {
		
		private final WeakReference<TopUpModel> mObservableReference;
		private final WeakReference<TopUpContract.IModel.RequestSubscriber> mSubscriberReference;
		
		public RequestSubscription(@NonNull TopUpModel observable, @NonNull TopUpContract.IModel.RequestSubscriber subscriber) {
			mObservableReference = new WeakReference<>(observable);
			mSubscriberReference = new WeakReference<>(subscriber);
		}
		
		@Override
		public boolean isUnsubscribed() {
			final TopUpModel observable = mObservableReference.get();
			final TopUpContract.IModel.RequestSubscriber subscriber = mSubscriberReference.get();
			// The subscription counts as ended when either referent has been garbage-collected or
			// the model now holds a different subscriber.
			return observable == null
					|| subscriber == null
					|| observable.mRequestSubscriber != subscriber;
		}
		
		@Override
		public void unsubscribe() {
			final TopUpModel observable = mObservableReference.get();
			final TopUpContract.IModel.RequestSubscriber subscriber = mSubscriberReference.get();
			if (observable != null && subscriber != null) {
				if (observable.mRequestSubscriber == subscriber) {
					observable.mRequestSubscriber = null;
				}
			}
			// After the references are cleared, both get() calls return null, so isUnsubscribed()
			// returns true from then on.
			mObservableReference.clear();
			mSubscriberReference.clear();
		}
	}
	
	
	@Override
	public void requestTopUpProducts(@Nullable Context context) {
		// Only the coin count and the list are passed on. payLogo is not forwarded.
		VCSdk.product().provideProducts(context, new ProductCallback() {
			@Override
			public void onSucceed(long goldCoin, String payLogo, @Nullable List<ProductEntity> productEntityList) {
				// Reading the field once into a local variable keeps the null check and the call
				// on the same value, even if unsubscribe clears the field in between.
				final TopUpContract.IModel.RequestSubscriber subscriber = mRequestSubscriber;
				if (subscriber != null) {
					subscriber.onRequestProductsSucceed(goldCoin, productEntityList);
				}
			}
			
			@Override
			public void onFailed(int errno, String errMsg) {
				final TopUpContract.IModel.RequestSubscriber subscriber = mRequestSubscriber;
				if (subscriber != null) {
					subscriber.onRequestProductsFailed(errno, errMsg);
				}
			}
		});
	}
}
