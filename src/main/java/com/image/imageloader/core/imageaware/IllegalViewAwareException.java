package com.image.imageloader.core.imageaware;

/**
 * Unchecked, since it extends IllegalArgumentException; callers are not forced to catch it.
 */
public class IllegalViewAwareException extends IllegalArgumentException {

	public IllegalViewAwareException(String msg) {
		super(msg);
	}
}
