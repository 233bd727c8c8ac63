/*
 * Stand-in for the SlidingMenu library's view, written from this app's calls: it holds the behind
 * (menu) view and the above (content) view. With the menu shown, the content slides right and only
 * the behind offset of it stays in sight. Touch modes, shadows and fade degree are accepted and not
 * applied: no dragging, shadow drawing or animation.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	private View mMenu;
	private View mContent;
	private boolean mMenuShowing;
	private int mBehindOffset;

	public SlidingMenu(Context context) {
		super(context);
	}

	public void setMenu(View menu) {
		if (mMenu != null)
			removeView(mMenu);
		mMenu = menu;
		// the menu lies under the content
		addView(menu, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		slide();
	}

	public void setContent(View content) {
		if (mContent != null)
			removeView(mContent);
		mContent = content;
		addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	public void showMenu(boolean animate) {
		mMenuShowing = true;
		slide();
	}

	public void showContent() {
		mMenuShowing = false;
		slide();
	}

	public void toggle() {
		if (mMenuShowing)
			showContent();
		else
			showMenu(true);
	}

	private void slide() {
		if (mMenu != null) {
			((LayoutParams) mMenu.getLayoutParams()).rightMargin = mBehindOffset;
			mMenu.setVisibility(mMenuShowing ? VISIBLE : INVISIBLE);
		}
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mContent != null && mMenuShowing) {
			int shift = Math.max(0, right - left - mBehindOffset);
			mContent.layout(shift, mContent.getTop(), shift + mContent.getWidth(), mContent.getBottom());
		}
	}

	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getResources().getDimensionPixelSize(resId);
		slide();
	}

	public void setTouchModeAbove(int mode) {
	}

	public void setTouchModeBehind(int mode) {
	}

	public void setShadowWidthRes(int resId) {
	}

	public void setShadowDrawable(int resId) {
	}

	public void setSecondaryShadowDrawable(int resId) {
	}

	public void setFadeDegree(float degree) {
	}
}
