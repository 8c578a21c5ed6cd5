/*
 * Abstract ClickableSpan base that adds a pressed flag, which subclasses can read and callers set
 * through isPressed and setPressed.
 */
package com.video.chat.baseui.emoji;

import android.text.style.ClickableSpan;

public abstract class BaseClickableSpan  extends ClickableSpan {

	/**
	* 是否已经点击？
	*/
	protected boolean isPressed;


	/**
	* 是否已经按下？
	*
	* @return
	*/
	public boolean isPressed() {

		return isPressed;
	}


	/**
	* 是否已经按下？
	*
	* @param isPressed
	*/
	public void setPressed(boolean isPressed) {

		this.isPressed = isPressed;
	}

}
