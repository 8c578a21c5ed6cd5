/*
 * Wraps a message code, its arguments and an ITaskHandler so the handler runs once, either on the
 * main thread through TaskManager's UI Handler or on an executor through a new BlackGroundTask.
 * TaskManager.init must run first, because every post reads its static UI handler. flag records
 * where the task was last posted, so cancel knows whether to remove pending UI messages or cancel
 * the background job.
 */
package com.video.chat.tool.task;

import android.os.Message;

import java.util.concurrent.RejectedExecutionException;

/**
 * 后台执行任务封装
 *
 */
public class Task {

	private final static int FLAG_UI = 1;
	private final static int FLAG_BG = 2;

	int flag = 0;
	int msg;
	Object[] args;
	ITaskHandler taskHandler;
	TaskManager.BlackGroundTask mBlackGroundTask;

	/**
	 * 执行task
	 */
	public Task(int msg, ITaskHandler taskHandler, Object... args) {
		this.msg = msg;
		this.taskHandler = taskHandler;
		this.args = args;
	}

	/**
	 * post to ui thread
	 */
	public void postToUI() {
		Message msg = TaskManager.uiTaskHandler.obtainMessage(
				TaskManager.RUN_TASK, this);
		msg.sendToTarget();
		flag = FLAG_UI;
	}

	/**
	 * post to background thread
	 */
	public void postToBackground() {
		try {
			mBlackGroundTask = new TaskManager.BlackGroundTask();
			mBlackGroundTask.execute(this);
			// flag is set only after execute returns, so a rejected submission leaves cancel with
			// nothing to undo.
			flag = FLAG_BG;
		} catch (IllegalStateException | RejectedExecutionException e) {
			e.printStackTrace();
		}
	}

	public void postToBackgroundSerial() {
		mBlackGroundTask = new TaskManager.BlackGroundTask();
		mBlackGroundTask.executeSerial(this);
		flag = FLAG_BG;
	}

	/**
	 * post to ui thread after a delay
	 */
	public void postToUI(long delayMillis) {
		Message msg = TaskManager.uiTaskHandler.obtainMessage(
				TaskManager.RUN_TASK, this);
		TaskManager.uiTaskHandler.sendMessageDelayed(msg, delayMillis);
		flag = FLAG_UI;
	}

	public void cancel() {
		if (flag > 0) {
			switch (flag) {
				case FLAG_UI:
					// Removes only pending messages that carry this Task, so other queued tasks
					// still run.
					TaskManager.uiTaskHandler.removeMessages(
							TaskManager.RUN_TASK, this);
					break;
				case FLAG_BG:
					if (mBlackGroundTask != null)
						mBlackGroundTask.cancel(false);
					break;
			}
		}
	}

}
