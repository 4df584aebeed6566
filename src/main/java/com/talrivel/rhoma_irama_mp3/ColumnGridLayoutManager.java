package com.talrivel.rhoma_irama_mp3;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that tries to find the best column count (spanCount)
 * to fill up the available horizontal space at the current column width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

	protected int spanCount;
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	/**
	 * Calculate a spanCount value such that columns best fill the RecyclerView while keeping
	 * about the target column width. The calculated value may be greater than initSpanCount.
	 * If no better value is found, the original value is returned.
	 *
	 * @param initSpanCount The original spanCount set by the user.
	 */
	protected final int calculateSpanCount(int initSpanCount) {

		// With no attached view there is no width, so the input is returned unchanged.
		RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView == null) {
			return initSpanCount;
		}

		int recyclerViewWidth;
		// Width is 0 before the first layout. A one-shot listener recomputes once the width is
		// known, and each call made while the width is 0 adds another listener.
		if ((recyclerViewWidth = recyclerView.getWidth()) == 0) {
				// Wait for the layout so we can get the width.
				recyclerView.getViewTreeObserver()
						.addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
			return initSpanCount;
		}

		int spanCount = initSpanCount;

		Context context = recyclerView.getContext();
		if (ScreenUtils.shouldFillWidth(context)) {
			// Set spanCount such that space is filled but columns are approximately the same width
			// as when using initSpanCount

			// Target column width: the reference width divided into initSpanCount columns
			int targetWidth = ScreenUtils.getReferenceWidth(context) / initSpanCount;

			// Look for a spanCount value that gets columns closer to the target
			// than the original value
			int bestSpanCount = initSpanCount;
			int newDiff;
			int lastDiff = Integer.MAX_VALUE;
			int diff = Integer.MAX_VALUE;
			// Tries initSpanCount through initSpanCount + 8 and never goes below initSpanCount,
			// which must be positive. Example: reference width 1080 and init 2 give a target of
			// 540. A 1920-wide view gives 960, 640, 480 and 384 for 2 to 5 columns (diffs 420,
			// 100, 60, 156), so the search stops at 5 and picks 4.
			for (int newSpanCount = initSpanCount; newSpanCount < initSpanCount + 9; newSpanCount++) {
				int width = recyclerViewWidth / newSpanCount;
				newDiff = Math.abs(width - targetWidth);
				if (newDiff < diff) {
					// Closer
					bestSpanCount = newSpanCount;
					diff = newDiff;
				} else if (newDiff > lastDiff) {
					// Getting farther again, so stop
					break;
				}
				lastDiff = newDiff;
			}
			spanCount = bestSpanCount;
		}

		return spanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		// Held weakly so this manager never keeps the view alive.
		recyclerViewRef = new WeakReference<>(view);
		super.setSpanCount(calculateSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		// Cleared so a detached view is not held and later calculations fall back to their input.
		recyclerViewRef = new WeakReference<>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		// Mirrors the value set by the user, which calculateSpanCount is fed from. Calculated
		// values go to super.setSpanCount, so they never replace it.
		this.spanCount = spanCount;
	}

	/**
	 * Listener class to set new span count and then remove itself
	 */
	protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		public SpanUpdateListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {
			// Remove listener so we don't leak it
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			// Update span count now that the width is known
			ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
		}
	}
}
