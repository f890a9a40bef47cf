package com.zenravio.sdk;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The back stack of LoginActivity's full-screen child views. Only the top view is visible; a
 * view's setVisibility(VISIBLE) is its "on show" hook, so it is called once per showing.
 */
public class ViewManager {
	private static ViewManager instance;
	private Activity activity;
	private final List<View> views = new ArrayList<View>();
	private final List<View> stack = new ArrayList<View>();

	public static ViewManager getInstance(Activity activity) {
		if (instance == null || instance.activity != activity) {
			instance = new ViewManager();
			instance.activity = activity;
		}
		return instance;
	}

	/** Registers a view, hidden. */
	public void addView(View view) {
		if (view != null && !views.contains(view)) {
			views.add(view);
			view.setVisibility(View.GONE);
		}
	}

	public void showView(View view) {
		if (view == null) {
			return;
		}
		View top = getActivatedView();
		if (top == view) {
			return;
		}
		if (top != null) {
			top.setVisibility(View.GONE);
		}
		stack.remove(view);
		stack.add(view);
		view.setVisibility(View.VISIBLE);
	}

	/** Hides the top view and shows the one before it; at the root, closes the screen. */
	public void popView() {
		if (stack.size() <= 1) {
			clear();
			activity.finish();
			return;
		}
		View top = stack.remove(stack.size() - 1);
		top.setVisibility(View.GONE);
		stack.get(stack.size() - 1).setVisibility(View.VISIBLE);
	}

	/** Drops the view from the stack without showing another. */
	public void removeView(View view) {
		if (stack.remove(view) && view != null) {
			view.setVisibility(View.GONE);
		}
	}

	public void clear() {
		stack.clear();
		views.clear();
	}

	public View getActivatedView() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}
}
