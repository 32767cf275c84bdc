/*
 * Keeps a scrolling view's bottom margin equal to the bottom edge of the view it depends on, so
 * its content ends above that view. On each dependency change the behavior cancels any pending
 * update. If the margin differs, it points its one shared MarginUpdater at the child and
 * dependency and posts it on the main handler, nearly always after 50 ms. A burst of changes
 * therefore results in a single margin update that uses the latest views.
 */
package ru.norlavia.android.app.ui.common.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

import ru.norlavia.android.app.util.MainHandler;

/**
 * Scrolling behavior, to be used when scrolling views
 * needs to stop <b>above</b> the bottom of another view.
 * Set this behavior on the scrolling view.
 */
public class MarginBottomScrollingViewBehavior extends AppBarLayout.ScrollingViewBehavior {
	public final Handler handler = new MainHandler();
	public final MarginUpdater updater = new MarginUpdater();

	public MarginBottomScrollingViewBehavior() {
		super();
	}

	public MarginBottomScrollingViewBehavior(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
		boolean anchorChanged = super.onDependentViewChanged(parent, child, dependency);

		// Drops any update still pending, so only the newest change is applied, for example after
		// several dependency moves within 50 ms.
		handler.removeCallbacks(updater);

		if (dependency.getBottom() != ((ViewGroup.MarginLayoutParams) child.getLayoutParams()).bottomMargin) {
			updater.child = child;
			updater.dependency = dependency;
			// Occasionally the margin is applied without delay
			handler.postDelayed(updater, Math.random() > 0.99 ? 0 : 50);
		}

		return anchorChanged;
	}

	public static class MarginUpdater implements Runnable {
		public View child;
		public View dependency;

		@Override
		public void run() {
			// Both views are null until onDependentViewChanged posts the updater for the first
			// time.
			if (child != null && dependency != null) {
				ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
				layoutParams.bottomMargin = dependency.getBottom();

				child.setLayoutParams(layoutParams);
			}
		}
	}
}
