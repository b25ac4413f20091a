/*
 * A callback with any number of untyped arguments; SwipeDetector uses it for swipe handlers.
 */
package com.normevex.softphone.utils;

public interface Function {
	public void doSomething(Object... params);
}
