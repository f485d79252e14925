package com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * On large screens, picks the column count whose width comes closest to a preferred width. The
 * spanCount field mirrors the last value passed to setSpanCount.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
	protected int spanCount;
	protected WeakReference<RecyclerView> recyclerView = new WeakReference<RecyclerView>(null);
	/**
	 * The span count given to the constructor, where every computation starts, so that a computed
	 * count never becomes the next minimum.
	 */
	private final int minimumSpanCount;

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
		minimumSpanCount = spanCount;
	}

	/**
	 * minimumSpanCount is both the search start and the fallback. It must be above 0 because it
	 * divides.
	 */
	protected final int computeSpanCount(int minimumSpanCount) {
		RecyclerView recyclerView = this.recyclerView.get();
		if (recyclerView == null) {
			// We can't have access to the RecyclerView's width at this time, just return what was given.
			return minimumSpanCount;
		}
		// A width of 0 means no layout yet. The listener recomputes once layout happens.
		if (recyclerView.getWidth() == 0) {
			// The RecyclerView hasn't been laid out yet, so immediate access to width is not possible.
			// Register a global layout change handler and return the given span count in the meantime.
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
		}
		else {
			// See what kind of device we're on.
			Context context = recyclerView.getContext();
			if (DisplayHelper.isLargeScreen(context)) {
				// Check the width.
				int availableWidth = recyclerView.getWidth();
				int desiredColumnWidth = DisplayHelper.getPreferredGridWidth(context) / minimumSpanCount;

				final int rangeAroundMinimum = 9;
				int rangeAroundMinimumSpans = minimumSpanCount + rangeAroundMinimum;
				int bestColumns = minimumSpanCount;
				int lowestRemaining = Integer.MAX_VALUE;
				int oldLowestRemaining = Integer.MAX_VALUE;

				// Tries minimum through minimum + 8 and stops once the gap grows. With width 1200,
				// preferred width 900 and minimum 3, the desired width is 300: 3 gives 100, 4
				// gives 0, 5 gives 60 and stops, so the result is 4.
				for (int thisSpanCount = minimumSpanCount;
					 thisSpanCount < rangeAroundMinimumSpans;
					 ++thisSpanCount)
				{
					int remainingSpace = Math.abs((availableWidth / thisSpanCount) - desiredColumnWidth);
					if (remainingSpace < lowestRemaining) {
						lowestRemaining = remainingSpace;
						bestColumns = thisSpanCount;
					} else if (remainingSpace > oldLowestRemaining) {
						break;
					}
					oldLowestRemaining = remainingSpace;
				}

				return bestColumns;
			} else {
				return minimumSpanCount;
			}
		}
		return minimumSpanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		recyclerView = new WeakReference<RecyclerView>(view);
		setSpanCount(computeSpanCount(minimumSpanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		recyclerView = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}

	protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView view;

		public SpanCountUpdater(RecyclerView view) {
			this.view = view;
		}

		@Override
		public final void onGlobalLayout() {
			// The listener removes itself, so each registration recomputes only once. Before API
			// 16 only the deprecated removal method exists.
			View v = this.view;
			final int platVersion = Build.VERSION.SDK_INT;
			if (platVersion < Build.VERSION_CODES.JELLY_BEAN) {
				//noinspection deprecation
				v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
			else {
				v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			GridLayoutManager layoutManager = (GridLayoutManager) this.view.getLayoutManager();
			// Starts again from the constructor's span count.
			layoutManager.setSpanCount(computeSpanCount(minimumSpanCount));
		}
	}

}
