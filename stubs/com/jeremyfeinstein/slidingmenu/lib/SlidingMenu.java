/*
 * Stand-in for SlidingMenu's SlidingMenu (not served): holds the behind view over the left of the
 * screen, shown and hidden by toggle(); no sliding animation or touch dragging.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	public interface OnOpenListener {
		void onOpen();
	}

	private View behindView;
	private int behindOffset;
	private OnOpenListener onOpenListener;

	public SlidingMenu(Context context) {
		super(context);
		setVisibility(GONE);
		setBackgroundColor(0x80000000);
	}

	public void setMenu(View view) {
		removeAllViews();
		behindView = view;
		view.setBackgroundColor(Color.rgb(0x30, 0x30, 0x30));
		int width = getResources().getDisplayMetrics().widthPixels - behindOffset;
		addView(view, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public View getMenu() {
		return behindView;
	}

	public void setBehindOffset(int offset) {
		behindOffset = offset;
		if (behindView != null) {
			behindView.getLayoutParams().width = getResources().getDisplayMetrics().widthPixels - offset;
		}
	}

	/**
	 * This stub ignores the width and draws no shadow, unlike SlidingMenu, which draws a shadow of
	 * this width beside the content.
	 */
	public void setShadowWidth(int width) {
	}

	/**
	 * This stub ignores the degree, unlike SlidingMenu, which fades the behind view by it while
	 * sliding.
	 */
	public void setFadeDegree(float degree) {
	}

	/**
	 * This stub ignores the mode, unlike SlidingMenu, where it sets which touches on the content
	 * open the menu.
	 */
	public void setTouchModeAbove(int mode) {
	}

	public void setOnOpenListener(OnOpenListener listener) {
		onOpenListener = listener;
	}

	public boolean isMenuShowing() {
		return getVisibility() == VISIBLE;
	}

	public void showMenu() {
		setVisibility(VISIBLE);
		bringToFront();
		if (onOpenListener != null) {
			onOpenListener.onOpen();
		}
	}

	public void showContent() {
		setVisibility(GONE);
	}

	public void toggle() {
		if (isMenuShowing()) {
			showContent();
		} else {
			showMenu();
		}
	}
}
