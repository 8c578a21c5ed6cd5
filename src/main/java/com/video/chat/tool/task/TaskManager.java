/*
 * Holds the shared main-thread Handler and the background job type that Task posts itself through;
 * both paths end by calling the task's handler with its msg and args. init must be called with the
 * Application before any Task is posted, because uiTaskHandler stays null until then.
 */
package com.video.chat.tool.task;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.video.http.task.HttpAsyncTask;

/**
 * 任务队列 注意：卸载该模块是，注意使用全局变量的释放
 *
 */
public class TaskManager {
	static final int RUN_TASK = 100;

	static TaskHandler uiTaskHandler;

	/**
	 * 全局初始化
	 */
	public static void init(Application application) {
		uiTaskHandler = new TaskHandler(application.getMainLooper());
	}

	static class TaskHandler extends Handler {

		TaskHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// A message with any other what value is ignored, and a task without a handler is
			// dropped silently.
			if (msg.what == RUN_TASK) {
				Task task = (Task) msg.obj;
				if (task != null && task.taskHandler != null)
					task.taskHandler.handler(task, task.msg, task.args);
			}
		}
	}

	static class BlackGroundTask extends HttpAsyncTask<Task, Integer, Integer> {

		@Override
		protected Integer doInBackground(Task... params) {
			if (params != null && params.length > 0) {
				Task task = params[0];
				if (task != null && task.taskHandler != null)
					task.taskHandler.handler(task, task.msg, task.args);
			}
			// The result is always 0, because the handler reports nothing back.
			return 0;
		}

		/**
		 * 并发
		 */
		@Override
		public HttpAsyncTask<Task, Integer, Integer> execute(Task... params) {
			// Runs tasks in parallel on the shared pool; executeSerial instead queues them on the
			// serial executor, so they run one at a time in submission order.
			return super.executeOnExecutor(HttpAsyncTask.THREAD_POOL_EXECUTOR,
					params);
		}

		/**
		 * 串行
		 */
		public HttpAsyncTask<Task, Integer, Integer> executeSerial(Task... params) {
			return super.executeOnExecutor(HttpAsyncTask.SERIAL_EXECUTOR,
					params);
		}
	}
}
