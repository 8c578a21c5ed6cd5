/*
 * Holds one shared duration: 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms, three days.
 */
package com.video.chat.controller.activity.topup;

public interface TopUpConfig {
	
	/**
	 * 最近充值过时多长时间将展示优惠购前倒计时
	 */
	long MAX_DISCOUNT_SHOW_COUNTDOWN_DURATION_MILLIS = 3 * 24 * 60 * 60 * 1000L;
	
}
