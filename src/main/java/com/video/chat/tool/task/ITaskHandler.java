/*
 * Callback that Task invokes with itself, its message code and its arguments.
 */
package com.video.chat.tool.task;

/**
 * 通用Task的接口
 *
 */
public interface ITaskHandler {
	void handler(Task task, int msg, Object[] args);
}
