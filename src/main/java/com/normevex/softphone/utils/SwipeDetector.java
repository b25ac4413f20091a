/*
 * A touch listener that passes every event to a GestureDetector and turns horizontal flings into
 * calls of one of two optional Function handlers. A fling counts when the finger drifted no more
 * than 250 px vertically, moved more than 120 px horizontally and went faster than 200 px per
 * second horizontally; its direction picks the handler.
 */
package com.normevex.softphone.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeDetector implements View.OnTouchListener {

	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	private final GestureDetector gestureDetector;

	private Function callBackOnLeftToRight = null;
	private Function callBackOnRightToLeft = null;
	
	public SwipeDetector(Context context) {
		this.gestureDetector = new GestureDetector(context, new SwipeGestureDetector());
	}

	public void setOnLeftToRightSwipeHandler(Function function) {
		this.callBackOnLeftToRight = function;
	}
	
	public void setOnRightToLeftSwipeHandler(Function function) {
		this.callBackOnRightToLeft = function;
	}
	
	private void callFunctionIfItIsDefined(Function function, Object... params) {
		if (function != null) {
			function.doSomething(params);
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		return this.gestureDetector.onTouchEvent(event);
	}

	// Gesture listener detecting horizontal swipes
	class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) return false;
		        // Moving from x 400 to x 250 is 150 px to the left, more than 120, so the
		        // right-to-left handler is chosen.
		        if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) { // right to left swipe
		            // Each handler gets one new placeholder object as its only argument.
		            callFunctionIfItIsDefined(callBackOnRightToLeft, new Object());
		        }
		        else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) { // left to right swipe
		            callFunctionIfItIsDefined(callBackOnLeftToRight, new Object());
		        }
			}
			catch (Exception ex) {}
			// Reports the fling as not handled whether or not a handler ran.
			return false;
		}
	}
}
