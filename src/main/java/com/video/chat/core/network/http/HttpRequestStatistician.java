/*
 * Counts HTTP requests, their summed duration and timeouts in atomic in-memory counters, and adds
 * them to totals stored through AppExt. Each own-record call bumps the counters. Once 30 requests
 * have accumulated and no sync is running, the counts are moved to storage and memory is zeroed.
 * $() returns a lazily created singleton.
 */
package com.video.chat.core.network.http;

import android.content.Context;

import com.video.chat.tool.helper.AppExt;
import com.video.chat.tool.helper.HelperUtil;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class HttpRequestStatistician {

	// 项目统计
	public static final int FLAG_OWN = 1;
	// MTA统计
	public static final int FLAG_MTA = 2;

	/**
	 * This is double-checked locking: the volatile field lets the unlocked first read see a fully
	 * built instance.
	 */
	private volatile static HttpRequestStatistician mInstance;
	private volatile boolean isSyncing;
	private volatile int modeFlags;
	private final AtomicInteger requestTotalCount = new AtomicInteger(0);
	private final AtomicLong requestTotalTime = new AtomicLong(0);
	private final AtomicInteger requestTimeoutCount = new AtomicInteger(0);

	public static HttpRequestStatistician $() {
		if (mInstance == null) {
			synchronized (HttpRequestStatistician.class) {
				if (mInstance == null) {
					mInstance = new HttpRequestStatistician();
				}
			}
		}
		return mInstance;
	}

	private HttpRequestStatistician() {}

	/**OWN统计成功接口性能*/
	void recordOwnSucceedRequest(long duringTime) {
		requestTotalCount.incrementAndGet();
		requestTotalTime.addAndGet(duringTime);
		judgeWriteDiskCache();
	}

	/**OWN统计超时接口性能*/
	void recordOwnTimeoutRequest(long duringTime) {
		// Timeouts also count toward the total count and time, so they are included in the total
		// rather than kept apart.
		requestTotalCount.incrementAndGet();
		requestTotalTime.addAndGet(duringTime);
		requestTimeoutCount.incrementAndGet();
		judgeWriteDiskCache();
	}

	/**MTA统计成功接口性能*/
	public void recordMTASucceedRequest(Context context, String interfaceName, int httpCode, long sendBytes, long responseBytes, long duringTime) {}

	/**MTA统计失败接口性能*/
	public void recordMTAFailedRequest(Context context, String interfaceName, int httpCode, long sendBytes, long responseBytes, long duringTime) {}

	/**设置统计模式*/
	public void setModeFlag(int modeFlag) {
		// This replaces the whole value; it is stored and returned but not read elsewhere in this
		// class.
		modeFlags = modeFlag;
	}

	public int getModeFlags() {
		return modeFlags;
	}

	private void judgeWriteDiskCache() {
		// Flushes once 30 or more requests are counted, unless a sync is in progress; isSyncing is
		// cleared when syncStatisticsToServer finishes.
		if(requestTotalCount.get() >= 30 && !isSyncing) {
			writeDiskCache();
		}
	}

	public void writeDiskCache() {
		// The method snapshots the counters, zeroes them, then adds the snapshot to the stored
		// totals. For example, 30 requests, 4500 time and 2 timeouts in memory on top of stored
		// 100, 20000 and 5 leave 130, 24500 and 7 stored and all counters at 0.
		int total = requestTotalCount.get();
		long time = requestTotalTime.get();
		int timeout = requestTimeoutCount.get();

		clearMemoryCache();

		AppExt application = HelperUtil.App();
		int ct = application.getRequestStatisticianTotalCount();
		long tt = application.getRequestStatisticianTotalTime();
		int tc = application.getRequestStatisticianTimeoutCount();
		application.setRequestStatisticianTotalCount(ct + total);
		application.setRequestStatisticianTotalTime(tt + time);
		application.setRequestStatisticianTimeoutCount(tc + timeout);
	}

	private void clearMemoryCache() {
		requestTotalCount.set(0);
		requestTotalTime.set(0);
		requestTimeoutCount.set(0);
	}

	private void clearDiskCache() {
		HelperUtil.App().setRequestStatisticianTotalCount().setRequestStatisticianTotalTime()
				.setRequestStatisticianTimeoutCount();
	}
	
	public void syncStatisticsToServer(Context context) {
		isSyncing = true;
		try {
			final AppExt application = HelperUtil.App();
			application.getRequestStatisticianTotalCount();
			application.getRequestStatisticianTotalTime();
			application.getRequestStatisticianTimeoutCount();
		} finally {
			isSyncing = false;
		}
	}
}
